/*
 * Stand-in for the Google Cast SDK (a device): what a cast device's media player is doing.
 */
package com.google.android.gms.cast;

public final class MediaStatus {
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;

	private final int mPlayerState;
	private final long mStreamPosition;

	MediaStatus(int playerState, long streamPosition) {
		mPlayerState = playerState;
		mStreamPosition = streamPosition;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	/** In milliseconds. */
	public long getStreamPosition() {
		return mStreamPosition;
	}
}
