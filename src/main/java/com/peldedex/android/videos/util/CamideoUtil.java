/*
 * Runs a video search against a remote JSON API and maps each returned video to a Content item.
 * The query may carry a trailing &sort= option, which is split off and passed to the sources that
 * take a sort. The source number picks the site searched and which paging parameters are sent. Any
 * network or parsing error is logged and ends the search, and the items built so far are returned.
 */
package com.peldedex.android.videos.util;

import com.peldedex.android.videos.model.Content;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CamideoUtil {

    private static final Logger LOG = Logger.getLogger(CamideoUtil.class.getName());


    /**
     * Sources 2 and 3 use sort, page and size, source 4 uses sort and size, and sources 1, 5 and
     * any other number use none of them; an unknown number searches the same site as 1.
     */
    public static List<Content> getSearchResults(String queryIn,  int page, int size,  int source  ) {
        List<Content> list =  new ArrayList<Content>();
        try {
            
            String url = "";
            String sort = "";
            // For cats&sort=date, sort becomes date and the query becomes cats, cut at its first
            // &.
            if(queryIn.contains("&sort")){
                sort = queryIn.substring(queryIn.indexOf("&sort="));
                sort = StringUtil.replace(sort, "&sort=", "");
                queryIn = queryIn.substring(0, queryIn.indexOf("&"));
            }
            // Decoding first keeps already encoded input from being encoded twice: cat%20videos
            // and cat videos both become cat+videos.
            String query = URLEncoder.encode(URLDecoder.decode(queryIn, "UTF-8"), "UTF-8");
            switch(source){
                case(1):
                    url = "http://api.camideo.com/?key=YOUR_CAMIDEO_API_KEY&source=youtube&orderby=relevance&response=json&q=";
                    break;
                case(2):
                    url = "http://api.camideo.com/?key=YOUR_CAMIDEO_API_KEY&source=vimeo&sort="+sort+"&page=" +page+ "&per_page="+size+"&response=json&q=";
                    break;
                case(3):
                    url = "http://api.camideo.com/?key=YOUR_CAMIDEO_API_KEY&source=dailymotion&sort="+sort+"&page=" +page+ "&limit="+size+"&response=json&q=";
                    break;
                case(4):
                    url = "http://api.camideo.com/?key=YOUR_CAMIDEO_API_KEY&source=metacafe&orderby="+sort+"&max-results="+size+"&response=json&q=";
                    break;
                case(5):
                    url = "http://api.camideo.com/?key=YOUR_CAMIDEO_API_KEY&source=soundcloud&order=hotness&response=json&q=";
                    break;

                default :

                    url = "http://api.camideo.com/?key=YOUR_CAMIDEO_API_KEY&source=youtube&orderby=relevance&response=json&q=";
                    break;
            }

            // The API key is masked so it never reaches the log
            Log.debug("URL:"+StringUtil.replace(url, "YOUR_CAMIDEO_API_KEY", "***")+query);

            URLConnection connection = new URL(url+query).openConnection();

            StringBuilder builder = new StringBuilder();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which the JSON parser accepts.
                builder.append(line);
            }
            reader.close();

            String response = builder.toString();
            JSONObject json = new JSONObject(response);
            
            // Videos are read from the videos array inside the top-level object; a missing key
            // throws and ends the search with an empty list.
            JSONArray ja = json.getJSONObject("Camideo").getJSONArray("videos");
            for (int i = 0; i < ja.length(); i++) {
                // Each field read with getString is required, so a video lacking one throws out of
                // the loop and only the videos before it are kept.
                JSONObject jo = ja.getJSONObject(i);
                Content c = new Content();
                c.setID("video");
                c.setTitle(jo.getString("title"));
                // The embed code, not a page address, is stored as the link.
                c.setLink(jo.getString("embedCode"));
                c.setDescription(jo.getString("description"));
                c.setAttribute2(jo.getString("author"));
                c.setAttribute1(jo.getString("duration"));
                c.setOther(jo.getString("views"));
                try {
                    c.setDate(TimeUtil.parseDate(jo.getString("published")));
                }catch(Exception e){
                    // the date stays unset when it can't be parsed
                }
                c.setImage(jo.getString("thumbnail"));
                list.add(c);
            }
        } catch (Exception e) {
            LOG.warning("Something went wrong... " + e);
        }
        
        return list;
    }

}
