/*
 * Builds prefixed log tags and forwards messages to android.util.Log at debug, warning and error
 * levels.
 */
package com.peldedex.android.videos.util;

/**
 * Helper methods for logging.
 */
public class LogUtils {
	private static final int LOG_PREFIX_LENGTH = "iosched_".length();
	public static String makeLogTag(String str) {
		// This keeps tags within the platform's 23-character tag limit. With the 8-character
		// prefix, names over 15 characters are cut to 14, so a 20-character class name yields a
		// 22-character tag.
		if (str.length() > 23 - LOG_PREFIX_LENGTH) {
			return "iosched_" + str.substring(0, 23 - LOG_PREFIX_LENGTH - 1);
		}

		return "iosched_" + str;
	}

	public static String makeLogTag(@SuppressWarnings("rawtypes") Class cls) {
		return makeLogTag(cls.getSimpleName());
	}

	public static void LOGD(final String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void LOGW(final String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void LOGE(final String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void LOGE(final String tag, String message, Throwable cause) {
		android.util.Log.e(tag, message, cause);
	}
}
