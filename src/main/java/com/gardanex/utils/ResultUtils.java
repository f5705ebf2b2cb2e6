package com.gardanex.utils;

/**
 * The answer a call with a missing argument gets instead of asking the cloud.
 */
public final class ResultUtils {
	public static String missingArgument() {
		return "{\"code\":\"-1\",\"result\":\"missing argument\"}";
	}
}
