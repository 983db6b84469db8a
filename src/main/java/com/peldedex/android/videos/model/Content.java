/*
 * Holds one feed or database entry: it extends Model with a category, an "other" marker and two
 * free attributes, plus public fields for download progress and playback state. String fields
 * start empty rather than null, so callers such as the pager's getOther().equals("local") need no
 * null check unless a setter stores null.
 */
package com.peldedex.android.videos.model;

import java.util.Date;

public class Content extends Model{
	private String category="";
	private String other="";
	private String attribute1 = "";
	private String attribute2 = "";
	private String size = "";
	private String status = "";
	public String mp4;
	public String filename = null;
	public String contentId = "";
	public String productId  ="";
	public String provisionCode = "";
	public String contentType = "";
	public long   downloadId =-1;
	public float  downloadProgress=0.0f;
	public float  downloadProgressOld=0.0f;
	public boolean exists = false;
	public int    downloadStatus=-1;
	public boolean isPlaying = false;
	public boolean isPaused  = false;
	public boolean dirty = false;
	public boolean played;
	/**
	 * Leaves mp4 null and every other field at its declared default.
	 */
	public Content(){
		 
	}
	
	private int promoted;
	
	public Content (String id, String name, String description, String other, int promoted, 
			String attribute1, String attribute2, String link, String category, String thumbnail, Date date) {
		super(id, name, description, link, date, thumbnail);
		this.other = other;
		this.attribute1 = attribute1;
		this.attribute2 = attribute2;
		this.promoted = promoted;
		this.category = category;
		// The video address is the link with ".mp4" appended; for example, ".../v" becomes
		// ".../v.mp4", and a null link gives "null.mp4".
		this.mp4 = link + ".mp4";
	}
	
	public String getOther() {
		return other;
	}
	
	public void setOther(String other){
		this.other = other;
	}
	
	public String getAttribute1() {
		return attribute1;
	}
	
	public void setAttribute1(String attribute1){
		this.attribute1 = attribute1;
	}
	
	public String getAttribute2(){
		return attribute2;
	}
	
	public void setAttribute2(String attribute2){
		this.attribute2= attribute2;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
