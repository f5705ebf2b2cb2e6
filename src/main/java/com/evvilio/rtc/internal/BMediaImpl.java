/*
 * Implements the BMediaKit API over JNI: nearly every public method forwards its arguments
 * unchanged to a matching native method and returns the native result. loadNativeLibrary must run
 * before any native call, and each constructor binds the Android context with
 * nativeRegisterAndroidObj; all but the one-argument constructor then pass the app id to
 * nativeKCMediaInit. The BMediaNative singleton receives either the Activity or the event handler.
 * A few methods add Java-side work: canvas null checks, decoding the audio-track bitmask, binding
 * the screen-capture renderer, and passing the stored appId into LiveTranscoding.toString.
 */
package com.evvilio.rtc.internal;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.LiveTranscoding;
import com.evvilio.rtc.video.BMVideoCanvas;
import com.evvilio.rtc.video.ScreenCaptureHelper;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class BMediaImpl extends BMediaKit {
   /**
    * Set whenever nativeKCMediaInit is called, even if that call fails; setLiveTranscoding is the
    * only reader.
    */
   private String appId = "";
   private Context context;

   /**
    * Runs the same init as the two-argument Activity constructor but registers the event handler
    * instead of an Activity; a non-positive init result is only logged, so the appId and handler
    * are still stored and registered and callers get no error back.
    */
   public void registerEventHandler(Context context, String appId, IBMediaEventHandler eventHandler) {
      this.context = context;
      // Same order as the two-argument Activity constructor: the Context is registered first, then
      // init runs.
      nativeRegisterAndroidObj(context);
      int ret = nativeKCMediaInit(appId);
      this.appId = appId;
      BMediaNative.getInstance().registerEventHandler(eventHandler);
      if (ret <= 0) {
         Logging.w("BMediaImpl", "init error!");
      }
   }

   /**
    * System.loadLibrary throws UnsatisfiedLinkError when the library can't be loaded, so this
    * returns true only on success and never returns false; native methods here throw
    * UnsatisfiedLinkError if called before the library loads. synchronized serializes concurrent
    * first calls.
    */
   public synchronized static boolean loadNativeLibrary() {
      System.loadLibrary("maple-rtc-sdk-jni");
      return true;
   }

   /**
    * Most Java wrappers below hand these int results back unchanged, without checking them.
    */
   private native int nativeStartPublishing(String url);

   private native int nativeStopPublishing();

   public native int nativeSetSpeakerphone(boolean enable);

   private native void nativeSetupLocalVideo(SurfaceView view, int mode);

   private native void nativeSetupRemoteVideo(SurfaceView view, String uid,
                                              int mode);

   private native SurfaceView nativeCreateRenderView();

   private native void nativeDestroyRenderView(SurfaceView view);

   private native int nativeSetLocalRenderMode(int mode);

   private native int nativeSetRemoteRenderMode(String uid, int mode);

   private native void nativeRegisterAndroidObj(Context context);

   private native int nativeKCMediaInit(String appId);

   public static native int nativeGetSdkVersion();

   private native int nativeStartPreview();

   private native int nativeStopPreview();

   private native int nativeEnableBeautify(boolean enable);

   private native int nativeSetBeautifyLevel(float level);

   private native int nativeMuteLocalVideoStream(boolean enable);

   private native int nativeEnableFrontOutputMirror(boolean enable);

   private native int nativeSwitchCamera();

   private native int nativeEnableCameraTorchOn(boolean enable);

   private native int nativeMuteRemoteVideoStream(boolean muted, String uid);

   private native int nativeMuteRemoteVideoStream2(boolean muted, String uid);

   private native void nativeSetParameters(String json);

   private native void nativeSetParameter(String key, String value);

   static native void nativeEnableDebugLog(boolean enable);

   /**
    * mode and audioTrackIdx travel with the optional view; startPlayMedia supplies 1 for mode when
    * there is no canvas.
    */
   private native int nativeStartPlayMedia(String filePath, int playCount, int playMode, SurfaceView view, int mode, int audioTrackIdx);

   private native int nativeStopPlayMedia(int sessionId);

   private native int nativeMutePlayMedia(boolean muted, int sessionId);

   private native int nativePausePlayMedia(boolean pause, int sessionId);

   private native int nativeAdjustPlayMediaVolume(int sessionId, int vol);

   private native int nativeSetPlayMediaPosition(int sessionId, int pos);

   private native int nativeGetPlayMediaTotalDuration(int sessionId);

   private native int nativeGetPlayMediaCurrentPosition(int sessionId);

   private native int nativeGetPlayingAudioTrackId(int sessionId);

   private native int nativeSetAudioTrackId(int sessionId, int trackId);

   /**
    * Returns a bitmask rather than a list; getAvailableAudioTrackIds decodes it.
    */
   private native int nativeGetAvailableAudioTrackIds(int sessionId);

   /**
    * Only ever called with null here; the renderer is bound through ScreenCaptureHelper instead.
    */
   private native int nativeStartScreenCapture(SurfaceView view);

   private native int nativeStopScreenCapture();

   private native int nativeStartLocalAudio();

   private native int nativeStopLocalAudio();

   private native int nativeMuteLocalAudioStream(boolean enable);

   private native int nativeJoinChannel2(String channelId, String accessToken);

   private native int nativeJoinChannel3(String channelId, String accessToken, boolean autoSubscribe);

   private native int nativeJoinChannel(String channelId);

   private native int nativeLeaveChannel();

   private native int nativeSetJoinChannelUserId(String userId);

   private native int nativeAdjustPlaybackSignalVolume(int volume);

   private native int nativeAdjustRecordingSignalVolume(int volume);

   private native int nativeMuteRemoteAudioStream(String uid, boolean enable);

   private native int nativeEnableAudioVolumeIndication(int interval);

   private native int nativeSetChannelProfile(int profile);

   private native int nativeSetMediaProfile(int profile, int useHwAcceleration);

   private native int nativeSetVideoConferenceProfile(int profile);

   private native int nativeSetAudioConferenceProfile(int profile);

   private native int nativeSetVideoLayout(int layout);

   private native int nativeSwitchLocalVideoStream(int streamId);

   private native int nativeAddPublishStreamUrl(String url);

   private native int nativeRemovePublishStreamUrl(String url);

   private native int nativeSetLiveTranscoding(String transcoding);

   /**
    * Registers the Activity but never calls nativeKCMediaInit, so appId stays empty; init happens
    * only through the two-argument form or registerEventHandler.
    */
   public BMediaImpl(Activity activity) {
      context = activity;
      nativeRegisterAndroidObj(activity);
      BMediaNative.getInstance().registerActivity(activity);
   }

   /**
    * Same init sequence as registerEventHandler, registering the Activity with BMediaNative rather
    * than an event handler; a failed init (result of 0 or below) is logged and construction still
    * completes.
    */
   public BMediaImpl(Activity activity, String appId) {
      context = activity;
      nativeRegisterAndroidObj(activity);
      int ret = nativeKCMediaInit(appId);
      this.appId = appId;
      BMediaNative.getInstance().registerActivity(activity);
      if (ret <= 0) {
         Logging.w("BMediaImpl", "init error!");
      }
   }

   public BMediaImpl(Context context, String appId,
                     IBMediaEventHandler eventHandler) {
      // Delegates fully to registerEventHandler; calling registerEventHandler again later
      // re-registers the context and re-runs init with the new appId.
      registerEventHandler(context, appId, eventHandler);
   }

   @Override
   public int setChannelProfile(int profile) {
      return nativeSetChannelProfile(profile);
   }

   @Override
   public int setMediaProfile(int profile, int useHwAcceleration) {
      return nativeSetMediaProfile(profile, useHwAcceleration);
   }

   @Override
   public int setVideoConferenceProfile(int profile) {
      return nativeSetVideoConferenceProfile(profile);
   }

   @Override
   public int setAudioConferenceProfile(int profile) {
      return nativeSetAudioConferenceProfile(profile);
   }

   @Override
   public int setVideoLayout(int layout) {
      return nativeSetVideoLayout(layout);
   }

   @Override
   public int joinChannel(String channelId, String accessToken) {
      // The three joinChannel overloads each map to a different native entry point rather than
      // filling defaults in Java.
      return nativeJoinChannel2(channelId, accessToken);
   }

   @Override
   public int joinChannel(String channelId, String accessToken,
                          boolean autoSubscribe) {
      return nativeJoinChannel3(channelId, accessToken, autoSubscribe);
   }

   @Override
   public int joinChannel(String channelId) {
      return nativeJoinChannel(channelId);
   }

   @Override
   public int leaveChannel() {
      return nativeLeaveChannel();
   }

   @Override
   public int setJoinChannelUserId(String userId) {
      return nativeSetJoinChannelUserId(userId);
   }

   @Override
   public int adjustPlaybackSignalVolume(int volume) {
      return nativeAdjustPlaybackSignalVolume(volume);
   }

   @Override
   public int adjustRecordingSignalVolume(int volume) {
      return nativeAdjustRecordingSignalVolume(volume);
   }

   @Override
   public int enableAudioVolumeIndication(int interval) {
      return nativeEnableAudioVolumeIndication(interval);
   }

   @Override
   public int muteRemoteAudioStream(String uid, boolean muted) {
      // Native argument order is uid first, then the mute flag, the reverse of the remote video
      // mute methods.
      return nativeMuteRemoteAudioStream(uid, muted);
   }

   @Override
   public int muteLocalAudioStream(boolean muted) {
      return nativeMuteLocalAudioStream(muted);
   }

   @Override
   public int startLocalAudio() {
      return nativeStartLocalAudio();
   }

   @Override
   public int stopLocalAudio() {
      return nativeStopLocalAudio();
   }

   @Override
   public int setEnableSpeakerphone(boolean enableSpeaker) {
      return nativeSetSpeakerphone(enableSpeaker);
   }

   @Override
   public SurfaceView createRenderView() {
      // Created in native code; destroyRenderView passes the view back for teardown.
      return nativeCreateRenderView();
   }

   @Override
   public int setLocalRenderMode(int mode) {
      return nativeSetLocalRenderMode(mode);
   }

   @Override
   public int setRemoteRenderMode(String uid, int mode) {
      return nativeSetRemoteRenderMode(uid, mode);
   }

   @Override
   public void destroyRenderView(SurfaceView view) {
      nativeDestroyRenderView(view);
   }

   @Override
   public int setupLocalVideo(BMVideoCanvas local) {
      // A null canvas returns 0 without touching native code; otherwise the result is always 1,
      // because the native setup returns nothing that could report failure.
      if (local != null) {
         nativeSetupLocalVideo(local.view, local.renderMode);
         return 1;
      }

      return 0;
   }

   @Override
   public int setupRemoteVideo(BMVideoCanvas remote) {
      // Same contract as setupLocalVideo, additionally passing the canvas uid so the view is tied
      // to that remote user.
      if (remote != null) {
         nativeSetupRemoteVideo(remote.view, remote.uid, remote.renderMode);
         return 1;
      }

      return 0;
   }

   @Override
   public int startPreview() {
      return nativeStartPreview();
   }

   @Override
   public int stopPreview() {
      return nativeStopPreview();
   }

   @Override
   public int muteLocalVideoStream(boolean muted) {
      return nativeMuteLocalVideoStream(muted);
   }

   @Override
   public int switchCamera() {
      return nativeSwitchCamera();
   }

   @Override
   public int muteRemoteVideoStream(boolean muted, String uid) {
      return nativeMuteRemoteVideoStream(muted, uid);
   }

   @Override
   public int muteRemoteVideoStream2(boolean muted, String uid) {
      return nativeMuteRemoteVideoStream2(muted, uid);
   }

   @Override
   public int enableCameraTorchOn(boolean enable) {
      return nativeEnableCameraTorchOn(enable);
   }

   @Override
   public int enableBeautify(boolean enable) {
      return nativeEnableBeautify(enable);
   }

   @Override
   public int enableFrontOutputMirror(boolean enable) {
      return nativeEnableFrontOutputMirror(enable);
   }

   @Override
   public int setBeautifyLevel(float level) {
      return nativeSetBeautifyLevel(level);
   }

   @Override
   public void setParameters(String json) {
      nativeSetParameters(json);
   }

   @Override
   public void setParameter(String key, String value) {
      nativeSetParameter(key, value);
   }

   @Override
   public void enableNativeDebugLog(boolean enable) {
      // Toggles Java-side Logging and native logging together, Java first.
      Logging.init(enable);
      nativeEnableDebugLog(enable);
   }

   @Override
   public int startPlayMedia(String filePath, int playCount, int playMode, BMVideoCanvas canvas, int audioTrackIdx) {
      // With a canvas, its view and renderMode go to native code; without one, a null view and a
      // fixed render mode of 1 are passed.
      if (null != canvas) {
         return nativeStartPlayMedia(filePath, playCount, playMode, canvas.view, canvas.renderMode, audioTrackIdx);
      }
      return nativeStartPlayMedia(filePath, playCount, playMode, null, 1, audioTrackIdx);
   }

   @Override
   public int stopPlayMedia(int sessionId) {
      // The session-based methods below pass sessionId straight to native code with no Java-side
      // validation.
      return nativeStopPlayMedia(sessionId);
   }

   @Override
   public int mutePlayMedia(boolean muted, int sessionId) {
      return nativeMutePlayMedia(muted, sessionId);
   }

   @Override
   public int pausePlayMedia(boolean pause, int sessionId) {
      return nativePausePlayMedia(pause, sessionId);
   }

   @Override
   public int adjustPlayMediaVolume(int sessionId, int volume) {
      return nativeAdjustPlayMediaVolume(sessionId, volume);
   }

   @Override
   public int setPlayMediaPosition(int sessionId, int position) {
      return nativeSetPlayMediaPosition(sessionId, position);
   }

   @Override
   public int getPlayMediaTotalDuration(int sessionId) {
      return nativeGetPlayMediaTotalDuration(sessionId);
   }

   @Override
   public int getPlayMediaCurrentPosition(int sessionId) {
      return nativeGetPlayMediaCurrentPosition(sessionId);
   }


   @Override
   public int getPlayingAudioTrackId(int sessionId) {
      return nativeGetPlayingAudioTrackId(sessionId);
   }


   @Override
   public int setAudioTrackId(int sessionId, int trackId) {
      return nativeSetAudioTrackId(sessionId, trackId);
   }

   @Override
   public List<Integer> getAvailableAudioTrackIds(int sessionId) {
      // A return of 0 gives an empty list; the list is a new LinkedList built on each call, so the
      // caller may modify it.
      int tracks = nativeGetAvailableAudioTrackIds(sessionId);
      List<Integer> idList = new LinkedList<>();
      // Bit i of the native mask is audio track i; bits 0 to 3 are read and higher bits are
      // ignored. For example, a mask of 11 (binary 1011) gives [0, 1, 3].
      for (int i = 0; i < 4; i++) {
         if (((1 << i) & tracks) != 0) {
            idList.add(i);
         }
      }
      return idList;
   }

   @Override
   public int startPublish(String url) {
      return nativeStartPublishing(url);
   }

   @Override
   public int stopPublish() {
      return nativeStopPublishing();
   }

   @Override
   public int switchLocalVideoStream(int type) {
      return nativeSwitchLocalVideoStream(type);
   }

   @Override
   public int startScreenCapture(BMVideoCanvas screenCanvas) {
      // The renderer is bound before the native start, and native code receives a null view.
      // renderMode indexes ScalingType.values() in declaration order, so 0 is SCALE_ASPECT_FIT, 1
      // SCALE_ASPECT_FILL, 2 SCALE_ASPECT_BALANCED; a larger value throws
      // ArrayIndexOutOfBoundsException, a view that is not a SurfaceViewRenderer throws
      // ClassCastException, and a null canvas throws NullPointerException, all before native code
      // runs.
      ScreenCaptureHelper.getInstance().bindScreenView((SurfaceViewRenderer) screenCanvas.view, RendererCommon.ScalingType.values()[screenCanvas.renderMode]);
      return nativeStartScreenCapture(null);
   }

   @Override
   public int stopScreenCapture() {
      // As in startScreenCapture, the Java-side binding changes before the native call; here it is
      // cleared with a null view and SCALE_ASPECT_FIT.
      ScreenCaptureHelper.getInstance().bindScreenView(null, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
      return nativeStopScreenCapture();
   }

   @Override
   public int addPublishStreamUrl(String url) {
      // Publish URLs are tracked entirely in native code; add and remove each pass the url through
      // unchanged.
      return nativeAddPublishStreamUrl(url);
   }

   @Override
   public int removePublishStreamUrl(String url) {
      return nativeRemovePublishStreamUrl(url);
   }

   @Override
   public int setLiveTranscoding(LiveTranscoding transcoding) {
      // appId stays "" only when the BMediaImpl(Activity) constructor, which takes no id, built
      // this object and no create(Context, ...) has re-initialized it since. A null transcoding
      // throws here.
      return nativeSetLiveTranscoding(transcoding.toString(appId));
   }
}
