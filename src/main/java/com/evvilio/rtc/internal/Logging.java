package com.evvilio.rtc.internal;

import android.util.Log;

/**
 * The SDK's Java-side log, switched on and off by BMediaKit.enableNativeDebugLog.
 */
public class Logging {
   private static volatile boolean enabled = true;

   public static void init(boolean enable) {
      enabled = enable;
   }

   public static void w(String tag, String msg) {
      if (enabled) {
         Log.w(tag, msg);
      }
   }
}
