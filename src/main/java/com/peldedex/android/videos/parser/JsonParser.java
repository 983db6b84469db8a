/*
 * Turns a JSON document whose "videos" array holds video objects into Content items tagged with
 * the code "shimbamobile". Link and image URLs are built from relative paths found under each
 * video's "media" object. Items pile up in one list created by the constructor, so calling parse
 * twice appends the second document's videos after the first. Malformed JSON or a missing "videos"
 * array throws from parse, while a bad "published" date is ignored.
 */
package com.peldedex.android.videos.parser;

import android.util.Log;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.TimeUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Created once in the constructor and never cleared, so it grows with each parse call on the
	 * same instance.
	 */
	private ArrayList<Content> items;
	
	public JsonParser(){
		items = new ArrayList<Content>();
	}

    public ArrayList<Content> getItems() {
        return items;
    }

    public void parse(String jsonString) throws Exception {
	    Content item;
	    try {
	        JSONObject jObject = new JSONObject(jsonString);
			        	JSONArray jArray = jObject.getJSONArray("videos");
			            for (int i=0; i < jArray.length(); i++){
			            	item = new Content();
				            	jObject = jArray.getJSONObject(i);
				            	item.setCode("shimbamobile");
				            	
				            	if (jObject.has("id")) {
				            		// The id is stored twice: in the public contentId field and as
				            		// the item's category.
				            		item.contentId = jObject.getString("id");
				            		item.setCategory(item.contentId);
				            	}
				            	if (jObject.has("title")) {
				            		item.setTitle(jObject.getString("title"));
				            	}
				            	if (jObject.has("published")) {
				            		try{
				            			// If the date cannot be parsed, the exception is dropped
				            			// and the date is left unset; the item is still added.
				            			item.setDate(TimeUtil.parseDate(jObject.getString("published")));
				            		}catch(Exception e){}
				            	}
				            	
				            	if (jObject.has("authors")){
				            		JSONArray ja = jObject.getJSONArray("authors");
				            		if(ja.length()!=0){
				            		}
				            	}
				            	if (jObject.has("media")) {
				            		JSONObject job = jObject.getJSONObject("media");
				            		if(job.has("description")){
				            			JSONObject jobj = job.getJSONObject("description");
				            			if(jobj.has("text")){
				            				item.setDescription(jobj.getString("text"));
				            			}
				            		}
				            		if(job.has("content")){
				            			// Only the first entry of "content" is read; it supplies
				            			// both the link and the duration, and any further entries
				            			// are not read.
				            			JSONArray ja = job.getJSONArray("content");
				            			if(ja.length()!=0){
				            				JSONObject jo = ja.getJSONObject(0);
				            				if(jo.has("url")){
				            					String path = jo.getString("url");
				            					// The path is given one leading slash before the
				            					// fixed host prefix is added, so "clips/a.mp4" and
				            					// "/clips/a.mp4" yield the same link.
				            					if(!path.startsWith("/")){
				            						path = "/" + path;
				            					}
				            					item.setLink("http://videos.example" + path);
				            				}
				            				if(jo.has("duration")){
				            					item.setAttribute1(jo.getString("duration"));
				            				}
				            			}
				            		}
				            		if(job.has("thumbnail")){
				            			JSONArray ja = job.getJSONArray("thumbnail");
				            			Log.w("JsonParser", "Json.." + ja.toString());
				            			// Every thumbnail entry that has a "url" overwrites the
				            			// image. With entries small.jpg and then big.jpg, the item
				            			// ends with big.jpg, so the last one wins.
				            			for(int j=0; j < ja.length(); j++){
					            			JSONObject jo = ja.getJSONObject(j);
					            			if(jo.has("url")){
					            				String path = jo.getString("url");
					            				if(!path.startsWith("/")){
					            					path = "/" + path;
				            					}
					            				item.setImage("http://videos.example" + path);
					            				Log.w("JsonParser", "Image.." + item.getImage());
					            			}
				            			}
				            		}
				            	}
				            	if (jObject.has("statistics")) {
				            		JSONObject jobj = jObject.getJSONObject("statistics");
				            		if(jobj.has("viewCount")){
				            			// The view count is kept as a string; org.json's getString
				            			// returns the text form when the JSON value is a number.
				            			item.setOther(jobj.getString("viewCount"));
				            		}
				            	}
			            	
				            items.add(item);
			            }
	    }catch(Exception e){
	        throw e;
	    }
    }
	
}
