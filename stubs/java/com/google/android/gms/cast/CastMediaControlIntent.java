/*
 * Stand-in for the Google Cast SDK (a device): the media-route control category of the cast
 * devices that can run a given receiver application.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		return CATEGORY_CAST + "/" + applicationId;
	}
}
