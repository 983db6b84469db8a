/*
 * Stand-in for the YouTube Android Player API (no Maven coordinate; a renderer): the player that
 * a YouTubePlayerView hands over once initialised. The stand-in plays nothing; it keeps the video
 * it was asked to load, its fullscreen state and its control flags.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	/** Go fullscreen whenever the device turns to landscape. */
	int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
	/** The app lays itself out for fullscreen, told through OnFullscreenListener. */
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

	void loadVideo(String videoId);

	void setFullscreen(boolean fullscreen);

	int getFullscreenControlFlags();

	void setFullscreenControlFlags(int controlFlags);

	void addFullscreenControlFlag(int controlFlag);

	void setOnFullscreenListener(OnFullscreenListener listener);

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}
}
