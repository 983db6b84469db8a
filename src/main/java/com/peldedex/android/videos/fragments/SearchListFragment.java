/*
 * Shows search results as an expandable list grouped by video source, driven by one loader whose
 * id comes from the caller. newInstance puts the id, title and link into the arguments.
 * onCreateView rebuilds content from them, and onActivityCreated starts the loader. SearchLoader
 * turns the query held in content's link into groups, each holding one entry whose link is a
 * per-source search URL, and onLoadFinished builds the adapter and expands them. Pull-to-refresh,
 * the refresh menu item and the retry button all restart the same loader, and a failed load
 * destroys it and shows the error panel.
 */
package com.peldedex.android.videos.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.ExpandableListAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.UIUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SearchListFragment extends ErrorExpandableFragment
		implements LoaderManager.LoaderCallbacks<HashMap<String, List<Content>>>, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener {
	/**
	 * Static, so it is shared by every instance and overwritten in both newInstance and
	 * onCreateView; the fragment created last determines the query for all of them.
	 */
	static Content content;
	private ExpandableListAdapter adapter;
	/**
	 * Loader id; it stays 9999 when newInstance receives an empty where string.
	 */
	int id = 9999;
	/**
	 * Last URL built by onItemSelected; once non-empty it takes priority over content's link.
	 */
	String cacheUrl = "";
	/**
	 * Written by SearchLoader on its background thread and handed to the adapter in
	 * onLoadFinished; it keeps the insertion order that the HashMap lacks.
	 */
	static List<String> listDataHeader;

	/**
	 * A non-empty where must be a decimal integer, or parseInt throws NumberFormatException; for
	 * example "12" gives loader id 12.
	 */
	public static SearchListFragment newInstance(String where, Content content) {
		SearchListFragment f = new SearchListFragment();
		if (!where.equals(""))
			f.id = Integer.parseInt(where);
		SearchListFragment.content = content;
		// createArgs reads content's title and link, so a null content throws here.
		f.setArguments(createArgs(f.id, content));
		return f;
	}

	public static Bundle createArgs(int id, Content content) {
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("title", content.getTitle());
		args.putString("url", content.getLink());
		return args;
	}
	
	public Content getContent() {
		return content;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		try {
			((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(R.drawable.ic_action_search);
		}
		catch (Exception ex) {
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Without arguments every lookup falls back to the empty bundle: id becomes 0, and the
		// title and link become null.
		Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
		id = arguments.getInt("id");
		// content is rebuilt from the arguments each time the view is created, which replaces
		// whatever another instance stored in the static field.
		content = new Content();
		content.setTitle(arguments.getString("title"));
		content.setLink(arguments.getString("url"));

		View v = inflater.inflate(R.layout.fragment_expandable_list2, container, false);
		swipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.refresh_color_1,
				R.color.refresh_color_2,
				R.color.refresh_color_3,
				R.color.refresh_color_4);

		list = (ExpandableListView) v.findViewById(R.id.list);
		infoView = v.findViewById(R.id.empty);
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
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("id", id);
		if (content != null) {
			outState.putString("title", content.getTitle());
			outState.putString("url", content.getLink());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Moves the refresh spinner below the action bar and shows it before the loader starts;
		// onLoadFinished or onLoaderReset is what turns it off.
		swipeLayout.setProgressViewOffset(false, 0, UIUtils.calculateActionBarSize(getActivity()));
		swipeLayout.setRefreshing(true);	
    	// If a loader with this id already exists, initLoader reuses it and may deliver its cached
    	// result without a new search.
    	getActivity().getSupportLoaderManager().initLoader(id, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (getActivity() instanceof MainActivity) {
			MainActivity main = (MainActivity)getActivity();
			main.setSelectedPage(-1);
			// content is non-null here because onCreateView always assigns it before onStart.
			main.setTitle(content.getTitle());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_menu, menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The header is followed by a new-album entry, then one entry per album in the home
		// database whose description is not rm. Entries carry only titles, so a selection can be
		// identified only by its title text.
		menu.setHeaderTitle(getResources().getString(R.string.txt_add_to)+ ":");
		String uri = getResources().getString(R.string.txt_new_album) + ".." ;
		menu.add(uri);
		MyDatabase db = new MyDatabase(getActivity().getApplicationContext(), TuvituHomeFragment.DBNAME).open();
		Cursor c = db.fetchAllItems("description!=?", new String[] {"rm"}, null);
		for (int i=0; i<c.getCount(); i++) {
			c.moveToPosition(i);
			menu.add(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		db.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Matches either the refresh action id or an item titled with the reload string, so both
		// paths call refresh.
		if (id == R.id.action_refresh || item.getTitle().equals(getResources().getString(R.string.txt_reload))) {
			Log.d("SearchListFragment", "Refreshing video");
			refresh();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().toString().startsWith(getResources().getString(R.string.txt_new_album))) {
		}

		// Every context item is reported as handled, including album entries.
		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// URL precedence is the last URL built here, then content's link.
		String url = null;
		if (cacheUrl != null && cacheUrl.length() > 0)
			url = cacheUrl;
		else if (content != null)
			url = content.getLink();
		if (url == null) {
			Bundle args = getArguments();
			args.getString("url");
		}
		if (url != null) {
			// Both query-parameter lookups below read this unedited URL, before orderby is
			// appended or replaced.
			Uri uri = Uri.parse(url);
			String searchreplace = "";
			Loader<HashMap<String, List<Content>>> loader = getActivity().getSupportLoaderManager().getLoader(this.id);
			// Add order by, such as published or viewCount
			if (parent.getId() == R.id.action_search) {
				// Positions 0, 1 and 2 map to relevance, published and viewCount; any other
				// position leaves the value empty.
				switch (pos) {
				case 0:
					searchreplace = "relevance";
					break;
				case 1:
					searchreplace = "published";
					break;
				case 2:
					searchreplace = "viewCount";
					break;
				}
				// Check if orderby already exists and replace it
				String para = uri.getQueryParameter("orderby");
				// Example with pos 2: a URL without orderby gets &orderby=viewCount appended;
				// otherwise StringUtil.replace receives the current value, such as published,
				// together with viewCount.
				if (url.indexOf("orderby") == -1) {
					url +="&orderby="+searchreplace;
				}
				else
					url = StringUtil.replace(url, para, searchreplace);
			}
			// Check if start param already exists and replace it
			String start = uri.getQueryParameter("start");
			// A paged URL is sent back to the first page; for example start=21 is passed to
			// replace as the text to swap for start=1.
			if (start != null && start.length() > 0) {
				url = StringUtil.replace(url, "start=" + start, "start=1");
			}
			cacheUrl = url;
			// The loader is created if it is missing so its URL can be compared; reselecting a
			// choice that yields the same URL triggers no restart.
			if (loader == null)
				loader = getActivity().getSupportLoaderManager().initLoader(this.id, null, this);
			// The cast holds because onCreateLoader always returns a SearchLoader, which extends
			// AsyncLoader.
			if (!((AsyncLoader)loader).getUrl().equals(url)) {
				// restartLoader builds a new SearchLoader through onCreateLoader, which reads
				// content's link, so setting the link here is what carries the new URL into the
				// next search.
				content.setLink(url);
				swipeLayout.setRefreshing(true);
				((AsyncLoader)loader).setUrl(url);
				getActivity().getSupportLoaderManager().restartLoader(this.id, null, this);
			}
		}
	}

	@Override
    public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public Loader<HashMap<String, List<Content>>> onCreateLoader(int id, Bundle args) {
		return new SearchLoader(getActivity(), content == null ? "" : content.getLink());
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, List<Content>>> loader, HashMap<String, List<Content>> data) {
		// The spinner stops on every delivery, including null and empty results.
		swipeLayout.setRefreshing(false);
		if (data != null) {
			try {
				// No items found during search
				if (data.isEmpty()) {
					Log.w("SearchListFragment", "No items found during search.");
				}
				else if (!((AsyncLoader)loader).isAppend() || adapter == null) {
					adapter = new ExpandableListAdapter(getActivity(), listDataHeader, data);
					list.setAdapter(adapter);
					
					// At most the first five groups are expanded, and SearchLoader always produces
					// four, so all of them open.
					int len = data.size();
					if (len > 0)
						list.expandGroup(0);
					if (len > 1)
						list.expandGroup(1);
					if (len > 2)
						list.expandGroup(2);
					if (len > 3)
						list.expandGroup(3);
					if (len > 4)
						list.expandGroup(4);
				}
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		} else {
			showLoadingError();
		}
	}

	@Override
	public void onLoaderReset(Loader<HashMap<String, List<Content>>> loader) {
		swipeLayout.setRefreshing(false);
	}
	
	@Override
    protected void onRetry() {
		// retry has already made the list visible again; refresh turns the spinner on and restarts
		// the loader.
		super.onRetry();
		refresh();
    }
	
	private void showLoadingError() {
		// Destroying the loader drops its cached result, so a later restartLoader starts from
		// scratch.
		getActivity().getSupportLoaderManager().destroyLoader(id);
		showError();
	}
	
	public void refresh() {
		swipeLayout.setRefreshing(true);
    	getActivity().getSupportLoaderManager().restartLoader(id, null, this);
	}
	
	@Override
    public void onRefresh() {
		refresh();
    }

	/**
	 * Makes no network request: url holds the search text, and each source group gets one Content
	 * whose title is that text and whose link is a search URL or custom-scheme link for that
	 * source.
	 */
	private static class SearchLoader extends AsyncLoader<HashMap<String, List<Content>>> {
		Context context;
		HashMap<String, List<Content>> listDataChild;

		public SearchLoader(Context context, String url) {
			super(context, url);
			this.context = context;
		}

		@Override
		public HashMap<String, List<Content>> loadInBackground() {
			try {
				Log.w("SearchListFragment", new Date().toString() + ": Searching: " + url);
				
				// Replaces the static header list on the background thread; the fragment reads it
				// when this load is delivered.
				listDataHeader = new ArrayList<String>();
		        listDataChild = new HashMap<String, List<Content>>();
		        
		     // parent dailymotion
		        List<Content> dailyResults = new ArrayList<Content>();
		        Content dailychannel = new Content();
		        dailychannel.setTitle(url);
		        dailychannel.setDescription("Videos containing  '"+url+"'");
		        // The query is URL-encoded as UTF-8, so cat videos becomes cat+videos;
		        // family_filter is true only when StringUtil.hasCensorString returns false for the
		        // query.
		        String newurl = "https://api.dailymotion.com/videos?fields=channel.name,created_time%2Cduration%2Cowner.username%2Cthumbnail_480_url%2Ctitle%2Cembed_url%2Cviews_total&language={Locale}&family_filter="+!StringUtil.hasCensorString(url)+"&sort=relevance&page=1&limit=20&search="+URLEncoder.encode(url,"UTF-8");
		        dailychannel.setLink(newurl);
		        dailyResults.add(0, dailychannel);
		        
		     // Adding header data
				if (StringUtil.hasCensorString(url)) {
		        	if (dailyResults != null && dailyResults.size() > 0) {
			        	listDataHeader.add("Video source 1");
	        	        listDataChild.put("Video source 1", dailyResults);
		        	}
				}
				else {
		        	if (dailyResults != null && dailyResults.size() > 0) {
			        	listDataHeader.add("Video source 1");
	        	        listDataChild.put("Video source 1", dailyResults);
		        	}
				}
				
				// parent vimeo
		        List<Content> vimeoResults = new ArrayList<Content>();
		        Content vimeochannel = new Content();
		        vimeochannel.setTitle(url);
		        vimeochannel.setDescription("Videos containing '"+url+"' ");
		        newurl = "vimeo://"+URLEncoder.encode(url,"UTF-8");
		        vimeochannel.setLink(newurl);
		        vimeoResults.add(0, vimeochannel);
		        
		     // Adding header data
		        if (vimeoResults != null && vimeoResults.size() > 0) {
		        	listDataHeader.add("Video source 2");
			        listDataChild.put("Video source 2", vimeoResults);
		        }
		        
		     // parent metacafe
		        List<Content> metaResults = new ArrayList<Content>();
		        Content metachannel = new Content();
		        metachannel.setTitle(url);
		        metachannel.setDescription("Videos containing '"+url);
		        newurl = "metacafe://" + URLEncoder.encode(url,"UTF-8");
		        metachannel.setLink(newurl);
		        metaResults.add(0, metachannel);
		        
		     // Adding header data
		        if (metaResults != null && metaResults.size() > 0) {
		        	listDataHeader.add("Video source 3");
			        listDataChild.put("Video source 3", metaResults);
		        }
		        
		     // parent vine
		        List<Content> vineResults = new ArrayList<Content>();
		        Content vinechannel = new Content();
		        vinechannel.setTitle(url);
		        vinechannel.setDescription("Videos containing '"+url+"' ");
		        newurl = "https://api.vineapp.com/timelines/tags/"+URLEncoder.encode(url,"UTF-8")+"?page=1";
		        vinechannel.setLink(newurl);
		        vineResults.add(0, vinechannel);
		        
		     // Adding header data
		        if (vineResults != null && vineResults.size() > 0) {
		        	listDataHeader.add("Video source 4");
			        listDataChild.put("Video source 4", vineResults);
		        }

				// The result always has four groups, Video source 1 to 4, with one entry each,
				// because every list holds one item before its size check.
				return listDataChild;
			} catch (Exception exc) {
				Log.e("SearchListFragment", new Date().toString() + ": Failed to fetch", exc);
				
				return null;
			}
		}
	}
}
