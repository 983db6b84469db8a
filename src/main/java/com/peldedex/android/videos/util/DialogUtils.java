/*
 * Recolors a dialog's title divider and title text by walking a fixed chain of child views down
 * from the window's decor view. From the first child of the decor view it takes three more first
 * children to reach the top panel. The top panel's third child is treated as the divider, and the
 * second child of its second child as the title. Any lookup or cast that does not fit this shape
 * is swallowed, so the dialog keeps its default look.
 */
package com.peldedex.android.videos.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldedex.android.videos.R;

public class DialogUtils {
    /**
     * @param context            Context of calling activity
     * @param dialog             Instance of AlertDialog
     * @param dialogTitleDivider Whether to recolor the title divider and title
     */
    public static void setDialogTitleDivider(
            Context context,
            Dialog dialog,
            boolean dialogTitleDivider) {
        // The catch at the end absorbs a ClassCastException from a view of another type, as well
        // as any other exception, so callers never see a failure from this method.
        try {
            if (dialogTitleDivider) {
                ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();

                if (root != null) {
                    FrameLayout rootFrame =
                            (FrameLayout) root.getChildAt(0);

                    if (rootFrame != null) {
                        FrameLayout parent =
                                (FrameLayout) rootFrame.getChildAt(0);

                        if (parent != null) {
                            LinearLayout alertParent =
                                    (LinearLayout) parent.getChildAt(0);

                            if (alertParent != null) {
                                LinearLayout alertTopPanel =
                                        (LinearLayout) alertParent.getChildAt(0);

                                if (alertTopPanel != null) {
                                    // Index 2 of the top panel is taken as the divider and gets
                                    // the dark color resource.
                                    View hr = alertTopPanel.getChildAt(2);
                                    if (hr != null) {
                                        hr.setBackgroundColor(context.getResources()
                                                .getColor(R.color
                                                        .common_googleplus_dark));

                                        // The title is recolored only when the divider was found,
                                        // since this lookup is nested inside the divider check.
                                        LinearLayout alertTitleParent =
                                                (LinearLayout) alertTopPanel.getChildAt(1);

                                        if (alertTitleParent != null) {
                                            View alertTitle =
                                                    alertTitleParent.getChildAt(1);

                                            // Only a TextView gets the title color; a view of any
                                            // other type is left unchanged.
                                            if (alertTitle != null &&
                                                    alertTitle instanceof TextView) {
                                                ((TextView) alertTitle).setTextColor(
                                                        context.getResources()
                                                                .getColor(R.
                                                                        color.ab_text)
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
