/*
 * Maps the rows of a database cursor onto cells of a staggered grid and handles taps on those
 * cells. getItem reads a row's columns into a Content object. newView inflates a cell layout and
 * caches its child views in a ViewHolder, and bindView fills those views and attaches click
 * handlers. The first row gets its own layout and view type. Tapping a cell, or its "more" view,
 * opens a pager fragment for that row. The menu area first records the row through setPosition, so
 * getSelectedItem can return it while the context menu is open.
 */
package com.peldedex.android.videos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.TuvituPagerFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.widget.StaggeredGridView;

public class HomeCursorAdapter extends CursorAdapter implements
        ImageLoadingListener {
    private ImageLoader imageLoader;
    private Fragment context;
    private DisplayImageOptions options;
    private Typeface playlistface;
    /**
     * Indexed by cursor position in newView, so it needs at least as many entries as the cursor
     * has rows.
     */
    private int[] layout_id;
    /**
     * Written by the menu click handler just before the context menu opens and read back by
     * getSelectedItem; it starts at 0.
     */
    private int selectedPosition;

    public void setPosition(int pos) {
        selectedPosition = pos;
    }

    /**
     * Moves the adapter's own cursor to the given position, so callers that go on reading the
     * cursor afterwards see that row. Builds a new Content on every call.
     */
    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);

        Content info = new Content();
        // The integer id becomes text by concatenation, so 7 becomes "7".
        info.setID("" + cursor.getInt(cursor.getColumnIndex("_id")));
        info.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        info.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        info.setLink(cursor.getString(cursor.getColumnIndex("link")));
        info.setImage(cursor.getString(cursor.getColumnIndex("image")));
        info.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        info.setOther(cursor.getString(cursor.getColumnIndex("other")));
        info.setAttribute1(cursor.getString(cursor
                .getColumnIndex("attribute1")));
        info.setAttribute2(cursor.getString(cursor
                .getColumnIndex("attribute2")));
        info.setDate(TimeUtil.parseDate(cursor.getString(cursor
                .getColumnIndex("date"))));
        return info;
    }

    /**
     * Returns the row whose menu was tapped most recently, or row 0 if none has been tapped yet.
     */
    public Object getSelectedItem() {
        return getItem(selectedPosition);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Row 0 is type 0 and every other row is type 1, which matches newView's layout choice. This
     * keeps the first row's distinct layout from being recycled for other rows.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        switch (position) {
            case 0:
                type = 0;
                break;
            default:
                type = 1;
                break;
        }
        return type;

    }

    @Override
    public void bindView(View v, Context ctx, Cursor cursor) {

        ViewHolder holder = (ViewHolder) v.getTag();
        // The cursor is already on this position, so the move inside getItem leaves the later
        // direct column reads on the same row.
        final Content info = (Content) getItem(cursor.getPosition());//Get info from current position

        String url = cursor.getString(cursor.getColumnIndex("image"));
        try {
            imageLoader.displayImage(url, holder.imageView, options, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.titleView.setText(info.getTitle());

        if (holder.descView != null) {
            holder.descView.setText(info.getDescription());
        }
        if (holder.author != null) {
            // For Content whose code is "safaricom", the secondary text is the description; for
            // everything else it is attribute2.
            String desc = null;
            if (info.getCode().equals("safaricom")) {
                desc = info.getDescription();
            } else {
                desc = info.getAttribute2();
            }
            holder.author.setText(desc);
            if (desc != null && !desc.isEmpty())
                holder.author.setVisibility(View.VISIBLE);
        }
        if (holder.duration != null) {
            String amount = null;

            // Prices are shown as they are, anything else is a duration in seconds
            if (info.getAttribute1().startsWith("Kes")) {
                amount = info.getAttribute1();
            } else {
                // For example, "Kes 50" is shown exactly as stored, while any other value is
                // passed to TimeUtil to be formatted as seconds.
                amount = TimeUtil.getSecondsFormatted(info.getAttribute1());
            }
            holder.duration.setText(amount);

        }

        // Captured as a final copy because the click handlers run later, after the cursor has
        // moved to other rows.
        final int pos = cursor.getPosition();

        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openFragment(pos);
            }
        });

        holder.menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position is stored first so that the context-menu handler can read the
                    // row through getSelectedItem.
                    setPosition(pos);
                    // The view is registered only for this one call and unregistered straight
                    // after the menu opens, so a long press on it does not open the menu.
                    context.registerForContextMenu(v);
                    context.getActivity().openContextMenu(v);
                    context.unregisterForContextMenu(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(pos);

            }
        });

        // The default span is 2. If attribute2 holds "1", the span becomes 1; if it holds text
        // such as "abc", parseInt throws and the span stays 2. This repeats the calculation in
        // newView so that a recycled view gets the span of its current row.
        StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
        lp.span = 2;
        try {
            lp.span = Integer.parseInt(cursor.getString(cursor
                    .getColumnIndex("attribute2")));
        } catch (Exception e) {
            // keep the default span when the column is not a number
        }
        v.setLayoutParams(lp);

    }

    /**
     * The layout is taken from layout_id by position, except that row 0 always uses
     * home_item_first.
     */
    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        int pos = cursor.getPosition();
        int layout = layout_id[pos];
        switch (pos) {
            case 0:
                layout = R.layout.home_item_first;
                break;
            default:
                break;

        }
        // Inflating with the parent but without attaching gives the row layout parameters suited
        // to that parent, which the span code below copies.
        LinearLayout singleRow = (LinearLayout) context.getActivity().getLayoutInflater().inflate(layout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) singleRow.findViewById(R.id.title);
        holder.titleView.setTypeface(playlistface);
        holder.descView = (TextView) singleRow.findViewById(R.id.description);
        holder.descView.setTypeface(playlistface);
        holder.duration = (TextView) singleRow.findViewById(R.id.count);
        holder.duration.setTypeface(playlistface);
        holder.author = (TextView) singleRow.findViewById(R.id.extra);
        holder.author.setTypeface(playlistface);
        holder.imageView = (ImageView) singleRow.findViewById(R.id.icon);
        // The holder is stored on the view so that bindView can fetch the cached children without
        // calling findViewById again.
        singleRow.setTag(holder);

        holder.menuLayout = singleRow.findViewById(R.id.menuLayout);
        holder.moreView = (TextView) singleRow.findViewById(R.id.menuView);
        holder.moreView.setTypeface(playlistface);

        StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(singleRow.getLayoutParams());
        lp.span = 2;
        try {
            lp.span = Integer.parseInt(cursor.getString(cursor
                    .getColumnIndex("attribute2")));
        } catch (Exception e) {
            // keep the default span when the column is not a number
        }
        singleRow.setLayoutParams(lp);

        return singleRow;
    }

    /**
     * Marks "pager_list" as the selected tag on MainActivity. It then tries to pop the back stack
     * back to an existing "pager_list" entry; flag 0 leaves that entry on top. Only when no such
     * entry exists does it replace main_content with a new pager fragment, keyed by "-" plus the
     * item id (id 7 gives "-7"), and push that fragment onto the back stack under the same name.
     */
    public void openFragment(int pos) {
        Content item = (Content) getItem(pos);
        FragmentManager fm = context.getActivity().getSupportFragmentManager();
        String pagerList = "-" + item.getID();
        String pagerTitle = "pager_list";
        int popFlag = 0;
        ((MainActivity) context.getActivity())
                .setSelectedTag(pagerTitle);
        if (!fm.popBackStackImmediate(pagerTitle, popFlag)) {
            fm.beginTransaction().replace(
                    R.id.main_content,
                    TuvituPagerFragment.newInstance(pagerList, item),
                    pagerTitle)
                    .setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(pagerTitle).commit();
        }
    }

    /**
     * The adapter passes itself to ImageLoader as the listener, and every callback leaves the
     * image view as ImageLoader sets it.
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
     * Caches the cell's child views. descView, author and duration are null-checked in bindView,
     * but the other fields are used directly.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView duration;
        public TextView author;
        public ImageView imageView;
        public TextView descView;

        public View menuLayout;
        public TextView moreView;
    }

    /**
     * CursorAdapter starts with no context and no cursor, so getItem and bindView depend on a
     * cursor being set before the grid asks for items.
     */
    protected HomeCursorAdapter() {
        super(null, null);
    }

}
