package com.evvilio.rtc.c.a;

import android.content.Context;

/**
 * The advertising id kept for video, as the app keeps it; "" when absent.
 */
public class VideoOaid {
   public static String read(Context context) {
      return context.getSharedPreferences(Oaid.PREFS, Context.MODE_PRIVATE).getString("video_oaid", "");
   }
}
