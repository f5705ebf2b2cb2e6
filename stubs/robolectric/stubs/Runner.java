/*
 * Stand-in for the app engine's host: it runs a script as the engine runs a page's calls, under
 * Robolectric. Run it with: mvn -q test -Dtest=Runner -Dscript=FILE
 *
 * Script lines:
 *   feature <module> <key> <value>   a config.xml feature, read by getFeatureValue; the feature
 *                                    gardanexVehicleCard android_api_key also starts the
 *                                    recognition-cloud stand-in with that key
 *   <module>.<method> <json>         calls jsmethod_<method>, creating the module on first use
 *   consent ok | consent cancel      the user's answer to the pending screen-capture dialog
 *   # ...                            a comment
 * Every reply, event, toast and started or finished activity is printed on its own line, long
 * strings cut short.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.evvilio.rtc.ScreenCaptureAssistantActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Runner {
   /** The modules the engine can load, by the name scripts call them with. */
   private static final Map<String, String> MODULES = Map.of(
         "mapleRTC", "com.evvilio.rtc.apicloud.video.mapleRTC",
         "UzhanvonVehicleCard", "com.example.hanvonvehiclecard.UzhanvonVehicleCard");

   private final Map<String, UZModule> modules = new LinkedHashMap<>();
   private UZWebView webView;
   private CloudServer cloud;
   private int toastsSeen;
   private ActivityController<ScreenCaptureAssistantActivity> consentActivity;
   private ShadowActivity.IntentForResult consentRequest;

   @Test
   public void run() throws Exception {
      String script = System.getProperty("script");
      if (script == null) {
         throw new IllegalArgumentException("name the script: -Dscript=FILE");
      }
      Logger.getLogger("org.webrtc.Logging").setLevel(Level.WARNING);
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      webView = new UZWebView(activity);
      activity.setContentView(webView);
      try {
         for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
               step(line);
            }
         }
         for (UZModule module : modules.values()) {
            Method onClean = UZModule.class.getDeclaredMethod("onClean");
            onClean.setAccessible(true);
            onClean.invoke(module);
            settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
         }
      } finally {
         if (cloud != null) {
            cloud.stop();
         }
      }
   }

   private void step(String line) throws Exception {
      String[] words = line.split("\\s+", 4);
      if (words[0].equals("feature")) {
         webView.setFeature(words[1], words[2], words[3]);
         if (words[1].equals("gardanexVehicleCard") && words[2].equals("android_api_key") && cloud == null) {
            cloud = CloudServer.start(words[3]);
         }
      } else if (words[0].equals("consent")) {
         answerConsent(words[1].equals("ok"));
      } else {
         call(line);
      }
   }

   private void call(String line) throws Exception {
      int space = line.indexOf(' ');
      String call = space < 0 ? line : line.substring(0, space);
      JSONObject params = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
      String[] target = call.split("\\.", 2);
      Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
      UZModule module = modules.get(target[0]);
      if (module == null) {
         module = (UZModule) Class.forName(MODULES.get(target[0])).getConstructor(UZWebView.class).newInstance(webView);
         modules.put(target[0], module);
      }
      String label = call.endsWith("EventListener") ? call + "(" + params.optString("name") + ")" : call;
      System.out.println(line);
      module.getClass().getMethod("jsmethod_" + target[1], UZModuleContext.class).invoke(module, new UZModuleContext(params) {
         @Override
         public void success(JSONObject result, boolean keepCallback) {
            // long strings, such as a Base64 image, are cut short
            System.out.println("  " + label + " -> " + String.valueOf(result).replaceAll("\"([^\"]{40})[^\"]{20,}\"", "\"$1...\""));
         }
      });
      settle(before);
   }

   /** Lets the main looper run until the threads the call started have finished, then reports what showed. */
   private void settle(Set<Thread> before) throws InterruptedException {
      boolean working;
      do {
         shadowOf(Looper.getMainLooper()).idle();
         working = false;
         for (Thread thread : Thread.getAllStackTraces().keySet()) {
            working |= !before.contains(thread) && !thread.isDaemon() && thread.isAlive();
         }
         if (working) {
            Thread.sleep(10);
         }
      } while (working);
      shadowOf(Looper.getMainLooper()).idle();

      List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
      for (; toastsSeen < toasts.size(); toastsSeen++) {
         System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
      }
      Intent started;
      while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
         String name = started.getComponent().getClassName();
         System.out.println("  activity started: " + name.substring(name.lastIndexOf('.') + 1));
         if (name.equals(ScreenCaptureAssistantActivity.class.getName())) {
            consentActivity = Robolectric.buildActivity(ScreenCaptureAssistantActivity.class, started).setup();
            consentRequest = shadowOf(consentActivity.get()).getNextStartedActivityForResult();
            System.out.println("  it asks the system for screen capture, request " + consentRequest.requestCode);
         }
      }
   }

   private void answerConsent(boolean granted) throws InterruptedException {
      System.out.println("consent " + (granted ? "ok" : "cancel"));
      if (consentRequest == null) {
         System.out.println("  no screen-capture request is pending");
         return;
      }
      shadowOf(consentActivity.get()).receiveResult(consentRequest.intent,
            granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, granted ? new Intent() : null);
      consentRequest = null;
      settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
      if (consentActivity.get().isFinishing()) {
         System.out.println("  activity finished: ScreenCaptureAssistantActivity");
      }
   }
}
