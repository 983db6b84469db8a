/*
 * Turns an image location into a Bitmap. A path under the app's files directory is decoded
 * straight from disk; anything else is treated as a URL, its query is percent-encoded, and the
 * image is fetched through HttpUtil and decoded from the stream. Errors are logged and caught
 * here, so callers check the result for null instead of catching.
 */
package com.peldedex.android.videos.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    /**
     * Retrieves an image resource from the Internet or Internal Memory and
     * generates a Bitmap.
     */
    public static Bitmap getBitmap(Context context, String url, boolean cache) {
        InputStream is;
        Bitmap img;

        img = null;
        // Null or empty input returns before any file or network access.
        if ((url == null) || (url.length() == 0)) {
            return null;
        }
        try {
            is = null;
            // Only a location that starts with the internal files path is read from disk.
            if (url.startsWith(context.getFilesDir().getPath())) {
                img = BitmapFactory.decodeFile(url);
            } else {
                // Encode the query part of the URL
                if (url.contains("?")) {
                    String par = url.substring(url.indexOf("?") + 1);
                    par = par.replaceAll("/", "%2F");
                    par = par.replaceAll(":", "%3A");
                    par = par.replaceAll("-", "%2D");
                    par = par.replaceAll("_", "%5F");
                    // The dot goes through StringUtil.replace because replaceAll treats "." as a
                    // regex that matches any character.
                    par = StringUtil.replace(par, ".", "%2E");
                    url = url.substring(0, url.indexOf("?") + 1) + par;
                }

                HttpUtil client = new HttpUtil(context);
                is = client.getInputStream(url);

                img = BitmapFactory.decodeStream(is);

            }
            if (img == null) {
                Log.w("NULL", url);
            }
            // The stream stays null on the file branch, so only the network branch has one to
            // close.
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            Log.w("Error: ", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }


}
