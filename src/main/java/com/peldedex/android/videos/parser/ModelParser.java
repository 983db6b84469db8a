/*
 * Pulls records out of an XML stream into Content items, one per occurrence of the element named
 * by name. Elements are walked in order while a set of local variables collects the current
 * record's fields. When the next name element arrives, those fields are stored and reset; the last
 * record, which has no following element, is stored after the loop. The feed field tracks which
 * kind of element the current one sits under and so decides which block reads it. The author and
 * media:group blocks hand feed back to name once a key element is read. The loop stops once
 * maxCount items are held, unless maxCount is -1, and the XmlParser is closed in finally even when
 * parsing throws.
 */
package com.peldedex.android.videos.parser;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.CustomInputStream;
import com.peldedex.android.videos.util.Log;
import com.peldedex.android.videos.util.ResultParser;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TimeUtil;
import com.peldedex.android.videos.util.XmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ModelParser implements ResultParser
{
	/**
	 * The record element name. It also switches rules below: "status" reads description from
	 * "text", "item" enables link and category, and "entry" sets the youtube code and changes the
	 * thumbnail rules.
	 */
	private String name;
	/**
	 * Holds the most recent record-level element name, or name after a sub-block hands control
	 * back; it is cleared at the start of each parse.
	 */
	private String feed;
    XmlParser xml;
    /**
     * Item cap checked by the loop. -1 means no limit, and 0 makes the loop exit at once, so
     * nothing is stored.
     */
    private int size;
    private ArrayList<Content> items;

    public ModelParser(String name, int maxCount)
    {
        this.name = name;
        size = maxCount;
        items = new ArrayList<Content>();
        feed = "";
    }

	@Override
	public ArrayList<Content> getItems() {
        return items;
    }

    @Override
    public void parse(CustomInputStream is) throws IOException, Exception
    {
        try
        {
	    	String id = "";
	        String title = "";
	        String description = "";
	        String other = "";
	        int promoted = 0;
	        String image = "";
	        String thumb = "";
	        String category = "";
	        String link = "";
	        Date date = null;
	        String attribute1 = "";
	        String attribute2 = "";
        
	        // A new XmlParser wraps each stream, and close releases it when parse ends.
	        xml = new XmlParser(is);
            // Cleared so that a reused parser holds only the items of this stream, and starts
            // outside any record.
            items.clear();
            feed = "";
            // The cap is checked before each element, so once items.size() reaches size the
            // remaining elements are not read.
            while (xml.parse() != 0 && (items.size() < size || size == -1))
	        {
	            String elementName = xml.getName();
	            // Each listed element switches feed, but only one equal to name stores a record.
	            // The first name element stores an all-empty record, which the emptiness check
	            // below drops.
	            if ((elementName.equals("item")) || (elementName.equals("entry")) || (elementName.equals("status")) || (elementName.equals("content")) || (elementName.equals("user")) || (elementName.equals("company")) || (elementName.equals("finance")) || (elementName.equals("SECURITY")) || (elementName.equals("SearchLyricResult")) || (elementName.equals("GetLyricResult")) || (elementName.equals("forecast_conditions")) || (elementName.equals("current_conditions")) || (elementName.equals("author")) || (elementName.equals("media:group"))) {
	                feed = elementName;
	                // a new record starts: store the values collected for the previous one
	                if (elementName.equals(name)) {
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
	                	// feed was just set to elementName, which equals name here, so this holds
	                	// only when name is "entry".
	                	if (feed.equalsIgnoreCase("entry")) {
	                		item.setCode("youtube");
	                	}
	                		

	                    // Records with no title, description or image are dropped, here and for
	                    // the final record after the loop.
	                    if ((title.length() > 0) || (description.length() > 0) || (image.length() > 0)) {
	                        items.add(item);
	                    }
	                    id = "";
	                    title = "";
	                    description = "";
	                    other = "";
	                    promoted = 0;
	                    image = "";
	                    thumb = "";
	                    link = "";
	                    category = "";
		                attribute1 = "";
		                attribute2 = "";
		                date = null;
	                }
	            }
	            // General field block. "user", "author" and "media:group" are not listed, so
	            // elements under them are read only by the blocks further down.
	            if ((feed.equals("item")) || (feed.equals("entry")) || (feed.equals("status")) || (feed.equals("content")) || (feed.equals("company")) || (feed.equals("finance")) || (feed.equals("SECURITY")) || (feed.equals("SearchLyricResult")) || (feed.equals("GetLyricResult")) || (feed.equals("forecast_conditions")) || (feed.equals("current_conditions")) || (feed.equals("current_conditions")))

	            {
	                if (elementName.equalsIgnoreCase("id")) {
	                    id = xml.getText();
	                }
	                // Any element whose name contains "title" in any case matches, such as
	                // "media:title", and a later match overwrites an earlier one.
	                if ((elementName.toLowerCase().indexOf("title") > -1) || (elementName.toLowerCase().equals("ti"))) {
	                    title = StringUtil.removeHtml(StringUtil.decodeEntities(xml.getText()));
	                }
	                // When name is "status", only "text" fills the description; otherwise names
	                // containing "description", plus "definition", "de" and "yt:description", do.
	                if (this.name.equals("status") ? elementName.equals("text") : (elementName.indexOf("description") > -1) || (elementName.equalsIgnoreCase("definition")) || (elementName.equals("de")) || (elementName.equals("yt:description"))) {
	                    description = StringUtil.decodeEntities(xml.getText());
	                    try
	                    {
	                        // take the first embedded image of the description as the item image
	                        if ((description.indexOf("img") > -1) && (description.indexOf("src=") > -1)) {
	                            image = description.substring(description.indexOf("src=", description.indexOf("img")) + 5, description.length());
	                            image = image.substring(0, image.indexOf(" ") > 0 ? image.indexOf(" ") - 1 : image.length());
	                            image = image.substring(0, image.indexOf("\"") > 0 ? image.indexOf("\"") : image.length());
	                            if (image.startsWith("//"))
	                                image = "http:" + image;
	                        }
	                    }
	                    catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	                if ((name.equals("item")) && (elementName.equals("link"))) {
	                    link = StringUtil.removeCDATA(xml.getText());
	                }

	                // Overwrites the description with the raw text, without entity decoding and
	                // without taking an image from it.
	                if ((elementName.equals("content:encoded")) || (elementName.equals("c:d")))
	                    description = xml.getText();
	                if (((name.equals("item")) && (elementName.equals("category"))) || (elementName.equals("media:category")))
	                    category = xml.getText();
	                // When the element has no text, the value comes from its attribute text: the
	                // part after the last "=", with quotes stripped. For `favoriteCount='3'
	                // viewCount='120'` this gives `120`.
	                if ((elementName.equals("other")) || (elementName.equals("price")) || (elementName.equals("pr")) || (elementName.equals("yt:statistics")))
	                {
	                    other = xml.getText();
	                    if (other.equals("")) {
	                    	try{
			                    other = xml.getAttributeValue(elementName);
			                    if (other.lastIndexOf("=") > -1) {
			                    	other = other.substring(other.lastIndexOf("=") + 1, other.length());
			                    	other = StringUtil.replace(other, "\"", "");
			                    	other = StringUtil.replace(other, "'", "");
			                    }
	                    	} catch(Exception e){
	                    	}
	                    }
	                    if (elementName.equals("yt:statistics")) {
	                    	// Normalizes the number through Long.parseLong. A non-numeric value
	                    	// throws NumberFormatException, which leaves parse after close has
	                    	// run.
	                    	other = String.valueOf(Long.parseLong(other));
	                    }
	                }

	                if (elementName.equals("yt:playlistId")) {
	                    String playlistId = xml.getText();
	                }

	                if (elementName.equals("yt:season")) {
	                    String value = xml.getText();
	                }
	                if (elementName.equals("gd:feedLink"))
	                {
	                    other = xml.getText();
	                    if (other.equals("")) {
	                    	try{
			                    other = xml.getAttributeValue(elementName);
			                    if (other.indexOf("href=") > -1) {
			                    	other = other.substring(other.indexOf("href=") + 6, other.length());
			                    	if (other.indexOf("'") > -1) {
			                    		other = other.substring(0, other.indexOf("'"));
			                    		other = StringUtil.replace(other, "'", "");
			                    	}
			                    	if (other.indexOf("\"") > -1) {
			                    		other = other.substring(0, other.indexOf("\""));
			                    		other = StringUtil.replace(other, "\"", "");
			                    	}
			                    }
	                    	} catch(Exception e){
	                    	}
	                    }
	                }
	                if ((elementName.equals("attribute1")) || (elementName.equals("a1")))
	                    attribute1 = xml.getText();
	                if ((elementName.equals("attribute2")) || (elementName.equals("a2")))
	                    attribute2 = xml.getText();
	                if (elementName.equals("image")) {
	                	image = xml.getText();
	                	if (image.startsWith("//"))
	                		image = "http:" + image;
	                }
	                // When name is "entry", media:thumbnail is read only in the media:group block;
	                // media:content is read here for every name.
	                if (((!name.equals("entry")) && (elementName.equals("media:thumbnail"))) || (elementName.equals("media:content")))
	                {
	                    thumb = xml.getAttributeValue(elementName);
	                    try {
	                        // Attribute text holding height='90' or height='49' is skipped, so the
	                        // earlier image is kept.
	                        if ((thumb.indexOf("height='90'") == -1) && (thumb.indexOf("height='49'") == -1) && ((thumb.indexOf("url=") > -1) || (thumb.indexOf("src=") > -1))) {
	                            if (thumb.indexOf("\"") > 0) {
	                            	int indexOf;
	                                if (thumb.indexOf("url=") > -1)
	                                	indexOf = thumb.indexOf("url=");
	                                else
	                                	indexOf = thumb.indexOf("src=");
	                                indexOf += 5;
	                                thumb = thumb.substring(indexOf);
	                                if (thumb.indexOf("\"") > 0)
	                                    thumb = thumb.substring(0, thumb.indexOf("\""));
	                            }
	                            else if (thumb.indexOf("'") > -1) {
	                            	int indexOf;
	                            	if (thumb.indexOf("url=") > -1)
	                            		indexOf = thumb.indexOf("url=");
	                            	else
	                            		indexOf = thumb.indexOf("src=");
	                            	indexOf += 5;
	                            	thumb = thumb.substring(indexOf);
	                            	thumb = thumb.substring(0, thumb.indexOf("'"));
	                            }
	                            else {
	                            	// With no quotes, the first four characters are dropped, which
	                            	// turns text starting with `url=` into its bare value.
	                            	thumb = thumb.substring(4);
	                            }
	                            image = thumb;
	                        }
	                    }
	                    catch (Exception e) {
	                        Log.error(e.toString() + " - " + thumb, e);
	                    }
	                }
	                if (!name.equals("entry") && elementName.equals("enclosure")) {
	                	thumb = xml.getAttributeValue(elementName);
	                	if (thumb.indexOf("url=") > -1) {
	                		if (thumb.indexOf("\"") > -1) {
	                			thumb = thumb.substring(thumb.indexOf("url=") + 5);
	                			thumb = thumb.substring(0, thumb.indexOf("\""));
	                		} else {
	                			thumb = thumb.substring(4);
	                		}
	                	}
	                	// The image is set even when the attribute text has no "url=", in which
	                	// case it keeps the whole raw attribute text.
	                	image = thumb;
	                }
	                if (elementName.equals("artist")) {
	                    description = xml.getText();
	                }
	                
	                if (elementName.equals("slug")) {
	                    link = xml.getText();
	                }
	                if (elementName.equals("source")) {
	                	description += "\n" + xml.getText();
	                }
	                if (elementName.equals("georss:point")) {
	                	String cordinates = xml.getText();
	                	// Appends the point with spaces turned into commas: "45.1 7.6" adds
	                	// "|45.1,7.6" to the link.
	                	link += "|" + StringUtil.replace(cordinates, " ", ",");
	                }
	                if (elementName.equals("location")) {
	                }
	                if (elementName.equals("landline")) {
	                	description += "\n" + xml.getText();
	                }
	                if (elementName.equals("address")) {
	                	description += "\n" + xml.getText();
	                }
	                if (elementName.equals("district")) {
	                	description += "\n" + xml.getText();
	                }
	                if (elementName.equals("province")) {
	                }
	                if ((elementName.equals("longitude")) || (elementName.equals("lo"))) {
	                	String longitude = xml.getText();
	                	// Latitude adds "|lat" and longitude adds ",lon". With slug "x", then
	                	// latitude 45.1, then longitude 7.6, the link becomes "x|45.1,7.6", so the
	                	// result depends on element order.
	                	link += "," + longitude;
	                }
	                if ((elementName.equals("latitude")) || (elementName.equals("la"))) {
	                	String latitude = xml.getText();
	                	link += "|" + latitude;
	                }
	                if ((elementName.equals("date")) || (elementName.equals("da")) || (elementName.equals("created_at")) || (elementName.equals("pubDate")) || (elementName.equals("dc:date")) || (elementName.equals("published")))
	                {
	                    String dateString = xml.getText();
	                    // Only the first date that parses is kept for a record; a failed parse is
	                    // logged and leaves date null, so a later date element can still fill it.
	                    if (date == null)
	                    	try{
		                    	date = TimeUtil.parseDate(dateString);
	                    	} catch (Exception e){
		    					Log.error(e.toString(), e);
	                    	}
	                }
	            }

	            // Under "user", the general block is skipped and only these elements are read.
	            if (feed.equals("user")) {
	                if (elementName.equals("screen_name")) {
	                    String username = xml.getText();
	                    // A title already collected is moved into the description before the
	                    // screen name becomes the title.
	                    if (!title.equals("")) description = title;

	                    title = username;
	                }
	                if (elementName.equals("description")) {
	                    String descr = xml.getText();
	                }
	                if (elementName.equals("profile_image_url")) {
	                    String userimage = xml.getText();
	                    if (thumb.endsWith("")) {
	                        thumb = userimage;
	                    }
	                }
	            }
	            // The author's name fills attribute2. Reading name or yt:userId sets feed back to
	            // name, so the record's following elements reach the general block again.
	            if (feed.equals("author")) {
	                if (elementName.equals("name")) {
	                    attribute2 = xml.getText();
	                    feed = name;
	                }
	                if (elementName.equals("yt:userId")) {
	                    String username = xml.getText();
	                    feed = name;
	                }
	            }

	            if (feed.equals("media:group")) {
	                if (elementName.equals("media:title"))
	                {
	                    // A media:title shorter than two characters ends the group and hands feed
	                    // back to name.
	                    if (xml.getText().length() < 2) {
	                        feed = name;
	                    }
	                }
	                if (elementName.equals("media:description")) {
	                    description = xml.getText();
	                }
	                if (elementName.equals("media:credit")) {
	                }
	                if (elementName.equals("media:thumbnail")) {
	                    thumb = xml.getAttributeValue(elementName);
	                    // Uses the same height and quote rules as the thumbnail block above, but
	                    // only inside a media:group.
	                    if ((thumb.indexOf("height='90'") == -1) && (thumb.indexOf("height='49'") == -1) && ((thumb.indexOf("url=") > -1) || (thumb.indexOf("src=") > -1))) {
	                        if (thumb.indexOf("\"") > -1) {
	                        	int indexOf;
	                            if (thumb.indexOf("url=") > -1)
	                            	indexOf = thumb.indexOf("url=");
	                            else
	                            	indexOf = thumb.indexOf("src=");
	                            indexOf += 5;
	                            thumb = thumb.substring(indexOf);
	                            thumb = thumb.substring(0, thumb.indexOf("\""));
	                        }
	                        else if (thumb.indexOf("'") > -1) {
	                        	int indexOf;
	                        	if (thumb.indexOf("url=") > -1)
	                        		indexOf = thumb.indexOf("url=");
	                        	else
	                        		indexOf = thumb.indexOf("src=");
	                        	indexOf += 5;
	                        	thumb = thumb.substring(indexOf);
	                        	thumb = thumb.substring(0, thumb.indexOf("'"));
	                        }
	                        else {
	                        	thumb = thumb.substring(4);
	                        }
	                        image = thumb;
	                    }
	                }

	                if (elementName.equals("yt:duration")) {
	                    attribute1 = xml.getText();
	                    // An empty duration falls back to the value after the last "=" in the
	                    // attribute text, without quotes: `seconds='212'` gives `212`.
	                    if (attribute1.equals("")) {
	                    	try{
			                    attribute1 = xml.getAttributeValue(elementName);
			                    if (attribute1.lastIndexOf("=") > -1) {
			                    	attribute1 = attribute1.substring(attribute1.lastIndexOf("=") + 1, attribute1.length());
			                    	attribute1 = StringUtil.replace(attribute1, "\"", "");
			                    	attribute1 = StringUtil.replace(attribute1, "'", "");
			                    }
	                    	} catch(Exception e){
	                    	}
	                    }
	                }
	                // The video id becomes the link, id is set to "video", any collected "other"
	                // value is cleared, and feed returns to name.
	                if (elementName.equals("yt:videoid")) {
	                    id = "video";
	                    link = xml.getText();
	                    other = "";
	                    feed = name;
	                }
	                else if (elementName.equals("yt:audioTracks")) {
	                	xml.getText();
	                	feed = name;
	                }
	            }
	            
	            // feed equals "media" only when name is "media" and one of the sub-blocks above
	            // has handed feed back to name.
	            if (feed.equals("media")) {
	                if (elementName.equals("link")) {
	                    image = xml.getText();
	                }
	                if (elementName.equals("thumb")) {
	                	thumb = xml.getText();
	                }
	            }
	        }
            // the last record has no following start tag, so it is stored here
            Content content = new Content(id, title, description, other, promoted, attribute1, attribute2, link, category, image, date);
            // When name is "entry", the final record gets the same code that is given to the
            // records stored inside the loop.
            if (name.equalsIgnoreCase("entry")) {
            	content.setCode("youtube");
            }
            
            // The final record is kept only for these names and only when it has a title,
            // description or image.
            if (((name.equals("item")) || (name.equals("entry")) || (name.equals("status")) || (name.equals("content")) || (name.equals("company")) || (name.equals("ConceptInfo")))&& (title.length() > 0 || description.length() > 0 || image.length() > 0)) {
            	items.add(content);
            }
        } finally {
            // Runs on success and on any exception, so the XmlParser is always released before
            // parse returns or throws.
            close();
        }
    }

    @Override
    public void close() throws IOException {
        // Setting xml to null makes a second close call do nothing.
        if (xml != null) {
            xml.close();
            xml = null;
        }
    }

}
