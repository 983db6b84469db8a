/*
 * Supplies no-op retry, showError and onRetry hooks for subclasses to override.
 */
package com.peldedex.android.videos.fragments;

import android.support.v4.app.Fragment;

public class ErrorFragment extends Fragment {
	protected void retry() {
		
	}
	
	protected void showError() {
		
	}
	
	protected void onRetry() {
		
	}
}
