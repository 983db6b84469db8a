package com.peldedex.android.videos.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.peldedex.android.videos.model.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a pager, one per added fragment. The items are the Content the pages were made from;
 * hosts read them by page position, but the page count is the number of fragments, which may be
 * smaller than the number of items.
 */
public class FragmentsAdapter extends FragmentStatePagerAdapter {
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private List<Content> items = new ArrayList<Content>();
	private int selectedPosition = 0;

	/**
	 * pager is the ViewPager this adapter is set on; the adapter keeps no reference to it.
	 */
	public FragmentsAdapter(FragmentManager fm, ViewPager pager) {
		super(fm);
	}

	public void setItems(List<Content> items) {
		this.items = items;
	}

	public List<Content> getItems() {
		return items;
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
		notifyDataSetChanged();
	}

	public void removeAllFragments() {
		fragments.clear();
		selectedPosition = 0;
		notifyDataSetChanged();
	}

	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	/**
	 * The page last reported through setSelectedPosition, the first page until then. Null when
	 * there is no such page.
	 */
	public Fragment getSelectedFragment() {
		return selectedPosition < fragments.size() ? fragments.get(selectedPosition) : null;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Pages whose fragment was removed are dropped from the pager; the others move to their new
	 * place.
	 */
	@Override
	public int getItemPosition(Object object) {
		int position = fragments.indexOf(object);
		return position >= 0 ? position : POSITION_NONE;
	}
}
