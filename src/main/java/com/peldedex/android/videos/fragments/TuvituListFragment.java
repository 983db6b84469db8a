/*
 * Shows the saved videos of one playlist in a grid, reading from a database table named by the
 * "playlist" argument. A spinner re-sorts the table and swipe-to-refresh requeries it. Context
 * menus, popup menus and dialogs play, share, download or remove the selected item. The
 * fragment-wide database is opened in onCreate and closed in onDetach, while deletes and downloads
 * open their own short-lived instances. The list loader always yields null, so loader 4001 only
 * ever reaches the loading-error path, which destroys it again.
 */
package com.peldedex.android.videos.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.ListCursorAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.DialogUtils;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.VideoUtil;

import java.io.File;
import java.util.List;

/**
 * Holds the grid adapter and one open database between onCreate and onDetach, and acts as the
 * listener for its own spinner, swipe layout and menu items.
 */
public class TuvituListFragment extends ErrorGridFragment implements LoaderManager.LoaderCallbacks<List<Content>>,
		SwipeRefreshLayout.OnRefreshListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Name of the playlist table, read from the "playlist" argument; every MyDatabase opened here
	 * uses it except the "pending" and "downloads" tables in download.
	 */
	private String tag;
	private ListCursorAdapter adapter;
	/**
	 * Opened in onCreate and used by onActivityCreated and onItemSelected; those callbacks rely on
	 * it still being open.
	 */
	private MyDatabase db;
	private Spinner catspinner;

	public static boolean INTERRUPTED = true;

	public static TuvituListFragment newInstance(String tag) {
		TuvituListFragment f = new TuvituListFragment();
		// Supply index input as an argument.
		f.setArguments(createArgs(tag));
		return f;
	}

	/**
	 * Kept separate from newInstance so the same bundle shape can be built without creating the
	 * fragment.
	 */
	public static Bundle createArgs(String tag) {
		Bundle args = new Bundle();
		args.putString("playlist", tag);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falling back to Bundle.EMPTY gives a null tag instead of a NullPointerException when no
		// arguments were set.
		final Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
		tag = args.getString("playlist");
		db = new MyDatabase(getActivity(), tag).open();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		View v = inflater.inflate(R.layout.frag_grid_spinner, container, false);
		v.findViewById(R.id.layout_more).setVisibility(View.GONE);
		catspinner = (Spinner) v.findViewById(R.id.sp_lang);
		ArrayAdapter<CharSequence> catadapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.spinner_sortby, R.layout.simple_spinner_item);
		catadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		catspinner.setAdapter(catadapter);
		catspinner.setOnItemSelectedListener(this);

		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_grid);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.google_plus, R.color.twitter, R.color.youtube, R.color.primary);
		grid = (GridView) v.findViewById(R.id.grid);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetched with the table's default order; the spinner later swaps in a newly ordered
		// cursor and adapter.
		final Cursor c = db.fetchAllItems();
		adapter = new ListCursorAdapter(this, c, "1");
		grid.setAdapter(adapter);
		if (adapter.getCount() > 0) {
			Content content = adapter.getItem(0);
			// The folder is updated only when the table has at least one row.
			updateFolder(getActivity(), tag, MyDatabase.getItems(c), true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (db.isOpen()) {
			db.close();
		}
	}

	@Override
	public void onPause() {
		// Stores the adapter's position in the arguments bundle, so the value stays with the
		// fragment across pauses.
		getArguments().putInt("position", adapter.getPosition());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// For the download, delete and share views the action runs straight away and no menu is
		// built; the image view does nothing, and any other view inflates R.menu.context_menu.
		if (v.getId() == R.id.download) {
			showDownloadDialog(getActivity(), adapter.getSelectedItem());
		} else if (v.getId() == R.id.img_video) {
		} else if (v.getId() == R.id.delete) {
			delete(getActivity());
		} else if (v.getId() == R.id.share) {
			try {
				sharePopup(getActivity());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		// Ids 1 and 2 choose the download method; the later branches compare titles instead. The
		// Play and Share checks are separate ifs, so they run whatever the earlier branch did.
		if (item.getItemId() == 1) {
			download(1);
		} else if (item.getItemId() == 2) {
			download(2);
		} else if (item.getTitle().equals("Remove")) {
			delete(getActivity());
		}

		if (item.getTitle().equals("Play")) {
			Content c = adapter.getSelectedItem();
			VideoUtil.play(getActivity(), c, c.getImage().contains("ytimg"));

		}

		if (item.getTitle().equals("Share")) {
			// The provider only records share history under the given file name; the intent itself
			// is started directly.
			ShareActionProvider myShareActionProvider = new ShareActionProvider(getActivity());
			myShareActionProvider.setShareHistoryFileName("share_history.xml");
			Intent shareIntent = createShareIntent();

			myShareActionProvider.setShareIntent(shareIntent);
			startActivity(shareIntent);

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume;

		// Matching on the title as well as the id lets any menu item titled "Refresh" trigger a
		// refresh.
		if (item.getItemId() == R.id.menu_refresh || item.getTitle().equals("Refresh")) {
			refresh();
			consume = true;
		} else {
			consume = super.onOptionsItemSelected(item);
		}
		return consume;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.layout_action_share:
			break;

		case R.id.menu_play:
			Content c = adapter.getSelectedItem();
			VideoUtil.play(getActivity(), c, c.getImage().contains("ytimg"));
			break;

		case R.id.menu_remove:
			// This local instance shadows the db field, so the fragment-wide connection is not
			// closed here.
			MyDatabase db = new MyDatabase(getActivity(), tag);
			db.open();
			Content content = adapter.getSelectedItem();
			db.deleteItem(content.getTitle());
			db.close();
			refresh();
			Log.i("MENU", "Deleted in db: " + content.getTitle());
			Toast.makeText(getActivity(), "Removed Video", Toast.LENGTH_SHORT).show();
			// Assumes the fragment tagged "play_list" exists and is a TuvituHomeFragment; it is
			// cast without a check and asked to redraw the avatar for this playlist.
			Fragment f = getFragmentManager().findFragmentByTag("play_list");
			((TuvituHomeFragment) f).updateFolderAvatar(tag);
			break;

		case R.id.menu_refresh:
			// Only redraws the grid; unlike refresh() it does not requery the cursor.
			adapter.notifyDataSetChanged();
			break;

		default:
			consumed = false;
		}
		return consumed;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent.getId() == R.id.sp_lang) {
			String orderby = null;
			// Each position becomes a SQL ORDER BY clause. Position 2 sorts titles
			// case-insensitively. Positions 3 and 4 add 0 to the column so SQLite compares
			// numbers: text values "9" and "10" sort as 10 before 9 under "0+other desc".
			switch (pos) {
			case 0:
				orderby = "_id desc";
				break;
			case 1:
				orderby = "_id";
				break;
			case 2:
				orderby = "title COLLATE NOCASE";
				break;
			case 3:
				orderby = "0+other desc";
				break;
			case 4:
				orderby = "0+attribute1";
				break;
			default:
				break;
			}
			final Cursor c = db.fetchAllItems(orderby);
			// The old cursor is captured before the adapter is replaced, so it can be closed once
			// the grid is using the new one.
			final Cursor old = adapter != null ? adapter.getCursor() : null;
			// Each selection builds a new adapter over a fresh cursor, so any selection held by
			// the old adapter is lost; the old adapter's cursor is closed once it is replaced.
			adapter = new ListCursorAdapter(this, c, "1");
			grid.setAdapter(adapter);
			if (old != null) old.close();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Builds a two-option dialog. Remove deletes the selected row by title and refreshes. Share
	 * sends the title plus a link, and a bare link value gets the watch URL prefix.
	 */
	public void share(final Context context) {
		final CharSequence items[] = new CharSequence[] { "Remove", "Share" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Options");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Remove")) {
					MyDatabase db = new MyDatabase(context, tag).open();
					db.deleteItem(adapter.getSelectedItem().getTitle());
					db.close();
					refresh();
				}
				if (items[item].equals("Share")) {
					String link = adapter.getSelectedItem().getLink();
					if (!StringUtil.isURL(link)) {
						link = "http://www.youtube.com/watch?v=" + link;
					}
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/*");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, adapter.getSelectedItem().getTitle() + " - "
							+ link);
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share");
					context.startActivity(shareIntent);
				}
			}
		});
		AlertDialog alert = builder.create();

		alert.show();

		// The divider is styled after show(), once the dialog's views exist.
		DialogUtils.setDialogTitleDivider(getActivity(), alert, true);
	}

	public void sharePopup(final Context context) throws Exception {
		// If the stored link is not a URL, the content code decides which of two URL prefixes is
		// put in front of it; after the share intent starts, an analytics event is sent under the
		// content code.
		final Content content = adapter.getSelectedItem();
		String link = content.getLink();
		if (!StringUtil.isURL(link)) {
			link = content.getCode().equals("safaricom") ? "http://safaricom.com/MyTunes/detail?contentid="
					+ content.getLink() : "http://youtube.com/watch?v=" + content.getLink();
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content.getTitle() + " - " + link);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

		context.startActivity(shareIntent);
		AnalyticsUtils.sendEvent(getActivity(), content.getCode(), "share", content.getTitle());
	}

	// Call to update the share intent
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/*");

		Uri data = Uri.parse("http://youtube.com/watch?v=" + adapter.getSelectedItem().getLink());

		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, data);
		return shareIntent;
	}

	@Override
	public Loader<List<Content>> onCreateLoader(int id, Bundle args) {
		// The loader type is an empty string, and the id passed to initLoader is not used here.
		return new PlayListLoader(getActivity(), "");
	}

	@Override
	public void onLoadFinished(Loader<List<Content>> loader, List<Content> data) {
		// Non-null data is ignored; a null result destroys the loader.
		if (data == null) {
			showLoadingError();
		}

	}

	@Override
	public void onLoaderReset(Loader<List<Content>> loader) {

	}

	@Override
	protected void onRetry() {
		// Re-creating loader 4001 leads back to onLoadFinished with null, because PlayListLoader
		// returns null.
		getActivity().getSupportLoaderManager().initLoader(4001, null, this);
	}

	private void showLoadingError() {
		// Kill loader immediately
		getActivity().getSupportLoaderManager().destroyLoader(4001);
	}

	@Override
	public void refresh() {
		// The requery is posted to the grid's message queue, so it runs after the current UI work,
		// while the spinner is switched off immediately, before the posted work runs.
		grid.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				adapter.getCursor().requery();
			}
		});
		swipeLayout.setRefreshing(false);
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	public void play(FragmentActivity activity) {
		// Passes whether the image URL contains "ytimg", the same flag the other play calls
		// compute.
		VideoUtil.play(activity, adapter.getSelectedItem(), adapter.getSelectedItem().getImage().contains("ytimg"));
	}

	/***
	 * Show popup dialog to download
	 * 
	 * @param c
	 * @param content
	 */
	public void showDownloadDialog(final Context c, final Content content) {
		// OK calls download(1) for the currently selected item; the content argument only decides
		// the dialog text.
		AlertDialog.Builder popDialog = new AlertDialog.Builder(c);
		final LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		TextView t = new TextView(c);
		t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Shows "Buy at" plus attribute1 when the code matches case-insensitively and attribute1
		// is non-empty, otherwise "Confirm Download".
		t.setText(content.getCode().equalsIgnoreCase("safaricom") && !content.getAttribute1().isEmpty() ? "Buy at "
				+ content.getAttribute1() : "Confirm Download");
		t.setTextColor(getResources().getColor(R.color.md_black_1000));
		t.setLines(2);
		t.setTextSize(20);
		t.setGravity(Gravity.CENTER);

		layout.addView(t);

		popDialog.setView(layout);
		popDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				download(1);
				dialog.dismiss();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = popDialog.create();
		dialog.show();
		DialogUtils.setDialogTitleDivider(getActivity(), dialog, true);
	}

	/**
	 * Adds the selected item to the "pending" and "downloads" tables, checked by title so repeat
	 * calls add no duplicate rows. Method 1 starts the TubeUtil download, method 2 only shows a
	 * toast, and other values do nothing. Any throwable hides the activity's progress indicator.
	 */
	public void download(int method) {
		try {
			Content content = adapter.getSelectedItem();
			MyDatabase db = new MyDatabase(getActivity(), "pending").open();
			if (!db.hasItem(content.getTitle())) db.createItem(content);
			db.close();
			db = new MyDatabase(getActivity(), "downloads").open();
			if (!db.hasItem(content.getTitle())) db.createItem(content);
			db.close();
			switch (method) {
			case 1:
				TubeUtil t = new TubeUtil();
				t.download(getActivity(), content, adapter.getSelectedItem().getImage().contains("ytimg"));
				break;
			case 2:
				Toast.makeText(getActivity(), "Your download will start shortly.", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			e.printStackTrace();
		}
	}

	public void delete(final Context context) {

		try {
			Content content = adapter.getSelectedItem();
			content.getLink();

			// Removes the row by title before touching the file, so the list is refreshed even if
			// the file step fails.
			MyDatabase db = new MyDatabase(context, tag).open();
			db.deleteItem(content.getTitle());

			db.close();
			refresh();

			String dirName;
			// Looks first for a "download" folder in external storage; if it is absent, the path
			// switches to "downloads".
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download");
			if (!file.exists()) {
				dirName = "downloads";
				file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirName);
			} else if (!file.exists()) {
				dirName = "download";
				File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirName);
				folder.mkdir();
				file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirName);
			}

			// The file name comes from VideoUtil.getFilename; File.delete returns false rather
			// than throwing when the file is missing.
			String filename = VideoUtil.getFilename(content);
			File filedel = new File(file, filename);
			filedel.delete();

		} catch (Throwable e) {
			// Any failure shows its message in a toast and is not rethrown.
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Background loader for the playlist; loadInBackground returns null, so the callbacks treat
	 * every load as failed.
	 */
	private static class PlayListLoader extends AsyncLoader<List<Content>> {
		Context context;

		public PlayListLoader(Context context, String type) {
			super(context, type);
			this.context = context;
		}

		@Override
		public List<Content> loadInBackground() {
			return null;
		}
	}
}
