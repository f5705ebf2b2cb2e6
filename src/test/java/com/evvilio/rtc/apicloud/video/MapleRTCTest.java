/*
 * Robolectric tests for the mapleRTC module as a page script sees it. Each jsmethod_ is invoked by
 * reflection with a Call built from JSON parameters, and the test compares the JSON the call
 * replied with, where null means no reply. Listener Calls registered through addEventListener
 * collect the events the module relays. The engine is read from the module's private mBMEngine
 * field and inspected through its shadow for recorded settings, channel and transcoding. Video
 * views are checked by counting the children of named frames in the test window.
 */
package com.evvilio.rtc.apicloud.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;

import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.ScreenCaptureAssistantActivity;
import com.evvilio.rtc.internal.BMediaNative;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

import stubs.ShadowBMediaImpl;
import testing.Call;

@RunWith(RobolectricTestRunner.class)
public class MapleRTCTest {
   /**
    * Success and failure replies; other calls reply with data JSON or not at all.
    */
   private static final String OK = "{\"status\":true}";
   private static final String NO = "{\"status\":false}";

   private UZWebView web;
   private mapleRTC rtc;

   @Before
   public void setUp() {
      web = Call.window();
      // The appId feature on the window lets the module build its engine when constructed; a
      // window without it gives no engine until initialize.
      web.setFeature("mapleRTC", "appId", "app1");
      rtc = new mapleRTC(web);
   }

   /**
    * Looks up jsmethod_ plus the name taking one UZModuleContext and invokes it, so tests use the
    * script's method names; an unknown name throws NoSuchMethodException and fails the test.
    */
   private String call(String method, String params) throws Exception {
      Call call = new Call(params);
      mapleRTC.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(rtc, call);
      return call.reply();
   }

   /**
    * Registers a listener under the given event name; the returned Call's replies then hold each
    * relayed event.
    */
   private Call listen(String name) throws Exception {
      Call listener = new Call("{\"name\":\"" + name + "\"}");
      rtc.jsmethod_addEventListener(listener);
      return listener;
   }

   private ShadowBMediaImpl engine() {
      // Reads the module's private engine field and extracts its shadow, so tests see what the
      // engine recorded.
      return Shadow.extract(ReflectionHelpers.getField(rtc, "mBMEngine"));
   }

   /**
    * Children of the frame the test window keeps under this name; 0 means no view is placed there.
    */
   private int views(String frame) {
      return web.frame(frame).getChildCount();
   }

   private void join() throws Exception {
      assertEquals(OK, call("joinChannel", "{\"channelId\":\"room1\",\"userId\":\"alice\"}"));
   }

   @Test
   public void engineComesFromTheAppIdFeatureOrInitializeAndGoesWithTheWindow() throws Exception {
      join();
      ShadowBMediaImpl engine = engine();
      // onClean ends the module's work with its window, and the engine is left in no channel.
      rtc.onClean();
      assertNull(engine.channel());

      // This window has no appId feature, so calls needing the engine reply nothing until
      // initialize gives it one.
      UZWebView bare = Call.window();
      rtc = new mapleRTC(bare);
      assertNull(call("getSdkVersion", "{}"));
      assertNull(call("joinChannel", "{\"channelId\":\"room1\",\"userId\":\"alice\"}"));
      assertNull(call("startScreenCapture", "{\"view\":{\"fixedOn\":\"screen\"}}"));
      assertNull(call("startPlayMedia", "{\"path\":\"a.mp4\",\"mediaView\":{\"fixedOn\":\"media\"}}"));
      call("initialize", "{\"appId\":\"app2\"}");
      assertEquals(OK, call("setJoinChannelUserId", "{\"userId\":\"bob\"}"));
   }

   @Test
   public void initializeLeavesTheChannelAndDropsTheListeners() throws Exception {
      Call leave = listen("leaveChannelListener");
      join();
      // Re-initializing while in room1 leaves the channel, since a second join succeeds, while a
      // join during a channel replies NO; the leave listener added earlier gets no reply, so
      // initialize also dropped it.
      call("initialize", "{\"appId\":\"app1\"}");
      join();
      call("leaveChannel", "{}");
      assertNull(leave.reply());
   }

   @Test
   public void sdkVersionComesFromTheEngine() throws Exception {
      assertEquals("{\"version\":" + ShadowBMediaImpl.SDK_VERSION + "}", call("getSdkVersion", "{}"));
   }

   @Test
   public void profileNamesMapToEngineCodesAndUnknownOnesAreRefused() throws Exception {
      // Each row holds method, params, engine setting name and expected engine value; for example
      // liveLook maps to channelProfile 3 and 360P to videoProfile 30.
      String[][] cases = {
            {"setChannelProfile", "{\"profile\":\"voiceOnly\"}", "channelProfile", "0"},
            {"setChannelProfile", "{\"profile\":\"liveLook\"}", "channelProfile", "3"},
            {"setVideoConferenceProfile", "{\"profile\":\"normal\"}", "videoConferenceProfile", "1"},
            {"setVideoConferenceProfile", "{\"profile\":\"mcu\"}", "videoConferenceProfile", "3"},
            {"setAudioConferenceProfile", "{\"profile\":\"sfu\"}", "audioConferenceProfile", "2"},
            {"setVideoLayout", "{\"value\":1}", "videoLayout", "1"},
            {"setVideoLayout", "{\"value\":6}", "videoLayout", "6"},
            {"setMediaProfile", "{\"audioProfile\":\"voiceHighQuality\"}", "audioProfile", "2"},
            {"setMediaProfile", "{\"videoProfile\":\"360P\"}", "videoProfile", "30"},
            {"setMediaProfile", "{\"audioProfile\":\"musicHighQuality\",\"videoProfile\":\"240P\"}", "videoProfile", "20"},
      };
      for (String[] c : cases) {
         assertEquals(c[0] + c[1], OK, call(c[0], c[1]));
         assertEquals(c[0] + c[1], c[3], String.valueOf(engine().setting(c[2])));
      }
      // The last row also set musicHighQuality, so audioProfile now reads 4.
      assertEquals("4", String.valueOf(engine().setting("audioProfile")));

      // Refused: an unknown name, a missing profile, a capitalised Normal, layouts 0 and 7 outside
      // the accepted 1 to 6, and media names the module does not know.
      String[][] refused = {
            {"setChannelProfile", "{\"profile\":\"karaoke\"}"}, {"setVideoConferenceProfile", "{}"},
            {"setAudioConferenceProfile", "{\"profile\":\"Normal\"}"}, {"setVideoLayout", "{\"value\":0}"},
            {"setVideoLayout", "{\"value\":7}"}, {"setMediaProfile", "{\"audioProfile\":\"loud\",\"videoProfile\":\"4K\"}"},
      };
      for (String[] r : refused) {
         assertEquals(r[0] + r[1], NO, call(r[0], r[1]));
      }
      // Refused calls leave the earlier value, so channelProfile still reads 3 from liveLook.
      assertEquals("3", String.valueOf(engine().setting("channelProfile")));

      // setParameter replies nothing; with an empty value, fps reads null afterwards rather than
      // an empty string.
      assertNull(call("setParameter", "{\"key\":\"codec\",\"value\":\"vp8\"}"));
      call("setParameter", "{\"key\":\"fps\",\"value\":\"\"}");
      assertEquals("vp8", engine().setting("codec"));
      assertNull(engine().setting("fps"));
   }

   @Test
   public void joinAndLeaveChannel() throws Exception {
      Call joined = listen("joinChannelSuccessListener");
      Call failed = listen("joinChannelFailedListener");
      Call left = listen("leaveChannelListener");
      assertEquals(OK, call("setJoinChannelUserId", "{\"userId\":\"alice\"}"));
      // A missing userId gets no reply.
      assertNull(call("setJoinChannelUserId", "{}"));
      join();
      assertEquals("{\"channelId\":\"room1\",\"uid\":\"alice\"}", joined.reply());
      // A second join while in room1 fails: NO to the caller, and the engine's ERR_STATE as the
      // reason sent to the failed listener.
      assertEquals(NO, call("joinChannel", "{\"channelId\":\"room2\",\"userId\":\"alice\"}"));
      assertEquals("{\"reason\":" + ShadowBMediaImpl.ERR_STATE + "}", failed.reply());
      // An empty channelId gets no reply at all.
      assertNull(call("joinChannel", "{\"channelId\":\"\",\"userId\":\"alice\"}"));
      assertEquals(OK, call("leaveChannel", "{}"));
      // Leaving reports reason 0; leaving again outside any channel replies NO.
      assertEquals("{\"reason\":0}", left.reply());
      assertEquals(NO, call("leaveChannel", "{}"));
   }

   @Test
   public void audioCallsReachTheEngineAndTheVolumeIsIndicated() throws Exception {
      join();
      Call volume = listen("audioVolumeIndicationListener");
      // With indication on, setting the recording volume to 70 reports totalVolume 70 for the
      // joined user alice, and muting the local stream then reports 0.
      assertEquals(OK, call("enableAudioVolumeIndication", "{\"interval\":200}"));
      assertEquals(OK, call("startLocalAudio", "{}"));
      assertEquals(OK, call("adjustRecordingSignalVolume", "{\"volume\":70}"));
      assertEquals("{\"totalVolume\":70,\"volumeInfo\":\"alice\"}", volume.reply());
      assertEquals(OK, call("muteLocalAudioStream", "{\"muted\":true}"));
      assertEquals("{\"totalVolume\":0,\"volumeInfo\":\"alice\"}", volume.reply());
      // Playback volume 150 is refused, while 60 is accepted.
      assertEquals(NO, call("adjustPlaybackSignalVolume", "{\"volume\":150}"));
      assertEquals(OK, call("adjustPlaybackSignalVolume", "{\"volume\":60}"));
      assertEquals(OK, call("muteRemoteAudioStream", "{\"userId\":\"bob\",\"muted\":true}"));
      assertEquals(OK, call("setEnableSpeakerphone", "{\"enabled\":true}"));
      // The speakerphone switch reaches the system AudioManager.
      AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
      assertTrue(audio.isSpeakerphoneOn());
      assertEquals(OK, call("stopLocalAudio", "{}"));
      // Stopping local audio a second time replies NO.
      assertEquals(NO, call("stopLocalAudio", "{}"));
   }

   @Test
   public void videoViewsGoIntoTheirFramesAndLeaveWithTheChannel() throws Exception {
      join();
      assertEquals(OK, call("setupLocalVideo", "{\"localView\":{\"fixedOn\":\"local\"}}"));
      assertTrue(web.frame("local").getChildAt(0) instanceof SurfaceViewRenderer);
      assertEquals(OK, call("setupRemoteVideo", "{\"userId\":\"bob\",\"remoteView\":{\"fixedOn\":\"remote\"}}"));
      // Setting up bob again with another frame moves his view: remote is left empty and remote2
      // holds the one view.
      assertEquals(OK, call("setupRemoteVideo", "{\"userId\":\"bob\",\"remoteView\":{\"fixedOn\":\"remote2\"}}"));
      assertEquals(0, views("remote"));
      assertEquals(1, views("remote2"));

      ViewGroup.LayoutParams before = web.frame("local").getChildAt(0).getLayoutParams();
      // bringFrameToFront replies nothing; both frames keep one view each, and the local view gets
      // new layout params.
      assertNull(call("bringFrameToFront", "{\"from\":\"remote2\",\"to\":\"local\"}"));
      assertEquals(1, views("local"));
      assertEquals(1, views("remote2"));
      assertTrue(before != web.frame("local").getChildAt(0).getLayoutParams());

      // Without remoteView the call removes bob's view; for carol, who has none, it replies
      // nothing, and setupLocalVideo without localView clears the local frame.
      assertEquals(OK, call("setupRemoteVideo", "{\"userId\":\"bob\"}"));
      assertEquals(0, views("remote2"));
      assertNull(call("setupRemoteVideo", "{\"userId\":\"carol\"}"));
      assertEquals(OK, call("setupLocalVideo", "{}"));
      assertEquals(0, views("local"));

      call("setupLocalVideo", "{\"localView\":{\"fixedOn\":\"local\"}}");
      call("setupRemoteVideo", "{\"userId\":\"bob\",\"remoteView\":{\"fixedOn\":\"remote\"}}");
      // Leaving the channel removes both the local and the remote view.
      call("leaveChannel", "{}");
      assertEquals(0, views("local") + views("remote"));
   }

   @Test
   public void cameraAndLocalVideo() throws Exception {
      // Torch and camera switch reply NO before startPreview; the torch is still refused right
      // after startPreview and accepted only after switchCamera.
      assertEquals(NO, call("setCameraTorchOn", "{\"enabled\":true}"));
      assertEquals(NO, call("switchCamera", "{}"));
      assertEquals(OK, call("startPreview", "{}"));
      assertEquals(NO, call("setCameraTorchOn", "{\"enabled\":true}"));
      assertEquals(OK, call("switchCamera", "{}"));
      assertEquals(OK, call("setCameraTorchOn", "{\"enabled\":true}"));
      assertEquals(OK, call("muteLocalVideoStream", "{\"muted\":true}"));
      // Muting a remote video stream replies NO before joining and OK once joined.
      assertEquals(NO, call("muteRemoteVideoStream", "{\"userId\":\"bob\",\"muted\":true}"));
      join();
      assertEquals(OK, call("muteRemoteVideoStream", "{\"userId\":\"bob\",\"muted\":true}"));
      assertEquals(OK, call("muteRemoteVideoStream2", "{\"userId\":\"bob\",\"muted\":false}"));
      assertEquals(OK, call("enableBeautify", "{\"enabled\":true}"));
      assertEquals(OK, call("setBeautifyLevel", "{\"level\":0.5}"));
      // Beauty level 0.5 is accepted and 1.5 refused.
      assertEquals(NO, call("setBeautifyLevel", "{\"level\":1.5}"));
      assertEquals(OK, call("enableFrontOutputMirror", "{\"enabled\":true}"));

      Call source = listen("localVideoSourceChangedListener");
      // Switching to type 2 reports type 2 with status 1; with no type the switch goes back to
      // type 1 and reports status 2.
      assertEquals(OK, call("switchLocalVideoStream", "{\"type\":2}"));
      assertEquals("{\"type\":2,\"status\":1}", source.reply());
      assertEquals(OK, call("switchLocalVideoStream", "{}"));
      assertEquals("{\"type\":1,\"status\":2}", source.reply());
      assertEquals(OK, call("stopPreview", "{}"));
      // A second stopPreview replies NO.
      assertEquals(NO, call("stopPreview", "{}"));
   }

   @Test
   public void livePublishing() throws Exception {
      String url = "{\"rtmpUrl\":\"rtmp://live/a\"}";
      String backup = "{\"rtmpUrl\":\"rtmp://live/b\"}";
      // Publishing needs a channel; once joined, the first URL starts with status 1, a second
      // startPublish is refused, and an extra URL is added or removed once, each repeat replying
      // NO.
      assertEquals(NO, call("startPublish", url));
      join();
      Call status = listen("livePublishListener");
      assertEquals(OK, call("startPublish", url));
      assertEquals("{\"status\":1}", status.reply());
      assertEquals(NO, call("startPublish", backup));
      assertEquals(OK, call("addPublishStreamUrl", backup));
      assertEquals(NO, call("addPublishStreamUrl", backup));
      assertEquals(OK, call("removePublishStreamUrl", backup));
      assertEquals(NO, call("removePublishStreamUrl", backup));
      assertEquals(OK, call("stopPublish", "{}"));
      // Stopping reports status 0, and stopping again replies NO.
      assertEquals("{\"status\":0}", status.reply());
      assertEquals(NO, call("stopPublish", "{}"));
   }

   @Test
   public void liveMixUsersReachTheEngineWithTheSettings() throws Exception {
      Call status = listen("liveTranscodingStatus");
      assertEquals(OK, call("addLiveMixUser", "{\"userId\":\"alice\"}"));
      // A second add for bob replaces his entry, so after three adds the count is 2, not 3; mix
      // users can be added before joining.
      call("addLiveMixUser", "{\"userId\":\"bob\",\"x\":240}");
      call("addLiveMixUser", "{\"userId\":\"bob\",\"x\":120,\"zOrder\":1}");
      assertEquals("{\"count\":2}", call("getLiveMixUserCount", "{}"));
      assertEquals(OK, call("removeLiveMixUser", "{\"userId\":\"alice\"}"));
      assertEquals("{\"count\":1}", call("getLiveMixUserCount", "{}"));

      // Only the given fields replace defaults: width 640 and audioBitrate 96 join height 640,
      // videoBitrate 800 and framerate 20, and bob's tile keeps x 120 and zOrder 1 from his last
      // add, at 240 by 320 with uid app1_bob. Not publishing, the status is 0.
      assertEquals(OK, call("setLiveTranscoding", "{\"width\":640,\"audioBitrate\":96}"));
      assertEquals("{\"status\":0}", status.reply());
      JSONObject mix = new JSONObject(engine().transcoding());
      assertEquals("{\"width\":640,\"height\":640,\"videoBitrate\":800,\"videoFramerate\":20,\"audioBitrate\":96,\"userSize\":1,"
            + "\"users\":[{\"width\":240,\"height\":320,\"uid\":\"app1_bob\",\"x\":120,\"y\":0,\"zOrder\":1}]}", mix.toString());

      join();
      call("startPublish", "{\"rtmpUrl\":\"rtmp://live/a\"}");
      // Once joined and publishing the status is 1; settings do not carry over, as an empty call
      // sends width 480 again.
      call("setLiveTranscoding", "{}");
      assertEquals("{\"status\":1}", status.reply());
      assertEquals(480, new JSONObject(engine().transcoding()).getInt("width"));
   }

   @Test
   public void screenCaptureAsksTheUserAndUsesItsFrame() throws Exception {
      // The screen view goes into the screen frame, and the consent activity starts from the
      // application with NEW_TASK, which ScreenCaptureHelper adds when BMediaNative holds no
      // Activity.
      assertEquals(OK, call("startScreenCapture", "{\"view\":{\"fixedOn\":\"screen\"}}"));
      assertEquals(1, views("screen"));
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(ScreenCaptureAssistantActivity.class.getName(), started.getComponent().getClassName());
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
      // Without a view the call is refused; stopping unbinds the helper's screenView, and a second
      // stop replies NO.
      assertEquals(NO, call("startScreenCapture", "{}"));
      assertEquals(OK, call("stopScreenCapture", "{}"));
      assertNull(ReflectionHelpers.getField(com.evvilio.rtc.video.ScreenCaptureHelper.getInstance(), "screenView"));
      assertEquals(NO, call("stopScreenCapture", "{}"));
   }

   /** An MP4 skeleton: a movie header of the given length and one trak per handler type. */
   static String mp4(int durationMs, String... handlers) throws Exception {
      // The mvhd box is 8 header bytes plus 100 payload bytes: five ints, where timescale 1000
      // makes the fifth, the duration, count in milliseconds, then 80 zero bytes. Each handler
      // adds a 36-byte trak holding a 28-byte mdia holding a 20-byte hdlr whose last 4 bytes are
      // the handler type. With 4096 bytes, up to 110 handlers fit after the 108-byte mvhd.
      ByteBuffer moov = ByteBuffer.allocate(4096);
      moov.putInt(8 + 100).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs).put(new byte[80]);
      for (String handler : handlers) {
         moov.putInt(36).put("trak".getBytes()).putInt(28).put("mdia".getBytes())
               .putInt(20).put("hdlr".getBytes()).putInt(0).putInt(0).put(handler.getBytes());
      }
      File file = File.createTempFile("clip", ".mp4");
      file.deleteOnExit();
      // The outer moov size counts its own 8 header bytes; the file holds only this one box.
      ByteBuffer out = ByteBuffer.allocate(moov.position() + 8).putInt(moov.position() + 8).put("moov".getBytes());
      out.put(Arrays.copyOf(moov.array(), moov.position()));
      Files.write(file.toPath(), out.array());
      return file.getPath();
   }

   @Test
   public void mediaPlaybackIsAddressedByIndex() throws Exception {
      // An 8000 ms clip with one video and four audio tracks; the player at index 2 lists audio
      // track ids 0 to 3.
      String path = mp4(8000, "vide", "soun", "soun", "soun", "soun");
      String at2 = "{\"index\":2";
      Call stopped = listen("mediaStopListener");
      assertEquals(OK, call("startPlayMedia", "{\"path\":\"" + path + "\",\"index\":2,\"mediaView\":{\"fixedOn\":\"media\"}}"));
      assertEquals(1, views("media"));
      // Index 2 is already playing, so a second start there is refused, as is a start with a
      // missing file.
      assertEquals(NO, call("startPlayMedia", "{\"path\":\"" + path + "\",\"index\":2}"));
      assertEquals(NO, call("startPlayMedia", "{\"path\":\"/no/such.mp4\",\"index\":3}"));
      assertEquals("{\"duration\":8000}", call("getPlayMediaTotalDuration", at2 + "}"));
      assertEquals(OK, call("setPlayMediaPosition", at2 + ",\"position\":3000}"));
      // 9000 is past the 8000 ms duration and is refused; the paused player still reports position
      // 3000.
      assertEquals(NO, call("setPlayMediaPosition", at2 + ",\"position\":9000}"));
      assertEquals(OK, call("pausePlayMedia", at2 + ",\"paused\":true}"));
      assertEquals("{\"position\":3000}", call("getPlayMediaCurrentPosition", at2 + "}"));
      assertEquals(OK, call("adjustPlayMediaVolume", at2 + ",\"volume\":40}"));
      assertEquals(OK, call("mutePlayMedia", at2 + ",\"muted\":true}"));
      assertEquals("{\"trackIds\":[0,1,2,3]}", call("getAvailableAudioTrackIds", at2 + "}"));
      assertEquals(OK, call("setAudioTrackId", at2 + ",\"audioTrackId\":3}"));
      // Track id 4 is past the four audio tracks.
      assertEquals(NO, call("setAudioTrackId", at2 + ",\"audioTrackId\":4}"));
      assertEquals("{\"trackId\":3}", call("getPlayingAudioTrackId", at2 + "}"));
      // Stopping clears the media frame and sends the stop listener the path and index; afterwards
      // the duration reads ERR_STATE and no track ids are listed.
      assertEquals(OK, call("stopPlayMedia", at2 + "}"));
      assertEquals(0, views("media"));
      assertEquals(new JSONObject().put("path", path).put("index", 2).toString(), stopped.reply());
      assertEquals(NO, call("stopPlayMedia", at2 + "}"));
      assertEquals("{\"duration\":" + ShadowBMediaImpl.ERR_STATE + "}", call("getPlayMediaTotalDuration", at2 + "}"));
      assertEquals("{\"trackIds\":[]}", call("getAvailableAudioTrackIds", at2 + "}"));
   }

   @Test
   public void listenersGetEachEventUntilRemoved() throws Exception {
      Call first = listen("leaveChannelListener");
      Call second = listen("leaveChannelListener");
      join();
      call("leaveChannel", "{}");
      // Two listeners under one name each get the event; after removeEventListener for that name,
      // the first gets no further reply.
      assertEquals(1, first.replies.size());
      assertEquals(1, second.replies.size());
      rtc.jsmethod_removeEventListener(new Call("{\"name\":\"leaveChannelListener\"}"));
      join();
      call("leaveChannel", "{}");
      assertEquals(1, first.replies.size());

      Call again = listen("leaveChannelListener");
      // removeAllEventListeners drops a listener added just before it, so the next leave reaches
      // none.
      rtc.jsmethod_removeAllEventListeners(new Call("{}"));
      join();
      call("leaveChannel", "{}");
      assertTrue(again.replies.isEmpty());
   }

   @Test
   public void engineEventsAreRelayedWithTheirPayloads() throws Exception {
      // Calls the handler registered in BMediaNative directly; the replies show each event
      // reaching the module's listener of the matching name with its payload as JSON.
      IBMediaEventHandler engine = BMediaNative.getInstance().getEventHandler();
      Call kicked = listen("forceKickOutChannelListener");
      Call size = listen("firstRemoteVideoFrameSizeChangedListener");
      Call joined = listen("userJoinedNoticeListener");
      Call offline = listen("userOfflineNoticeListener");
      Call warning = listen("warningListener");
      Call error = listen("errorListener");
      Call play = listen("livePlayListener");
      Call sub = listen("userSubStreamNotice");
      Call lost = listen("connectionLostListener");
      engine.onForceKickOutChannel(3);
      engine.onFirstRemoteVideoFrameSizeChanged("bob", 640, 360);
      engine.onUserJoinedNotice(Arrays.asList("bob", "carol"));
      engine.onUserOfflineNotice(Arrays.asList("carol"));
      engine.onWarning(7);
      engine.onError(9);
      engine.onLivePlayStatus(2);
      engine.onUserSubStreamNotice("bob", 1);
      engine.onConnectionLost();
      assertEquals("{\"reason\":3}", kicked.reply());
      assertEquals("{\"uid\":\"bob\",\"width\":640,\"height\":360}", size.reply());
      assertEquals("{\"uids\":[\"bob\",\"carol\"]}", joined.reply());
      assertEquals(new JSONObject().put("uids", new JSONArray().put("carol")).toString(), offline.reply());
      assertEquals("{\"warn\":7}", warning.reply());
      assertEquals("{\"error\":9}", error.reply());
      assertEquals("{\"status\":2}", play.reply());
      assertEquals("{\"uid\":\"bob\",\"status\":1}", sub.reply());
      assertEquals(1, lost.replies.size());
      // Connection loss carries no payload: one reply, read back as the string null.
      assertEquals("null", lost.reply());
   }

   @Test
   public void printLogWritesToTheLog() throws Exception {
      // The name value is written under the mapleRTC log tag.
      call("printLog", "{\"name\":\"hello\"}");
      assertEquals("hello", ShadowLog.getLogsForTag("mapleRTC").get(0).msg);
   }
}
