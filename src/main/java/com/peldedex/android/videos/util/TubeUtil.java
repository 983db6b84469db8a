/*
 * Decides which content sources can be streamed, embedded or downloaded, talks to the YouTube
 * GData feeds to list, create and extend playlists, and resolves and queues video downloads.
 * Playlist reads go through getPlaylists and getFromPlaylist with a ModelParser. Playlist writes
 * run in an AsyncTask that first reads the playlists, then sends an Atom entry through doPost,
 * doRequest and getGDataUrlConnection, showing the host activity's indeterminate progress bar
 * while the work runs. download resolves a link in the background with getTubeURL, hands the URL
 * to ContentDownloadManager and moves the item between the "pending" and "downloadings" tables of
 * MyDatabase. The instance fields hold the notification manager and an activity flag shared by
 * download and its background task.
 */
package com.peldedex.android.videos.util;

import static com.peldedex.android.videos.util.LogUtils.LOGD;
import static com.peldedex.android.videos.util.LogUtils.LOGE;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.parser.SafaricomParser;
import com.peldedex.android.videos.provider.MyDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Static helpers need no instance, while download and updateDownloadNotification are instance
 * methods because they write mNotifyManager and isActive, so each TubeUtil carries its own
 * download state.
 */
public class TubeUtil {

	/**
	 * Precompiled splitters for the get_video_info response: commas separate stream entries,
	 * ampersands separate the fields of one entry, and equals signs separate a field's key from
	 * its value.
	 */
	private static final Pattern commaPattern = Pattern.compile(",");
	private static final Pattern andPattern = Pattern.compile("&");
	private static final Pattern pipePattern = Pattern.compile("\\|");
	private static final Pattern equalPattern = Pattern.compile("=");

	private static final char[] ILLEGAL_FILENAME_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
	private static final DecimalFormat commaFormatNoPrecision = new DecimalFormat("###,###");

	/**
	 * Filled by download's background task from the context's notification service, then used to
	 * cancel the earlier notification and to post the no-URL notification.
	 */
	private NotificationManager mNotifyManager;
	private int activeProgress = 0;
	/**
	 * Set true when a download task starts and false once it has queued the item or failed.
	 */
	private boolean isActive = false;

	/**
	 * Exact, case-sensitive match against four source codes, so null or a differently cased code
	 * gives false.
	 */
	public static boolean canStream(String source) {
		return (source!=null && (source.equals("youtube") || source.equals("vine") || source.equals("ustream")|| source.equals("safaricom")));
	}

	/**
	 * Unlike canStream, this lowercases the source and tests for substrings, so a source that
	 * merely contains one of the six names, with any casing or extra text around it, passes.
	 */
	public static boolean canEmbed(String source) {
		return (source != null && (source.toLowerCase().contains("vimeo") || source.toLowerCase().contains("dailymotion") || source.toLowerCase().contains("justin") || source.toLowerCase().contains("filmon") || source.toLowerCase().contains("metacafe") || source.toLowerCase().contains("soundcloud")));
	}

	/**
	 * Same four codes as canStream, checked by exact equality.
	 */
	public static boolean canDownload(String source) {
		return (source != null && (source.equals("vine") || source.equals("youtube") || source.equals("ustream") || source.equals("safaricom")));
	}

	public static boolean canDownloadinPlaylist(String source) {
		return (source != null && (source.equals("vine") || source.equals("youtube") || source.equals("ustream") || source.equals("safaricom")));
	}

	/**
	 * Delegates, so the player and playlist download rules cannot drift apart.
	 */
	public static boolean canDownloadinPlayer(String source) {
		return canDownloadinPlaylist(source);
	}

	/**
	 * Reads the playlist feed of the user named default through HttpUtil, with ModelParser
	 * collecting entry elements; the parser is closed in finally even if getItems throws.
	 */
	public static List<Content> getPlaylists(Context context) throws Exception {
		String url = "https://gdata.youtube.com/feeds/api/users/default/playlists?v=2";
		ModelParser parser = new ModelParser("entry", 10);
		HttpUtil httpUtil = new HttpUtil(context);
		// doGet must finish filling the parser before getItems is read below.
		httpUtil.doGet(url, parser);
		try {
			return parser.getItems();
		} finally {
			parser.close();
		}
	}

	/**
	 * Same flow as getPlaylists but for one playlist, with playlistId appended unescaped, so
	 * callers pass the bare id, such as the last colon segment that addToPlaylist extracts.
	 */
	public static List<Content> getFromPlaylist(Context context, String playlistId) throws Exception {
		String url = "https://gdata.youtube.com/feeds/api/playlists/" + playlistId;
		ModelParser parser = new ModelParser("entry", 10);
		HttpUtil httpUtil = new HttpUtil(context);
		httpUtil.doGet(url, parser);
		try {
			return parser.getItems();
		} finally {
			parser.close();
		}
	}

	/**
	 * Returns as soon as the task starts, so callers get no result or error, and the spinner stays
	 * visible until onPostExecute runs. context must be an AppCompatActivity, otherwise the cast
	 * throws ClassCastException.
	 */
	public static void createPlaylist(Context context, final String text, final String summary, final boolean isPrivate, final String clientLoginToken) throws IOException {

		((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);

		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Titles are compared exactly, and an existing playlist titled text suppresses
					// the POST, so two calls with the same title create one playlist.
					boolean exists = false;
					List<Content> items = TubeUtil.getPlaylists(context);
					for (Content c : items) {
						if (c.getTitle().equals(text)) {							
							exists = true;
							break;
						}
					}
					if (!exists) {
						String url = "https://gdata.youtube.com/feeds/api/users/default/playlists";
						// text and summary are HTML-escaped so markup characters cannot break the
						// Atom XML, and yt:private appears only when isPrivate is true.
						String atomData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<entry xmlns=\"http://www.w3.org/2005/Atom\" " + "  xmlns:yt=\"http://gdata.youtube.com/schemas/2007\"> <title type=\"text\">" + TextUtils.htmlEncode(text) + "</title>" + "  <summary>" + TextUtils.htmlEncode(summary) + "</summary>" + (isPrivate ? "  <yt:private/>" : "") + "</entry>";
						// The Location header returned by doPost becomes the task result, which
						// onPostExecute does not read.
						return doPost(context, url, atomData, context.getResources(), clientLoginToken);
					}
				} catch (Exception e) {
					// Network and parsing failures are only printed, and onPostExecute still hides
					// the spinner.
					e.printStackTrace();
				}
				return null;
			};

			@Override
			protected void onPostExecute(Object result) {
				((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		task.execute();
	}

	/**
	 * Looks up the playlist by exact title, then posts the video only if no entry in it has a link
	 * equal to id; if no title matches, playlistId stays empty and nothing is sent.
	 */
	public static void addToPlaylist(Context context, final String playlist, final String id, final String clientLoginToken) {
		((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);

		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					String playlistId = "";
					List<Content> items = TubeUtil.getPlaylists(context);
					for (Content c : items) {
						if (c.getTitle().equals(playlist)) {
							playlistId = c.getID();
							// Feed ids are colon-separated and only the last segment is used in
							// URLs, so an id ending in ":PL123" yields "PL123".
							if (playlistId.contains(":")) {
								playlistId = playlistId.substring(playlistId.lastIndexOf(":") + 1);
							}
							break;
						}
					}
					if (playlistId.length() > 0) {
						List<Content> videos = TubeUtil.getFromPlaylist(context, playlistId);
						boolean exists = false;
						for (Content c : videos) {
							// The whole list is scanned, and a single match is enough to skip the
							// POST.
							if (c.getLink().equals(id)) {								
								exists = true;
							}
						}
						if (exists) {
							android.util.Log.w("TubeUtil", "Video " + id + " already exists");
							return null;
						}

						String url = "https://gdata.youtube.com/feeds/api/playlists/" + playlistId;
						// The video id is the only element of the entry and is placed as given.
						String atomData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<entry xmlns=\"http://www.w3.org/2005/Atom\" " + "  xmlns:yt=\"http://gdata.youtube.com/schemas/2007\"> " + "<id>" + id + "</id>" + "</entry>";
						doPost(context, url, atomData, context.getResources(), clientLoginToken);
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			};

			@Override
			protected void onPostExecute(Object result) {
				((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		task.execute();
	}

	/**
	 * Fixes the method to POST and returns the Location header from doRequest.
	 */
	private static String doPost(Context context, String uploadUrl, String atomData, Resources res, String clientLoginToken) throws IOException {
		return doRequest(context, "POST", uploadUrl, atomData, res, clientLoginToken);
	}

	/**
	 * Opens an authorized connection, writes atomData as the body for any method except DELETE,
	 * logs the error body and headers when the server sends one, and returns the Location header.
	 * Because this runs on a background thread, the spinner is hidden through runOnUiThread on
	 * success, on an I/O failure and on a bad status.
	 */
	private static String doRequest(final Context context, String request, String uploadUrl, String atomData, Resources res, String clientLoginToken) throws IOException {
		HttpURLConnection urlConnection = getGDataUrlConnection(uploadUrl, res, clientLoginToken);
		urlConnection.setRequestMethod(request);
		// getOutputStream needs doOutput set to true, and DELETE sends no body, so output is
		// enabled only for the other methods.
		urlConnection.setDoOutput(!request.equals("DELETE"));
		urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
		// Holds the HTTP status once it has been read; -1 means it was not read.
		int responseCode = -1;

		if (request.equals("DELETE")) {
			urlConnection.connect();
		} else {
			try {
				OutputStreamWriter outStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
				outStreamWriter.write(atomData);
				// Closing the writer flushes the body, and getResponseCode then completes the
				// request and waits for the status.
				outStreamWriter.close();

				responseCode = urlConnection.getResponseCode();
				// getErrorStream returns a stream only when the server answered with an error
				// status and a body, so this logging runs only on failures.
				InputStream is = urlConnection.getErrorStream();
				if (is != null) {
					LOGE("TubeUtil", " Error stream from Youtube available!");
					BufferedReader in = new BufferedReader(new InputStreamReader(is));
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						LOGD("TubeUtil", inputLine);
					}
					in.close();

					for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
						LOGD("TubeUtil", " entry : " + entry.getKey());
						for (String vals : entry.getValue()) {
							LOGD("TubeUtil", "vals:" + vals);
						}
					}
				}
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
					}
				});
			} catch (IOException e) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
					}
				});
				android.util.Log.w("TubeUtil", " Error occured! ");
				e.printStackTrace();
				throw e;
			}
		}

		// A status outside 200–299 ends in an IOException carrying the server's message, the code
		// and the URL; for example, a 500 is reported as code 500 with that message.
		if (responseCode < 200 || responseCode >= 300) {
			if (("" + responseCode).startsWith("4") && retry) {
				android.util.Log.w("TubeUtil", "retrying to fetch auth token");
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
					}
				});
			} else {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
					}
				});
				throw new IOException(String.format("response code='%s' (code %d) for %s", urlConnection.getResponseMessage(), responseCode, urlConnection.getURL()));
			}
		}

		// Null if the server sent no Location header.
		return urlConnection.getHeaderField("Location");
	}

	/**
	 * This opens the connection with the account's token. doRequest sets the method, the other
	 * headers and the body.
	 */
	private static HttpURLConnection getGDataUrlConnection(String urlString, Resources res, String clientLoginToken) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The token is appended as given, so a null token becomes the text "null" through string
		// concatenation.
		connection.setRequestProperty("Authorization", "GoogleLogin auth=" + clientLoginToken);
		return connection;
	}

	/**
	 * Read only by doRequest's status check, where it chooses between logging a retry and
	 * throwing.
	 */
	private static boolean retry = false;


	/**
	 * Uses encoded=true, which sends non-URL links through the get_video_info path of getTubeURL.
	 */
	public void download(final Context context,final Content item) throws Throwable {
		download(context, item, true);
	}

	/**
	 * Returns once the background task starts, and the task only queues the file with
	 * ContentDownloadManager. The AppCompatActivity casts are guarded, so a plain Context works
	 * but shows no spinner or toast.
	 */
	public void download(final Context context,final Content item, final boolean encoded) throws Throwable {

		if (context instanceof AppCompatActivity) ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);

		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {

				isActive = true;

				try {
					// The format only picks the fallback extension, which getExtension maps to
					// "mp4".
					int format = 18;

					String usrAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13";

					String videoId = item.getLink();
					String downloadUrl = null;

					Content content = new Content();
					String ext;

					String title = videoId;
					if (StringUtil.isURL(videoId)) {
						downloadUrl = videoId;
						
						if (item.getCode().equals("vine")) {
							title = item.getCategory() + ".mp4";
						} else if (item.filename != null) {
							title = item.filename;
						} else {

							title = videoId.substring(videoId.lastIndexOf("/") + 1);
						}

					} else {
						// Otherwise the link is a content code or video id resolved by getTubeURL.
						// If that returns null, the next line throws and the outer catch saves the
						// item as pending.
						content = getTubeURL(context, item.getLink(), encoded);
						downloadUrl = content.getLink();
						ext = getExtension(format);
						try {
							ext = Utils.getMimeType(downloadUrl);
						} catch (Exception e) {
							LOGE("TubeUtil", "Error getting Mime Type", e);
						}
						if (ext == null) {
							ext = TubeUtil.getExtension(format);
						}
						// title is still the raw link here, so the extension from
						// Utils.getMimeType, or mp4 as the fallback, is added unless the link
						// looks like a URL.
						if (!StringUtil.isURL(title)) {
							title = title + "." + ext;
						}
					}
					LOGD("TubeUtil", title + " : " + downloadUrl);

					// With no URL the user sees a toast, and nothing is queued or saved.
					if (downloadUrl == null) {
						if (context instanceof AppCompatActivity) {
							((AppCompatActivity) context).runOnUiThread(new Runnable() {
								public void run() {
									((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
									Toast.makeText(context, "Video cannot be downloaded!", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else {
						AnalyticsUtils.sendEvent(context, content.getCode(), "download", item.getTitle()); 

						HttpGet request = new HttpGet(downloadUrl);

						if (usrAgent != null && usrAgent.length() > 0) {
							request.setHeader("User-Agent", usrAgent);
						}

						// Operator content servers expect these extra headers
						if (downloadUrl.contains("196") || downloadUrl.contains("video")) {
							request.addHeader("Langue", "en_US");
							request.addHeader("deviceID", "Safaricom");
						}

						LOGD("TubeUtil", "Executing " + request.getURI());
						if (context instanceof AppCompatActivity) {
							((AppCompatActivity) context).runOnUiThread(new Runnable() {
								public void run() {
									((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
								}
							});
						}
						// Obtained only once a download URL exists, since no notification is
						// needed before that.
						mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						final Notification notification = NotificationUtil.initNotification(context);

						try {
							// Clears an earlier notification with this fixed id; a failure is
							// printed and ignored.
							mNotifyManager.cancel(10101);							
						} catch (Exception e) {
							e.printStackTrace();
						}

						// If the resolved link is not a URL, nothing is queued, and the
						// notification shows the item title and content's title with status -1,
						// the plain-text case of updateDownloadNotification.
						if (!StringUtil.isURL(downloadUrl)) {

							updateDownloadNotification(context, notification, mNotifyManager, (int) item.downloadId, item.getTitle(), content != null ? content.getTitle() : "No download URL found.", "", -1, 0);

						} else {

							try {
								long startTime = System.currentTimeMillis();

								// The check is by title, so two items that resolve to the same
								// file name count as one download, and the second returns early.
								if (ContentDownloadManager.INSTANCE.isDownloading(context, title)) {
									LOGD("TubeUtil", "Already downloading.." + title);
									return null;
								}

								LOGD("TubeUtil", "Downloading.." + title);

								item.downloadId = ContentDownloadManager.INSTANCE.addToDownloadQueue(downloadUrl, title,
										item);

								try {
									// Moves the item from "pending" to "downloadings": it is
									// deleted from pending by title, then inserted into
									// downloadings only if no row has that title, stamped with the
									// current date and content type. Database errors are printed
									// and do not undo the queued download.
									MyDatabase db = new MyDatabase(context, "pending").open();

									db.deleteItem(item.getTitle());

									db.close();

									db = new MyDatabase(context, "downloadings").open();
									
									if (!db.hasItem(item.getTitle())) {									
										item.setDate(new Date());
										item.setAttribute1(content.contentType);
										db.createItem(item);
									}

									db.close();
								} catch (Exception e) {
									e.printStackTrace();
								}

								AnalyticsUtils.sendEvent(context, item.getCode(), "download", item.getTitle());

							} catch (Exception e) {
								// Cleared here and again below, so isActive ends false whether or
								// not queuing succeeded.
								isActive = false;

								e.printStackTrace();

							}
							isActive = false;

							LOGD("TubeUtil", "Done.." + title);
						}
					}

				} catch (Exception e) {
					// Any earlier failure, URL resolution included, lands here: the spinner is
					// hidden and the item is stored in "pending" unless a row with its title
					// already exists.
					LOGE("TubeUtil", e.toString(), e);

					isActive = false;

					try {
						if (context instanceof AppCompatActivity) {
							((AppCompatActivity) context).runOnUiThread(new Runnable() {
								public void run() {
									((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
								}
							});
						}
						MyDatabase db = new MyDatabase(context, "pending").open();

						if (!db.hasItem(item.getTitle())) {		
							db.createItem(item);
						}

						db.close();
					} catch (Exception d) {
						d.printStackTrace();
					}

					e.printStackTrace();
				}
				return null;
			}
		};

		task.execute();
	}



	/**
	 * Turns a link into a Content whose link is a download URL. With encoded false, the link is a
	 * content code: a detail request supplies the provision code and product id, and a second
	 * request exchanges them for the result. With encoded true, the link is a video id sent to
	 * get_video_info.
	 */
	public static Content getTubeURL(final Context context, String link, boolean encoded) throws Exception {

		Content content = new Content();

		if (!encoded) {
			String qurl = context.getString(R.string.content_api_base) + "contentDetailView.action?contentCode=" + link;
			SafaricomParser qparser = new SafaricomParser("content", 1);
			HttpUtil httpUtil = new HttpUtil(context);
			httpUtil.doGet(qurl, qparser);
			String pcode = "";
			String pid = "";
			// If the detail request yields no items, pcode and pid stay empty and are still sent
			// in the second request.
			if (qparser.getItems().size() > 0) {
				try {
					pcode = qparser.getItems().get(0).provisionCode;
					pid = qparser.getItems().get(0).productId;
				} catch (Exception e) {
					LOGE("TubeUtil", e.toString());
				}

			}

			String durl = context.getString(R.string.content_api_base) + "getdownloadURL.action?contentCode=" + pcode + "&productID=" + pid + "&payType=0";
			SafaricomParser downloader = new SafaricomParser("getdownloadURLResp", 1);
			new HttpUtil(context).doGet(durl, downloader);
			// Without a response item, the empty Content created at the start is returned.
			if (downloader.getItems().size() > 0) {
				content = downloader.getItems().get(0);
			}

		} else {

			int format = 18;

			String usrAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13";

			String videoId = link;
			String encoding = "UTF-8";
			HttpClient client;
			String downloadUrl = null;
			String signature = null;

			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("video_id", videoId));
			qparams.add(new BasicNameValuePair("fmt", format + ""));

			URI uri = getUri("get_video_info", qparams);


			// A fresh cookie store for each call keeps this request's cookies apart from other
			// calls.
			CookieStore cookieStore = new BasicCookieStore();
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			client = new DefaultHttpClient();

			HttpGet request = new HttpGet(uri);

			if (usrAgent != null && usrAgent.length() > 0) {
				request.setHeader("User-Agent", usrAgent);
			}

			HttpResponse response = client.execute(request, localContext);

			HttpEntity entity = response.getEntity();
			// Only a 200 response with a body is parsed; otherwise downloadUrl stays null and is
			// set on the returned Content.
			if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream instream = entity.getContent();
				String videoInfo = getStringFromInputStream(encoding, instream);

				if (videoInfo != null && videoInfo.length() > 0) {
					List<NameValuePair> infoMap = new ArrayList<NameValuePair>();
					// The body is form-encoded and is split into decoded pairs, so the stream
					// map's value is itself a comma-separated list of form-encoded entries.
					URLEncodedUtils.parse(infoMap, new Scanner(videoInfo), encoding);

					for (NameValuePair pair : infoMap) {
						String key = pair.getName();
						String val = pair.getValue();

						if (key.equals("url_encoded_fmt_stream_map")) {
							String[] formats = commaPattern.split(val);
							boolean found = false;
							for (String fmt : formats) {
								String[] fmtPieces = andPattern.split(fmt);
								for (int i = 0; i < fmtPieces.length; ++i) {
									String[] values = equalPattern.split(fmtPieces[i]);
									if (values[0].equals("type")) {
										if (values[1].contains("mp4")) { // mime type
											found = true;
										}
									}
									if (values[0].equals("sig")) {
										signature = values[1];
									}
									if (values[0].equals("url")) {
										downloadUrl = values[1];
									}
								}
								if (found) {
									downloadUrl = URLDecoder.decode(downloadUrl, "UTF-8");
									downloadUrl = downloadUrl + "&signature=" + signature;
									break;
								}
							}
							// With no mp4 entry, a toast informs the user and null is returned
							// instead of a Content.
							if (!found) {
								android.util.Log.w("TubeUtil", "Could not find video matching specified format, however some formats of the video do exist (use -verbose).");
								if (context instanceof AppCompatActivity) {
									((AppCompatActivity) context).runOnUiThread(new Runnable() {
										public void run() {
											((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
											Toast.makeText(context, "Video is not available in mobile format.", Toast.LENGTH_SHORT).show();
										}
									});
								}
								return null;
							}
						}
					}
				}
			}
			content.setLink(downloadUrl);
		}
		return content;
	}


	private static URI getUri(String path, List<NameValuePair> qparams) throws URISyntaxException {
		return URIUtils.createURI("http", "www.youtube.com", -1, "/" + path, URLEncodedUtils.format(qparams, "UTF-8"), null);
	}

	/**
	 * Only format 18 is known. Any other format throws Error rather than Exception, so catch
	 * (Exception) blocks such as download's do not catch it.
	 */
	private static String getExtension(int format) {
		switch (format) {
		case 18:
			return "mp4";
		default:
			throw new Error("Unsupported format " + format);
		}
	}



	/**
	 * Reads the whole stream into a String in 1024-char chunks using the given charset, and closes
	 * the stream even when reading fails.
	 */
	private static String getStringFromInputStream(String encoding, InputStream instream) throws IOException {
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(instream, encoding));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			instream.close();
		}
		return writer.toString();
	}



	/**
	 * Rewrites the notification's custom views and reposts it under jobID. status -1 shows title,
	 * desc and other as plain text, 100 shows a fixed success title with desc placed before title,
	 * and any other value is shown as a percentage.
	 */
	public void updateDownloadNotification(Context context, Notification notification, NotificationManager mNotifyManager, int jobID, String title, String desc, String other, int status, int bytes) {

		notification.contentView.setProgressBar(R.id.downloadNotificationProgressBar, 100, status, false);

		if (status == -1) {
			notification.contentView.setTextViewText(R.id.downloadNotificationTitle, title);
			notification.contentView.setTextViewText(R.id.downloadNotificationSubTitle, desc);
			notification.contentView.setTextViewText(R.id.downloadNotificationProgressPercentage, other);

			mNotifyManager.notify(jobID, notification);
		} else if (status == 100) {
			notification.contentView.setTextViewText(R.id.downloadNotificationTitle, "Download Successful.");
			notification.contentView.setTextViewText(R.id.downloadNotificationSubTitle, desc + title);
			notification.contentView.setTextViewText(R.id.downloadNotificationProgressPercentage, other);

			mNotifyManager.notify(jobID, notification);
		} else {
			notification.contentView.setTextViewText(R.id.downloadNotificationTitle, title);
			notification.contentView.setTextViewText(R.id.downloadNotificationSubTitle, status + "%");
			// bytes is treated as KB/s, and above 1000 it is divided by 1000 with integer
			// division, so 2500 shows "2MB/s" and 800 shows "800KB/s".
			notification.contentView.setTextViewText(R.id.downloadNotificationProgressPercentage, bytes > 1000 ? bytes / 1000 + "MB/s" : bytes + "KB/s");

			mNotifyManager.notify(jobID, notification);
		}
	}
}
