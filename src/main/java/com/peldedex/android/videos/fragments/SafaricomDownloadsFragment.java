/*
 * Shows the rows of one local download table in a grid, choosing the table from the numeric id in
 * the fragment arguments (76 downloaded, 77 downloads, 78 pending, 79 paused, 80 downloadings,
 * anything else downloads). newInstance packs the id and a few Content fields into arguments,
 * onCreateView rebuilds them and builds the spinners and grid, and onActivityCreated calls load,
 * which opens MyDatabase and binds a SafaricomCursorAdapter. Between onResume and onPause an
 * UpdaterAsyncTask runs once a second: it matches pending and running DownloadManager entries to
 * adapter items by title and redraws visible cells whose state changed. Context-menu and dialog
 * actions (download now or later, add to tag or playlist, delete, share) all act on
 * adapter.getSelectedItem().
 */
package com.peldedex.android.videos.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.SafaricomCursorAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.DialogUtils;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.VideoUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows a list of downloads.
 */
public class SafaricomDownloadsFragment extends ErrorGridFragment implements LoaderManager.LoaderCallbacks<List<Content>>, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener {
	/**
	 * Replaced by load and by each sort change; every item action reads its selected item, so it
	 * must be set before any menu or dialog action runs.
	 */
	private SafaricomCursorAdapter adapter;
	/**
	 * Stays 99 when newInstance gets an empty string; 99 matches no table id, so load falls back
	 * to "downloads". Also used as the context-menu group id, and onContextItemSelected only
	 * handles items in this group.
	 */
	int id=99;
	Content content;
	String cacheUrl = "";
	/**
	 * True when the category argument is "tab"; it hides the category spinner and skips title and
	 * progress-indicator changes.
	 */
	boolean isTabbed = false;
	private Spinner catspinner, durspinner;
	/**
	 * Opened in load and kept open so onItemSelected can re-query it with a new order; closed in
	 * onDetach.
	 */
	private MyDatabase db;

	/**
	 * A non-numeric ids string makes Integer.parseInt throw NumberFormatException, and content
	 * must not be null because createArgs calls its getters.
	 */
	public static SafaricomDownloadsFragment newInstance(String ids, Content content) {
		SafaricomDownloadsFragment f = new SafaricomDownloadsFragment();	
		if (!ids.equals(""))
			f.id = Integer.parseInt(ids);
		f.content = content;
		f.setArguments(createArgs(f.id, content));
		return f;
	}

	/**
	 * Only title, link and category are carried, so a Content rebuilt from these arguments has no
	 * other fields set.
	 */
	public static Bundle createArgs(int id, Content c){
		Bundle args = new Bundle();		
		args.putInt("id", id);
		args.putString("title", c.getTitle());
		args.putString("url", c.getLink());
		args.putString("cat", c.getCategory());		
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Needed so onCreateOptionsMenu is called and the refresh entry is added.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Content is rebuilt from the arguments rather than taken from the field, so it is present
		// after the fragment is recreated; a null category makes the equals call below throw.
		Bundle args = this.getArguments();
		id = args.getInt("id");
		content = new Content();				
		content.setTitle(args.getString("title"));
		content.setLink(args.getString("url"));
		content.setCategory(args.getString("cat"));

		isTabbed = content.getCategory().equals("tab");

		if (isTabbed) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else{
			((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}	

		View v = inflater.inflate(R.layout.error_grid_layout, container, false);
		catspinner = (Spinner) v.findViewById(R.id.catspinner);
		// Spinner positions 0 to 4 of this array map to the sort orders chosen in onItemSelected.
		ArrayAdapter catadapter = ArrayAdapter.createFromResource(getActivity(),R.array.categories, R.layout.simple_spinner);		
		catadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		catspinner.setAdapter(catadapter);
		if(isTabbed) catspinner.setVisibility(View.GONE);

		durspinner = (Spinner) v.findViewById(R.id.durspinner);
		ArrayAdapter duradapter = ArrayAdapter.createFromResource(getActivity(),R.array.durations, R.layout.simple_spinner);
		duradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durspinner.setAdapter(duradapter);
		// The duration spinner is always hidden, yet still gets the selection listener in
		// onActivityCreated.
		durspinner.setVisibility(View.GONE);

		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.refresh_green,
				R.color.refresh_red);	


		grid = (GridView) v.findViewById(R.id.video_grid);
		// The recorded scroll state lets the updater skip redraws while the grid is moving.
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {//track scroll state for the download updater

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;

			}

			@TargetApi(16)
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		infoView = v.findViewById(R.id.infoView);

		Button retryButton = (Button) v.findViewById(R.id.retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retry();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// load runs before the listeners are attached because a spinner reports its initial
		// selection, and onItemSelected needs db and adapter already set.
		load();
		catspinner.setOnItemSelectedListener(this);
		durspinner.setOnItemSelectedListener(this);
	}

	/**
	 * Maps the id to a table name, opens that table and binds its rows newest first, hiding the
	 * activity progress indicator again once bound.
	 */
	public void load(){
		if (!isTabbed)
			((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);

		String tag = "downloads";

		// Each check compares the id as text, e.g. id 78 gives "78" and selects "pending"; the
		// checks are independent, so at most one matches.
		if ("78".equals(""+id))
			tag = "pending";

		if ("79".equals(""+id))
			tag = "paused";

		if ("77".equals(""+id))
			tag = "downloads";

		if ("76".equals(""+id))
			tag = "downloaded";

		if ("80".equals(""+id))
			tag = "downloadings";

		// Kept in the field rather than closed here, because the adapter's cursor and later
		// re-sorts depend on it.
		db = new MyDatabase(getActivity(), tag).open();	
		// "_id desc" is the same order as spinner position 0, so the initial view matches the
		// default selection.
		Cursor c = db.fetchAllItems("_id desc");
		adapter = new SafaricomCursorAdapter(this, c, 
				"80".equals(""+id)? R.layout.downloadings_item : R.layout.video_item);
		grid.setAdapter(adapter);	


		if (!isTabbed)
			((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);

		// An empty table shows the info view from the superclass instead of an empty grid.
		if (adapter.isEmpty()) {
			showDownloadInfo();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity( )instanceof MainActivity ){
			MainActivity main = (MainActivity)getActivity();
			if (content!=null && !isTabbed)
				main.setTitle(content.getTitle());
		}
	}

	@Override
	public void onPause() {
		super.onPause();		
		// Only clears the loop flag; the background loop exits at its next check, within about a
		// second.
		if(mUpdater != null){
			mUpdater.stop();
		}
	}

	@Override
	public void onResume() {		
		super.onResume();

		// Rebuilds content again, this time without the category, so isTabbed keeps the value set
		// in onCreateView.
		Bundle args = this.getArguments();
		id = args.getInt("id");
		content = new Content();				
		content.setTitle(args.getString("title"));
		content.setLink(args.getString("url"));

		if (getActivity( )instanceof MainActivity ){
			MainActivity main = (MainActivity)getActivity();
			if (content!=null && !isTabbed)
				main.setTitle(content.getTitle());
		}
		// A new task is made on every resume because an AsyncTask can run only once. On Honeycomb
		// and later it goes to the thread pool so its endless loop does not hold the serial
		// executor other tasks share.
		mUpdater = new UpdaterAsyncTask();
		if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB))
			mUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else 
			mUpdater.execute((Void) null);		

		// Requeries the cursor so rows changed while paused are shown.
		refresh();
	}


	private UpdaterAsyncTask mUpdater;
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	@Override
	public void onDetach() {
		super.onDetach();		
		if (db != null && db.isOpen())
			db.close();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.default_context_menu, menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The four item buttons act at once and add no entries; any other view gets a playlist
		// menu.
		if (v.getId() == R.id.btndownload) {
			showDownloadDialog(getActivity(), adapter.getSelectedItem());
		}else 			
			if (v.getId() == R.id.btnaddlist) {
				try {
					add(getActivity());
				} catch (Exception e) {					
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}			
			}
			else if (v.getId() == R.id.btndelete) {	
				delete(getActivity());
			}
			else if (v.getId() == R.id.btnshare) {
				try {
					sharePopup(getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}	
			else{

				menu.setHeaderTitle("Add to Playlist:");  

				// "New Playlist.." gets item id 3 and each listed table gets its cursor position
				// plus 4; all share the fragment id as group so onContextItemSelected can filter
				// them.
				menu.add(id, 3, 0, "New Playlist..");

				MyDatabase db = new MyDatabase(getActivity().getApplicationContext(), TuvituHomeFragment.DBNAME).open();
				Cursor c = db.fetchAllItems();
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					String title = c.getString(c.getColumnIndex("title"));
					// Built-in lists are left out so only user playlists are offered.
					if (!title.equals("Popular") && !title.equals("Top Rated") && !title.equals("Recent")
							&& !title.equals("Downloads") && !title.equals("Pending"))
						menu.add(id, (i+4), 0, title); 
				} 
				c.close();
				db.close();
			}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) { 

		// Other fragments of the activity can receive the same selection, so it is handled only
		// when the group matches and this fragment is the one shown.
		if (item.getGroupId() == id && getUserVisibleHint()){	

			// Entries are told apart by title prefix: "Download Now" downloads at once with action
			// 1 and "Download Later" queues with action 2.
			if (item.getTitle().toString().startsWith("Download Now")){
				download( adapter.getSelectedItem().getAttribute1(), 1);
			}
			else if (item.getTitle().toString().startsWith("Download Later")){
				download( adapter.getSelectedItem().getAttribute2(), 2);
			}			
			else if (item.getTitle().toString().startsWith("New Playlist")){
				createPlaylist();
			}
			else{ 
				MyDatabase db = new MyDatabase(getActivity(), item.getTitle().toString());
				db.open();		
				Content content = adapter.getSelectedItem();
				db.createItem(content);
				db.close();
				Log.i("MENU", "Added to playlist: " + item.getTitle().toString());

				Toast.makeText(getActivity(), "Added Video to '"+item.getTitle().toString()+"'", 
						Toast.LENGTH_SHORT).show();

				//Sync if connected to YouTube
				boolean sync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sync_all", false);
				if (sync) 
					TubeUtil.addToPlaylist(getActivity(), 
							item.getTitle().toString(), content.getLink(), 
							MainActivity.TOKEN
							);		


			}
			return true;
		} 
		return false; 
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Matches by title as well as id, so a menu entry titled "Refresh" with a different id
		// also refreshes.
		if (item.getItemId() == R.id.action_refresh
				|| item.getTitle().equals("Refresh")
				) {
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Only the category spinner changes the order; selections from the duration spinner are
		// ignored.
		if( parent.getId() == R.id.catspinner){	

			String orderBy = null;
			// Position 3 sorts on "0+other", which makes SQLite compare the column as a number, so
			// "10" sorts above "9" in descending order; position 4 does the same for attribute1
			// ascending.
			switch (pos)
			{	
			case 0:
				orderBy = "_id desc";
				break;
			case 1:
				orderBy = "_id";
				break;
			case 2:
				orderBy = "title COLLATE NOCASE";
				break;
			case 3:
				orderBy = "0+other desc";
				break;	
			case 4:
				orderBy = "0+attribute1";
				break;									
			}			

			Cursor c = db.fetchAllItems(orderBy);			
			// The old cursor is closed only after the grid has the new adapter, so the grid never
			// holds a closed cursor.
			final Cursor old = adapter != null ? adapter.getCursor() : null;
			adapter = new SafaricomCursorAdapter(this, c, 
					"80".equals(""+this.id)? R.layout.downloadings_item : R.layout.video_item);
			grid.setAdapter(adapter);
			if (old != null) old.close();

		}		 

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Loader for the fragment's content; it loads nothing.
	 */
	private static class VideoLoader extends AsyncLoader<List<Content>> {
		/**
		 * Loader whose background load returns null and leaves onLoadFinished with nothing to
		 * show.
		 */
		Context context;
		public VideoLoader(Context context, final String url) {
			super(context, url);
			this.context = context;
		}

		@Override public List<Content> loadInBackground() {
			return null;
		}
	}


	@Override 
	public Loader<List<Content>> onCreateLoader(int id, Bundle args){
		// An empty link is passed when content is null.
		return new VideoLoader(getActivity(), content == null ? "" : content.getLink());
	}

	@Override public void onLoadFinished(Loader<List<Content>> loader, List<Content> items) {

	}

	@Override public void onLoaderReset(Loader<List<Content>> loader) {

	}	

	@Override
	public void refresh() {

		// Posted so the adapter is notified and its cursor requeried on the UI thread after
		// current work; the swipe indicator is turned off at once, before that runs.
		grid.post(new Runnable() {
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

	@Override
	protected void onRetry() {
		super.onRetry();
		refresh();	
	}

	public void play(){
		VideoUtil.play(getActivity(), adapter.getSelectedItem(),false);		
	}


	/**
	 * Asks for confirmation and calls download() on OK. The text reads "Buy at " plus attribute1
	 * when the code equals "safaricom" ignoring case and attribute1 is not empty, e.g. code
	 * "Safaricom" with attribute1 "20" shows "Buy at 20"; otherwise it reads "Confirm Download".
	 */
	public void showDownloadDialog (final Context c, Content content) {
		AlertDialog.Builder popDialog = new AlertDialog.Builder(c);
		final LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		TextView confirm = new TextView(c);
		confirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		confirm.setText(content.getCode().equalsIgnoreCase("safaricom") 
				&& !content.getAttribute1().isEmpty()
				? "Buy at " + content.getAttribute1()
						: "Confirm Download");
		confirm.setTextColor(getResources().getColor(R.color.dark_grey));
		confirm.setLines(2);
		confirm.setTextSize(20);
		confirm.setGravity(Gravity.CENTER);

		layout.addView(confirm);		
		popDialog.setView(layout);
		popDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				download();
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
		DialogUtils.setDialogTitleDivider(getActivity(), dialog, true);	
	}


	/**
	 * Copies attribute1 into the selected item's link before downloading, so the download uses
	 * that link.
	 */
	public void download(){
		adapter.getSelectedItem().setLink(adapter.getSelectedItem().getAttribute1());
		download(adapter.getSelectedItem().getAttribute1(), 1);
	}

	public void download(String link, int action){
		try{	
			Content item = adapter.getSelectedItem();
			MyDatabase db = null;
			// Action 1 downloads now, the YouTube flag taken from the item's code. Action 2 queues
			// the item in the "pending" table. Any other action does nothing.
			switch (action){
			case 1:
				// Action 1 passes true as the last argument only when the code is exactly
				// "youtube", case sensitive.
				new TubeUtil().download(getActivity(), item,
						item.getCode().equals("youtube"));
				break;
			case 2:								
				db  = new MyDatabase(getActivity(), "pending").open();
				db.createItem(item);
				Toast.makeText(getActivity(), "Added to Download Later List.", 
						Toast.LENGTH_SHORT).show();
				break;			
			}

			// Only action 2 opens a table, so db is non-null only on that path.
			if (db!=null)
				db.close();

		}catch (Throwable e) {
			// Any Throwable, including errors, is caught; the activity's progress indicator is
			// hidden unless the fragment is tabbed.
			if (!isTabbed)
				((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);				
			e.printStackTrace();
		} 
	}

	/**
	 * Offers index 0 as the create entry and then every tag, meaning a row of the home table whose
	 * other column is "local"; the dialog index maps straight into items, so tag i sits at index
	 * i+1.
	 */
	public void add(Context context) throws Exception{ 
		final Content fc = content;		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.add_to_tag));

		MyDatabase db = new MyDatabase(getActivity().getApplicationContext(), TuvituHomeFragment.DBNAME).open();
		Cursor c = db.fetchAllItems("other=?", new String[]{"local"}, null);

		final CharSequence[] items = new CharSequence[c.getCount()+1];	
		items[0] =  getResources().getString(R.string.create_tag) + "..";

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			String title = c.getString(c.getColumnIndex("title"));
			items[i+1] = title;
		} 
		c.close();db.close();

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Choosing the create entry opens createTag, which makes the tag and adds the item
				// itself.
				if (items[item].toString().startsWith(getResources().getString(R.string.create_tag)))
					createTag();
				else {
					MyDatabase db =  new MyDatabase(getActivity(), items[item].toString()).open();		
					Content content = adapter.getSelectedItem();

					// fc is this fragment's content captured when the dialog was built; when its
					// link contains "gdata", attribute1 of the selected item is set to "4" before
					// it is stored.
					if (fc!=null && fc.getLink()!=null && fc.getLink().contains("gdata"))
						content.setAttribute1("4");

					// Items are matched by title, so an item already in the tag is not added
					// twice.
					if (!db.hasItem(content.getTitle()))
						db.createItem(content);

					db.close();
					Log.i("SafaricomDownloadsFragment", getResources().getString(R.string.added_to) + ": " + items[item].toString());

					Toast.makeText(getActivity(), getResources().getString(R.string.added_to) + ": '"+items[item].toString()+"'", 
							Toast.LENGTH_SHORT).show();

					//Sync if connected to YouTube
					boolean sync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sync_all", false);
					if (sync) TubeUtil.addToPlaylist(getActivity(), 
							items[item].toString(), content.getLink(), 
							MainActivity.TOKEN
							);

					updateFolderAvatar(items[item].toString());
					// Refreshes the main screen; any failure, such as a host that is not
					// MainActivity, is ignored.
					try{((MainActivity)getActivity()).refresh();} catch (Exception e) {}	
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		DialogUtils.setDialogTitleDivider(getActivity(), alert, true);		
	}

	/**
	 * Removes the selected item from the table chosen by the same id mapping as load, then from
	 * the download queue, then deletes its file from Utils.DIR; any failure shows its message in a
	 * toast.
	 */
	public void delete(Context context) {
		try {			

			String tag = "downloads";

			if ("78".equals(""+id))
				tag = "pending";

			if ("79".equals(""+id))
				tag = "paused";

			if ("77".equals(""+id))
				tag = "downloads";

			if ("76".equals(""+id))
				tag = "downloaded";

			if ("80".equals(""+id))
				tag = "downloadings";

			Content content = adapter.getSelectedItem();
			MyDatabase db = new MyDatabase(context, tag).open();
			db.deleteItem(content.getTitle());
			db.close();
			refresh();
			try {
				// The download is found by title, the title it was queued under.
				Cursor d = ContentDownloadManager.INSTANCE.query(new DownloadManager.Query());
				while (d.moveToNext())
					if (content.getTitle().equals(d.getString(d.getColumnIndex(DownloadManager.COLUMN_TITLE))))
						content.downloadId = d.getLong(d.getColumnIndex(DownloadManager.COLUMN_ID));
				d.close();
				ContentDownloadManager.INSTANCE.removeFromDownloadQueue(content.downloadId);
			}catch (Exception e) {}
			File outputDir = new File(Utils.DIR);
			String filename = VideoUtil.getFilename(content);
			File outputFile = new File(outputDir, filename);
			// The boolean result is ignored, so a missing file raises no error.
			outputFile.delete();
		} catch (Throwable e) {
			Toast.makeText(getActivity(), e.getMessage(), 
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} 
	}

	/**
	 * A link that is not a URL is treated as an id and prefixed with the detail page for code
	 * "safaricom" or the watch page for anything else.
	 */
	public void sharePopup(Context context) throws Exception{
		Content content = adapter.getSelectedItem();
		String link = content.getLink();
		if (!StringUtil.isURL(link))
			link = (content.getCode().equals("safaricom")? 
					"http://safaricom.com/MyTunes/detail?contentid=":
						"http://youtube.com/watch?v=") + link;	
					// Sent as plain text "title - link" with an empty subject and no chooser, then
					// logged as a "share" event under the item's code.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/*");		
					shareIntent.putExtra(Intent.EXTRA_TEXT, content.getTitle() + " - " + link);					

					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					context.startActivity(shareIntent);	

					AnalyticsUtils.sendEvent(getActivity(), content.getCode(), "share", 
							content.getTitle());	
	}

	/**
	 * Records the entered name in the home table, creates a table of that name holding the
	 * selected item, optionally mirrors both remotely, then updates the playlist avatar. The name
	 * is not checked for being empty here.
	 */
	public void createPlaylist() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Playlist");
		alert.setMessage("Enter Name:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MyDatabase homedb = new MyDatabase(getActivity(), TuvituHomeFragment.DBNAME).open();

				String value = input.getText().toString();

				Content content = new Content();
				content.setTitle(value);
				homedb.createItem(content);			
				homedb.close();

				MyDatabase db = new MyDatabase(getActivity(), value).open();		
				content = adapter.getSelectedItem();
				db.createItem(content);
				db.close();

				Toast.makeText(getActivity(), "Added Video to '"+value+"'", 
						Toast.LENGTH_SHORT).show();

				//Sync if connected to YouTube
				boolean sync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sync_all", false);
				if (sync) {

					try {
						// A remote IOException is printed and does not undo the local playlist
						// already created.
						TubeUtil.createPlaylist(getActivity(), value, "", false, MainActivity.TOKEN);
						TubeUtil.addToPlaylist(getActivity(), value, content.getLink(), MainActivity.TOKEN);
					} catch (IOException e) {				
						e.printStackTrace();
					}

				}


				updatePlaylistAvatar(value);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.show();

	}

	/**
	 * Like createPlaylist, but rejects an empty name with a toast and marks the new home-table row
	 * with other "local" so add lists it as a tag.
	 */
	public void createTag() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getResources().getString(R.string.new_playlist_title));
		alert.setMessage(getResources().getString(R.string.enter_tag_name));

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.create), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MyDatabase homedb = new MyDatabase(getActivity(), TuvituHomeFragment.DBNAME).open();

				String value = input.getText().toString();
				if (value.length() == 0){
					Toast.makeText(getActivity(), getResources().getString(R.string.tag_name_invalid), 
							Toast.LENGTH_SHORT).show();
				}else{
					Content content = new Content();
					content.setTitle(value);
					content.setOther("local");
					// Category is a random number 0 to 999 as text, e.g. Math.random() 0.4567
					// gives 456 and "456".
					content.setCategory(""+(int)(Math.random()*1000));					
					homedb.createItem(content);			
					homedb.close();

					MyDatabase db = new MyDatabase(getActivity(), value).open();		
					content = adapter.getSelectedItem();
					db.createItem(content);
					db.close();

					Toast.makeText(getActivity(), getResources().getString(R.string.added_to) + ": '"+value+"'", 
							Toast.LENGTH_SHORT).show();			

					updateFolderAvatar(value);
					// Refreshes the main screen and rebuilds its playlists; failures are logged,
					// not shown.
					try{
						((MainActivity)getActivity()).refresh();
						((MainActivity)getActivity()).setupPlaylists();
					}
					catch (Exception e) {Log.e("SafaricomDownloadsFragment", e.getMessage(), e);}	
				}				
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
		DialogUtils.setDialogTitleDivider(getActivity(), dialog, true);	
	}	


	// TODO move this to a seperate class
	public class UpdateHolder {
		public float progress;
		public int status;
		public boolean exists = false;
		public boolean isPlaying = false;
		public boolean isPaused = false;
	}

	/**
	 * Should be started and stopped in onResume and onPause
	 * an asynctask to update the download status of the visible views
	 *
	 */
	private class UpdaterAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * volatile so the false written by stop on the UI thread is seen by the background loop.
		 */
		volatile boolean isRunning = true;

		public void stop() {
			isRunning = false;
		};

		@Override
		protected Void doInBackground(Void... params) {

			// loop indefinitely
			while(isRunning) {
				updateCurrentAdapterContent();
				publishProgress();

				// sleep for 1000ms before the next update
				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					Log.e("SafaricomDownloadsFragment", e.toString());
				}
			}
			return null;
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate();				

			// Redraws only when the grid is idle, so moving rows are not rebound.
			if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int start = grid.getFirstVisiblePosition();
				int j = grid.getLastVisiblePosition();

				for (int i = start; i <= j; i++) {
					// getChildAt counts from the first visible row, e.g. positions 12 to 17 are
					// children 0 to 5.
					View view = grid.getChildAt(i - start);
					// Only items flagged dirty by updateCurrentAdapterContent are rebound, reusing
					// the existing child view.
					if (adapter.getItem(i, true).dirty) {
						adapter.getView(i, view, grid);
					}
				}
			}
		}
	}	

	/**
	 * Updates the adapter with the update download progress.
	 */
	private void updateCurrentAdapterContent() {
		// Runs on the updater's background thread and writes progress, status and dirty on the
		// adapter's Content objects, which the UI thread then reads.
		if(adapter != null) {

			// first get the cursor for the statuses and then go over the same list as we do now
			Map<String, UpdateHolder> map = new HashMap<String, UpdateHolder>();
			DownloadManager.Query q = new DownloadManager.Query();
			// The status filter is a bit mask of pending and running, so paused, finished and
			// failed downloads are absent and their items get reset below.
			q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

			try {
				Cursor cursor = ContentDownloadManager.INSTANCE.query(q);
				while(cursor.moveToNext()) {
					String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					int start = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
					long now = System.currentTimeMillis();
					long s = (now - start) / 1000;
					int kbpers = (int) ((downloaded / 1024) / s);

					@SuppressWarnings("unused")
					String speed;
					if (kbpers > 1000)
						speed = (kbpers / 1024) + "MB/s";
						else
							speed = (kbpers) + "KB/s";


							// Fraction of bytes done, e.g. 5,242,880 of 20,971,520 bytes gives
							// 0.25.
							float progress = (float)downloaded / (float)total;
							UpdateHolder holder = new UpdateHolder();
							holder.progress = progress;
							holder.status = status;
							// Keyed by title; a later download with the same title replaces an
							// earlier one.
							map.put(title, holder);
				}
				cursor.close();

				// get the content of the adapter
				List<Content> listOfContent = adapter.getItems();

				// first grab all the content and load those for the current page
				for (int i = 0; i < listOfContent.size(); i++) {
					Content content = listOfContent.get(i);
					UpdateHolder holder = map.get(content.getTitle());

					// dirty is set only when a value really changes, so unchanged cells are not
					// redrawn each second.
					if(holder != null) {

						if(content.downloadProgress != holder.progress) {
							content.downloadProgress = holder.progress;
							content.dirty = true;
						}

						if(content.downloadStatus != holder.status) {
							content.downloadStatus = holder.status;
							content.dirty = true;
						}

					} else {
						// An item with no pending or running download is reset to progress 0 and
						// status -1.
						if(content.downloadProgress != 0f) {
							content.downloadProgress = 0f;
							content.dirty = true;
						}

						if(content.downloadStatus != -1) {
							content.downloadStatus = -1;
							content.dirty = true;
						}
					}
				}
			} catch (Exception e) {
				// A failed pass is only printed; the next tick a second later tries again.
				e.printStackTrace();
			}

		}
	}	
}
