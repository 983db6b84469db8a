/*
 * Static helpers for downloaded media and grid cells: the download folder path, dp-to-pixel
 * conversion, turning a URL's served content type into a file extension, an audio check by file
 * suffix, showing or hiding a cell's download progress bar from a Content's download state, the
 * first non-loopback address of a given IP family, and a check against a fixed set of locale
 * codes. The methods do not call each other, except that updateView delegates to showProgress, and
 * the only shared value is the DIR constant.
 */
package com.peldedex.android.videos.util;

import android.app.DownloadManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;

import com.peldedex.android.videos.adapter.GridAdapter;
import com.peldedex.android.videos.model.Content;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
	/**
	 * Built once when the class loads from the external storage root; VideoUtil resolves every
	 * local file name against this folder.
	 */
	public final static String DIR = Environment.getExternalStorageDirectory() + "/TubeVideos";

	public static int dpToPx(Resources res, int dp) {
		// applyDimension multiplies by the screen density and the cast truncates, so 3 dp at
		// density 1.5 gives 4.5, which becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	public static String getMimeType(final String url) {
		String type = "mp4";
		try {
			URL theURL = new URL(url);
			URLConnection con = theURL.openConnection();
			// getContentType makes the request, so this blocks on the network; a null content type
			// throws here and ends in the catch below.
			type = con.getContentType().toLowerCase();
			if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
			// The "mpeg-4" test must come before the plain "mpeg" test, or "video/mpeg-4" would
			// map to mp3; "audio/mpeg" still reaches the mp3 branch.
			if (type.contains("mp4") || type.contains("mpeg-4")) {
				type = "mp4";
			} else if (type.contains("3gp")) {
				type = "3gp";
			} else if(type.contains("mp3")) {
				type = "mp3";
			} else if (type.contains("mpeg")) {
				type = "mp3";
			} else if (type.contains("avi")) {
				type = "avi";
			} else if (type.contains("msvideo")) {
				type = "avi";
			} else if (type.contains("dcf")) {
				type = "dcf";
			} else if (type.contains("ogg")) {
				type = "ogg";
			} else if (type.contains("wmv")) {
				type = "wmv";
			} else if (type.contains("quicktime")) {
				type = "mov";
			} else if (type.contains("flv")) {
				type = "flv";
			} else if (type.contains("/")) {
				// Any unmatched type with a slash keeps its subtype, so "video/webm" becomes
				// "webm"; a type with no slash is returned lowercased as it came.
				type = type.substring(type.indexOf("/") + 1);
			}
		} catch (Exception e) {
			// A bad URL, an I/O error or a missing content type all fall back to "mp4".
			type = "mp4";
		}
		return type;
	}

	public static boolean isAudio(String file) {
		// Matches by case-sensitive suffix only with no dot required, so "song.MP3" is false and
		// "foo_ogg" is true.
		return (file != null && (file.endsWith("mp3") || file.endsWith("ogg")));
	}

	public static void updateView(Resources resources, Content content, GridAdapter.ViewHolder holder) {
		// The bar is shown only while the download is pending or running; every other state hides it.
		if (!content.exists && content.downloadStatus != DownloadManager.STATUS_PENDING && content.downloadStatus != DownloadManager.STATUS_RUNNING) {
			showProgress(holder, false);
		} else {
			if (content.downloadStatus == DownloadManager.STATUS_PENDING || content.downloadStatus == DownloadManager.STATUS_RUNNING) {
				showProgress(holder, true);
				if (holder.downloadProgressBar != null)
					holder.downloadProgressBar.setProgress((int) (content.downloadProgress * 100));
			} else if (!content.played) {
				showProgress(holder, false);
			} else if (content.isPlaying || content.isPaused) {
				showProgress(holder, false);
			} else {
				showProgress(holder, false);
			}
		}
	}

	private static void showProgress(GridAdapter.ViewHolder holder, boolean show) {
		if (show) {
			if (holder.downloadProgressBar != null) {
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.downloadProgressBar != null) {
				// INVISIBLE keeps the bar's layout space, so the cell does not resize when the bar
				// toggles.
				holder.downloadProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Walks interfaces in enumeration order and returns the first non-loopback address of the
	 * asked family; it returns an empty string when none matches or lookup throws.
	 */
	public static String getIPAddress(boolean useIPv4) {
		String addr = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress inetAddress : addrs) {
					if (!inetAddress.isLoopbackAddress()) {
						// Uppercasing also affects any zone suffix, so "fe80::1%wlan0" becomes
						// "FE80::1%WLAN0" and then "FE80::1" after the cut below.
						String sAddr = inetAddress.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ignored) { } // for now eat exceptions
		return addr;
	}

	public static boolean hasLocale(String locale) {
		// Exact, case-sensitive match on bare codes, so "en_US" or "EN" give false and a null
		// locale throws.
		return (locale.equals("ar") || locale.equals("de") || locale.equals("en") || locale.equals("es") || locale.equals("fr") || locale.equals("id") || locale.equals("ms") || locale.equals("pt") || locale.equals("th"));
	}
}
