package com.evvilio.rtc;

import java.util.List;

/**
 * 事件回调通知机制，应用程序可以通过 IBMediaEventHandler 类获取 SDK 运行时的状态。
 */
public abstract class IBMediaEventHandler {
	/**
	 * 错误回调
	 * @param err 错误码
	 *
	 */
	public void onError(int err) {
	}
	/**
	 * 警告回调。 <br>
	 *
	 * @param warn
	 *            警告代码
	 */
	public void onWarning(int warn) {
	}

	/**
	 * 加入频道失败的回调接口
	 * @param err 错误码
	 *
	 */
	public void onJoinChannelFailed(int err) {
	}

	/**
	 * 加入频道成功回调。 <br>
	 *
	 * @param channelBid 频道名称
	 * @param accountName 用户名称
	 */
	public void onJoinChannelSuccess(String channelBid, String accountName) {
	}

	/**
	 * 离开频道回调。 <br>
	 * 
	 * @param status 状态
	 */
	public void onLeaveChannel(int status) {
	}

	/**
	 * 当前频道内有新用户加入时，会收到该回调。 <br>
	 * 
	 * @param userids 新加入的用户
	 */
	public void onUserJoinedNotice(List<String> userids) {
	}

	/**
	 * 当前通话下有用户下线时，会收到该回调。 <br>
	 * 
	 * @param uids 下线用户的id。
	 */
	public void onUserOfflineNotice(List<String> uids) {
	}

	/**
	 * 当前视频流附加信息更新。 <br>
	 * 
	 * @param uid 用户的id。<br>
	 * @param streamTypeId 视频流类型
	 */
	public void onUserSubStreamNotice(String uid, int streamTypeId) {
	}

	/**
	 * 显示当前的音量
	 * @param accountName   用户账号
	 * @param volume 音量大小
	 *
	 */
	public void onAudioVolumeIndication(final String accountName, final int volume) {
	}

	/**
	 * 显示本地视频流发生变化
	 * @param type  视频源
	 *
	 */
	public void onLocalVideoSourceChanged(final int type, final int extra) {
	}

	/**
	 * 与服务器的连接中断时，会收到该回调。
	 */
	public void onConnectionLost() {
	}

	/**
	 * Like every callback here, this has an empty body, so a subclass overrides only the events it
	 * handles and the rest are ignored.
	 */
	public void onMediaStart(int id, final String path) {
	}

	public void onMediaStop(int id, final String path) {
	}

	public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
	}

	public void onForceKickOutChannel( int code) {
	}

	public void onLivePublishStatus(int code) {
	}

	public void onLivePlayStatus(int code) {
	}

	/**
	 * onPermissionGranted and onPermissionDenied take no arguments, so the handler cannot tell
	 * which permission was decided.
	 */
	public void onPermissionGranted() {
	}

	public void onPermissionDenied() {
	}

	public void onLiveTranscodingStatus(int publishStatus) {

	}

}
