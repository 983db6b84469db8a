/*
 * Builds Content items from the records array nested under data in a JSON response, each tagged
 * with a fixed source code. The post id drives the stored filename, the category and the check for
 * an existing download. parse replaces the list on every call and rethrows JSON errors; with isAd
 * it may insert one ad at a random index and records an analytics event.
 */
package com.peldedex.android.videos.parser;

import android.content.Context;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.AdUtil;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.VideoUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VineJsonParser {
	private Context context;
	private String name;
	private ArrayList<Content> items;
	private int nextPage = 1;

	public VineJsonParser(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public ArrayList<Content> getItems() {
		return items;
	}

	public void parse(String json, boolean isAd, int version) throws Exception {
		items = new ArrayList<Content>();
		
		JSONObject parentObject = null;
		
		try {
			parentObject = new JSONObject(json);
			JSONArray jArray = parentObject.getJSONObject("data").getJSONArray("records");

			for (int i = 0; i < jArray.length(); i++) {
				Content item = new Content();
				JSONObject jObject = jArray.getJSONObject(i);

				item.setCode("vine");
				
				// The post id serves as contentId, as the filename with .mp4 appended, and as the
				// category; without it all three stay unset.
				if (jObject.has("postId")) {
					item.contentId = jObject.getString("postId");
					item.filename = item.contentId + ".mp4";
					item.setCategory(item.contentId);
				}
					
				if (jObject.has("videoUrl")) 
					item.setLink(jObject.getString("videoUrl"));
				
				if (jObject.has("shareUrl")) {
					item.setAttribute1(jObject.getString("shareUrl"));
				}

				// The post description is used as the item title.
				if (jObject.has("description"))
					item.setTitle(jObject.getString("description"));

				if (jObject.has("thumbnailUrl"))
					item.setImage(jObject.getString("thumbnailUrl"));
				
				if (jObject.has("created")) {
					item.setDate(TimeUtil.parseDate(jObject.getString("created")));
				}

				if (jObject.has("username"))
					item.setAttribute2(jObject.getString("username"));
				
				// Only the count inside likes is copied, into other.
				if (jObject.has("likes")) {
					JSONObject job = jObject.getJSONObject("likes");
					if(job.has("count")) 
						item.setOther(job.getString("count"));
				}
				
				// Stored-file lookup is keyed by the source code and contentId.
				item.exists = VideoUtil.exists(item.getCode(), item.contentId);
			
				items.add(item);
			}
		} catch (Exception e) {
			throw e;
		}
		
		// Ad errors are swallowed; the random index falls in 0..size-1, so an empty list gets the
		// ad at 0.
		if(isAd) {
			try {
				String ad = AdUtil.getVservAd(context, true);
				if(ad != null && !ad.equals("") && !ad.contains("No Ad"))
					items.add((int)(Math.random() * items.size()), AdUtil.parseContent(ad));

				AnalyticsUtils.sendEvent(context, "ad", "request", name);
			} catch(Exception e) {}
		}
	}

}
