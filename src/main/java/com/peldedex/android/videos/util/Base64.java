package com.peldedex.android.videos.util;

/**
 * Base64 text of a byte array, for HttpUtil's signing header, on the platform's encoder.
 */
public class Base64 {
	public String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
