/*
 * Fetches one HTML ad from a remote ad server and turns it into a Content item that can be listed
 * with other content. getVservAd sends one request carrying app and device identifiers, converts
 * single quotes to double quotes, and cuts the reply down to a link tag followed by an image tag.
 * It returns an empty string on any failure, or when the reply lacks an image or a link.
 * parseContent reads the link target, image URL and plain text from such markup and tags the item
 * with code ad and a random label.
 */
package com.peldedex.android.videos.util;

import android.content.Context;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdUtil {

    
    /**
     * Labels that parseContent picks from at random for an ad's attribute2.
     */
    public static final String[] TITLES = {"Promoted ","Promotion", "Sponsor", "Sponsored", "Special", "Offer!", "Free!"};
    private static final String ADSERV_URL = "https://rq.vserv.mobi/getad.php";
    
    /**
     * isFull selects GET instead of POST as the request method; the parameter string is written to
     * the output stream in both cases.
     */
    public static  String getVservAd(Context context, boolean isFull ) {
        
        String html = "";
        try {
            
            String vservAdzone =  context.getString(R.string.default_ad_spot);
            String vservAdsource = "com.peldedex.android.videos";
            URL aURLObj;


            HttpURLConnection vservConnection = null;

            StringBuffer vservParams = new StringBuffer();

            vservParams.append("adspot").append("=").append(URLEncoder.encode(vservAdzone)).append("&");
            vservParams.append("source").append("=").append(URLEncoder.encode(vservAdsource)).append("&");
            vservParams.append("app").append("=").append(URLEncoder.encode("1", "UTF-8")).append("&");
            vservParams.append("aid").append("=").append(Android.getAndroidId(context)).append("&");
            vservParams.append("uuid").append("=").append(Android.getDeviceId(context)).append("&");
            vservParams.append("im").append("=").append(Android.getDeviceId(context)).append("&");
            vservParams.append("mn").append("=").append(URLEncoder.encode("TubeVideos", "UTF-8")).append("&");
            vservParams.append("vs3").append("=").append(URLEncoder.encode("1", "UTF-8")).append("&");
            vservParams.append("partnerid").append("=").append(URLEncoder.encode("1", "UTF-8")).append("&");
            vservParams.append("tm").append("=").append(URLEncoder.encode("false", "UTF-8")).append("&");
            vservParams.append("ml").append("=").append(URLEncoder.encode("xhtml", "UTF-8"));


            aURLObj = new URL(ADSERV_URL);
            vservConnection = (HttpURLConnection) aURLObj.openConnection();
            vservConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            vservConnection.setRequestMethod(isFull ? "GET":"POST");
            // The length is the byte count of the body string in the default charset.
            vservConnection.setRequestProperty("Content-Length",
                    Integer.toString(vservParams.toString().getBytes().length));
            vservConnection.setRequestProperty("Content-Language", "en-US");
            // A context value saved in preferences under ad_id is echoed back as a request header
            // when it is not blank.
            String vservContext = PreferencesUtils.getString(context, R.string.ad_id, null);
            if (vservContext != null && !vservContext.trim().equals("")) {
                vservConnection.setRequestProperty("X-VSERV-CONTEXT", vservContext);
            }
            vservConnection.setConnectTimeout(5000); // 5 seconds
            vservConnection.setReadTimeout(7000); // 7 seconds
            vservConnection.setUseCaches(false);
            vservConnection.setDoInput(true);
            vservConnection.setDoOutput(true);
            DataOutputStream vservWr = new DataOutputStream(vservConnection.getOutputStream());
            vservWr.writeBytes(vservParams.toString());
            vservWr.flush();
            vservWr.close();


            BufferedReader vservAdRB = new BufferedReader(new InputStreamReader(
                    vservConnection.getInputStream()));
            StringBuilder vservDestStr = new StringBuilder();
            String vservInputLine = null;
            while ((vservInputLine = vservAdRB.readLine()) != null) {
                // Reply lines are rejoined with CRLF, because readLine strips line endings.
                vservDestStr.append(vservInputLine).append("\r\n");
            }
            vservAdRB.close();
            html = vservDestStr.toString();
            // Single quotes become double quotes, so that the tag extraction below and
            // parseContent, which both search for double-quoted attributes, see one quoting style.
            html = StringUtil.replace(html, "'", "\"");


            if (vservConnection.getHeaderField("X-VSERV-CONTEXT") != null) {
                String cid = vservConnection.getHeaderField("X-VSERV-CONTEXT");
                // For example, a header value of [{"!=":"bannerid:123"}] reduces to 123 and adds
                // <cid value="123"/> to the HTML; a value that still holds a bracket, brace or
                // quote after stripping is dropped.
                cid = StringUtil.replace(cid, "[{\"!=\":\"bannerid:", "");
                cid = StringUtil.replace(cid, "\"}]","");

                if (!cid.contains("[") && !cid.contains("{") && !cid.contains("\"")) {
                    html += "<cid value=\""+cid +"\"/>";
                }
            }






            // Keeps only the last <a href= tag and the last <img src= tag, each up to the next />,
            // removes backslashes, and closes the anchor, which gives link-then-image markup.
            if(html != null && html.contains("<img") && html.contains("href")){
                // When no /> follows the tag, indexOf gives -1 and the end index becomes 1, so
                // substring throws and the catch returns an empty string.
                String imgSrc = html.substring(html.lastIndexOf("<img src="), (html.indexOf("/>", html.lastIndexOf("<img src="))+2));
                String ahref = html.substring(html.lastIndexOf("<a href="), (html.indexOf("/>", html.lastIndexOf("<a href="))+2));
                html = StringUtil.replace(ahref,"\\","") + StringUtil.replace(imgSrc,"\\","")+"</a>";
            }else{
                html = "";
            }


        }catch (Exception e){
            html = "";
        }
        
        return html;
    }

    /**
     * html must not be null; a string with no link or image still yields an item holding only its
     * text, a random label and a random number.
     */
    public static Content parseContent(String html ) {

        Content item = new Content();
        if (html.indexOf("a href=") > 0) {
            String ahref = html.substring(html.indexOf("a href=\"") + 8, html.length());
            ahref = ahref.substring(0, ahref.indexOf("\">") > 0 ? ahref.indexOf("\">") : ahref.length());
            item.setLink(ahref);
        }
        if (html.indexOf("img src=") > 0) {
            String imagePrev = html.substring(html.indexOf("img src=\"") + 9, html.length());
            imagePrev = imagePrev.substring(0, imagePrev.indexOf("\"") > 0 ? imagePrev.indexOf("\"") : imagePrev.length());
            item.setImage(imagePrev);
        }
        
        String txt = StringUtil.removeHtml(html);
        
        item.setTitle(txt);
        item.setAttribute2(TITLES[(int)(Math.random() * TITLES.length)]);
        // A random whole number from 0 to 99999, stored as text in other.
        item.setOther("" + (int)(Math.random() * 100000));
        item.setCode("ad");
        return item;
    }
}
