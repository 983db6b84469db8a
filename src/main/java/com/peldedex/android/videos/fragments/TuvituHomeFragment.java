/*
 * Builds a pull-to-refresh grid of playlist cards from a local playlist index database, where each
 * playlist's own items live in a separate database named after the playlist. A loader seeds the
 * index from a bundled XML feed only when the index is empty. onLoadFinished then swaps in a fresh
 * cursor, rebuilds the CollectionView inventory and starts syncFolders. syncFolders first builds
 * card previews from each playlist's stored items, then in the background refetches two items per
 * playlist from its source link, passes them to updateFolder and rebuilds the previews. The
 * mItemLayouts map, keyed by playlist title, is filled by syncFolders and read by
 * bindCollectionItemView, which moves up to two of its rows into each card. Card menus, dialogs
 * and item buttons drive opening, renaming, deleting, adding to playlists and downloading.
 */
package com.peldedex.android.videos.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.HomeCursorAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.DailymotionJsonParser;
import com.peldedex.android.videos.parser.JsonParser;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.parser.SafaricomParser;
import com.peldedex.android.videos.parser.VineJsonParser;
import com.peldedex.android.videos.parser.YouTubeJsonParser;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.ui.WebActivity;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.DialogUtils;
import com.peldedex.android.videos.util.HttpUtil;
import com.peldedex.android.videos.util.ImageLoader;
import com.peldedex.android.videos.util.LogUtils;
import com.peldedex.android.videos.util.NotificationUtil;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.VideoUtil;
import com.peldedex.android.videos.widget.CollectionView;
import com.peldedex.android.videos.widget.CollectionViewCallbacks;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the user's playlists as a grid of cards, each previewing up to two
 * of the playlist's items.
 */
public class TuvituHomeFragment extends ErrorGridFragment implements
        LoaderManager.LoaderCallbacks<List<Content>>, SwipeRefreshLayout.OnRefreshListener,
        ActionBar.TabListener, AdapterView.OnItemSelectedListener, CollectionViewCallbacks {
    /**
     * Condensed regular face, loaded once in onCreate and applied to card titles in
     * bindCollectionItemView.
     */
    Typeface playlistfaceb;
    /**
     * Condensed light face used for every text in the preview rows and for the card's "more" link.
     */
    Typeface playlistface;
    /**
     * Activity captured in onCreate; menu and setItemLayouts use it to build dialogs and inflate
     * rows, so they need onCreate to have run first.
     */
    Context context;
    ViewGroup layout;
    Content content;
    /**
     * Playlist index database opened in onCreate and handed to HomeLoader; refreshAdapter and
     * refreshView reopen it when it is null or closed.
     */
    private MyDatabase db;
    /**
     * Name of the index database; the title column of each of its rows is itself the name of the
     * database holding that playlist's items.
     */
    public static String DBNAME = "playlist_categories";
    private CollectionView grid;
    /**
     * Created in onCreate and shared by the preview rows and the Preloader's image requests.
     */
    private ImageLoader mImageLoader;
    /**
     * Created in onCreateView as the grid's scroll listener; prepareInventory gives it the column
     * count and setItemLayouts gives it the image size.
     */
    private Preloader mPreloader;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Preview rows per playlist title; putting a title again replaces its list, and
     * bindCollectionItemView takes at most the first two rows.
     */
    private HashMap<String, List<LinearLayout>> mItemLayouts;
    /**
     * Read in updateCollectionView and set back to false at the end of every update.
     */
    private boolean mSessionDataIsFullReload = false;
    private boolean exists = false;
    /**
     * Highest data index bound since the last inventory update; updateCollectionView resets it to
     * 0 and bindCollectionItemView raises it.
     */
    private int mMaxDataIndexAnimated = 0;
    /**
     * Source of the selected item for the context menus and of the cursor that refresh requeries.
     */
    private HomeCursorAdapter adapter;

    /**
     * Rows of the index database in grid order; its positions are the data indexes used by the
     * inventory, by binding and by the Preloader, so every reader moves it to a position before
     * reading.
     */
    private Cursor mCursor;

    /**
     * Factory that pairs a new instance with the arguments from createArgs.
     */
    public static TuvituHomeFragment newInstance(String url) {
        TuvituHomeFragment f = new TuvituHomeFragment();
        f.setArguments(createArgs(url));
        return f;
    }

    /**
     * Stores the given URL under the "tuvitu_categories" key.
     */
    public static Bundle createArgs(String url) {
        Bundle args = new Bundle();
        args.putString("tuvitu_categories", url);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The index database is opened with the application context and stays open for the
        // fragment's life; both typefaces are read from assets once per instance.
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        db = new MyDatabase(getActivity().getApplicationContext(), DBNAME).open();
        mItemLayouts = new HashMap<>();
        playlistfaceb = Typeface.createFromAsset(getActivity().getAssets(), "res/fonts/roboto/RobotoCondensed-Regular.ttf");
        playlistface = Typeface.createFromAsset(getActivity().getAssets(), "res/fonts/roboto/RobotoCondensed-Light.ttf");

        // create ImageLoader
        if (mImageLoader == null) mImageLoader = new ImageLoader(getActivity());

        if (savedInstanceState != null) {
            // Restored flag. When true, doInBackground in syncFolders skips every network fetch
            // and only the local previews from onPreExecute are shown, until onRefresh clears it.
            this.exists = savedInstanceState.getBoolean("exists");
        }
        // Lets this fragment take part in the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The root of the inflated layout holds both the swipe container and the grid, so the
        // refresh listener and colours are wired before the grid is found.
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.fragment_play_list_grid,
                container, false);
        this.swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        this.swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.androidgreen, R.color.androidyellow, R.color.androidpurple, R.color.androidred);
        grid = (CollectionView) v.findViewById(R.id.grid);

        // Preloads images for at most two items beyond the visible range as the grid scrolls; its
        // column count and image size are filled in later.
        mPreloader = new Preloader(2);
        grid.setOnScrollListener(mPreloader);
        grid.setSmoothScrollbarEnabled(true);
        // Keeps the inflated root for later use.
        layout = (ViewGroup) v;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays on until onLoadFinished turns it off.
        swipeLayout.setRefreshing(true);
        // Start background query to load the playlists:
        getActivity().getSupportLoaderManager().initLoader(1001, savedInstanceState, this);
    }

    @Override
    public void onStart() {
        // Marks the live section and the "play_list" tag on MainActivity; onResume repeats this
        // and also sets the title, so returning from a stacked fragment restores both.
        super.onStart();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) getActivity();
            main.setSelectedPage(R.id.section_live);
            main.setSelectedTag("play_list");
        }
    }

    @Override
    public void onResume() {
        // Any other host activity is left untouched.
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) getActivity();
            main.setSelectedPage(R.id.section_live);
            main.setTitle(R.string.menu_tuvitu);
            main.setSelectedTag("play_list");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the flag that onCreate reads back when the fragment is recreated.
        super.onSaveInstanceState(outState);
        // Always true, so a recreated instance repeats the network part of syncFolders only on a
        // pull-to-refresh.
        outState.putBoolean("exists", true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // No platform menu items are added; a custom dialog from menu() is shown instead, and any
        // exception it throws is reported as a long toast.
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            menu();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Only the three card action ids are handled, and only while this fragment is visible to
        // the user. The action is then picked by the item's title text, so a title other than
        // exactly "Open", "Delete" or "Rename" is consumed with true but does nothing.
        if (((item.getItemId() == R.id.action_open || item.getItemId() == R.id.action_rename || item.getItemId() == R.id.action_delete)) && getUserVisibleHint()) {
            Content content = (Content) adapter.getSelectedItem();
            if (item.getTitle().equals("Open")) {
                openFragment(content);
            }
            if (item.getTitle().equals("Delete")) {
                deleteFolder(content);
            }
            if (item.getTitle().equals("Rename")) {
                renameFolder(content);
            }
            return true;
        }
        return false;
    }

    /**
     * Id-based dispatch used by each card's popup menu; an unknown id returns false so the menu
     * may pass it on.
     */
    public boolean onMenuItemClick(MenuItem item, Content content) {
        switch (item.getItemId()) {
            case R.id.action_open:
                openFragment(content);
                return true;
            case R.id.action_rename:
                renameFolder(content);
                return true;
            case R.id.action_delete:
                deleteFolder(content);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Loads the seed playlist list, but only when the index database has no rows; otherwise it
     * returns null and onLoadFinished reads the database directly.
     */
    private static class HomeLoader extends AsyncLoader<List<Content>> {
        Context context;
        MyDatabase db;
        public HomeLoader(Context context, String url, MyDatabase db) {
            super(context, url);
            this.context = context;
            this.db = db;
        }

        @Override
        public List<Content> loadInBackground() {
            List<Content> items = null;
            try {
                Cursor c = db.fetchAllItems();
                // A non-empty index means the playlists were seeded before, so no fetch is made
                // and items stays null.
                boolean hasItems = c.getCount() > 0;
                if (!hasItems) {
                    ModelParser parser = new ModelParser("item", -1);
                    // The loader's url is read from the parent class, where the constructor stored
                    // it through super.
                    new HttpUtil(context).doGet(super.url, parser);
                    try {
                        items = parser.getItems();
                    } finally {
                        // The parser is closed even when getItems throws.
                        parser.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed fetch of the language-specific file, falls back
                // to the fixed default.xml path with no language suffix; for example a missing
                // "/res/data/default-es.xml" is retried as "/res/data/default.xml".
                LogUtils.LOGE("TuvituHomeFragment", new Date().toString() + ": Failed to fetch Menu", e);
                try {
                    ModelParser parser = new ModelParser("item", -1);
                    new HttpUtil(context).doGet("/res/data/default.xml", parser);
                    try {
                        items = parser.getItems();
                    } finally {
                        parser.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // Null tells onLoadFinished that there is nothing to seed.
                    items = null;
                }
            }
            return items;
        }
    }

    @Override
    public Loader<List<Content>> onCreateLoader(int id, Bundle args) {
        // Picks the language-specific seed file; if R.string.lang were "es" and Utils.hasLocale
        // accepted it, the path would be "/res/data/default-es.xml", otherwise
        // "/res/data/default.xml".
        String lang = Utils.hasLocale(getString(R.string.lang)) ? "-" + getString(R.string.lang) : "";
        return new HomeLoader(getActivity(), "/res/data/default" + lang + ".xml", db);
    }

    @Override
    public void onLoadFinished(Loader<List<Content>> listLoader, List<Content> items) {
        // Seeding happens only when the loader returned items and the index is still empty, so a
        // reload never duplicates rows; the cursor is fetched again after inserting so the new
        // rows are included.
        Cursor cursor = db.fetchAllItems();
        if (items != null && cursor.getCount() == 0) {
            for (Content content : items) {
                db.createItem(content);
            }
            cursor = db.fetchAllItems();
        }

        // The old cursor is closed only when it is a different object, so the cursor now in use is
        // never closed.
        if (this.mCursor != null && this.mCursor != cursor) {
            this.mCursor.close();
        }
        this.mCursor = cursor;

        LogUtils.LOGD(TAG, "Cursor has " + this.mCursor.getCount() + " items. Will now update collection view.");
        // Rebuilds the grid from the new cursor before the network sync starts.
        updateCollectionView();
        swipeLayout.setRefreshing(false);
        // syncFolders turns the spinner on again and keeps it on until its background pass ends.
        syncFolders(getActivity());
    }

    @Override
    public void onLoaderReset(Loader<List<Content>> listLoader) {
    }

    @Override
    protected void onRetry() {
        // restartLoader, not initLoader: if loader 1001 still exists it is run again rather than
        // reused.
        getActivity().getSupportLoaderManager().restartLoader(1001, null, this);
    }

    public void refreshAdapter(Activity activity) {
        try {
            // Reopens the index with the given activity if needed, reads it again and rebuilds the
            // whole inventory; used after delete and rename.
            if (db == null || !db.isOpen()) db = new MyDatabase(activity, DBNAME).open();
            mCursor = db.fetchAllItems();
            updateCollectionView();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }

    /**
     * Rebinds only the grid row holding one playlist instead of rebuilding the inventory.
     */
    public void refreshView(int position) {
        try {
            if (db == null || !db.isOpen())
                db = new MyDatabase(getActivity(), DBNAME).open();
            mCursor = db.fetchAllItems();
            // The data index gives the row, and a row on screen is the child at its distance from
            // the first visible row.
            int row = position / getResources().getInteger(R.integer.explore_grid_num_columns);
            // With two columns, position 5 is row 2; if row 1 is the first visible row, child 1 is
            // passed to be rebound.
            grid.getAdapter().getView(row, grid.getChildAt(row - grid.getFirstVisiblePosition()), grid);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void refresh() {
        // Posted to the grid's message queue, so it runs on the UI thread even when called from
        // elsewhere.
        grid.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    adapter.getCursor().requery();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Clearing the flag makes the next syncFolders pass fetch every playlist from the network
        // again.
        exists = false;
        syncFolders(getActivity());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void menu() {
        // Lists the three card actions; the tapped index 0, 1 or 2 matches the order of values.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.tuvitu));
        final CharSequence[] values = {"Open", "Rename", "Delete"};
        builder.setItems(values, new DialogInterface.OnClickListener() {
            // The selected item is read once, when the listener is created as the dialog is built,
            // not when the user taps.
            Content content = (Content) adapter.getSelectedItem();

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0://open
                        openFragment(content);
                        break;
                    case 1://rename
                        renameFolder(content);
                        break;
                    case 2://delete
                        deleteFolder(content);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.setDialogTitleDivider(getActivity(), alert, true);
    }

    public void deleteFolder(Content content) {
        // The playlist's row is removed from the index by title first, and that connection is
        // closed before the playlist's own database is touched.
        MyDatabase db = new MyDatabase(getActivity(), DBNAME).open();
        db.deleteItem(content.getTitle());
        db.close();
        try {
            // The playlist's items live in a database named after its title; an error opening or
            // dropping it is ignored and the steps below still run.
            MyDatabase db1 = new MyDatabase(getActivity(), content.getTitle()).open();
            db1.drop();
            if (db1.isOpen()) db1.close();
        } catch (Exception e) {
        }
        // Refreshes both this grid and the activity's playlist list; a host that is not a
        // MainActivity throws a ClassCastException, which is caught and logged.
        refreshAdapter(getActivity());
        try {
            ((MainActivity) getActivity()).setupPlaylists();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
        LogUtils.LOGD(TAG, "Deleted: " + content.getTitle());
        Toast.makeText(getActivity(), "Removed " + content.getTitle(), Toast.LENGTH_SHORT).show();
    }

    public void renameFolder(Content content) {
        // On OK the playlist's database is renamed to the entered text, then the index row is
        // updated with the new name through the index database field.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Playlist");
        builder.setMessage("Enter Name:");
        final EditText input = new EditText(getActivity());
        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                MyDatabase db1 = new MyDatabase(getActivity(), content.getTitle()).open();
                try {
                    db1.rename(value);
                    // The database is reopened under its new name so the close below acts on it;
                    // if rename throws, the index update is skipped but the grid and playlists are
                    // still refreshed.
                    db1 = new MyDatabase(getActivity(), value).open();
                    db.updateItem(value, content);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    LogUtils.LOGE(TAG, e.getMessage(), e);
                }
                db1.close();
                refreshAdapter(getActivity());
                try {
                    ((MainActivity) getActivity()).setupPlaylists();
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e.getMessage(), e);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // The title divider is styled once the dialog is actually shown.
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                DialogUtils.setDialogTitleDivider(getActivity(), alert, true);
            }
        });
        alert.show();
    }

    /**
     * Shows the spinner and starts a task that builds previews from stored items, then, unless
     * exists is set, refetches two items per playlist and rebuilds each card.
     */
    public void syncFolders(Context context) {
        swipeLayout.setRefreshing(true);
        AsyncTask syncFolders = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                // setup adapter::
                Cursor cursor = new MyDatabase(context, DBNAME).open().fetchAllItems();
                // onPreExecute runs on the UI thread, so every card gets previews from items
                // already stored before any network work, even when exists makes the background
                // pass skip the fetch.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    mItemLayouts.put(title, setItemLayouts(MyDatabase.getItems(new MyDatabase(context, title).open().fetchAllItems())));
                    // Because this runs on the UI thread, runOnUiThread executes refreshView at
                    // once rather than queueing it.
                    final int position = i;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshView(position);
                        }
                    });
                }
                cursor.close();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // When the flag is set, nothing is fetched and the task only turns off the
                    // spinner.
                    if (!exists) {
                        Cursor cursor = new MyDatabase(context, DBNAME).open().fetchAllItems();
                        int size = cursor.getCount();
                        for (int i = 0; i < size; i++) {
                            try {
                                // Reads the row at index i of the index cursor as a Content.
                                final Content c = MyDatabase.getItem(cursor, i, false);
                                // Rows titled "TV" are neither fetched nor refreshed.
                                if (c != null && !c.getTitle().equals("TV")) {
                                    String url = c.getLink();
                                    // A playlist with an empty link is not fetched, but its card
                                    // is still refreshed below.
                                    if (url.length() > 0) {
                                        List<Content> items = null;
                                        // The source is chosen by substrings and prefixes of the
                                        // link, first match wins, and every branch asks for two
                                        // items. Order matters: a gdata link with "v=2" and
                                        // "alt=json" takes the JSON branch before the generic
                                        // gdata branch.
                                        if (url.contains("196") || url.contains("safaricom")) {
                                            // Only the exact text "pageSize=10" is changed; any
                                            // other page size is fetched unchanged.
                                            url = StringUtil.replace(url, "pageSize=10", "pageSize=2");
                                            SafaricomParser parser = new SafaricomParser("categoryItem", -1);
                                            new HttpUtil(context).doGet(url, parser);
                                            items = parser.getItems();
                                            parser.close();
                                        } else if (url.contains("vidhub")) {
                                            // Same rule: only an exact "max-results=10" becomes 2.
                                            url = StringUtil.replace(url, "max-results=10", "max-results=2");
                                            JsonParser parser = new JsonParser();
                                            parser.parse(new HttpUtil(context).doGet(url));
                                            items = parser.getItems();
                                        } else if (url.contains("api.dailymotion")) {
                                            String json = new HttpUtil(context).doGet(url);
                                            DailymotionJsonParser parser = new DailymotionJsonParser(getActivity(), c.getTitle());
                                            parser.parse(json, false, 1);
                                            items = parser.getItems();
                                        } else if (url.contains("api.vine")) {
                                            VineJsonParser parser = new VineJsonParser(getActivity(), c.getTitle());
                                            String json = new HttpUtil(context).doGet(url);
                                            parser.parse(json, false, 2);
                                            items = parser.getItems();
                                        } else if (url.startsWith(context.getString(R.string.youtube_api_uri))) { // youtube
                                            // The size is rewritten in two steps: "maxResults=25"
                                            // first becomes "maxResults=" and then "maxResults=2".
                                            // A link without maxResults is left unchanged, unlike
                                            // the gdata JSON branch below.
                                            url = HttpUtil.encodeUrl(context, url, "");
                                            String maxResults = Uri.parse(url).getQueryParameter("maxResults");
                                            if (maxResults != null) {
                                                url = StringUtil.replace(url, "maxResults=" + maxResults, "maxResults=");
                                                url = StringUtil.replace(url, "maxResults=", "maxResults=2");
                                            }
                                            YouTubeJsonParser parser = new YouTubeJsonParser(getActivity(), c.getTitle());
                                            String json = new HttpUtil(context).doGet(url);
                                            parser.parse(json, false, 3);
                                            items = parser.getItems();
                                        } else if (url.contains("gdata") && url.contains("v=2") && url.contains("alt=json")) {
                                            // "max-results=50" becomes "max-results=2" in the same
                                            // two steps; when the parameter is absent,
                                            // "&max-results=2" is appended.
                                            url = HttpUtil.encodeUrl(context, url, "");
                                            String maxResults = Uri.parse(url).getQueryParameter("max-results");
                                            if (maxResults != null) {
                                                url = StringUtil.replace(url, "max-results=" + maxResults, "max-results=");
                                                url = StringUtil.replace(url, "max-results=", "max-results=2");
                                            } else {
                                                url += "&max-results=2";
                                            }
                                            LogUtils.LOGD(TAG, url);
                                            YouTubeJsonParser parser = new YouTubeJsonParser(getActivity(), c.getTitle());
                                            String json = new HttpUtil(context).doGet(url);
                                            parser.parse(json, false, 2);
                                            items = parser.getItems();
                                        } else if (url.contains("gdata")) {
                                            // The remaining gdata links are parsed as XML "entry"
                                            // elements with a limit of 2.
                                            url = StringUtil.replace(url, "max-results=10", "max-results=2");
                                            ModelParser parser = new ModelParser("entry", 2);
                                            new HttpUtil(context).doGet(url, parser);
                                            items = parser.getItems();
                                            parser.close();
                                        } else {
                                            // Any other link is sent wrapped in a request to the
                                            // data service, with the playlist title as widget, the
                                            // encoded source link as url and a size of 2; both
                                            // values are percent-encoded as UTF-8.
                                            url = "http://vidhub.example:8080/data?type=get" +
                                                    "&widget=" + URLEncoder.encode(c.getTitle(), "UTF-8") +
                                                    "&hasd=true" +
                                                    "&hasi=true" +
                                                    "&device=android" +
                                                    "&category=external" +
                                                    "&size=2" +
                                                    "&url=" + URLEncoder.encode(HttpUtil.encodeUrl(context, url, ""), "UTF-8");
                                            ModelParser parser = new ModelParser("item", 2);
                                            new HttpUtil(context).doGet(url, parser);
                                            items = parser.getItems();
                                            parser.close();
                                        }
                                        // The fetched items are passed to updateFolder under the
                                        // playlist's title before its previews are rebuilt from
                                        // its database.
                                        updateFolder(context, c.getTitle(), items, true);
                                        // The rows are rebuilt on the UI thread because
                                        // setItemLayouts inflates views; the playlist's database
                                        // is read again so the rows show what updateFolder left
                                        // there.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mItemLayouts.put(c.getTitle(), setItemLayouts(MyDatabase.getItems(new MyDatabase(context, c.getTitle()).open().fetchAllItems())));
                                            }
                                        });
                                    }
                                    final int position = i;
                                    // Posted after the rebuild above, so for a fetched playlist
                                    // the row is refreshed once its new previews are in the map.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshView(position);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // A failure for one playlist is logged, and the loop moves on to
                                // the next one.
                                LogUtils.LOGE(getClass().getSimpleName(), e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                // Runs on the UI thread once the background pass ends, whether or not anything was
                // fetched.
                swipeLayout.setRefreshing(false);
            }
        };
        // From Honeycomb on, the thread pool executor lets this task run in parallel with other
        // AsyncTasks instead of waiting in the serial queue.
        if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB))
            syncFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        else
            syncFolders.execute((Void) null);
    }

    private static final String TAG = "TuvituHomeFragment";

    private void updateCollectionView() {
        if (mCursor != null) {
            LogUtils.LOGD(TAG, "TuvituHomeFragment updating CollectionView... ");
            // Rewinds the cursor so prepareInventory's moveToNext loop starts at row 0.
            mCursor.moveToPosition(-1);
            int itemCount = mCursor.getCount();
            Parcelable state = null;
            boolean restoreState = false;
            mMaxDataIndexAnimated = 0;
            CollectionView.Inventory inv;

            // An empty index gives an empty inventory; a failure in prepareInventory also falls
            // back to an empty inventory and is logged.
            if (itemCount == 0) {
                inv = new CollectionView.Inventory();
            } else {
                try {
                    inv = prepareInventory();
                } catch (Exception e) {
                    inv = new CollectionView.Inventory();
                    LogUtils.LOGE(TAG, e.getMessage(), e);
                }
                if (!mSessionDataIsFullReload) {
                }
            }

            LogUtils.LOGD(TAG, "Updating CollectionView with inventory, # groups = " + inv.getGroupCount() +
                    " total items = " + inv.getTotalItemCount());
            // Registers this fragment as the callbacks that create and bind headers and items.
            grid.setCollectionAdapter(this);
            grid.updateInventory(inv, true);
            if (restoreState) {
                grid.onRestoreInstanceState(state);
            }

            // Cleared after every update.
            mSessionDataIsFullReload = false;
        }
    }

    /**
     * Every row goes into a single group, because the label is always empty: the first row creates
     * group 1123 and each later row finds it by the empty key. For 5 rows in 2 columns the result
     * is one headerless group with data indexes 0 to 4.
     */
    private CollectionView.Inventory prepareInventory() throws Exception {
        LogUtils.LOGD(TAG, "Preparing collection view inventory.");
        ArrayList<CollectionView.InventoryGroup> futureGroups = new ArrayList<CollectionView.InventoryGroup>();
        HashMap<String, CollectionView.InventoryGroup> futureGroupsByName = new HashMap<String, CollectionView.InventoryGroup>();
        boolean hasHero = false;
        CollectionView.InventoryGroup heroGroup = null;
        int groupId = 0;
        int dataIndex = -1;
        mCursor.moveToPosition(-1);
        groupId = 1123;

        LogUtils.LOGD(TAG, "Total cursor data items: " + mCursor.getCount());
        int displayCols = getResources().getInteger(R.integer.explore_grid_num_columns);
        LogUtils.LOGD(TAG, "Using " + displayCols + " columns.");
        // The Preloader needs the column count to map grid rows back to cursor positions.
        mPreloader.setDisplayCols(displayCols);

        while (mCursor.moveToNext()) {
            dataIndex++;

            String label = "";
            CollectionView.InventoryGroup group;
            if (!futureGroupsByName.containsKey(label)) {
                // new group!
                group = new CollectionView.InventoryGroup(groupId++)
                        .setDisplayCols(displayCols)
                        .setShowHeader(!TextUtils.isEmpty(label))
                        .setHeaderLabel(label);
                futureGroupsByName.put(label, group);
                futureGroups.add(group);
            } else {
                group = futureGroupsByName.get(label);
            }

            // add this item to the group
            group.addItemWithCustomDataIndex(dataIndex);
        }

        // create and prepare the inventory
        ArrayList<CollectionView.InventoryGroup> allGroups = new ArrayList<CollectionView.InventoryGroup>();
        // hasHero is never set to true, so the inventory holds only futureGroups.
        if (hasHero) {
            allGroups.add(heroGroup);
        }
        allGroups.addAll(futureGroups);
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        for (CollectionView.InventoryGroup g : allGroups) {
            inventory.addGroup(g);
        }

        return inventory;
    }

    @Override
    public View newCollectionHeaderView(Context context, ViewGroup parent) {
        // The inventory's only group has its header turned off, so no header view is built and
        // binding one does nothing.
        return null;
    }

    @Override
    public void bindCollectionHeaderView(Context context, View view, int groupId, String headerLabel) {
    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
        // Every item uses the same playlist card layout.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        int layoutId = R.layout.tuvitu_item_card;

        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public void bindCollectionItemView(Context context, View view, int groupId,
                                       final int indexInGroup, final int dataIndex, Object tag) {
        // dataIndex is a cursor position; a missing cursor or a position past the end is logged
        // and the card is left unbound.
        if (mCursor == null || !mCursor.moveToPosition(dataIndex)) {
            LogUtils.LOGW(TAG, "Can't bind collection view item, dataIndex=" + dataIndex
                    + (mCursor == null ? ": cursor is null" : ": bad data index."));
            return;
        }
        final Content content = MyDatabase.getItem(mCursor, dataIndex, false);
        LinearLayout itemParent = (LinearLayout) view.findViewById(R.id.item_parent);
        TextView folderNameView = (TextView) view.findViewById(R.id.tuvitu_title);

        folderNameView.setTypeface(playlistfaceb);
        folderNameView.setText(content.getTitle());
        // Preview rows are looked up by the playlist's title; if the title has no entry yet,
        // itemParent is left as it was.
        List<LinearLayout> layouts = mItemLayouts.get(content.getTitle());
        if (layouts != null) {
            itemParent.removeAllViews();
            LinearLayout itemLayout = null;
            // At most the first two preview rows are shown.
            for (int i = 0; i < Math.min(2, layouts.size()); i++) {
                itemLayout = layouts.get(i);
                // A view can have only one parent, so a row still held by another card, for
                // example after recycling, is detached before being added here.
                if (itemLayout.getParent() != null) {
                    ((LinearLayout) itemLayout.getParent()).removeView(itemLayout);
                }
                itemParent.addView(itemLayout);
            }
        }

        View menu = view.findViewById(R.id.tuvitu_item_header_menu);
        // Each tap builds a new popup, whose actions go to onMenuItemClick with this card's
        // playlist.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.getMenuInflater().inflate(R.menu.home_card_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return TuvituHomeFragment.this.onMenuItemClick(menuItem, content);
                    }
                });
                popup.show();
            }
        });
        TextView more = (TextView) view.findViewById(R.id.tuvitu_item_more);
        more.setTypeface(playlistface);
        // The "more" link and a tap on the card itself both open the playlist's pager.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(content);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(content);
            }
        });

        // Tracks the highest index bound since the last inventory update.
        if (dataIndex > mMaxDataIndexAnimated) {
            mMaxDataIndexAnimated = dataIndex;
        }
    }

    /**
     * Builds one detached preview row per item; the null root in inflate leaves each row without a
     * parent so bindCollectionItemView can attach it to a card.
     */
    public List<LinearLayout> setItemLayouts(List<Content> items) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final List<LinearLayout> layouts = new ArrayList<>();
        for (final Content item : items) {
            LinearLayout lyt = (LinearLayout) inflater.inflate(R.layout.local_list_item_card, null);
            TextView titleView = (TextView) lyt.findViewById(R.id.item_title);
            titleView.setTypeface(playlistface);
            TextView dateView = (TextView) lyt.findViewById(R.id.item_date);
            dateView.setTypeface(playlistface);
            TextView durationView = (TextView) lyt.findViewById(R.id.item_duration);
            durationView.setTypeface(playlistface);
            TextView authorView = (TextView) lyt.findViewById(R.id.item_author);
            authorView.setTypeface(playlistface);
            RatingBar ratingBar = (RatingBar) lyt.findViewById(R.id.item_rating);
            View addButton = lyt.findViewById(R.id.item_add_button);
            View downloadButton = lyt.findViewById(R.id.item_download_button);
            ImageView photoView = (ImageView) lyt.findViewById(R.id.icon);
            if (photoView != null) {
                // The image size is taken from the first row's photo view after layout, through
                // post, and setDimens keeps only the first size it gets.
                if (!mPreloader.isDimensSet()) {
                    final ImageView finalPhotoView = photoView;
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            mPreloader.setDimens(finalPhotoView.getWidth(), finalPhotoView.getHeight());
                        }
                    });
                }
            } else {
                photoView = (ImageView) lyt.findViewById(R.id.icon);
            }

            // An empty image URL clears the photo instead of loading.
            if (!TextUtils.isEmpty(item.getImage())) {
                mImageLoader.loadImage(item.getImage(), photoView, true);
            } else {
                photoView.setImageDrawable(null);
            }

            titleView.setText(item.getTitle());
            if (authorView != null) {
                // Shows attribute2 when it is set and non-empty, otherwise the category.
                authorView.setText(item.getAttribute2() != null && !item.getAttribute2().isEmpty() ? item.getAttribute2() : item.getCategory());
            }
            if (dateView != null) {
                // The other field is read as a count and formatted with grouping, so "1234567"
                // shows as "1,234,567 views", or " likes" for vine items. An empty or non-numeric
                // value leaves views empty, and the time since the item's date is shown instead.
                String count = item.getOther(), views = "";
                try {
                    if (count.equals("")) views = "";
                    else
                        views = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(count)) + (item.getCode().equalsIgnoreCase("vine") ? " likes" : " views");
                } catch (Exception e) {
                    LogUtils.LOGE("Adapter", e.toString());
                }
                if (views.equals(""))
                    views = TimeUtil.getTimeInterval(item.getDate());
                dateView.setText(views);
                dateView.setTypeface(playlistface);
                if (item.getDate() != null) dateView.setVisibility(View.VISIBLE);
            }
            if (durationView != null) {
                // A URL in attribute1 gives no duration, a value starting with "Kes" is shown as
                // it is, and anything else is formatted as seconds; an empty result hides the
                // view.
                String dur = StringUtil.isURL(item.getAttribute1()) ? "" : item.getAttribute1().startsWith("Kes") ? item.getAttribute1() : TimeUtil.getSecondsFormatted(item.getAttribute1());
                durationView.setText(dur);
                durationView.setTypeface(playlistface);
                if (dur != null && !dur.isEmpty()) durationView.setVisibility(View.VISIBLE);
                else durationView.setVisibility(View.GONE);
            }
            if (ratingBar != null) {
                ratingBar.setEnabled(false);
                // The rating comes from status; an empty or unparsable value hides the bar, and
                // the bar is disabled so it only displays.
                if (item.getStatus().isEmpty()) ratingBar.setVisibility(View.GONE);
                else
                    try {
                        ratingBar.setRating(Float.parseFloat(item.getStatus()));
                    } catch (Exception e) {
                        ratingBar.setVisibility(View.GONE);
                    }
            }
            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Passes the fragment's content field as the folder and this row's
                            // item as the entry to add; any error is logged.
                            add(getActivity(), view, content, item);
                        } catch (Exception e) {
                            LogUtils.LOGE(TAG, e.getMessage(), e);
                        }
                    }
                });
            }
            // Vine items are checked by their category, all others by their link.
            item.exists = VideoUtil.exists(item.getCode(), item.getCode().equals("vine") ? item.getCategory() : item.getLink());
            if (downloadButton != null) {
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDownloadDialog(getActivity(), item);
                    }
                });
                // The download button is shown only when the item's source can be downloaded and
                // the item is not already present.
                if (TubeUtil.canDownload(item.getCode()) && !item.exists)
                    downloadButton.setVisibility(View.VISIBLE);
                else downloadButton.setVisibility(View.GONE);
            }
            lyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A URL in the other field replaces the item's link before the link is
                    // inspected.
                    if (StringUtil.isURL(item.getOther())) item.setLink(item.getOther());
                    if ((!item.getLink().contains("feed") && !item.getLink().contains("rss") && !item.getLink().contains("xml")) || item.getLink().contains("=rss")) {
                        if (TubeUtil.canStream(item.getCode()))
                            VideoUtil.play(getActivity(), item, (item.getCode().equals("youtube") || item.getID().equals("video")));
                        else if (StringUtil.isURL(item.getLink())) {
                            Intent i = new Intent(getActivity(), WebActivity.class);
                            i.putExtra("title", item.getTitle());
                            i.putExtra("url", item.getLink());
                            getActivity().startActivityForResult(i, 6);
                        }
                    } else {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // A random id from 0 to 999 for the new grid fragment.
                        String id = "" + (int) (Math.random() * 1000);
                        String title = "#" + item.getTitle();
                        ((MainActivity) getActivity()).setTitle(item.getTitle());
                        // gdata feeds get attribute1 "5" and all others "1" before the item is
                        // handed to the grid fragment.
                        if (item.getLink().contains("gdata")) {
                            item.setAttribute1("5");
                        } else {
                            item.setAttribute1("1");
                        }
                        // If a fragment for the same "#title" tag is already on the back stack,
                        // the app returns to it instead of adding another.
                        if (!fragmentManager.popBackStackImmediate(title.toString(), 0)) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, TuvituGridFragment.newInstance(id.toString(), item), title.toString())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .addToBackStack(title.toString())
                                    .commit();
                        }
                    }
                }
            });
            layouts.add(lyt);
        }
        return layouts;
    }

    /**
     * Opens the playlist's pager. Since the tag is "pager_list" for every playlist, an existing
     * pager_list entry on the back stack is popped to, and no pager is created for this content.
     */
    public void openFragment(Content content) {
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The pager id is the playlist ID with a leading "-".
        String id = "-" + content.getID();
        String title = "pager_list";
        ((MainActivity) getActivity()).setSelectedTag(title);

        if (!fragmentManager.popBackStackImmediate(title.toString(), 0)) {
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, TuvituPagerFragment.newInstance(id, content), title.toString())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(title.toString())
                    .commit();
        }
    }

    /**
     * Offers a "create.." entry followed by every playlist whose other column is "local"; choosing
     * one stores content in that playlist's database.
     */
    public void add(final Context context, View v, final Content fc, final Content content) throws Exception {
        PopupMenu popup = new PopupMenu(context, v);
        MyDatabase db = new MyDatabase(context, DBNAME).open();
        // Only locally created playlists are offered as targets.
        Cursor c = db.fetchAllItems("other=?", new String[]{"local"}, null);
        popup.getMenu().add(getResources().getString(R.string.create) + "..");

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            String title = c.getString(c.getColumnIndex("title"));
            popup.getMenu().add(title);
        }
        c.close();
        db.close();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String item = menuItem.getTitle().toString();
                // The create entry is recognised by its prefix, because its title has ".."
                // appended.
                if (item.startsWith(getResources().getString(R.string.create))) {
                    createTag(content);
                } else {
                    MyDatabase db = new MyDatabase(context, item).open();
                    // attribute1 is set to "4" when the source folder's link contains "gdata".
                    if (fc != null && fc.getLink() != null && fc.getLink().contains("gdata"))
                        content.setAttribute1("4");
                    // An item whose title is already in the playlist is not added again.
                    if (!db.hasItem(content.getTitle())) {
                        db.createItem(content);
                    }
                    db.close();
                    LogUtils.LOGD(TAG, getResources().getString(R.string.added) + ": " + item);
                    Toast.makeText(context, getResources().getString(R.string.added) + ": '" + item + "'", Toast.LENGTH_SHORT).show();
                    updateFolderAvatar(item);
                    ((MainActivity) getActivity()).showAd();
                }
                // Returning false leaves the click unconsumed; the popup still closes.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Creates a local playlist and puts the given item into it; an empty name only shows a toast.
     */
    public void createTag(final Content item) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.playlist));
        alert.setMessage(getResources().getString(R.string.enter_name));
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        alert.setView(input);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MyDatabase db = new MyDatabase(getActivity(), DBNAME).open();
                String value = input.getText().toString();
                if (value.length() == 0)
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
                else {
                    // The new index row is marked "local" so add() lists it, and gets a random
                    // category from 0 to 999.
                    Content content = new Content();
                    content.setTitle(value);
                    content.setOther("local");
                    content.setCategory("" + (int) (Math.random() * 1000));
                    db.createItem(content);
                    db.close();
                    // The playlist's own database is created by opening it under the entered name.
                    db = new MyDatabase(getActivity(), value).open();
                    // From here on, content is the added item, so the analytics events use its
                    // code and title.
                    content = item;
                    db.createItem(content);
                    db.close();
                    Toast.makeText(getActivity(), getResources().getString(R.string.added) + ": '" + value + "'", Toast.LENGTH_SHORT).show();
                    AnalyticsUtils.sendEvent(getActivity(), content.getCode(), "create", value);
                    AnalyticsUtils.sendEvent(getActivity(), content.getCode(), "add", value + "/" + content.getTitle());
                    updateFolderAvatar(value);
                    // A host that is not a MainActivity throws a ClassCastException, which is
                    // caught and logged.
                    try {
                        ((MainActivity) getActivity()).refresh();
                        ((MainActivity) getActivity()).setupPlaylists();
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e.getMessage(), e);
                    }
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        DialogUtils.setDialogTitleDivider(getActivity(), dialog, true);
    }

    public void showDownloadDialog(Context c, final Content content) {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(c);
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setVerticalGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView confirm = new TextView(c);
        confirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Safaricom items with a non-empty attribute1 read "Buy at " followed by attribute1; all
        // others read "Confirm Download".
        confirm.setText(content.getCode().equalsIgnoreCase("safaricom") && !content.getAttribute1().isEmpty() ? "Buy at " + content.getAttribute1() : "Confirm Download");
        confirm.setTextColor(getResources().getColor(R.color.white));
        confirm.setLines(2);
        confirm.setTextSize(20);
        confirm.setGravity(Gravity.CENTER);
        layout.addView(confirm);
        popDialog.setView(layout);
        popDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK always starts a download of type 1.
                        download(1, content);
                        dialog.dismiss();
                        ((MainActivity) getActivity()).showAd();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = popDialog.create();
        dialog.show();
        DialogUtils.setDialogTitleDivider(getActivity(), dialog, true);
    }

    /**
     * Records the item, then starts a download according to type: 1 starts it through TubeUtil, 2
     * only posts a queued notification, and any other type just records.
     */
    public void download(int type, Content item) {
        try {
            // Stamps the item with the current time before it is stored.
            item.setDate(new Date());
            MyDatabase db = new MyDatabase(getActivity(), "pending").open();
            // The item is added to both the "pending" and "downloads" databases, each only if its
            // title is not already there.
            if (!db.hasItem(item.getTitle())) {
                db.createItem(item);
            }
            db.close();
            db = new MyDatabase(getActivity(), "downloads").open();
            if (!db.hasItem(item.getTitle())) {
                db.createItem(item);
            }
            db.close();
            switch (type) {
                case 1:
                    try {
                        // YouTube items are flagged to TubeUtil; even an Error thrown here is
                        // caught and logged.
                        new TubeUtil().download(getActivity(), item, item.getCode().equals("youtube"));
                    } catch (Throwable e) {
                        LogUtils.LOGE(TAG, e.toString());
                    }
                    break;
                case 2:
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = NotificationUtil.initNotification(getActivity());
                    // Notification id 10101 is fixed, so each queued download replaces the
                    // previous notification.
                    NotificationUtil.updateDownloadNotification(notification, notificationManager, 10101, item.getTitle(), -1, "Download has been queued.");
                    Toast.makeText(getActivity(), "Your download will start shortly.", Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            // Any failure before or during the switch stops the spinner and is logged.
            swipeLayout.setRefreshing(false);
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }

    /**
     * Preloads the playlist images of the grid using a {@link ListPreloader}.
     */
    private class Preloader extends ListPreloader<String> {
        /**
         * How many columns we have in the grid.
         */
        private int displayCols;
        /**
         * Width and height of the first preview photo; null until setDimens is first called.
         */
        private int[] photoDimens;

        /**
         * maxPreload is the number of items loaded ahead of the visible range.
         */
        public Preloader(int maxPreload) {
            super(maxPreload);
        }

        public void setDisplayCols(int displayCols) {
            this.displayCols = displayCols;
        }

        public boolean isDimensSet() {
            return photoDimens != null;
        }

        /**
         * Only the first call takes effect, so later rows cannot change the size.
         */
        public void setDimens(int width, int height) {
            if (photoDimens == null) {
                photoDimens = new int[]{width, height};
            }
        }

        /**
         * The same size is used for every URL; it stays null until setDimens has run.
         */
        @Override
        protected int[] getDimensions(String s) {
            return photoDimens;
        }

        @Override
        protected List<String> getItems(int start, int end) {
            // Maps the requested grid rows to cursor positions, shifted back by displayCols - 1
            final int dataOffset = displayCols - 1;
            // With 2 columns, rows 3 to 5 give an offset of 1, so dataStart is 5 and dataEnd is 9,
            // and cursor positions 5 to 8 are read.
            int dataStart = displayCols * start - dataOffset;
            int dataEnd = displayCols * end - dataOffset;
            List<String> urls = new ArrayList<String>();
            if (mCursor != null) {
                for (int i = dataStart; i < dataEnd; i++) {
                    // Positions outside the cursor, including negative ones, are skipped because
                    // moveToPosition returns false.
                    if (mCursor.moveToPosition(i)) {
                        urls.add(mCursor.getString(mCursor.getColumnIndex("image")));
                    }
                }
            }
            return urls;
        }

        @Override
        protected GenericRequestBuilder getRequestBuilder(String url) {
            // Preload requests go through the same ImageLoader setup used to show the images.
            return mImageLoader.beginImageLoad(url, null, true);
        }
    }
}
