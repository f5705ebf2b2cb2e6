/*
 * Stand-in for the native media engine, libmaple-rtc-sdk-jni, which can't be had here: a
 * Robolectric shadow of BMediaImpl (registered in robolectric.properties) whose @Implementation
 * methods play the engine behind BMediaImpl's native methods. It keeps the state the calls set,
 * answers 1 for a call it carries out and ERR_STATE or ERR_ARG for one it refuses, makes render
 * views as SurfaceViewRenderer, reads a media file's length and audio tracks from its MP4 boxes,
 * and reports on the main looper, to the handler that BMediaNative holds, what an engine reports
 * for these calls. It sends and plays nothing.
 */
package stubs;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.internal.BMediaImpl;
import com.evvilio.rtc.internal.BMediaNative;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

@Implements(BMediaImpl.class)
public class ShadowBMediaImpl {
   public static final int OK = 1;
   /** Refused: the engine is not in a state for the call (no channel, nothing playing, ...). */
   public static final int ERR_STATE = -1;
   /** Refused: an argument is empty or out of range. */
   public static final int ERR_ARG = -2;
   public static final int SDK_VERSION = 20403;

   static boolean debugLog;

   private Context context;
   private String appId;
   private String userId;
   private String channel;
   private final Map<String, Object> settings = new HashMap<>();
   private final Map<String, String> parameters = new HashMap<>();

   private boolean localAudio;
   private boolean localAudioMuted;
   private int recordingVolume = 100;
   private int volumeInterval;
   private final Set<String> mutedRemoteAudio = new HashSet<>();
   private final Set<String> mutedRemoteVideo = new HashSet<>();
   private final Set<String> mutedRemoteVideo2 = new HashSet<>();

   private boolean preview;
   private boolean frontCamera = true;
   private boolean torch;
   private int videoSource = 1;
   private SurfaceView localView;
   private final Map<String, SurfaceView> remoteViews = new HashMap<>();

   private final Set<String> publishUrls = new LinkedHashSet<>();
   private String transcoding;
   private boolean screenCapture;
   private final Map<Integer, Media> media = new HashMap<>();

   /** One playing media, keyed by its index. */
   static class Media {
      String path;
      int durationMs;
      int audioTracks;
      int track;
      int volume = 100;
      int positionMs;
      long resumedAt = SystemClock.uptimeMillis();
      boolean paused;
      boolean muted;

      /**
       * The position comes from SystemClock, not from decoding anything, so unlike a real player a
       * file here never plays to its end or stops by itself; onMediaStop is reported only from
       * nativeStopPlayMedia.
       */
      int position() {
         int at = positionMs + (paused ? 0 : (int) (SystemClock.uptimeMillis() - resumedAt));
         return durationMs > 0 ? Math.min(at, durationMs) : at;
      }
   }

   /** Engine state the tests and the runner may look at. */
   public String channel() {
      return channel;
   }

   public String transcoding() {
      return transcoding;
   }

   public Object setting(String name) {
      return settings.containsKey(name) ? settings.get(name) : parameters.get(name);
   }

   private void report(Consumer<IBMediaEventHandler> event) {
      IBMediaEventHandler handler = BMediaNative.getInstance().getEventHandler();
      if (handler != null) {
         new Handler(Looper.getMainLooper()).post(() -> event.accept(handler));
      }
   }

   private static boolean inRange(int value, int low, int high) {
      return value >= low && value <= high;
   }

   private int store(String name, Object value, boolean valid) {
      if (!valid) {
         return ERR_ARG;
      }
      settings.put(name, value);
      return OK;
   }

   // ---- set-up and settings

   @Implementation
   protected void nativeRegisterAndroidObj(Context context) {
      this.context = context;
   }

   @Implementation
   protected int nativeKCMediaInit(String appId) {
      if (TextUtils.isEmpty(appId)) {
         return ERR_ARG;
      }
      this.appId = appId;
      return OK;
   }

   @Implementation
   protected static int nativeGetSdkVersion() {
      return SDK_VERSION;
   }

   @Implementation
   protected static void nativeEnableDebugLog(boolean enable) {
      debugLog = enable;
   }

   @Implementation
   protected void nativeSetParameters(String json) {
      try {
         JSONObject object = new JSONObject(json);
         for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            parameters.put(key, object.getString(key));
         }
      } catch (JSONException | NullPointerException ignored) {
      }
   }

   @Implementation
   protected void nativeSetParameter(String key, String value) {
      parameters.put(key, value);
   }

   @Implementation
   protected int nativeSetChannelProfile(int profile) {
      return channel != null ? ERR_STATE : store("channelProfile", profile, inRange(profile, 0, 3));
   }

   @Implementation
   protected int nativeSetVideoConferenceProfile(int profile) {
      return store("videoConferenceProfile", profile, inRange(profile, 1, 3));
   }

   @Implementation
   protected int nativeSetAudioConferenceProfile(int profile) {
      return store("audioConferenceProfile", profile, inRange(profile, 1, 3));
   }

   @Implementation
   protected int nativeSetVideoLayout(int layout) {
      return store("videoLayout", layout, inRange(layout, 1, 6));
   }

   /** -1 keeps the current profile; both -1 is refused. */
   @Implementation
   protected int nativeSetMediaProfile(int audioProfile, int videoProfile) {
      if (audioProfile == -1 && videoProfile == -1) {
         return ERR_ARG;
      }
      if (audioProfile != -1) {
         settings.put("audioProfile", audioProfile);
      }
      if (videoProfile != -1) {
         settings.put("videoProfile", videoProfile);
      }
      return OK;
   }

   // ---- channel

   private int join(String channelId, String uid) {
      int ret = appId == null || channel != null ? ERR_STATE
            : TextUtils.isEmpty(channelId) || TextUtils.isEmpty(uid) ? ERR_ARG : OK;
      if (ret != OK) {
         report(handler -> handler.onJoinChannelFailed(ret));
         return ret;
      }
      channel = channelId;
      userId = uid;
      report(handler -> handler.onJoinChannelSuccess(channelId, uid));
      reportVolume();
      return OK;
   }

   @Implementation
   protected int nativeJoinChannel(String channelId) {
      return join(channelId, userId);
   }

   @Implementation
   protected int nativeJoinChannel2(String channelId, String uid) {
      return join(channelId, uid);
   }

   @Implementation
   protected int nativeJoinChannel3(String channelId, String uid, boolean autoSubscribe) {
      // autoSubscribe is ignored. This stub reports no remote user joining, so there is never
      // anything to subscribe to.
      return join(channelId, uid);
   }

   @Implementation
   protected int nativeLeaveChannel() {
      if (channel == null) {
         return ERR_STATE;
      }
      channel = null;
      publishUrls.clear();
      mutedRemoteAudio.clear();
      mutedRemoteVideo.clear();
      mutedRemoteVideo2.clear();
      report(handler -> handler.onLeaveChannel(0));
      return OK;
   }

   @Implementation
   protected int nativeSetJoinChannelUserId(String uid) {
      if (channel != null) {
         return ERR_STATE;
      }
      if (TextUtils.isEmpty(uid)) {
         return ERR_ARG;
      }
      userId = uid;
      return OK;
   }

   // ---- audio

   /** While indication is on and a channel is joined, the local volume is reported on each change. */
   private void reportVolume() {
      if (channel != null && volumeInterval > 0) {
         String uid = userId;
         int volume = localAudio && !localAudioMuted ? recordingVolume : 0;
         report(handler -> handler.onAudioVolumeIndication(uid, volume));
      }
   }

   @Implementation
   protected int nativeAdjustPlaybackSignalVolume(int volume) {
      return store("playbackVolume", volume, inRange(volume, 0, 100));
   }

   @Implementation
   protected int nativeAdjustRecordingSignalVolume(int volume) {
      if (!inRange(volume, 0, 100)) {
         return ERR_ARG;
      }
      recordingVolume = volume;
      reportVolume();
      return OK;
   }

   @Implementation
   protected int nativeEnableAudioVolumeIndication(int interval) {
      if (interval < 0) {
         return ERR_ARG;
      }
      volumeInterval = interval;
      reportVolume();
      return OK;
   }

   private int muteRemote(Set<String> muted, String uid, boolean mute) {
      if (channel == null) {
         return ERR_STATE;
      }
      if (TextUtils.isEmpty(uid)) {
         return ERR_ARG;
      }
      if (mute) {
         muted.add(uid);
      } else {
         muted.remove(uid);
      }
      return OK;
   }

   @Implementation
   protected int nativeMuteRemoteAudioStream(String uid, boolean mute) {
      return muteRemote(mutedRemoteAudio, uid, mute);
   }

   @Implementation
   protected int nativeMuteLocalAudioStream(boolean mute) {
      localAudioMuted = mute;
      reportVolume();
      return OK;
   }

   private int switchLocalAudio(boolean on) {
      if (localAudio == on) {
         return ERR_STATE;
      }
      localAudio = on;
      reportVolume();
      return OK;
   }

   @Implementation
   protected int nativeStartLocalAudio() {
      return switchLocalAudio(true);
   }

   @Implementation
   protected int nativeStopLocalAudio() {
      return switchLocalAudio(false);
   }

   @Implementation
   protected int nativeSetSpeakerphone(boolean enable) {
      ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enable);
      return OK;
   }

   // ---- views

   private static int applyRenderMode(SurfaceView view, int mode) {
      RendererCommon.ScalingType[] types = RendererCommon.ScalingType.values();
      if (!inRange(mode, 0, types.length - 1)) {
         return ERR_ARG;
      }
      if (view instanceof SurfaceViewRenderer) {
         ((SurfaceViewRenderer) view).setScalingType(types[mode]);
      }
      return OK;
   }

   @Implementation
   protected SurfaceView nativeCreateRenderView() {
      return new SurfaceViewRenderer(context);
   }

   @Implementation
   protected void nativeDestroyRenderView(SurfaceView view) {
      if (localView == view) {
         localView = null;
      }
      remoteViews.values().remove(view);
   }

   @Implementation
   protected void nativeSetupLocalVideo(SurfaceView view, int mode) {
      localView = view;
      if (view != null) {
         applyRenderMode(view, mode);
      }
   }

   @Implementation
   protected void nativeSetupRemoteVideo(SurfaceView view, String uid, int mode) {
      if (view == null) {
         remoteViews.remove(uid);
      } else {
         remoteViews.put(uid, view);
         applyRenderMode(view, mode);
      }
   }

   @Implementation
   protected int nativeSetLocalRenderMode(int mode) {
      return localView == null ? ERR_STATE : applyRenderMode(localView, mode);
   }

   @Implementation
   protected int nativeSetRemoteRenderMode(String uid, int mode) {
      SurfaceView view = remoteViews.get(uid);
      return view == null ? ERR_STATE : applyRenderMode(view, mode);
   }

   // ---- camera and local video

   private int switchPreview(boolean on) {
      if (preview == on) {
         return ERR_STATE;
      }
      preview = on;
      torch = false;
      return OK;
   }

   @Implementation
   protected int nativeStartPreview() {
      return switchPreview(true);
   }

   @Implementation
   protected int nativeStopPreview() {
      return switchPreview(false);
   }

   @Implementation
   protected int nativeMuteLocalVideoStream(boolean mute) {
      return store("localVideoMuted", mute, true);
   }

   @Implementation
   protected int nativeSwitchCamera() {
      if (!preview) {
         return ERR_STATE;
      }
      frontCamera = !frontCamera;
      torch = false;
      return OK;
   }

   /** Only the back camera has a torch, and only while the camera runs. */
   @Implementation
   protected int nativeEnableCameraTorchOn(boolean enable) {
      if (enable && (!preview || frontCamera)) {
         return ERR_STATE;
      }
      torch = enable;
      return OK;
   }

   @Implementation
   protected int nativeMuteRemoteVideoStream(boolean mute, String uid) {
      return muteRemote(mutedRemoteVideo, uid, mute);
   }

   @Implementation
   protected int nativeMuteRemoteVideoStream2(boolean mute, String uid) {
      return muteRemote(mutedRemoteVideo2, uid, mute);
   }

   @Implementation
   protected int nativeEnableBeautify(boolean enable) {
      return store("beautify", enable, true);
   }

   @Implementation
   protected int nativeSetBeautifyLevel(float level) {
      return store("beautifyLevel", level, level >= 0 && level <= 1);
   }

   @Implementation
   protected int nativeEnableFrontOutputMirror(boolean enable) {
      return store("frontOutputMirror", enable, true);
   }

   @Implementation
   protected int nativeSwitchLocalVideoStream(int type) {
      if (type < 0) {
         return ERR_ARG;
      }
      int previous = videoSource;
      videoSource = type;
      report(handler -> handler.onLocalVideoSourceChanged(type, previous));
      return OK;
   }

   @Implementation
   protected int nativeStartScreenCapture(SurfaceView view) {
      // The view argument is ignored and no frames are captured; only the flag changes, so a
      // second start without a stop is refused with ERR_STATE.
      if (screenCapture) {
         return ERR_STATE;
      }
      screenCapture = true;
      return OK;
   }

   @Implementation
   protected int nativeStopScreenCapture() {
      if (!screenCapture) {
         return ERR_STATE;
      }
      screenCapture = false;
      return OK;
   }

   // ---- live publishing and mix

   private void reportPublish() {
      int status = publishUrls.isEmpty() ? 0 : 1;
      report(handler -> handler.onLivePublishStatus(status));
   }

   @Implementation
   protected int nativeStartPublishing(String url) {
      if (channel == null || !publishUrls.isEmpty()) {
         return ERR_STATE;
      }
      return nativeAddPublishStreamUrl(url);
   }

   @Implementation
   protected int nativeAddPublishStreamUrl(String url) {
      if (channel == null) {
         return ERR_STATE;
      }
      if (TextUtils.isEmpty(url) || !publishUrls.add(url)) {
         return ERR_ARG;
      }
      reportPublish();
      return OK;
   }

   @Implementation
   protected int nativeRemovePublishStreamUrl(String url) {
      if (!publishUrls.remove(url)) {
         return ERR_ARG;
      }
      reportPublish();
      return OK;
   }

   @Implementation
   protected int nativeStopPublishing() {
      if (publishUrls.isEmpty()) {
         return ERR_STATE;
      }
      publishUrls.clear();
      reportPublish();
      return OK;
   }

   /** The mix is held until publishing; the status says whether it is applied to a live stream. */
   @Implementation
   protected int nativeSetLiveTranscoding(String json) {
      try {
         new JSONObject(json).getJSONArray("users");
      } catch (JSONException | NullPointerException e) {
         return ERR_ARG;
      }
      transcoding = json;
      int status = publishUrls.isEmpty() ? 0 : 1;
      report(handler -> handler.onLiveTranscodingStatus(status));
      return OK;
   }

   // ---- media playback

   @Implementation
   protected int nativeStartPlayMedia(String path, int playCount, int playMode, SurfaceView view, int mode, int index) {
      // playCount and playMode are ignored, and the view only gets its scaling type. A path
      // containing "://" is accepted without being read, so it gets duration 0 and no audio
      // tracks.
      if (TextUtils.isEmpty(path) || (!path.contains("://") && !new File(path).isFile())) {
         return ERR_ARG;
      }
      if (media.containsKey(index)) {
         return ERR_STATE;
      }
      Media m = new Media();
      m.path = path;
      if (!path.contains("://")) {
         try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            readBoxes(file, 0, file.length(), m);
         } catch (IOException e) {
            return ERR_ARG;
         }
      }
      if (view != null) {
         applyRenderMode(view, mode);
      }
      media.put(index, m);
      report(handler -> handler.onMediaStart(index, path));
      return OK;
   }

   /** Walks MP4 boxes: the length from moov/mvhd, one audio track per trak whose mdia/hdlr is 'soun'. */
   private static void readBoxes(RandomAccessFile file, long start, long end, Media m) throws IOException {
      for (long at = start; at + 8 <= end; ) {
         file.seek(at);
         long size = file.readInt() & 0xffffffffL;
         byte[] type = new byte[4];
         file.readFully(type);
         long header = 8;
         if (size == 1) {
            size = file.readLong();
            header = 16;
         } else if (size == 0) {
            size = end - at;
         }
         if (size < header) {
            return;
         }
         switch (new String(type, StandardCharsets.US_ASCII)) {
            case "moov":
            case "trak":
            case "mdia":
               readBoxes(file, at + header, at + size, m);
               break;
            case "mvhd":
               boolean wide = (file.readInt() >>> 24) == 1;
               file.skipBytes(wide ? 16 : 8);
               long timescale = file.readInt() & 0xffffffffL;
               long duration = wide ? file.readLong() : file.readInt() & 0xffffffffL;
               m.durationMs = timescale == 0 ? 0 : (int) (duration * 1000 / timescale);
               break;
            case "hdlr":
               file.skipBytes(8);
               byte[] handler = new byte[4];
               file.readFully(handler);
               if ("soun".equals(new String(handler, StandardCharsets.US_ASCII))) {
                  m.audioTracks++;
               }
               break;
            default:
               break;
         }
         at += size;
      }
   }

   @Implementation
   protected int nativeStopPlayMedia(int index) {
      Media m = media.remove(index);
      if (m == null) {
         return ERR_STATE;
      }
      report(handler -> handler.onMediaStop(index, m.path));
      return OK;
   }

   @Implementation
   protected int nativeMutePlayMedia(boolean mute, int index) {
      Media m = media.get(index);
      if (m == null) {
         return ERR_STATE;
      }
      m.muted = mute;
      return OK;
   }

   @Implementation
   protected int nativePausePlayMedia(boolean pause, int index) {
      Media m = media.get(index);
      if (m == null) {
         return ERR_STATE;
      }
      m.positionMs = m.position();
      m.resumedAt = SystemClock.uptimeMillis();
      m.paused = pause;
      return OK;
   }

   @Implementation
   protected int nativeAdjustPlayMediaVolume(int index, int volume) {
      Media m = media.get(index);
      if (m == null) {
         return ERR_STATE;
      }
      if (!inRange(volume, 0, 100)) {
         return ERR_ARG;
      }
      m.volume = volume;
      return OK;
   }

   @Implementation
   protected int nativeSetPlayMediaPosition(int index, int positionMs) {
      Media m = media.get(index);
      if (m == null) {
         return ERR_STATE;
      }
      if (positionMs < 0 || (m.durationMs > 0 && positionMs > m.durationMs)) {
         return ERR_ARG;
      }
      m.positionMs = positionMs;
      m.resumedAt = SystemClock.uptimeMillis();
      return OK;
   }

   @Implementation
   protected int nativeGetPlayMediaTotalDuration(int index) {
      Media m = media.get(index);
      return m == null ? ERR_STATE : m.durationMs;
   }

   @Implementation
   protected int nativeGetPlayMediaCurrentPosition(int index) {
      Media m = media.get(index);
      return m == null ? ERR_STATE : m.position();
   }

   @Implementation
   protected int nativeGetPlayingAudioTrackId(int index) {
      Media m = media.get(index);
      return m == null ? ERR_STATE : m.track;
   }

   @Implementation
   protected int nativeSetAudioTrackId(int index, int track) {
      Media m = media.get(index);
      if (m == null) {
         return ERR_STATE;
      }
      if (!inRange(track, 0, m.audioTracks - 1)) {
         return ERR_ARG;
      }
      m.track = track;
      return OK;
   }

   /** Bit i set for audio track i; 0 for an index that isn't playing. */
   @Implementation
   protected int nativeGetAvailableAudioTrackIds(int index) {
      Media m = media.get(index);
      return m == null ? 0 : (1 << Math.min(m.audioTracks, 31)) - 1;
   }
}
