/*
 * Walks every stored recommendation feed, fetches only the newest entry of each, and posts a
 * notification when that entry's title differs from the title last saved in the row's description.
 * onHandleIntent runs lookForRecommendations on the IntentService worker thread. That method picks
 * a parser from the URL, fetches through HttpUtil, and on a change calls initNotification and then
 * updateNotification. Those two share the notification and notificationManager fields, so
 * initNotification must run first. The new title is written back to the row so the same entry is
 * not announced on the next run.
 */
package com.peldedex.android.videos.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.parser.SafaricomParser;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.HttpUtil;
import com.peldedex.android.videos.util.ResultParser;
import com.peldedex.android.videos.util.StringUtil;

import java.util.ArrayList;

public class ScheduleService extends IntentService {

	MyDatabase db; 
	private NotificationManager notificationManager;
	private Notification notification;

	
	public ScheduleService() {
		super("ScheduleService");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		lookForRecommendations();
		
	}
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	  }
	
	
	
	public void lookForRecommendations() {
		
		// Opened afresh on every run and closed only after the loop, so each row is read and
		// updated through this one handle.
		db = new MyDatabase(this, "recommendations").open();

			Cursor c = db.fetchAllItems();

			for(int i=0; i < c.getCount(); i++) {
				
				c.moveToPosition(i);

				Content item = MyDatabase.getItem(c);
				
				String url = item.getLink();
				
				ResultParser parser = null;
				
				// URLs containing "196" but not "safaricom" go to SafaricomParser, and every other
				// URL goes to ModelParser.
				if(url.contains("196") && !url.contains("safaricom")) {
					
					String nodeLabel = url.contains("query.action") ? "content" : "categoryItem";
					parser = new SafaricomParser(nodeLabel, 1);
					
					if (url.contains("pageSize="))
					{
						Uri sourceUri = Uri.parse(url);
						String pageSize = sourceUri.getQueryParameter("pageSize");
						// Rewrites the page size so the request asks for one entry, e.g.
						// "...&pageSize=20&..." becomes "...&pageSize=1&...".
						url = StringUtil.replace(url,"pageSize=" + pageSize, "pageSize=1");
					}
					
				} else {
					// Feeds whose URL has "gdata" but not "rss" are parsed by "entry" nodes, and
					// all others by "item" nodes.
					String nodeLabel = url.contains("gdata") && !url.contains("rss") ? "entry" : "item";
					parser = new ModelParser(nodeLabel, 1);
				}
				
				// A failure for one feed is only logged, and the loop goes on to the next row.
				try {
					new HttpUtil(this).doGet(url, parser);
					
					ArrayList<Content> items = parser.getItems();
					
					if (items != null && items.size() > 0) {
						
						Content con = items.get(0);
						
						// The description column holds the last announced title, so equal titles
						// mean nothing new.
						if (!con.getTitle().equals(item.getDescription())) {
							Intent intent = new Intent(this, MainActivity.class);
							// The item title goes after the scheme; ContainerActivity strips that
							// prefix to get the title back.
							intent.setData(Uri.parse("com.peldedex.android.videos.recommendations://" + item.getTitle()));
						    initNotification(this, intent); 
						    
						    // The fixed id makes each new notification replace the previous one,
						    // so if two feeds change in one run, only the last shows.
						    updateNotification(notification, notificationManager, 10909090, "Video of The Day", con.getTitle());
						    
						    item.setDescription(con.getTitle());
						    
							// Persisting the new title here is what stops the same entry from
							// being announced again on the next run.
							db.updateItem(item);
							
							AnalyticsUtils.sendEvent(this, "videos", "recommend", con.getTitle());
						}
					}
				} catch (Exception e) {
					Log.e("ScheduleService", e.toString());
				} finally {
					try {
						// Runs whether or not the fetch succeeded, so each parser is closed once
						// per row.
						parser.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}

			c.close();
			db.close();
	}
	
	
	/**
	 * Builds an auto-cancelling notification with the custom layout and a PendingIntent for the
	 * given intent, and stores it in the fields that updateNotification is later passed.
	 */
	public void initNotification(Context context, Intent intent) {
	      String ns = Context.NOTIFICATION_SERVICE;
	      notification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
	      notification.flags |= Notification.FLAG_AUTO_CANCEL;
	      notification.contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
	      notification.contentView.setImageViewResource(R.id.video_links_proglogo, R.drawable.ic_launcher);
	      notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
	      notificationManager = (NotificationManager) context.getSystemService(ns);
	    }
	
	
	/**
	 * Fills the title and message views of the custom layout, then posts or replaces the
	 * notification under the given id.
	 */
	public void updateNotification(Notification notification, NotificationManager notificationManager, int id, String title, String message) {
	      notification.contentView.setTextViewText(R.id.video_links_name, title);
	      notification.contentView.setTextViewText(R.id.video_links_description, message);
	      notificationManager.notify(id, notification);
	}

}
