/*
 * Shows one folder of videos as a paged grid. A loader fetches the folder's URL on a background
 * thread, picks a parser by matching substrings and prefixes of that URL, and hands the list to
 * onLoadFinished, which either replaces the grid adapter or appends to it. Scrolling to the end
 * rewrites paging parameters into cacheUrl and reloads in append mode. The two spinners rewrite
 * sort and time parameters and restart the loader. A background task polls the system download
 * manager every second and flags changed items so visible cells are redrawn, while menus and
 * dialogs copy the selected item into playlist databases, share it or download it.
 */
package com.peldedex.android.videos.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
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
import com.peldedex.android.videos.adapter.GridAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.DailymotionJsonParser;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.parser.SafaricomParser;
import com.peldedex.android.videos.parser.UstreamJsonParser;
import com.peldedex.android.videos.parser.VineJsonParser;
import com.peldedex.android.videos.parser.YouTubeJsonParser;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.CamideoUtil;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.DialogUtils;
import com.peldedex.android.videos.util.HttpUtil;
import com.peldedex.android.videos.util.LogUtils;
import com.peldedex.android.videos.util.NotificationUtil;
import com.peldedex.android.videos.util.ResultParser;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.VideoUtil;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts at once as loader callback, pull-to-refresh listener and spinner listener. The fields below
 * are shared by those three paths and by the download poller, and all of them run their UI work on
 * the main thread.
 */
public class TuvituGridFragment extends ErrorGridFragment implements
        LoaderManager.LoaderCallbacks<List<Content>>, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Serves both as the loader id and as the group id of the context menu items built here, so
     * onContextItemSelected can tell its own items apart. It stays 99 when newInstance gets an
     * empty id string.
     */
    int id = 99;
    /**
     * Item count of the adapter after the last finished load. onScroll derives page numbers from
     * it, e.g. 20 items give page 20 / 10 + 1 = 3.
     */
    int count = 0;

    /**
     * Created by the first non-append load and replaced by each later non-append load; append
     * loads add to it instead. It is null until the first load finishes, and the scroll and poller
     * paths check for that before using it.
     */
    private GridAdapter adapter;

    /**
     * Describes the folder being shown. It is rebuilt from the arguments in onCreateView and again
     * in onResume, and onItemSelected changes its link when a spinner alters the sort or time.
     */
    Content content;

    /**
     * Last URL requested with paging, sort or time parameters applied. When non-empty it is used
     * instead of the folder link as the base for the next paging or spinner change.
     */
    String cacheUrl;

    private Spinner catspinner;

    private Spinner durspinner;
    
    /**
     * Download poller started in onResume and stopped in onPause; a fresh task is made on every
     * resume.
     */
    private UpdaterAsyncTask mUpdater;
    
    private Context context;
    
    /**
     * Shared with every loader this fragment creates, so the next page token left by the last
     * parse stays readable from onScroll even after a loader restart.
     */
    private YouTubeJsonParser parser;

    /**
     * Last scroll state reported by the grid.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * A non-empty objid must parse as an int, otherwise Integer.parseInt throws. The fields set
     * here are replaced in onCreateView from the arguments bundle, so the bundle is what the view
     * actually uses.
     */
    public static TuvituGridFragment newInstance(String objid, Content item) {
        TuvituGridFragment gridFragment = new TuvituGridFragment();
        if (!objid.equals(""))
            gridFragment.id = Integer.parseInt(objid);

        gridFragment.content = item;

        gridFragment.setArguments(createArgs(gridFragment.id, item));

        return gridFragment;
    }

    /**
     * Only the title, link and attribute1 of the item travel in the bundle, under the keys
     * "title", "url" and "type"; onCreateView and onResume read back the same keys.
     */
    public static Bundle createArgs(int id, Content item) {
        Bundle args = new Bundle();
        args.putInt("id", id);

        args.putString("title", item.getTitle());
        args.putString("url", item.getLink());
        args.putString("type", item.getAttribute1());
        return args;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Without setHasOptionsMenu the framework would not call onCreateOptionsMenu, and the refresh
     * action of the grid menu would not appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Kept for paths that run later, such as onLoadFinished updating the folder and download
        // recording the folder.
        context = getActivity();

        Bundle args = getArguments();
        // State is rebuilt from the arguments rather than kept in fields, since the framework
        // keeps a fragment's arguments when it recreates the fragment while plain fields start
        // over.
        this.id = args.getInt("id");
        this.content = new Content();
        this.content.setTitle(args.getString("title"));
        this.content.setLink(args.getString("url"));
        this.content.setAttribute1(args.getString("type"));
        
        // The parser is tied to the folder title and made before any loader exists, because
        // onCreateLoader passes this instance into every VideoLoader.
        this.parser = new YouTubeJsonParser(context, content.getTitle());
        
        View v = inflater.inflate(R.layout.grid_content, container, false);

        catspinner = (Spinner) v.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> catadapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.sort_arrays,
                        R.layout.spinner_item);
        catadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        catspinner.setAdapter(catadapter);
        
        // The sort spinner is shown only for links under the search path of EMEDIA_URL, or for
        // links containing "vimeo", "metacafe" or "soundcloud", which override the hiding done
        // just before.
        String searchus = getActivity().getString(R.string.EMEDIA_URL) + "/search";
        if (!content.getLink().startsWith(searchus))
            catspinner.setVisibility(View.GONE);

        if (content.getLink().contains("vimeo")
                || content.getLink().contains("metacafe")
                || content.getLink().contains("soundcloud")) {
            catspinner.setVisibility(View.VISIBLE);
        }

        durspinner = (Spinner) v.findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> duradapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.views_arrays,
                        R.layout.spinner_item);
        duradapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durspinner.setAdapter(duradapter);

        // The time spinner is hidden when either this check or the next one matches; otherwise it
        // stays visible and gets a listener in onActivityCreated.
        if (content.getLink().contains("vine")
                || content.getLink().contains("ustream")
                || TubeUtil.canEmbed(content.getLink())) {
            durspinner.setVisibility(View.GONE);
        }
        
        if (
                content.getLink().contains("196")
                || content.getLink().contains("safaricom")
                || content.getLink().startsWith(getActivity().getString(R.string.EMEDIA_URL))
                ) {
            durspinner.setVisibility(View.GONE);
        }

        // swipeLayout, grid and infoView are fields of the parent class. They are assigned here,
        // before onActivityCreated starts the first load, so the loader callbacks always find them
        // set.
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.refresh_red,
                R.color.refresh_orange,
                R.color.refresh_green,
                R.color.refresh_blue);

        grid = (GridView) v.findViewById(R.id.list);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Kept so the poller's redraw in onProgressUpdate can skip updates while the grid
                // is moving.
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // The refreshing flag doubles as a guard: each reload turns it on and
                // onLoadFinished turns it off, so a burst of scroll events asks for only one page
                // at a time.
                if (!swipeLayout.isRefreshing() && adapter != null
                        && !adapter.isEmpty()) {
                    // True when the last visible row reaches the end of the data, e.g. first 12
                    // with 8 visible and 20 in total gives 12 + 1 + 8 = 21 > 20.
                    if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {
                        // its is the last item
                        String url = (cacheUrl != null) && (cacheUrl.length() > 0) ? cacheUrl
                                : content.getLink();

                        // Query parameters are read from the URL before it is rewritten, so uri
                        // keeps the old values for every branch below.
                        Uri uri = Uri.parse(url);

                        if (url.startsWith(getString(R.string.EMEDIA_URL))) {
                            // Without a next page token from the last parse nothing is loaded, so
                            // reaching the end of the results stops paging for these links.
                            if (parser.getNextPageToken() != null) {
                                LogUtils.LOGD("TuvituGridFragment", "NextToken: "
                                        + parser.getNextPageToken());
                            	// The old token value is swapped in place when present; otherwise
                            	// a pageToken parameter is appended with "?" or "&" depending on
                            	// whether the URL already has a query.
                            	String current_token = uri.getQueryParameter("pageToken");
                                if (current_token != null) {
                                    url = StringUtil.replace(url,
                                            current_token, parser.getNextPageToken());
                                } else {
                                    String sep = url.contains("?") ? "&" : "?";
                                    url += sep + "pageToken=" + parser.getNextPageToken();
                                }
                                // A maxResults other than 10, such as the item count set by the
                                // sort spinner, is first emptied and then set to 10, e.g.
                                // "&maxResults=30" becomes "&maxResults=" and then
                                // "&maxResults=10", so later pages come in steps of 10.
                                String maxResults = uri.getQueryParameter("maxResults");
                                if (
                                        maxResults != null && 
                                        !maxResults.equals("10") 
                                        ) {
                                    url = StringUtil.replace(url, "&maxResults=" + maxResults, 
                                            "&maxResults="
                                    );
                                    url = StringUtil.replace(url, "&maxResults=", 
                                            "&maxResults=" + 10
                                    );
                                }
                                
                                cacheUrl = url;
                                reloadLoader(id, url, true);
                            }
                        } else if (url.contains("gdata")) {
                            // These URLs page by start-index: when it is absent the next request
                            // uses 11, and otherwise it grows by 10, e.g. start-index=21 becomes
                            // start-index=31.
                            String start_index = uri
                                    .getQueryParameter("start-index");
                            if (start_index == null || start_index.length() == 0) {
                                String sep = url.contains("?") ? "&" : "?";
                                url += sep + "start-index=" + 11;
                            } else {
                                int startindex = Integer.parseInt(start_index);
                                url = com.peldedex.android.videos.util.StringUtil
                                        .replace(
                                                url,
                                                "start-index=" + start_index,
                                                "start-index="
                                                        + (startindex + 10));

                            }
                            cacheUrl = url;
                            reloadLoader(id, url, true);
                        } else if (url.contains("vimeo://")
                                || url.contains("dailymotion://")
                                || url.contains("metacafe://")) {

                            // URLs with these custom schemes are reloaded unchanged, because
                            // VideoLoader derives their page number from the adapter size instead
                            // of from the URL.
                            cacheUrl = url;
                            reloadLoader(id, url, true);
                        } else if (url.contains("api.dailymotion")
                                || url.contains("api.ustream")
                                || url.contains("api.vine")) {
                            // A missing page parameter gets page=1; otherwise the page is
                            // recomputed from count, e.g. 30 items give page 4, and the URL is
                            // only rewritten when that value differs.
                            String page = uri.getQueryParameter("page");
                            if (page == null || page.length() == 0) {
                                String sep = url.contains("?") ? "&" : "?";
                                url += sep + "page=" + 1;
                            } else {
                                int pageno = count / 10 + 1;
                                if (!page.equals("" + pageno))
                                    url = com.peldedex.android.videos.util.StringUtil
                                            .replace(url, "page=" + page,
                                                    "page=" + pageno);
                            }
                            cacheUrl = url;
                            reloadLoader(id, url, true);
                        } else if (url.contains("196")) {
                            // A pageNo is worked out only when count is a multiple of 10: an
                            // absent pageNo is set to 2, otherwise it becomes count / 10 + 1, e.g.
                            // 30 items give pageNo=4. With any other count the URL is reloaded as
                            // it is.
                            if (count % 10 == 0 || count % 10 == 0) {
                                String page = uri.getQueryParameter("pageNo");
                                if (page == null || page.length() == 0) {
                                    String sep = url.contains("?") ? "&" : "?";
                                    url += sep + "pageNo=" + 2;
                                } else {
                                    int pageno = count / 10 + 1;
                                    if (page == null
                                            || page.equals("" + pageno)) {

                                    } else {
                                        url = com.peldedex.android.videos.util.StringUtil
                                                .replace(url, "pageNo=" + page,
                                                        "pageNo=" + pageno);
                                    }

                                }
                                cacheUrl = url;
                                reloadLoader(id, url, true);
                            } else {
                                cacheUrl = url;
                                reloadLoader(id, url, true);
                            }
                        } else {
                            // Any URL that matches no branch above is reloaded unchanged, still in
                            // append mode.
                            cacheUrl = url;
                            reloadLoader(id, url, true);
                        }
                    }
                }
            }
        });

        this.infoView = v.findViewById(R.id.info);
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

        // restartLoader rather than initLoader, so each new view reloads the folder from content's
        // link instead of reusing a result held by an earlier loader.
        getLoaderManager().restartLoader(id, null, this);

        // Listeners go only on visible spinners, so a hidden spinner can never rewrite the URL.
        if (catspinner.getVisibility() == View.VISIBLE)
            catspinner.setOnItemSelectedListener(this);
        if (durspinner.getVisibility() == View.VISIBLE)
            durspinner.setOnItemSelectedListener(this);

        // Set the progress bar to progressOffset pixels below the top of the
        // view.
        int progressOffset = getResources().getDimensionPixelSize(
                R.dimen.struct_actionbar_offset);
        // The refresh indicator is turned on here because the first load is started by
        // restartLoader, not by reloadLoader, which would turn it on itself.
        swipeLayout.setProgressViewOffset(false, 0, progressOffset);
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping only clears the loop flag; the task ends after its current sleep of up to one
        // second.
        if (mUpdater != null) {
            mUpdater.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike onCreateView, the link stored here passes through HttpUtil.encodeUrl. The new
        // Content does not keep a link a spinner set on the old one, though cacheUrl still holds
        // it.
        Bundle args = getArguments();
        this.id = args.getInt("id");
        this.content = new Content();
        this.content.setTitle(args.getString("title"));
        this.content.setLink(HttpUtil.encodeUrl(getActivity(), args.getString("url"), ""));
        this.content.setAttribute1(args.getString("type"));
        
        mUpdater = new UpdaterAsyncTask();
        
        // Since Honeycomb a plain execute runs tasks one at a time on a shared serial executor, so
        // this endless loop would hold up every other AsyncTask; the thread pool executor avoids
        // that.
        if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
            mUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        } else {
            mUpdater.execute((Void)null);
        }
        
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.grid, menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Handle view
        if (v.getId() == R.id.btn_menu) {

            // The grid's menu, download and share buttons reuse this callback to open their own
            // popup or dialog instead of filling the context menu.
            try {
                add(getActivity(), v, this.content);
            } catch (Exception e) {
                LogUtils.LOGE("TuvituGridFragment", e.getMessage(), e);
            }
        }

        else if (v.getId() == R.id.btn_download) {
            showDownloadDialog(getActivity(), adapter.getSelectedItem());
        }

        else if (v.getId() == R.id.btn_share) {
            try {
                sharePopup(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Items carry this.id as group id so that onContextItemSelected, which can be offered
            // to every fragment, acts only on items built by this one.
            menu.setHeaderTitle(getResources().getString(R.string.context_title_add));
            menu.add(this.id, 3, 0,
                    getResources().getString(R.string.context_item_add) + "..");

            Cursor c;
            // Playlists are rows of the home database whose other column is "local", the value
            // createTag writes. The three built-in names are left out of this menu, unlike the
            // popup in add.
            MyDatabase db = new MyDatabase(getActivity().getApplicationContext(),
                    TuvituHomeFragment.DBNAME).open();
            c = db.fetchAllItems("other=?",
                    new String[] {
                        "local"
                    }, null);

            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                String name = c.getString(c.getColumnIndex("title"));
                if (!name.equals("Popular") && !name.equals("Top Rated")
                        && !name.equals("Recent")) {
                    menu.add(this.id, 4, 0, name);
                }
            }
            c.close();
            db.close();
        }
    }

    /**
     * Acts only when the group id matches and this fragment is the visible one; it then returns
     * true even if nothing was added, so no other handler receives the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getGroupId() == this.id && getUserVisibleHint()) {
            // Items are matched mostly by title text: "Download Now" starts download mode 1, item
            // id 2 starts mode 2, the add text opens createTag, and any other title is taken as
            // the name of a playlist database.
            if (item.getTitle().toString().startsWith("Download Now")) {
                download(1);
            } else if (item.getItemId() == 2) {
                download(2);
            } else if (item
                    .getTitle()
                    .toString()
                    .startsWith(
                            getResources().getString(R.string.context_item_add))) {
                createTag();
            }
            else if (item.getTitle().toString().startsWith( "Remove")) {
                // "Remove" entries are not handled here
            } else {
                // Adding needs a loaded grid. The selected item is written into the database named
                // by the menu title, without the duplicate-title check the popup paths use.
                if (adapter.getCount() > 0) {
                    MyDatabase db = new MyDatabase(getActivity(), item
                            .getTitle().toString());
                    db.open();
                    Content content = adapter.getSelectedItem();
                    db.createItem(content);
                    db.close();
                    Log.i("MENU", "Added to:  " + item.getTitle().toString());
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.context_item_added)
                                    + ": '" + item.getTitle().toString() + "'",
                            Toast.LENGTH_SHORT).show();
                    
                 // sync playlist
                    if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean("sync_all", false)) {
                        // With the sync_all preference on, the item's link is also sent to the
                        // remote playlist of the same name using MainActivity.TOKEN.
                        TubeUtil.addToPlaylist(getActivity(), item.getTitle().toString(),
                                content.getLink(), MainActivity.TOKEN);
                    }
                    
                    updateFolderAvatar(item.getTitle().toString());
                    
                    // The event label joins playlist and video title with a slash, e.g.
                    // "Music/Song".
                    AnalyticsUtils.sendEvent(getActivity(), content.getCode(), "add", item.getTitle().toString() + "/" + content.getTitle());
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        // Refresh is matched either by the item id or by the localized refresh title.
        if (item.getItemId() == R.id.action_refresh
                || item.getTitle()
                        .equals(getResources().getString(R.string.title_refresh))) {
            refresh();

            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        // The base URL prefers cacheUrl, so a spinner change keeps parameters that paging or an
        // earlier spinner change already set.
        String url = cacheUrl != null && cacheUrl.length() > 0 ? cacheUrl
                : content == null ? null : content.getLink();

        if (url != null) {
            Uri uri = Uri.parse(url);

            Loader loader = getLoaderManager().getLoader(
                    this.id);

            // dirty becomes true only when a parameter actually changes, so a spinner reporting
            // the same choice again, such as its first selection report, does not trigger a
            // reload.
            boolean dirty = false;

            if (parent.getId() == R.id.spinner) {
                String pathSegment = uri.getLastPathSegment();

                // Each service names its sort orders differently, so one spinner position sets one
                // value per service: searchreplace for EMEDIA_URL links, ssort for "196" and
                // "safaricom" links, and vsort, dsort and msort for vimeo, dailymotion and
                // metacafe links. Positions the switch does not set keep the defaults given here.
                String searchreplace = "";
                String ssort = "totalClick";
                String vsort = "relevent";
                String dsort = "relevance";
                String msort = "viewCount";
                switch (pos) {
                case 0:
                    // For EMEDIA_URL links positions 0 and 1 trade meaning: position 0 means
                    // relevance there and view count elsewhere, and case 1 does the reverse.
                    if (content.getLink().startsWith(getActivity().getString(R.string.EMEDIA_URL))) {
                        searchreplace = "relevance";
                        break;
                    }

                    searchreplace = "viewCount";
                    ssort = "totalClick";
                    vsort = "most_played";

                    dsort = "visited-month";
                    msort = "viewCount";

                    break;

                case 1:
                    searchreplace = "relevance";
                    
                    if (content.getLink().startsWith(getActivity().getString(R.string.EMEDIA_URL))) {
                        searchreplace = "viewCount";
                        ssort = "totalClick";
                        vsort = "most_played";

                        dsort = "visited-month";
                        msort = "viewCount";
                    }

                    break;

                case 2:
                    searchreplace = "date";
                    ssort = "createDateMDSP";
                    vsort = "newest";

                    dsort = "recent";
                    msort = "updated";
                    break;

                case 3:
                    searchreplace = "rating";
                    ssort = "totalClick";
                    vsort = "most_liked";

                    dsort = "ranking";
                    msort = "rating";

                    break;

                default:
                    break;
                }

                if (
                    url.contains("196")
                    || url.contains("safaricom")
                ) {

                    // Everything from "&sortField" to the end is cut off and rebuilt, so
                    // parameters after it are dropped, e.g. "...&sortField=totalClick&x=1" becomes
                    // "...&sortField=createDateMDSP" for position 2.
                    if (url.contains("&sortField")) {

                        String newStr = url.substring(0,
                                url.indexOf("&sortField"));
                        url = newStr + "&sortField=" + ssort;
                        String current_replace = uri.getQueryParameter("sortField");
                        if (!ssort.equals(current_replace))
                            dirty = true;

                    } else {
                        url += "&sortField=" + ssort;
                        dirty = true;
                    }

                }
                else if (url.startsWith(getActivity().getString(R.string.EMEDIA_URL))) {
                    // The page token is removed so the new order starts at the first page: the
                    // token value is blanked first, then the emptied "&pageToken=" pair is
                    // deleted, and uri is reparsed to match.
                    final String pageToken = "pageToken";
                    String current_token = uri.getQueryParameter(pageToken);
                    if (current_token != null) {
                        url = StringUtil.replace(url, current_token, "");
                        url = StringUtil.replace(url, "&" + pageToken + "=", "");
                        uri = Uri.parse(url);
                    } 

                    // maxResults is set to the number of items already shown, e.g. 30, so the
                    // re-sorted first page fills the grid to the same length; onScroll later sets
                    // it back to 10.
                    final String maxResults = "maxResults";
                    String current_result = uri.getQueryParameter(maxResults);
                    if (current_result != null && adapter != null) {
                        url = StringUtil.replace(url, "&" + maxResults + "=" + current_result, "&" + maxResults + "=");
                        url = StringUtil.replace(url, "&" + maxResults + "=", "&" + maxResults + "="
                                + (adapter.getCount()));
                        uri = Uri.parse(url);
                    } 
                    
                    // The order value is appended when absent; otherwise the old value's text is
                    // replaced in the URL, and dirty compares the new value with the parsed old
                    // one.
                    final String sortParam = "order";
                    String current_replace = uri.getQueryParameter(sortParam);
                    
                    if (current_replace == null) {
                        url += "&" + sortParam + "=" + searchreplace;
                        dirty = true;
                        
                    } else {
                        url = StringUtil.replace(url, current_replace,
                                searchreplace);
                        
                        if (!searchreplace.equals(uri
                                .getQueryParameter(sortParam)))
                            dirty = true;
                        
                    }

                } else if (url.contains("196")
                        || url.contains("safaricom")) {

                    if (url.contains("&sortField")) {
                        String newStr = url.substring(0,
                                url.indexOf("&sortField"));
                        url = newStr + "&sortField=" + ssort;
                        String current_replace = uri.getQueryParameter("sortField");
                        if (!ssort.equals(current_replace))
                            dirty = true;
                    } else {
                        url += "&sortField=" + ssort;
                        dirty = true;
                    }
                } else if (url.contains("vimeo")) {
                    // Vimeo, dailymotion and metacafe links share one pattern: replace
                    // "sort=<old>" with the new value or append a sort parameter, marking dirty
                    // only on a change.
                    String current_replace = uri.getQueryParameter("sort");
                    if (current_replace != null && !current_replace.isEmpty()) {
                        url = StringUtil.replace(url, "sort=" + current_replace,
                                "sort=" + vsort);
                        if (!vsort.equals(current_replace))
                            dirty = true;
                    } else {
                        url += "&sort=" + vsort;
                        dirty = true;
                    }
                } else if (url.contains("dailymotion")) {
                    String current_replace = uri.getQueryParameter("sort");
                    if (current_replace != null && !current_replace.isEmpty()) {
                        url = StringUtil.replace(url, "sort=" + current_replace,
                                "sort=" + dsort);
                        if (!dsort.equals(current_replace))
                            dirty = true;
                    } else {
                        url += "&sort=" + dsort;
                        dirty = true;
                    }
                } else if (url.contains("metacafe")) {
                    String current_replace = uri.getQueryParameter("sort");
                    if (current_replace != null && !current_replace.isEmpty()) {
                        url = StringUtil.replace(url, "sort=" + current_replace,
                                "sort=" + msort);

                        if (!msort.equals(current_replace))
                            dirty = true;
                    } else {
                        url += "&sort=" + msort;
                        dirty = true;
                    }
                }

            }

            if (parent.getId() == R.id.spinner2) {

                // Positions 0 to 2 map to this_week, this_month and all_time; any other position
                // leaves an empty value.
                String current_replace = uri.getQueryParameter("time");
                String searchreplace = "";
                switch (pos) {
                case 0:
                    searchreplace = "this_week";
                    break;
                case 1:
                    searchreplace = "this_month";
                    break;
                case 2:
                    searchreplace = "all_time";
                    break;
                default:
                    break;
                }

                // Folders whose title starts with "Search" never get a time parameter. Otherwise
                // the old value's text is replaced wherever it appears in the URL, or a time
                // parameter is appended.
                if (!content.getTitle().startsWith("Search")) {
                    if (current_replace != null
                            && current_replace.length() != 0) {

                        url = com.peldedex.android.videos.util.StringUtil
                                .replace(url, current_replace, searchreplace);
                        if (!searchreplace.equals(current_replace))
                            dirty = true;

                    } else {
                        url += "&time=" + searchreplace;

                        dirty = true;
                    }
                }
            }

            // cacheUrl takes the rebuilt URL even when nothing changed, so the next paging step
            // starts from it.
            cacheUrl = url;

            if (loader == null) {
                loader = getLoaderManager()
                        .initLoader(this.id, null, this);
            }

            // content's link is updated before restartLoader because onCreateLoader builds the new
            // loader from that link; the indicator is turned on so onScroll does not page during
            // the reload.
            if (dirty == true) {
                content.setLink(url);

                swipeLayout.setRefreshing(true);

                ((AsyncLoader) loader).setUrl(url);
                getLoaderManager().restartLoader(this.id,
                        null, this);
            }
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Unlike refresh, this keeps the current loader and only changes its URL and append flag
     * before forceLoad, so onLoadFinished reads the flag from the same loader and can add to the
     * grid instead of replacing it.
     */
    public void reloadLoader(int id, String url, boolean append) {
        swipeLayout.setRefreshing(true);

        Loader loader = getLoaderManager().getLoader(id);
        // initLoader creates the loader through onCreateLoader when none exists, for example after
        // showLoadingError destroyed it.
        if (loader == null) {
            loader = getLoaderManager().initLoader(id,
                    null, this);
        }

        if (loader != null) {
            ((AsyncLoader) loader).setUrl(url);
            ((AsyncLoader) loader).setAppend(append);

            loader.forceLoad();
        }
    }

    @Override
    public Loader<List<Content>> onCreateLoader(int id, Bundle args) {
        // The loader starts with the adapter and parser that exist when it is created; an adapter
        // that replaces it later in onLoadFinished is handed to the loader there.
        return new VideoLoader(getActivity(), content, adapter, parser);
    }

    @Override
    public void onLoadFinished(Loader<List<Content>> loader,
            List<Content> items) {
        // The refresh indicator stays on while the grid is updated and is turned off at the end on
        // every path.
        swipeLayout.setRefreshing(true);
        if (items != null) {
            try {
                // The scroll position is saved before a new adapter is set, since setAdapter
                // resets it, and restored afterwards; appends reuse the adapter and keep the
                // position by themselves.
                Parcelable state = grid.onSaveInstanceState();
                if (((AsyncLoader) loader).isAppend() && adapter != null) {
                    adapter.addItems(items);
                } else {
                    // The new adapter is handed to the loader so that later append loads compute
                    // their page number from the current item count.
                    adapter = new GridAdapter(content.getTitle(),
                            TuvituGridFragment.this, items, "4");
                    ((VideoLoader) loader).adapter = adapter;

                    grid.setAdapter(adapter);
                    // The first item's image becomes the folder image, which play() later checks;
                    // an empty result shows the info view instead of a grid.
                    if (items.size() > 0) {
                        content.setImage(items.get(0).getImage());

                        updateFolder(context, content.getTitle(), items, true);
                    } else {
                        showInfo();
                    }

                    if (state != null)
                        grid.onRestoreInstanceState(state);
                }

                // count feeds the page calculations in onScroll.
                count = adapter.getCount();

            } catch (Exception e) {
                // A failure while filling the grid is handled the same way as a failed fetch.
                e.printStackTrace();
                showLoadingError();
            }
        } else {
            // A null list is how VideoLoader reports any fetch or parse failure.
            showLoadingError();
        }
        // Turning refreshing off also re-enables end-of-grid paging in onScroll.
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<List<Content>> loader) {
        swipeLayout.setRefreshing(false);

        // Clearing the adapter drops the items the reset loader delivered.
        if (adapter != null)
            adapter.clear();
    }

    private void showLoadingError() {
        try {
            // The loader is destroyed so the next reloadLoader or refresh builds a fresh one; any
            // failure to destroy it is ignored so the error view is still shown.
            getLoaderManager().destroyLoader(id);
        } catch (Exception e) {

        }

        showError();
    }

    @Override
    public void refresh() {
        // restartLoader builds a loader from content's link, so a refresh returns to the first
        // page of the folder; cacheUrl is not cleared here.
        swipeLayout.setRefreshing(true);

        getLoaderManager().restartLoader(id, null, this);
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        refresh();
    }

    @Override
    public void onRefresh() {
        refresh();
    }
    
    /**
     * Per-title snapshot of one active download; the poller fills only progress and status.
     */
    public class UpdateHolder {
        
        public float progress;
        public int status;
        
        public boolean exists = false;
        public boolean isPlaying = false;
        public boolean isPaused = false;
        
    }
    
    /**
     * Runs on the poller's background thread. Downloads are matched to grid items by title, so
     * items with equal titles share one download's values, and when two rows have the same title
     * the later row wins.
     */
    private void updateCurrentAdapterContent() {
        
        if (adapter != null) {
        
            Map<String, UpdateHolder> holders = new HashMap<String, UpdateHolder>();
            
            DownloadManager.Query q = new DownloadManager.Query();
            // The status filter takes OR-ed flags, so both pending and running downloads are
            // returned, while finished and failed ones are not.
            q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            
            try {
                Cursor cursor = ContentDownloadManager.INSTANCE.query(q);
                
                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    
                    int updated_time = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                    long current_time = System.currentTimeMillis();
                    
                    long time_diff = (current_time - updated_time) / 1000;
                    
                    int downloadSpeed = (int) (bytes_downloaded / 1024 / time_diff);
                    
                    String rate = "";
                    
                    if (downloadSpeed > 1000) {
                        rate = "" + (downloadSpeed / 1024) + "MB/s";
                    } else {
                        rate = "" + (downloadSpeed) + "KB/s";
                    }
                    
                    // Progress is a fraction from 0 to 1, e.g. 512 of 2048 bytes gives 0.25.
                    float progress = ((float)bytes_downloaded / bytes_total);
                    
                    UpdateHolder holder = new UpdateHolder();
                    holder.progress = progress;
                    holder.status = status;
                    
                    holders.put(title, holder);
                    
                }
                
                cursor.close();
                
                List<Content> items = adapter.getItems();
                
                // Only fields that changed set dirty, so onProgressUpdate redraws just the cells
                // that differ.
                for (Content item : items) {
                    UpdateHolder holder = holders.get(item.getTitle());
                    if (holder != null) {
                        if (item.downloadProgress != holder.progress) {
                            item.downloadProgress = holder.progress;
                            item.dirty = true;
                        }
                        if (item.downloadStatus != holder.status) {
                            item.downloadStatus = holder.status;
                            item.dirty = true;
                        }
                    } else {
                        // Items with no active download are reset to progress 0 and status -1.
                        if (item.downloadProgress != 0f) {
                            item.downloadProgress = 0f;
                            item.dirty = true;
                        }
                        
                        if (item.downloadStatus != -1) {
                            item.downloadStatus = -1;
                            item.dirty = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including one from the query, skips this round; the next poll a
                // second later tries again.
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Polls once a second until stop() is called. An AsyncTask runs only once, which is why
     * onResume creates a new instance each time.
     */
    private class UpdaterAsyncTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * volatile so that stop(), called on the UI thread, is seen by the loop running on the
         * worker thread.
         */
        volatile boolean isRunning = true;
        
        public void stop() {
            isRunning = false;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            while (isRunning)  {
                updateCurrentAdapterContent();
                // publishProgress with no values only hands control to the UI thread, where the
                // redraw happens.
                publishProgress();
                
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtils.LOGE("TuvituGridFragment", e.toString());
                }
                
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate();
            
            // Redraws only while the grid is idle, so scrolling is not disturbed.
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int first = grid.getFirstVisiblePosition();
                
                int lastVisible = grid.getLastVisiblePosition();
                    
                // Visible positions map to child views by their offset from the first visible
                // position, e.g. position 14 with first 12 is child 2. getView gets that child as
                // the view to reuse, which rebinds the cell without refreshing the whole grid.
                for (int i = first; i <= lastVisible; i++) {
                    View view = grid.getChildAt(i - first);
                    Content item = (Content)grid.getItemAtPosition(i);
                    if (item.dirty) {
                        Log.v("TuvituGridFragment", "Content is dirty");
                        grid.getAdapter().getView(i, view, grid);
                    }
                }
                    
            }
            
        }
        
    }
    
    
    /**
     * Lists every local playlist, including the built-in names the context menu leaves out, below
     * an add entry that opens createTag.
     */
    public void add(final Context context, View v, final Content fc)
            throws Exception {
        PopupMenu popup = new PopupMenu(context, v);

        Cursor c;
        MyDatabase db = new MyDatabase(context, TuvituHomeFragment.DBNAME)
                .open();
        c = db.fetchAllItems("other=?",
                new String[] {
                    "local"
                }, null);

        popup.getMenu().add(
                getResources().getString(R.string.context_item_add) + "..");

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            String name = c.getString(c.getColumnIndex("title"));
            popup.getMenu().add(name);
        }

        c.close();
        db.close();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String name = item.getTitle().toString();

                if (name.startsWith(getResources().getString(
                        R.string.context_item_add))) {
                    createTag();
                } else {
                    // The chosen title is used as a database name. The selected grid item, not fc,
                    // is stored, with attribute1 forced to "4" when the folder link contains
                    // "gdata".
                    MyDatabase db = new MyDatabase(context, name).open();

                    Content data = adapter.getSelectedItem();
                    if (fc != null && fc.getLink() != null
                            && fc.getLink().contains("gdata"))
                        data.setAttribute1("4");

                    // Items are unique by title within a playlist, so a repeated add only shows
                    // the toast and updates the avatar.
                    if (!db.hasItem(data.getTitle())) {
                        db.createItem(data);
                    }

                    db.close();
                    Log.i("TuvituGridFragment",
                            getResources().getString(
                                    R.string.context_item_added)
                                    + ": " + name);
                    Toast.makeText(
                            context,
                            getResources().getString(
                                    R.string.context_item_added)
                                    + ": '" + name + "'", Toast.LENGTH_SHORT)
                            .show();
                    
                    updateFolderAvatar(name);
                    
                    ((MainActivity)getActivity()).showAd();
                }

                return false;
            }
        });
        popup.show();
    }

    /**
     * content only chooses the prompt text; OK downloads the adapter's selected item through
     * download(1).
     */
    public void showDownloadDialog(Context c, final Content content) {

        AlertDialog.Builder popDialog = new AlertDialog.Builder(c);
        LinearLayout ll = new LinearLayout(c);

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setVerticalGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        TextView twv = new TextView(c);
        twv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        String s = "Confirm Download";
        // An item with code "safaricom" and a non-empty attribute1 shows a buy prompt naming
        // attribute1 instead of the plain confirmation.
        if (content.getCode().equalsIgnoreCase("safaricom")
                && !content.getAttribute1().isEmpty()) {
            s = "Buy at " + content.getAttribute1();
        }

        twv.setText(s);
        twv.setTextColor(getResources().getColor(R.color.dialog_text));
        twv.setLines(2);
        twv.setTextSize(20);
        twv.setGravity(Gravity.CENTER);

        ll.addView(twv);

        popDialog.setView(ll);

        popDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        download(1);

                        dialog.dismiss();
                        
                        ((MainActivity)getActivity()).showAd();
                    }
                });

        popDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = popDialog.create();

        dialog.show();

        DialogUtils.setDialogTitleDivider(getActivity(), dialog,
                true);
    }

    /**
     * A link that is not a URL is taken as an id and prefixed with a watch page address, or a
     * detail page address for code "safaricom", with the referral text appended.
     */
    public void sharePopup(Context context) throws Exception {
        Content content = adapter.getSelectedItem();

        String link = content.getLink();
        if (!StringUtil.isURL(link)) {
            String url = "http://youtube.com/watch?v=";

            if (content.getCode().equals("safaricom")) {
                url = "http://safaricom.com/MyTunes/detail?contentid=";
            }

            link = url + link + " " + getString(R.string.referral_url);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        // The shared text is "<title> - <link>" with an empty subject.
        shareIntent.putExtra(Intent.EXTRA_TEXT, content.getTitle() + " - "
                + link);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        context.startActivity(shareIntent);
        
        AnalyticsUtils.sendEvent(getActivity(), content.getCode(), "share", content.getTitle());
    }

    /**
     * A two-step dialog: the first list offers add-to-playlist or share, and the add branch opens
     * a second list of local playlists with the add entry first.
     */
    public void share(final Context context) throws Exception {

        final CharSequence[] items = {
                getResources().getString(R.string.add_to_playlist),
                getResources().getString(R.string.context_item_share)
        };

        final Content fc = content;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(
                R.string.context_title_select));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(
                        R.string.add_to_playlist))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setTitle(getResources().getString(
                            R.string.context_title_choose));
                    Cursor c;

                    MyDatabase db = new MyDatabase(context,
                            TuvituHomeFragment.DBNAME).open();
                    c = db.fetchAllItems("other=?",
                            new String[] {
                                "local"
                            }, null);

                    // The array is one longer than the cursor so index 0 holds the add entry and
                    // playlist i sits at index i + 1.
                    final CharSequence[] items = new CharSequence[c.getCount() + 1];
                    items[0] = getResources().getString(
                            R.string.context_item_add) + "..";

                    for (int i = 0; i < c.getCount(); i++) {

                        c.moveToPosition(i);
                        String name = c
                                .getString(c.getColumnIndex("title"));
                        items[i + 1] = name;
                    }

                    c.close();
                    db.close();

                    builder.setItems(items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int item) {

                                    if (items[item]
                                            .toString()
                                            .startsWith(
                                                    getResources()
                                                            .getString(
                                                                    R.string.context_item_add))) {
                                        createTag();
                                    } else {

                                        MyDatabase db = new MyDatabase(
                                                context,
                                                items[item].toString());
                                        db.open();
                                        Content data = adapter
                                                .getSelectedItem();
                                        if (fc != null
                                                && fc.getLink() != null
                                                && fc.getLink().contains(
                                                        "gdata"))
                                            data.setAttribute1("4");

                                        if (!db.hasItem(data.getTitle())) {
                                            db.createItem(data);
                                        }

                                        
                                        db.close();
                                        Log.i("MENU", "Added to:: "
                                                + items[item].toString());
                                        Toast.makeText(
                                                context,
                                                getResources()
                                                        .getString(
                                                                R.string.context_item_added)
                                                        + ": '"
                                                        + items[item]
                                                                .toString()
                                                        + "'",
                                                Toast.LENGTH_SHORT).show();
                                        
                                        // As in onContextItemSelected, sync_all also sends the
                                        // link to the remote playlist of the same name.
                                        if (PreferenceManager
                                                .getDefaultSharedPreferences(
                                                        context)
                                                .getBoolean("sync_all", false)) {
                                            TubeUtil.addToPlaylist(context,
                                                    items[item].toString(),
                                                    data.getLink(),
                                                    MainActivity.TOKEN);
                                        }
                                        
                                        updateFolderAvatar(items[item].toString());
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    DialogUtils.setDialogTitleDivider(getActivity(), alert,
                            true);
                }
                if (items[item].equals("Share")) {
                    // Same link rule as sharePopup, but without the referral text and without the
                    // "safaricom" case.
                    String link = adapter.getSelectedItem().getLink();
                    if (!StringUtil.isURL(link)) {
                        link = "http://www.youtube.com/watch?v=" + link;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/*");
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            adapter.getSelectedItem().getTitle() + " - "
                                    + link);

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    context.startActivity(shareIntent);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        DialogUtils.setDialogTitleDivider(getActivity(), alert, true);
    }

    /**
     * The last argument is true when the folder image, taken from the first loaded item, contains
     * "ytimg".
     */
    public void play(FragmentActivity activity) {
        VideoUtil.play(activity, adapter.getSelectedItem(),
                (content.getImage().contains("ytimg")));
    }

    /**
     * Overwrites the selected item's link with its attribute1 in place, so the grid item keeps
     * that link after the download starts.
     */
    public void download() {
        adapter.getSelectedItem().setLink(
                adapter.getSelectedItem().getAttribute1());
        download(1);
    }

    /**
     * Records come before the download: the item, stamped with the current date, goes into the
     * "pending" and "downloads" databases unless an entry with its title exists, and the folder
     * goes into "recommendations" with the first grid item's title as description.
     */
    public void download(int mode) {
        try {
            Content content2 = null;
            content2 = adapter.getSelectedItem();
            content2.setDate(new Date());
            MyDatabase db = new MyDatabase(getActivity(), "pending").open();
            if (!db.hasItem(content2.getTitle())) {
                db.createItem(content2);
            }
            db.close();

            db = new MyDatabase(getActivity(), "downloads").open();
            if (!db.hasItem(content2.getTitle())) {
                db.createItem(content2);
            }
            db.close();

            Content rContent = new Content();
            rContent.setTitle(content.getTitle());
            rContent.setDescription(adapter.getItem(0).getTitle());
            rContent.setLink(content.getLink());

            db = new MyDatabase(context, "recommendations").open();
            if (!db.hasItem(rContent.getTitle())) {
                db.createItem(rContent);
            }
            db.close();

            // Mode 1 hands the item to TubeUtil, asking for a refresh when the folder link
            // contains "gdata" or "youtube"; mode 2 only posts a queued notification and a toast;
            // other modes stop after the records. The default label placed before case 2 does not
            // change which case runs.
            switch (mode) {
            case 1:
                TubeUtil tubeUtil = new TubeUtil();
                boolean refresh = content.getLink().contains("gdata")
                        || content.getLink().contains("youtube");

                tubeUtil.download(getActivity(), content2, refresh);

                break;

            default:
                break;

            case 2:
                NotificationManager notificationManager = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = NotificationUtil
                        .initNotification(getActivity());

                NotificationUtil.updateDownloadNotification(notification,
                        notificationManager, 10101,
                        content2.getTitle(), 
                        -1,
                        "Download has been queued.");
                Toast.makeText(getActivity(), "Your download will start shortly.",
                        Toast.LENGTH_SHORT).show();

            }
        } catch (Throwable e) {
            // Any failure, even an Error, is logged and stops the refresh indicator instead of
            // reaching the caller.
            swipeLayout.setRefreshing(false);
            LogUtils.LOGE("TuvituGridFragment", e.getMessage(), e);
        }
    }

    /**
     * Creates a playlist named by typed text and puts the selected grid item into it.
     */
    public void createTag() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.context_title_create));
        alert.setMessage(getResources().getString(
                R.string.context_title_create_msg));

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());

        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        alert.setView(input);

        alert.setPositiveButton(
                getResources().getString(R.string.context_title_new),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MyDatabase homedb = new MyDatabase(getActivity(),
                                TuvituHomeFragment.DBNAME).open();
                        String value = input.getText().toString();
                        // Empty input creates nothing and only shows a toast.
                        if (value.length() == 0) {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.add_to_playlist),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Content p = new Content();
                            p.setTitle(value);
                            // The value "local" in other is what the playlist queries in the menus
                            // select on, so the new name appears there; the category is a random
                            // number from 0 to 999.
                            p.setOther("local");

                            p.setCategory("" + (int) (Math.random() * 1000));
                            homedb.createItem(p);
                            homedb.close();

                            // A playlist is its own database named by the typed text; the selected
                            // item is stored here without a title check.
                            MyDatabase db = new MyDatabase(getActivity(), value)
                                    .open();
                            Content data = adapter.getSelectedItem();
                            db.createItem(data);
                            db.close();

                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.context_item_added)
                                            + ": '" + value + "'",
                                    Toast.LENGTH_SHORT).show();
                            
                            AnalyticsUtils.sendEvent(getActivity(), 
                                    data.getCode(), "create", value);
                            
                            AnalyticsUtils.sendEvent(getActivity(), 
                                    data.getCode(), "add", value + "/" + data.getTitle());

                            updateFolderAvatar(value);
                            
                            // Refreshing MainActivity makes the new playlist appear; a failure,
                            // such as a different host activity, is only logged.
                            try {
                                ((MainActivity) getActivity()).refresh();
                                ((MainActivity) getActivity()).setupPlaylists();
                            } catch (Exception e) {
                                LogUtils.LOGE("TuvituGridFragment",
                                        e.getMessage(), e);
                            }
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

        DialogUtils.setDialogTitleDivider(getActivity(), dialog,
                true);
    }

    /**
     * Static, so a loader, which can outlive the view, holds no reference to the fragment;
     * everything it needs is passed in, and its URL and append flag live in AsyncLoader.
     */
    private static class VideoLoader extends AsyncLoader<List<Content>> {
        /**
         * Set at creation and replaced by onLoadFinished whenever a new adapter is made; here it
         * is read only to compute page numbers.
         */
        GridAdapter adapter;
        Context context;
        /**
         * The dailymotion, vine and ustream parsers belong to this loader alone, while parser is
         * the fragment's shared instance.
         */
        DailymotionJsonParser dparser;
        VineJsonParser vparser;
        UstreamJsonParser uparser;
        YouTubeJsonParser parser;

        public VideoLoader(Context context, Content content,
                GridAdapter adapter, YouTubeJsonParser parser) {
            super(context, content.getLink());

            this.context = context;
            this.adapter = adapter;
            this.parser = parser;
            this.dparser = new DailymotionJsonParser(context,
                    content.getTitle());

            this.vparser = new VineJsonParser(context, content.getTitle());
            this.uparser = new UstreamJsonParser(context, content.getTitle());
        }

        @Override
        public List<Content> loadInBackground() {
            List<Content> items = null;

            try {
                // The URL is encoded once, and again when a "{" survives the first pass.
                url = HttpUtil.encodeUrl(context, url, "");
                if (url.contains("{")) {
                    url = HttpUtil.encodeUrl(context, url, "");
                }
                LogUtils.LOGD("TuvituGridFragment", url);

                // Only URLs without "pageSize=" get pageSize=10 added here.
                if (
                    url.contains("196")
                    && !url.contains("safaricom")
                    ) {
                    // This branch is tested first, so matching URLs never reach the branches
                    // below; pageSize=10 is added at most once and then stays in the URL.
                    String sep = url.contains("?") ? "&" : "?";
                    if (!url.contains("pageSize=")) url += sep + "pageSize=" + 10;

                    ResultParser p;
                    if (url.contains("196")
                            && !url.contains("safaricom")) {
                        // Items are read from "content" elements for query.action URLs and from
                        // "categoryItem" elements otherwise.
                        p = new SafaricomParser(url.contains("query.action") ? "content"
                                : "categoryItem", 10);
                    } else {
                        p = new ModelParser(url.contains("gdata")
                                && !url.contains("rss") ? "entry" : "item", 10);
                    }

                    try {
                        new HttpUtil(context).doGet(url, p);
                        return p.getItems();
                    } catch (Exception e1) {
                        LogUtils.LOGE("TuvituGridFragment", e1.toString());
                    } finally {
                        // The parser is closed on every path, and a failed request falls through
                        // to return null.
                        p.close();
                    }

                    return null;
                } else if (url.contains("api.vine")) {
                    // The three JSON APIs share one shape: fetch the text, parse it with the same
                    // flags, and return that parser's items.
                    String jsonString = new HttpUtil(context).doGet(url);
                    vparser.parse(jsonString, true, 1);
                    return vparser.getItems();
                } else if (url.contains("api.ustream")) {
                    String jsonString = new HttpUtil(context).doGet(url);
                    uparser.parse(jsonString, true, 1);
                    return uparser.getItems();
                } else if (url.contains("api.dailymotion")) {
                    String jsonString = new HttpUtil(context).doGet(url);
                    dparser.parse(jsonString, true, 1);
                    return dparser.getItems();
                }
                
                else if (url.startsWith(context.getString(R.string.EMEDIA_URL))) {
                    // The mode passed to parse differs per source: 3 for these links and 2 for the
                    // gdata JSON feed below.
                    String jsonString = new HttpUtil(context).doGet(url);
                    // The fragment's one parser may still be parsing for a loader that a restart
                    // replaced, so a parse and the read of its items go together.
                    synchronized (parser) {
                        parser.parse(jsonString, true, 3);
                        items = parser.getItems();
                    }
                    return items;
                }

                else if (url.contains("gdata") && url.contains("v=2")
                        && url.contains("alt=json")) {

                    // Only gdata URLs with both v=2 and alt=json use the JSON parser; other gdata
                    // URLs fall through to the feed parser at the end.
                    String jsonString = new HttpUtil(context).doGet(url);

                    synchronized (parser) {
                        parser.parse(jsonString, true, 2);
                        items = parser.getItems();
                    }

                    return items;

                } else if (url.startsWith("vimeo://")) {
                    // The custom scheme is stripped, leaving the rest of the URL for CamideoUtil;
                    // the last argument is 2, 3 or 4 depending on the scheme.
                    url = StringUtil.replace(url, "vimeo://", "");

                    Log.w("TuvituGridFragment", new Date().toString()
                            + ": Loading vimeo: " + url);

                    int pageno = 1;
                    if (adapter != null && isAppend()) {
                        // An appended page follows the adapter's size, e.g. 25 items give page 3;
                        // any other load, or one with no adapter, loads page 1.
                        pageno = (adapter.getCount() / 10) + 1;
                    }

                    return CamideoUtil.getSearchResults(url,
                            pageno, 10, 2);
                } else if (url.startsWith("dailymotion://")) {
                    url = StringUtil.replace(url, "dailymotion://", "");

                    Log.w("TuvituGridFragment", new Date().toString()
                            + ": Loading dailymotion: " + url);

                    // Same page rule as the vimeo branch.
                    int pageno = 1;
                    if (adapter != null && isAppend()) {
                        pageno = (adapter.getCount() / 10) + 1;
                    }

                    return CamideoUtil.getSearchResults(url,
                            pageno, 10, 3);
                } else if (url.startsWith("metacafe://")) {
                    url = StringUtil.replace(url, "metacafe://", "");

                    Log.w("TuvituGridFragment", new Date().toString()
                            + ": Loading metacafe: " + url);

                    int pageno = 1;
                    if (adapter != null && isAppend()) {
                        pageno = (adapter.getCount() / 10) + 1;
                    }

                    return CamideoUtil.getSearchResults(url,
                            pageno, 10, 4);
                } else {
                    // Every other URL is fetched as a feed, reading "entry" elements for gdata
                    // links that are not rss and "item" elements otherwise.
                    ModelParser p = new ModelParser(url.contains("gdata")
                            && !url.contains("rss") ? "entry" : "item", 10);

                    try {
                        new HttpUtil(context).doGet(url, p);
                        return p.getItems();
                    } catch (Exception e1) {
                        LogUtils.LOGE("TuvituGridFragment", e1.toString(), e1);
                    } finally {
                        p.close();
                    }

                    return null;
                }

            } catch (FileNotFoundException e) {
                // Fetch failures end as null, which onLoadFinished turns into the error view.
                LogUtils.LOGE("TuvituGridFragment", new Date().toString()
                        + ": Failed to fetch content", e);
            } catch (Exception e) {
                LogUtils.LOGE("TuvituGridFragment", new Date().toString()
                        + ": Failed to fetch content", e);

            }
            return null;
        }
    }

}
