/*
 * Plays one media item, either full screen or above a details panel, and can send the same stream
 * to a Cast receiver. onCreate builds a Content from the intent extras or the saved state, builds
 * the views, and turns the intent data URI into a playlist or video id. QueryYouTubeTask resolves
 * that id to a stream URI in the background. Its onPostExecute passes the URI to setResult, which
 * may start a cast, and then to playVideo. MediaRouter callbacks create the shared Cast client,
 * cast() loads the media on the receiver, and teardown stops it. Side actions file the item into
 * folder tables, share it, or download it and poll until the download finishes, then replay it.
 */
package com.peldedex.android.videos.player;

import static com.peldedex.android.videos.ui.MainActivity.mApiClient;
import static com.peldedex.android.videos.ui.MainActivity.mApplicationStarted;
import static com.peldedex.android.videos.ui.MainActivity.mSelectedDevice;
import static com.peldedex.android.videos.ui.MainActivity.mSessionId;
import static com.peldedex.android.videos.ui.MainActivity.mWaitingForReconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.TuvituHomeFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.DialogUtils;
import com.peldedex.android.videos.util.NanoHTTPDUtil;
import com.peldedex.android.videos.util.PreferencesUtils;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.VideoUtil;
import com.peldedex.android.videos.util.WiFiDisplayHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cast state lives in static fields of MainActivity and is shared by this activity: the client,
 * selected device, session id, started flag and reconnect flag. Those fields stay set when the
 * activity is recreated or finished, so each path that ends a cast goes through teardown.
 */
public class OpenTubePlayerActivity extends AppCompatActivity implements
		MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Static so a server started for one cast outlives the instance that made it. cast() stops any
	 * earlier server before it stores a new one.
	 */
	private static NanoHTTPDUtil nano;
	/**
	 * Dialog theme picked by API level in onCreate. Every AlertDialog builder in this class uses
	 * it, so the dialogs render without an action bar.
	 */
	protected ContextThemeWrapper themedContext;

	protected VideoView mVideoView;
	protected ProgressBar mProgressBar;
	protected TextView mProgressMessage;
	protected LinearLayout mPlayerView;
	protected LinearLayout mDownloadLayout;
	protected ImageView mPreview;

	protected LinearLayout baseLayout;

	/**
	 * Process-wide loader. onCreate configures it before any displayImage call, and the audio
	 * preview paths use it to draw content.getImage().
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * True in landscape or for the "vine" code. setUpViews reads it before doLayout first sets it,
	 * so on creation it is still false there and the detail views are always filled.
	 */
	protected boolean fullscreen = false;
	/**
	 * Default progress and error texts. extractMessages replaces each one whose extra is present,
	 * and the saf lookup in doInBackground may also overwrite mMsgError.
	 */
	protected String mMsgInit = "Initializing";
	protected String mMsgDetect = "Detecting Bandwidth";
	protected String mMsgPlaylist = "Determining Latest Video in Playlist";
	protected String mMsgToken = "Retrieving";
	protected String mMsgLowBand = "Buffering Low-bandwidth Video";
	protected String mMsgHiBand = "Buffering";
	protected String mMsgErrorTitle = "Communications Error";
	protected String mMsgError = "An error occurred during the retrieval of the media.  This could be due to network issues or lack of data.  Please try again later.";
	/**
	 * Written on the background thread in doInBackground. openYouTube and onDestroy read it later
	 * on the UI thread.
	 */
	protected String mVideoId = null;
	protected Uri mVideoIdUri = null;
	protected QueryYouTubeTask mQueryYouTubeTask;
	/**
	 * Resolved stream URI, set through setResult when the query finishes. playVideo calls toString
	 * on it, so it must be non-null there. A non-null value is saved in onSaveInstanceState under
	 * "result".
	 */
	protected Uri pResult = null;

	private boolean mIsVideoReadyToBePlayed = false;

	/**
	 * Wall-clock deadline in milliseconds after which a resumed video stays paused. Long.MAX_VALUE
	 * means that no pause has set a deadline yet.
	 */
	private long mResumeableTime = Long.MAX_VALUE;
	/**
	 * Playback position in milliseconds, captured in onPause and sought to in onResume.
	 */
	private int mVideoPosition = 0;
	/**
	 * Set by onPause or by a restore from saved state. onResume seeks and resumes only when it is
	 * true.
	 */
	private boolean mHasPaused = false;
	private Content content = new Content();
	/**
	 * Loop guard for the polling task that download starts. It is cleared once a finished download
	 * matches the current title.
	 */
	private boolean isDownloading = false;
	/**
	 * Kept so onDestroy can cancel the polling loop.
	 */
	private AsyncTask mDownloadMonitor;

	/**
	 * Mirrors the cast preference, which MyCallback writes to "on" or "off" as routes appear and
	 * disappear. It decides whether the action bar, and with it the route button, stays visible.
	 */
	private boolean hasCast = false;

	private MediaRouteSelector mSelector;
	private MediaRouter mRouter;
	private MediaRouter.Callback mCallback;
	private Typeface playlistface;
	private Typeface playlistface_regular;
	private TextView title_view;
	private RemoteMediaPlayer mRemoteMediaPlayer;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		hasCast = PreferencesUtils.getString(this, R.string.pref_cast, "off")
				.equals("on");
		// getSupportActionBar() returns null when the theme has no action bar. Any exception here
		// is swallowed so that setup continues.
		try {
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			if (!hasCast) {
				getSupportActionBar().hide();
			}
		} catch (Exception e) {
		}

		// image loader with a disk cache
		File cacheDir = new File(getCacheDir(), "imgcachedir");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		// Five low-priority loader threads, a weak memory cache and an unbounded disk cache in the
		// folder above. LIFO order loads the most recently requested image first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(5).threadPriority(Thread.MIN_PRIORITY)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		imageLoader.init(config);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			themedContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			themedContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Light_NoTitleBar);
		}

		String id;
		String code;
		String type;

		String title;
		String desc;
		String link;
		String author;
		String image;
		String other;
		String status;
		int local;
		Bitmap img;
		// A fresh launch reads the intent extras. A recreation reads the bundle, whose keys match
		// the ones onSaveInstanceState writes.
		if (pSavedInstanceState == null) {
			id = getIntent().getStringExtra("id");
			code = getIntent().getStringExtra("code");
			type = getIntent().getStringExtra("type");
			title = getIntent().getStringExtra("title");
			desc = getIntent().getStringExtra("desc");
			link = getIntent().getStringExtra("link");
			author = getIntent().getStringExtra("author");
			image = getIntent().getStringExtra("image");
			getIntent().getStringExtra("views");
			other = getIntent().getStringExtra("other");
			status = getIntent().getStringExtra("status");
			// Defaults to 0. The value 1 hides the download button in setUpViews.
			local = getIntent().getIntExtra("local", 0);
			img = getIntent().getParcelableExtra("bitmap");
		} else {
			id = pSavedInstanceState.getString("id");
			code = pSavedInstanceState.getString("code");
			type = pSavedInstanceState.getString("type");
			title = pSavedInstanceState.getString("title");
			desc = pSavedInstanceState.getString("desc");
			link = pSavedInstanceState.getString("link");
			author = pSavedInstanceState.getString("author");
			image = pSavedInstanceState.getString("image");
			pSavedInstanceState.getString("views");
			other = pSavedInstanceState.getString("other");
			status = pSavedInstanceState.getString("status");
			local = pSavedInstanceState.getInt("local");
			img = pSavedInstanceState.getParcelable("bitmap");
		}

		content = new Content();
		content.contentId = id;
		content.setCode(code);
		content.contentType = type;
		content.setTitle(title);
		content.setDescription(desc);
		content.setLink(link);
		content.setImage(image);
		content.setOther(other);
		content.setAttribute2(author);
		content.setStatus(status);
		content.setThumbnail(img);
		content.downloadStatus = local;

		// This order is required: setUpViews assigns mPlayerView and baseLayout, and doLayout
		// immediately reads them.
		setUpViews(content);
		doLayout();

		// After recreation the video is suspended and marked paused, so onResume seeks back to the
		// saved position.
		if (pSavedInstanceState != null) {
			mVideoPosition = pSavedInstanceState.getInt("video-position", 0);
			mResumeableTime = pSavedInstanceState.getLong("resumeable-timeout",
					Long.MAX_VALUE);
			mVideoView.suspend();
			mHasPaused = true;
		}

		// Keeps the display awake during playback. onPause and onDestroy clear the flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The spinner stays in front until onPrepared, the audio path or the cast path hides it.
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressMessage.setText("");

		// On this path the stream URI is resolved from the intent data. The else branch replays an
		// already known URI.
		if (pResult == null) {
			extractMessages();
			mProgressMessage.setText(mMsgInit);

			mVideoIdUri = getIntent().getData();
			if (mVideoIdUri == null) {
				Log.i(this.getClass().getSimpleName(),
						"No ID was specified in the intent.  Closing activity.");
				finish();
				return;
			}

			String lVideoSchemeStr = mVideoIdUri.getScheme();
			String lVideoIdStr = mVideoIdUri.getEncodedSchemeSpecificPart();

			if (lVideoIdStr == null) {
				Log.i(this.getClass().getSimpleName(),
						"No ID was specified in the intent.  Closing activity.");
				finish();
				return;
			}

			if (lVideoIdStr.startsWith("//")) {
				if (lVideoIdStr.length() > 2) {
					lVideoIdStr = lVideoIdStr.substring(2);
				} else {
					Log.i(this.getClass().getSimpleName(),
							"No ID was specified in the intent.  Closing activity.");
					finish();
					return;
				}
			}

			YouTubeId lYouTubeId = null;
			if (lVideoSchemeStr != null
					&& lVideoSchemeStr.equalsIgnoreCase("ytpl")) {
				lYouTubeId = new PlaylistId(lVideoIdStr);
			} else if (lVideoSchemeStr != null
					&& (lVideoSchemeStr.equalsIgnoreCase("ytv") || lVideoSchemeStr
					.equalsIgnoreCase("saf"))) {
				lYouTubeId = new VideoId(lVideoIdStr);
			} else if (mVideoIdUri.toString().contains("/")) {
				lYouTubeId = new VideoId(mVideoIdUri.toString());
			}

			if (lYouTubeId == null) {
				Log.i(this.getClass().getSimpleName(),
						"Unable to extract ID from the intent.  Closing activity.");
				finish();
				return;
			}

			// The task gets this activity as its context, and determineQuality casts it back to
			// Activity to read the display metrics.
			mQueryYouTubeTask = new QueryYouTubeTask(this);
			// Where Android.isAPI allows, the task runs on the thread pool. Otherwise it would
			// queue behind other AsyncTasks on the serial default executor.
			if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
				mQueryYouTubeTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, lYouTubeId);

			} else {
				mQueryYouTubeTask.execute(lYouTubeId);
			}
		} else {
			// Restart
			playVideo(false);
		}

		// cast
		mRouter = MediaRouter.getInstance(getApplicationContext());
		// The selector lists three control categories: live video, Cast for this app's receiver
		// id, and remote playback. onStart and onResume register the callback against it, and the
		// route button receives it in onCreateOptionsMenu.
		mSelector = new MediaRouteSelector.Builder()
				// These are the framework-supported intents
				.addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
				.addControlCategory(
						CastMediaControlIntent
								.categoryForCast(getString(R.string.app_id)))
				.addControlCategory(
						MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
		// The callback is only created here. onStart and onResume register it, and onStop or a
		// finishing onPause unregister it.
		mCallback = new MyCallback();
		initRemoteMedia();
	}

	/**
	 * Builds a new remote player each time it is called. cast() calls it again after teardown has
	 * nulled the field.
	 */
	private void initRemoteMedia() {
		mRemoteMediaPlayer = new RemoteMediaPlayer();
		mRemoteMediaPlayer
				.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
					@Override
					public void onStatusUpdated() {
						// teardown can null the field between status updates, so it is checked on
						// each callback.
						if (mRemoteMediaPlayer != null) {
							MediaStatus mediaStatus = mRemoteMediaPlayer
									.getMediaStatus();
							if (mediaStatus != null) {
								// An idle receiver tears the session down, for example when remote
								// playback ends or stops. Errors from teardown are only logged.
								boolean isIdle = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE;
								if (isIdle) {
									try {
										teardown();
									} catch (Exception e) {
										Log.e("OpenTubePlayerActivity",
												e.toString());
									}
								}
							}
						}
					}
				});

		mRemoteMediaPlayer
				.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
					@Override
					public void onMetadataUpdated() {
					}
				});
	}

	/**
	 * Populate the various text messages from the values provided in the invoke
	 * intent.
	 */
	private void extractMessages() {
		// Each extra overrides its default only when present. A missing extra returns null and
		// leaves the built-in text in place.
		Intent lInvokingIntent = getIntent();
		String lMsgInit = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.init");
		if (lMsgInit != null) {
			mMsgInit = lMsgInit;
		}

		String lMsgDetect = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.detect");
		if (lMsgDetect != null) {
			mMsgDetect = lMsgDetect;
		}

		String lMsgPlaylist = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.playlist");
		if (lMsgPlaylist != null) {
			mMsgPlaylist = lMsgPlaylist;
		}

		String lMsgToken = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.token");
		if (lMsgToken != null) {
			mMsgToken = lMsgToken;
		}

		String lMsgLoBand = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.loband");
		if (lMsgLoBand != null) {
			mMsgLowBand = lMsgLoBand;
		}

		String lMsgHiBand = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.hiband");
		if (lMsgHiBand != null) {
			mMsgHiBand = lMsgHiBand;
		}

		String lMsgErrTitle = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.error.title");
		if (lMsgErrTitle != null) {
			mMsgErrorTitle = lMsgErrTitle;
		}

		String lMsgErrMsg = lInvokingIntent
				.getStringExtra("com.keyes.videos.msg.error.msg");
		if (lMsgErrMsg != null) {
			mMsgError = lMsgErrMsg;
		}
	}

	/**
	 * Called from onCreate after setUpViews and from onConfigurationChanged. In landscape, or for
	 * "vine", the player fills the window and the details are hidden. Otherwise the player and
	 * details share the height 1:2, so a 900 px column gives the player about 300 px and the
	 * details about 600 px.
	 */
	public void doLayout() {
		if (!hasCast) {
			getSupportActionBar().hide();
		}

		LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) mPlayerView
				.getLayoutParams();
		// Recomputed here, so whatever value the caller set beforehand is replaced.
		// content.getCode() must be non-null.
		fullscreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| content.getCode().equals("vine");

		View baseView = this.findViewById(R.id.layout_details);
		if (fullscreen) {
			// hide status bar
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			viewParams.width = LayoutParams.MATCH_PARENT;
			viewParams.height = LayoutParams.MATCH_PARENT;

			if (baseView != null) {
				baseView.setVisibility(View.GONE);
			}
		} else {
			// show status bar
			if (baseView != null) {
				// The fullscreen flag is cleared only when the details view exists in the current
				// layout.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				baseView.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams baseParams = (LinearLayout.LayoutParams) baseView
						.getLayoutParams();

				viewParams.width = LayoutParams.MATCH_PARENT;
				// A zero height with a weight lets the LinearLayout split the space by weight
				// instead of by measured size.
				viewParams.height = 0;
				viewParams.weight = 1;

				baseParams.width = LayoutParams.MATCH_PARENT;
				baseParams.height = 0;
				baseParams.weight = 2;

				baseLayout.setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	/**
	 * Inflates the layout, fills the detail widgets when not fullscreen, and then builds the
	 * player area in code. The player area is a black RelativeLayout holding the video, preview
	 * image, download overlay, spinner and message. Children added later draw on top of earlier
	 * ones.
	 */
	private void setUpViews(Content content) {
		setContentView(R.layout.opentube_activity_fullscreen);

		// setTitle, which onStart calls, also needs these typefaces, so they must be loaded here
		// first.
		playlistface = Typeface.createFromAsset(getAssets(),
				"res/fonts/roboto/RobotoCondensed-Light.ttf");
		playlistface_regular = Typeface.createFromAsset(getAssets(),
				"res/fonts/roboto/RobotoCondensed-Regular.ttf");

		if (!fullscreen) {
			TextView tv = (TextView) findViewById(R.id.text_title);
			if (tv != null) {
				tv.setText(content.getTitle());
				tv.setTypeface(playlistface);
			}

			TextView vv = (TextView) findViewById(R.id.text_views);
			if (vv != null) {
				try {
					// Groups digits with commas, so "1234567" becomes "1,234,567 views". A
					// non-numeric count throws, and the text keeps its layout default.
					String others = new DecimalFormat("###,###,###,###,###")
							.format(Long.parseLong(content.getOther())) + " views";
					vv.setText(others);
				} catch (Exception e) {
				}
				vv.setTypeface(playlistface);
			}

			TextView av = (TextView) findViewById(R.id.text_author);
			// The author row becomes visible only when the author text is non-empty. Otherwise it
			// keeps its layout visibility.
			if (av != null && !content.getAttribute2().isEmpty()) {
				av.setText(content.getAttribute2());
				av.setTypeface(playlistface);
				av.setVisibility(View.VISIBLE);
			}

			View ad = findViewById(R.id.button_add);
			if (ad != null) {
				ad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							add(OpenTubePlayerActivity.this, v, content);
						} catch (Exception e) {
							Log.e(OpenTubePlayerActivity.this.getClass().getSimpleName(), e.getMessage(), e);
						}
					}
				});
			}

			View share = findViewById(R.id.button_share);
			if (share != null) {
				share.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							sharePopup(content);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

			View dwv = findViewById(R.id.button_download);
			if (dwv != null) {
				// The button is hidden when TubeUtil rules out downloading for this code, or when
				// the item is already local (downloadStatus 1).
				if (!TubeUtil.canDownloadinPlayer(content.getCode())) {
					dwv.setVisibility(View.GONE);
				} else {
					if (content.downloadStatus == 1) {
						dwv.setVisibility(View.GONE);
					} else {
						dwv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									showDownloadDialog(OpenTubePlayerActivity.this, content);
								} catch (Exception e) {
									Log.e(OpenTubePlayerActivity.this.getClass().getSimpleName(), e.getMessage(), e);
								}
							}
						});
					}
				}
			}

			RatingBar sv = (RatingBar) findViewById(R.id.rating_score);
			if (sv != null) {
				// The status string is the score. For example, "4.5" shows four and a half of five
				// stars. An empty or unparsable status hides the bar.
				if (content.getStatus().isEmpty()) {
					sv.setVisibility(View.GONE);
				} else {
					try {
						sv.setRating(Float.parseFloat(content.getStatus()));
						sv.setNumStars(5);
					} catch (Exception e) {
						sv.setVisibility(View.GONE);
					}
				}

				// consume touches so the rating stays read-only
				sv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
						}
						return true;
					}
				});
			}

			TextView dv = (TextView) findViewById(R.id.text_details);
			if (dv != null) {
				dv.setText(content.getDescription());
				dv.setTypeface(playlistface);

				// Returns the whole match, so the link is the scheme followed by the matched text.
				// For example, "@bob" becomes the Twitter scheme plus "@bob", and "#tag" becomes
				// the search scheme plus "#tag".
				Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
					public final String transformUrl(final Matcher match,
													 String url) {
						return match.group();
					}
				};

				// Linkify mentions
				Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
				String mentionScheme = "http://www.twitter.com/";
				Linkify.addLinks(dv, mentionPattern, mentionScheme, null,
						mentionFilter);

				// Linkify hashtags
				Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
				String hashtagScheme = "http://www.twitter.com/search/";
				Linkify.addLinks(dv, hashtagPattern, hashtagScheme, null,
						mentionFilter);

				// Linkify all http links
				Pattern urlPattern = Patterns.WEB_URL;
				// Linkify puts this custom scheme in front of each matched web address that does
				// not already start with it. A tap therefore sends a VIEW intent with that scheme
				// instead of a plain web link.
				String urlScheme = "com.peldedex.android.video.http://";
				Linkify.addLinks(dv, urlPattern, urlScheme, null, mentionFilter);

				dv.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		// From here the setup runs whether or not the view is fullscreen. doLayout and the
		// playback code depend on these fields.
		baseLayout = (LinearLayout) findViewById(R.id.layout_base);
		mPlayerView = (LinearLayout) findViewById(R.id.player);
		// Replaces the XML id, so later lookups of the player container have to go through this
		// field.
		mPlayerView.setId(1);

		// Create main relative layout
		RelativeLayout lRelLayout = new RelativeLayout(this);
		// The numeric ids 2 to 5 identify the views built in code. The progress message's BELOW
		// rule refers to one of them.
		lRelLayout.setId(2);
		lRelLayout.setGravity(Gravity.CENTER);
		lRelLayout.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams lRelLayoutParms = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lRelLayout.setLayoutParams(lRelLayoutParms);
		mPlayerView.addView(lRelLayout);

		// Create video view
		mVideoView = new VideoView(this);
		mVideoView.setId(3);
		RelativeLayout.LayoutParams lVidViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lVidViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoView.setLayoutParams(lVidViewLayoutParams);
		lRelLayout.addView(mVideoView);

		// The preview stays hidden until the media is judged to be audio, either by path in
		// playVideo or by mime type in CheckMimeTask.
		mPreview = new ImageView(this);
		LinearLayout.LayoutParams lPreviewParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mPreview.setLayoutParams(lPreviewParams);
		mPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mPreview.setAdjustViewBounds(true);
		if (content.getThumbnail(null) != null) {
			mPreview.setImageBitmap(content.getThumbnail(null));
		}
		mPreview.setVisibility(View.GONE);
		lRelLayout.addView(mPreview);

		// The download overlay is hidden until the error listener shows it for "video" items it
		// cannot play.
		mDownloadLayout = new LinearLayout(this);
		mDownloadLayout.setVisibility(View.GONE);
		mDownloadLayout.setBackgroundResource(R.drawable.download_background);
		RelativeLayout.LayoutParams lDownloadLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lDownloadLayoutParams
				.addRule(RelativeLayout.CENTER_IN_PARENT);
		mDownloadLayout.setLayoutParams(lDownloadLayoutParams);

		Button lDownloadButton = new Button(this);
		lDownloadButton.setText("DOWNLOAD");
		lDownloadButton.setTextColor(getResources().getColor(R.color.red));
		lDownloadButton.setMinWidth(0);
		lDownloadButton.setMinHeight(0);
		if (Android.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
			lDownloadButton.setBackground(null);
		} else {
			lDownloadButton.setBackgroundDrawable(null);
		}
		lDownloadButton.setTypeface(playlistface);
		mDownloadLayout.addView(lDownloadButton);
		lDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A "video" item with a non-empty "other" value first asks for confirmation.
					// Every other item starts downloading at once.
					if (content.getCode().equalsIgnoreCase("video")
							&& !content.getOther().isEmpty()) {
						showDownloadDialog(OpenTubePlayerActivity.this, content);
					} else {
						download(content);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		lRelLayout.addView(mDownloadLayout);

		// Create progress bar and add to relative layout
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setEnabled(true);
		mProgressBar.setId(4);
		RelativeLayout.LayoutParams lProgressBarLayoutParms = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lProgressBarLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(lProgressBarLayoutParms);
		lRelLayout.addView(mProgressBar);

		// Create progress message and add to relative layout
		mProgressMessage = new TextView(this);
		mProgressMessage.setId(5);
		RelativeLayout.LayoutParams lProgressMsgLayoutParms = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lProgressMsgLayoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The 4 must match the ID given to mProgressBar above, or the message loses its anchor
		// under the spinner.
		lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 4);
		mProgressMessage.setLayoutParams(lProgressMsgLayoutParms);
		mProgressMessage.setTextColor(Color.LTGRAY); // light gray
		mProgressMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mProgressMessage.setText("...");
		lRelLayout.addView(mProgressMessage);
	}

	/**
	 * Writes the same keys that onCreate reads on recreation, plus the position and the pause
	 * deadline.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pResult != null) {
			outState.putString("result", pResult.toString());
		}

		if (content != null) {
			outState.putString("id", content.contentId);
			outState.putString("code", content.getCode());
			outState.putString("type", content.contentType);
			outState.putString("title", content.getTitle());
			outState.putString("desc", content.getDescription());
			outState.putString("link", content.getLink());
			outState.putString("author", content.getAttribute2());
			outState.putString("image", content.getImage());
			outState.putString("other", content.getOther());
			outState.putString("status", content.getStatus());
			outState.putInt("local", content.downloadStatus);
			outState.putParcelable("bitmap", content.getThumbnail(null));
		}

		outState.putInt("video-position", mVideoPosition);
		outState.putLong("resumeable-timeout", mResumeableTime);
	}

	/**
	 * After a pause, seeks back and resumes the video. If more than ten minutes have passed since
	 * the pause, it pauses again: paused at 12:00:00 with a deadline of 12:10:00, a return at
	 * 12:15 leaves the video paused. It then calls teardown, so coming back to this screen ends
	 * any running cast session.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mHasPaused) {
			mVideoView.seekTo(mVideoPosition);
			mVideoView.resume();

			if (System.currentTimeMillis() > mResumeableTime) {
				mVideoView.pause();
			}
		}

		mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
		teardown();
	}

	@Override
	protected void onPause() {
		// While the activity is only pausing, the route callback stays registered until onStop
		// removes it.
		if (isFinishing()) {
			mRouter.removeCallback(mCallback);
		}
		super.onPause();

		mHasPaused = true;
		mVideoPosition = mVideoView.getCurrentPosition();
		mVideoView.suspend();
		// 10 * 60 * 1000 = 600000 ms, so the saved position resumes playing only within ten
		// minutes of the pause.
		mResumeableTime = System.currentTimeMillis() + 10 * 60 * 1000;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Releases the query task, the video and the download poller. Once mVideoView is null, the
	 * later callbacks that check it skip their view work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		YouTubeUtility.markVideoAsViewed(this, mVideoId);

		if (mQueryYouTubeTask != null) {
			// cancel(true) makes the isCancelled checks in doInBackground return early between
			// network steps.
			mQueryYouTubeTask.cancel(true);
		}

		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}

		if (mDownloadMonitor != null) {
			mDownloadMonitor.cancel(true);
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mIsVideoReadyToBePlayed = false;
		mQueryYouTubeTask = null;
		mVideoView = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The views are kept and only the layout is reapplied. doLayout recomputes fullscreen
		// itself and also forces it for "vine".
		super.onConfigurationChanged(newConfig);

		fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		doLayout();
	}

	/**
	 * Update the user with the current state of the process.
	 *
	 * @param pProgressMsg The progress message that should be displayed to the
	 *                     user.
	 */
	public void updateProgress(String pProgressMsg) {
		// Called from onProgressUpdate on the UI thread. A failure here is only logged.
		try {
			mProgressMessage.setText(pProgressMsg);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),
					"Error updating video status!", e);
		}
	}

	/**
	 * Store the result of the operation for later reference.
	 *
	 * @param pResult The result of the operation in the form of a uri.
	 */
	public void setResult(Uri pResult) {
		// Stores the URI, even when it is null. With a Cast client and device present, an
		// unconnected client gets callbacks carrying this URI and starts connecting, and
		// onConnected then casts. A connected client casts at once. Activity's setResult(int,
		// Intent) is a separate overload.
		this.pResult = pResult;
		if (mApiClient != null && mSelectedDevice != null) {
			if (!mApiClient.isConnected()) {
				mApiClient.registerConnectionCallbacks(new ConnectionCallbacks(
						pResult));
				mApiClient.connect();
			} else {
				mProgressBar.setVisibility(View.GONE);
				cast();
			}
		}
	}

	/**
	 * Launch the VideoView to play the media.
	 */
	public void playVideo(final boolean isCancelled) {
		// pResult must be non-null. With isCancelled true, only the URI is set and no listeners
		// are attached.
		Log.d(this.getClass().getSimpleName(), pResult.toString());
		mVideoView.setVideoURI(pResult);

		if (!isCancelled) {
			// Finishes the activity when local playback completes.
			mVideoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer pMp) {
							if (!isCancelled) {
								finish();
							}
						}
					});

			if (!isCancelled) {
				mIsVideoReadyToBePlayed = false;
				// Showing the controls also shows the action bar, which holds the route button,
				// when casting is available. Hiding them hides the bar and, on newer APIs, the
				// navigation and status bars.
				MediaController lMediaController = new MediaController(this) {
					@Override
					public void show() {
						super.show();
						if (hasCast) {
							getSupportActionBar().show();
						}
					}

					@Override
					public void hide() {
						super.hide();
						if (!hasCast) {
							getSupportActionBar().hide();
						}
						if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB) && mVideoView != null) {
							mVideoView
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_FULLSCREEN);
						}
					}
				};
				mVideoView.setMediaController(lMediaController);
				mVideoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							// Preparation ends the loading state: the spinner and message are
							// hidden, the controls appear, and buffering callbacks go to
							// onBufferingUpdate.
							@Override
							public void onPrepared(MediaPlayer pMp) {
								if (!isCancelled) {
									mProgressBar.setVisibility(View.GONE);
									mProgressMessage.setVisibility(View.GONE);
									lMediaController.show();
									mIsVideoReadyToBePlayed = true;
									pMp.setOnBufferingUpdateListener(OpenTubePlayerActivity.this);
									pMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
								}
							}
						});
				mVideoView.requestFocus();
				// VideoView starts playback once preparation completes.
				mVideoView.start();

				// For a remote URL, the mime type is fetched off the UI thread. A local path is
				// checked for audio directly, and audio shows the preview image in place of the
				// empty video surface.
				if (StringUtil.isURL(pResult.toString())) {
					CheckMimeTask lCheckMimeTask = new CheckMimeTask();
					if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
						lCheckMimeTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								pResult.toString());
					} else {
						lCheckMimeTask.execute(pResult.toString());
					}
				} else if (Utils.isAudio(pResult.toString())) {
					mProgressBar.setVisibility(View.GONE);
					mProgressMessage.setVisibility(View.GONE);
					// Show preview image
					mPreview.setVisibility(View.VISIBLE);
					imageLoader.displayImage(content.getImage(), mPreview);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// setTitle rebuilds the custom action bar view. The route callback requests discovery, and
		// updateSelectedRoute refreshes the route chosen for the selector.
		setTitle(getString(R.string.app_name));
		mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		mRouter.updateSelectedRoute(mSelector);

		AnalyticsUtils.sendScreenViews(this, "play/" + content.getTitle());
		AnalyticsUtils.sendEvent(this, content.getCode(), "play",
				content.getTitle());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the addCallback calls in onStart and onResume.
		mRouter.removeCallback(mCallback);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// A new action bar view is inflated on each call. It uses playlistface_regular, which
		// setUpViews loads.
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_logo,
				null);
		title_view = (TextView) v.findViewById(R.id.text_title);
		title_view.setTypeface(playlistface_regular);
		title_view.setText(title);
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.opentube, menu);
		MenuItem mediaRouteMenuItem = menu
				.findItem(R.id.media_route_menu_item);
		// Java assert statements do nothing unless assertions are enabled, so the explicit null
		// check below is what actually guards the provider.
		assert mediaRouteMenuItem != null;
		MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat
				.getActionProvider(mediaRouteMenuItem);
		assert mediaRouteActionProvider != null;

		MenuItem wifiDisplaySettingsMenuItem = menu
				.findItem(R.id.wifi_display_settings_menu_item);
		assert wifiDisplaySettingsMenuItem != null;
		wifiDisplaySettingsMenuItem.setIntent(WiFiDisplayHelper
				.getWiFiDisplaySettingsIntent(this));
		// The Wi-Fi display entry gets its settings intent but stays hidden.
		wifiDisplaySettingsMenuItem.setVisible(false);

		if (mediaRouteActionProvider != null)
			mediaRouteActionProvider.setRouteSelector(mSelector);
		return true;
	}

	/**
	 * Follows cast routes. Route availability toggles the cast preference and the action bar.
	 * Selecting a route builds and connects the shared Cast client, and unselecting one tears the
	 * session down.
	 */
	private final class MyCallback extends MediaRouter.Callback {

		public MyCallback() {
		}

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
			if (router.isRouteAvailable(mSelector,
					MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
				// The stored "on" value also makes the next onCreate keep the action bar visible.
				PreferencesUtils.setString(OpenTubePlayerActivity.this,
						R.string.pref_cast, "on");
				getSupportActionBar().show();
			}
		}

		@Override
		public void onRouteRemoved(MediaRouter router,
								   MediaRouter.RouteInfo info) {
			if (!router.isRouteAvailable(mSelector,
					MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
				PreferencesUtils.setString(OpenTubePlayerActivity.this,
						R.string.pref_cast, "off");
				getSupportActionBar().hide();
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router,
									MediaRouter.RouteInfo info) {
			// The device comes from the route extras. A route without one, such as a non-Cast
			// route, leaves the client untouched.
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			if (mSelectedDevice != null) {
				Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
						.builder(mSelectedDevice, mCastClientListener);

				// The callbacks capture pResult as it is now. If the URI is not resolved yet,
				// onConnected does not cast, and setResult later finds the connected client and
				// casts then.
				mApiClient = new GoogleApiClient.Builder(
						OpenTubePlayerActivity.this)
						.addApi(Cast.API, apiOptionsBuilder.build())
						.addConnectionCallbacks(new ConnectionCallbacks(pResult))
						.addOnConnectionFailedListener(
								new ConnectionFailedListener()).build();
				mApiClient.connect();
			}
		}

		@Override
		public void onRouteUnselected(MediaRouter router,
									  MediaRouter.RouteInfo info) {
			// Stops the session before the device is forgotten. teardown itself never clears
			// mSelectedDevice.
			teardown();
			mSelectedDevice = null;
		}
	}

	/**
	 * Reports receiver status and volume to the log. A disconnect from the receiver app runs
	 * teardown.
	 */
	Cast.Listener mCastClientListener = new Cast.Listener() {
		@Override
		public void onApplicationStatusChanged() {
			if (mApiClient != null) {
				try {
					Log.d("OpenTubePlayerActivity",
							"onApplicationStatusChanged: "
									+ Cast.CastApi.getApplicationStatus(mApiClient));
				} catch (Exception e) {
					Log.e("OpenTubePlayerActivity", e.toString());
				}
			}
		}

		@Override
		public void onVolumeChanged() {
			if (mApiClient != null) {
				Log.d("OpenTubePlayerActivity", "onVolumeChanged: "
						+ Cast.CastApi.getVolume(mApiClient));
			}
		}

		@Override
		public void onApplicationDisconnected(int errorCode) {
			teardown();
		}
	};

	/**
	 * Registered in onPrepared. The percentages it receives are not used.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

	}

	/**
	 * An asynchronous operation for determining the mime type
	 */
	private class CheckMimeTask extends AsyncTask<String, ProgressUpdateInfo, String> {
		/**
		 * Returns null when the mime lookup throws. onPostExecute shows the preview only when
		 * Utils.isAudio accepts the result.
		 */
		public CheckMimeTask() {
		}

		@Override
		protected String doInBackground(String... objects) {
			String mime = null;
			try {
				mime = Utils.getMimeType(objects[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mime;
		}

		@Override
		protected void onPostExecute(String pResult) {
			super.onPostExecute(pResult);
			if (Utils.isAudio(pResult)) {
				mProgressBar.setVisibility(View.GONE);
				mProgressMessage.setVisibility(View.GONE);
				// Show preview image
				mPreview.setVisibility(View.VISIBLE);
				imageLoader.displayImage(content.getImage(), mPreview);
			}
		}
	}

	/**
	 * An asynchronous operation for querying the YouTube APIs to retrieve
	 * information about the video stream required for playback.
	 */
	private class QueryYouTubeTask extends
			AsyncTask<YouTubeId, ProgressUpdateInfo, Uri> {
		/**
		 * Track whether the error has already been shown.
		 */
		private boolean mShowedError = false;
		/**
		 * Passed to determineQuality, which needs it to be an Activity.
		 */
		private Context context;

		public QueryYouTubeTask(Context context) {
			this.context = context;
		}

		/**
		 * Query the YouTube APIs to get the video stream URL in a background
		 * thread.
		 *
		 * @param pParams First parameter is the video ID to retrieve.
		 * @return The URL to the video stream or null if an error occurred.
		 */
		@Override
		protected Uri doInBackground(YouTubeId... pParams) {
			// Starts from the density-based quality code, which the network check below can
			// replace. It then resolves the id (the latest video for a playlist, the id itself for
			// a video) and builds the stream address from the URI scheme. Ids containing "/" are
			// used as the address unchanged.
			String lUriStr = null;
			String lYouTubeFmtQuality = determineQuality(context);

			String lYouTubeVideoId = null;
			if (!isCancelled()) {
				try {
					WifiManager lWifiManager = ((WifiManager) OpenTubePlayerActivity.this
							.getSystemService(Context.WIFI_SERVICE));
					TelephonyManager lTelephonyManager = ((TelephonyManager) OpenTubePlayerActivity.this
							.getSystemService(Context.TELEPHONY_SERVICE));

					// Low quality "17" is forced only when Wi-Fi is disabled or not connected and
					// mobile data is connected over EDGE or GPRS. Any exception here is only
					// logged, so the density-based quality from determineQuality stays.
					if (((!lWifiManager.isWifiEnabled()
							|| lWifiManager.getConnectionInfo() == null || lWifiManager
							.getConnectionInfo().getIpAddress() == 0) && (lTelephonyManager
							.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE || lTelephonyManager
							.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS))
							&& lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
						lYouTubeFmtQuality = "17";
					}
				} catch (Exception e) {
					Log.e(OpenTubePlayerActivity.class.getSimpleName(),
							e.getMessage(), e);
				}

				try {
					// If this is a playlist then first query to find the latest
					// video in the playlist
					if (pParams[0] instanceof PlaylistId) {
						publishProgress(new ProgressUpdateInfo(mMsgPlaylist));
						lYouTubeVideoId = YouTubeUtility
								.queryLatestPlaylistVideo((PlaylistId) pParams[0]);
					} else if (pParams[0] instanceof VideoId) {
						lYouTubeVideoId = pParams[0].getId();
					}
					// Written on the worker thread. openYouTube and onDestroy read it later on the
					// UI thread.
					mVideoId = lYouTubeVideoId;
					Log.d(OpenTubePlayerActivity.this.getClass()
							.getSimpleName(), "mVideoId:" + mVideoId);

					// Now query and extract the URL to the video stream.
					publishProgress(new ProgressUpdateInfo(mMsgToken));

					// Checked again between the network steps, so a cancel from onDestroy stops
					// further queries.
					if (isCancelled()) {
						return null;
					}

					// A null id throws here. The catch below turns that into a null result, which
					// onPostExecute reports.
					if (!mVideoId.contains("/")) {
						if (mVideoIdUri != null && mVideoIdUri.getScheme()
								.equalsIgnoreCase("ytv")) {
							// For "ytv", the address is computed from the quality code and the id.
							lUriStr = YouTubeUtility.calculateYouTubeUrl(
									lYouTubeFmtQuality, true, lYouTubeVideoId);
						} else if (mVideoIdUri != null
								&& mVideoIdUri.getScheme()
								.equalsIgnoreCase("saf")) {
							// For "saf", TubeUtil looks the id up. When the returned link is empty
							// or not a URL, the returned title becomes the error text shown later.
							Content co = TubeUtil.getTubeURL(
									OpenTubePlayerActivity.this,
									lYouTubeVideoId, false);
							lUriStr = co.getLink();
							if (lUriStr == null || lUriStr.length() == 0
									|| !StringUtil.isURL(lUriStr)) {
								mMsgError = co.getTitle();
							}
						}
					} else {
						lUriStr = mVideoId;
					}

					if (isCancelled()) {
						return null;
					}

					// Update the progress information
					if (lYouTubeFmtQuality.equals("17")) {
						publishProgress(new ProgressUpdateInfo(mMsgLowBand));
					} else {
						publishProgress(new ProgressUpdateInfo(mMsgHiBand));
					}
				} catch (Exception e) {
					Log.e(OpenTubePlayerActivity.this.getClass()
							.getSimpleName(),
							"Error occurred while retrieving information.", e);
					lUriStr = null;
				}
			} else {
				lUriStr = null;
			}

			// Null tells onPostExecute that resolving failed.
			return lUriStr != null ? Uri.parse(lUriStr) : null;
		}

		/**
		 * Set up error handling and start the playback.
		 *
		 * @param pResult The result of the async operation.  If this is
		 *                null, then an error occurred.
		 */
		@Override
		protected void onPostExecute(final Uri pResult) {
			// setResult runs first, so pResult is stored and a connected cast can start even when
			// the result is null or the task was cancelled.
			super.onPostExecute(pResult);
			setResult(pResult);
			try {
				if (!isCancelled()) {
					// Check for an error occurring
					if (pResult == null) {
						Log.e(OpenTubePlayerActivity.this.getClass()
								.getSimpleName(), "Invalid NULL Url.");
						// With no URI, YouTube items are handed to the YouTube app and this
						// activity closes. Other items get the error alert.
						if (content.getCode().equalsIgnoreCase("youtube")) {
							openYouTube();
							finish();
						} else {
							showErrorAlert();
						}
						return;
					}
					// Registered before playVideo so that errors from the first prepare reach it.
					// A "video" item whose error text lacks "Can't play" swaps the player for the
					// download overlay.
					mVideoView
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer mp,
													   int what, int extra) {
									// YouTube media goes to the YouTube app,
									// other videos offer a download, the rest
									// get an error alert.
									if (content.getCode().equalsIgnoreCase(
											"youtube")) {
										openYouTube();
										finish();
									} else if (!mShowedError) {
										Log.e(OpenTubePlayerActivity.this
														.getClass()
														.getSimpleName(),
												mMsgError);
										if (content.getCode().equals("video")
												&& mMsgError != null
												&& !mMsgError
												.contains("Can't play")) {
											mVideoView.setVisibility(View.GONE);
											mProgressBar
													.setVisibility(View.GONE);
											mProgressMessage
													.setVisibility(View.GONE);
											mDownloadLayout
													.setVisibility(View.VISIBLE);
										} else {
											showErrorAlert();
										}
									}
									// Return true to prevent the completion
									// being invoked
									return true;
								}
							});

					// Kick off the playback
					playVideo(isCancelled());
				}
			} catch (Exception e) {
				// Any failure while wiring up playback sends YouTube items to the app or shows the
				// alert, and then closes this activity.
				Log.e(OpenTubePlayerActivity.this.getClass().getSimpleName(),
						"Error playing media!", e);
				if (content.getCode().equalsIgnoreCase("youtube")) {
					openYouTube();
				} else if (!mShowedError) {
					showErrorAlert();
				}
				finish();
			}
		}

		/**
		 * Show the error alert.
		 */
		private void showErrorAlert() {
			// pResult here is the activity's field, which setResult stored. If it is a URL,
			// another app gets a chance to play it. Otherwise a dialog that cannot be cancelled is
			// shown, and its OK button closes the activity.
			if (pResult != null && StringUtil.isURL(pResult.toString())) {
				Intent intent = new Intent(Intent.ACTION_VIEW, pResult);
				startActivity(intent);
				finish();
			} else {
				try {
					AlertDialog.Builder lBuilder = new AlertDialog.Builder(
							themedContext);
					lBuilder.setTitle(mMsgErrorTitle);
					lBuilder.setCancelable(false);
					lBuilder.setMessage(mMsgError);
					lBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface pDialog,
													int pWhich) {
									finish();
								}
							});

					AlertDialog lDialog = lBuilder.create();
					lDialog.show();
					DialogUtils.setDialogTitleDivider(OpenTubePlayerActivity.this, lDialog, true);
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(),
							"Problem showing error dialog.", e);
				}
			}
		}

		/**
		 * Update the progress of the operation on the UI thread.
		 *
		 * @param pValues The updated progress information.
		 */
		@Override
		protected void onProgressUpdate(ProgressUpdateInfo... pValues) {
			super.onProgressUpdate(pValues);
			// Only the first progress value is shown.
			updateProgress(pValues[0].mMsg);
		}
	}

	/**
	 * This is used to report progress information back to the UI thread from
	 * background threads of execution.
	 */
	private class ProgressUpdateInfo {
		/**
		 * The message that should be reported.
		 */
		public String mMsg;

		/**
		 * Instantiate the progress update information instance.
		 *
		 * @param pMsg The message.
		 */
		public ProgressUpdateInfo(String pMsg) {
			mMsg = pMsg;
		}
	}

	/**
	 * Hands the id to the YouTube app through the vnd.youtube scheme. If no app takes the intent,
	 * a toast appears instead. The activity finishes in both cases.
	 */
	public void openYouTube() {
		try {
			mProgressMessage.setText("Opening in Youtube..");
			mProgressBar.setVisibility(View.INVISIBLE);
			getSupportActionBar().hide();
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("vnd.youtube:" + mVideoId));
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(OpenTubePlayerActivity.this,
					"Sorry, could not play media.", Toast.LENGTH_LONG).show();
		}

		finish();
	}

	/**
	 * Chooses a quality code from the screen density. Extra-high or TV density gives "37", and
	 * medium or high density gives "22". Any other density keeps "18": 320 dpi gives "37", 480 dpi
	 * gives "18". If the context is not an Activity, the exception is swallowed and the default
	 * stays.
	 */
	private static String determineQuality(Context activityContext) {
		String lYouTubeFmtQuality = "18";
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity act = (Activity) activityContext;
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
				lYouTubeFmtQuality = "37";
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
				lYouTubeFmtQuality = "22";
			}
		} catch (Exception e) {
		}
		return lYouTubeFmtQuality;
	}


	/**
	 * Download the media and play it once the download has finished
	 */
	public void download(Content item) {
		// Stamps the date and inserts the item into the "pending" and "downloads" tables unless a
		// row with the same title exists. It then starts the download and polls every five seconds
		// for a successful download whose title or description equals this activity's content
		// title. On a match the activity closes and the item is played through VideoUtil.
		try {
			item.setDate(new Date());
			// save into pending
			MyDatabase db = new MyDatabase(this, "pending")
					.open();
			if (!db.hasItem(item.getTitle())) {
				db.createItem(item);
			}
			db.close();

			// save into downloads
			db = new MyDatabase(this, "downloads").open();
			if (!db.hasItem(item.getTitle())) {
				db.createItem(item);
			}
			db.close();

			// start download
			new TubeUtil().download(this, item, item.getCode().equals("youtube"));

			// query download status
			DownloadManager.Query q = new DownloadManager.Query();
			// Only finished downloads are listed, so a match means the file is complete.
			q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
			isDownloading = true;
			mDownloadMonitor = new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					// Runs until a match clears isDownloading, or onDestroy cancels the task.
					while (isDownloading && !isCancelled()) {
						Cursor c = null;
						try {
							c = ContentDownloadManager.INSTANCE.query(
									OpenTubePlayerActivity.this, q);
							// A null cursor or any read error throws here. The error is logged,
							// and the loop tries again on the next round.
							int size = c.getCount();
							Log.w(OpenTubePlayerActivity.this.getClass()
									.getSimpleName(), "Size - " + size);
							for (int i = 0; i < size; i++) {
								c.moveToPosition(i);
								String title = c.getString(c
										.getColumnIndex(DownloadManager.COLUMN_TITLE));
								String description = c.getString(c
										.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
								Log.w(OpenTubePlayerActivity.this.getClass()
										.getSimpleName(), description + " - "
										+ content.getTitle());
								if (title.equals(content.getTitle())
										|| description.equals(content.getTitle())) {
									isDownloading = false;
									// Views and finish() must run on the UI thread, not on the
									// polling thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mProgressBar
													.setVisibility(View.GONE);
											mProgressMessage
													.setVisibility(View.GONE);
											finish();
											VideoUtil.play(
													OpenTubePlayerActivity.this,
													content, false);
										}
									});
									// Leaves only the for loop. The while loop then ends because
									// isDownloading is now false.
									break;
								}
							}
						} catch (Exception e) {
							Log.e(OpenTubePlayerActivity.this.getClass()
									.getSimpleName(), e.toString());
							e.printStackTrace();
						} finally {
							if (c != null) {
								c.close();
							}
						}
						try {
							// Five seconds between polls gives about twelve queries a minute.
							// cancel(true) interrupts the sleep, and the isCancelled check then
							// ends the loop.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					return null;
				}
			};
			if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
				mDownloadMonitor.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mDownloadMonitor.execute();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Share links with other media
	 */
	public void sharePopup(Content content) throws Exception {
		// A link that is not a URL is treated as a YouTube video id and appended to the watch-page
		// prefix. The shared text is "title - url", a blank line, and the app's share link.
		String title = content.getTitle();
		String url = content.getLink();
		if (!StringUtil.isURL(url)) {
			url = "http://youtube.com/watch?v=" + url;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title + " - "
				+ url + " \n\n" + "Download app "
				+ getString(R.string.share_link));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		startActivity(shareIntent);

		AnalyticsUtils.sendEvent(this, content.getCode(), "share",
				content.getTitle());
	}

	/**
	 * Mark a media to a folder
	 */
	public void add(Context context, View v, final Content content)
			throws Exception {
		// Lists a "new folder" entry followed by every home-table row whose "other" value is
		// "local", one per folder. Picking a folder inserts the item into the table named after it
		// unless that title is already there, refreshes the folder image, and sets result code 5
		// for the caller.
		PopupMenu popup = new PopupMenu(context, v);
		MyDatabase db = new MyDatabase(context, TuvituHomeFragment.DBNAME)
				.open();
		Cursor c = db.fetchAllItems("other=?", new String[] { "local" }, null);
		popup.getMenu().add(getResources().getString(R.string.new_folder) + "..");

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			String title = c.getString(c.getColumnIndex("title"));
			popup.getMenu().add(title);
		}

		c.close();
		db.close();
		final Content fc = content;
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuItem) {
				String item = menuItem.getTitle().toString();
				// Matching is by prefix, so any entry whose text starts with the new-folder label
				// goes to createTag.
				if (item.startsWith(getResources().getString(R.string.new_folder))) {
					createTag(fc);
				} else {
					Log.d(OpenTubePlayerActivity.this.getClass()
							.getSimpleName(), "Add DB-----------" + item);
					MyDatabase db = new MyDatabase(
							OpenTubePlayerActivity.this, item).open();
					if (fc != null && fc.getLink() != null
							&& fc.getLink().contains("gdata")) {
						fc.setAttribute1("4");
					}
					if (!db.hasItem(content.getTitle())) {
						db.createItem(content);
					}
					db.close();
					Log.w(getClass().getSimpleName(),
							getResources().getString(R.string.added) + ": "
									+ item);
					Toast.makeText(OpenTubePlayerActivity.this,
							getResources().getString(R.string.added) + ": '"
									+ item + "'", Toast.LENGTH_SHORT).show();

					// update folder thumbnail
					updateFolderAvatar(item);
					AnalyticsUtils.sendEvent(OpenTubePlayerActivity.this,
							content.getCode(), "add", item + "/" + content.getTitle());
					// This is Activity.setResult(int, Intent), not the URI overload above. It
					// reports the change to the activity that started this one.
					setResult(5, new Intent());
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Create a new folder
	 */
	public void createTag(final Content content) {
		// Alert Dialog
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
				themedContext);
		alert.setTitle(getResources().getString(R.string.new_playlist_title));
		alert.setMessage(getResources().getString(R.string.create_folder_tag));
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setTextColor(getResources().getColor(R.color.black));
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);

		alert.setPositiveButton(
				getResources().getString(R.string.add),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MyDatabase homedb = new MyDatabase(OpenTubePlayerActivity.this,
								TuvituHomeFragment.DBNAME).open();
						String value = input.getText().toString();
						if (value.length() == 0) {
							Toast.makeText(
									OpenTubePlayerActivity.this,
									getResources().getString(
											R.string.tag_cannot_be_empty),
									Toast.LENGTH_SHORT).show();
						} else {
							Content c = new Content();
							c.setTitle(value);
							c.setOther("local");
							// Gives the folder a random category from 0 to 999. For example,
							// Math.random() returning 0.4567 gives "456".
							c.setCategory("" + (int) (Math.random() * 1000));
							homedb.createItem(c);
							homedb.close();

							MyDatabase db = new MyDatabase(
									OpenTubePlayerActivity.this, value).open();
							db.createItem(content);
							db.close();
							Toast.makeText(
									OpenTubePlayerActivity.this,
									getResources().getString(R.string.added)
											+ ": '" + value + "'",
									Toast.LENGTH_SHORT).show();

							// update folder thumbnail
							updateFolderAvatar(value);
							AnalyticsUtils.sendEvent(
									OpenTubePlayerActivity.this,
									content.getCode(), "create", value);
							AnalyticsUtils.sendEvent(
									OpenTubePlayerActivity.this,
									content.getCode(), "add", value + "/" + content.getTitle());
							setResult(5, new Intent());
						}
					}
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		android.app.AlertDialog dialog = alert.create();
		alert.show();
		DialogUtils.setDialogTitleDivider(this, dialog, true);
	}

	/**
	 * A confirmation dialog. OK starts download(content), and Cancel only closes the dialog.
	 */
	public void showDownloadDialog(Context c, final Content content) {
		android.app.AlertDialog.Builder popDialog = new android.app.AlertDialog.Builder(
				themedContext);

		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		TextView confirm = new TextView(c);
		confirm.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		confirm.setText("Confirm Download");
		confirm.setTextColor(getResources().getColor(R.color.black));
		confirm.setLines(2);
		confirm.setTextSize(20);
		confirm.setGravity(Gravity.CENTER);

		layout.addView(confirm);

		popDialog.setView(layout);

		popDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						download(content);
						dialog.dismiss();
					}

				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		android.app.AlertDialog dialog = popDialog.create();
		dialog.show();
		DialogUtils.setDialogTitleDivider(this, dialog, true);
	}


	/**
	 * update the folder thumbnail
	 */
	public void updateFolderAvatar(final String folder) {
		// Finds the home-table row titled like the folder and copies its columns, with HTML
		// stripped from description and category. It sets the image to the first item stored in
		// the folder's table, or to "" when the folder is empty, and writes the row back.
		MyDatabase playlistdb = new MyDatabase(this, folder).open();
		MyDatabase homedb = new MyDatabase(this, TuvituHomeFragment.DBNAME).open();
		Cursor cursor = homedb.fetchAllItems();
		Content c2 = new Content();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			if (title.equals(folder)) {
				c2.setTitle(title);
				c2.setDescription(StringUtil.removeHtml(cursor.getString(cursor.getColumnIndex("description"))));
				c2.setLink(cursor.getString(cursor
						.getColumnIndex("link")));
				c2.setCategory(StringUtil.removeHtml(cursor
						.getString(cursor.getColumnIndex("category"))));
				c2.setOther(cursor.getString(cursor
						.getColumnIndex("other")));
				c2.setAttribute1(cursor
						.getString(cursor.getColumnIndex("attribute1")));
				c2.setAttribute2(cursor
						.getString(cursor.getColumnIndex("attribute2")));
				c2.setDate(TimeUtil.parseDate(cursor.getString(cursor
						.getColumnIndex("date"))));

				String image = "";
				Cursor cursor2 = playlistdb.fetchAllItems();
				if (cursor2.getCount() > 0) {
					cursor2.moveToFirst();
					image = cursor2.getString(cursor.getColumnIndex("image"));
				}
				cursor2.close();

				c2.setImage(image);
				homedb.updateItem(c2);
			}
		}
		cursor.close();
		playlistdb.close();
		homedb.close();
	}

	/**
	 * Cast
	 */
	private class ConnectionFailedListener implements
			GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// A failed Cast connection runs the same cleanup as a disconnect.
			teardown();
		}
	}

	private class ConnectionCallbacks implements
			GoogleApiClient.ConnectionCallbacks {

		/**
		 * Only decides whether onConnected casts. cast() itself reads the activity's pResult
		 * field, not this copy.
		 */
		Uri pResult = null;

		public ConnectionCallbacks(Uri pResult) {
			this.pResult = pResult;
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			// A reconnect after a suspension only clears the flag and does not launch the receiver
			// again.
			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;
			} else {
				if (pResult != null) {
					cast();
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Marks the next onConnected as a reconnect, so it does not cast a second time.
			mWaitingForReconnect = true;
			mProgressMessage.setText("");
		}
	}

	/**
	 * Launches this app's receiver. On success it stores the session id and started flag in the
	 * shared fields, attaches the remote player's channel, and loads the stream with the content
	 * title as metadata. Local files under external storage are served over HTTP first, and 3gp
	 * addresses are refused. The analytics event is sent whether or not the launch succeeds.
	 */
	private void cast() {
		try {
			Cast.CastApi
					.launchApplication(mApiClient, getString(R.string.app_id),
							false)
					.setResultCallback(
							new ResultCallback<Cast.ApplicationConnectionResult>() {
								@Override
								public void onResult(
										Cast.ApplicationConnectionResult result) {
									Status status = result.getStatus();
									if (status.isSuccess()) {
										mSessionId = result.getSessionId();
										mApplicationStarted = true;

										if (mRemoteMediaPlayer == null) {
											initRemoteMedia();
										}
										try {
											Cast.CastApi
													.setMessageReceivedCallbacks(
															mApiClient,
															mRemoteMediaPlayer
																	.getNamespace(),
															mRemoteMediaPlayer);
										} catch (Exception e) {
											Log.e("OpenTubePlayerActivity",
													"Exception while creating media channel",
													e);
											return;
										}

										mRemoteMediaPlayer
												.requestStatus(mApiClient)
												.setResultCallback(
														new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
															@Override
															public void onResult(
																	RemoteMediaPlayer.MediaChannelResult result) {
																if (!result
																		.getStatus()
																		.isSuccess()) {
																	Log.e("OpenTubePlayerActivity",
																			"Failed to request status.");
																}
															}
														});

										// URLDecoder also turns "%20" into a space, so the path
										// checks below compare plain file paths. A null pResult
										// leaves the address empty.
										String url = "";
										try {
											if (pResult != null) {
												url = URLDecoder.decode(
														pResult.toString(), "UTF-8");
											}
										} catch (UnsupportedEncodingException e) {
											Log.e("OpenTubePlayerActivity",
													e.toString());
										}

										if (url.endsWith("3gp")) {
											Toast.makeText(
													OpenTubePlayerActivity.this,
													"Unsupported format!",
													Toast.LENGTH_LONG).show();
											teardown();
										} else {
											// local files are served over HTTP for the cast device
											if (url.startsWith(Environment
													.getExternalStorageDirectory()
													.getAbsolutePath())) {
												// The earlier static server is stopped before it is
												// replaced.
												if (nano != null) nano.stop();
												nano = new NanoHTTPDUtil();
												nano.setFile(url);
												nano.setMime(url
														.endsWith("3gp") ? "video/3gpp"
														: "video/mp4");
												try {
													nano.start();
												} catch (IOException ioe) {
													Log.e("OpenTubePlayerActivity",
															"The server could not start.",
															ioe);
												}
												// Builds an address for the receiver from the device
												// IP and port 8088, the file path minus its leading
												// slash, and spaces encoded as %20. For example,
												// "/sdcard/a b.mp4" becomes "sdcard/a%20b.mp4" after
												// the port.
												url = "http://"
														+ Utils.getIPAddress(true)
														+ ":"
														+ 8088
														+ "/"
														+ url.substring(1).replaceAll(" ", "%20");
											}

											// Local playback stops and the message area shows the
											// route that is now playing.
											if (mVideoView != null) {
												mVideoView.stopPlayback();
												mVideoView
														.setVisibility(View.GONE);
												mProgressMessage
														.setVisibility(View.VISIBLE);
												mProgressMessage
														.setText("Playing on "
																+ mRouter
																.getSelectedRoute()
																.getName());
											}
											// An empty address, for example when casting started
											// before the URI was resolved, only shows the wait
											// toast.
											if (url != null && !url.isEmpty()) {
												MediaMetadata mediaMetadata = new MediaMetadata(
														MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
												mediaMetadata
														.putString(
																MediaMetadata.KEY_TITLE,
																content.getTitle());

												// 3gp addresses were refused above, so this always
												// picks video/mp4.
												MediaInfo mediaInfo = new MediaInfo.Builder(
														url)
														.setContentType(
																url.endsWith("3gp") ? "video/3gpp"
																		: "video/mp4")
														.setStreamType(
																MediaInfo.STREAM_TYPE_BUFFERED)
														.setMetadata(
																mediaMetadata)
														.build();

												try {
													mRemoteMediaPlayer
															.load(mApiClient,
																	mediaInfo,
																	true)
															.setResultCallback(
																	new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
																		@Override
																		public void onResult(
																				RemoteMediaPlayer.MediaChannelResult result) {
																			if (result
																					.getStatus()
																					.isSuccess()) {
																				Log.d("OpenTubePlayerActivity",
																						"Media loaded successfully");
																			}
																		}
																	});
												} catch (IllegalStateException e) {
													Log.e("OpenTubePlayerActivity",
															"Problem occurred with media during loading",
															e);
												} catch (Exception e) {
													Log.e("OpenTubePlayerActivity",
															"Problem opening media during loading",
															e);
												}
											} else {
												Toast.makeText(
														OpenTubePlayerActivity.this,
														"Please wait for video to load.",
														Toast.LENGTH_LONG).show();
											}
										}
									} else {
										teardown();
									}
								}
							});
		} catch (Exception e) {
			Log.e("OpenTubePlayerActivity", "Failed to launch application", e);
		}

		AnalyticsUtils.sendEvent(this, content.getCode(), "cast",
				content.getTitle());
	}

	/**
	 * Clears the message, so it needs the views that setUpViews builds. When the receiver app was
	 * started and the client is connected, it stops the app, detaches the player channel and
	 * disconnects. The started flag is cleared whether or not the client was still connected, and
	 * the reconnect flag is always reset.
	 */
	private void teardown() {
		Log.d("OpenTubePlayerActivity", "teardown");
		mProgressMessage.setText("");
		if (mApiClient != null && mApplicationStarted) {
			if (mApiClient.isConnected()) {
				try {
					Cast.CastApi.stopApplication(mApiClient, mSessionId);
					if (mRemoteMediaPlayer != null) {
						Cast.CastApi.removeMessageReceivedCallbacks(
								mApiClient, mRemoteMediaPlayer.getNamespace());
						// Nulling the player makes cast() build a new one next time. The status
						// listener checks for null because of this.
						mRemoteMediaPlayer = null;
					}
				} catch (IOException e) {
					Log.e("OpenTubePlayerActivity", "Exception while removing channel", e);
				}
				mApiClient.disconnect();
			}
			mApplicationStarted = false;
		}
		mWaitingForReconnect = false;
	}
}
