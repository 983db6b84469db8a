/*
 * Toggles a grid against an info panel whose title, message and button text change per state, and
 * writes album data to the app's local databases. retry hides the panel, shows the grid and calls
 * onRetry. showError, showInfo and showDownloadInfo show the panel with different strings and hide
 * the grid. The two avatar methods scan the home database for rows whose title equals a folder
 * name and rewrite each one with a new image. updateFolder fills the database named by url with
 * the given items.
 */
package com.peldedex.android.videos.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;

import java.util.Iterator;
import java.util.List;

public class ErrorGridFragment extends ErrorFragment {
	protected GridView grid;
	protected View infoView;
	protected SwipeRefreshLayout swipeLayout;

	@Override
    protected void retry() {
		infoView.setVisibility(View.GONE);
		grid.setVisibility(View.VISIBLE);
		onRetry();
    }

	@Override
	protected void showError() {
		infoView.setVisibility(View.VISIBLE);
		TextView v = (TextView) infoView.findViewById(R.id.title);
		v.setText(R.string.text_load_error_title);
		v = (TextView) infoView.findViewById(R.id.message);
		v.setText(R.string.text_load_error_message);
		Button button = (Button) infoView.findViewById(R.id.retry);
		button.setText(R.string.text_load_error_retry);
		grid.setVisibility(View.GONE);
	}
	
	/**
	 * Reuses the error panel's title, message and retry views for the empty-album state; only the
	 * strings differ from showError.
	 */
	protected void showInfo() {
		infoView.setVisibility(View.VISIBLE);
		TextView v = (TextView) infoView.findViewById(R.id.title);
		v.setText(R.string.txt_album_title);
		v = (TextView) infoView.findViewById(R.id.message);
		v.setText(R.string.txt_album_message);
		Button button = (Button) infoView.findViewById(R.id.retry);
		button.setText(R.string.txt_add_videos);
		grid.setVisibility(View.GONE);
	}
	
	/**
	 * Identical to showInfo except for the message string, which uses the download text.
	 */
	protected void showDownloadInfo() {
		infoView.setVisibility(View.VISIBLE);
		TextView v = (TextView) infoView.findViewById(R.id.title);
		v.setText(R.string.txt_album_title);
		v = (TextView) infoView.findViewById(R.id.message);
		v.setText(R.string.txt_download_message);
		Button button = (Button) infoView.findViewById(R.id.retry);
		button.setText(R.string.txt_add_videos);
		grid.setVisibility(View.GONE);
	}
	
	public void refresh() {
		
	}
	
	public GridView getGrid() {
		return this.grid;
	}
	
	/*
	 * Update a folder with a new avatar
	 *
	 */
	public void updateFolderAvatar(String folder) {
		// The database named after the folder supplies the image, while rows are read from and
		// written back to the home database.
		MyDatabase playlistdb = new MyDatabase(getActivity(), folder).open();
		MyDatabase db = new MyDatabase(getActivity(), TuvituHomeFragment.DBNAME).open();
		Cursor c = db.fetchAllItems();
		// One Content is reused for every matching row, but every field including the image is set
		// again before each update, so no value carries over between matches.
		Content item = new Content();
		for (int i=0; i<c.getCount(); i++) {
			c.moveToPosition(i);
			String title = c.getString(c.getColumnIndex("title"));
			// Matching uses exact, case-sensitive equality, and a row with a null title makes
			// equals throw.
			if (title.equals(folder)) {
				item.setTitle(title);
				item.setDescription(StringUtil.removeHtml(c.getString(c.getColumnIndex("description"))));
				item.setLink(c.getString(c.getColumnIndex("link")));
				item.setCategory(StringUtil.removeHtml(c.getString(c.getColumnIndex("category"))));
				item.setOther(c.getString(c.getColumnIndex("other")));
				item.setAttribute1(c.getString(c.getColumnIndex("attribute1")));
				item.setAttribute2(c.getString(c.getColumnIndex("attribute2")));
				item.setDate(TimeUtil.parseDate(c.getString(c.getColumnIndex("date"))));
				// The image stays empty when the folder database has no rows; otherwise the first
				// row's value is used.
				String image = "";
				Cursor pc = playlistdb.fetchAllItems();
	            if (pc.getCount()>0) {
	            	pc.moveToFirst();
	            	image = pc.getString(c.getColumnIndex("image"));
	            }
	            pc.close();
				item.setImage(image);
				db.updateItem(item);
			}
		}
		c.close();
		playlistdb.close();
		db.close();
	}
	
	/*
	 * Update a playlist entry with the folder avatar
	 *
	 */
	public void updatePlaylistAvatar(String folder) {
		MyDatabase playlistdb = new MyDatabase(getActivity(), folder).open();
		MyDatabase db = new MyDatabase(getActivity(), TuvituHomeFragment.DBNAME).open();
		Cursor c = db.fetchAllItems();
		Content item = new Content();
		for (int i=0; i<c.getCount(); i++) {
			c.moveToPosition(i);
			String title = c.getString(c.getColumnIndex("title"));
			if (title.equals(folder)) {
				item.setTitle(title);
				item.setDescription(StringUtil.removeHtml(c.getString(c.getColumnIndex("description"))));
				item.setLink(c.getString(c.getColumnIndex("link")));
				item.setCategory(StringUtil.removeHtml(c.getString(c.getColumnIndex("category"))));
				item.setOther(c.getString(c.getColumnIndex("other")));
				item.setAttribute1(c.getString(c.getColumnIndex("attribute1")));
				item.setAttribute2(c.getString(c.getColumnIndex("attribute2")));
				item.setDate(TimeUtil.parseDate(c.getString(c.getColumnIndex("date"))));
				// This variant does not read the folder database; every matching row gets the same
				// fixed image path.
				String image = "/res/images/folder.png";
				item.setImage(image);
				db.updateItem(item);
			}
		}
		c.close();
		playlistdb.close();
		db.close();
	}
	
	/**
	 * Opens the database named by url, empties it first when shouldClear is set, then inserts each
	 * item in list order. With shouldClear true and an empty list the database ends up empty. Any
	 * exception, for example from a null list, is printed and swallowed, and rows inserted before
	 * the failure stay in place.
	 */
	public static boolean updateFolder(Context context, String url,
			List<Content> items, boolean shouldClear) {
		boolean found = false;
		try {
			MyDatabase playlistdb = new MyDatabase(context, url).open();
			if (shouldClear) {
				playlistdb.deleteAllItems();
			}
			Iterator<Content> it = items.iterator();
			while (it.hasNext()) {
				Content item = it.next();
				playlistdb.createItem(item);
			}
			playlistdb.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return found;
	}
}
