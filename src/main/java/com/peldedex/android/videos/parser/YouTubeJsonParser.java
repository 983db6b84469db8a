/*
 * Builds Content items from JSON video listings in one of two layouts chosen by version: 3 reads
 * an items array with id, contentDetails, statistics and snippet objects, and 2 reads feed.entry
 * with $t-wrapped values. Each item is tagged youtube and checked for a stored download by its
 * video id, which is held in the link. Paging tokens from a version 3 response are kept for the
 * next request. Any other version adds no items, though an ad may still be inserted.
 */
package com.peldedex.android.videos.parser;

import android.content.Context;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.AdUtil;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.LogUtils;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.VideoUtil;

import java.util.ArrayList;

import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeJsonParser {
	private Context context;
	private String name;
	private ArrayList<Content> items;
	private String nextPageToken;
	/**
	 * Only overwritten when a response carries one, so it keeps the value from an earlier page
	 * otherwise.
	 */
	private String prevPageToken;

	public YouTubeJsonParser(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public ArrayList<Content> getItems() {
		return items;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

	public void parse(String json, boolean isAd, int version) throws Exception {
		items = new ArrayList<Content>();

		JSONObject parentObject = null;

		if(version == 3) {
			try {
				parentObject = new JSONObject(json);
				JSONArray jArray = parentObject.getJSONArray("items");
				
				// The next page token is cleared on every parse, so a response without one (the last
				// page) ends paging.
				nextPageToken = parentObject.has("nextPageToken") ? parentObject.getString("nextPageToken") : null;
				
				if(parentObject.has("prevPageToken"))
					prevPageToken = parentObject.getString("prevPageToken");
				
				LogUtils.LOGD("YouTubeJsonParser", nextPageToken + " - " + prevPageToken);
				
				for (int i = 0; i < jArray.length(); i++) {
					Content item = new Content();
					JSONObject jObject = jArray.getJSONObject(i);
	
					item.setCode("youtube");
					
					// Search results wrap the id in an object with videoId; otherwise id is a
					// plain string, and the getJSONObject failure falls back to reading it as one.
					if (jObject.has("id")) {
						try {
							JSONObject job = jObject.getJSONObject("id");
							if(job.has("videoId"))
								item.setLink(job.getString("videoId"));
						} catch(Exception e) {
							item.setLink(jObject.getString("id"));
						}
					}
					
					if(jObject.has("contentDetails")) {
						JSONObject job = jObject.getJSONObject("contentDetails");
						// ISO 8601 durations become whole seconds, e.g. PT4M13S gives 253.
						if(job.has("duration")) {
							PeriodFormatter formatter = ISOPeriodFormat.standard();
							Period p =  formatter.parsePeriod(job.getString("duration"));
							Seconds s = p.toStandardSeconds();
							item.setAttribute1(""+s.getSeconds()); 
						}
					}
					
					if(jObject.has("statistics")) {
						JSONObject job = jObject.getJSONObject("statistics");
						if(job.has("viewCount")) {
							item.setOther(job.getString("viewCount"));
						}
					}
					if (jObject.has("snippet")) {
						// From here jObject refers to the snippet, so the following reads look
						// inside it.
						jObject = jObject.getJSONObject("snippet");
						if (jObject.has("title"))
							item.setTitle(jObject.getString("title"));
						
						// An unparseable date leaves the item undated instead of failing the whole
						// parse.
						if(jObject.has("publishedAt")) {
							try {
								item.setDate(TimeUtil.parseDate(jObject.getString("publishedAt")));
							} catch(Exception e) {
								// Dont set the date
							}							
						}

						if (jObject.has("channelTitle"))
							item.setAttribute2(jObject.getString("channelTitle"));

						if (jObject.has("category"))
							item.setCategory(jObject.getString("category"));
	
						if (jObject.has("description"))
							item.setDescription(jObject.getString("description"));

						if (jObject.has("thumbnails")) {
							JSONObject job = jObject.getJSONObject("thumbnails");
							if (job.has("high")) {
								item.setImage(job.getJSONObject("high").getString("url"));
							}
						}

						// View counts and durations inside the snippet override the ones read at
						// item level above.
						if(jObject.has("statistics")) {
							JSONObject job = jObject.getJSONObject("statistics");
							if(job.has("viewCount")) {
								item.setOther(job.getString("viewCount"));
							}
							if(job.has("duration")) {
								item.setAttribute1(job.getString("duration"));
							}
						}
					}
	
					// Stored-file lookup uses the video id held in the link.
					item.exists = VideoUtil.exists(item.getCode(),
							item.getLink());
					items.add(item);
				}
			} catch (Exception e) {
				throw e;
			}
		}

		if(version == 2) {
			try {
				parentObject = new JSONObject(json);
				JSONArray jArray = parentObject.getJSONObject("feed").getJSONArray("entry");
				
				for (int i = 0; i < jArray.length(); i++) {
					Content item = new Content();
					JSONObject jObject = jArray.getJSONObject(i);
	
					item.setCode("youtube");
					
					if (jObject.has("id")) {
						JSONObject job = jObject.getJSONObject("id");
						if (job.has("$t")) {
							String id = job.getString("$t");
							// Keeps what follows video:, e.g. an id ending in :video:abc123
							// becomes abc123.
							if (id.contains("video:")) {
								id = id.substring(id.indexOf("video:") + 6);
								}
							
							item.setLink(id);
						}
					}
	
					if (jObject.has("title")) {
						JSONObject job = jObject.getJSONObject("title");
						if (job.has("$t"))
							item.setTitle(job.getString("$t"));
					}
					
					if (jObject.has("published")) {
						JSONObject job = jObject.getJSONObject("published");
						if (job.has("$t"))
							item.setDate(TimeUtil.parseDate(job.getString("$t")));
					}
	
					if (jObject.has("author")) {
						JSONArray jar = jObject.getJSONArray("author");
						// With several authors, the last name read wins.
						for(int j=0; j<jar.length(); ++j) {
							JSONObject job = jar.getJSONObject(j); 
							if (job.has("name")) {
								JSONObject job2 = job.getJSONObject("name");
								if(job2.has("$t"))
									item.setAttribute2(job2.getString("$t"));
							}
						}
					}

					if (jObject.has("media$group")) {
						JSONObject job = jObject.getJSONObject("media$group");
						if (job.has("media$description")) {
							JSONObject job2 = job.getJSONObject("media$description");
							if (job2.has("$t"))
								item.setDescription(job2.getString("$t"));
						}
						
						if (job.has("media$thumbnail")) {
							JSONArray jar = job.getJSONArray("media$thumbnail");
							// Only the thumbnail named hqdefault is used; if none matches, the
							// image stays unset.
							for(int j=0; j<jar.length(); ++j) {
								JSONObject job2 = jar.getJSONObject(j); 
								if (job2.has("yt$name")) {
									if(job2.getString("yt$name").equals("hqdefault")) {
										item.setImage(job2.getString("url"));
									}
								}
							}
						}
						
						if (job.has("yt$duration")) {
							JSONObject job2 = job.getJSONObject("yt$duration");
							if (job2.has("seconds"))
								item.setAttribute1(job2.getString("seconds"));
						}
					}
					
					if (jObject.has("yt$statistics")) {
						JSONObject job = jObject.getJSONObject("yt$statistics");
						if (job.has("viewCount"))
							item.setOther(job.getString("viewCount"));
					}
	
					item.exists = VideoUtil.exists(item.getCode(),
							item.getLink());
					items.add(item);
				}
			} catch (Exception e) {
				throw e;
			}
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
