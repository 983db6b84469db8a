/*
 * Swaps an info panel and an expandable list. retry hides the panel, shows the list, then calls
 * onRetry, and showError does the reverse, so subclasses must assign both views before either
 * runs.
 */
package com.peldedex.android.videos.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListView;

public class ErrorExpandableFragment extends ErrorFragment {
	protected View infoView;
	protected ExpandableListView list;
    protected SwipeRefreshLayout swipeLayout;
	
	@Override
    protected void retry() {
		infoView.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		onRetry();
    }
	
	@Override
	protected void showError() {
		infoView.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
	}
}
