package com.evvilio.rtc.c.a;

import android.content.Context;

/**
 * The advertising id kept for video, as the app keeps it; "" when absent.
 */
public class d {
   public static String a(Context context) {
      return context.getSharedPreferences(c.PREFS, Context.MODE_PRIVATE).getString("video_oaid", "");
   }
}
