/*
 * Builds a custom download-progress notification and refreshes it. initNotification returns a
 * notification with a custom layout showing the launcher icon, which opens the system downloads
 * screen when tapped. updateDownloadNotification then sets the progress bar, title, subtitle and
 * percentage text, and posts it under the given id. Reusing the same notification object and id
 * across calls replaces the posted entry instead of adding a new one.
 */
package com.peldedex.android.videos.util;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.peldedex.android.videos.R;

public class NotificationUtil {
    public static Notification initNotification(Context context) {
        Intent notificationIntent = new Intent(
                DownloadManager.ACTION_VIEW_DOWNLOADS
        );

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                0
        );

        Notification notification = new Notification(
                R.drawable.ic_launcher,
                "",
                System.currentTimeMillis()
        );

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The custom layout must contain the image, progress bar, title, subtitle and percentage
        // views that the update method addresses by id.
        notification.contentView = new RemoteViews(
                context.getPackageName(),
                R.layout.download_notification_item
        );

        notification.contentView.setImageViewResource(
                R.id.downloadNotificationImage,
                R.drawable.ic_launcher
        );

        notification.contentIntent = contentIntent;

        return notification;
    }

    /**
     * position is a percentage on a 0 to 100 scale, with -1 also accepted. The progress bar is set
     * from it before any branch runs.
     */
    public static void updateDownloadNotification(
            Notification noti,
            NotificationManager notm,
            int id,
            String contentTitle,
            int position,
            String text) {

        noti.contentView.setProgressBar(
                R.id.downloadNotificationProgressBar,
                100,
                position,
                false
        );

        // For -1 and 100 the percentage label is cleared. For any other position it shows the
        // number with a percent sign, for example 42 gives "42%".
        if (position == -1) {
            noti.contentView.setTextViewText(
                    R.id.downloadNotificationTitle,
                    contentTitle
            );

            noti.contentView.setTextViewText(
                    R.id.downloadNotificationSubTitle,
                    text
            );

            noti.contentView.setTextViewText(
                    R.id.downloadNotificationProgressPercentage,
                    ""
            );
            notm.notify(id, noti);
        } else if (position == 100) {
            noti.contentView.setTextViewText(
                    R.id.downloadNotificationTitle,
                    contentTitle
            );

            noti.contentView.setTextViewText(
                    R.id.downloadNotificationSubTitle,
                    text
            );

            noti.contentView.setTextViewText(
                    R.id.downloadNotificationProgressPercentage,
                    ""
            );
            notm.notify(id, noti);
        } else {
            noti.contentView.setTextViewText(
                    R.id.downloadNotificationTitle,
                    contentTitle
            );

            noti.contentView.setTextViewText(
                    R.id.downloadNotificationSubTitle,
                    text
            );

            noti.contentView.setTextViewText(
                    R.id.downloadNotificationProgressPercentage,
                    position + "%"
            );
            notm.notify(id, noti);
        }
    }
}
