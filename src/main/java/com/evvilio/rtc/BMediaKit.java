package com.evvilio.rtc;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.evvilio.rtc.internal.BMediaImpl;
import com.evvilio.rtc.video.BMVideoCanvas;

import java.util.List;

/**
 * 媒体 SDK 的抽象入口，提供实时音视频、直播推流、媒体播放与屏幕采集等接口。
 */
public abstract class BMediaKit {
	/**
	 * 创建、初始化 BMediaKit 对象并导出其句柄。 	<br>
	 * 只维护一个 BMediaKit 对象；已创建时会用新的参数重新初始化该对象。 <br>
	 * @param context Android 的上下文
	 * @param appBid 业务id
	 * @param event SDK 事件 Handler。详见 IBMediaEventHandler。 <br>
	 * @return 导出的 BMediaKit 对象。context 为 null 或设备不支持此 SDK 时返回 null。
	 */
	public synchronized static BMediaKit create(Context context, final String appBid, IBMediaEventHandler event) {
		// Both checks run before instance is touched, so a rejected call never creates or changes
		// the shared object.
		if (context == null) {
			return null;
		}
		if (!BMediaImpl.loadNativeLibrary()) {
			return null;
		}

		// All factories synchronize on the class, so concurrent first calls still build only one
		// BMediaImpl.
		if (instance == null)
			instance = new BMediaImpl(context, appBid, event);
		else {
			// Only this overload reinitializes an existing instance; the Activity overloads leave
			// it unchanged.
			instance.registerEventHandler(context, appBid, event);
		}
		return instance;
	}

	/**
	 * 注册 Activity；尚未创建 BMediaKit 对象时用它创建。 	<br>
	 * @param activity Android 的 Activity
	 */
	public synchronized static void registerActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		if (!BMediaImpl.loadNativeLibrary()) {
			return;
		}
		// An existing instance is kept as is; this call does not rebind it to the new Activity.
		if (instance == null)
			instance = new BMediaImpl(activity);
	}

	/**
	 * 创建、初始化 BMediaKit 对象并导出其句柄。 	<br>
	 * 只维护一个 BMediaKit 对象；已创建时直接返回该对象。 <br>
	 * @param activity Android 的上下文
	 * @param appBid    业务id
	 * @return 导出的 BMediaKit 对象。activity 为 null 或设备不支持此 SDK 时返回 null。
	 */
	public synchronized static BMediaKit create(Activity activity, final String appBid) {
		if (activity == null) {
			return null;
		}
		if (!BMediaImpl.loadNativeLibrary()) {
			return null;
		}
		// If an instance already exists, appBid is not applied to it. For example, after
		// registerActivity, a later create(activity, "x") returns the same object without passing
		// "x" on.
		if (instance == null)
			instance = new BMediaImpl(activity, appBid);
		return instance;
	}

	/**
	 * 开启或关闭调试日志输出
	 * @param enabled 是否开启
	 */
	public abstract void enableNativeDebugLog(boolean enabled);

	/**
	 * 使用特定的频道名称加入一个 RTC 实时通信传输通道。 <br>
	 * @param channelName 频道名称 <br>
	 */
	public abstract int joinChannel(final String channelName);

	/**
	 * 使用特定的频道名称、用户名称加入一个 RTC 实时通信传输通道。<br>
	 * 
	 * @param channelBid 频道名称 <br>
	 * @param accountName 用户名称 <br>
	 * @param enable_audio_vol_indication 是否开启音量提示
	 */
	public abstract int joinChannel(final String channelBid, final String accountName, boolean enable_audio_vol_indication);

	/**
	 * 使用特定的频道名称、用户名称加入一个 RTC 实时通信传输通道。<br>
	 * 
	 * @param channelBid 频道名称 <br>
	 * @param accountName 用户名称
	 */
	public abstract int joinChannel(final String channelBid, final String accountName);

	/**
	 * 设置加入频道时使用的用户名称。 <br>
	 * @param user_name 用户名称 <br>

	 */
	public abstract int setJoinChannelUserId(final String user_name);
	
	/**
	 * 退出当前的频道
	 */
	public abstract int leaveChannel();

	/**
	 * 停止/继续发布本地音频流 <br>
	 * @param mute  true: 停止发布本地音频流。<br>
	 *                  false: 继续发布本地音频流。
	 */
	public abstract int muteLocalAudioStream(final boolean mute);

	/**
	 * 停止/继续发布本地视频流 <br>
	 * @param mute  true: 停止发布本地视频流。<br>
	 *                  false: 继续发布本地视频流。
	 */
	public abstract int muteLocalVideoStream(final boolean mute);

	/**
	 * 取消或恢复订阅指定的远端音频流。 <br>
	 * @param accountName 用户名称 <br>
	 * @param mute  true: 取消订阅远端音频流。<br>
	 *                  false: 恢复订阅远端音频流
	 */
	public abstract int muteRemoteAudioStream(final String accountName, final boolean mute);

	/**
	 * 取消或恢复订阅指定的远端视频流。 <br>
	 * @param account_name 用户名称 <br>
	 * @param mute  true: 取消订阅远端视频流。<br>
	 *                  false: 恢复订阅远端视频流。
	 */
	public abstract int muteRemoteVideoStream(final boolean mute, final String account_name);

	public abstract int muteRemoteVideoStream2(final boolean mute, final String account_name);

	/**
	 * 设置本地视频显示属性。 <br>
	 * @param view 本地视频属性，见BMVideoCanvas
	 */
	public abstract int setupLocalVideo(final BMVideoCanvas view);

	/**
	 * 设置远端视频显示属性。 <br>
	 * @param view 远端视频属性，见BMVideoCanvas
	 */
	public abstract int setupRemoteVideo(final BMVideoCanvas view);

	/**
	 * 开启本地视频预览。 <br>

	 */
	public abstract int startPreview();

	/**
	 * 停止本地视频预览。 <br>
	 */
	public abstract int stopPreview();

	/**
	 * 开启或关闭前置摄像头输出画面的镜像。 <br>
	 * @param enable 是否开启
	 */
	public abstract int enableFrontOutputMirror(boolean enable);


	public abstract int startPublish(final String liveURL);

	public abstract int addPublishStreamUrl(final String liveURL);

	public abstract int stopPublish();

	public abstract int removePublishStreamUrl(final String liveURL);

	public abstract int setLiveTranscoding(LiveTranscoding transcoding);

	public abstract int startPlayMedia(final String path, final int timeout, final int looptimes, final BMVideoCanvas canvas, final int startPos);
	/**
	 * 以字符串形式设置参数 <br>
	 * @param parameters 参数<br>
	 *
	 */
	public abstract void setParameters(final String parameters);

	/**
	 * 设置单个参数 <br>
	 * @param key 键名<br>
	 * @param param 键值<br>
	 *
	 */
	public abstract void setParameter(final String key, final String param);

	public abstract List<Integer> getAvailableAudioTrackIds(final int id);
	/**
	 * 获取指定媒体的当前播放位置 <br>
	 * @param id 媒体播放索引<br>
	 *
	 */
	public abstract int getPlayMediaCurrentPosition(final int id);
	/**
	 * 设置指定媒体的播放位置 <br>
	 * @param id 媒体播放索引<br>
	 * @param msec 播放位置（毫秒）<br>
	 *
	 */
	public abstract int setPlayMediaPosition(final int id, int msec);


	/**
	 * 控制本地视频显示模式。<br>
	 * @param mode 显示模式。
	 */
	public abstract int setLocalRenderMode(int mode);

	/**
	 * 控制远端视频显示模式。 <br>
	 * @param mode 显示模式。 <br>
	 * @param uid  远端用户id
	 */
	public abstract int setRemoteRenderMode(final String uid, int mode);

	/**
	 * @param profile   参数
	 */
	public abstract int setChannelProfile(final int profile);

	/**
	 * 媒体流类型及视频分辨率设置。 <br>
	 * @param resolution   媒体流类型及视频分辨率
	 */
	public abstract int setVideoLayout(final int resolution);

	public abstract int adjustRecordingSignalVolume(int volume);

	/**
	 * 设置会议模式的视频属性。 <br>
	 * @param resolution   视频属性
	 */
	public abstract int setVideoConferenceProfile(final int resolution);

	/**
	 * 设置会议模式的音频属性。 <br>
	 * @param resolution   音频属性
	 */
	public abstract int setAudioConferenceProfile(final int resolution);

	/**
	 * 切换前置/后置摄像头。 <br>
	 */
	public abstract int switchCamera();

	/**
	 * 开关打开闪光灯。 <br>
	 * @param enable  设置 true 打开，设置 false 关闭
	 */
	public abstract int enableCameraTorchOn(boolean enable);

	/**
	 * 打开MIC <br>
	 */
	public abstract int startLocalAudio();

	/**
	 * 关闭MIC <br>
	 */
	public abstract int stopLocalAudio();

	/**
	 * 开启或关闭美颜 <br>
	 * @param enable   是否开启
	 */
	public abstract int enableBeautify(boolean enable);

	/**
	 * 设置美颜级别 <br>
	 * @param level   美颜级别
	 */
	public abstract int setBeautifyLevel(float level);

	/**
	 * 视频源设置。 <br>
	 * @param type 视频源
	 */
	public abstract int switchLocalVideoStream(int type);

	/**
	 * 创建视频渲染视图 <br>
	 */
	public abstract SurfaceView createRenderView();
	/**
	 * 设置指定源音量 <br>
	 * @param engine_id  多路流索引<br>
	 * @param volume  音量
	 */
	public abstract int adjustPlayMediaVolume(int engine_id, int volume);
	/**
	 * 停止指定媒体的播放 <br>
	 * @param id   媒体播放索引
	 */
	public abstract int stopPlayMedia(int id);
	/**
	 * 获取指定媒体的总时长 <br>
	 * @param id  媒体播放索引<br>
	 */
	public abstract int getPlayMediaTotalDuration(int id);
	/**
	 * 暂停或继续指定媒体的播放。<br>
	 * @param pause 是否暂停。 <br>
	 * @param id  媒体播放索引
	 */
	public abstract int pausePlayMedia(boolean pause, int id);

	/**
	 * 静音或取消静音指定媒体的播放。<br>
	 * @param mute 是否静音。 <br>
	 * @param id  媒体播放索引
	 */
	public abstract int mutePlayMedia(boolean mute, int id);
	/**
	 * 获取指定媒体正在播放的音轨id。 <br>
	 * @param id  媒体播放索引
	 */
	public abstract int getPlayingAudioTrackId(int id);
	/**
	 * 设置指定媒体播放的音轨。 <br>
	 * @param id  媒体播放索引 <br>
	 * @param track_id  音轨id
	 */
	public abstract int setAudioTrackId(int id, int track_id);
	/**
	 * 设置媒体宽高。 <br>
	 * @param width 宽度 <br>
	 * @param height 高度
	 */
	public abstract int setMediaProfile(int width, int height);
	/**
	 * 开启或关闭扬声器。 <br>
	 * @param enable 是否开启
	 */
	public abstract int setEnableSpeakerphone(boolean enable);
	/**
	 * 调节播放音量。 <br>
	 * @param volume 音量
	 */
	public abstract int adjustPlaybackSignalVolume(int volume);
	/**
	 * 开关打开音量提示回调 <br>
	 * @param period  音量提示的间隔<br>
	 */
	public abstract int enableAudioVolumeIndication(int period);
	
	/**
	 * 获取 SDK 版本；设备不支持此 SDK 时返回 0。
	 */
	public static int getSdkVersion() {
		// Static and needs no instance, so it can be called before create; the native call is
		// reached only when BMediaImpl.loadNativeLibrary() holds.
		if(!BMediaImpl.loadNativeLibrary()) {
			return 0;
		} else {
			return BMediaImpl.nativeGetSdkVersion();
		}
	}

	/**
	 * 销毁视频渲染视图 <br>
	 * @param vw  渲染视图<br>
	 */
	public abstract void destroyRenderView(final SurfaceView vw);

	/**
	 * 开始屏幕采集。 <br>
	 * @param view 视频属性，见BMVideoCanvas
	 */
	public abstract int startScreenCapture(final BMVideoCanvas view);
	/**
	 * 停止屏幕采集。 <br>
	 */
	public abstract int stopScreenCapture();

	// 唯一的 SDK 实例
	private static BMediaImpl instance;
}
