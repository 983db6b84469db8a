package com.peldedex.android.videos.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills the views a CollectionView shows: one header per group that shows one, and one
 * view per item.
 */
public interface CollectionViewCallbacks {

	View newCollectionHeaderView(Context context, ViewGroup parent);

	void bindCollectionHeaderView(Context context, View view, int groupId, String headerLabel);

	View newCollectionItemView(Context context, int groupId, ViewGroup parent);

	/**
	 * indexInGroup counts the items of the group from 0; dataIndex is the index the item was added
	 * with. tag is null, since items are added without one.
	 */
	void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup,
			int dataIndex, Object tag);
}
