package com.peldedex.android.videos.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;

/**
 * Loads images from URLs into ImageViews through Glide. Requests follow the lifecycle of the
 * activity the loader was made with, so they stop with it.
 */
public class ImageLoader {
	private final RequestManager requestManager;

	public ImageLoader(Context context) {
		requestManager = Glide.with(context);
	}

	/**
	 * crop true fills the view and cuts what overflows; false fits the whole image inside it.
	 */
	public void loadImage(String url, ImageView imageView, boolean crop) {
		beginImageLoad(url, null, crop).into(imageView);
	}

	/**
	 * The request for url, not yet started: loadImage puts it into a view, and a ListPreloader
	 * fetches it ahead of scrolling. listener may be null.
	 */
	public BitmapRequestBuilder<String, Bitmap> beginImageLoad(String url,
			RequestListener<String, Bitmap> listener, boolean crop) {
		BitmapRequestBuilder<String, Bitmap> request = requestManager.load(url).asBitmap().listener(listener);
		return crop ? request.centerCrop() : request.fitCenter();
	}
}
