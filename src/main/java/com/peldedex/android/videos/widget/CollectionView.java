package com.peldedex.android.videos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of groups of items. Each group may open with a header row and then lays its items out
 * displayCols to a row. The views come from CollectionViewCallbacks; which items there are comes
 * from an Inventory.
 */
public class CollectionView extends ListView {
	private Inventory inventory = new Inventory();
	private CollectionViewCallbacks callbacks;
	private final RowAdapter adapter = new RowAdapter();

	public CollectionView(Context context) {
		super(context);
	}

	public CollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCollectionAdapter(CollectionViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Shows the groups of inv, fading the list in when animate is true.
	 */
	public void updateInventory(Inventory inv, boolean animate) {
		this.inventory = inv;
		if (getAdapter() != adapter) {
			setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (animate) {
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		}
	}

	/**
	 * Binds every row again, for data that changed behind the same inventory.
	 */
	public void notifyAdapterDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public static class Inventory {
		private final List<InventoryGroup> groups = new ArrayList<InventoryGroup>();

		public void addGroup(InventoryGroup group) {
			groups.add(group);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public int getTotalItemCount() {
			int total = 0;
			for (InventoryGroup group : groups) {
				total += group.dataIndexes.size();
			}
			return total;
		}
	}

	public static class InventoryGroup {
		private final int groupId;
		private int displayCols = 1;
		private boolean showHeader = false;
		private String headerLabel = "";
		private final List<Integer> dataIndexes = new ArrayList<Integer>();

		public InventoryGroup(int groupId) {
			this.groupId = groupId;
		}

		public InventoryGroup setDisplayCols(int displayCols) {
			this.displayCols = displayCols;
			return this;
		}

		public InventoryGroup setShowHeader(boolean showHeader) {
			this.showHeader = showHeader;
			return this;
		}

		public InventoryGroup setHeaderLabel(String headerLabel) {
			this.headerLabel = headerLabel;
			return this;
		}

		/**
		 * Adds an item that the callbacks bind from dataIndex.
		 */
		public InventoryGroup addItemWithCustomDataIndex(int dataIndex) {
			dataIndexes.add(dataIndex);
			return this;
		}

		private int getRowCount() {
			return (showHeader ? 1 : 0) + (dataIndexes.size() + displayCols - 1) / displayCols;
		}
	}

	/**
	 * One list row per header and per displayCols items. An item row's tag is its group, so a
	 * recycled row is only reused for the same group.
	 */
	private class RowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			for (InventoryGroup group : inventory.groups) {
				count += group.getRowCount();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isHeader(position) ? 0 : 1;
		}

		private InventoryGroup groupAt(int position) {
			for (InventoryGroup group : inventory.groups) {
				if (position < group.getRowCount()) {
					return group;
				}
				position -= group.getRowCount();
			}
			throw new IndexOutOfBoundsException("No row " + position);
		}

		/**
		 * Position of the row inside its group, counting the header row.
		 */
		private int rowInGroup(int position) {
			for (InventoryGroup group : inventory.groups) {
				if (position < group.getRowCount()) {
					return position;
				}
				position -= group.getRowCount();
			}
			throw new IndexOutOfBoundsException("No row " + position);
		}

		private boolean isHeader(int position) {
			return groupAt(position).showHeader && rowInGroup(position) == 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InventoryGroup group = groupAt(position);
			int row = rowInGroup(position);
			Context context = getContext();
			if (group.showHeader && row == 0) {
				View header = convertView != null ? convertView : callbacks.newCollectionHeaderView(context, parent);
				callbacks.bindCollectionHeaderView(context, header, group.groupId, group.headerLabel);
				return header;
			}
			if (group.showHeader) {
				row--;
			}

			LinearLayout rowView;
			if (convertView instanceof LinearLayout && Integer.valueOf(group.groupId).equals(convertView.getTag())
					&& ((LinearLayout) convertView).getChildCount() == group.displayCols) {
				rowView = (LinearLayout) convertView;
			} else {
				rowView = new LinearLayout(context);
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				rowView.setTag(group.groupId);
				for (int col = 0; col < group.displayCols; col++) {
					View item = callbacks.newCollectionItemView(context, group.groupId, rowView);
					LinearLayout.LayoutParams lp = item.getLayoutParams() instanceof LinearLayout.LayoutParams
							? (LinearLayout.LayoutParams) item.getLayoutParams()
							: new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.width = 0;
					lp.weight = 1;
					rowView.addView(item, lp);
				}
			}

			// A short last row keeps its empty cells, hidden, so the cells keep their widths.
			for (int col = 0; col < group.displayCols; col++) {
				View item = rowView.getChildAt(col);
				int indexInGroup = row * group.displayCols + col;
				if (indexInGroup < group.dataIndexes.size()) {
					item.setVisibility(View.VISIBLE);
					callbacks.bindCollectionItemView(context, item, group.groupId, indexInGroup,
							group.dataIndexes.get(indexInGroup), null);
				} else {
					item.setVisibility(View.INVISIBLE);
				}
			}
			return rowView;
		}
	}
}
