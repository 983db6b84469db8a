package com.peldedex.android.videos.util;

import android.content.Context;
import android.util.TypedValue;

import com.peldedex.android.videos.R;

public class UIUtils {

	/**
	 * Height in pixels of the action bar, read from the theme's actionBarSize. Returns 0 when the
	 * theme does not set it.
	 */
	public static int calculateActionBarSize(Context context) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
			return 0;
		}
		return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
	}
}
