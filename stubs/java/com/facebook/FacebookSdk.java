/*
 * Stand-in for the Facebook SDK's initialisation (sign-in): it keeps the application it was
 * initialised for; nothing here signs anyone in.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sApplicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		sApplicationContext = context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return sApplicationContext != null;
	}
}
