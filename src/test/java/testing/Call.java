package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.internal.BMediaNative;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** One script call as the app engine makes it, recording what the module answers. */
public class Call extends UZModuleContext {
   public final List<String> replies = new ArrayList<>();

   public Call(String params) throws JSONException {
      super(new JSONObject(params));
   }

   @Override
   public void success(JSONObject result, boolean keepCallback) {
      replies.add(String.valueOf(result));
   }

   /** The latest answer once the main looper has run, or null. */
   public String reply() {
      idle();
      return replies.isEmpty() ? null : replies.get(replies.size() - 1);
   }

   /** The first answer of a call that works on a thread of its own, waiting for it. */
   public String await() throws InterruptedException {
      for (int i = 0; i < 1500 && replies.isEmpty(); i++) {
         idle();
         Thread.sleep(10);
      }
      return reply();
   }

   public static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The engine's window, on a started Activity, with the SDK's singletons cleared. */
   public static UZWebView window() {
      ReflectionHelpers.setStaticField(BMediaKit.class, "instance", null);
      BMediaNative.getInstance().registerEventHandler(null);
      BMediaNative.getInstance().registerActivity(null);
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      UZWebView webView = new UZWebView(activity);
      activity.setContentView(webView);
      return webView;
   }
}
