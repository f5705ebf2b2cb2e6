/*
 * Stand-in for the app engine's UZWebView (the engine is not served by any registry): the window
 * a script runs in. It holds the app's config features and the named frames that modules place
 * native views in; a frame is opened the first time it is named.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzkit.UZUtility;

import java.util.HashMap;
import java.util.Map;

public class UZWebView extends FrameLayout {
	private final Map<String, String> features = new HashMap<>();
	private final Map<String, RelativeLayout> frames = new HashMap<>();

	public UZWebView(Context context) {
		super(context);
		UZUtility.setBaseContext(context.getApplicationContext());
	}

	/** A config.xml feature param, as {@code <feature name="module"><param name="key" value="value"/>}. */
	public void setFeature(String module, String key, String value) {
		features.put(module + "." + key, value);
	}

	public String getFeature(String module, String key) {
		String value = features.get(module + "." + key);
		return value == null ? "" : value;
	}

	/** The frame of that name; "" is the window itself. */
	public ViewGroup frame(String name) {
		if (name == null || name.isEmpty()) {
			return this;
		}
		RelativeLayout frame = frames.get(name);
		if (frame == null) {
			frame = new RelativeLayout(getContext());
			frames.put(name, frame);
			addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		return frame;
	}
}
