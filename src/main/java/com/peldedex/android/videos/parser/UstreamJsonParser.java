/*
 * Builds Content items from a JSON object whose results array holds one entry per video, tagging
 * each with a fixed source code and copying only the keys present. parse replaces the list on
 * every call and rethrows any JSON error. When isAd is set, it may insert one ad item at a random
 * position and records an analytics event.
 */
package com.peldedex.android.videos.parser;

import android.content.Context;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.AdUtil;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.TimeUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UstreamJsonParser {
	private Context context;
	private String name;
	private ArrayList<Content> items;
	private int nextPage = 1;

	public UstreamJsonParser(Context context, String name) {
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
			JSONArray jArray = parentObject.getJSONArray("results");

			for (int i = 0; i < jArray.length(); i++) {
				Content item = new Content();
				JSONObject jObject = jArray.getJSONObject(i);

				item.setCode("ustream");
				
				if (jObject.has("title"))
					item.setTitle(jObject.getString("title"));

				if (jObject.has("description"))
					item.setDescription(jObject.getString("description"));

				if (jObject.has("category"))
					item.setCategory(jObject.getString("category"));
				
				// Link precedence: url, then mp4Url, then liveHttpUrl overrides both unless it is
				// empty or the literal text null.
				if (jObject.has("url"))
					item.setLink(jObject.getString("url"));

				if (jObject.has("mp4Url"))
					item.setLink(jObject.getString("mp4Url"));

				if (jObject.has("liveHttpUrl")) {
					String value = jObject.getString("liveHttpUrl");
					if (value != null && !value.isEmpty()
							&& !value.equalsIgnoreCase("null")) {
						item.setLink(value);
					}
				}

				if (jObject.has("imageUrl")) {					
					item.setImage(jObject.getJSONObject("imageUrl").getString("medium"));
				}

				if (jObject.has("createdAt")) {
					item.setDate(TimeUtil.parseDate(jObject.getString("createdAt")));
				}

				if (jObject.has("user")) {
					JSONObject jo = jObject.getJSONObject("user");
					if (jo.has("userName")) {
						item.setAttribute2(jo.getString("userName"));
					}
				}

				// A top-level userName overrides the one nested under user.
				if (jObject.has("userName"))
					item.setAttribute2(jObject.getString("userName"));
				
				
				if (jObject.has("totalViews")) 
					item.setOther(jObject.getString("totalViews"));
				
				if (jObject.has("duration")) 
					item.setAttribute1(jObject.getString("duration"));

				items.add(item);
			}
		} catch (Exception e) {
			throw e;
		}
		
		if(isAd) {
			// Ad failures are swallowed so the parsed list survives; the analytics event is
			// skipped if fetching the ad throws.
			try {
				String ad = AdUtil.getVservAd(context, true);
				// The index (int)(Math.random() * size) lies in 0..size-1, so with 3 items the ad
				// lands at 0, 1 or 2, and with an empty list at 0.
				if(ad != null && !ad.equals("") && !ad.contains("No Ad"))
					items.add((int)(Math.random() * items.size()), AdUtil.parseContent(ad));

				AnalyticsUtils.sendEvent(context, "ad", "request", name);
			} catch(Exception e) {}
		}
	}

}
