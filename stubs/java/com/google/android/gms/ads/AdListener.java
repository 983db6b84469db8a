/*
 * Stand-in for AdMob interstitials (ads): what an interstitial tells its app. Here only
 * onAdFailedToLoad is ever called, since no ad loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
