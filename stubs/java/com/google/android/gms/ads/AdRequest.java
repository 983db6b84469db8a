/*
 * Stand-in for AdMob interstitials (ads): a request for an ad. No ad is ever served for it.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	/** The request was fine, but there was no ad to serve. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private final String mRequestAgent;

	private AdRequest(String requestAgent) {
		mRequestAgent = requestAgent;
	}

	String getRequestAgent() {
		return mRequestAgent;
	}

	public static final class Builder {
		private String mRequestAgent;

		public Builder() {
		}

		public Builder setRequestAgent(String requestAgent) {
			mRequestAgent = requestAgent;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(mRequestAgent);
		}
	}
}
