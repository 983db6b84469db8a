/*
 * Plays one video in an embedded YouTube player and shows its title, view count, author and
 * linkified description beside or below it. onCreate builds the shared content field from intent
 * extras, or from the state onSaveInstanceState wrote, and every action (adding to a playlist
 * folder, sharing, downloading) reads that field. The player arrives later through
 * onInitializationSuccess, so player stays null until then. Fullscreen changes and rotations both
 * go through doLayout, which derives the layout from the current orientation. Downloading records
 * the item in two databases, starts the transfer and runs a background poll that, once the
 * finished file appears, closes this screen and plays the local copy.
 */
package com.peldedex.android.videos.player;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.TuvituHomeFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.DialogUtils;
import com.peldedex.android.videos.util.HttpUtil;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.VideoUtil;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for menu items, view clicks, checkbox changes and player fullscreen
 * events, and hands the player view out as the provider through getYouTubePlayerProvider.
 */
public class YouTubePlayerActivity extends YouTubeFailureRecoveryActivity implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,YouTubePlayer.OnFullscreenListener {

	/**
	 * SENSOR_PORTRAIT lets the device use either portrait direction, but it exists only from
	 * Gingerbread, so older versions get the fixed portrait constant.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
			? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

	private LinearLayout baseLayout;
	private YouTubePlayerView playerView;
	/**
	 * Null until onInitializationSuccess runs; onClick and onCheckedChanged dereference it, so
	 * they depend on initialization having finished.
	 */
	private YouTubePlayer player;
	/**
	 * Holds the title, description and action buttons; doLayout hides it in landscape and shows it
	 * in portrait.
	 */
	private View otherViews;

	private Typeface playlistface;
	private String videoId;
	/**
	 * Built once in onCreate and read by every action; its fields are also what
	 * onSaveInstanceState writes out.
	 */
	private Content content;
	/**
	 * Recomputed by doLayout from the orientation, so after each layout it is true only in
	 * landscape.
	 */
	private boolean fullscreen;
	/**
	 * Written on the UI thread and read by the download poll's background thread; the poll keeps
	 * running while it is true.
	 */
	private boolean isDownloading = false;
	/**
	 * Used to build the dialogs, so they take the holo light dialog theme where the platform has
	 * it.
	 */
	protected ContextThemeWrapper themedContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen is requested up front; doLayout clears it again in portrait when the side
		// views exist.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_youtube_app);
		
		baseLayout = (LinearLayout) findViewById(R.id.layout);
		playerView = (YouTubePlayerView) findViewById(R.id.player);
		otherViews = findViewById(R.id.other_views);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	// Use holo light theme
	    	themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar );
	  		if(getActionBar()!=null)
	  			getActionBar().hide();
	  	} else {
	  		themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Light_NoTitleBar );
	  	}

		// A fresh launch reads intent extras and a recreated activity reads the keys
		// onSaveInstanceState wrote, so both paths must use the same key names.
		if (savedInstanceState == null) {
			videoId = getIntent().getStringExtra("videoId");
			String id = getIntent().getStringExtra("id");
			String code = getIntent().getStringExtra("code");
			String title = getIntent().getStringExtra("title");
			String desc = getIntent().getStringExtra("desc");
			String author = getIntent().getStringExtra("author");
			String image = getIntent().getStringExtra("image");		
			String views = getIntent().getStringExtra("views");	
			String other = getIntent().getStringExtra("other");	
			content = new Content();
			content.contentId = id;
			content.setCode(code);
			content.setTitle(title);
			content.setDescription(desc);
			// The video id doubles as the content link, which sharing and the view-count request
			// read back.
			content.setLink(videoId);
			content.setOther(other);
			content.setImage(image);
			content.setAttribute2(author);
		} else {
			videoId = savedInstanceState.getString("videoId");
			String id = savedInstanceState.getString("id");
			String code = savedInstanceState.getString("code");
			String title = savedInstanceState.getString("title");
			String desc = savedInstanceState.getString("desc");
			String author = savedInstanceState.getString("author");
			String image = savedInstanceState.getString("image");	
			String other = savedInstanceState.getString("other");	
			content = new Content();
			content.contentId = id;
			content.setCode(code);
			content.setTitle(title);
			content.setDescription(desc);
			content.setLink(videoId);
			content.setOther(other);
			content.setImage(image);
			content.setAttribute2(author);
		}
		
		// Initialization is asynchronous; the player reaches this activity later through
		// onInitializationSuccess.
		playerView.initialize(getResources().getString(R.string.google_developer_key), this);	
		// Loaded from the app assets and applied to the title, views, author and description
		// texts.
		playlistface = Typeface.createFromAsset(this.getAssets(), "res/fonts/roboto/RobotoCondensed-Light.ttf");
		TextView tx;
		tx = (TextView) findViewById(R.id.play_title);
		if(tx!=null) {
			tx.setText(content.getTitle());
			tx.setTypeface(playlistface);
		}
		tx = (TextView) findViewById(R.id.play_views);
		final TextView viewsText = tx;
		if(tx!=null) {
			// A count already carried in the other field is formatted directly; an empty one
			// triggers a network lookup of the count.
			if(content.getOther().isEmpty()) {
			    @SuppressWarnings({ "unused", "rawtypes", "unchecked" })
				AsyncTask lTask = new AsyncTask() {
					@Override
					protected Object doInBackground(final Object[] params) {
						// Asks the API only for this video's statistics, trimmed by fields to
						// viewCount, so a reply holds at most items[0].statistics.viewCount.
						String url = getString(R.string.youtubeapi2) + "/videos?id="+content.getLink()+"&key="+getString(R.string.google_api_key)+"&fields=items(statistics(viewCount))&part=statistics";
						try {
							String json = new HttpUtil(YouTubePlayerActivity.this).doGet(url);
							JSONArray jitems = new JSONObject(json).getJSONArray("items");
							if (jitems.length() > 0) {
								JSONObject jitem = jitems.getJSONObject(0);
								if(jitem.has("statistics")) {
									return jitem.getJSONObject("statistics").getString("viewCount");
								}
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						// Reached on an empty items list, a missing statistics object or any
						// caught failure; a null result leaves the views text untouched in
						// onPostExecute.
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						if(result!=null) {
							try {
								// Groups digits in threes using the default locale, so in an
								// English locale 1234567 becomes 1,234,567 views; a count that
								// does not parse is dropped without a message.
								String others = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(result.toString()))+" views";
								viewsText.setText(others);
							}catch(Exception e) {
								
							}
						}
					}
		     	}.execute();
			}else {
				try {
					// Formatted the same way as a fetched count; a value that does not parse
					// leaves the text as laid out.
					String others = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(content.getOther()))+" views";
					viewsText.setText(others);
				}catch(Exception e) {
					
				}
			}
			tx.setTypeface(playlistface);
		}
		tx = (TextView) findViewById(R.id.play_author);
		// The author row is made visible only when an author name is present.
		if(tx!=null && !content.getAttribute2().isEmpty()) {
			tx.setText(content.getAttribute2());
			tx.setTypeface(playlistface);
			tx.setVisibility(View.VISIBLE);
		}
		tx = (TextView) otherViews.findViewById(R.id.play_desc);
		if(tx!=null) {
			tx.setText(content.getDescription());
			tx.setTypeface(playlistface);
			
			final Linkify.TransformFilter trans = new Linkify.TransformFilter() {
			    public final String transformUrl(final Matcher match, String url) {
			        return match.group(); 
			    }
			};
		    // A handle is letters, digits, underscore or hyphen following the @.
		    Pattern TWITTER = Pattern.compile("@([A-Za-z0-9_-]+)");
	        String twitterScheme = "http://www.twitter.com/";
	        Linkify.addLinks(tx, TWITTER, twitterScheme, null, trans);

	        Pattern HASHTAG = Pattern.compile("#([A-Za-z0-9_-]+)");
	        String hashtagScheme = "http://www.twitter.com/search/";
	        Linkify.addLinks(tx, HASHTAG, hashtagScheme, null, trans);
	        
			Linkify.addLinks(tx,Patterns.WEB_URL, "com.peldedex.android.video."+"http://", null,trans);

			// Without a link movement method, taps on the link spans would not open them.
			tx.setMovementMethod(LinkMovementMethod.getInstance());
		}
		View btn = findViewById(R.id.play_action_add);
		if(btn!=null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each action handler catches its own exceptions, so a failing database or
					// intent is printed instead of ending the activity.
					try {						
						add(YouTubePlayerActivity.this,v,content);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		btn = findViewById(R.id.play_action_share);
		if(btn!=null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {						
						sharePopup(content);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		btn = findViewById(R.id.play_action_download);
		if(btn!=null) {
			// Hidden when the content's code is not downloadable in the player, or when its
			// downloadStatus is 1; only otherwise does the button open the confirm dialog.
			if(!TubeUtil.canDownloadinPlayer(content.getCode())) {
				btn.setVisibility(View.GONE);
			}else if(content.downloadStatus == 1) {
				btn.setVisibility(View.GONE);
			}else{
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {						
							showDownloadDialog(YouTubePlayerActivity.this,content);
						}catch(Exception e) {
							Log.e(YouTubePlayerActivity.this.getClass().getSimpleName(), e.getMessage(), e);
						}
					}
				});
			}
		}
		// Applies the starting layout for the current orientation before the player has loaded.
		doLayout();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start logs a screen view named play/ plus the title, and a play event under the
		// content code.
		AnalyticsUtils.sendScreenViews(this, "play/"+content.getTitle());
		AnalyticsUtils.sendEvent(this,content.getCode(),"play",content.getTitle());
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ends the poll that download started, so it does not outlive the player.
		isDownloading = false;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the same keys onCreate reads back; the views extra is not among them, so after
		// recreation the count comes again from the other field or a fresh lookup.
		super.onSaveInstanceState(outState);
		if(content!=null) {
			outState.putString("id",content.contentId);
			outState.putString("code", content.getCode());
			outState.putString("title", content.getTitle());
			outState.putString("desc", content.getDescription());
			outState.putString("videoId", content.getLink());
			outState.putString("author",content.getAttribute2());
			outState.putString("image", content.getImage());
			outState.putString("other", content.getOther());
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		this.player = player;
		setControlsEnabled();
		// With the custom-layout flag, the player leaves the fullscreen layout to this activity,
		// which handles it in onFullscreen through doLayout.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		player.setOnFullscreenListener(this);
		// A restored player keeps its own video and position, so the video is loaded only on a
		// first initialization.
		if (!wasRestored) {
			player.loadVideo(videoId);
		}
	}
	
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return playerView;
	}

	@Override
	public void onClick(View v) {
		// Toggles relative to the fullscreen value from the last layout; the player must already
		// be initialized.
		player.setFullscreen(!fullscreen);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the always-fullscreen-in-landscape bit changes here; the other control flags,
		// including the custom-layout flag, are kept.
		int controlFlags = player.getFullscreenControlFlags();
		if (isChecked) {
			setRequestedOrientation(PORTRAIT_ORIENTATION);
			controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			controlFlags &= ~YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		}
		player.setFullscreenControlFlags(controlFlags);
	}

	private void doLayout() {
		// The cast requires the player view to sit directly inside a LinearLayout.
		LinearLayout.LayoutParams playerParams =
				(LinearLayout.LayoutParams) playerView.getLayoutParams();

		// When in fullscreen, the visibility of other views should be set to GONE.
		// When not in fullscreen, the visibility of other views should be set to VISIBLE.
		fullscreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The orientation decides here, so a value stored by onFullscreen is replaced; for
		// example, a fullscreen request in portrait still lays out as portrait.
		if (fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			playerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			if(otherViews!=null) otherViews.setVisibility(View.GONE);
		} else {
			// The window fullscreen flag is cleared only when there are side views to show.
			if(otherViews!=null) {	
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				otherViews.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams otherViewsParams = otherViews.getLayoutParams();
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					otherViewsParams.width = 0;
					playerParams.width = 0;
					playerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					otherViewsParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
					playerParams.weight = 1;
					baseLayout.setOrientation(LinearLayout.HORIZONTAL);
				} else {
					// Portrait stacks the player at full width above the other views in a vertical
					// layout.
					otherViewsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					playerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					playerParams.weight = 0;
					otherViewsParams.height = 0;
					baseLayout.setOrientation(LinearLayout.VERTICAL);
				}
				setControlsEnabled();
			}
		}
	}

	private void setControlsEnabled() {

	}
	
	@Override
	public void onFullscreen(boolean isFullscreen) {
		// doLayout overwrites this value from the orientation straight away.
		fullscreen = isFullscreen;
		doLayout();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs the layout when a rotation reaches the activity.
		doLayout();
	}
	
	public void sharePopup(final Content c) throws Exception {
		String second = c.getLink();
		if(!StringUtil.isURL(second)) {
			second = "http://youtube.com/watch?v="+second;
		}
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/*");
		// The body is the title, a dash, the link, a blank line and the app's download link.
		String shareBody = c.getTitle()+" - "+second+" \n\nDownload app " + getString(R.string.download_link);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		startActivity(sharingIntent);
		AnalyticsUtils.sendEvent(this,c.getCode(),"share",c.getTitle());
	}
	
public void showDownloadDialog(Context c,final Content content) {
		
		// The builder uses the themed context, while the inner views use the passed context c.
		AlertDialog.Builder popDialog = new AlertDialog.Builder(themedContext);
		
		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setVerticalGravity(Gravity.CENTER_VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		TextView confirm = new TextView(c);
		confirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		confirm.setText("Confirm Download");
		confirm.setTextColor(getResources().getColor(R.color.text_link));
		confirm.setLines(2);
		confirm.setTextSize(20);
		confirm.setGravity(Gravity.CENTER);	
		ll.addView(confirm);
		
		popDialog.setView(ll);
		// Only OK starts the download; Cancel just cancels the dialog.
		popDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	YouTubePlayerActivity.this.download(content);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
		
         AlertDialog dialog = popDialog.create();
		 dialog.show();
		 DialogUtils.setDialogTitleDivider(this, dialog, true);
	}
	
	/**
	 * Records the item in the "pending" and "downloads" databases, skipping a database that
	 * already holds the title. It then starts the download and polls until a finished download
	 * matches or the player is destroyed.
	 */
	public void download(final Content item) {
		try {
			// The date is set before both inserts, so each stored row carries the same time.
			item.setDate(new Date());
			// Each database skips the insert when a row with the same title exists, so a repeated
			// download adds no duplicate rows.
			MyDatabase lDatabase = new MyDatabase(this, "pending").open();
			if(!lDatabase.hasItem(item.getTitle())) {
				lDatabase.createItem(item);
			}
			lDatabase.close();
			lDatabase = new MyDatabase(this, "downloads").open();
			if(!lDatabase.hasItem(item.getTitle())) {
				lDatabase.createItem(item);
			}
			lDatabase.close();
			// The last argument is true only when the content code is exactly youtube.
			new TubeUtil().download(this, item,item.getCode().equals("youtube"));
			
			final DownloadManager.Query q = new DownloadManager.Query();
			// Only finished downloads are listed, so a match means the file is complete.
			q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
			// This flag is the only exit from the polling loop. It becomes false when a match is
			// found or the player is destroyed; until then the loop polls every 5 seconds.
			isDownloading = true;
			// Polls finished downloads until this content shows up, then replays it locally
			AsyncTask<Object, Object, Object> downloadMonitor = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object[] args) {
					// The flag is checked only between passes, so clearing it in onDestroy stops
					// the poll within about five seconds.
					while(isDownloading) {
						Cursor c = null;
						try {
							// Each pass takes a fresh cursor and closes it in finally, even when
							// reading a row throws.
							c = ContentDownloadManager.INSTANCE.query(YouTubePlayerActivity.this,q);
							int dlSize = c.getCount();				
		        			int index = 0;
		        			Log.w(YouTubePlayerActivity.this.getClass().getSimpleName(), "Size - "+dlSize);
							while(index < dlSize) {
								c.moveToPosition(index);
								String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
								String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
								Log.w(YouTubePlayerActivity.this.getClass().getSimpleName(), desc+" - "+content.getTitle());
								// Compares against the activity's content field rather than the
								// item parameter; a row matches when either its title or its
								// description equals that title, and a row with a null title
								// throws into the catch, so that pass ends early.
								if(title.equals(content.getTitle()) || desc.equals(content.getTitle())) {
									isDownloading = false;
									// finish and play must run on the UI thread; play runs after
									// finish is requested, so the new player takes this screen's
									// place.
									runOnUiThread(new Runnable() {
						                public void run() {
						                	YouTubePlayerActivity.this.finish();
						                	VideoUtil.play(YouTubePlayerActivity.this, content, false);
						                }
									});
									// break leaves only the inner scan; the outer loop still
									// sleeps once more, then sees the cleared flag and ends.
									break;
								}
								index++;
							}
						} catch (final Exception e) {
							Log.e(YouTubePlayerActivity.this.getClass().getSimpleName(), e.toString());
							e.printStackTrace();
						} finally {
							if (c != null) c.close();
						}
						try {
							// Five seconds between passes keeps the download manager queries
							// infrequent.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} 
					return null;
				}
			};		
			
			// From API 11, execute() runs tasks one at a time, so this long-running loop would
			// block every later AsyncTask. The thread pool avoids that.
			if(Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
				downloadMonitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				downloadMonitor.execute();
			}
			
		} catch(Throwable t) {
			// Any failure before or while starting the poll is only printed; the user sees no
			// message.
			t.printStackTrace();
		}
	}
	
	public void add(Context context,View v,final Content content) throws Exception {
		PopupMenu popup = new PopupMenu(context, v);
		// Folders are rows of the home database whose other column is local, which is how
		// createTag writes them.
		MyDatabase lDatabase = new MyDatabase(context, TuvituHomeFragment.DBNAME).open();
		Cursor c = lDatabase.fetchAllItems("other=?", new String[]{"local"},null);
		final Content fc = content;
		// The new-folder entry comes first, as its label followed by two dots, then one entry per
		// folder in cursor order.
		popup.getMenu().add(getResources().getString(R.string.action_add_new_folder)+"..");
		for(int ii = 0; ii < c.getCount(); ii++) {
    		c.moveToPosition(ii);
    		String folderName = c.getString(c.getColumnIndex("title"));
    		popup.getMenu().add(folderName);
    	}
    	// The cursor and database close before the menu shows, so the click handler opens its own
    	// connection.
    	c.close();
    	lDatabase.close();		          	
    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {                
            	String folder = item.getTitle().toString();
            	// A prefix test picks out the new-folder entry, so a folder whose name begins with
            	// that label also opens the create dialog.
            	if(folder.startsWith(getResources().getString(R.string.action_add_new_folder))) {
            		createTag(fc);
            	}else {
            		Log.d(YouTubePlayerActivity.this.getClass().getSimpleName(), "Add DB-----------"+folder);

            		// Each folder is its own database, named by the folder title.
            		MyDatabase lDatabase = new MyDatabase(YouTubePlayerActivity.this,folder).open();
            		if(fc!=null && fc.getLink()!=null && fc.getLink().contains("gdata")) {
            			fc.setAttribute1("4");
            		}
            		// A title already in the folder is not added again, but the toast, the avatar
            		// refresh and the event still follow.
            		if(!lDatabase.hasItem(content.getTitle())) {
            			lDatabase.createItem(content);
            		}
            		lDatabase.close();
            		Log.w(getClass().getSimpleName(),getResources().getString(R.string.msg_content_added_playlist)+": "+ folder);
            		Toast.makeText(YouTubePlayerActivity.this, getResources().getString(R.string.msg_content_added_playlist)+": '" + folder+"'", Toast.LENGTH_SHORT).show();
            		updateFolderAvatar(folder);
            		AnalyticsUtils.sendEvent(YouTubePlayerActivity.this,content.getCode(), "add", folder+"/"+content.getTitle());      
            		YouTubePlayerActivity.this.setResult(5,new Intent());
            	}
                // Returning false reports the click as not consumed.
                return false;
            }
        });
		popup.show();

	}
	
	public void createTag(final Content content) {
		AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
		alert.setTitle(getResources().getString(R.string.title_enter_playlist));
		alert.setMessage(getResources().getString(R.string.label_enter_tag));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setTextColor(getResources().getColor(R.color.text_link));
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.button_ok), new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  MyDatabase lHomeDatabase = new MyDatabase(YouTubePlayerActivity.this, TuvituHomeFragment.DBNAME).open();
		  String value = input.getText().toString();
		  // An empty name only shows a message, since the dialog has already closed on the button
		  // press.
		  if(value.length()==0) {
				Toast.makeText(YouTubePlayerActivity.this, getResources().getString(R.string.msg_playlist_name_cannot_empty), Toast.LENGTH_SHORT).show();	
		  }else {
			  Content c = new Content();
			  c.setTitle(value);
			  // Marking the row local is what makes add list it as a folder next time.
			  c.setOther("local");
			  // Category gets a random whole number from 0 to 999; for example, a draw of 0.4273
			  // gives 427.
			  c.setCategory(""+((int)(Math.random()*1000)));

			  lHomeDatabase.createItem(c);
			  lHomeDatabase.close();
			  
			  // The folder database takes the typed name, and the content is inserted without the
			  // title check that add uses.
			  MyDatabase lDatabase = new MyDatabase(YouTubePlayerActivity.this, value).open(); 
			  lDatabase.createItem(content); 
			  lDatabase.close(); 
			  Toast.makeText(YouTubePlayerActivity.this, getResources().getString(R.string.msg_content_added_playlist)+": '" +value+"'", Toast.LENGTH_SHORT).show();
			  // Runs after the insert, so the new folder already has a row to supply its image.
			  updateFolderAvatar(value);
			  AnalyticsUtils.sendEvent(YouTubePlayerActivity.this,content.getCode(), "create", value);      
			  AnalyticsUtils.sendEvent(YouTubePlayerActivity.this,content.getCode(), "add", value+"/"+content.getTitle());  
			  YouTubePlayerActivity.this.setResult(5,new Intent());
		  } 		  
		  }
		});

		// Cancel does nothing beyond the dialog's own dismissal.
		alert.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    
		  }
		});
		 AlertDialog dialog = alert.create();
		 dialog.show();
		 DialogUtils.setDialogTitleDivider(this, dialog, true);
	}
	
	public void updateFolderAvatar(String tag) {
		MyDatabase lDatabase = new MyDatabase(this, tag).open();

		MyDatabase lHomeDatabase = new MyDatabase(this, TuvituHomeFragment.DBNAME).open();
		// Scans every home row and rewrites each one whose title equals tag; with no match,
		// nothing is updated.
		Cursor c = lHomeDatabase.fetchAllItems();
		Content updatec = new Content();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			String title = c.getString(c.getColumnIndex("title"));
			if (title.equals(tag)) {
				updatec.setTitle(title);
				// Description and category are stripped of HTML before the row is written back.
				updatec.setDescription(StringUtil.removeHtml(c.getString(c.getColumnIndex("description"))));
				updatec.setLink(c.getString(c.getColumnIndex("link")));
				updatec.setCategory(StringUtil.removeHtml(c.getString(c.getColumnIndex("category"))));
				updatec.setOther(c.getString(c.getColumnIndex("other")));
				updatec.setAttribute1(c.getString(c.getColumnIndex("attribute1")));
				updatec.setAttribute2(c.getString(c.getColumnIndex("attribute2")));
				updatec.setDate(TimeUtil.parseDate(c.getString(c.getColumnIndex("date"))));
				// img stays empty when the folder database has no rows.
				String img = "";
				
				Cursor c1 = lDatabase.fetchAllItems();
				if (c1.getCount() > 0) {
					c1.moveToFirst();
					img = c1.getString(c.getColumnIndex("image"));
				}
				c1.close();
				updatec.setImage(img);
				lHomeDatabase.updateItem(updatec);
			}

		}
		// Both cursors close before the databases; lDatabase stays open for the whole scan because
		// the inner cursor reads from it.
		c.close();

		lDatabase.close();
		lHomeDatabase.close();
	}
	
	

}
