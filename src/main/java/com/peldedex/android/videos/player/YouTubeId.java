package com.peldedex.android.videos.player;

/**
 * The id of something to play, as given in the intent: a video (VideoId) or a playlist
 * (PlaylistId).
 */
public abstract class YouTubeId {
	private final String id;

	public YouTubeId(String pId) {
		this.id = pId;
	}

	public String getId() {
		return id;
	}
}
