/*
 * Stand-in for the Google Cast SDK (a device): a cast device, with the receiver application it
 * runs and the media it plays. A media route carries it in its extras. Cast.CastApi launches and
 * stops applications on it; RemoteMediaPlayer loads media into it through its media channel.
 *
 * Device side: new CastDevice(name), putInBundle(extras) for the route's extras; a test keeps the
 * device and reads getRunningApplicationId(), getSessionId(), getMediaInfo() (what was cast) and
 * getMediaStatus() (PLAYING or PAUSED as autoplay asked, and the start position); endPlayback()
 * plays the media to its end (the player goes idle).
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CastDevice implements Serializable {
	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
	static final String MEDIA_STATUS_MESSAGE = "MEDIA_STATUS";

	private final String mFriendlyName;
	private final double mVolume = 1.0d;
	private final Map<String, Cast.MessageReceivedCallback> mChannels = new HashMap<>();
	private String mApplicationId;
	private String mSessionId;
	private MediaInfo mMediaInfo;
	private MediaStatus mMediaStatus;

	public CastDevice(String friendlyName) {
		mFriendlyName = friendlyName;
	}

	/** The device itself goes into the bundle (it is not parcelled on the way). */
	public void putInBundle(Bundle bundle) {
		bundle.putSerializable(EXTRA_CAST_DEVICE, this);
	}

	public static CastDevice getFromBundle(Bundle extras) {
		return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public String getRunningApplicationId() {
		return mApplicationId;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public MediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	public MediaStatus getMediaStatus() {
		return mMediaStatus;
	}

	public void endPlayback() {
		if (mMediaStatus != null) {
			mMediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE, mMediaStatus.getStreamPosition());
			sendMediaStatus();
		}
	}

	/** Returns whether a new session was started; otherwise the running one is joined. */
	boolean launch(String applicationId, boolean relaunchIfRunning) {
		if (applicationId.equals(mApplicationId) && !relaunchIfRunning) {
			return false;
		}
		mApplicationId = applicationId;
		mSessionId = UUID.randomUUID().toString();
		mMediaInfo = null;
		mMediaStatus = null;
		return true;
	}

	boolean stop(String sessionId) {
		if (mSessionId == null || !mSessionId.equals(sessionId)) {
			return false;
		}
		mApplicationId = null;
		mSessionId = null;
		mMediaInfo = null;
		mMediaStatus = null;
		return true;
	}

	/** The receiver's status text: the stand-in receiver shows the id of the application it runs. */
	String getApplicationStatus() {
		return mApplicationId;
	}

	double getVolume() {
		return mVolume;
	}

	void setChannel(String namespace, Cast.MessageReceivedCallback callback) {
		mChannels.put(namespace, callback);
	}

	void removeChannel(String namespace) {
		mChannels.remove(namespace);
	}

	/** Media loads only into a running receiver application. */
	boolean load(MediaInfo mediaInfo, boolean autoplay, long position) {
		if (mApplicationId == null) {
			return false;
		}
		mMediaInfo = mediaInfo;
		mMediaStatus = new MediaStatus(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, position);
		sendMediaStatus();
		return true;
	}

	/** Tells the sender listening on the media channel that the media status changed. */
	void sendMediaStatus() {
		Cast.MessageReceivedCallback callback = mChannels.get(RemoteMediaPlayer.NAMESPACE);
		if (callback != null) {
			callback.onMessageReceived(this, RemoteMediaPlayer.NAMESPACE, MEDIA_STATUS_MESSAGE);
		}
	}
}
