/*
 * Stand-in for mediarouter-v7 (not served at any version): the control categories that media
 * routes offer and that a MediaRouteSelector asks for.
 */
package android.support.v7.media;

public final class MediaControlIntent {
	/** The device's own speaker. */
	public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
	/** The device's own screen, or a display that mirrors it. */
	public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
	/** A player on another device that is sent the media's URI. */
	public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

	private MediaControlIntent() {
	}
}
