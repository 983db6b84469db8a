/*
 * Stand-in for the YouTube Android Player API (no Maven coordinate; a renderer): why a player
 * could not be initialised. The player needs the YouTube app; both failures are the user's to
 * fix, and the error dialog's button starts the fix for the given request code.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public enum YouTubeInitializationResult {
	SERVICE_MISSING("The YouTube app is not installed.", "Install",
			new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YouTubePlayerView.YOUTUBE_PACKAGE))),
	SERVICE_DISABLED("The YouTube app is disabled.", "Enable",
			new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + YouTubePlayerView.YOUTUBE_PACKAGE)));

	private final String mMessage;
	private final String mAction;
	private final Intent mFix;

	YouTubeInitializationResult(String message, String action, Intent fix) {
		mMessage = message;
		mAction = action;
		mFix = fix;
	}

	/** Both failures are mended by the user, by installing or enabling the YouTube app. */
	public boolean isUserRecoverableError() {
		return true;
	}

	public Dialog getErrorDialog(final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage(mMessage)
				.setPositiveButton(mAction, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(mFix, requestCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
