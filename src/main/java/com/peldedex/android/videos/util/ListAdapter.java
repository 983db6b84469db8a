package com.peldedex.android.videos.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items. Subclasses inflate a row in newView and fill it in bindView; a
 * recycled row is bound again without being inflated.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<T> list = new ArrayList<T>();

	public ListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public abstract View newView(LayoutInflater inflater, ViewGroup parent, int position);

	public abstract void bindView(View v, T item);

	/**
	 * Replaces the items shown. A null list shows nothing.
	 */
	public void setList(List<T> list) {
		this.list = list != null ? list : new ArrayList<T>();
		notifyDataSetChanged();
	}

	public void clear() {
		list = new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : newView(inflater, parent, position);
		bindView(v, getItem(position));
		return v;
	}
}
