/*
 * Stand-in for the Google Cast SDK (a device): descriptive fields of a piece of media sent to a
 * cast device.
 */
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {
	public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	private final int mMediaType;
	private final Map<String, String> mStrings = new HashMap<>();

	public MediaMetadata(int mediaType) {
		mMediaType = mediaType;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public void putString(String key, String value) {
		mStrings.put(key, value);
	}

	public String getString(String key) {
		return mStrings.get(key);
	}
}
