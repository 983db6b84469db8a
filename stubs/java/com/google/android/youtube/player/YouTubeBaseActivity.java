/*
 * Stand-in for the YouTube Android Player API (no Maven coordinate; a renderer): the activity
 * that hosts YouTubePlayerViews. It keeps the video of the player it hosts over a re-creation, so
 * the re-created view's player is restored with it.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.os.Bundle;

public class YouTubeBaseActivity extends Activity {
	private static final String KEY_VIDEO_ID = "YouTubeBaseActivity.videoId";

	private YouTubePlayerView mPlayerView;
	private String mRestoredVideoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRestoredVideoId = savedInstanceState == null ? null : savedInstanceState.getString(KEY_VIDEO_ID);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPlayerView != null) {
			outState.putString(KEY_VIDEO_ID, mPlayerView.getVideoId());
		}
	}

	/** Called by a player view as it initialises; returns the video to restore, if any. */
	String addPlayerView(YouTubePlayerView playerView) {
		mPlayerView = playerView;
		String videoId = mRestoredVideoId;
		mRestoredVideoId = null;
		return videoId;
	}
}
