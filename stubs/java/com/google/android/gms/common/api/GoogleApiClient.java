/*
 * Stand-in for Google Play services' GoogleApiClient (it reaches the Cast stand-in, a device):
 * holds the APIs and options it was built with. connect() reaches the stand-in device at once,
 * which is always there, and calls onConnected on the callbacks, on the caller's thread; so the
 * connection-failed listeners are never called. Replaces the class of this name in
 * play-services-basement 8.4.0 (whose ConnectionResult, Status and PendingResult are used as they
 * are).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleApiClient {
	private final Map<Api<?>, Object> mApiOptions;
	private final List<ConnectionCallbacks> mConnectionCallbacks;
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mApiOptions = new HashMap<>(builder.mApiOptions);
		mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
	}

	public void connect() {
		if (mConnected) {
			return;
		}
		mConnected = true;
		for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** A callback registered on a connected client is told at once. */
	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		mConnectionCallbacks.add(callbacks);
		if (mConnected) {
			callbacks.onConnected(null);
		}
	}

	/** For the APIs' stand-ins: the options this client was built with for the API. */
	@SuppressWarnings("unchecked")
	public <O> O getApiOptions(Api<O> api) {
		return (O) mApiOptions.get(api);
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Map<Api<?>, Object> mApiOptions = new HashMap<>();
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			mApiOptions.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
