/*
 * Flags an emulator when any of four checks hits: an empty baseband property, a ro.hardware name
 * from a fixed list, cpuinfo text that is empty or names intel or amd, or an IMEI read alongside
 * two empty OAID reads. Both property checks go through getSystemProperty's reflective call.
 */
package com.evvilio.rtc.c.a;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class EmulatorDetector {
   public static boolean isEmulator(Context context) {
      // Checks run left to right and stop at the first true, so the shell read and the telephony
      // lookup run only when both property checks pass.
      return isBasebandMissing() || isSuspiciousHardware() || hasSuspiciousCpu() || isIdentityMissing(context);
   }

   private static boolean hasSuspiciousCpu() {
      String cpuDetail = ShellCommand.run("cat /proc/cpuinfo", false).output;
      return TextUtils.isEmpty(cpuDetail) || cpuDetail.toLowerCase().contains("intel") || cpuDetail.toLowerCase().contains("amd");
   }

   private static boolean isBasebandMissing() {
      // An unset property reads as "", and getSystemProperty returns null when the reflective
      // call fails; both count as a missing baseband.
      return TextUtils.isEmpty(getSystemProperty("gsm.version.baseband"));
   }

   private static boolean isSuspiciousHardware() {
      String hardware = getSystemProperty("ro.hardware");
      // Unlike the baseband check, a failed property read counts as real hardware; matching is
      // case-insensitive, so "VBOX86" hits.
      if (hardware == null) {
         return false;
      } else {
         switch(hardware.toLowerCase()) {
         case "ttvm":
         case "nox":
         case "cancro":
         case "intel":
         case "vbox":
         case "vbox86":
         case "android_x86":
            return true;
         default:
            return false;
         }
      }
   }

   public static String getSystemProperty(String propName) {
      String line = null;

      try {
         Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, propName);
         if (value != null) {
            line = (String) value;
         }
      } catch (Throwable ignored) {
         ;
      }

      return line;
   }

   private static boolean isIdentityMissing(Context context) {
      String imei = null;

      try {
         imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      } catch (Exception ignored) {
         ;
      }

      String oaid = Oaid.read(context);
      String videoOaid = VideoOaid.read(context);
      // True only when an IMEI was read and both OAID reads are empty or null; a SecurityException
      // or a null service leaves imei null, which makes this check false.
      return !TextUtils.isEmpty(imei) && TextUtils.isEmpty(oaid) && TextUtils.isEmpty(videoOaid);
   }
}
