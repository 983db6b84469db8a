package com.peldedex.android.videos.widget;

import android.view.ViewGroup;

/**
 * Only the layout parameters of the staggered grid are used: a card states how many columns it
 * spans. No view of this app lays cards out by them.
 */
public class StaggeredGridView {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Number of columns the view spans.
		 */
		public int span = 1;

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
