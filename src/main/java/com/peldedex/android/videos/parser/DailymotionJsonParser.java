/*
 * Turns a JSON page whose top-level "list" array holds video objects into Content items, one per
 * entry, each tagged with the code "dailymotion". It can then insert one ad item at a random
 * position. JSON errors stop parse, but failures while fetching or inserting the ad are swallowed,
 * so the parsed videos are kept.
 */
package com.peldedex.android.videos.parser;

import android.content.Context;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.AdUtil;
import com.peldedex.android.videos.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a Dailymotion JSON page into Content items, one per entry of its "list" array, and can
 * put an ad among them.
 */
public class DailymotionJsonParser {

	/**
	 * Replaced by a new list at the start of every parse call, so it holds only the last page
	 * parsed; it is null until parse has run once.
	 */
	private ArrayList<Content> items;
	private int nextPage = 1;
	private Context context;
	private String name;
	
	public DailymotionJsonParser(Context context, String name){
		this.context = context;
		this.name = name;
	}

    public ArrayList<Content> getItems() {
        return items;
    }
	
    public void parse(String jsonString, boolean hasAd, int adPos) throws Exception {
	    items = new ArrayList<Content>();
	    Content item;
	    try {
	        JSONObject jObject = new JSONObject(jsonString);
	            JSONArray jArray = jObject.getJSONArray("list");
	            for (int i=0; i < jArray.length(); i++){
	            	item = new Content();
		            	jObject = jArray.getJSONObject(i);
		            	item.setCode("dailymotion");
		            	
		            	if (jObject.has("title")) {
		            		item.setTitle(jObject.getString("title"));
		            	}
		            	if (jObject.has("description")) {
		            		item.setDescription(jObject.getString("description"));
		            	}
		            	// org.json's has and getString treat "channel.name" as one literal key
		            	// containing a dot, not as a path into a nested "channel" object; the same
		            	// holds for "owner.username".
		            	if (jObject.has("channel.name")) {
		            		item.setCategory(jObject.getString("channel.name"));
		            	}
		            	if (jObject.has("embed_url")) {
		            		item.setLink(jObject.getString("embed_url"));
		            	}
		            	if (jObject.has("thumbnail_480_url")) {
		            		item.setImage(jObject.getString("thumbnail_480_url"));
		            	}
		            	if (jObject.has("created_time")) {
		            		// The value is read as text and turned into a long, which Date treats
		            		// as milliseconds since the epoch; a non-numeric value throws
		            		// NumberFormatException out of parse.
		            		item.setDate(new Date(Long.parseLong(jObject.getString("created_time"))));
		            	}
		            	if (jObject.has("owner.username")) {
		            		item.setAttribute2(jObject.getString("owner.username"));
		            	}
		            	if (jObject.has("views_total")){
		            		item.setOther(jObject.getString("views_total"));
		            	}
		            	if (jObject.has("duration")){
		            		item.setAttribute1(jObject.getString("duration"));
		            	}
	            	items.add(item);
	            }
	    }catch(Exception e){
	        throw e;
	    }
	    
	    if(hasAd){
	    	try {
	    		String html = AdUtil.getVservAd(context, true); //Get Vserv Ad    
	    		// The ad is inserted only when the returned HTML is non-null, non-empty and does
	    		// not contain "No Ad".
	    		if(html!=null && !html.equals("") && !html.contains("No Ad")){
	    			int itemSize = items.size();
	    			// Math.random() is below 1, so the index runs from 0 to itemSize-1: with 10
	    			// videos the ad lands somewhere in positions 0 to 9, never after the last one;
	    			// with 0 videos the index is 0.
	    			items.add((int) (Math.random()*itemSize), AdUtil.parseContent(html));
	    		}
	    		// Sent after each ad request that did not throw, whether or not an ad was actually
	    		// inserted.
	    		AnalyticsUtils.sendEvent(context, "ad", "request", name);
	    	} catch (Exception e) {}
	    }
    }
	
}
