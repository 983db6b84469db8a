/*
 * Toggles an info view against a pager for the error and retry states. Either field may be unset:
 * each null one is skipped, and onRetry still runs.
 */
package com.peldedex.android.videos.fragments;

import android.view.View;

import com.peldedex.android.videos.widget.JazzyViewPager;

public class ErrorPagerFragment extends ErrorFragment {
	protected View infoView;
	protected JazzyViewPager pager;
	
	@Override
    protected void retry() {
		if (infoView!=null)
			infoView.setVisibility(View.GONE);
		if (pager!=null)
			pager.setVisibility(View.VISIBLE);
		onRetry();
    }
	
	@Override
	protected void showError() {
		if (infoView!=null)
			infoView.setVisibility(View.VISIBLE);
		if (pager!=null)
			pager.setVisibility(View.GONE);
	}
}
