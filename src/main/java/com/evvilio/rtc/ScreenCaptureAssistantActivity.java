/*
 * Shows a borderless, full-screen window only long enough to ask the system for screen-capture
 * permission. onCreate sets the window flags and calls requestScreenCapture. The system's answer
 * goes to onActivityResult, as does a cancelled result when no request was made. onActivityResult
 * passes it to the shared ScreenCaptureHelper instance and finishes the activity.
 */
package com.evvilio.rtc;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evvilio.rtc.video.ScreenCaptureHelper;

public class ScreenCaptureAssistantActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(
				getDecorViewFlags());
		if (!requestScreenCapture()) {
			onActivityResult(ScreenCaptureHelper.REQUEST_SCREEN_CAPTURE, RESULT_CANCELED, null);
		}
	}

	/**
	 * From KitKat on, immersive sticky mode keeps both bars hidden, and a swipe shows them only
	 * briefly. Older releases get just the two hide flags.
	 */
	private static int getDecorViewFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		else
		{
			return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean requestScreenCapture() {
		// MediaProjection needs API 21; below that nothing is requested, and onCreate hands on a
		// cancelled result and finishes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
		startActivityForResult(captureIntent, ScreenCaptureHelper.REQUEST_SCREEN_CAPTURE);
		return true;
	}

	/**
	 * Every result is passed on whatever its request code, and the activity closes after this
	 * single round.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ScreenCaptureHelper.getInstance().onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
