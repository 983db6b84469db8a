/*
 * Chooses how a Content item is played and starts the matching player activity. play first looks
 * for a downloaded copy in Utils.DIR through getFilename; failing that, an eligible "youtube" item
 * goes to YouTubePlayerActivity, and any other item with a non-blank link is streamed through
 * OpenTubePlayerActivity. getFilename and exists probe the same candidate names in the same order.
 * Each of these methods reassigns the static outputDir before using it.
 */
package com.peldedex.android.videos.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.player.OpenTubePlayerActivity;
import com.peldedex.android.videos.player.YouTubePlayerActivity;

import java.io.File;
import java.text.DecimalFormat;

public class VideoUtil {
	/**
	 * Shared by every call and reset to Utils.DIR at the start of each method that reads it.
	 */
	private static File outputDir;

    public static void play(Activity activity, Content content, boolean encoded) {
    	String title = content.getTitle();
    	String desc = content.getDescription();
    	String videoId = content.getLink();
    	String thumbnail = content.getImage();
    	String author = content.getAttribute2();

    	outputDir = new File(Utils.DIR);
    	String filename = null;
    	// For "vine" items the local file name comes from the category instead of the link.
    	filename = getFilename(content.getCode(), (content.getCode().equals("vine") ? content.getCategory() : content.getLink()));
    	File outputFile = new File(outputDir, filename);

		// When the failsafe preference is "on", every item counts as nsfw, which blocks the
		// YouTube player branch.
		boolean failsafe = PreferencesUtils.getString(activity, R.string.preference_key_failsafe, "off").equals("on");
		boolean nsfw = failsafe || StringUtil.hasCensorString(content.getTitle());

    	// The three branches are tried in order: local file, YouTube player, stream; when none
    	// applies nothing is launched.
    	if (outputFile.exists()) { // local
    		String likes = "";
			try {
				String count;
				// The count comes from getOther and is grouped by thousands, so "1234567" becomes
				// "1,234,567"; a non-numeric or null value throws and leaves likes empty.
				if (content.getOther().length() > 0) {
	    			count = content.getOther();
	    		} else {
	    			count = "";
	    		}
				if (count.isEmpty()) {
					likes = count;
	    		} else {
	    			likes = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(count));
	    		}
			} catch (Exception e) {
			}
			// The URI is built from a bare absolute path with no scheme.
			Uri source = Uri.parse(outputFile.getAbsolutePath());
			Intent myIntent = new Intent(null, source, activity, OpenTubePlayerActivity.class); 
			myIntent.putExtra("id", content.contentId);
			myIntent.putExtra("code", content.getCode());
			// Falls back to attribute1 when contentType is empty.
			myIntent.putExtra("type", content.contentType.isEmpty() ? content.getAttribute1() : content.contentType);
			myIntent.putExtra("title", title);
			myIntent.putExtra("desc", desc);
			myIntent.putExtra("link", videoId);
			myIntent.putExtra("image", thumbnail);
			myIntent.putExtra("author", author);
			// "video" items pass attribute1 unchanged; others get the formatted count plus "
			// likes" for vine or " views" otherwise, such as "1,234 views", or an empty string
			// when there is no count.
			myIntent.putExtra("views", content.getCode().equalsIgnoreCase("video") ? content.getAttribute1() : (!likes.isEmpty() ? (likes + (content.getCode().equalsIgnoreCase("vine") ? " likes" : " views")) : ""));
			myIntent.putExtra("other", content.getCode().equalsIgnoreCase("video") ? content.getAttribute1() : content.getOther());
			myIntent.putExtra("status", content.getStatus());
			myIntent.putExtra("local", 1);
			// The player's result comes back to the activity's onActivityResult with request code
			// 6, as in the other branches.
			activity.startActivityForResult(myIntent, 6);
    	} else if (content.getCode().equals("youtube") && !nsfw && Android.isAPI(Build.VERSION_CODES.JELLY_BEAN) && hasYoutube(activity)) {
    		String likes = "";
    		try {
    			String count;
				if (content.getOther().length() > 0) {
	    			count = content.getOther();
	    		} else {
	    			count = "";
	    		}
				if (count.isEmpty()) {
					likes = count;
	    		} else {
	    			likes = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(count));
	    		}
			} catch (Exception e) {
			}
    		try {
        		Intent myIntent = new Intent(activity, YouTubePlayerActivity.class);
        		myIntent.putExtra("id", content.contentId);
        		myIntent.putExtra("code", content.getCode());
        		myIntent.putExtra("title", title);
				myIntent.putExtra("desc", desc);
				myIntent.putExtra("videoId", videoId);
				myIntent.putExtra("author", author);
				myIntent.putExtra("image", thumbnail);
				// This branch needs code "youtube", so the vine test is always false here and the
				// suffix is always " views".
				myIntent.putExtra("views", (!likes.isEmpty() ? (likes + (content.getCode().equalsIgnoreCase("vine") ? " likes" : " views")) : ""));
				myIntent.putExtra("other", content.getOther());
				activity.startActivityForResult(myIntent, 6);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	} else if (videoId != null && !videoId.trim().equals("")) {
    		String likes = "";
			try {
				String count;
				if (content.getOther().length() > 0) {
	    			count = content.getOther();
	    		} else {
	    			count = "";
	    		}
				if (count.isEmpty()) {
					likes = count;
	    		} else {
	    			likes = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(count));
	    		}
			} catch (Exception e) {
			}
    		Uri source = Uri.parse((videoId.startsWith("http://") ? "" : (content.getCode().equals("youtube") || encoded ? "ytv://" : "saf://")) + videoId);
			Intent myIntent = new Intent(null, source, activity, OpenTubePlayerActivity.class); 
			myIntent.putExtra("id", content.contentId);
			myIntent.putExtra("code", content.getCode());
			myIntent.putExtra("type", content.contentType.isEmpty() ? content.getAttribute1() : content.contentType);
			myIntent.putExtra("title", title);
			myIntent.putExtra("desc", desc);
			myIntent.putExtra("link", videoId);
			myIntent.putExtra("image", thumbnail);
			myIntent.putExtra("author", author);
			myIntent.putExtra("views", content.getCode().equalsIgnoreCase("video") ? content.getAttribute1() : (!likes.isEmpty() ? (likes + (content.getCode().equalsIgnoreCase("vine") ? " likes" : " views")) : ""));
			myIntent.putExtra("other", content.getCode().equalsIgnoreCase("video") ? content.getAttribute1() : content.getOther());
			myIntent.putExtra("status", content.getStatus());
			// Unlike the local branch, this marks the item as not local.
			myIntent.putExtra("local", 0);
			activity.startActivityForResult(myIntent, 6);
    	}
    }

	/**
	 * Always uses the link, even for "vine" items, where play uses the category.
	 */
	public static String getFilename(Content item) {
		return getFilename(item.getCode(), item.getLink());
	}

	public static boolean exists(String code, String videoId) {
		boolean file_exists = false;
		outputDir = new File(Utils.DIR);
		String filename = code.equals("youtube") || code.equals("vine") ? (videoId + ".mp4") : (StringUtil.isURL(videoId) ? videoId.substring(videoId.lastIndexOf("/") + 1) : videoId + ".mp4");
		File outputFile = new File(outputDir, filename );
		if (outputFile.exists()) {
			file_exists = true;
		} else {
			// The .dcf and .3gp probes use the raw videoId even when it is a URL.
			outputFile = new File(outputDir, videoId + ".dcf");
			if (outputFile.exists()) {
				file_exists = true;
			} else {
				outputFile = new File(outputDir, videoId + ".3gp");
				if (outputFile.exists()) {
					file_exists = true;
				} else {
					// an .mp3 file is not counted as existing
					file_exists = false;
				}
			}
		}
		return file_exists;
	}

	/**
	 * Returns the first name that exists among the primary name, id.dcf and id.3gp; when none
	 * exists it returns id.mp3 without checking it, so play's own exists test settles whether that
	 * file is there.
	 */
	public static String getFilename(String code, String videoId) {
		outputDir = new File(Utils.DIR);
		String filename = code.equals("youtube") || code.equals("vine") ? (videoId + ".mp4") : (StringUtil.isURL(videoId) ? videoId.substring(videoId.lastIndexOf("/") + 1) : videoId + ".mp4");
		File outputFile = new File(outputDir, filename );
		if (outputFile.exists()) {
		} else {
			filename = videoId + ".dcf";
			outputFile = new File(outputDir, filename);
			if (outputFile.exists()) {
			} else {
				filename = videoId + ".3gp";
				outputFile = new File(outputDir, filename);
				if (outputFile.exists()) {
				} else {
					filename = videoId + ".mp3";
				}
			}
		}
		return filename;
	}

	/**
	 * The result depends only on whether getPackageInfo throws NameNotFoundException for that
	 * package; the intent built here is never sent.
	 */
	public static boolean hasYoutube(final Context context) {
		boolean available = false;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.setPackage("com.google.android.youtube");   
		try { 
			context.getPackageManager().getPackageInfo("com.google.android.youtube" , 0);
			if (intent != null)   { available = true; }
		} catch(Exception e) {
		}
		return available;
	}
}
