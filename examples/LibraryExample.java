/*
 * The SDK and the recognition client called straight from Java, under Robolectric with the
 * stand-ins of stubs/: mvn -q test -Dtest=LibraryExample
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.c.a.EmulatorDetector;
import com.evvilio.rtc.video.BMVideoCanvas;
import com.gardanex.handapi.HandApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
   /**
    * Prints one line as label, arrow, value; a null value prints as the word null through string
    * concatenation.
    */
   private static void print(String what, Object value) {
      System.out.println(what + " -> " + value);
   }

   @Test
   public void main() throws Exception {
      // setup() runs the Activity through its create, start and resume steps, so the SDK gets a
      // resumed Activity to work with.
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

      // The SDK: one engine, its events on the main looper
      print("BMediaKit.getSdkVersion()", BMediaKit.getSdkVersion());
      // The handler only prints; each callback line is indented and tagged as an event, so it
      // reads as the result of the call before the looper idle that delivered it.
      BMediaKit kit = BMediaKit.create(activity, "demo-app", new IBMediaEventHandler() {
         @Override
         public void onJoinChannelSuccess(String channel, String uid) {
            print("  event onJoinChannelSuccess", channel + ", " + uid);
         }

         @Override
         public void onJoinChannelFailed(int err) {
            print("  event onJoinChannelFailed", err);
         }

         @Override
         public void onLeaveChannel(int status) {
            print("  event onLeaveChannel", status);
         }
      });
      // the engine exists now, so this only checks the activity and keeps the engine as it is
      BMediaKit.registerActivity(activity);
      // Turns the SDK's Java-side logging on.
      kit.enableNativeDebugLog(true);
      // Settings are passed as one JSON object whose values are all strings, fps included.
      kit.setParameters("{\"codec\":\"h264\",\"fps\":\"15\"}");
      print("setJoinChannelUserId(alice)", kit.setJoinChannelUserId("alice"));
      print("joinChannel(room1)", kit.joinChannel("room1"));
      // Delivers the room1 join event now, so it prints before the second join is attempted.
      shadowOf(Looper.getMainLooper()).idle();
      print("joinChannel(room2, alice)", kit.joinChannel("room2", "alice"));
      shadowOf(Looper.getMainLooper()).idle();

      SurfaceView local = kit.createRenderView();
      // The local canvas is bound before setLocalRenderMode; the tests show that without a local
      // canvas the mode call returns an error state instead of 1.
      print("setupLocalVideo", kit.setupLocalVideo(new BMVideoCanvas(local, 1, "alice")));
      print("setLocalRenderMode(0)", kit.setLocalRenderMode(0));
      // Called before bob has a canvas, so its result can be set against the same call after
      // setupRemoteVideo and after destroyRenderView.
      print("setRemoteRenderMode(bob, 0)", kit.setRemoteRenderMode("bob", 0));
      SurfaceView remote = kit.createRenderView();
      print("setupRemoteVideo(bob)", kit.setupRemoteVideo(new BMVideoCanvas(remote, 1, "bob")));
      print("setRemoteRenderMode(bob, 2)", kit.setRemoteRenderMode("bob", 2));
      // Destroying the view drops bob's canvas, so the next render-mode call for bob is expected
      // to fail again.
      kit.destroyRenderView(remote);
      print("setRemoteRenderMode(bob, 2) after destroyRenderView", kit.setRemoteRenderMode("bob", 2));
      print("leaveChannel()", kit.leaveChannel());
      shadowOf(Looper.getMainLooper()).idle();

      print("EmulatorDetector.isEmulator", EmulatorDetector.isEmulator(activity));

      // Handwriting recognition against the cloud stand-in
      CloudServer cloud = CloudServer.start("demo-key");
      try {
         String strokes = Base64.encodeToString("12,40;13,41;15,45".getBytes("UTF-8"), Base64.NO_WRAP);
         print("HandApi.recognizeHttps (nothing stored yet)", HandApi.recognizeHttps("chns", strokes, "demo-key", ""));
         print("HandApi.recognizeHttpsWithResult (stores A7)", HandApi.recognizeHttpsWithResult("chns", strokes, "1", "A7", "demo-key", ""));
         print("HandApi.recognizeHttp", HandApi.recognizeHttp("chns", strokes, "demo-key", ""));
         // The last argument is a whitelist; this run restricts it to digits so the output can be
         // compared with the unrestricted call above.
         print("HandApi.recognizeHttp, whitelist 0-9", HandApi.recognizeHttp("chns", strokes, "demo-key", "0123456789"));
         print("HandApi.recognizeHttpWithResult, lang en (its own store)", HandApi.recognizeHttpWithResult("en", strokes, "1", "hi", "demo-key", ""));
         print("HandApi.recognizeHttps, wrong key", HandApi.recognizeHttps("chns", strokes, "other-key", ""));
         print("HandApi.recognizeHttps, no strokes", HandApi.recognizeHttps("chns", null, "demo-key", ""));
      } finally {
         // Stopping in finally shuts the server down even when a recognition call throws.
         cloud.stop();
      }
   }
}
