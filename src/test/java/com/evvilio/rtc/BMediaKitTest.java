/*
 * Robolectric tests that drive BMediaKit from Java and check what reaches the engine through its
 * shadow, the shared BMediaNative registry, the log and the screen-capture consent flow. The
 * handler field records each engine event as a string in events, so each test compares the list's
 * toString with the expected order. BMediaNative and ScreenCaptureHelper are process-wide
 * singletons, so several tests check how registerActivity and create interact with what is already
 * stored there.
 */
package com.evvilio.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import com.evvilio.rtc.internal.BMediaImpl;
import com.evvilio.rtc.internal.BMediaNative;
import com.evvilio.rtc.video.BMVideoCanvas;
import com.evvilio.rtc.video.ScreenCaptureHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

import stubs.ShadowBMediaImpl;
import testing.Call;

@RunWith(RobolectricTestRunner.class)
public class BMediaKitTest {
   /**
    * Filled by the handler in arrival order; JUnit builds a new test instance for each test, so
    * each test starts with an empty list.
    */
   private final List<String> events = new ArrayList<>();
   /**
    * Overrides only the join and the two permission callbacks.
    */
   private final IBMediaEventHandler handler = new IBMediaEventHandler() {
      @Override
      public void onJoinChannelSuccess(String channel, String uid) {
         events.add("joined " + channel + " " + uid);
      }

      @Override
      public void onPermissionGranted() {
         events.add("granted");
      }

      @Override
      public void onPermissionDenied() {
         events.add("denied");
      }
   };
   private Activity activity;

   @Before
   public void setUp() {
      // The Activity behind a fresh test window, so the SDK is given a real Activity.
      activity = (Activity) Call.window().getContext();
   }

   @Test
   public void javaCallerDrivesTheEngine() {
      assertEquals(ShadowBMediaImpl.SDK_VERSION, BMediaKit.getSdkVersion());
      // A null context yields no engine, so create returns null.
      assertNull(BMediaKit.create(null, "app1", handler));
      BMediaKit kit = BMediaKit.create(activity, "app1", handler);
      // A second create, even with another app id and no handler, returns the same engine.
      assertSame(kit, BMediaKit.create(activity, "other"));
      // With an engine already made, registerActivity leaves BMediaNative's Activity unset.
      BMediaKit.registerActivity(activity);
      assertNull(BMediaNative.getInstance().getActivity());

      kit.setParameters("{\"codec\":\"h264\"}");
      // Read back from the engine's recorded settings: the JSON key codec arrives with the value
      // h264.
      assertEquals("h264", ((ShadowBMediaImpl) Shadow.extract(kit)).setting("codec"));
      assertEquals(1, kit.setJoinChannelUserId("alice"));
      assertEquals(1, kit.joinChannel("room1"));
      assertEquals(1, kit.leaveChannel());
      assertEquals(1, kit.joinChannel("room2", "bob"));
      // Both join events show up only after Call.idle(), in call order; the first carries alice
      // from setJoinChannelUserId, the second the user passed to joinChannel.
      Call.idle();
      assertEquals("[joined room1 alice, joined room2 bob]", events.toString());

      // With no local canvas yet, the render-mode call reports ERR_STATE.
      assertEquals(ShadowBMediaImpl.ERR_STATE, kit.setLocalRenderMode(0));
      SurfaceView local = kit.createRenderView();
      assertTrue(local instanceof SurfaceViewRenderer);
      kit.setupLocalVideo(new BMVideoCanvas(local, 1, "bob"));
      assertEquals(1, kit.setLocalRenderMode(2));
      // Mode 2 is accepted, while 3 is out of range and gives ERR_ARG.
      assertEquals(ShadowBMediaImpl.ERR_ARG, kit.setLocalRenderMode(3));
      SurfaceView remote = kit.createRenderView();
      kit.setupRemoteVideo(new BMVideoCanvas(remote, 1, "carol"));
      assertEquals(1, kit.setRemoteRenderMode("carol", 0));
      // Destroying a view drops its canvas, so the render-mode calls for carol and then for the
      // local view report ERR_STATE again.
      kit.destroyRenderView(remote);
      assertEquals(ShadowBMediaImpl.ERR_STATE, kit.setRemoteRenderMode("carol", 0));
      kit.destroyRenderView(local);
      assertEquals(ShadowBMediaImpl.ERR_STATE, kit.setLocalRenderMode(0));
   }

   @Test
   public void nativeDebugLogSwitchesTheJavaSideLog() {
      BMediaKit kit = BMediaKit.create(activity, "app1", handler);
      kit.enableNativeDebugLog(false);
      // Constructing with an empty app id logs init error! only while the log is switched on; with
      // it off, nothing appears under the BMediaImpl tag.
      new BMediaImpl(activity, "", handler);
      assertTrue(ShadowLog.getLogsForTag("BMediaImpl").isEmpty());
      kit.enableNativeDebugLog(true);
      new BMediaImpl(activity, "", handler);
      assertEquals("init error!", ShadowLog.getLogsForTag("BMediaImpl").get(0).msg);
   }

   @Test
   public void activityFactoriesKeepTheActivityAndTheAppId() {
      // Called before create in this test, registerActivity stores the Activity.
      BMediaKit.registerActivity(activity);
      assertSame(activity, BMediaNative.getInstance().getActivity());
      Call.window();
      BMediaKit kit = BMediaKit.create(activity, "app9");
      LiveTranscoding mix = new LiveTranscoding(480, 640, 64, 800, 20);
      mix.addUser(new LiveTranscodingUser("u1", 0, 0, 240, 320, 0));
      assertEquals(1, kit.setLiveTranscoding(mix));
      // The two-argument create keeps its app id, which prefixes each mixed user's uid: app9 and
      // u1 give app9_u1 in the JSON handed to the engine.
      assertTrue(((ShadowBMediaImpl) Shadow.extract(kit)).transcoding().contains("\"uid\":\"app9_u1\""));
   }

   @Test
   public void createWithAHandlerInitializesAnEngineThatRegisterActivityBuilt() {
      BMediaKit.registerActivity(activity);
      // Here registerActivity ran first, and create with a handler still yields an engine that
      // joins, reports to this handler and prefixes uids with app2.
      BMediaKit kit = BMediaKit.create(activity, "app2", handler);
      assertEquals(1, kit.joinChannel("hall", "zoe"));
      Call.idle();
      assertEquals("[joined hall zoe]", events.toString());
      LiveTranscoding mix = new LiveTranscoding(480, 640, 64, 800, 20);
      mix.addUser(new LiveTranscodingUser("u1", 0, 0, 240, 320, 0));
      kit.setLiveTranscoding(mix);
      assertTrue(((ShadowBMediaImpl) Shadow.extract(kit)).transcoding().contains("\"uid\":\"app2_u1\""));
   }

   @Test
   public void screenCaptureStartsTheConsentActivityFromTheRegisteredActivity() {
      BMediaKit kit = BMediaKit.create(activity, "app1");
      SurfaceViewRenderer view = new SurfaceViewRenderer(activity);
      assertEquals(1, kit.startScreenCapture(new BMVideoCanvas(view, 1, "screen")));
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(ScreenCaptureAssistantActivity.class.getName(), started.getComponent().getClassName());
      // No NEW_TASK flag means ScreenCaptureHelper found a registered Activity to start from; with
      // none it starts from the view's context and adds that flag.
      assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
   }

   /**
    * Builds and sets up the consent activity and returns, through the one-element array, the
    * request it started for a result, so the helper can hand back both the controller and the
    * request.
    */
   private ActivityController<ScreenCaptureAssistantActivity> consentActivity(ShadowActivity.IntentForResult[] request) {
      ActivityController<ScreenCaptureAssistantActivity> controller =
            Robolectric.buildActivity(ScreenCaptureAssistantActivity.class).setup();
      request[0] = shadowOf(controller.get()).getNextStartedActivityForResult();
      return controller;
   }

   @Test
   public void consentActivityAsksTheSystemAndHandsEveryAnswerOn() {
      BMediaKit.create(activity, "app1", handler);
      ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
      ActivityController<ScreenCaptureAssistantActivity> granted = consentActivity(request);
      // 20001 is ScreenCaptureHelper.REQUEST_SCREEN_CAPTURE; the activity stays open until an
      // answer arrives.
      assertEquals(20001, request[0].requestCode);
      assertFalse(granted.get().isFinishing());
      // An OK answer finishes the consent activity and reaches the handler as granted.
      shadowOf(granted.get()).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent());
      assertTrue(granted.get().isFinishing());

      ActivityController<ScreenCaptureAssistantActivity> cancelled = consentActivity(request);
      // A cancelled answer with null data also finishes it, and counts as denied.
      shadowOf(cancelled.get()).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
      assertTrue(cancelled.get().isFinishing());
      // Any other request code counts as a denial even with RESULT_OK, so the three answers give
      // granted, denied, denied.
      ScreenCaptureHelper.getInstance().onActivityResult(12, Activity.RESULT_OK, new Intent());
      assertEquals("[granted, denied, denied]", events.toString());
   }
}
