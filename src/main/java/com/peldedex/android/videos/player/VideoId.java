/*
 * Identifies a video, passing its string unchanged to YouTubeId's constructor.
 */
package com.peldedex.android.videos.player;

public class VideoId extends YouTubeId {
	
	public VideoId(String pId) {
		super(pId);
	}
}
