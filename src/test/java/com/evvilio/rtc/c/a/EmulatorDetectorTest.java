/*
 * Checks, under Robolectric, the emulator signs that EmulatorDetector.isEmulator reacts to: an
 * emulator hardware name, an empty baseband property, and a device id with no stored advertising
 * id. It also checks that ShellCommand runs real shell commands. setUp gives each test a non-empty
 * baseband first, so only the property a test changes decides the verdict. Where no emulator sign
 * is left, the expected answer is whatever x86Cpu() reports for the host running the test.
 */
package com.evvilio.rtc.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {
   private final Application app = RuntimeEnvironment.getApplication();

   /** What this machine's own cpu makes of the check: x86 vendors count as an emulator's. */
   private static boolean x86Cpu() throws Exception {
      // The file is read whole and lower-cased, so vendor strings such as GenuineIntel and
      // AuthenticAMD both match.
      String cpu = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).toLowerCase();
      return cpu.contains("intel") || cpu.contains("amd");
   }

   /** A phone's baseband; Robolectric leaves the property unset. */
   @Before
   public void setUp() {
      ShadowSystemProperties.override("gsm.version.baseband", "21.0");
   }

   @Test
   public void emulatorHardwareNamesAndAnUnsetBasebandAreCaught() throws Exception {
      ShadowSystemProperties.override("ro.hardware", "VBox86");
      assertTrue(EmulatorDetector.isEmulator(app));
      // With a phone-like hardware name and the baseband from setUp, no property sign remains and
      // only the host cpu decides.
      ShadowSystemProperties.override("ro.hardware", "qcom");
      assertEquals(x86Cpu(), EmulatorDetector.isEmulator(app));
      // The method is private, so it is reached by reflection; "21.0" from setUp is expected to
      // count as present.
      assertFalse(ReflectionHelpers.<Boolean>callStaticMethod(EmulatorDetector.class, "isBasebandMissing"));
      ShadowSystemProperties.override("gsm.version.baseband", "");
      assertTrue(ReflectionHelpers.<Boolean>callStaticMethod(EmulatorDetector.class, "isBasebandMissing"));
      assertTrue(EmulatorDetector.isEmulator(app));
   }

   @Test
   public void shellCommandsRunForReal() throws Exception {
      // A real shell runs this: ";" separates the commands, ">&1" leaves stdout where it was, and
      // each echo's trailing newline is kept.
      assertEquals("hello\nworld\n", ShellCommand.run("echo hello; echo world >&1", false).output);
      // A non-zero exit with no output still gives an empty string, not null.
      assertEquals("", ShellCommand.run("exit 3", false).output);
   }

   @Test
   public void aDeviceIdWithoutAdvertisingIdsLooksLikeAnEmulator() throws Exception {
      // The permission is granted so that the detector may read the device id set next.
      shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
      shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
      assertTrue(EmulatorDetector.isEmulator(app));
      // commit writes before returning, so VideoOaid.read sees the value at once.
      app.getSharedPreferences(Oaid.PREFS, Context.MODE_PRIVATE).edit().putString("video_oaid", "v-1").commit();
      assertEquals("v-1", VideoOaid.read(app));
      // Once an advertising id is stored, the device id no longer marks an emulator, leaving only
      // the cpu check.
      assertEquals(x86Cpu(), EmulatorDetector.isEmulator(app));
   }
}
