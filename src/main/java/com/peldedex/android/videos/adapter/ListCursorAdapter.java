/*
 * Backs a grid of content rows read from a database cursor: each row becomes a Content, is given
 * one of several row layouts, and is filled with title, author, duration, a trimmed description,
 * thumbnail, date and action buttons. newView picks and inflates the layout and fills it;
 * CursorAdapter then calls bindView on the same view, which runs the same fill steps again and
 * also sets the remaining listeners. Every touch on a row or on its buttons stores that row's
 * index in selectedPosition. getSelectedItem and the fragment's context menu, opened from the
 * share and download buttons, therefore act on the row last touched. Thumbnails load through the
 * activity's shared image loader with memory and disk caching.
 */
package com.peldedex.android.videos.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.ErrorGridFragment;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListCursorAdapter extends CursorAdapter implements ImageLoadingListener {
	/**
	 * Index of the row last touched, written by the touch listeners set in newView and bindView.
	 * It starts at 0, so before any touch the first row counts as selected.
	 */
	private int selectedPosition = 0;
	private int default_id;
	/**
	 * Layout resource for each row, sized to the cursor's row count at construction and filled
	 * with default_id. A position past its end falls back to default_id.
	 */
	private int[] layout_id;
	private Typeface playlistface;
	private Typeface playlistfacebold;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private File outputDir;
	private GridView parent;
	/**
	 * Read by cursor position to show download progress; for a position past its end the progress
	 * branch leaves the bar as it is.
	 */
	private ArrayList<Content> items = new ArrayList<Content>();
	private Fragment context;

	public int getPosition() {
		return selectedPosition;
	}

	public void setPosition(int i) {
		selectedPosition = i;
	}

	@Override
	public Content getItem(int position) {
		Cursor cursor = this.getCursor();
		cursor.moveToPosition(position);
		Content c = new Content();
		c.setID(cursor.getString(cursor.getColumnIndex("_id")));
		c.setCode(cursor.getString(cursor.getColumnIndex("code")));
		c.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		c.setDescription(cursor.getString(cursor
				.getColumnIndex("description")));
		c.setLink(cursor.getString(cursor.getColumnIndex("link")));
		c.setImage(cursor.getString(cursor.getColumnIndex("image")));
		c.setCategory(cursor.getString(cursor.getColumnIndex("category")));
		c.setOther(cursor.getString(cursor.getColumnIndex("other")));
		c.setAttribute1(cursor.getString(cursor
				.getColumnIndex("attribute1")));
		c.setAttribute2(cursor.getString(cursor
				.getColumnIndex("attribute2")));
		c.setDate(TimeUtil.parseDate(cursor.getString(cursor
				.getColumnIndex("date"))));
		return c;
	}

	/**
	 * Rebuilds the Content at the last touched position from the cursor, so it reflects the
	 * current data rather than an object held from an earlier bind.
	 */
	public Content getSelectedItem() {
		return getItem(selectedPosition);
	}

	/**
	 * The fragment must be an ErrorGridFragment hosted in a MainActivity, because both casts run
	 * here. page must not be null. "4" gives the video grid, "3" the post grid, "2" the image
	 * grid, and anything else the video list. The true super argument turns on CursorAdapter's
	 * automatic requery.
	 */
	public ListCursorAdapter(Fragment frame, Cursor c, String page) {
		super(frame.getActivity(), c, true);
		this.context = frame;
		this.imageLoader = ((MainActivity) frame.getActivity()).getImageLoader();
		this.options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		parent = ((ErrorGridFragment) frame).getGrid();
		default_id = page.equals("4") ? R.layout.grid_item_video
				: page.equals("3") ? R.layout.grid_item_post
						: page.equals("2") ? R.layout.grid_item_image
								: R.layout.list_item_video;
		// Sized from the cursor at construction, so c must not be null. Rows added by a later
		// requery are past its end.
		layout_id = new int[c.getCount()];
		for (int i = 0; i < layout_id.length; i++) {
			layout_id[i] = default_id;
		}
		// Both typefaces are loaded once here and shared by every row.
		playlistface = Typeface.createFromAsset(frame.getActivity().getAssets(),
				"res/fonts/roboto/RobotoCondensed-Light.ttf");
		playlistfacebold = Typeface.createFromAsset(frame.getActivity()
				.getAssets(), "res/fonts/roboto/RobotoCondensed-Regular.ttf");
		// Folder that is checked for an already downloaded file to decide whether a row shows
		// download or share.
		outputDir = new File(Utils.DIR);
	}

	/**
	 * One view type per row layout (grid_item_image to list_item_video), chosen as newView chooses
	 * it, so a recycled view is bound only to a row of the layout it was inflated with.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		Content info = getItem(position);
		String code = info.getAttribute1();
		// Precedence: an ID of "video" or attribute1 "4" gives the video list, then "5" feed, "3"
		// post and "2" image. Any other value uses the per-row or default layout, which matches
		// the choice newView makes.
		int type = info.getID().equals("video") || code.equals("4") ? R.layout.list_item_video
				: code.equals("5") ? R.layout.grid_item_feed
						: code.equals("3") ? R.layout.grid_item_post
								: code.equals("2") ? R.layout.grid_item_image
										: layout_id.length > position ? layout_id[position] : default_id;
		// The framework needs a value from 0 to getViewTypeCount() - 1, so each layout's resource
		// ID is turned into an offset from grid_item_image's ID.
		return type - R.layout.grid_item_image;
	}

	@Override
	public void bindView(View convertView, Context iContext, Cursor cursor) {
		// The holder is the one newView stored in the tag, but each of its fields is looked up
		// again with findViewById on every bind.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Kept final so each listener below stores this row's index when it fires.
		final int position = cursor.getPosition();
		final Content info = getItem(position);
		// Rows added by a requery after construction have no entry and take the default layout.
		int type = layout_id.length > position ? layout_id[position] : default_id;
		// a one-character attribute1 selects the row layout
		if (info.getAttribute1().length() == 1) {
			try {
				String code = info.getAttribute1();
				if (code.length() > 0) {
					if (code.equals("5")) {
						type = R.layout.grid_item_feed;
					} else if (code.equals("4")) {
						type = R.layout.list_item_video;
					} else if (code.equals("3")) {
						type = R.layout.grid_item_post;
					} else if (code.equals("2")) {
						type = R.layout.grid_item_image;
					}
				}
			} catch (Exception e) {
			}
		}
		// An ID of "video" overrides any attribute1 code and forces the video list layout.
		if (info.getID().equals("video")) {
			type = R.layout.list_item_video;
		}
		ProgressBar progress = (ProgressBar) convertView
				.findViewById(R.id.progress);
		// The bar shows only while progress is strictly between 0 and 100. For example,
		// downloadProgress 0.5 gives 50 and a visible bar, while 0 or 1.0 hides it.
		if (progress != null) {
			progress.setMax(100);
			if (items != null && items.size() > position) {
				int p = (int) (items.get(position).downloadProgress * 100);
				progress.setProgress(p);
				if (p > 0 && p < 100) {
					progress.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}
			}
		}
		// When the Content is not dirty the bar is hidden, whatever the progress branch above
		// decided.
		if (progress != null && !info.dirty) {
			progress.setVisibility(View.GONE);
		}
		info.dirty = false;
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.title.setText(info.getTitle());
		holder.title.setTypeface(playlistfacebold);
		if (type == R.layout.grid_item_post) {
			holder.author = (TextView) convertView.findViewById(R.id.author);
			if (holder.author != null) {
				holder.author.setText(info.getOther());
				holder.author.setTypeface(playlistface);
			}
		}
		// For the video list, the author line is attribute2 plus " - ", then the number in other
		// with grouping separators, then " likes" for code vine in any case or " views" otherwise.
		// For example, other "1234567" gives " - 1,234,567 views" in an English locale. If other
		// is null or not a number, the caught exception leaves the suffix empty.
		if (type == R.layout.list_item_video) {
			String other = info.getOther();
			holder.author = (TextView) convertView.findViewById(R.id.author);
			if (holder.author != null) {
				String o = "";
				try {
					if (other.equals("")) {
						o = "";
					} else {
						o = " - "
								+ new DecimalFormat("###,###,###,###,###")
										.format(Long.parseLong(other))
								+ (info.getCode().equalsIgnoreCase("vine") ? " likes"
										: " views");
					}
				} catch (Exception e) {
				}
				try {
					holder.author.setText(info.getAttribute2() + o);
				} catch (Exception e) {
				}
				holder.author.setTypeface(playlistface);
			}
			holder.duration = (TextView) convertView
					.findViewById(R.id.duration);
			// Duration is shown only when attribute1 is longer than one character, because
			// one-character values are layout codes. A URL shows nothing, text starting with "Kes"
			// is shown as it is, and anything else goes through TimeUtil.getSecondsFormatted.
			if (holder.duration != null && info.getAttribute1().length() > 1) {
				String duration = StringUtil.isURL(info.getAttribute1()) ? ""
						: info.getAttribute1().startsWith("Kes") ? info
								.getAttribute1() : TimeUtil
								.getSecondsFormatted(info.getAttribute1());
				holder.duration.setText(duration);
				holder.duration.setTypeface(playlistface);
			}
		}
		holder.desc = (TextView) convertView.findViewById(R.id.description);
		if (holder.desc != null) {
			String desc = StringUtil.removeHtml(info.getDescription());
			// Video rows never show a description, so the view is hidden below.
			if (info.getID().equals("video") || type == R.layout.list_item_video) {
				desc = "";
			}
			// Text longer than the limit (160 for posts, 100 otherwise) is cut at the first space
			// at or after the limit, or at the limit when no space follows, and " ..." is added.
			// For example, 130 characters whose first space after index 100 is at 104 become the
			// first 104 characters plus " ...".
			int limit = type == R.layout.grid_item_post ? 160 : 100;
			if (desc.length() > limit) {
				int index = limit;
				if (desc.indexOf(" ", limit) > -1) {
					index = desc.indexOf(" ", limit);
				}
				desc = desc.substring(0, index) + " ...";
			}
			holder.desc.setText(desc);
			holder.desc.setTypeface(playlistface);
			if (desc.length() == 0) {
				holder.desc.setVisibility(View.GONE);
			} else {
				holder.desc.setVisibility(View.VISIBLE);
			}
			if (type == R.layout.grid_item_post) {
				Linkify.TransformFilter filter = new Linkify.TransformFilter() {
					public final String transformUrl(final Matcher match,
							String url) {
						return match.group();
					}
				};
				Linkify.addLinks(holder.desc,
						Pattern.compile("@([A-Za-z0-9_-]+)"),
						"com.peldedex.android.video.twitter://", null, filter);
				Linkify.addLinks(holder.desc,
						Pattern.compile("#([A-Za-z0-9_-]+)"),
						"com.peldedex.android.video.twitter://", null, filter);
				Linkify.addLinks(holder.desc, Patterns.WEB_URL,
						"com.peldedex.android.video.http://", null, filter);
				holder.desc.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		// For posts, a non-empty link replaces the image URL, so the thumbnail below loads from
		// the link.
		if (type == R.layout.grid_item_post) {
			String im = info.getLink();
			if (im != null && im.length() > 0) {
				info.setImage(im);
			}
		}
		holder.imgView = (ImageView) convertView
				.findViewById(R.id.icon);
		// Cleared before the asynchronous load so a recycled view does not show the previous row's
		// picture. The adapter is the load listener, and its callbacks do nothing.
		holder.imgView.setImageBitmap(null);
		if (!info.dirty) {
			try {
				imageLoader.displayImage(info.getImage(), holder.imgView,
						options, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		holder.date = (TextView) convertView.findViewById(R.id.date);
		holder.date.setText(TimeUtil.getTimeInterval(info.getDate()));
		holder.date.setTypeface(playlistface);
		// Each action view is registered for the fragment's context menu and stores this row on
		// touch. The listeners return false, so the touch still reaches normal click and
		// long-press handling.
		View menu = convertView.findViewById(R.id.menu);
		if (menu != null) {
			context.registerForContextMenu(menu);
			menu.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPosition(position);
					return false;
				}
			});
		}
		View share = convertView.findViewById(R.id.share);
		if (share != null) {
			context.registerForContextMenu(share);
			share.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPosition(position);
					return false;
				}
			});
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(position);
						// A plain click opens the menu registered above. Any exception, such as a
						// null activity after the fragment detaches, is swallowed.
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
					}
				}
			});
		}
		View delete = convertView.findViewById(R.id.delete);
		if (delete != null) {
			// delete only stores the position; it is not registered for the context menu here.
			delete.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPosition(position);
					return false;
				}
			});
		}
		View download = convertView.findViewById(R.id.download);
		if (download != null) {
			context.registerForContextMenu(download);
			download.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPosition(position);
					return false;
				}
			});
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(position);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
					}
				}
			});
		}
		// The expected file name uses the category for vine entries and the link for all others.
		// If that file exists in outputDir, download is hidden and share is shown. Otherwise
		// download is shown only for codes that TubeUtil allows in playlists.
		String filename = VideoUtil.getFilename(
				info.getCode(),
				info.getCode().equals("vine") ? info
						.getCategory() : info.getLink());
		File file = new File(outputDir, filename);
		if (file.exists()) {
			if (download != null)
				download.setVisibility(View.GONE);
			if (share != null)
				share.setVisibility(View.VISIBLE);
		} else {
			if (download != null && TubeUtil.canDownloadinPlaylist(info.getCode())) {
				download.setVisibility(View.VISIBLE);
			}
		}
		// This check runs last, so a code that cannot be downloaded hides the button whatever the
		// file check decided.
		if (download != null && !TubeUtil.canDownloadinPlaylist(info.getCode())) {
			download.setVisibility(View.GONE);
		}
		// A touch anywhere on the row also updates the selected position.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setPosition(position);
				return false;
			}
		});
		View thumb = convertView.findViewById(R.id.thumb);
		// Tapping the thumbnail streams the item when TubeUtil allows its code, passing whether
		// the ID is not "video". Otherwise a non-empty link opens in WebActivity with code, title
		// and url extras.
		thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TubeUtil.canStream(info.getCode())) {
					VideoUtil.play(context.getActivity(), info, !info.getID().equals(
							"video"));
				} else if (info.getLink().length() > 0) {
					Intent intent = new Intent(context.getActivity(),
							WebActivity.class);
					intent.putExtra("code", info.getCode());
					intent.putExtra("title", info.getTitle());
					intent.putExtra("url", info.getLink());
					context.getActivity().startActivity(intent);
				}
			}
		});
	}

	@Override
	public View newView(Context iContext, Cursor cursor, ViewGroup parent) {
		final int position = cursor.getPosition();
		final Content info = getItem(position);
		int type = default_id;
		// layout_id is used only while the position is within it; otherwise the default layout
		// stays.
		if (layout_id != null && layout_id.length > position) {
			type = layout_id[position];
		}
		// a one-character attribute1 selects the row layout
		if (info.getAttribute1().length() == 1) {
			try {
				String code = info.getAttribute1();
				if (code.length() > 0) {
					if (code.equals("5")) {
						type = R.layout.grid_item_feed;
					} else if (code.equals("4")) {
						type = R.layout.list_item_video;
					} else if (code.equals("3")) {
						type = R.layout.grid_item_post;
					} else if (code.equals("2")) {
						type = R.layout.grid_item_image;
					}
				}
			} catch (Exception e) {
			}
		}
		if (info.getID().equals("video")) {
			type = R.layout.list_item_video;
		}
		LayoutInflater inflater = context.getActivity()
				.getLayoutInflater();
		LinearLayout convertView = (LinearLayout) inflater.inflate(type,
				parent, false);
		ViewHolder holder = new ViewHolder();
		convertView.setTag(holder);
		convertView.setContentDescription(type + "");
		ProgressBar progress = (ProgressBar) convertView
				.findViewById(R.id.progress);
		if (progress != null) {
			progress.setMax(100);
			if (items != null && items.size() > position) {
				int p = (int) (items.get(position).downloadProgress * 100);
				progress.setProgress(p);
				if (p > 0 && p < 100) {
					progress.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}
			}
		}
		if (progress != null && !info.dirty) {
			progress.setVisibility(View.GONE);
		}
		info.dirty = false;
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.title.setText(info.getTitle());
		holder.title.setTypeface(playlistfacebold);
		if (type == R.layout.grid_item_post) {
			holder.author = (TextView) convertView.findViewById(R.id.author);
			if (holder.author != null) {
				holder.author.setText(info.getOther());
				holder.author.setTypeface(playlistface);
			}
		}
		if (type == R.layout.list_item_video) {
			String other = info.getOther();
			holder.author = (TextView) convertView.findViewById(R.id.author);
			if (holder.author != null) {
				String o = "";
				try {
					if (other.equals("")) {
						o = "";
					} else {
						o = " - "
								+ new DecimalFormat("###,###,###,###,###")
										.format(Long.parseLong(other))
								+ (info.getCode().equalsIgnoreCase("vine") ? " likes"
										: " views");
					}
				} catch (Exception e) {
				}
				try {
					holder.author.setText(info.getAttribute2() + o);
				} catch (Exception e) {
				}
				holder.author.setTypeface(playlistface);
			}
			holder.duration = (TextView) convertView
					.findViewById(R.id.duration);
			if (holder.duration != null && info.getAttribute1().length() > 1) {
				String duration = StringUtil.isURL(info.getAttribute1()) ? ""
						: info.getAttribute1().startsWith("Kes") ? info
								.getAttribute1() : TimeUtil
								.getSecondsFormatted(info.getAttribute1());
				holder.duration.setText(duration);
				holder.duration.setTypeface(playlistface);
			}
		}
		holder.desc = (TextView) convertView.findViewById(R.id.description);
		if (holder.desc != null) {
			String desc = StringUtil.removeHtml(info.getDescription());
			if (info.getID().equals("video") || type == R.layout.list_item_video) {
				desc = "";
			}
			int limit = type == R.layout.grid_item_post ? 160 : 100;
			if (desc.length() > limit) {
				int index = limit;
				if (desc.indexOf(" ", limit) > -1) {
					index = desc.indexOf(" ", limit);
				}
				desc = desc.substring(0, index) + " ...";
			}
			holder.desc.setText(desc);
			holder.desc.setTypeface(playlistface);
			if (desc.length() == 0) {
				holder.desc.setVisibility(View.GONE);
			} else {
				holder.desc.setVisibility(View.VISIBLE);
			}
			if (type == R.layout.grid_item_post) {
				Linkify.TransformFilter filter = new Linkify.TransformFilter() {
					public final String transformUrl(final Matcher match,
							String url) {
						return match.group();
					}
				};
				Linkify.addLinks(holder.desc,
						Pattern.compile("@([A-Za-z0-9_-]+)"),
						"com.peldedex.android.video.twitter://", null, filter);
				Linkify.addLinks(holder.desc,
						Pattern.compile("#([A-Za-z0-9_-]+)"),
						"com.peldedex.android.video.twitter://", null, filter);
				Linkify.addLinks(holder.desc, Patterns.WEB_URL,
						"com.peldedex.android.video.http://", null, filter);
				holder.desc.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		if (type == R.layout.grid_item_post) {
			String im = info.getLink();
			if (im != null && im.length() > 0) {
				info.setImage(im);
			}
		}
		holder.imgView = (ImageView) convertView
				.findViewById(R.id.icon);
		holder.imgView.setImageBitmap(null);
		if (!info.dirty) {
			try {
				imageLoader.displayImage(info.getImage(), holder.imgView,
						options, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		holder.date = (TextView) convertView.findViewById(R.id.date);
		holder.date.setText(TimeUtil.getTimeInterval(info.getDate()));
		holder.date.setTypeface(playlistface);
		// Here only download gets a click listener and share gets only a touch listener; the menu
		// and delete buttons get theirs in bindView.
		View download = convertView.findViewById(R.id.download);
		if (download != null) {
			context.registerForContextMenu(download);
			download.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPosition(position);
					return false;
				}
			});
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setPosition(position);
						context.getActivity().openContextMenu(v);
					} catch (Exception e) {
					}
				}
			});
		}
		View share = convertView.findViewById(R.id.share);
		if (share != null) {
			context.registerForContextMenu(share);
			share.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPosition(position);
					return false;
				}
			});
		}
		String filename = VideoUtil.getFilename(
				info.getCode(),
				info.getCode().equals("vine") ? info
						.getCategory() : info.getLink());
		File file = new File(outputDir, filename);
		if (file.exists()) {
			if (download != null)
				download.setVisibility(View.GONE);
			if (share != null)
				share.setVisibility(View.VISIBLE);
		} else {
			if (download != null && TubeUtil.canDownloadinPlaylist(info.getCode())) {
				download.setVisibility(View.VISIBLE);
			}
		}
		if (download != null && !TubeUtil.canDownloadinPlaylist(info.getCode())) {
			download.setVisibility(View.GONE);
		}
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setPosition(position);
				return false;
			}
		});
		// Kept final so the click listener can treat any video-list row as playable.
		final int layout = type;
		View thumb = convertView.findViewById(R.id.thumb);
		thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays when the code can stream or the row uses the video list, and the link is
				// not a URL, passing whether the code is not "video". bindView then sets its own
				// listener on this same thumb view.
				if ((TubeUtil.canStream(info.getCode()) || layout == R.layout.list_item_video)
						&& !StringUtil.isURL(info.getLink())) {
					VideoUtil.play(context.getActivity(), info, !info.getCode().equals(
							"video"));
				} else if (info.getLink().length() > 0) {
					Intent intent = new Intent(context.getActivity(),
							WebActivity.class);
					intent.putExtra("code", info.getCode());
					intent.putExtra("title", info.getTitle());
					intent.putExtra("url", info.getLink());
					context.getActivity().startActivity(intent);
				}
			}
		});
		return convertView;
	}

	/**
	 * ImageLoadingListener requires these callbacks; each one does nothing, so a failed load
	 * leaves the image cleared.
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

	/**
	 * Child views of one row, attached as the view tag in newView. A field stays null when the
	 * inflated layout lacks that view.
	 */
	public class ViewHolder {
		public TextView author;
		public TextView date;
		public TextView desc;
		public ImageView imgView;
		public TextView title;
		public TextView duration;
	}
}
