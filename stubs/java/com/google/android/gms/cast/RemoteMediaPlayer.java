/*
 * Stand-in for the Google Cast SDK (a device): the sender's side of a cast device's media player.
 * load() sends the media (URL, type, metadata) to the client's device with autoplay and start
 * position 0; requestStatus() asks the device for its media status. The device answers on the
 * media channel (Cast.CastApi.setMessageReceivedCallbacks with this player), and the player then
 * holds the device's status and media and tells its listeners.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
	static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

	private MediaStatus mMediaStatus;
	private MediaInfo mMediaInfo;
	private OnStatusUpdatedListener mStatusUpdatedListener;
	private OnMetadataUpdatedListener mMetadataUpdatedListener;

	public RemoteMediaPlayer() {
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		mStatusUpdatedListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		mMetadataUpdatedListener = listener;
	}

	/** Null until the device reports media. */
	public MediaStatus getMediaStatus() {
		return mMediaStatus;
	}

	public MediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
		Cast.options(client).mCastDevice.sendMediaStatus();
		return result(true);
	}

	/** Fails when no receiver application runs on the device. */
	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
		return result(Cast.options(client).mCastDevice.load(mediaInfo, autoplay, 0));
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
		boolean metadataChanged = castDevice.getMediaInfo() != mMediaInfo;
		mMediaStatus = castDevice.getMediaStatus();
		mMediaInfo = castDevice.getMediaInfo();
		if (mStatusUpdatedListener != null) {
			mStatusUpdatedListener.onStatusUpdated();
		}
		if (metadataChanged && mMetadataUpdatedListener != null) {
			mMetadataUpdatedListener.onMetadataUpdated();
		}
	}

	private static PendingResult<MediaChannelResult> result(boolean success) {
		final Status status = new Status(success ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR);
		return new ReadyResult<MediaChannelResult>(new MediaChannelResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	public interface MediaChannelResult extends Result {
	}
}
