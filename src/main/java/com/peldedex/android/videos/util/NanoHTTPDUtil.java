/*
 * Runs a local NanoHTTPD server on port 8088 that answers requests with the single file set
 * through setFile. The response uses the configured MIME type, which is video/mp4 unless setMime
 * changes it.
 */
package com.peldedex.android.videos.util;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

public class NanoHTTPDUtil extends NanoHTTPD {
    public String file = "";
    public String mime = "video/mp4";

    public NanoHTTPDUtil() {
        super(8088);
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    /**
     * The URI, method, headers and parameters are ignored. The file is reopened on each request
     * and its stream is handed to the Response. If the file cannot be opened, a plain-text 404 is
     * returned.
     */
    @Override
    public Response serve(
            String uri,
            Method method,
            Map<String, String> header,
            Map<String, String> parameters,
            Map<String, String> files) {
        FileInputStream fis = null;
        try{
            android.util.Log.e("OpenTubePlayerActivity", "File: " + file);
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e){
            e.printStackTrace();
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "File not found");
        }
        return new Response(
                Response.Status.OK,
                mime, fis
        );
    }
}
