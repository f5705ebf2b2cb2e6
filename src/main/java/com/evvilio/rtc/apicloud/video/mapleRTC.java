/*
 * Connects a JavaScript web view to a real-time audio and video engine. Each jsmethod_ call reads
 * named arguments from its call context, maps string profiles to engine integers, forwards the
 * request to the engine in mBMEngine, and reports the result as a status object in which only a
 * return value of 1 counts as success. Most methods do nothing when no engine exists, so their JS
 * callback is then never invoked. Render views come from the engine, are inserted into the current
 * window under a fixedOn key, and are tracked in fields and maps so that leaving, cleanup and
 * reordering can find them again. Engine events arrive through mRtcEventHandler and are fanned out
 * by dispatchEvent to every context registered for that event name.
 */
package com.evvilio.rtc.apicloud.video;

import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.LiveTranscoding;
import com.evvilio.rtc.LiveTranscodingUser;
import com.evvilio.rtc.video.BMVideoCanvas;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mapleRTC extends UZModule {

    /**
     * Null until an appId is found, either in the module feature config or in an initialize call,
     * and set back to null by disposeMapleRTC. Most jsmethods test it and skip both the engine
     * call and the callback while it is null.
     */
    private BMediaKit mBMEngine;

    private static final String MODULE_NAME = "mapleRTC";

    /**
     * The same key names the feature value read in the constructor and the call argument read in
     * initialize.
     */
    private static final String APPID = "appId";

    /**
     * Holds the local camera render view created by setupLocalVideo. It is kept separate from the
     * maps so the view can be found again for replacement and removal.
     */
    private SurfaceView localSurfaceView;
    /**
     * A single slot shared by startScreenCapture and startPlayMedia. Whichever of them runs last
     * owns the reference, and stopPlayMedia and cleanSurfaceViews remove whatever view it holds.
     */
    private SurfaceView mediaSurfaceView;


    /**
     * Overwritten by joinChannel and setJoinChannelUserId before their empty checks run. It
     * becomes the uid of the local video canvas and of the media playback canvas.
     */
    private String ownUid;

    /**
     * Created together with the engine. The same five numbers reappear as the defaults in
     * setLiveTranscoding. setLiveTranscoding and the mix-user methods mutate this one shared
     * instance.
     */
    private LiveTranscoding transcoding;

    /**
     * setChannelProfile maps these strings to 0, 1, 2 and 3, in declaration order.
     */
    public static final String CHANNEL_PROFILE_VOICE_ONLY = "voiceOnly";
    public static final String CHANNEL_PROFILE_VOICE_VIDEO = "voiceAndVideo";
    public static final String CHANNEL_PROFILE_LIVE_VIDEO = "liveVideo";
    public static final String CHANNEL_PROFILE_LIVE_LOOK = "liveLook";

    /**
     * Mapped to 1, 2 and 3 by both setVideoConferenceProfile and setAudioConferenceProfile.
     */
    public static final String VIDEO_CONFERENCE_PROFILE_NORMAL = "normal";
    public static final String VIDEO_CONFERENCE_PROFILE_SFU = "sfu";
    public static final String VIDEO_CONFERENCE_PROFILE_MCU = "mcu";

    /**
     * Mapped to 1 through 4, in declaration order, by setMediaProfile.
     */
    public static final String AUDIO_PROFILE_VOICE_STANDARD = "voiceStandard";
    public static final String AUDIO_PROFILE_VOICE_HIGH_QUALITY = "voiceHighQuality";
    public static final String AUDIO_PROFILE_MUSIC_STANDARD = "musicStandard";
    public static final String AUDIO_PROFILE_MUSIC_HIGH_QUALITY = "musicHighQuality";

    /**
     * Mapped to 20, 30 and 40 by setMediaProfile.
     */
    public static final String VIDEO_PROFILE_240P = "240P";
    public static final String VIDEO_PROFILE_360P = "360P";
    public static final String VIDEO_PROFILE_480P = "480P";

    public mapleRTC(UZWebView webView) {
        super(webView);
        // Instance field initializers, including mRtcEventHandler and the three maps, run after
        // super(webView) and before this line. The handler passed below is therefore already set,
        // even though it is declared further down the class.
        String appId = getFeatureValue(MODULE_NAME, APPID);
        // With no configured appId the engine stays null and nearly every call is a no-op until
        // initialize supplies an id.
        if(appId != null && appId.length() > 0) {
            mBMEngine = BMediaKit.create(UZUtility.getBaseContext(), appId, mRtcEventHandler);
            transcoding = new LiveTranscoding(480, 640, 64, 800, 20);
        }
    }


    /**
     * 销毁模块的回调;
     **/
    @Override
    protected void onClean() {
        // After disposal the engine is null, so most later calls do nothing until initialize
        // creates a new engine.
        super.onClean();

        // 清理引擎
        disposeMapleRTC();
    }


    public void jsmethod_initialize(UZModuleContext moduleContext) {
        // Drops every registered listener and both view maps before creating the new engine, so
        // listeners added before initialize must be added again. Views already on screen are not
        // taken off the window here. If appId is empty, the previous engine and transcoding stay
        // in place; otherwise an existing engine leaves its channel before it is made anew.
        clean();
        String appId = moduleContext.optString(APPID);
        if(appId != null && appId.length() > 0) {
            if (mBMEngine != null)
                mBMEngine.leaveChannel();
            mBMEngine = BMediaKit.create(UZUtility.getBaseContext(), appId, mRtcEventHandler);
            // The transcoding object is replaced with fresh defaults, so mix users added earlier
            // with addLiveMixUser are discarded.
            transcoding = new LiveTranscoding(480, 640, 64, 800, 20);
        }
    }


    public void jsmethod_setChannelProfile(UZModuleContext moduleContext) {
        String profile = moduleContext.optString("profile");
        // Every accepted branch overwrites this starting value. Example: "liveVideo" becomes 2.
        int profileInt = 0;
        if(profile.equals(CHANNEL_PROFILE_VOICE_ONLY))
            profileInt = 0;
        else if(profile.equals(CHANNEL_PROFILE_VOICE_VIDEO))
            profileInt = 1;
        else if(profile.equals(CHANNEL_PROFILE_LIVE_VIDEO))
            profileInt = 2;
        else if(profile.equals(CHANNEL_PROFILE_LIVE_LOOK))
            profileInt = 3;
        else {
            // An unrecognised name reports status false without touching the engine, and it does
            // so even when no engine exists.
            sendCallback(moduleContext, 0, true);
            return;
        }

        if(mBMEngine != null) {
            int ret = mBMEngine.setChannelProfile(profileInt);
            // The engine's own return code decides the status, so only a return of 1 reports true.
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setVideoConferenceProfile(UZModuleContext moduleContext) {
        String profile = moduleContext.optString("profile");
        int profileInt = 0;

        // The status is fixed at true once the engine is called, because the engine's return value
        // is not read here.
        if(profile.equals(VIDEO_CONFERENCE_PROFILE_NORMAL))
            profileInt = 1;
        else if(profile.equals(VIDEO_CONFERENCE_PROFILE_SFU))
            profileInt = 2;
        else if(profile.equals(VIDEO_CONFERENCE_PROFILE_MCU))
            profileInt = 3;
        else {
            sendCallback(moduleContext, 0, true);
            return;
        }

        if(mBMEngine != null) {
            mBMEngine.setVideoConferenceProfile(profileInt);
            sendCallback(moduleContext, 1, true);
        }
    }


    public void jsmethod_setAudioConferenceProfile(UZModuleContext moduleContext) {
        String profile = moduleContext.optString("profile");
        int profileInt = 0;

        // The audio variant reuses the VIDEO_CONFERENCE_PROFILE_* strings, so "normal", "sfu" and
        // "mcu" map to 1, 2 and 3 here as well.
        if(profile.equals(VIDEO_CONFERENCE_PROFILE_NORMAL))
            profileInt = 1;
        else if(profile.equals(VIDEO_CONFERENCE_PROFILE_SFU))
            profileInt = 2;
        else if(profile.equals(VIDEO_CONFERENCE_PROFILE_MCU))
            profileInt = 3;
        else {
            sendCallback(moduleContext, 0, true);
            return;
        }

        if(mBMEngine != null) {
            mBMEngine.setAudioConferenceProfile(profileInt);
            sendCallback(moduleContext, 1, true);
        }
    }


    public void jsmethod_setVideoLayout(UZModuleContext moduleContext) {
        int layout = moduleContext.optInt("value");

        // Only layouts 1 through 6 inclusive reach the engine. For example, 0 or 7 reports status
        // false.
        if(layout < 1 || layout > 6) {
            sendCallback(moduleContext, 0, true);
            return;
        }

        if(mBMEngine != null) {
            int ret = mBMEngine.setVideoLayout(layout);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setMediaProfile(UZModuleContext moduleContext) {
        String audioProfile = moduleContext.optString("audioProfile");
        String videoProfile = moduleContext.optString("videoProfile");
        // -1 marks a side that matched no known name. An unmatched side is still passed on to the
        // engine as -1 when the other side matched.
        int audioProfileInt = -1;
        int videoProfileInt = -1;

        // 映射 audioProfile
        if(audioProfile.equals(AUDIO_PROFILE_VOICE_STANDARD))
            audioProfileInt = 1;
        else if(audioProfile.equals(AUDIO_PROFILE_VOICE_HIGH_QUALITY))
            audioProfileInt = 2;
        else if(audioProfile.equals(AUDIO_PROFILE_MUSIC_STANDARD))
            audioProfileInt = 3;
        else if(audioProfile.equals(AUDIO_PROFILE_MUSIC_HIGH_QUALITY))
            audioProfileInt = 4;

        // 映射 videoProfile
        if(videoProfile.equals(VIDEO_PROFILE_240P))
            videoProfileInt = 20;
        else if(videoProfile.equals(VIDEO_PROFILE_360P))
            videoProfileInt = 30;
        else if(videoProfile.equals(VIDEO_PROFILE_480P))
            videoProfileInt = 40;

        // The call is rejected only when both sides are unmatched. Example: audioProfile
        // "musicStandard" with videoProfile "720P" calls setMediaProfile(3, -1) and reports true.
        if(audioProfileInt == -1 && videoProfileInt == -1) {
            sendCallback(moduleContext, 0, true);
            return;
        }

        if(mBMEngine != null) {
            mBMEngine.setMediaProfile(audioProfileInt, videoProfileInt);
            sendCallback(moduleContext, 1, true);
        }
    }


    public void jsmethod_joinChannel(UZModuleContext moduleContext) {
        String channel = moduleContext.optString("channelId");
        // ownUid is stored before validation, so an empty userId still replaces the previous id
        // even though the call then returns.
        ownUid = moduleContext.optString("userId");
        boolean microphone = moduleContext.optBoolean("enableMic", true);
        // An empty channel or user id returns without any callback. The microphone is enabled
        // unless enableMic is given as false.
        if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(ownUid))
            return;

        if (mBMEngine != null) {
            int ret = mBMEngine.joinChannel(channel, ownUid, microphone);
            // 发送结果
            sendCallback(moduleContext, ret, true);
        }
    }


    /**
     * No callback is sent on any path, so JS gets no result from this call.
     */
    public void jsmethod_setParameter(UZModuleContext moduleContext) {
        String key = moduleContext.optString("key");
        String value = moduleContext.optString("value");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;

        if (mBMEngine != null) {
            mBMEngine.setParameter(key, value);
        }
    }


    public void jsmethod_leaveChannel(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            int ret = mBMEngine.leaveChannel();

            // Views are removed only after the engine has been told to leave. The clearing also
            // empties both view maps, so later setup calls start with no remembered views.
            cleanSurfaceViews();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setJoinChannelUserId(UZModuleContext moduleContext) {
        // As in joinChannel, the field is overwritten before the empty check, and an empty id
        // returns with no callback.
        ownUid = moduleContext.optString("userId");
        if (TextUtils.isEmpty(ownUid))
            return;

        if (mBMEngine != null) {
            int ret = mBMEngine.setJoinChannelUserId(ownUid);
            // 发送结果
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_getSdkVersion(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            // The version comes from a static call but is still gated on an engine existing. It is
            // reported as {version} and not as a status.
            int version = BMediaKit.getSdkVersion();
            sendVersionCallback(moduleContext, version, true);
        }
    }


    public void jsmethod_adjustPlaybackSignalVolume(UZModuleContext moduleContext) {
        // The volume is passed through as given, with no range check on this side.
        int volume = moduleContext.optInt("volume");

        if (mBMEngine != null) {
            int ret = mBMEngine.adjustPlaybackSignalVolume(volume);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_adjustRecordingSignalVolume(UZModuleContext moduleContext) {
        int volume = moduleContext.optInt("volume");

        if (mBMEngine != null) {
            int ret = mBMEngine.adjustRecordingSignalVolume(volume);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_muteRemoteAudioStream(UZModuleContext moduleContext) {
        // The argument order is uid and then muted, while the remote video mute methods take muted
        // first.
        String uid = moduleContext.optString("userId");
        boolean muted = moduleContext.optBoolean("muted");

        if (mBMEngine != null) {
            int ret = mBMEngine.muteRemoteAudioStream(uid, muted);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_muteLocalAudioStream(UZModuleContext moduleContext) {
        boolean muted = moduleContext.optBoolean("muted");

        if (mBMEngine != null) {
            int ret = mBMEngine.muteLocalAudioStream(muted);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_startLocalAudio(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            int ret = mBMEngine.startLocalAudio();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_stopLocalAudio(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            int ret = mBMEngine.stopLocalAudio();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setEnableSpeakerphone(UZModuleContext moduleContext) {
        // Speakerphone on or off. The status follows the engine's return code.
        boolean enabled = moduleContext.optBoolean("enabled");

        if (mBMEngine != null) {
            int ret = mBMEngine.setEnableSpeakerphone(enabled);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_enableAudioVolumeIndication(UZModuleContext moduleContext) {
        // The interval is forwarded unchanged. Its unit and meaning are left to the engine.
        int interval = moduleContext.optInt("interval");

        if (mBMEngine != null) {
            int ret = mBMEngine.enableAudioVolumeIndication(interval);
            sendCallback(moduleContext, ret, true);
        }
    }


    /**
     * 获取错误码对应的错误信息
     */
    private static String getErrorDescription(int code) {
        return "";
    }


    /**
     * Builds an object holding the numeric code and the text from getErrorDescription.
     */
    private static JSONObject getError(int code) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("description", getErrorDescription(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }


    /**
     * Returns the argument itself when it is a JSONObject, and null for any other value or for
     * null.
     */
    private static JSONObject convertToJson(Object obj) {
        if (obj == null) return null;
        JSONObject json = new JSONObject();
        try {
            if (obj instanceof JSONObject) {
                return (JSONObject) obj;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }


    /**
     * 调用回调
     * @param moduleContext
     * @param ret           1成功 其他失败
     * @param keepCallback  多次回调
     */
    private static void sendCallback(UZModuleContext moduleContext, int ret, boolean keepCallback) {
        JSONObject result = new JSONObject();
        // Any engine code other than 1, such as 0 or a negative value, gives status false. Every
        // caller in this class passes keepCallback true, so the same JS callback can fire again on
        // later calls.
        boolean status = ret == 1;
        try {
            result.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(result, keepCallback);
    }


    private static void sendVersionCallback(UZModuleContext moduleContext, int version, boolean keepCallback) {
        // Reports the raw integer under "version" rather than a status flag.
        JSONObject result = new JSONObject();
        try {
            result.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(result, keepCallback);
    }


    private void clean() {
        // removeEventListener
        mEventMap.clear();

        // SurfaceView
        mRemoteSurfaceViewMap.clear();
        // Only the maps are emptied. localSurfaceView and mediaSurfaceView keep their references,
        // so a later setupLocalVideo, stopPlayMedia or cleanSurfaceViews can still take those
        // views off the window.
        mSurfaceViewMap.clear();
    }


    private void cleanSurfaceViews() {
        // SurfaceView
        if(localSurfaceView != null) {
            // The field is set to null after removal, so a second cleanup skips a view that was
            // already removed.
            removeViewFromCurWindow(localSurfaceView);
            localSurfaceView = null;
        }

        if(mediaSurfaceView != null) {
            removeViewFromCurWindow(mediaSurfaceView);
            mediaSurfaceView = null;
        }

        // 删除远端视图
        for (Map.Entry<String, SurfaceView> entry : mRemoteSurfaceViewMap.entrySet()) {
            SurfaceView remoteView = entry.getValue();
            if (remoteView != null) {
                removeViewFromCurWindow(remoteView);
            }
        }

        mRemoteSurfaceViewMap.clear();
        mSurfaceViewMap.clear();
    }


    public void jsmethod_bringFrameToFront(UZModuleContext moduleContext) {
        // 某一个显示在最前面
        String frame = moduleContext.optString("from");
        // The lookup uses the fixedOn name given when the view was set up. A name with no view is
        // ignored.
        SurfaceView frameView = mSurfaceViewMap.get(frame);
        if(frameView != null) {
            // setZOrderOnTop and setZOrderMediaOverlay only take effect before a SurfaceView is
            // attached to its window, which is why the view is removed and inserted again. It is
            // reinserted full size with fixed true, whatever its original settings were.
            removeViewFromCurWindow(frameView);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // 特有属性
            frameView.setZOrderOnTop(true);
            frameView.setZOrderMediaOverlay(true);

            insertViewToCurWindow(frameView, layoutParams, frame, true);
        }

        // 某一个显示在后面
        frame = moduleContext.optString("to");
        // If "from" and "to" name the same view, this second pass runs last, so that view ends up
        // behind with both flags false.
        frameView = mSurfaceViewMap.get(frame);
        if(frameView != null) {
            removeViewFromCurWindow(frameView);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // 特有属性
            frameView.setZOrderOnTop(false);
            frameView.setZOrderMediaOverlay(false);

            insertViewToCurWindow(frameView, layoutParams, frame, true);
        }
    }


    public void jsmethod_setupLocalVideo(UZModuleContext moduleContext) {
        // Without an engine the call returns with no callback, and no view is created.
        if (mBMEngine == null)
            return;

        JSONObject localView = moduleContext.optJSONObject("localView");
        if(localView != null) {
            String fixedOn = localView.optString("fixedOn");
            boolean fixed = localView.optBoolean("fixed", true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // A new render view is created on every call and replaces the previous one. It is
            // registered under fixedOn so bringFrameToFront can reorder it, and bound with render
            // mode 1 to ownUid.
            if(localSurfaceView != null)
                removeViewFromCurWindow(localSurfaceView);
            localSurfaceView = mBMEngine.createRenderView();
            // The media-overlay flag layers this surface above ordinary surfaces in the window.
            // The translucent format lets its transparent pixels show what lies beneath.
            localSurfaceView.setZOrderMediaOverlay(true);
            localSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

            insertViewToCurWindow(localSurfaceView, layoutParams, fixedOn, fixed);

            int ret = mBMEngine.setupLocalVideo(new BMVideoCanvas(localSurfaceView, 1, ownUid));
            // Registering under fixedOn lets bringFrameToFront find the view. A second view set up
            // under the same fixedOn replaces this entry.
            mSurfaceViewMap.put(fixedOn, localSurfaceView);

            sendCallback(moduleContext, ret, true);
        } else if(localSurfaceView != null) {
            removeViewFromCurWindow(localSurfaceView);
            int ret = mBMEngine.setupLocalVideo(new BMVideoCanvas(null, 1, ownUid));

            sendCallback(moduleContext, ret, true);
        }
    }


    // 当用户离线的,可以把对应的mRemoteSurfaceViewMap,mSurfaceViewMap里面的view先清楚
    public void jsmethod_setupRemoteVideo(UZModuleContext moduleContext) {
        if (mBMEngine == null)
            return;

        JSONObject remoteView = moduleContext.optJSONObject("remoteView");
        // The uid keys both the engine binding and mRemoteSurfaceViewMap, so it must match the id
        // used when the view was bound.
        String uid = moduleContext.optString("userId");

        if(remoteView != null) {
            String fixedOn = remoteView.optString("fixedOn");
            boolean fixed = remoteView.optBoolean("fixed", true);

            // 优化:如果自带有这个Uid的surfaceview，就先移除，再添加View (用户退房,再进来)
            SurfaceView temp = mRemoteSurfaceViewMap.get(uid);
            // An earlier view for this uid is removed and unbound before the new one is made. A
            // user who leaves and rejoins therefore gets one view, not two stacked views.
            if (temp != null) {
                removeViewFromCurWindow(temp);
                mBMEngine.setupRemoteVideo(new BMVideoCanvas(null, 1, uid));

                mRemoteSurfaceViewMap.remove(uid);
            }

            SurfaceView surfaceView = mBMEngine.createRenderView();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

            insertViewToCurWindow(surfaceView, layoutParams, fixedOn, fixed);

            int ret = mBMEngine.setupRemoteVideo(new BMVideoCanvas(surfaceView, 1, uid));

            // The view is tracked by uid so it can be replaced or unbound, and by fixedOn so
            // bringFrameToFront can reorder it. Two users set up under the same fixedOn leave only
            // the later one in mSurfaceViewMap.
            mRemoteSurfaceViewMap.put(uid, surfaceView);
            mSurfaceViewMap.put(fixedOn, surfaceView);

            sendCallback(moduleContext, ret, true);
        } else {
            SurfaceView temp = mRemoteSurfaceViewMap.get(uid);
            // Without remoteView the uid's view is unbound and removed. If no view is known for
            // that uid, nothing happens and no callback is sent.
            if (temp != null) {
                removeViewFromCurWindow(temp);

                int ret = mBMEngine.setupRemoteVideo(new BMVideoCanvas(null, 1, uid));

                mRemoteSurfaceViewMap.remove(uid);

                sendCallback(moduleContext, ret, true);
            }
        }
    }


    public void jsmethod_startPreview(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            // Preview is started on the engine alone. Whether anything appears depends on an
            // earlier setupLocalVideo having bound a view.
            int ret = mBMEngine.startPreview();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_stopPreview(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            int ret = mBMEngine.stopPreview();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_muteLocalVideoStream(UZModuleContext moduleContext) {
        // Stops or resumes sending local video. The status follows the engine's return code.
        boolean muted = moduleContext.optBoolean("muted");

        if (mBMEngine != null) {
            int ret = mBMEngine.muteLocalVideoStream(muted);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_switchCamera(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            // Switches camera in the engine. Render views are not touched here.
            int ret = mBMEngine.switchCamera();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setCameraTorchOn(UZModuleContext moduleContext) {
        boolean enabled = moduleContext.optBoolean("enabled");

        if (mBMEngine != null) {
            // The JS name says setCameraTorchOn, but the engine method called is
            // enableCameraTorchOn.
            int ret = mBMEngine.enableCameraTorchOn(enabled);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_muteRemoteVideoStream(UZModuleContext moduleContext) {
        String userId = moduleContext.optString("userId");
        boolean muted = moduleContext.optBoolean("muted");

        if (mBMEngine != null) {
            // The argument order here is muted and then userId, the reverse of
            // muteRemoteAudioStream.
            int ret = mBMEngine.muteRemoteVideoStream(muted, userId);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_muteRemoteVideoStream2(UZModuleContext moduleContext) {
        String userId = moduleContext.optString("userId");
        boolean muted = moduleContext.optBoolean("muted");

        if (mBMEngine != null) {
            // Takes the same arguments in the same order as muteRemoteVideoStream, but calls the
            // engine's second variant.
            int ret = mBMEngine.muteRemoteVideoStream2(muted, userId);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_enableBeautify(UZModuleContext moduleContext) {
        boolean enabled = moduleContext.optBoolean("enabled");
        if (mBMEngine != null) {
            int ret = mBMEngine.enableBeautify(enabled);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setBeautifyLevel(UZModuleContext moduleContext) {
        double level = moduleContext.optDouble("level");
        if (mBMEngine != null) {
            // The level is read as a double and narrowed to float. For example, 0.5 becomes 0.5f.
            int ret = mBMEngine.setBeautifyLevel((float)level);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_enableFrontOutputMirror(UZModuleContext moduleContext) {
        boolean enabled = moduleContext.optBoolean("enabled");
        if (mBMEngine != null) {
            // A plain pass-through of the enabled flag to the engine.
            int ret = mBMEngine.enableFrontOutputMirror(enabled);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_startPublish(UZModuleContext moduleContext) {
        String url = moduleContext.optString("rtmpUrl");
        if (mBMEngine != null) {
            // The URL is passed through without an empty check on this side.
            int ret = mBMEngine.startPublish(url);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_stopPublish(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            int ret = mBMEngine.stopPublish();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_switchLocalVideoStream(UZModuleContext moduleContext) {
        // The type defaults to 1 when no type argument is given.
        int type = moduleContext.optInt("type", 1);
        if (mBMEngine != null) {
            int ret = mBMEngine.switchLocalVideoStream(type);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_startScreenCapture(UZModuleContext moduleContext) {
        JSONObject config = moduleContext.optJSONObject("view");
        if(config != null) {
            String fixedOn = config.optString("fixedOn");
            // A config whose fixedOn is empty creates no view and leaves mediaSurfaceView as it
            // was. An existing view from an earlier call then becomes the capture canvas.
            if (mBMEngine != null && fixedOn != null && fixedOn.length() > 0) {
                boolean fixed = config.optBoolean("fixed", true);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                // The new view replaces whatever reference the shared slot held. Any earlier view
                // in the slot is not removed from the window here.
                mediaSurfaceView = mBMEngine.createRenderView();
                mediaSurfaceView.setZOrderMediaOverlay(true);
                mediaSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

                insertViewToCurWindow(mediaSurfaceView, layoutParams, fixedOn, fixed);
            }
        } else {
            // 为空清空原view
            if(mediaSurfaceView != null)
                removeViewFromCurWindow(mediaSurfaceView);

            // With no view config, the old view is removed and capture starts with a null view.
            mediaSurfaceView = null;
        }

        if (mBMEngine != null) {
            // Capture uses render mode 2 and the fixed uid "screen". It starts even when no view
            // exists.
            int ret = mBMEngine.startScreenCapture(new BMVideoCanvas(mediaSurfaceView, 2, "screen"));
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_stopScreenCapture(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            // Only the engine is stopped. mediaSurfaceView stays on screen until stopPlayMedia or
            // a cleanup removes it.
            int ret = mBMEngine.stopScreenCapture();
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_addPublishStreamUrl(UZModuleContext moduleContext) {
        String url = moduleContext.optString("rtmpUrl");
        if (mBMEngine != null) {
            // The URL is passed through unchecked, and the status follows the engine's return
            // code.
            int ret = mBMEngine.addPublishStreamUrl(url);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_removePublishStreamUrl(UZModuleContext moduleContext) {
        String url = moduleContext.optString("rtmpUrl");
        if (mBMEngine != null) {
            // Removes the given URL, passed through as received, from the engine's publish list.
            int ret = mBMEngine.removePublishStreamUrl(url);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setLiveTranscoding(UZModuleContext moduleContext) {
        // Arguments that are not given take their defaults. For example, passing only width 720
        // yields 720x640, video 800, 20 fps and audio 64.
        int width = moduleContext.optInt("width", 480);
        int height = moduleContext.optInt("height", 640);
        int videoBitrate = moduleContext.optInt("videoBitrate", 800);
        int videoFramerate = moduleContext.optInt("videoFramerate", 20);
        int audioBitrate = moduleContext.optInt("audioBitrate", 64);

        if (mBMEngine != null) {
            transcoding.width = width;
            transcoding.height = height;
            transcoding.videoBitrate = videoBitrate;
            transcoding.videoFramerate = videoFramerate;
            transcoding.audioBitrate = audioBitrate;
            // The whole shared object is sent, including any mix users added earlier with
            // addLiveMixUser.
            int ret = mBMEngine.setLiveTranscoding(transcoding);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_addLiveMixUser(UZModuleContext moduleContext) {
        // The defaults place a 240x320 tile at 0,0 with zOrder 0, and the userId defaults to an
        // empty string.
        String userId = moduleContext.optString("userId", "");
        int x = moduleContext.optInt("x", 0);
        int y = moduleContext.optInt("y", 0);
        int width = moduleContext.optInt("width", 240);
        int height = moduleContext.optInt("height", 320);
        int zOrder = moduleContext.optInt("zOrder", 0);
        if (mBMEngine != null) {
            // Only the local transcoding object is changed, and the engine is not called in this
            // method. It is still gated on an engine existing, and the status comes from the
            // object's addUser result.
            int ret = transcoding.addUser(new LiveTranscodingUser(userId, x, y, width, height, zOrder));
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_removeLiveMixUser(UZModuleContext moduleContext) {
        String userId = moduleContext.optString("userId", "");

        if (mBMEngine != null) {
            // Removes by userId from the shared object, and the status comes from its result.
            int ret = transcoding.removeUser(userId);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_getLiveMixUserCount(UZModuleContext moduleContext) {
        if (mBMEngine != null) {
            // Counts the users held in the shared transcoding object, reported as {count}.
            int count = transcoding.userCount();
            JSONObject result = new JSONObject();
            try {
                result.put("count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(result, true);
        }
    }


    public void jsmethod_startPlayMedia(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        int type = moduleContext.optInt("type");
        int cycle = moduleContext.optInt("cycle");
        // An index of -1 is the default for every media method in this class whenever no index is
        // given.
        int index = moduleContext.optInt("index", -1);
        JSONObject config = moduleContext.optJSONObject("mediaView");
        // Mode 2 stays in effect unless a view is created. renderMode is then read from the
        // top-level arguments, not from mediaView.
        int mode = 2;
        if(config != null) {
            String fixedOn = config.optString("fixedOn");
            // As in startScreenCapture, an empty fixedOn leaves the previous mediaSurfaceView in
            // place, and that view becomes this playback's canvas.
            if (mBMEngine != null && fixedOn != null && fixedOn.length() > 0) {
                boolean fixed = config.optBoolean("fixed", true);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                mediaSurfaceView = mBMEngine.createRenderView();
                mediaSurfaceView.setZOrderMediaOverlay(true);
                mediaSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                mode = moduleContext.optInt("renderMode", 2);
                insertViewToCurWindow(mediaSurfaceView, layoutParams, fixedOn, fixed);
            }

        } else {
            // 为空清空原view
            if(mediaSurfaceView != null)
                removeViewFromCurWindow(mediaSurfaceView);

            mediaSurfaceView = null;
        }

        if (mBMEngine != null) {
            // With no view, the engine receives null instead of a canvas, so playback starts
            // without rendering video.
            int ret = mBMEngine.startPlayMedia(path, type, cycle, mediaSurfaceView != null ? new BMVideoCanvas(mediaSurfaceView, mode, ownUid) : null, index);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_stopPlayMedia(UZModuleContext moduleContext) {
        int index = moduleContext.optInt("index", -1);
        if (mBMEngine != null) {
            // The shared view is removed for any index, even if a different stream or a screen
            // capture was using it.
            int ret = mBMEngine.stopPlayMedia(index);

            if(mediaSurfaceView != null) {
                removeViewFromCurWindow(mediaSurfaceView);
                mediaSurfaceView = null;
            }

            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_mutePlayMedia(UZModuleContext moduleContext) {
        boolean muted = moduleContext.optBoolean("muted");
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            // Mutes or unmutes the stream at index. The status follows the engine's return code.
            int ret = mBMEngine.mutePlayMedia(muted, index);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_pausePlayMedia(UZModuleContext moduleContext) {
        // The argument is read as "paused", not "pause".
        boolean pause = moduleContext.optBoolean("paused");
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            int ret = mBMEngine.pausePlayMedia(pause, index);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_adjustPlayMediaVolume(UZModuleContext moduleContext) {
        int volume = moduleContext.optInt("volume");
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            // The engine takes index first and then volume, the reverse of the order in which the
            // arguments are read.
            int ret = mBMEngine.adjustPlayMediaVolume(index, volume);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_setPlayMediaPosition(UZModuleContext moduleContext) {
        int position = moduleContext.optInt("position");
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            // Index first, then position, as in adjustPlayMediaVolume.
            int ret = mBMEngine.setPlayMediaPosition(index, position);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_getPlayMediaTotalDuration(UZModuleContext moduleContext) {
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            // The raw duration is reported under "duration", not as a status.
            int duration = mBMEngine.getPlayMediaTotalDuration(index);
            JSONObject result = new JSONObject();
            try {
                result.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(result, true);
        }
    }


    public void jsmethod_getPlayMediaCurrentPosition(UZModuleContext moduleContext) {
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            // The raw position is reported under "position".
            int position = mBMEngine.getPlayMediaCurrentPosition(index);
            JSONObject result = new JSONObject();
            try {
                result.put("position", position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(result, true);
        }
    }


    public void jsmethod_setAudioTrackId(UZModuleContext moduleContext) {
        int index = moduleContext.optInt("index", -1);
        // The track id defaults to 0 when it is not given.
        int audioTrackId = moduleContext.optInt("audioTrackId", 0);

        if (mBMEngine != null) {
            int ret = mBMEngine.setAudioTrackId(index, audioTrackId);
            sendCallback(moduleContext, ret, true);
        }
    }


    public void jsmethod_getPlayingAudioTrackId(UZModuleContext moduleContext) {
        int index = moduleContext.optInt("index", -1);

        if (mBMEngine != null) {
            // The raw id is reported under "trackId".
            int trackId = mBMEngine.getPlayingAudioTrackId(index);
            JSONObject result = new JSONObject();
            try {
                result.put("trackId", trackId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(result, true);
        }
    }


    public void jsmethod_getAvailableAudioTrackIds(UZModuleContext moduleContext) {
        int index = moduleContext.optInt("index", -1);

        if(mBMEngine != null) {
            List<Integer> tracks = mBMEngine.getAvailableAudioTrackIds(index);
            // Each Integer in the list becomes one array element under "trackIds".
            JSONArray trackIds = new JSONArray(tracks);
            JSONObject result = new JSONObject();
            try {
                result.put("trackIds", trackIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(result, true);
        }
    }


    public void jsmethod_addEventListener(UZModuleContext param) {
        String eventType = param.optString("name");
        if (TextUtils.isEmpty(eventType)) {
            return;
        }

        // Contexts are appended without a duplicate check, so registering the same name twice
        // delivers each event twice.
        List<UZModuleContext> moduleContexts = mEventMap.get(eventType);
        if (null == moduleContexts) {
            moduleContexts = new ArrayList<>();
            mEventMap.put(eventType, moduleContexts);
        }
        moduleContexts.add(param);
    }


    public void jsmethod_removeEventListener(UZModuleContext param) {
        String eventType = param.optString("name");
        if (TextUtils.isEmpty(eventType)) {
            return;
        }
        // Removes every context registered for this name, not only the caller's own.
        mEventMap.remove(eventType);
    }


    public void jsmethod_removeAllEventListeners(UZModuleContext param) {
        // Clears all event registrations. The view maps are left untouched.
        mEventMap.clear();
    }


    public void jsmethod_printLog(UZModuleContext param) {
        String value = param.optString("name");
        // Logs the "name" argument at info level under the tag "mapleRTC".
        Log.i("mapleRTC", value);
    }

    /**
     * RTC事件监听
     */
    private final IBMediaEventHandler mRtcEventHandler = new IBMediaEventHandler() {
        // 调用 joinChannel 方法并且加入频道成功后，会话层（非应用）触发此回调通知应用程序
        @Override
        public void onJoinChannelSuccess(String channel, String uid) {
            JSONObject result = new JSONObject();
            try {
                result.put("channelId", channel);
                result.put("uid", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("joinChannelSuccessListener", result);
        }


        // 调用 joinChannel 方法后，会话层（非应用）在加入频道失败后触发此回调
        @Override
        public void onJoinChannelFailed(int errId) {
            JSONObject result = new JSONObject();
            try {
                result.put("reason", errId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("joinChannelFailedListener", result);
        }


        // 连接丢失时触发此回调
        @Override
        public void onConnectionLost() {
            // This event carries a null result, so listeners receive no payload.
            dispatchEvent("connectionLostListener", null);
        }


        // 当ＳＤＫ离开频道时回调此方法
        @Override
        public void onLeaveChannel(int status) {
            JSONObject result = new JSONObject();
            try {
                result.put("reason", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("leaveChannelListener", result);
        }


        // 因为某种原因本地用户被踢出频道后，会话层（非应用）触发此回调
        @Override
        public void onForceKickOutChannel(int reasonCode) {
            JSONObject result = new JSONObject();
            try {
                result.put("reason", reasonCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("forceKickOutChannelListener", result);
        }


        // Reports the new video size for the given uid as width and height.
        @Override
        public void onFirstRemoteVideoFrameSizeChanged(String uid, final int width, final int height) {
            JSONObject result = new JSONObject();
            try {
                result.put("uid", uid);
                result.put("width", width);
                result.put("height", height);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("firstRemoteVideoFrameSizeChangedListener", result);
        }


        // 报告谁在讲话，以及音量的大小
        @Override
        public void onAudioVolumeIndication(String uid, int totalVolume) {
            JSONObject result = new JSONObject();
            try {
                result.put("totalVolume", totalVolume);
                // The key "volumeInfo" carries the uid string, and totalVolume carries the level.
                result.put("volumeInfo", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("audioVolumeIndicationListener", result);
        }


        // 提示有新用户加入了频道
        @Override
        public void onUserJoinedNotice(final List<String> uids) {
            // The list of uids is copied into a JSON array under "uids".
            JSONArray arr = new JSONArray(uids);
            JSONObject result = new JSONObject();
            try {
                result.put("uids", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("userJoinedNoticeListener", result);
        }


        // 提示有用户离开了频道（或掉线）
        @Override
        public void onUserOfflineNotice(List<String> uids) {
            JSONArray arr = new JSONArray(uids);
            JSONObject result = new JSONObject();
            try {
                result.put("uids", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("userOfflineNoticeListener", result);
        }


        // 播放停止时回调此方法
        @Override
        public void onMediaStop(int index, String path) {
            JSONObject result = new JSONObject();
            try {
                // Reports which playback index stopped, together with its path.
                result.put("path", path);
                result.put("index", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("mediaStopListener", result);
        }


        // SDK运行时出现的警告
        @Override
        public void onWarning(int warn) {
            JSONObject result = new JSONObject();
            try {
                result.put("warn", warn);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("warningListener", result);
        }


        // SDK运行时出现不可以恢复的错误
        @Override
        public void onError(int err) {
            JSONObject result = new JSONObject();
            try {
                result.put("error", err);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("errorListener", result);
        }


        // 拉流状态
        @Override
        public void onLivePlayStatus(int status) {
            JSONObject result = new JSONObject();
            try {
                result.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("livePlayListener", result);
        }


        // 推流状态
        @Override
        public void onLivePublishStatus(int status) {
            JSONObject result = new JSONObject();
            try {
                result.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("livePublishListener", result);
        }


        // 本地视频信息的回调
        @Override
        public void onLocalVideoSourceChanged(int mode, int size) {
            JSONObject result = new JSONObject();
            try {
                // The engine's mode is reported under "type" and its size under "status".
                result.put("type", mode);
                result.put("status", size);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("localVideoSourceChangedListener", result);
        }


        // 小流预览的回调
        @Override
        public void onUserSubStreamNotice(String uid, int status) {
            JSONObject result = new JSONObject();
            try {
                result.put("uid", uid);
                result.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This name and "liveTranscodingStatus" have no "Listener" suffix, unlike the other
            // event names.
            dispatchEvent("userSubStreamNotice", result);
        }


        // 直播转码的回调通知
        @Override
        public void onLiveTranscodingStatus(int status) {
            JSONObject result = new JSONObject();
            try {
                result.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dispatchEvent("liveTranscodingStatus", result);
        }
    };

    /**
     * Event name to registered contexts. These maps are initialized before the constructor body
     * runs, so initialize and the listener methods can use them at once.
     */
    private Map<String, List<UZModuleContext>> mEventMap = new HashMap<>();
    /**
     * uid to remote view, used to replace or unbind a user's view. fixedOn to view, used by
     * bringFrameToFront.
     */
    private Map<String, SurfaceView> mRemoteSurfaceViewMap = new HashMap<>();
    private Map<String, SurfaceView> mSurfaceViewMap = new HashMap<>();

    private void disposeMapleRTC() {
        if (mBMEngine != null) {
            // The engine leaves its channel before its reference is dropped. Views are removed
            // after that, whether or not an engine existed.
            mBMEngine.leaveChannel();
            mBMEngine = null;
        }

        cleanSurfaceViews();
    }

    // 向该事件的所有监听者发送结果
    private void dispatchEvent(String eventType, JSONObject result) {
        // With no listeners registered, the event is dropped and not kept for listeners added
        // later.
        List<UZModuleContext> listeners = mEventMap.get(eventType);
        if (listeners == null) {
            return;
        }
        for (UZModuleContext moduleContext : listeners) {
            // Each listener gets the same result object, with keepCallback false, unlike the true
            // passed in sendCallback.
            moduleContext.success(result, false);
        }
    }
}
