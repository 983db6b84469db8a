/*
 * Runs the main screen: a drawer ("flyout") of pages, a search box, an options menu, interstitial
 * ads and a cast session, with the chosen page shown as a fragment in the content frame. Drawer
 * entries come from fixed layout rows, from local database rows and from a category list that
 * MenuLoader fetches in the background. Each dynamic entry carries its fields packed into the
 * title's content description as "key|value" lines, which getAttribute reads back when
 * PageSwitcher opens that page. The button handlers (add, delete, share, play and others) act on
 * whichever fragment is registered under selectedtag, looking inside a pager's selected child
 * where needed. Cast state sits in static fields that the route callback and connection callbacks
 * set and that teardown clears.
 */
package com.peldedex.android.videos.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.FragmentsAdapter;
import com.peldedex.android.videos.fragments.SafaricomDownloadsFragment;
import com.peldedex.android.videos.fragments.SearchListFragment;
import com.peldedex.android.videos.fragments.TuvituGridFragment;
import com.peldedex.android.videos.fragments.TuvituHomeFragment;
import com.peldedex.android.videos.fragments.TuvituHomePagerFragment;
import com.peldedex.android.videos.fragments.TuvituListFragment;
import com.peldedex.android.videos.fragments.TuvituPagerFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.receivers.PollReceiver;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.HttpUtil;
import com.peldedex.android.videos.util.PreferencesUtils;
import com.peldedex.android.videos.util.Resource;
import com.peldedex.android.videos.util.SubscribeUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Serves as the loader callback for the category list, as the click listener for the share,
 * unsubscribe and feedback menu items, and as the click listener for every drawer entry.
 */
public class MainActivity extends ContainerActivity implements LoaderManager.LoaderCallbacks<List<Content>>, MenuItem.OnMenuItemClickListener,
		View.OnClickListener {

	/**
	 * Loaded once in onCreate; the light face styles drawer labels and entries, the regular face
	 * styles the action bar title built in setTitle.
	 */
	private Typeface playlistface_light;
	private Typeface playlistface_regular;

	private TextView title_view;
	private MediaRouteSelector mSelector;
	private MediaRouter mRouter;
	private MediaRouter.Callback mCallback;
	/**
	 * Returned by createFragment; onCreate sets a new pager here and onRestoreInstanceState
	 * replaces it with the saved fragment, or with null when the bundle has no entry.
	 */
	private Fragment homeFragment;
	private InterstitialAd mInterstitialAd;

	private ActionMode actionMode = null;

	/**
	 * The last non-null category list the loader delivered, kept in a static field so it outlives
	 * this instance.
	 */
	public static List<Content> menuItems;

	private RemoteMediaPlayer mRemoteMediaPlayer;
	/**
	 * Static cast session state shared across instances: onRouteSelected sets the client and
	 * device, a successful launch sets the session id and started flag, and teardown resets them.
	 */
	public static GoogleApiClient mApiClient;
	public static String mSessionId;
	public static String TOKEN = "";
	public static CastDevice mSelectedDevice;
	public static boolean mApplicationStarted = false;
	public static boolean mWaitingForReconnect = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, so this comes
		// before super.onCreate.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.logo);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		setSupportProgressBarIndeterminateVisibility(false);

		playlistface_light = Typeface.createFromAsset(getAssets(), "res/fonts/roboto/RobotoCondensed-Light.ttf");
		playlistface_regular = Typeface.createFromAsset(getAssets(), "res/fonts/roboto/RobotoCondensed-Regular.ttf");

		// Set before the drawer is built so that createFragment and the saved-state logic start
		// with a pager under the "play_list" tag.
		homeFragment = TuvituHomePagerFragment.newInstance("play_list");
		setupFlyout();
		// Highlights the "recent" entry and, through setSelectedPage, puts its label text in the
		// action bar title.
		setSelectedPage(R.id.flyout_recent);

		// A failure while building the local playlists is printed and skipped, so the screen still
		// opens without them.
		try {
			setupPlaylists();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// An interstitial is created, and the splash shown, only on a fresh start. After
		// recreation it stays null, and the first showAd creates and loads one through
		// goToNextLevel.
		if (savedInstanceState == null) {
			// Request code 0 brings control back to onActivityResult, which rebuilds the drawer
			// and reselects "recent" when the splash returns.
			startActivityForResult(new Intent(this, SplashActivity.class), 0);
			mInterstitialAd = newInterstitialAd();
			loadAd();
		}

		ContentDownloadManager.INSTANCE.init(this, true);

		PollReceiver.scheduleAlarms(this);

		mRouter = MediaRouter.getInstance(getApplicationContext());
		// Matches routes that support live video, this app's cast receiver or remote playback; the
		// same selector drives discovery in onStart and the route button in the menu.
		mSelector = new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
				.addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.app_id)))
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
				.build();
		mCallback = new MyCallback();

		//create the RemotePlayer
		mRemoteMediaPlayer = new RemoteMediaPlayer();
		//with a OnStatusUpdatedListener to deal with PLAYBACK STATE updates
		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
			@Override
			public void onStatusUpdated() {
				mRemoteMediaPlayer.getMediaStatus();

			}
		});

		//with a OnMetadataUpdatedListener to deal with METADATA updates
		mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
			@Override
			public void onMetadataUpdated() {
				mRemoteMediaPlayer.getMediaInfo();

			}
		});

		// Reset on every create; MyCallback switches it to "on" once a matching non-default route
		// appears and back to "off" when none are left.
		PreferencesUtils.setString(MainActivity.this, R.string.CASTING, "off");

		// Created only when absent; mkdir makes only the last level of the path and its result is
		// not checked.
		File dir = new File(Utils.DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}


	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		View v = LayoutInflater.from(this).inflate(R.layout.title_layout, null);
		title_view = (TextView) v.findViewById(R.id.title);
		title_view.setTypeface(playlistface_regular);
		title_view.setText(title);
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also clears the static device, client and session, so a later instance
		// starts with no cast session.
		teardown(true);
	}

	@Override
	public void onBackPressed() {
		// Pending image loads are stopped before the back stack pops, and the progress spinner is
		// hidden afterwards.
		imageLoader.stop();
		super.onBackPressed();
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a root page (app name, "recent", or a title ending in "Tags") the first back press
		// finishes the activity; a held key with a repeat count above zero does not. The event is
		// still passed to super either way.
		if ((getTitle().equals(getString(R.string.app_name)) || getTitle().equals(getString(R.string.recent))
				|| getTitle().toString().endsWith("Tags"))
				&& keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Code 0 is the splash, 6 is AddActivity from the add action. For code 6 the ad step runs
		// whatever the result, while the list refresh and the playlist rebuild run only when a
		// result intent came back.
		switch (requestCode) {
			case 0:
				setupFlyout();
				setSelectedPage(R.id.flyout_recent);
				break;
			case 5:
				if (intent != null) {
					refresh();
				}
				break;
			case 6:
				showAd();
				if (intent != null) {
					refresh();
					try {
						Log.d("MainActivity", "Setting up playlists");
						setupPlaylists();
					}
					catch (Exception e) {
						Log.e("MainActivity", e.getMessage(), e);
					}
				}
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		//Add callback to queue discovery
		mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		// If the currently selected route no longer matches the selector, the router falls back to
		// its default route.
		mRouter.updateSelectedRoute(mSelector);


		AnalyticsUtils.sendScreenViews(MainActivity.this, "home");


	}

	@Override
	public void onResume() {
		super.onResume();
		// The Facebook SDK is initialised again on each resume.
		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	@Override
	protected void onPause() {

		// When the activity is finishing, the route callback is removed already in onPause; onStop
		// removes it as well.
		if (isFinishing()) {
			mRouter.removeCallback(mCallback);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mRouter.removeCallback(mCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) { //outState will be passed to the onCreate of this Activity
		super.onSaveInstanceState(outState);

		FragmentManager manager = getSupportFragmentManager();
		try {
			// Saves the fragment tagged "play_list" so onRestoreInstanceState can get it back; any
			// exception is ignored and the bundle is then left without the entry.
			manager.putFragment(outState, "play_list", getSupportFragmentManager().findFragmentByTag("play_list")); //save the fragment
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		FragmentManager manager = getSupportFragmentManager();
		if (inState != null) {
			// Yields null when the bundle has no "play_list" entry, in which case createFragment
			// builds a new pager.
			homeFragment = manager.getFragment(inState, "play_list"); //load
		}
		else {
			homeFragment = TuvituHomePagerFragment.newInstance("play_list");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected int getContentResource() {
		return R.layout.main;
	}

	@Override
	protected Fragment createFragment(Bundle inState) {
		// Uses the restored or preset fragment when there is one, and otherwise a new pager with
		// the "play_list" argument.
		return homeFragment != null ? homeFragment : TuvituHomePagerFragment.newInstance("play_list");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_menu, menu);

		menu.findItem(R.id.action_cast);

		// The search view is built in code with the action bar's themed context and attached as
		// the action view of the search item.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search) + "…");
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				String s = query.trim();
				if (s.endsWith(" ")) s = s.substring(0, s.length() - 2);

				// The query is used as both title and link of the content handed to the search
				// list fragment.
				Content content = new Content();
				content.setTitle(s);
				content.setLink(s);
				setRequestedOrientation(Android.getScreenOrientation(MainActivity.this));

				FragmentManager fm = getSupportFragmentManager();
				// Button handlers will now target the search list; passing -1 leaves no drawer
				// entry that has an id shown as selected.
				selectedtag = "search_list";
				setSelectedPage( -1);
				// The first argument is a random number from 0 to 9999. Each submit replaces the
				// content frame and pushes one more "search_list" entry onto the back stack.
				fm.beginTransaction().replace(R.id.content_frame, SearchListFragment.newInstance("" + (int) (Math.random() * 10000), content),
						"search_list")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.addToBackStack("search_list")
						.commit();

				AnalyticsUtils.sendEvent(MainActivity.this, "videos", "search", s);
				// The title is set after the transaction so the action bar shows the trimmed
				// query.
				setTitle(content.getTitle());
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		MenuItem search = menu.findItem(R.id.search);
		MenuItemCompat.setActionView(search, searchView);

		MenuItem shareItem = menu.findItem(R.id.action_tellaboutflipchasetv);
		shareItem.setOnMenuItemClickListener(this);


		MenuItem unsubscribeItem = menu.findItem(R.id.action_unsubscribe);
		unsubscribeItem.setOnMenuItemClickListener(this);
		unsubscribeItem.setVisible(false);

		MenuItem feedbackItem = menu.findItem(R.id.action_feedback);
		feedbackItem.setOnMenuItemClickListener(this);


		MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
		assert(mediaRouteMenuItem != null);

		MediaRouteActionProvider mediaRouteActionProvider =
				(MediaRouteActionProvider)
						MenuItemCompat.getActionProvider(mediaRouteMenuItem);
		assert(mediaRouteActionProvider != null);
		// The route button offers the same routes that onStart discovers.
		mediaRouteActionProvider.setRouteSelector(mSelector);

		MenuItem wifiDisplaySettingsMenuItem = menu.findItem(R.id.wifi_display_settings_menu_item);
		assert(wifiDisplaySettingsMenuItem != null);
		// The Wi-Fi display settings item is always hidden.
		wifiDisplaySettingsMenuItem.setVisible(false);


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Items are matched by title text rather than by id, so these branches depend on the menu
		// titles starting with "Tell" or being exactly "Unsubscribe" or "Feedback". Returning
		// false does not consume the click, so onOptionsItemSelected runs as well.
		if (item.getTitle().toString().startsWith("Tell")) {
			this.startActivity(createShareIntent());
		}
		else if (item.getTitle().equals("Unsubscribe")) {
			SubscribeUtil.unSubscribe(MainActivity.this);
		}
		else if (item.getTitle().equals("Feedback")) {
			// Opens a chooser for a mailto address, with the subject set to the app name followed
			// by " Feedback".
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts(
							"mailto", "feedback@videoapp.example", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
			startActivity(Intent.createChooser(emailIntent, ""));
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// When the drawer is locked this branch always calls openDrawer; otherwise the
				// home button toggles the drawer.
				if (!isDrawerLocked && mDrawerLayout.isDrawerOpen(flyoutScroller)) {
					mDrawerLayout.closeDrawer(flyoutScroller);
				}
				else {
					mDrawerLayout.openDrawer(flyoutScroller);
				}
				break;

			default:

				// The add action is found by comparing its title with the add_title string.
				if (item.getTitle().equals(getResources().getString(R.string.add_title))) {
					// On the "recent" page, or with an empty title, the user picks a page in
					// AddActivity (result code 6). On any other page the current page itself is
					// saved as a local playlist entry.
					if (getTitle().equals(getString(R.string.recent)) || getTitle().equals("")) {
						startActivityForResult(new Intent(this, AddActivity.class), 6);
					}
					else {
						// The default entry uses the page title as both title and link. The
						// fragment under selectedtag replaces it with its own content: a pager's
						// selected grid, a grid, or a search list, whose empty attribute1 then
						// becomes "3".
						String value = getTitle().toString();
						Content co = new Content();
						co.setTitle(value);
						co.setLink(value);
						if (selectedtag != null) {
							Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);

							if (f instanceof TuvituPagerFragment) {
								if (((TuvituPagerFragment) f).getAdapter().getSelectedFragment() instanceof TuvituGridFragment) {
									co = ((TuvituGridFragment) ((TuvituPagerFragment) f).getAdapter().getSelectedFragment()).getContent();
								}
							}
							if (f instanceof TuvituGridFragment) {
								co = ((TuvituGridFragment) f).getContent();
							}

							if (f instanceof SearchListFragment) {
								co = ((SearchListFragment) f).getContent();

								if (co.getAttribute1().length() == 0) co.setAttribute1("3");

							}
						}
						MyDatabase db = new MyDatabase(this, TuvituHomeFragment.DBNAME).open();
						// Every saved entry gets category "0", and a link starting with "@" or "#"
						// forces attribute1 to "3".
						co.setCategory("0");

						if (co.getLink().startsWith("@") || co.getLink().startsWith("#")) {
							co.setAttribute1("3");
						}

						ArrayList<Content> defaultItems = db.fetchAllItemsArray();

						// A stored row whose title equals the page title replaces co; when several
						// match, the last one wins.
						for (Content c : defaultItems) {
							if (c.getTitle().equals(value)) {
								co = c;
							}
						}
						// A row is inserted only for a non-empty title that hasDB reports absent;
						// afterwards the app returns to the "play_list" back stack entry, or
						// pushes a new home fragment when no such entry exists. Both branches show
						// the same toast.
						if (!db.hasItem(value) && value.length() > 0) {
							db.createItem(co);
							FragmentManager fm = getSupportFragmentManager();
							if (!fm.popBackStackImmediate("play_list", 0)) {
								fm.beginTransaction().replace(R.id.content_frame, new TuvituHomeFragment(), "play_list")
										.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
										.addToBackStack("play_list")
										.commit();
							}

							if (selectedtag != null) {
								Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);

								if (f instanceof TuvituGridFragment) {
								}
							}

							Toast.makeText(this, getResources().getString(R.string.was_added_title) + " '" + value + "'", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(this, getResources().getString(R.string.was_added_title) + " '" + value + "'", Toast.LENGTH_SHORT).show();
						}
						// Closed after both branches, once the insert and the back stack changes
						// are done.
						db.close();
					}
				}
				else return super.onOptionsItemSelected(item);
				break;
		}
		return true;
	}

	/**
	 * A plain ACTION_SEND intent whose text contains the app URL; the drawer's recommend entry and
	 * the share menu item both use it.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "I’m using TubeVideos App to stream and download videos. Get yours from " + getString(R.string.app_url));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		return shareIntent;
	}

	public void call(View v) {
		if (selectedtag != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);

			if (f instanceof TuvituListFragment) {
			}
		}
	}

	public void menu(View v) {
	}

	/**
	 * Refreshes the fragment tagged "play_list". For a pager with an adapter it refreshes the
	 * selected child if that is a home fragment, else child 0 if that one is; with no adapter the
	 * pager refreshes itself; a plain home fragment refreshes directly.
	 */
	public void refresh() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("play_list");

		if (f instanceof TuvituHomePagerFragment) {

			FragmentsAdapter adapter = ((TuvituHomePagerFragment) f).getAdapter();
			if (adapter != null) {
				Fragment cf = adapter.getSelectedFragment();
				if (cf instanceof TuvituHomeFragment) {
					((TuvituHomeFragment) cf).refreshAdapter(this);
				}
				else {
					if (adapter.getFragment(0) instanceof TuvituHomeFragment)
						((TuvituHomeFragment) adapter.getFragment(0)).refreshAdapter(this);
				}
			}
			else {
				((TuvituHomePagerFragment) f).refresh();
			}


		}

		else if (f instanceof TuvituHomeFragment) {
			((TuvituHomeFragment) f).refreshAdapter(this);
		}

	}

	/**
	 * Forwards to the fragment registered under selectedtag, or for either pager type to the
	 * adapter's selected child; only downloads fragments act. Any exception, such as from a pager
	 * with no adapter, is printed and ignored.
	 */
	public void add(View v) {
		try {
			if (selectedtag != null) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);

				if (f instanceof TuvituHomePagerFragment) {
					Fragment cf = ((TuvituHomePagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof SafaricomDownloadsFragment) {
						((SafaricomDownloadsFragment) cf).add(this);
					}
				}
				else if (f instanceof TuvituPagerFragment) {
					Fragment cf = ((TuvituPagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof SafaricomDownloadsFragment) {
						((SafaricomDownloadsFragment) cf).add(this);
					}
				}
				else if (f instanceof TuvituGridFragment) {
				}

				else if (f instanceof SafaricomDownloadsFragment) {
					((SafaricomDownloadsFragment) f).add(this);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete reaches list and downloads fragments, either top-level or as a pager's selected
	 * child; the two checks on cf are separate ifs, and a fragment can match only one of them.
	 */
	public void delete(View v) {
		try {
			if (selectedtag != null) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);
				if (f instanceof TuvituHomePagerFragment) {
					Fragment cf = ((TuvituHomePagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof TuvituListFragment) {
						((TuvituListFragment) cf).delete(this);
					}
					if (cf instanceof SafaricomDownloadsFragment) {
						((SafaricomDownloadsFragment) cf).delete(this);
					}
				}
				else if (f instanceof TuvituPagerFragment) {
					Fragment cf = ((TuvituPagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof TuvituListFragment) {
						((TuvituListFragment) cf).delete(this);
					}
					if (cf instanceof SafaricomDownloadsFragment) {
						((SafaricomDownloadsFragment) cf).delete(this);
					}
				}
				else if (f instanceof TuvituListFragment) {
					((TuvituListFragment) f).delete(this);
				}
				else if (f instanceof SafaricomDownloadsFragment) {
					((SafaricomDownloadsFragment) f).delete(this);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Share reaches a grid either as a pager's selected child or top-level, and a list only as a
	 * pager's selected child.
	 */
	public void share(View v) {
		try {
			if (selectedtag != null) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);
				if (f instanceof TuvituPagerFragment) {
					Fragment cf = ((TuvituPagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof TuvituGridFragment) {
						((TuvituGridFragment) cf).share(this);
					}
					if (cf instanceof TuvituListFragment) {
						((TuvituListFragment) cf).share(this);
					}
				}
				else if (f instanceof TuvituGridFragment) {
					((TuvituGridFragment) f).share(this);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as share, but top-level list fragments are handled as well.
	 */
	public void sharePopup(View v) {
		try {
			if (selectedtag != null) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);
				if (f instanceof TuvituPagerFragment) {
					Fragment cf = ((TuvituPagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof TuvituGridFragment) {
						((TuvituGridFragment) cf).sharePopup(this);
					}
					if (cf instanceof TuvituListFragment) {
						((TuvituListFragment) cf).sharePopup(this);
					}
				}
				else if (f instanceof TuvituGridFragment) {
					((TuvituGridFragment) f).sharePopup(this);
				}
				else if (f instanceof TuvituListFragment) {
					((TuvituListFragment) f).sharePopup(this);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Play reaches grid and list fragments, top-level or as a pager's selected child; errors are
	 * printed and ignored.
	 */
	public void play(View v) {
		try {
			if (selectedtag != null) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);
				if (f instanceof TuvituPagerFragment) {
					Fragment cf = ((TuvituPagerFragment) f).getAdapter().getSelectedFragment();
					if (cf instanceof TuvituGridFragment) {
						((TuvituGridFragment) cf).play(this);
					}
					if (cf instanceof TuvituListFragment) {
						((TuvituListFragment) cf).play(this);
					}
				}
				else if (f instanceof TuvituGridFragment) {
					((TuvituGridFragment) f).play(this);
				}
				else if (f instanceof TuvituListFragment) {
					((TuvituListFragment) f).play(this);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a top-level grid fragment can download, and unlike the other handlers this one has no
	 * exception handling.
	 */
	public void download(View v) {
		if (selectedtag != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(selectedtag);
			if (f instanceof TuvituGridFragment) {
				((TuvituGridFragment) f).download();
			}
		}
	}

	/**
	 * Changes which fragment tag the button handlers and the add action look up.
	 */
	public void setSelectedTag(String s) {
		this.selectedtag = s;
	}

	/**
	 * Sets the highlighted selected view
	 *
	 * @param id the id of the view to select
	 */
	public void setSelectedPage(int id) {
		// Only direct children of the flyout are visited, and only LinearLayout ones are restyled.
		// The match gets the highlight and tab line, and its title label becomes the activity
		// title; every other LinearLayout child gets the plain look with no tab line.
		View v;
		LinearLayout flyoutView = (LinearLayout) findViewById(R.id.flyout);
		if (flyoutView != null) {
			for (int i = 0; i < flyoutView.getChildCount(); i++) {
				v = flyoutView.getChildAt(i);
				if (id == v.getId() && v instanceof LinearLayout) {
					v.setBackgroundResource(R.drawable.flyout_highlight_selector_no_shadow);
					View view = v.findViewById(R.id.leftTabLine);
					if (view != null) view.setBackgroundResource(R.drawable.flyout_tab_background);
					view = v.findViewById(R.id.title);
					if (view != null) this.setTitle(((TextView) view).getText());
				}
				else if (v instanceof LinearLayout) {
					v.setBackgroundResource(R.drawable.flyout_item_background_selector);
					View view = v.findViewById(R.id.leftTabLine);
					if (view != null) view.setBackgroundDrawable(null);

				}
			}
		}
	}

	public void setupPlaylists() throws Exception {
		// Rebuilds the playlists section: the label and line views are kept, everything else is
		// removed, and then one entry is added per local database row.
		ViewGroup flyoutView = (ViewGroup) findViewById(R.id.flyout); //root view
		if (flyoutView != null) {
			LinearLayout cl = (LinearLayout) flyoutView.findViewById(R.id.flyout_playlists);
			// Returning here also skips the category loader started at the end of this method.
			if (cl == null) return;
			View label2 = cl.findViewById(R.id.flyout_playlists_label);
			View line2 = cl.findViewById(R.id.flyout_playlists_line);
			cl.removeAllViews();
			cl.addView(label2);
			cl.addView(line2);
			LinearLayout recentLayout = (LinearLayout) flyoutView.findViewById(R.id.flyout_recent);
			recentLayout.setOnClickListener(this);

			//Setup Local Playlists
			MyDatabase db = new MyDatabase(this, TuvituHomeFragment.DBNAME).open(); //Open Database
			Cursor cursor = db.fetchAllItems();
			boolean set = false;

			// The filtered query for rows whose "other" column is "local" runs only when the table
			// has at least one row.
			if (cursor.getCount() > 0) {
				set = true;
			}
			// Every local entry gets the same id 4, so PageSwitcher tells them apart by their
			// content description, not by id.
			int id = 4;
			if (set) {
				Cursor c;
				int size;

				c = db.fetchAllItems("other=?", new String[]{"local"}, null);
				size = c.getCount();
				Content content;


				for (int i = 0; i < size; i++) {
					c.moveToPosition(i);
					content = MyDatabase.getItem(c);
					// Local entries show a fixed icon in setupFlyoutItem, so this image value only
					// ends up in the content description.
					content.setImage("'");
					setupFlyoutItem(cl, id, content, true);
				}

				// The section is made visible here once it has a local entry; this method never
				// hides it.
				if (size > 0) cl.setVisibility(View.VISIBLE);
				c.close();

			}
			cursor.close(); //Close cursor
			db.close(); //Close database
		}

		//Setup Categories
		getSupportLoaderManager().initLoader(10000000, null, this); //loads the category menu
	}

	public void setupFlyoutItems(ViewGroup flyoutView, List<Content> items) {
		// With an empty list the subscriptions section is only hidden, and its old entries stay in
		// place.
		LinearLayout cl = (LinearLayout) flyoutView.findViewById(R.id.flyout_subscriptions);
		if (cl == null) return;
		if (items.size() == 0) {
			cl.setVisibility(View.GONE);
		}
		else {
			View label2 = cl.findViewById(R.id.flyout_subscriptions_label);
			View line2 = cl.findViewById(R.id.flyout_subscriptions_line);
			cl.removeAllViews();
			cl.addView(label2);
			cl.addView(line2);
			cl.setVisibility(View.VISIBLE);
		}

		// Ids start at 4 and the entry with id 4 is skipped, so the first item is never shown. For
		// three items, entries with ids 5 and 6 are added for the second and third.
		int id = 4;
		for (Content item : items) {
			if (id != 4) setupFlyoutItem(cl, id, item, false);
			id += 1;
		}
	}

	public void setupFlyoutItem(ViewGroup flyoutView, int id, Content item, boolean local) {
		// Packs the item's fields into the title's content description as "key|value" lines joined
		// by blank lines, for example "title|News" then "link|x", which getAttribute reads back.
		// StringBuilder writes a null field as "null", while a null date becomes empty; a value
		// containing "|" or a newline would be split when read back.
		LinearLayout flyoutItemView = (LinearLayout) getLayoutInflater().inflate(R.layout.flyout_item, null);
		flyoutItemView.setId(id);
		TextView title = (TextView) flyoutItemView.findViewById(R.id.title);

		if (title != null) {
			title.setText(item.getTitle());
			StringBuilder description = new StringBuilder();
			description.append("id").append("|").append(item.getID()).append("\n\n")
					.append("title").append("|").append(item.getTitle()).append("\n\n")
					.append("link").append("|").append(item.getLink()).append("\n\n")
					.append("description").append("|").append(item.getDescription()).append("\n\n")
					.append("image").append("|").append(item.getImage()).append("\n\n")
					.append("other").append("|").append(item.getOther()).append("\n\n")
					.append("attribute1").append("|").append(item.getAttribute1()).append("\n\n")
					.append("attribute2").append("|").append(item.getAttribute2()).append("\n\n")
					.append("date").append("|").append(item.getDate() == null ? "" : item.getDate().toString()).append("\n\n")
					.append("category").append("|").append(item.getCategory()).append("\n\n")
					.append("local").append("|").append(local ? "1" : "0");
			title.setContentDescription(description.toString());
			title.setTypeface(playlistface_light);
		}

		ImageView thumbnail = (ImageView) flyoutItemView.findViewById(R.id.icon);
		// Local entries always get the fixed icon; other entries load their image only when it is
		// non-empty, and otherwise keep the layout's default.
		if (local) thumbnail.setImageBitmap(Resource.getBitmap(this, "/res/icons/icon.png", false));
		else if (item.getImage() != null && !item.getImage().isEmpty()) {
			thumbnail.setImageBitmap(Resource.getBitmap(this, item.getImage(), false));
		}

		flyoutItemView.setOnClickListener(this);

		if (flyoutView != null) {
			flyoutView.addView(flyoutItemView);
		}
	}

	/**
	 * Labels are looked up under the scroller and the clickable rows under the flyout. The three
	 * fixed rows (recent, all downloads, recommend) are all routed to onClick.
	 */
	public void setupFlyout() {
		View flyoutView = findViewById(R.id.flyout_scroller); //get scroller
		TextView recentView = (TextView) flyoutView.findViewById(R.id.flyout_recent_label);
		recentView.setTypeface(playlistface_light);
		TextView alldownloadsView = (TextView) flyoutView.findViewById(R.id.flyout_alldownloads_label);
		alldownloadsView.setTypeface(playlistface_light);
		TextView recommendView = (TextView) flyoutView.findViewById(R.id.flyout_recommended_label);
		recommendView.setTypeface(playlistface_light);

		flyoutView = findViewById(R.id.flyout);
		LinearLayout recentLayout = (LinearLayout) flyoutView.findViewById(R.id.flyout_recent);
		recentLayout.setOnClickListener(this);

		LinearLayout alldownloadsLayout = (LinearLayout) flyoutView.findViewById(R.id.flyout_alldownloads);
		alldownloadsLayout.setOnClickListener(this);

		LinearLayout recommendLayout = (LinearLayout) flyoutView.findViewById(R.id.flyout_recommend);
		recommendLayout.setOnClickListener(this);

		getSupportLoaderManager().initLoader(10000000, null, this); //loads the category menu
	}

	@Override
	public void onClick(View v) {
		Handler handler = new Handler();
		if (!isDrawerLocked) {
			mDrawerLayout.closeDrawer(flyoutScroller); //close before transition
		}
		handler.postDelayed(new PageSwitcher(v), 300); //delay to close

		if (actionMode != null) actionMode.finish();

	}

	@Override
	public Loader<List<Content>> onCreateLoader(int id, Bundle args) {
		String locale = Utils.hasLocale(getString(R.string.locale))  ? "-" + getString(R.string.locale) : "";

		return new MenuLoader(this, "/res/data/categories" + locale + ".xml");
	}


	@Override
	public void onLoadFinished(Loader<List<Content>> loader, List<Content> items) {

		if (items != null) {
			menuItems = items;
			setupFlyoutItems((ViewGroup) findViewById(R.id.flyout), items);
		}
		else {
			showLoadingError();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Content>> loader) {

	}

	private void showLoadingError() {
		getSupportLoaderManager().destroyLoader(10000000);
	}

	/**
	 * Runs on the main thread after the drawer has closed. It first highlights the entry and sets
	 * the title through setSelectedPage, then opens the page that belongs to the captured id.
	 */
	private class PageSwitcher implements Runnable {

		private View v;
		private int id;

		public PageSwitcher(View v) {
			this.v = v;
			this.id = v.getId();
		}

		@Override
		public void run() {
			FragmentManager fm = getSupportFragmentManager();
			MainActivity.this.setSelectedPage(id);
			View flyoutView = findViewById(R.id.flyout);
			View view1 = flyoutView.findViewById(R.id.flyout_recent_line);
			View view2 = flyoutView.findViewById(R.id.flyout_alldownloads_line);
			View view3 = flyoutView.findViewById(R.id.flyout_recommend_line);
			switch (id) {
				case R.id.flyout_recent:
					// Button handlers now target the home list; popping everything returns the
					// content frame to its root fragment.
					selectedtag = "play_list";

					if (view1 != null) view1.setBackgroundResource(R.drawable.flyout_tab_background);
					if (view2 != null) view2.setBackgroundDrawable(null);
					if (view3 != null) view3.setBackgroundDrawable(null);

					// With a null name, this pops the whole back stack and returns to the root
					// content.
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					break;
				case R.id.flyout_alldownloads:
					// Downloads use the tag and back stack name "77". If an entry with that name
					// exists, flags 0 pop back to it and leave it on top; otherwise a new
					// downloads fragment is pushed.
					selectedtag = "77";

					if (view1 != null) view1.setBackgroundDrawable(null);
					if (view2 != null) view2.setBackgroundResource(R.drawable.flyout_tab_background);
					if (view3 != null) view3.setBackgroundDrawable(null);

					setTitle(getString(R.string.my_downloads));

					Content content = new Content();
					content.setTitle("Downloads");
					content.setLink("ALL_DOWNLODS");


					getSupportActionBar().setIcon(R.drawable.logo);
					if (!fm.popBackStackImmediate("77", 0)) {
						fm.beginTransaction().replace(R.id.content_frame, SafaricomDownloadsFragment.newInstance("77", content), "77")
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
								.addToBackStack("77")
								.commit();
					}


					break;
				case R.id.flyout_recommend:
					if (view1 != null) view1.setBackgroundDrawable(null);
					if (view2 != null) view2.setBackgroundDrawable(null);
					if (view3 != null) view3.setBackgroundDrawable(null);

					// The recommend entry only opens the share intent; it changes neither the
					// fragment nor selectedtag.
					MainActivity.this.startActivity(createShareIntent());
					break;
				default:
					Content co = new Content();

					if (view1 != null) view1.setBackgroundDrawable(null);
					if (view2 != null) view2.setBackgroundDrawable(null);
					if (view3 != null) view3.setBackgroundDrawable(null);


					// These defaults stay in use only when the clicked view is not a ViewGroup;
					// dynamic entries overwrite them from their packed content description.
					CharSequence category = "9";
					CharSequence tag = "pager_list";
					CharSequence link = "";
					boolean local = false;
					if (v instanceof ViewGroup) {
						TextView view = (TextView) v.findViewById(R.id.title);
						// The "~" prefix plus the entry's title gives each dynamic page its own
						// fragment tag and back stack name.
						tag = "~" + view.getText();
						CharSequence description = view.getContentDescription();
						category = MainActivity.getAttribute("category", description);
						link = MainActivity.getAttribute("link", description);

						selectedtag = tag.toString();
						co.setTitle(MainActivity.getAttribute("title", description));
						co.setLink(link.toString());
						co.setDescription(MainActivity.getAttribute("description", description));
						co.setImage(MainActivity.getAttribute("image", description));
						co.setOther(MainActivity.getAttribute("other", description));
						// Pages opened from the drawer always get attribute1 "4", whatever the
						// stored value is; category is passed separately and not set on co.
						co.setAttribute1("4");
						co.setAttribute2(MainActivity.getAttribute("attribute2", description));


						co.setDate(TimeUtil.parseDate(MainActivity.getAttribute("date", description)));

						String value = MainActivity.getAttribute("local", description);
						if (value != null && value.equals("1")) local = true;
						else local = false;
					}

					getSupportActionBar().setIcon(R.drawable.logo);
					setTitle(co.getTitle());
					// Only the last four characters of the category are kept, so "100123" becomes
					// "0123".
					if (category != null && category.length() > 4) {
						category = category.toString().substring(category.length() - 4, category.length());
					}

					// The app first tries to go back to an existing back stack entry with this
					// tag. If there is none and no fragment carries the tag, it pushes a list
					// fragment for local entries or a pager otherwise; if a fragment has the tag
					// but is not on the back stack, nothing changes.
					if (!fm.popBackStackImmediate(tag.toString(), 0)) {
						if (fm.findFragmentByTag(tag.toString()) == null)
							fm.beginTransaction().replace(R.id.content_frame, local ? TuvituListFragment.newInstance(co.getTitle()) :
							TuvituPagerFragment.newInstance(category.toString(), co), tag.toString())
									.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
									.addToBackStack(tag.toString())
									.commit();
					}
			}
		}
	}


	/**
	 * Fetches url through HttpUtil, with a ModelParser collecting "item" elements. Any failure is
	 * logged and null is returned, which onLoadFinished treats as a load error.
	 */
	private static class MenuLoader extends AsyncLoader<List<Content>> {
		Context context;
		public MenuLoader(Context context, String path) {
			super(context, path);
			this.context = context;
		}

		@Override
		public List<Content> loadInBackground() {
			try {
				ModelParser parser = new ModelParser("item", -1);
				new HttpUtil(context).doGet(url, parser);
				try {
					// The parser is closed in the finally block even when getItems throws.
					return parser.getItems();
				}
				finally {
					parser.close();
				}
			}
			catch (Exception e) {
				Log.e("MainActivity", new Date().toString() + ": Failed to fetch menu", e);
			}
			return null;
		}
	}

	/**
	 * StringTokenizer treats each character of "\n\n" as a delimiter and skips empty tokens, so
	 * each "key|value" line becomes one token. The first line whose key matches returns its second
	 * "|" token; "date|" or a missing key gives "". A value is cut at any further "|", and a null
	 * description is caught and also gives "".
	 */
	public static String getAttribute(String arg, CharSequence description) {
		try {
			StringTokenizer st = new StringTokenizer(description.toString(), "\n\n");
			StringTokenizer st2;
			while (st.hasMoreElements()) {
				st2 = new StringTokenizer(st.nextToken(), "|");
				String key = st2.nextToken();
				if (key.equals(arg) && st2.hasMoreElements()) {
					return st2.nextToken();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The receiver app is stopped and the channel removed only when the app was started and the
	 * client is connected; a client whose app was not started (its launch failed or is still to
	 * come) is disconnected all the same. signOut also clears the static device, client and
	 * session. Passing false keeps the client reference.
	 */
	private void teardown(boolean signOut) {
		Log.d("MainActivity", "teardown");
		if (mApiClient != null) {
			if (mApplicationStarted) {
				if (mApiClient.isConnected()) {
					try {
						// The receiver app is stopped before the player's message channel is
						// removed. An IOException while removing the channel is logged, and the
						// disconnect below still runs.
						Cast.CastApi.stopApplication(mApiClient, mSessionId);
						if (mRemoteMediaPlayer != null) {
							Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
							// Nulling the player makes any later teardown skip the channel
							// removal.
							mRemoteMediaPlayer = null;
						}
					}
					catch (IOException e) {
						Log.e("MainActivity", "Exception while removing channel", e);
					}
					mApiClient.disconnect();
				}
				mApplicationStarted = false;
			}
			else {
				mApiClient.disconnect();
			}
		}
		if (signOut) {
			mApiClient = null;
			mSelectedDevice = null;
			mSessionId = null;
		}
		// The reconnect flag is cleared on every teardown, so the next onConnected launches the
		// receiver app again.
		mWaitingForReconnect = false;
	}

	//Advert Code
	private InterstitialAd newInterstitialAd() {
		// When an ad is closed, goToNextLevel replaces it with a fresh instance, which may start
		// loading the next ad.
		InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
				goToNextLevel();
			}
		});
		return interstitialAd;
	}

	/**
	 * Called after AddActivity returns; when no loaded ad exists, the current instance, even one
	 * still loading, is replaced with a new one.
	 */
	public void showAd() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
			AnalyticsUtils.sendEvent(this, "interstitial", "show", "");

		}
		else {
			goToNextLevel();
		}
	}

	private void loadAd() {
		// A request is sent only with probability 0.45; an instance that never loads stays
		// unloaded, so showAd just replaces it.
		if (Math.random() < 0.45d) {
			AdRequest adRequest = new AdRequest.Builder()
					.setRequestAgent("android_studio:ad_template").build();
			mInterstitialAd.loadAd(adRequest);

		}
	}

	private void goToNextLevel() {
		// Create a fresh interstitial and load it for the next showing.
		mInterstitialAd = newInterstitialAd();
		loadAd();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	//CHROMECAST
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private final class MyCallback extends MediaRouter.Callback {
		/**
		 * Keeps the CASTING preference in line with route availability: "on" once a non-default
		 * route matches the selector, "off" when none is left.
		 */
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			if (router.isRouteAvailable(mSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
				PreferencesUtils.setString(MainActivity.this, R.string.CASTING, "on");
			}
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			if (!router.isRouteAvailable(mSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
				PreferencesUtils.setString(MainActivity.this, R.string.CASTING, "off");
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			// Routes whose extras hold no cast device give null, and then no client is built.
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());

			if (mSelectedDevice != null) {
				Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

				// A new client is built for each selected device; its callbacks launch the
				// receiver app or tear the session down.
				mApiClient = new GoogleApiClient.Builder(MainActivity.this)
						.addApi(Cast.API, apiOptionsBuilder.build())
						.addConnectionCallbacks(new ConnectionCallbacks())
						.addOnConnectionFailedListener(new ConnectionFailedListener())
						.build();
				mApiClient.connect();
			}
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			// teardown(false) keeps the client reference, and only the device is cleared here.
			teardown(false);
			mSelectedDevice = null;
		}
	}

	/**
	 * Only logs status and volume changes; when the receiver app disconnects, the session is torn
	 * down while the client reference is kept.
	 */
	Cast.Listener mCastClientListener = new Cast.Listener() {

		@Override
		public void onApplicationStatusChanged() {
			if (mApiClient != null) {
				Log.d(MainActivity.this.getClass().getSimpleName(), "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
			}
		}


		@Override
		public void onVolumeChanged() {
			if (mApiClient != null) {
				Log.d(MainActivity.this.getClass().getSimpleName(), "onVolumeChanged: " + Cast.CastApi.getVolume(mApiClient));
			}
		}

		@Override
		public void onApplicationDisconnected(int errorCode) {
			teardown(false);
		}
	};

	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		/**
		 * After a suspension the receiver app is still running, so the reconnect only clears the
		 * flag. Otherwise the app is launched with relaunch set to false; success stores the
		 * session id and marks the app started, and failure tears the session down.
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;
			}
			else {
				try {
					Cast.CastApi.launchApplication(mApiClient, getString(R.string.app_id), false)
							.setResultCallback(
									new ResultCallback<Cast.ApplicationConnectionResult>() {
										@Override
										public void onResult(Cast.ApplicationConnectionResult result) {
											Status status = result.getStatus();
											if (status.isSuccess()) {
												result.getApplicationMetadata();
												mSessionId = result.getSessionId();
												result.getApplicationStatus();
												result.getWasLaunched();
												mApplicationStarted = true;
												Toast.makeText(MainActivity.this, "Please select video to play remotely", Toast.LENGTH_LONG).show();

												AnalyticsUtils.sendEvent(MainActivity.this, "videos", "cast", "MainActivity");
											}
											else {
												teardown(false);
											}
										}
									}
							);
				}
				catch (Exception e) {
					Log.e("MainActivity", "Failed to launch application", e);
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Makes the next onConnected skip the launch, because the connection is coming back to
			// a running app.
			mWaitingForReconnect = true;
		}
	}

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// A failed connection tears the session down without signing out; teardown disconnects
			// the client, since no app was started.
			teardown(false);
		}
	}

}
