package com.peldedex.android.videos.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.TuvituGridFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.ui.MainActivity;

import java.util.HashMap;
import java.util.List;

/**
 * Search results: one group per video source, named by its header, holding that source's
 * channels. Tapping a channel opens its videos in a grid page, the way the drawer opens a page.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Base of the grid loader ids. The grid's loader id is its fragment id, so each source gets its
	 * own, away from the ids the search and category pages take (0 to 9999).
	 */
	private static final int SOURCE_ID = 20000;

	private Activity activity;
	private List<String> headers;
	private HashMap<String, List<Content>> children;

	public ExpandableListAdapter(Activity activity, List<String> headers,
			HashMap<String, List<Content>> children) {
		this.activity = activity;
		this.headers = headers;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(headers.get(groupPosition)).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public Content getChild(int groupPosition, int childPosition) {
		return children.get(headers.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : LayoutInflater.from(activity)
				.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(getGroup(groupPosition));
		return v;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final Content child = getChild(groupPosition, childPosition);
		View v = convertView != null ? convertView : LayoutInflater.from(activity)
				.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(child.getDescription());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				open(getGroup(groupPosition), SOURCE_ID + groupPosition, child);
			}
		});
		return v;
	}

	/**
	 * Opens the source's link in a grid page under the group's header as tag, on top of the
	 * search page, which the back key returns to.
	 */
	private void open(String tag, int id, Content source) {
		MainActivity main = (MainActivity) activity;
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, TuvituGridFragment.newInstance("" + id, source), tag)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(tag)
				.commit();
		main.setSelectedTag(tag);
		main.setTitle(source.getTitle());
	}
}
