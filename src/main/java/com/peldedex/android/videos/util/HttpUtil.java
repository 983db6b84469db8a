/*
 * Fetches text over HTTP or from bundled assets, and fills URL templates with values from
 * resources, the locale and a stored profile. All doGet and doRequest overloads lead into the
 * four-argument doRequest. It expands braced placeholders through encodeUrl, sends POST forms or
 * GET requests, then returns the body as a string or hands a UTF-8 reader to a ResultParser. The
 * constructor stores its context in a static field, so every instance uses the most recently
 * supplied one.
 */
package com.peldedex.android.videos.util;

import android.content.Context;
import android.database.Cursor;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil extends HttpAbstractUtil {
    /**
     * Built once in the static block and passed to every networked GET in doRequest, so any state
     * it holds carries across those requests.
     */
    private static HttpContext localContext;
    private static long totalBytes = 0;
    /**
     * Static, so constructing any HttpUtil replaces the context that all instances use for assets
     * and placeholder expansion.
     */
    private static Context main;

    static {
        localContext = new BasicHttpContext();
    }

    public HttpUtil(Context activity) {
        main = activity;
    }

    public String doGet(String url) throws IOException, Exception {
        return doRequest(url, null, "GET");
    }

    public String doGet(String url, ResultParser parser) throws IOException,
            Exception {

        return doRequest(url, parser, "GET");
    }

    public String doRequest(String url,
                            ResultParser parser,
                            String requestMethod) throws IOException, Exception {
        return doRequest(url, parser, requestMethod, null);
    }

    /**
     * URLs that neither start with "http" nor contain "www" are read from assets. With a parser
     * the returned string stays empty, because the parser consumes the stream instead.
     */
    public String doRequest(String url,
                            ResultParser parser,
                            String requestMethod,
                            List<NameValuePair> args) throws OutOfMemoryError, IOException, Exception {

        InputStream input;
        String result = "";
        CustomInputStream inputStream;

        HttpClient httpclient = null;
        HttpRequestBase req;
        HttpURLConnection connect = null;
        ByteArrayOutputStream bos = null;
        OutputStream os = null;
        boolean hasConnection = false,
                hasOutputStream = false,
                hasByteStream = false;

        try {
            // Expansion runs only when a context has been set, and {Search} is filled with a
            // single quote here.
            if (main != null && url.contains("{")) {
                url = encodeUrl(main, url, "'");
            }
            // The method name is compared case-sensitively, so anything other than "POST" takes
            // the GET path.
            if (requestMethod.equals("POST")) {
                req = new HttpPost(new URI(url));
                httpclient = new DefaultHttpClient();

                try {
                    ((HttpPost) req).setEntity(
                            new UrlEncodedFormEntity(args)
                    );
                    HttpResponse res = httpclient.execute(req);
                    result = EntityUtils.toString(res.getEntity());
                } catch (ClientProtocolException e) {
                    throw e;
                } catch (IOException e) {
                    throw e;
                }

                // The POST path returns straight from here, with args form-encoded as the body.
                return result;
            } else {
                if (!url.startsWith("http") && !url.contains("www")) {
                    // A leading "/res/" loses its slash, so "/res/a.json" opens the asset
                    // "res/a.json".
                    if (url.startsWith("/res/")) {
                        url = url.substring(1);
                    }

                    Log.add("Getting local resource: " + url);
                    input = main.getAssets().open(url);
                } else {
                    httpclient = new DefaultHttpClient();
                    req = new HttpGet(new URI(url));
                    // URLs whose lowercased form contains this substring get a fixed
                    // desktop-browser User-Agent header.
                    if (url.toLowerCase().contains("filmon")) {
                        req.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
                    }

                    // For URLs containing this substring, language, device and timestamp headers
                    // are added, plus a "security" header computed from the path and that
                    // timestamp.
                    if (url.contains("196")) {
                        String timestamp = TimeUtil.timestampFormatted();

                        req.addHeader("Langue", "en_US");
                        req.addHeader("deviceID", "Acmetel");
                        req.addHeader("timestamp", timestamp);
                        URI req_uri = URI.create(url);

                        // Signature: SHA-256 of path + salt + timestamp, Base64-encoded
                        String encodeURL = new StringBuilder()
                                .append(req_uri.getPath())
                                .append("SECURITY_SALT_PLACEHOLDER")
                                .append(timestamp)
                                .toString();

                        // The same timestamp string feeds both the header and the digest input, so
                        // both come from the single call above.
                        String encodedString = new Base64()
                                .encode(digest(encodeURL)).toString();

                        req.addHeader("security", encodedString);
                    }

                    HttpResponse response = httpclient.execute(req, localContext);
                    input = response.getEntity().getContent();
                }
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            inputStream = new CustomInputStream(input);

            int c;
            // Without a parser the reader is drained one character at a time into a buffer, and
            // the raw input is then closed.
            if (parser == null) {
                StringBuffer buffer = new StringBuffer();
                try {
                    while ((c = inputStream.read()) != -1) {
                        buffer.append((char) c);
                    }
                } catch (IOException e) {
                    throw e;
                }

                if (input != null) {
                    input.close();
                }
                result = buffer.toString();
            } else {
                parser.parse(inputStream);
            }
        } catch (IOException e) {
            Log.error(e.toString(), e);
            e.printStackTrace();
            throw e;
        } catch (OutOfMemoryError e) {
            Log.error(e.toString(), null);
            // On out-of-memory the error is logged and garbage collection is requested twice
            // before the error is rethrown.
            System.gc();
            System.gc();
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if (hasConnection) {
                connect.disconnect();
            }
            if (hasOutputStream) {
                os.close();
            }
            if (hasByteStream) {
                bos.close();
            }
        }
        return result;
    }

	/* shouldn't be used lightly because it can chew up the system RAM */

    public InputStream getInputStream(String path) throws IOException, Exception {
        // Returns null, after logging, when the asset manager is missing. A remote response is
        // wrapped in BufferedHttpEntity, which reads a non-repeatable body fully into memory
        // before its stream is returned.
        try {
            InputStream is = null;
            if (!path.startsWith("http") && !path.contains("www")) {
                if (path.startsWith("/res/")) {
                    path = path.substring(1);
                }
                if (main.getAssets() == null) {
                    Log.error("main.getAssets()==null - " + path, null);
                } else {
                    is = main.getAssets().open(path);
                }
            } else {
                HttpGet httpRequest = new HttpGet(path);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpRequest);
                HttpEntity entity = response.getEntity();
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                is = bufHttpEntity.getContent();
            }
            return is;
        } catch (Exception e) {
            Log.error(e.toString() + " - " + path, e);
            throw e;
        }
    }

    /**
     * Placeholders are filled in a fixed order: {Search} with query, {Key} with a string resource,
     * {Locale} with the current language code, then profile fields from the first row of the
     * "Profile" database for {Title}, {Description}, {Link}, {Region}, {Other} and {Category}.
     * Each check only runs StringUtil.replace when the placeholder is present.
     */
    public static String encodeUrl(
            Context context, String text, String query) {
        if (text.indexOf("{Search}") > -1) {
            text = StringUtil.replace(text, "{Search}", query);
        }

        if (text.indexOf("{Key}") > -1) {
            text = StringUtil.replace(
                    text,
                    "{Key}",
                    context.getString(R.string.google_api_key)
            );
        }

        if (text.indexOf("{Locale}") > -1) {
            Locale currentLocale = context.getResources().getConfiguration().locale;
            if (currentLocale != null) {
                text = StringUtil.replace(text,
                        "{Locale}",
                        currentLocale.getLanguage()
                );
            }
        }

        Content content = new Content();
        MyDatabase db = new MyDatabase(context, "Profile").open();
        Cursor cur = db.fetchAllItems();

        // Only the first profile row is used; later rows are ignored.
        if (cur.getCount() > 0) {
            cur.moveToPosition(0);
            content.setTitle(cur.getString(cur.getColumnIndex("title")));
            content.setLink(cur.getString(cur.getColumnIndex("link")));
            content.setOther(cur.getString(cur.getColumnIndex("other")));
            content.setDescription(cur.getString(cur.getColumnIndex("description")));
            content.setCategory(cur.getString(cur.getColumnIndex("category")));

            String link = content.getLink();
            content.setLink(link);
        } else {
            // With no stored profile and a {Link} or {Region} placeholder, a region code is
            // fetched from a location service. A two-character reply such as "de" is saved as the
            // profile link; any other reply falls back to "us" without saving. If the fetch
            // throws, "/{Link}" is removed from the text.
            if (text.indexOf("{Link}") > -1 || text.indexOf("{Region}") > -1) {
                try {
                    cur.close();
                    db.close();
                    HttpUtil util = new HttpUtil(main);

                    String url = "http://geo-service.example:8080/location";
                    String link = util.doGet(url);

                    if (link == null || link.length() != 2) {
                        content.setLink("us");
                    } else {
                        content.setLink(link);
                        db = new MyDatabase(context, "Profile").open();
                        db.createItem(content);
                    }
                } catch (Exception e) {
                    Log.error(e.toString(), e);
                    text = StringUtil.replace(text, "/{Link}", "");
                }
            }
        }

        cur.close();
        db.close();

        if (text.indexOf("{Title}") > -1) {
            text = StringUtil.replace(text, "{Title}", content.getTitle());
        }

        if (text.indexOf("{Description}") > -1) {
            text = StringUtil.replace(text, "{Description}", content.getDescription());
        }

        if (text.indexOf("{Link}") > -1) {
            text = StringUtil.replace(text, "{Link}", content.getLink());
        }

        if (text.indexOf("{Region}") > -1) {
            // {Region} is filled with the same link value as {Link}.
            text = StringUtil.replace(text, "{Region}", content.getLink());
        }

        if (text.indexOf("{Other}") > -1) {
            text = StringUtil.replace(text, "{Other}", content.getOther());
        }

        if (text.indexOf("{Category}") > -1) {
            text = StringUtil.replace(text, "{Category}", content.getCategory());
        }

        // Spaces are encoded last, so spaces inside substituted values are encoded too; for
        // example, "a b" becomes "a%20b".
        text = StringUtil.replace(text, " ", "%20");
        return text;
    }

    /**
     * Returns the 32-byte SHA-256 hash of the string's UTF-8 bytes, or null after logging if the
     * algorithm or charset lookup fails.
     */
    private byte[] digest(String mString) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digest = md.digest(mString.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.error(e.toString(), e);
        } catch (UnsupportedEncodingException e) {
            Log.error(e.toString(), e);
        }

        return digest;
    }
}
