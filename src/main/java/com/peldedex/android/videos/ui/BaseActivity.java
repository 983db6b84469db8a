/*
 * Base activity that, on every creation, configures the shared image loader singleton with a disk
 * cache in an "imgcachedir" folder under the app cache directory, and exposes it to subclasses.
 */
package com.peldedex.android.videos.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final File cacheDir = new File(getCacheDir(), "imgcachedir");

		// The folder is created only when missing, so later creations reuse cached files.
		if (!cacheDir.exists()) {
			
			cacheDir.mkdir();
		}

		// Five low-priority threads, a weak memory cache, an unbounded disk cache and LIFO order,
		// so the images requested most recently load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPoolSize(5).threadPriority(Thread.MIN_PRIORITY)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Each configuration change hands back a new saver whose showSplashScreen flag is false.
		return new MyStateSaver();
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	private class MyStateSaver {
		public boolean showSplashScreen = false;
	}
}
