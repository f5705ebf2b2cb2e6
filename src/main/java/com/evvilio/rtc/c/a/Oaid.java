package com.evvilio.rtc.c.a;

import android.content.Context;

/**
 * The device's OAID, as the app keeps it; "" when absent.
 */
public class Oaid {
   static final String PREFS = "com.evvilio.rtc.ids";

   public static String read(Context context) {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("oaid", "");
   }
}
