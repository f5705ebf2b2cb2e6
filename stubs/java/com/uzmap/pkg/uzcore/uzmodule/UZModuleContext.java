/*
 * Stand-in for the app engine's UZModuleContext (the engine is not served by any registry): one
 * script call, with its JSON params and the callback that success() answers. The engine subclasses
 * it to hand each answer on to the script.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
	private final JSONObject params;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public String optString(String name, String fallback) {
		return params.optString(name, fallback);
	}

	public boolean optBoolean(String name) {
		return params.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return params.optBoolean(name, fallback);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return params.optInt(name, fallback);
	}

	public double optDouble(String name) {
		return params.optDouble(name);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	/** Answers the script's callback; keepCallback leaves it open for later answers. */
	public void success(JSONObject result, boolean keepCallback) {
	}
}
