/*
 * Stand-in for the Google Cast SDK (a device): the Cast API of GoogleApiClient. A client built
 * with Cast.API and CastOptions for a CastDevice talks to that device: CastApi launches the
 * receiver application (success with a session id; an application already running is joined
 * unless a relaunch is asked), stops it, and opens or closes message channels on it. Results are
 * ready at once and the options' Listener hears of application status changes.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
	public static final Api<CastOptions> API = new Api<>("Cast.API");
	public static final CastApi CastApi = new CastApi();

	private Cast() {
	}

	/** The options of a connected client; Cast calls need a connected client. */
	static CastOptions options(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return client.getApiOptions(API);
	}

	public static final class CastApi {
		private CastApi() {
		}

		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
				final String applicationId, boolean relaunchIfRunning) {
			CastOptions options = options(client);
			final CastDevice device = options.mCastDevice;
			final boolean wasLaunched = device.launch(applicationId, relaunchIfRunning);
			options.mListener.onApplicationStatusChanged();
			final String sessionId = device.getSessionId();
			final String applicationStatus = device.getApplicationStatus();
			return new ReadyResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return new Status(CommonStatusCodes.SUCCESS);
				}

				@Override
				public ApplicationMetadata getApplicationMetadata() {
					return new ApplicationMetadata(applicationId);
				}

				@Override
				public String getApplicationStatus() {
					return applicationStatus;
				}

				@Override
				public String getSessionId() {
					return sessionId;
				}

				@Override
				public boolean getWasLaunched() {
					return wasLaunched;
				}
			});
		}

		/** Fails when the session id is not the one running. */
		public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
			CastOptions options = options(client);
			boolean stopped = options.mCastDevice.stop(sessionId);
			if (stopped) {
				options.mListener.onApplicationStatusChanged();
			}
			return new ReadyResult<>(new Status(stopped ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
		}

		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
				MessageReceivedCallback callbacks) throws IOException {
			options(client).mCastDevice.setChannel(namespace, callbacks);
		}

		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			options(client).mCastDevice.removeChannel(namespace);
		}

		public String getApplicationStatus(GoogleApiClient client) {
			return options(client).mCastDevice.getApplicationStatus();
		}

		public double getVolume(GoogleApiClient client) {
			return options(client).mCastDevice.getVolume();
		}
	}

	public static final class CastOptions {
		final CastDevice mCastDevice;
		final Listener mListener;

		private CastOptions(CastDevice castDevice, Listener listener) {
			mCastDevice = castDevice;
			mListener = listener;
		}

		public static Builder builder(CastDevice castDevice, Listener listener) {
			return new Builder(castDevice, listener);
		}

		public static final class Builder {
			private final CastDevice mCastDevice;
			private final Listener mListener;

			private Builder(CastDevice castDevice, Listener listener) {
				mCastDevice = castDevice;
				mListener = listener;
			}

			public CastOptions build() {
				return new CastOptions(mCastDevice, mListener);
			}
		}
	}

	public abstract static class Listener {
		public void onApplicationStatusChanged() {
		}

		public void onVolumeChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result {
		ApplicationMetadata getApplicationMetadata();

		String getApplicationStatus();

		String getSessionId();

		boolean getWasLaunched();
	}
}
