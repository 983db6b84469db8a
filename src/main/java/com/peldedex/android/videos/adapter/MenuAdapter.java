/*
 * Shows Content items as menu rows, each with a fixed colour bar, a picture, a name from the title
 * and a count from the description. newView inflates the row and stores its child views in a
 * holder kept in the view's tag. bindView reads that holder, so it needs a view that newView
 * created. Pictures load through the shared ImageLoader instance.
 */
package com.peldedex.android.videos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.ListAdapter;

public class MenuAdapter extends ListAdapter<Content> {
	Context context;

	public MenuAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			int position) {
		View v = inflater.inflate(R.layout.menu_row, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.colorView = v.findViewById(R.id.color);
		holder.imageView = (ImageView) v.findViewById(R.id.image);
		holder.nameView = (TextView) v.findViewById(R.id.name);
		holder.countView = (TextView) v.findViewById(R.id.count);
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View v, Content item) {
		ViewHolder holder = (ViewHolder) v.getTag();
		// The same fixed colour is used for every row, whatever the item.
		holder.colorView.setBackgroundColor(-9408400);
		// Cleared first so a recycled row shows no other item's picture while loading or after a
		// failure. The shared image loader reads and closes the stream off the main thread.
		holder.imageView.setImageDrawable(null);
		try {
			ImageLoader.getInstance().displayImage(item.getImage(), holder.imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.nameView.setText(item.getTitle());
		// Adding "" turns a null description into the text "null" instead of passing null to
		// setText.
		holder.countView.setText(item.getDescription() + "");
	}

	private static class ViewHolder {
		public View colorView;
		public TextView countView;
		public ImageView imageView;
		public TextView nameView;
	}
}
