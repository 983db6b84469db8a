/*
 * Stand-in for Google Play services' GoogleApiClient (it reaches the Cast stand-in, a device):
 * names an API that a client is built with, O being the type of its options. Replaces the class
 * of this name in play-services-basement 8.4.0.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
