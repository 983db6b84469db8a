/*
 * Shows the app's main menu as a list built from an XML resource that is fetched in the
 * background. A loader with id 3 parses the document into Content items. On success they fill the
 * adapter. On failure the loader is destroyed and the error panel shown, and retry from that panel
 * starts loader 3 again.
 */
package com.peldedex.android.videos.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.peldedex.android.videos.adapter.MenuAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.HttpUtil;

import java.util.Date;
import java.util.List;

public class MenuListFragment extends ErrorListFragment implements LoaderManager.LoaderCallbacks<List<Content>> {
	/**
	 * Static, so every instance shares one adapter; each onCreate replaces it, and the loader
	 * callbacks fill whichever was created last.
	 */
	private static MenuAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new MenuAdapter(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView listView = getListView();
		listView.setDividerHeight(0);

		// initLoader reuses a live loader 3 and its cached result, so a recreated activity does
		// not fetch again; the id is shared with any other loader in the same activity.
		getActivity().getSupportLoaderManager().initLoader(3, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public Loader<List<Content>> onCreateLoader(int id, Bundle args) {
		return new MenuLoader(getActivity(), "/res/data/menu.xml");
	}

	@Override
	public void onLoadFinished(Loader<List<Content>> loader, List<Content> data) {
		if (data != null) {
			/* Update MenuAdapter with app main menu */
			adapter.setList(data);
		} else {
			showLoadingError();
		}
		Log.w("MenuListFragment", new Date().toString() + ": Finished loading Menu adapter.." + (data != null ? data.size() : 0));
	}

	@Override
	public void onLoaderReset(Loader<List<Content>> loader) {
		adapter.clear();
	}

	@Override
	protected void onRetry() {
		// This acts as a fresh load because showLoadingError destroyed loader 3, so initLoader has
		// to create a new one.
		getActivity().getSupportLoaderManager().initLoader(3, null, this);
	}

	private void showLoadingError() {
		getActivity().getSupportLoaderManager().destroyLoader(3);
		showError();
	}

	private static class MenuLoader extends AsyncLoader<List<Content>> {
		Context context;
		
		public MenuLoader(Context context, String url) {
			super(context, url);
			this.context = context;
		}

		@Override
		public List<Content> loadInBackground() {
			try {
				ModelParser parser = new ModelParser("item", -1);
				new HttpUtil(context).doGet(url, parser);
				// The inner finally closes the parser whether getItems returns or throws. Any
				// failure in fetching, parsing or closing ends as null, which onLoadFinished
				// treats as an error.
				try {
					return parser.getItems();
				} finally {
					parser.close();
				}
			} catch (Exception exc) {
				Log.e("MenuListFragment", new Date().toString() + ": Failed to fetch Menu", exc);
				
				return null;
			}
		}
	}
}
