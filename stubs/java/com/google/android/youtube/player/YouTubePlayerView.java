/*
 * Stand-in for the YouTube Android Player API (no Maven coordinate; a renderer): the view that
 * holds a player, declared in a layout. initialize() reports, at once, success with a player when
 * the YouTube app is installed and enabled, and the failure otherwise. In place of video it shows
 * a black 16:9 area.
 *
 * Test side: getVideoId() is the id of the video the player was last asked to load.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider {
	static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	private Player mPlayer;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * A player initialised again after its activity was re-created (YouTubeBaseActivity keeps
	 * its video over the re-creation) reports wasRestored with that video already loaded.
	 */
	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		YouTubeInitializationResult failure = checkYouTubeApp();
		if (failure != null) {
			listener.onInitializationFailure(this, failure);
			return;
		}
		String restoredVideoId = null;
		if (getContext() instanceof YouTubeBaseActivity) {
			restoredVideoId = ((YouTubeBaseActivity) getContext()).addPlayerView(this);
		}
		mPlayer = new Player();
		mPlayer.mVideoId = restoredVideoId;
		listener.onInitializationSuccess(this, mPlayer, restoredVideoId != null);
	}

	public String getVideoId() {
		return mPlayer == null ? null : mPlayer.mVideoId;
	}

	private YouTubeInitializationResult checkYouTubeApp() {
		try {
			ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE, 0);
			return info.enabled ? null : YouTubeInitializationResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return YouTubeInitializationResult.SERVICE_MISSING;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width * 9 / 16, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mPlayer != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (mPlayer.mControlFlags & YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE) != 0) {
			mPlayer.setFullscreen(true);
		}
	}

	/** Without FULLSCREEN_FLAG_CUSTOM_LAYOUT the real player would lay itself out; this one does not. */
	private static final class Player implements YouTubePlayer {
		private String mVideoId;
		private int mControlFlags;
		private OnFullscreenListener mFullscreenListener;

		@Override
		public void loadVideo(String videoId) {
			mVideoId = videoId;
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (mFullscreenListener != null) {
				mFullscreenListener.onFullscreen(fullscreen);
			}
		}

		@Override
		public int getFullscreenControlFlags() {
			return mControlFlags;
		}

		@Override
		public void setFullscreenControlFlags(int controlFlags) {
			mControlFlags = controlFlags;
		}

		@Override
		public void addFullscreenControlFlag(int controlFlag) {
			mControlFlags |= controlFlag;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			mFullscreenListener = listener;
		}
	}
}
