package com.peldedex.android.videos.player;

import android.content.Context;
import android.preference.PreferenceManager;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.util.CustomInputStream;
import com.peldedex.android.videos.util.TubeUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.util.List;

/**
 * YouTube lookups for the player: the stream URL of a video, the latest video of a playlist, and
 * the record of videos already watched.
 */
public class YouTubeUtility {

	/**
	 * The stream URL of the video, or null when it has none that plays here. The lookup is
	 * TubeUtil's get_video_info one, which always asks for the mp4 stream (format 18) and takes the
	 * first mp4 offered, so pYouTubeFmtQuality and pFallback change nothing.
	 */
	public static String calculateYouTubeUrl(String pYouTubeFmtQuality, boolean pFallback,
			String pYouTubeVideoId) throws Exception {
		// TubeUtil uses the context only to report progress to an activity; null reports nothing.
		Content content = TubeUtil.getTubeURL(null, pYouTubeVideoId, true);
		return content != null ? content.getLink() : null;
	}

	/**
	 * The id of the newest video of the playlist, read from its gdata feed, or null when the
	 * playlist is empty.
	 */
	public static String queryLatestPlaylistVideo(PlaylistId pPlaylistId) throws Exception {
		String url = "https://gdata.youtube.com/feeds/api/playlists/" + pPlaylistId.getId()
				+ "?v=2&orderby=published&max-results=1";
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		// In a v2 entry the link is the yt:videoid of its media:group.
		ModelParser parser = new ModelParser("entry", 1);
		try {
			parser.parse(new CustomInputStream(response.getEntity().getContent()));
			List<Content> items = parser.getItems();
			return items.isEmpty() ? null : items.get(0).getLink();
		} finally {
			parser.close();
		}
	}

	/**
	 * Records in the default preferences that the video was watched. A null id (nothing was
	 * resolved) records nothing.
	 */
	public static void markVideoAsViewed(Context pContext, String pVideoId) {
		if (pVideoId == null) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(pContext).edit()
				.putBoolean("viewed_" + pVideoId, true).apply();
	}
}
