/*
 * Stand-in for AdMob interstitials (ads): the interstitial never loads. loadAd reports
 * onAdFailedToLoad(ERROR_CODE_NO_FILL) at once, isLoaded() stays false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private static final String TAG = "InterstitialAd";

	private String mAdUnitId;
	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		Log.d(TAG, "No ad for " + mAdUnitId + " (" + adRequest.getRequestAgent() + ")");
		if (mAdListener != null) {
			mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
		Log.w(TAG, "The interstitial has not loaded, so it is not shown.");
	}
}
