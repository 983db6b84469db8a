/*
 * Inflates a layout holding both a list and an error panel with a retry button. The button hides
 * the panel, shows the list and calls onRetry, which subclasses override to reload. showError does
 * the opposite.
 */
package com.peldedex.android.videos.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldedex.android.videos.R;

public class ErrorListFragment extends ListFragment {
	private View errorView;
	private View listView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain the empty, list_view and retry views; a missing one makes
		// findViewById return null, and the setOnClickListener call then throws.
		View v = inflater.inflate(R.layout.empty_view, container, false);
    	errorView = v.findViewById(R.id.empty);
		listView = v.findViewById(R.id.list_view);
		Button retryButton = (Button) v.findViewById(R.id.retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				retry();
            }
        });
    	return v;
    }
	
	private void retry() {
		errorView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		onRetry();
    }
	
	protected void showError() {
		errorView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	protected void onRetry() {
		
	}
}
