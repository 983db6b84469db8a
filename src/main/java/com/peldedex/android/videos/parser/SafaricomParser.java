/*
 * Turns an XML pull stream into a list of Content records. It collects field values into local
 * variables and flushes them into a record whenever a record tag equal to name is reported. The
 * class field feed remembers the latest record tag seen, and field elements are read only while it
 * holds one of the known record tags; several fields are chosen by that tag. getFilename probes
 * the download directory so each record knows whether its media is already stored. parse clears
 * and refills the list that getItems returns, and closes the XmlParser through close in a finally
 * block.
 */
package com.peldedex.android.videos.parser;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.CustomInputStream;
import com.peldedex.android.videos.util.Log;
import com.peldedex.android.videos.util.ResultParser;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.XmlParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SafaricomParser implements ResultParser {
	/**
	 * Record tag that marks the boundary between items; it also decides whether the trailing
	 * record is kept and whether items get the code tag.
	 */
	private String name;
	/**
	 * Maximum number of items to collect; -1 means no limit.
	 */
	private int size;
	private ArrayList<Content> items;
	/**
	 * Most recent record tag seen in the stream; parse resets it to empty so tags from an earlier
	 * parse do not carry over.
	 */
	private String feed;
	/**
	 * Parser for the parse in progress; close nulls it once released.
	 */
	XmlParser xml;

	File outputDir;
	
	public SafaricomParser(String name, int size) {
		this.name = name;
		this.size = size;
		this.items = new ArrayList<Content>();
		feed = "";
		
		// Directory that is probed for already stored media files.
		outputDir = new File(Utils.DIR);
	}
	
	@Override
	public ArrayList<Content> getItems() {
		return items;
	}
	
	@Override
	public void parse(CustomInputStream is) throws IOException, Exception {		
	    try{
	    	xml = new XmlParser(is);
	    	String id = "";
	    	String contentId = "";
	    	String pcode = "";
	    	String pid = "";
	    	String contentType = "";
	    	String title = "";
	    	String description = "";
	    	String other = "";
	    	String attribute1 = "";
	    	String attribute2 = "";
	    	String status = "";
	    	int promoted = 0;
	    	String link = "";
	    	String category = "";
	    	String image = "";
	    	Date date = null;
	    	boolean exists = false;
	    	
	    	// Returns each Item in the XML feed
	    	items.clear();
	    	feed = "";
		    // Ends at end of stream (parse returning 0) or once size items are held; with size 10
		    // the loop exits right after the tenth add.
		    while(xml.parse() != 0 &&
		    			(items.size() < size || size == -1)) {
		        String elementName = xml.getName();
		        
		        // A record tag switches the current record type; when it equals name, the values
		        // gathered since the previous such tag are flushed, so the very first occurrence
		        // flushes an empty record that the content check below drops.
		        if(elementName.equals("item") || elementName.equals("category") || elementName.equals("content") || elementName.equals("comment") || elementName.equals("parent") || elementName.equals("children") || elementName.equals("categoryItem") || elementName.equals("getdownloadURLResp") || elementName.equals("getCellStatusResp") || elementName.equals("markInfoResp") || elementName.equals("saveCommentResp")) {
		        	this.feed = elementName;
		        	
		            if(feed.equals(name)) {
		            	Content item = new Content();
		            	item.setID(id);
		            	item.setTitle(title);
		            	item.setDescription(description);
		            	item.setLink(link);
		            	item.setOther(other);
						item.setImage(image);
		            	item.setCategory(category);
		            	item.setDate(date);
		            	item.setAttribute1(attribute1);
		            	item.setAttribute2(attribute2);
		            	item.setStatus(status);
		            	item.contentId = contentId;
		            	item.productId = pid;
		            	item.provisionCode = pcode;
		            	item.contentType = contentType;
		            	item.exists = exists;
		            	
		            	// Category records are left without the code tag; every other record kind
		            	// gets it.
		            	if(!feed.equals("category"))
		            		item.setCode("safaricom");
		            	
		            	// A record is kept only if it has a title, description or image.
		            	if(title.length() > 0 || description.length() > 0 || image.length() > 0)
		            		items.add(item);
		            	
		            	id = "";
		            	contentId = "";
		            	pid = "";
		            	pcode = "";
		            	contentType = "";
		            	title = "";
		            	description = "";
		            	other = "";
		            	promoted = 0;
		            	link = "";
		            	category = "";
		            	attribute1 = "";
		            	attribute2 = "";
		            	status = "";
		            	date = null;
		            	exists = false;
		            }
		            
		        }
		        
		        // Field elements count only after a record tag has been seen in this parse; before
		        // that feed is empty and they are ignored.
		        if(feed.equals("item") || feed.equals("category") || feed.equals("content") || feed.equals("comment") || feed.equals("categoryItem") || feed.equals("parent") || feed.equals("children") || feed.equals("getdownloadURLResp") || feed.equals("getCellStatusResp") || feed.equals("markInfoResp") || feed.equals("saveCommentResp")) {
		            if(elementName.equalsIgnoreCase("id") || elementName.equalsIgnoreCase("categoryID") || elementName.equalsIgnoreCase("commentID")) {
		            	id = xml.getText();
		            }
		            
		            // Content and result codes double as the link, and exists becomes true if a
		            // matching file is already stored; it then stays true until the record is
		            // flushed.
		            if(elementName.equalsIgnoreCase("contentCode") || elementName.equalsIgnoreCase("operResultCode")) {
		            	contentId = xml.getText();
		            	link = contentId;
		            	String filename = getFilename(outputDir, link);
		                File file = new File(outputDir, filename);
		                if(file.exists()) {
		                	exists = true;
		                }	
		            }
		            
		            if(elementName.equalsIgnoreCase("provisionCode")) {
		            	pcode = xml.getText();
		            }
		            
		            if(elementName.equalsIgnoreCase("productId")) {
		            	pid = xml.getText();
		            }
		            
		            if(elementName.equalsIgnoreCase("contentType")) {
		            	contentType = xml.getText();
		            }
		            
		            // The download URL is also copied into title so a response carrying only a URL
		            // passes the content check.
		            if(elementName.equalsIgnoreCase("downloadURL")) {
		            	link = xml.getText();
		            	title = link;
		            }
		            
		            // The title source depends on the record type, e.g. categoryName only inside
		            // category records and operDesc for the four response kinds.
		            if(elementName.equalsIgnoreCase("title") ||
		            		(feed.equalsIgnoreCase("category") && elementName.equalsIgnoreCase("categoryName")) ||
		            		(feed.equalsIgnoreCase("categoryItem") && elementName.equalsIgnoreCase("contentName")) ||
		            		(feed.equalsIgnoreCase("content") && elementName.equalsIgnoreCase("contentName")) ||
		            		(feed.equalsIgnoreCase("comment") && elementName.equalsIgnoreCase("nickName")) ||
		            		((feed.equalsIgnoreCase("getCellStatusResp") || feed.equalsIgnoreCase("markInfoResp") || feed.equalsIgnoreCase("saveCommentResp") || feed.equalsIgnoreCase("getdownloadURLResp")) && elementName.equalsIgnoreCase("operDesc"))) {
		            	title = xml.getText();
		            	
		            	String filename = getFilename(outputDir, title);
		                File file = new File(outputDir, filename);
		                if(file.exists()) {
		                	exists = true;
		                }
		            }
		            
		            if(elementName.equals("de") ||
		            		elementName.equals("description") ||
		            		elementName.equals("contentDesc") ||
		            		elementName.equals("comments")) {
		            	description = StringUtil.decodeEntities(xml.getText());
		            	
		            	try {
		            		if(description.indexOf("img") > -1 && description.indexOf("src=") > -1) {
		            			image = description.substring(description.indexOf("src=", description.indexOf("img"))+5, description.length());
			            		image = image.substring(0, image.indexOf(" ")>0?image.indexOf(" ")-1:image.length());
			            		image = image.substring(0, image.indexOf("\"")>0?image.indexOf("\""):image.length());

			            		if(image.startsWith("//"))
			            			image = "http:" + image;
		            		}
		            	} catch(Exception e) {
		            		e.printStackTrace();
		            	}
		            }
		            
		            // Links are read only when records are item tags; exists is assigned directly
		            // here, so a link with no stored file clears an earlier true.
		            if(name.equals("item") && elementName.equals("link")) {
		            	link = StringUtil.removeCDATA(xml.getText());
		            	
		            	String filename = getFilename(outputDir, link);
		            	
		                File file = new File(outputDir, filename);
		                exists = file.exists();
		            }
		            if(elementName.equals("content:encoded") || elementName.equals("c:d"))
		            	description = xml.getText();
		                         
		           // When the element text is empty, the attribute value is used instead, keeping
		           // what follows the last = with quotes removed, e.g. count='5' becomes 5.
		           if(elementName.equals("other") || elementName.equals("commentTime")) {
		        	   other = xml.getText();
		        	   
		        	   if(other.equals("")) {
		        		   try {
			        		   other = xml.getAttributeValue(elementName);			        		
			        		   if(other.lastIndexOf("=") > -1) {
			        			   other = other.substring(other.lastIndexOf("=")+1,other.length());
			        			   other = StringUtil.replace(other, "\"", "");			        			   
			        			   other = StringUtil.replace(other, "'", "");
			        		   }
		        		   }catch(Exception e) {}
		        	   }
		           }
		           
		           if(elementName.equals("attribute1") || 
		        		   elementName.equals("a1") ||
		        		   elementName.equals("defaultCashPrice")) {		   
		        	   String text = xml.getText();
		        	   // Price values get the prefix only when non-empty; a zero price in either
		        	   // form blanks attribute1 entirely.
		        	   attribute1 = (elementName.equals("defaultCashPrice") && text != null && text.length() > 0 ? "Kes" : "") + text;
		        	   
		        	   if(text.equals("0.0") || text.equals("0")) {
		        		   attribute1 = "";
		        	   }
		           }
		           
		           if(!elementName.equals("attribute2") && 
		        		   !elementName.equals("a2") &&
		        		   elementName.equals("contentProviderName")) {
		           }
		                       
		           if(elementName.equals("avgMark")) {
		        	   status = xml.getText();
		           }
		           
		           if(elementName.equals("image") || elementName.equals("iconPath")) {
		        	   image = xml.getText();
		        	   if(image.startsWith("//"))
		        		   image = "http:" + image;
		           }
		           
		           if(elementName.equals("date") || elementName.equals("da") || elementName.equals("created_at") || elementName.equals("pubDate") || elementName.equals("dc:date") || elementName.equals("published")) {
		        	   String text = xml.getText();
		        	   
		        	   // The first date in a record wins; a parse failure is logged and leaves
		        	   // date null, so a later date element is still tried.
		        	   if(date == null) {
			        	   try {
			        		   date = TimeUtil.parseDate(text);
			        	   } catch(Exception e) {
			        		   Log.error(e.toString(), e);
			        	   }
		        	   }
		           }
		            
	
		        }	        
		    }
		    
			// Add the last Item to the List
			Content obj = new Content(
					id,
	            	title,
	            	description,
	            	other,
	            	promoted,
	            	attribute1,
	            	attribute2,
	            	link,
	            	category,
	            	image,
	            	date
			);
			// Builds the record still open when the stream ended, since no closing record tag
			// triggers its flush.
			obj.setStatus(status);
			obj.contentId = contentId;
			obj.productId = pid;
			obj.provisionCode = pcode;
			obj.contentType = contentType;
			obj.exists = exists;
			
			if(!name.equals("category"))
            	obj.setCode("safaricom");
			
			// The trailing record is kept only when name is one of the record tags and it has some
			// content.
			if((name.equals("item") || name.equals("category") || name.equals("content") || name.equals("comment") || name.equals("categoryItem") || name.equals("parent") || name.equals("children") || name.equals("getdownloadURLResp") || name.equals("getCellStatusResp") || name.equals("markInfoResp") || name.equals("saveCommentResp")) && (title.length() > 0 || description.length() > 0 || image.length() > 0))
				items.add(obj);
			
	    } finally {
	    	close();
	    }
	}
	
	@Override
	public void close() throws IOException {
		// Nulling xml makes a second close a no-op.
		if(xml != null) {
			xml.close();
			xml = null;
		}
	}
	
	/**
	 * A URL maps to its last path segment and a plain id to id.mp4; the later probes append .dcf
	 * and .3gp to the whole id, and if none of them exists the .mp3 name is returned unchecked,
	 * e.g. abc gives abc.mp3.
	 */
	public static String getFilename(File outputDir, String videoId) {
		String filename;
		if (StringUtil.isURL(videoId)) {
			filename = videoId.substring(videoId.lastIndexOf("/")+1);
		} else {
			filename = videoId + ".mp4";
		}
		
		File file = new File(outputDir, filename);
		if(file.exists())
			return filename;
		
		filename = videoId + ".dcf";
		file = new File(outputDir, filename);
		if(file.exists())
			return filename;
		
		filename = videoId + ".3gp";
		file = new File(outputDir, filename);
		if(file.exists())
			return filename;
		
		filename = videoId + ".mp3";
		return filename;
    }
}
