/*
 * Stand-in for the app engine's UZUtility (the engine is not served by any registry): only the
 * members that the modules call.
 */
package com.uzmap.pkg.uzkit;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {
	private static Context baseContext;

	/** Set by the engine when it opens its first window. */
	public static void setBaseContext(Context context) {
		baseContext = context;
	}

	/** The application's context. */
	public static Context getBaseContext() {
		return baseContext;
	}

	/** Opens a real (already resolved) path for reading. */
	public static InputStream guessInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}
}
