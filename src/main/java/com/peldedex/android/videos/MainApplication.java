/*
 * Loads the default drawable once when the process starts, sizes its bounds to its intrinsic
 * dimensions, and hands that one shared instance to callers through a static getter.
 */
package com.peldedex.android.videos;

import android.app.Application;
import android.graphics.drawable.Drawable;

public class MainApplication extends Application {

	private static Drawable errorDrawable;

	public void onCreate() {
		super.onCreate();

		errorDrawable = getResources().getDrawable(R.drawable.ic_vidmet_default);
		errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Drawable getErrorDrawable() {
		return errorDrawable;
	}
}
