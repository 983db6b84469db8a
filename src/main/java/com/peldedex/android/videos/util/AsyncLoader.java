package com.peldedex.android.videos.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders. Subclasses read url in loadInBackground and may rewrite it there.
 * The last result is kept, so a loader started again (initLoader after a configuration change)
 * hands it back without loading; forceLoad or restartLoader loads again. The append flag only
 * travels with the loader: the callbacks read it to decide whether to add to their adapter or
 * replace it.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {
	protected String url;
	private boolean append = false;
	private D data;

	public AsyncLoader(Context context, String url) {
		super(context);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	@Override
	public void deliverResult(D data) {
		if (isReset()) {
			return;
		}
		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		// A null result (a failed load) is never cached, so starting again retries.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
	}
}
