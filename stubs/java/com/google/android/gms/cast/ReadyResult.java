/*
 * Stand-in for the Google Cast SDK (a device): the stand-in device answers each call as it is
 * made, so a call's pending result is ready at once and a result callback runs as it is set, on
 * the caller's thread.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

final class ReadyResult<R extends Result> extends PendingResult<R> {
	private final R mResult;

	ReadyResult(R result) {
		mResult = result;
	}

	@Override
	public R await() {
		return mResult;
	}

	@Override
	public R await(long time, TimeUnit unit) {
		return mResult;
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}

	@Override
	public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
		callback.onResult(mResult);
	}
}
