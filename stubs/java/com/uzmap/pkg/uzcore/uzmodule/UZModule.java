/*
 * Stand-in for the app engine's module base class (the engine is not served by any registry):
 * only the members that the modules call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
	protected final Context mContext;
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = webView.getContext();
	}

	/** A config feature's value, "" when it is not set. */
	protected String getFeatureValue(String module, String key) {
		return mWebView.getFeature(module, key);
	}

	/** Called by the engine when the window that loaded the module closes. */
	protected void onClean() {
	}

	/** Places the view in the named frame of the current window; {@code fixed} views do not scroll with it. */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
		mWebView.frame(fixedOn).addView(view, params);
	}

	public void removeViewFromCurWindow(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** Resolves the engine's fs:// and cache:// schemes; other paths are taken as they are. */
	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return new File(mContext.getFilesDir(), path.substring(5)).getPath();
		}
		if (path.startsWith("cache://")) {
			return new File(mContext.getCacheDir(), path.substring(8)).getPath();
		}
		return path;
	}
}
