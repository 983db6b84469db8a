/*
 * Adapts a database cursor of content rows to list rows and opens the right player, web page or
 * viewer when a row is tapped. getItem turns the row under the cursor into a fresh Content, while
 * getItems caches every row in items, and notifyDataSetChanged empties that cache. The cached
 * Content objects also carry each row's download progress and status, which newView and bindView
 * read to draw the progress bar. Touch listeners on a row and its buttons store the row's position
 * in selectedPosition before any context menu opens, so getSelectedItem can return the row the
 * user touched. Whether the row's file already exists in Utils.DIR decides which buttons are
 * shown.
 */
package com.peldedex.android.videos.adapter;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.ui.WebActivity;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.VideoUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The adapter passes itself as the listener to every image load, and all four listener callbacks
 * at the end are empty.
 */
public class SafaricomCursorAdapter extends CursorAdapter implements ImageLoadingListener {

	/**
	 * The layout resource that newView inflates for each row.
	 */
	private int layoutid;
	private LayoutInflater inflater;
	/**
	 * Supplies the host activity and registers views for this fragment's context menu.
	 */
	private Fragment context;
	/**
	 * Taken from the host activity, which the constructor casts to MainActivity, so a fragment
	 * hosted by any other activity throws ClassCastException here.
	 */
	private ImageLoader imageLoader;
	/**
	 * Caches images in memory and on disk, and decodes them as RGB_565, which uses 2 bytes per
	 * pixel instead of 4 for ARGB_8888.
	 */
	private DisplayImageOptions options;
	/**
	 * The light face is used for the date, author and duration, and the regular face for the
	 * title; newView is the only place that applies them.
	 */
	private Typeface playlistface;
	private Typeface playlistfaceb;
	/**
	 * The folder searched for an already-downloaded copy of each row's video.
	 */
	private File outputDir;
	/**
	 * Starts at 0, so getSelectedItem returns the first row if no row has been touched yet.
	 */
	private int selectedPosition = 0;
	/**
	 * Filled by getItems and emptied by notifyDataSetChanged; the row code reads downloadProgress,
	 * downloadStatus and dirty from these cached objects, not from the cursor.
	 */
	private ArrayList<Content> items = new ArrayList<Content>();
	
	public SafaricomCursorAdapter(Fragment context, Cursor c, int layoutid) {
		// The true argument asks CursorAdapter to requery the cursor when its content changes.
		super(context.getActivity(), c, true);

		this.context = context;
		this.layoutid = layoutid;
		inflater = context.getActivity().getLayoutInflater();
		imageLoader = ((MainActivity) context.getActivity()).getImageLoader();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		playlistface = Typeface.createFromAsset(context.getActivity()
				.getAssets(), "res/fonts/roboto/RobotoCondensed-Light.ttf");
		playlistfaceb = Typeface.createFromAsset(context.getActivity()
				.getAssets(), "res/fonts/roboto/RobotoCondensed-Regular.ttf");
		outputDir = new File(Utils.DIR);

	}

	/**
	 * Called from every touch listener set in newView and bindView, with the row position captured
	 * when the listener was made.
	 */
	public void setPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * Builds a new Content on each call and moves the shared cursor to position, so any caller
	 * that relies on the cursor's current row sees it changed afterwards.
	 */
	@Override
	public Content getItem(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		Content c = new Content();
		c.setID(cursor.getString(cursor
				.getColumnIndex("_id")));
		c.setCode(cursor.getString(cursor
				.getColumnIndex("code")));
		c.setTitle(cursor.getString(cursor
				.getColumnIndex("title")));
		c.setDescription(cursor.getString(cursor
				.getColumnIndex("description")));
		c.setLink(cursor.getString(cursor
				.getColumnIndex("link")));
		c.setImage(cursor.getString(cursor
				.getColumnIndex("image")));
		c.setCategory(cursor.getString(cursor
				.getColumnIndex("category")));
		c.setOther(cursor.getString(cursor
				.getColumnIndex("other")));
		c.setAttribute1(cursor.getString(cursor
				.getColumnIndex("attribute1")));
		c.setAttribute2(cursor.getString(cursor
				.getColumnIndex("attribute2")));

		// The date column is stored as a string and parsed by TimeUtil.parseDate.
		c.setDate(TimeUtil.parseDate(cursor.getString(cursor
				.getColumnIndex("date"))));
	
		return c;

	} 
	
	/**
	 * The boolean does not affect the result: the cached Content is returned when the list holds
	 * that position, and otherwise a fresh one is read from the cursor.
	 */
	public Content getItem(int position, boolean cache) {
		if (items != null && items.size() > position) {
			return items.get(position);
		}
		return getItem(position);
	}

	/**
	 * The list is built once and then returned unchanged while it is non-empty, until the data set
	 * changes. An empty cursor yields an empty list, which is rebuilt on the next call. The cursor
	 * is left on its last row.
	 */
	public ArrayList<Content> getItems() {
		if (items != null && !items.isEmpty()) return items;
		items = new ArrayList<>();
		Cursor cursor = getCursor();
		// Visits rows 0 to count-1 in cursor order, so index i in items matches adapter position
		// i.
		for (int i=0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);

			Content c = new Content();
			c.setID(cursor.getString(cursor
					.getColumnIndex("_id")));
			c.setCode(cursor.getString(cursor
					.getColumnIndex("code")));
			c.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			c.setDescription(cursor.getString(cursor
					.getColumnIndex("description")));
			c.setLink(cursor.getString(cursor
					.getColumnIndex("link")));
			c.setImage(cursor.getString(cursor
					.getColumnIndex("image")));
			c.setCategory(cursor.getString(cursor
					.getColumnIndex("category")));
			c.setOther(cursor.getString(cursor
					.getColumnIndex("other")));
			c.setAttribute1(cursor.getString(cursor
					.getColumnIndex("attribute1")));
			c.setAttribute2(cursor.getString(cursor
					.getColumnIndex("attribute2")));

			c.setDate(TimeUtil.parseDate(cursor.getString(cursor
					.getColumnIndex("date"))));
			
			items.add(c);
		}
		return items;

	}
 
	/**
	 * A requery or reorder of the cursor drops the cached list, so getItems builds it again from
	 * the rows as they are now.
	 */
	@Override
	public void notifyDataSetChanged() {
		items = new ArrayList<Content>();
		super.notifyDataSetChanged();
	}

	/**
	 * Reads the row afresh from the cursor, not from the cache, so it has none of the download
	 * fields set on cached items.
	 */
	public Content getSelectedItem() {
		return getItem(selectedPosition);
	}
 
	@Override
	public void bindView(View convertView, Context iContext, Cursor cursor) {
 
		// CursorAdapter has already moved the cursor to this row; pos is captured by the listeners
		// below so each one reports the row this view showed when it was bound.
		final int pos = cursor.getPosition();
		// The same cursor row as the one passed in, copied into a Content.
		final Content info = getItem(pos);

		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
		if (progress != null) {
			// The progress bar runs from 0 to 100, and the item's downloadProgress, a fraction from
			// 0 to 1, is scaled to fit it.
			progress.setMax(100);
			if (items != null && items.size() > pos) {
				// The cast truncates, so a downloadProgress of 0.425 becomes 42.
				progress.setProgress((int) (items.get(pos).downloadProgress * 100));
				// Shown only while the row's download is pending or running.
				int status = items.get(pos).downloadStatus;
				progress.setVisibility(status == DownloadManager.STATUS_PENDING
						|| status == DownloadManager.STATUS_RUNNING ? View.VISIBLE : View.GONE);
			}
		}
		// The dirty flag is cleared once the row has been drawn.
		if (items.size() > pos) items.get(pos).dirty = false;
		
		ImageView imgView = (ImageView) convertView.findViewById(R.id.icon);
		// The line above has just cleared dirty for cached rows, so this holds whenever the view
		// has an icon.
		if (imgView != null && (items.size() <= pos || items.get(pos).dirty == false)) {
			// Clears the image left from the row this recycled view showed before, while the new
			// one loads.
			imgView.setImageBitmap(null);
			String image = info.getImage();
			try {
				// Loads asynchronously and sets the bitmap on imgView when done.
				imageLoader.displayImage(image, imgView,
						options, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TextView title = (TextView) convertView
				.findViewById(R.id.txttitle);

		title.setText(info.getTitle());

		String count = info.getOther();
		// A null or non-numeric count makes parseLong throw, and the exception is logged; the
		// pattern groups thousands, so 1234567 becomes "1,234,567".
		try {

			DecimalFormat formatter = new DecimalFormat(
					"###,###,###,###,###");
			// the formatted count is built but not shown
			String other = formatter.format(Long.parseLong(count))
					+ (info.getCode().equalsIgnoreCase("vine") ? " likes"
							: " views");
		} catch (Exception e) {
			Log.e("SafaricomCursorAdapter", e.toString());
		}
		
		TextView date = (TextView) convertView
					.findViewById(R.id.txtdate);
		if (date != null) date
			.setText(TimeUtil.getTimeInterval(info.getDate()));

		TextView author = (TextView) convertView.findViewById(R.id.txtauthor);
		author.setText(StringUtil.removeHtml(info.getAttribute2()));

		View duration = convertView.findViewById(R.id.txtduration);
		if (duration != null) {

			// A URL in attribute1 gives an empty duration; any other value has its markup removed
			// and is formatted as seconds.
			String dur = (StringUtil.isURL(info.getAttribute1())) ? ""
					: TimeUtil.getSecondsFormatted(StringUtil
							.removeHtml(info.getAttribute1()));
			// Any result not starting with "Kes" goes through getSecondsFormatted a second time,
			// including the empty string from the URL case.
			dur = (!dur.startsWith("Kes")) ? TimeUtil.getSecondsFormatted(dur)
					: dur;

			((TextView) duration).setText(dur);
		}
		View menu = convertView.findViewById(R.id.btnmenu);
		 
		if (menu != null) {
			// Registration lets a long press open the fragment's context menu for this view.
			context.registerForContextMenu(menu);
			// Returning false lets the touch go on to click and long-click handling; the listener
			// only records pos so the menu handler can find this row via getSelectedItem.
			menu.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});
		}
 

		View share = convertView.findViewById(R.id.btnshare);
		if (share != null) {
			context.registerForContextMenu(share);
			share.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});

			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(pos);
						// Opens the context menu on a plain tap as well; any exception is ignored
						// and the tap does nothing.
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
						;
					}
				}
			});
		}
		
		View add = convertView.findViewById(R.id.btnaddlist);
		if (add != null) {
			// Unlike share and download, add and delete are not registered here; newView registers
			// them on this same view when it creates it.
			add.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});

			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(pos);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
						;
					}
				}
			});
		}
		View delete = convertView.findViewById(R.id.btndelete);
		if (delete != null) {
			delete.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});

			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(pos);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
						;
					}
				}
			});
		}
		
		View download = convertView.findViewById(R.id.btndownload);
		if (download != null) {
			context.registerForContextMenu(download);
			download.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});

			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(pos);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
						;
					}
				}
			});
		}

		ImageView iconplay = (ImageView) convertView
				.findViewById(R.id.icon_play);
		// Vine rows build the file name from the category, and all other rows from the link.
		String filename = VideoUtil.getFilename(info.getCode(), (info.getCode().equals("vine") ? info.getCategory() : info.getLink()));
		File file = new File(outputDir, filename);
		// A downloaded file shows the play icon, add and share, and hides download; without the
		// file only download is shown.
		if (file.exists()) {
			if (iconplay != null)
				iconplay.setVisibility(View.VISIBLE);
			if (download != null) download.setVisibility(View.GONE);
			if (add != null) add.setVisibility(View.VISIBLE);
			if (share != null) share.setVisibility(View.VISIBLE);
		} else {
			if (iconplay != null) iconplay.setVisibility(View.GONE);
			if (download != null) download.setVisibility(View.VISIBLE);
			if (add != null) add.setVisibility(View.GONE);
			if (share != null) share.setVisibility(View.GONE);
		}

		// Touches anywhere on the row also record its position.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				setPosition(pos);

				return false;
			}

		});

		// The listener set here replaces the one newView set on the same view, so this is the one
		// that runs. It tries three cases in order: a streamable code is played, an http link
		// opens WebActivity, and anything else goes to an ACTION_VIEW intent.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads whatever row the cursor holds at pos when the tap happens.
				Content info = getItem(pos);
				if (TubeUtil.canStream(info.getCode())) {
					// The last argument is true when the image URL contains "ytimg".
					VideoUtil.play(context.getActivity(),
							info,  info.getImage().contains("ytimg"));
				} else if (StringUtil.isURL(info.getLink())) {
					Intent intent = new Intent(context.getActivity(),
							WebActivity.class);
					intent.putExtra("code", info.getCode());
					intent.putExtra("title", info.getTitle());
					intent.putExtra("url", info.getLink());
					context.getActivity().startActivity(intent);
				} else {
					// startActivity throws ActivityNotFoundException if no app can handle this
					// Uri; it is logged and the tap does nothing.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
						context.getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("SafaricomCursorAdapter", e.toString());
					}
				}
				 
			}
		});
	} 
 
	

	@Override
	public View newView(Context iContext, Cursor cursor, ViewGroup parent) {

		// Inflated without a parent so the list view can attach it; the cast requires the layout's
		// root to be a LinearLayout.
		LinearLayout convertView = (LinearLayout) inflater.inflate(layoutid,
				null);
		// CursorAdapter calls bindView right after newView with the cursor on the same row, so
		// most of the work here is done again there.
		final int pos = cursor.getPosition();
		Content info = getItem(pos);
		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
		if (progress != null) {
			progress.setMax(100);
			if (items != null && items.size() > pos) {
				progress.setProgress((int) (items.get(pos).downloadProgress * 100));
				// Shown only while the row's download is pending or running.
				int status = items.get(pos).downloadStatus;
				progress.setVisibility(status == DownloadManager.STATUS_PENDING
						|| status == DownloadManager.STATUS_RUNNING ? View.VISIBLE : View.GONE);
			}
		}
		if (items.size() > pos) items.get(pos).dirty = false;

		TextView title = (TextView) convertView.findViewById(R.id.txttitle);
		title.setText(info.getTitle());
		// The typefaces are set only here; a recycled view keeps them because bindView never
		// resets them.
		title.setTypeface(playlistfaceb);

		String count = info.getOther();
		try {

			DecimalFormat formatter = new DecimalFormat(
					"###,###,###,###,###");
			// the formatted count is built but not shown
			String other = formatter.format(Long.parseLong(count))
					+ (info.getCode().equalsIgnoreCase("vine") ? " likes"
							: " views");
		} catch (Exception e) {
			Log.e("SafaricomCursorAdapter", e.toString());
		}
		
		TextView date = (TextView) convertView
				.findViewById(R.id.txtdate);
		if (date != null) {
			date.setText(TimeUtil.getTimeInterval(info
					.getDate()));
			date.setTypeface(playlistface);
		}
		TextView author = (TextView) convertView.findViewById(R.id.txtauthor);
		author.setText(StringUtil.removeHtml(info.getAttribute2()));
		author.setTypeface(playlistface);

		View duration = convertView.findViewById(R.id.txtduration);
		if (duration != null) {

			// Unlike bindView, there is no URL check here, so a URL in attribute1 is also passed
			// to getSecondsFormatted.
			String dur = TimeUtil.getSecondsFormatted(StringUtil
					.removeHtml(info.getAttribute1()));
			dur = (!dur.startsWith("Kes")) ? TimeUtil.getSecondsFormatted(dur)
					: dur;

			((TextView) duration).setText(dur);
			((TextView) duration).setTypeface(playlistface);

		}

		ImageView imgView = (ImageView) convertView.findViewById(R.id.icon);
		if (imgView != null && (items.size() <= pos || items.get(pos).dirty == false)) {
			imgView.setImageBitmap(null);
			String image = info.getImage();
			try {
				imageLoader.displayImage(image, imgView,
						options, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// Only the touch listener is set here, recording the row; bindView does not touch this
		// view.
		View sharelayout = convertView.findViewById(R.id.sharelayout);
		if (sharelayout != null) {
			sharelayout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});
		}
		View add = convertView.findViewById(R.id.btnaddlist);
		if (add != null) {
			// Registers add and delete for the context menu; bindView adds click listeners that
			// open it.
			context.registerForContextMenu(add);
			add.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});
		}
		View delete = convertView.findViewById(R.id.btndelete);
		if (delete != null) {
			context.registerForContextMenu(delete);
			delete.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});
		}
		View menu = convertView.findViewById(R.id.btnmenu);
		if (menu != null) {
			context.registerForContextMenu(menu);
			menu.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});
		}

		View share = convertView.findViewById(R.id.btnshare);
		if (share != null) {
			context.registerForContextMenu(share);
			share.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});

			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(pos);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
						;
					}
				}
			});
		}
		// The same listeners are set again in bindView, which replaces these.
		View download = convertView.findViewById(R.id.btndownload);
		if (download != null) {
			context.registerForContextMenu(download);
			download.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					setPosition(pos);

					return false;
				}

			});

			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(pos);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
						;
					}
				}
			});
		}

		
		ImageView iconplay = (ImageView) convertView.findViewById(R.id.icon_play);
		// Vine rows build the file name from the category, and all other rows from the link, as in
		// bindView.
		String filename = VideoUtil.getFilename(info.getCode(), (info.getCode().equals("vine") ? info.getCategory() : info.getLink()));
		File file = new File(outputDir, filename);
		if (file.exists()) {
			if (iconplay != null) iconplay.setVisibility(View.VISIBLE);
			if (download != null) download.setVisibility(View.GONE);
			if (add != null) add.setVisibility(View.VISIBLE);
			if (share != null) share.setVisibility(View.VISIBLE);
		} else {
			if (iconplay != null) iconplay.setVisibility(View.GONE);
			if (download != null) download.setVisibility(View.VISIBLE);
			if (add != null) add.setVisibility(View.GONE);
			if (share != null) share.setVisibility(View.GONE);
		}

		convertView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				setPosition(pos);

				return false;
			}

		});

		// Replaced by bindView's listener, which differs only in the flag passed to
		// VideoUtil.play.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Content info = getItem(pos);
				if (TubeUtil.canStream(info.getCode())) {
					// Here the flag is true whenever the row's ID is not "video".
					VideoUtil.play(context.getActivity(), info,  !info.getID().equals("video"));
				} else if (StringUtil.isURL(info.getLink())) {
					Intent intent = new Intent(context.getActivity(),
							WebActivity.class);
					intent.putExtra("code", info.getCode());
					intent.putExtra("title", info.getTitle());
					intent.putExtra("url", info.getLink());
					context.getActivity().startActivity(intent);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
						context.getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("SafaricomCursorAdapter", e.toString());
					}
				}

			}
		});

		return convertView;

	}

	/**
	 * The loader's progress and results are not used; these methods exist only to satisfy
	 * ImageLoadingListener.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
 
}
