package com.evvilio.rtc.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.ScreenCaptureAssistantActivity;
import com.evvilio.rtc.internal.BMediaNative;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Screen capture: binds the local screen view and asks the user, through
 * ScreenCaptureAssistantActivity, for the capture grant.
 */
public class ScreenCaptureHelper {
	public static final int REQUEST_SCREEN_CAPTURE = 20001;
	private static final ScreenCaptureHelper instance = new ScreenCaptureHelper();

	private SurfaceViewRenderer screenView;
	private Intent grant;

	public static ScreenCaptureHelper getInstance() {
		return instance;
	}

	/**
	 * Binds the screen view with its scaling type and starts the consent activity; null unbinds.
	 */
	public synchronized void bindScreenView(SurfaceViewRenderer view, RendererCommon.ScalingType scalingType) {
		screenView = view;
		if (view == null) {
			grant = null;
			return;
		}
		view.setScalingType(scalingType);
		Activity activity = BMediaNative.getInstance().getActivity();
		Context starter = activity != null ? activity : view.getContext();
		Intent intent = new Intent(starter, ScreenCaptureAssistantActivity.class);
		if (activity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		starter.startActivity(intent);
	}

	/**
	 * The user's answer to the screen-capture request, handed on by ScreenCaptureAssistantActivity.
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		IBMediaEventHandler handler = BMediaNative.getInstance().getEventHandler();
		if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
			grant = data;
			if (handler != null) {
				handler.onPermissionGranted();
			}
		} else if (handler != null) {
			handler.onPermissionDenied();
		}
	}
}
