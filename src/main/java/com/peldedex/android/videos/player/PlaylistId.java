/*
 * Identifies a playlist, passing its string unchanged to YouTubeId's constructor.
 */
package com.peldedex.android.videos.player;

public class PlaylistId extends YouTubeId {
	
	public PlaylistId(String pId) {
		super(pId);
	}
}
