/*
 * Binds a list of Content items to grid rows, choosing a row layout from the content type and
 * giving the first row a separate header layout. Each row is filled from Content fields, and its
 * thumbnail is loaded through the activity's ImageLoader. Touch listeners on the row and its
 * buttons record the row's position before anything else handles the event, so the share, menu and
 * download buttons can open the fragment's context menu and the menu code can then read
 * getSelectedItem. Tapping a row either opens a nested grid fragment for feed links, plays
 * streamable content, or opens the link in a browser intent or WebActivity.
 */
package com.peldedex.android.videos.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.ErrorGridFragment;
import com.peldedex.android.videos.fragments.TuvituGridFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.ui.WebActivity;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.VideoUtil;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The adapter also serves as the image-loading listener passed to every displayImage call.
 */
public class GridAdapter extends ArrayAdapter<Content> implements ImageLoadingListener {

	private LayoutInflater inflater;
	private Resources mResource;
	private List<Content> items;
	private Fragment context;
	private ImageLoader imageLoader;
	private Typeface playlistface;
	private Typeface playlistfaceb;
	private String type, name;
	private GridView parent;
	private DisplayImageOptions options;
	private int default_id;


	/**
	 * The fragment must be an ErrorGridFragment inside a MainActivity, or the casts below throw
	 * ClassCastException.
	 */
	public GridAdapter(String name, Fragment context, List<Content> items, String type) {
		super(context.getActivity(), 0, items);
		this.name = name;
		this.context = context;
		this.items = items;
		this.type = type;
		mResource = context.getResources();
		imageLoader = ((MainActivity) context.getActivity()).getImageLoader();

		playlistface = Typeface.createFromAsset(context.getActivity().getAssets(), "res/fonts/roboto/RobotoCondensed-Light.ttf");
		playlistfaceb = Typeface.createFromAsset(context.getActivity().getAssets(), "res/fonts/roboto/RobotoCondensed-Regular.ttf");

		parent = ((ErrorGridFragment) context).getGrid();


		// Thumbnails are cached on disk but not in memory, and decoded as RGB_565, which takes 2
		// bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

			inflater = context.getActivity().getLayoutInflater();
			// This reassigns the parameter only, so it changes the layout choice below but not the
			// type field set earlier. The mapping is "5" to feed, "4" to video, "3" to post, "2"
			// to image; any other value, such as "1", falls back to the video layout.
			if (name.equals("YouTube"))
				type = "4";

		// layout resource ids chosen by content type
		default_id = type.equals("5") ? R.layout.grid_item_feed :
					 type.equals("4") ? R.layout.grid_item_video :
					 type.equals("3") ? R.layout.grid_item_post :
					 type.equals("2") ? R.layout.grid_item_image : R.layout.grid_item_video;
	}

		/**
		 * selectedPosition starts at 0 and is updated only by setPosition, which every touch
		 * listener in getView calls.
		 */
		private int selectedPosition = 0, scrollPosition = 0;
		public void setPosition(int position) {
				this.selectedPosition = position;
		}

		/**
		 * If every new item is already in the list, including an empty newItems, nothing changes
		 * and no refresh fires. Otherwise the whole batch is appended, together with any items
		 * that were already present.
		 */
		public void addItems(List<Content> newItems) {
			if (!items.containsAll(newItems)) {
				items.addAll(newItems);

				notifyDataSetChanged();
			}
		}

		/**
		 * An index at or past the end yields a fresh empty Content instead of throwing.
		 */
		public Content getItem(int position) {
			return items != null && items.size() > position ? items.get(position) : new Content();
		}

		public List<Content> getItems() {
			return items;
		}

		/**
		 * Relies on setPosition having stored a valid index; a stale position past the end throws.
		 */
		public Content getSelectedItem() {
			return items.get(this.selectedPosition);
		}

		/**
		 * Two view types keep the header row's view from being recycled into ordinary rows, since
		 * each view's holder fields are looked up only once, at inflation.
		 */
		@Override
		public int getViewTypeCount() { return 2; }

		public int getItemViewType(int position) { return position == 0 ? 0 : 1; }

		/**
		 * Holds the most recently bound row, which is not necessarily the selected one.
		 */
		private View selectedView;


		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			final Content info = items.get(position);

			// Row 0 always uses the header layout, whatever the content type.
			int layout = default_id;
			switch (position) {
				case 0:
						// header layout for the first item
						layout = R.layout.grid_item_header;
						break;
			}

			// Holder fields are null when the inflated layout lacks that id, so each optional view
			// is checked for null before use. title, shareLayout and share are used without
			// checks, so every layout must contain them.
			ViewHolder holder;
			if (v == null) {
				v = inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.title  = (TextView) 		v.findViewById(R.id.title);
				holder.author = (TextView) 		v.findViewById(R.id.authortxt);
				holder.desc   = (TextView) 		v.findViewById(R.id.desc);
				holder.imgView= (ImageView)		v.findViewById(R.id.icon);
				holder.icon2  = (ImageView) 		v.findViewById(R.id.inst);
				holder.date   = (TextView) 		v.findViewById(R.id.date);
				holder.duration= (TextView) 	v.findViewById(R.id.duration);
				holder.ratings= (RatingBar) 	v.findViewById(R.id.ratings);
				holder.downloadProgressBar = (ProgressBar)	v.findViewById(R.id.download_progress);
				holder.shareLayout = v.findViewById(R.id.shareContainer);
				holder.share  = v.findViewById(R.id.btn_share);
				holder.menu   = v.findViewById(R.id.btn_menu);
				holder.download  = v.findViewById(R.id.btn_download);
				holder.play = v.findViewById(R.id.btn_play);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.title.setText(info.getTitle());
			if (layout == R.layout.grid_item_header ||
				layout == R.layout.grid_item_image ||
				layout == R.layout.grid_item_video)
				holder.title.setTypeface(playlistfaceb);
			else
				holder.title.setTypeface(playlistface);


			if (layout == R.layout.grid_item_post) {
				if (holder.author != null) {
					holder.author.setText(info.getOther());
					holder.author.setTypeface(playlistface);
					holder.author.setVisibility(info.getOther().isEmpty() ? View.GONE : View.VISIBLE);
				}
			}

			if (layout == R.layout.grid_item_video ||
				layout == R.layout.grid_item_header) {
				if (holder.author != null) {
					holder.author.setText(info.getAttribute2());
					holder.author.setTypeface(playlistface);
					holder.author.setVisibility(info.getAttribute2().isEmpty() ? View.GONE : View.VISIBLE);
				}
				// Attribute1 becomes the duration text: an empty string if it is a URL, the raw
				// value if it starts with "Kes", and otherwise the result of
				// TimeUtil.getSecondsFormatted.
				if (holder.duration != null) {
					String dur;
					if (StringUtil.isURL(info.getAttribute1()))
						dur = "";
					else if (info.getAttribute1().startsWith("Kes"))
						dur = info.getAttribute1();
						else dur = TimeUtil.getSecondsFormatted(info.getAttribute1());

					holder.duration.setText(dur);
					holder.duration.setTypeface(playlistface);
					// The header always shows its duration view, even when the text is empty.
					if (dur != null && !dur.isEmpty() || layout == R.layout.grid_item_header)
						holder.duration.setVisibility(View.VISIBLE);
					else
						holder.duration.setVisibility(View.GONE);
				}
			}
			if (layout == R.layout.grid_item_feed) {
				if (holder.author != null) {
					holder.author.setText(info.getAttribute2());
					holder.author.setTypeface(playlistface);
				}
			}

			if (holder.desc != null) {
				String d = StringUtil.removeHtml(info.getDescription());
				// For YouTube or Videos sources, or items whose ID is "video", the description is
				// dropped unless it begins with the given prefix.
				if (name.equals("YouTube") || name.contains("Videos") || info.getID().equals("video")) {
					if (!d.startsWith("A tag for videos containing")) d = "";
				}
				// Posts allow 160 characters and other layouts 100. The cut moves forward to the
				// first space at or after the limit, or stays at the limit if no space follows.
				// For example, a 130-character video description with its first later space at
				// index 104 becomes its first 104 characters plus " ...". Feed descriptions are
				// never cut.
				int ind = layout == R.layout.grid_item_post ? 160 : 100;
				if (layout != R.layout.grid_item_feed) {
					if (d.length() > ind) {
						if (d.indexOf(" ", ind) > -1) ind = d.indexOf(" ", ind);
						d = d.substring(0, ind) + " ...";
					}
				}
				holder.desc.setText(d);
				holder.desc.setTypeface(playlistface);
				if (d.length() == 0) holder.desc.setVisibility(View.GONE);
				else holder.desc.setVisibility(View.VISIBLE);
			}

			// The transform filter returns the whole match, so each link is the scheme plus the
			// matched text, including its leading @ or #.
			if (layout == R.layout.grid_item_post && holder.desc != null) {
				Linkify.addLinks(holder.desc, mentionPattern, mentionScheme, null, filter);
				Linkify.addLinks(holder.desc, hashtagPattern, hashtagScheme, null, filter);
				Linkify.addLinks(holder.desc, urlPattern, urlScheme, null, filter);
				holder.desc.setMovementMethod(LinkMovementMethod.getInstance());
			}

			// Post rows use the item's link as their thumbnail, so the image is replaced before
			// loading.
			if (layout == R.layout.grid_item_post) {
				String im = info.getLink();
				if (im != null && im.length() > 0)
					info.setImage(im);
			}

			// Dirty items skip reloading. Otherwise the bitmap is cleared first, so a recycled row
			// does not show its previous thumbnail while the new one loads.
			if (holder.imgView != null) {
				if (!info.dirty) {
					holder.imgView.setImageBitmap(null);
					imageLoader.displayImage(info.getImage(), holder.imgView, options, this);
				}
			}

			if (holder.date != null) {
				// Other is treated as a count; for example, "1234567" becomes "1,234,567 views",
				// or "likes" when the code is vine. If parsing fails, the error is logged, views
				// stays empty, and the relative time from the date is shown instead.
				String count = info.getOther(); String views = "";
				try {
					if (count.equals("")) views = "";
					else
						views = new DecimalFormat("###,###,###,###,###").format(Long.parseLong(count)) + (info.getCode().equalsIgnoreCase("vine") ? " likes" : " views");
				} catch (Exception e) { Log.e("Adapter", e.toString()); }
				holder.date.setText(views.equals("") ? TimeUtil.getTimeInterval(info.getDate()) : views);
				holder.date.setTypeface(playlistface);
				if (info.getDate() != null) holder.date.setVisibility(View.VISIBLE);
			}


			// A status that is not a number hides the rating bar.
			if (holder.ratings != null) {
				if (!info.getStatus().isEmpty()) {
					try {
						holder.ratings.setRating(Float.parseFloat(info.getStatus()));
					}catch(Exception ex){
						holder.ratings.setVisibility(View.GONE);
					}
				}
				else
					holder.ratings.setVisibility(View.GONE);

				// Returning true consumes every touch, so the bar shows the rating but cannot
				// change it.
				holder.ratings.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					}
						// consume touches so the rating can't be changed
						return true;
					}
				});
			}

			if (holder.downloadProgressBar != null) {
				// A fixed max of 100 means downloadProgress is read as a percentage.
				holder.downloadProgressBar.setMax(100);
				holder.downloadProgressBar.setProgress((int) info.downloadProgress);

				if (info.dirty) {
					holder.downloadProgressBar.setVisibility(View.VISIBLE);
					if (holder.ratings != null)
						holder.ratings.setVisibility(View.GONE);
				} else if (holder.ratings != null && !info.getStatus().isEmpty()) {
					holder.ratings.setVisibility(View.VISIBLE);
				}
			}

			// A dirty item is marked as existing, and dirty is cleared whether or not it was set,
			// so the dirty branches above apply to one bind only.
			if (info.dirty) info.exists = true; info.dirty = false;

			// Returning false leaves the event unconsumed, so clicks still fire after the position
			// is recorded.
			holder.shareLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					setPosition(position);
					return false;
				}
			});

			if (holder.menu != null) {
				// The view is registered each time a row is bound, so openContextMenu below can
				// show the fragment's menu for it.
				context.registerForContextMenu(holder.menu);
				holder.menu.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						setPosition(position);
						return false;
					}
				});
				holder.menu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							setPosition(position);
							// Any failure to open the menu is swallowed.
							context.getActivity().openContextMenu(v);
						} catch (Exception ex) {};
					}
				});
			}

			if (holder.download != null) {
				context.registerForContextMenu(holder.download);
				holder.download.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						setPosition(position);
						return false;
					}
				});
				holder.download.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							setPosition(position);
							context.getActivity().openContextMenu(v);
						} catch (Exception e) {}
					}
				});
				// The download button is shown only for codes that TubeUtil says can be
				// downloaded; the exists check below may override this.
				if (!TubeUtil.canDownload(info.getCode()))
					holder.download.setVisibility(View.GONE);
				else
					holder.download.setVisibility(View.VISIBLE);
			}

			if (holder.play != null) {
				holder.play.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						setPosition(position);
						return false;
					}
				});
			}

			context.registerForContextMenu(holder.share);
			holder.share.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					setPosition(position);
					return false;
				}
			});
			holder.share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						setPosition(position);
						context.getActivity().openContextMenu(v);
					} catch (Exception ex) {};
				}
			});

			// Existing items show the extra icon and the play button and hide download; share
			// stays visible only for youtube codes.
			if (info.exists) {
				if (holder.icon2   != null) holder.icon2.setVisibility(View.VISIBLE);
				if (holder.download!= null) holder.download.setVisibility(View.GONE);
				if (holder.play    != null) holder.play.setVisibility(View.VISIBLE);
				if (holder.share   != null) {
					holder.share.setVisibility(View.GONE);
					if (info.getCode().equalsIgnoreCase("youtube"))
						holder.share.setVisibility(View.VISIBLE);
				}
			} else {
				// For items that do not exist, share appears only when the item cannot be
				// downloaded and is not an ad.
				if (holder.icon2   != null) holder.icon2.setVisibility(View.GONE);
				if (TubeUtil.canDownload(info.getCode()) && holder.download != null)
					holder.download.setVisibility(View.VISIBLE);
				if (holder.play    != null) holder.play.setVisibility(View.GONE);
				if (holder.share   != null) {
					holder.share.setVisibility(View.GONE);
					if (!TubeUtil.canDownload(info.getCode()) && !info.getCode().equals("ad"))
						holder.share.setVisibility(View.VISIBLE);
				}
			}

			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					setPosition(position);
					return false;
				}
			});

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A URL in Other replaces the item's link before the link is examined.
					if (StringUtil.isURL(info.getOther())) {
						info.setLink(info.getOther());
					}
					Log.d("TuvituGridFragment", info.getCode()+" - "+info.getLink());
					// feed links open a nested grid, everything else is played or opened
					if ((info.getLink().contains("feed") || info.getLink().contains("rss") || info.getLink().contains("xml")) && !info.getLink().contains("=rss")) {
						// Links containing feed, rss or xml, but not "=rss", open a nested grid.
						// The fragment id is a random number from 0 to 999, and the back-stack tag
						// is "#" plus the title.
						FragmentManager fm = context.getActivity().getSupportFragmentManager();
						String id = "" + (int) (Math.random()*1000);
						String tag = "#" + info.getTitle();
						((MainActivity) context.getActivity()).setTitle(info.getTitle());
						// The nested fragment reads Attribute1 as its type: "5" for links
						// containing gdata, otherwise "1".
						info.setAttribute1(info.getLink().contains("gdata") ? "5" : "1");
						// If a fragment with this tag is already on the back stack, it is popped
						// back to instead of adding a new one.
						if (!fm.popBackStackImmediate(tag, 0)) {
							fm.beginTransaction()
									.replace(R.id.content_frame, TuvituGridFragment.newInstance(id, info), tag)
									.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
									.addToBackStack(tag)
									.commit();
						}
					}
					else if (TubeUtil.canStream(info.getCode())) {
						// The flag is true when the item's ID is "YouTube" or "video".
						VideoUtil.play(context.getActivity(), info,
								info.getID().equals("YouTube") || info.getID().equals("video"));
					} else if (info.getLink().length() > 0) {
						// Ad clicks are logged to analytics and then opened with a plain view
						// intent.
						if (info.getCode().equals("ad")) {
							AnalyticsUtils.sendEvent(context.getActivity(), info.getCode(), "click", name);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
							context.getActivity().startActivity(i);
						} else if (StringUtil.isURL(info.getLink())) {
							AnalyticsUtils.sendEvent(context.getActivity(), info.getCode(), "web", name);
							Intent i = new Intent(context.getActivity(), WebActivity.class);
							i.putExtra("code", info.getCode());
							i.putExtra("title", info.getTitle());
							i.putExtra("url", info.getLink());
							// Request code 6 lets the activity tell this result apart in
							// onActivityResult.
							context.getActivity().startActivityForResult(i, 6);
						} else {
							// With no app for this Uri the tap only logs it.
							try {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
								context.getActivity().startActivityForResult(i, 6);
							} catch (ActivityNotFoundException e) {
								Log.e("Adapter", e.toString());
							}
						}
					}
				}
			});

			// Runs after every field above has been bound, so anything it sets is the final state
			// of the row.
			Utils.updateView(mResource, info, holder);
			selectedView = v;
			return v;
		}


	/**
	 * One holder is created per inflated view and stored as its tag, so findViewById runs only at
	 * inflation.
	 */
	public class ViewHolder {
		public TextView title, desc, date, author, duration;
		public ImageView imgView, icon2;
		public View download, play, share, menu;
		public View shareLayout;
		public RatingBar ratings;
		public ProgressBar downloadProgressBar;
    }

	/**
	 * These loader callbacks do nothing; the adapter passes itself to displayImage only to satisfy
	 * the listener parameter.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {}

	Linkify.TransformFilter filter = new Linkify.TransformFilter() {
		public final String transformUrl(final Matcher match, String url) {
			return match.group();
		}
	};

	/**
	 * Mentions and hashtags match letters, digits, underscores and hyphens after the @ or # sign.
	 */
	Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
	String mentionScheme = "http://www.twitter.com/";
	Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
	String hashtagScheme = "http://www.twitter.com/search/";
	Pattern urlPattern = Patterns.WEB_URL;
	/**
	 * This scheme is prefixed to every web URL matched in post descriptions.
	 */
	String urlScheme = "com.peldedex.android.video.http://";
}
