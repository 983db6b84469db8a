/*
 * Handles two DownloadManager broadcasts. On a completed download it queries all successful
 * downloads through ContentDownloadManager.INSTANCE, finds each one's row in the "downloadings"
 * table by title, deletes that row and adds the item to "downloaded" unless a row with that title
 * is already there. Each table is opened and closed again for every download, and an error in one
 * download is printed and the loop goes on. A click on the download notification opens the system
 * downloads screen.
 */
package com.peldedex.android.videos.receivers;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.NotificationUtil;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both checks are independent ifs that compare the action without regard to case.
		if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			DownloadManager.Query q = new DownloadManager.Query();
			// Only finished downloads are moved; every such download is processed on each broadcast.
			q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
			Cursor cursor = null;
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationUtil.initNotification(context);
			try {
				cursor = ContentDownloadManager.INSTANCE.query(q);
				while (cursor.moveToNext()) {
					long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));					
					Content content = null;
					
					// Move the finished entry out of the "downloadings" table
					try {
						// The row in downloadings is found by title, the title the download was
						// queued under.
						MyDatabase db = new MyDatabase(context, "downloadings").open();
						Cursor c = db.fetchItem("title", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
						
						// No row means the download has no entry here, for example one moved on an
						// earlier broadcast, so content stays null and the copy below is skipped.
						if(c.getCount() > 0) {
							c.moveToPosition(0);
							content = MyDatabase.getItem(c);
							content.downloadId = downloadId;
						}
						c.close();
						if(content != null) db.deleteItem(content.getTitle());
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// A separate try, so the copy still runs when the delete above threw after
					// content was read.
					try {
						if(content != null) {
							MyDatabase db = new MyDatabase(context, "downloaded").open();
							// Prevents a second row for the same title in downloaded.
							if(!db.hasItem(content.getTitle())) {
								db.createItem(content);
							}
							db.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// cursor is still null if the query itself threw.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			Intent mView = new Intent();
			mView.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
			// NEW_TASK is needed because a receiver's context is not an Activity.
			mView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mView);
		}
	}
}
