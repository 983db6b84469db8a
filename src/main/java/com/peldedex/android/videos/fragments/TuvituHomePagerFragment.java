package com.peldedex.android.videos.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.FragmentsAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.widget.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page: a pager whose first page is the playlists page (TuvituHomeFragment). The url
 * given to newInstance is passed on to that page.
 */
public class TuvituHomePagerFragment extends ErrorPagerFragment {
	private FragmentsAdapter adapter;

	public static TuvituHomePagerFragment newInstance(String url) {
		TuvituHomePagerFragment f = new TuvituHomePagerFragment();
		f.setArguments(TuvituHomeFragment.createArgs(url));
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_pager, container, false);
		pager = (JazzyViewPager) v.findViewById(R.id.pager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				adapter.setSelectedPosition(position);
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refresh();
	}

	/**
	 * Builds the pages again. Before the view exists there is nothing to build; onActivityCreated
	 * builds them then.
	 */
	public void refresh() {
		if (pager == null) {
			return;
		}
		String url = getArguments().getString("tuvitu_categories");
		Content home = new Content();
		home.setTitle(getString(R.string.menu_tuvitu));
		home.setLink(url);
		List<Content> items = new ArrayList<Content>();
		items.add(home);

		adapter = new FragmentsAdapter(getChildFragmentManager(), pager);
		adapter.setItems(items);
		adapter.addFragment(TuvituHomeFragment.newInstance(url));
		pager.setAdapter(adapter);
	}

	public FragmentsAdapter getAdapter() {
		return adapter;
	}
}
