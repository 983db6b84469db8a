/*
 * Part of the online-service stand-in (see StandIn): YouTube. The Data API v3 (search, videos) on
 * www.googleapis.com, the gdata.youtube.com v2 feeds (standard feeds, search, uploads, playlists
 * with create and add), www.youtube.com get_video_info and watch pages, and the video streams that
 * get_video_info hands out.
 */
package com.peldedex.android.videos.standin;

import com.peldedex.android.videos.standin.Catalogue.Playlist;
import com.peldedex.android.videos.standin.Catalogue.Video;
import com.peldedex.android.videos.standin.StandIn.Reply;
import com.peldedex.android.videos.standin.StandIn.Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.peldedex.android.videos.standin.Json.obj;
import static com.peldedex.android.videos.standin.Json.t;
import static com.peldedex.android.videos.standin.Json.xml;

final class YouTube {

    private YouTube() {
    }

    // ---- Data API v3 ----

    static Reply dataApi(Catalogue c, Request r) {
        if (!r.path.startsWith("/youtube/v3/")) return null;
        String resource = r.path.substring("/youtube/v3/".length());
        if (!c.settings.get("api-key").equals(r.param("key"))) {
            return error(400, "keyInvalid", "Bad Request");
        }
        if (r.param("part", "").isEmpty()) {
            return error(400, "required", "Required parameter: part");
        }
        Set<String> parts = new HashSet<>(Arrays.asList(r.param("part").split(",")));
        boolean search = resource.equals("search");
        List<Video> list;
        if (search) {
            // Searches with a type that does not contain "video" get an empty result in this stub,
            // whereas YouTube returns matching channels or playlists for those types.
            list = r.param("type", "video").contains("video") ? Catalogue.search(c.from("youtube"), r.param("q"))
                    : new ArrayList<>();
            list = Catalogue.order(list, r.param("order", "relevance"));
        } else if (resource.equals("videos")) {
            if (r.param("id") != null) {
                list = new ArrayList<>();
                for (String id : r.param("id").split(",")) {
                    Video v = c.find("youtube", id.trim());
                    if (v != null) list.add(v);
                }
            } else if ("mostPopular".equals(r.param("chart"))) {
                list = Catalogue.order(c.from("youtube"), "viewCount");
            } else {
                return error(400, "missingRequiredParameter", "No filter selected. Expected one of: id, chart, myRating");
            }
        } else {
            return error(404, "notFound", "Not Found");
        }
        int max = Catalogue.number(r.param("maxResults", "5"), 5, 0, 50);
        int offset = 0;
        if (!r.param("pageToken", "").isEmpty()) {
            offset = offset(r.param("pageToken"));
            if (offset < 0) return error(400, "invalidPageToken", "The request specifies an invalid page token.");
        }
        List<Video> page = Catalogue.page(list, offset, max);
        Map<String, Object> answer = obj("kind", search ? "youtube#searchListResponse" : "youtube#videoListResponse",
                "etag", "\"" + Catalogue.hash(r.path + r.query, 27) + "\"");
        if (offset + max < list.size()) answer.put("nextPageToken", token(offset + max));
        if (offset > 0) answer.put("prevPageToken", token(Math.max(0, offset - max)));
        if (search) answer.put("regionCode", r.param("regionCode", c.settings.get("country")).toUpperCase(Locale.ROOT));
        answer.put("pageInfo", obj("totalResults", list.size(), "resultsPerPage", max));
        List<Object> items = new ArrayList<>();
        for (Video v : page) {
            Map<String, Object> item = obj("kind", search ? "youtube#searchResult" : "youtube#video",
                    "etag", "\"" + Catalogue.hash(v.id, 27) + "\"",
                    "id", search ? obj("kind", "youtube#video", "videoId", v.id) : v.id);
            if (parts.contains("snippet")) item.put("snippet", snippet(v, !search));
            if (!search && parts.contains("contentDetails")) {
                // The caption and licensedContent values are fixed for every video in this stub,
                // while YouTube reports each video's own caption state and licensing.
                item.put("contentDetails", obj("duration", isoDuration(v.duration), "dimension", "2d",
                        "definition", v.hd ? "hd" : "sd", "caption", "false", "licensedContent", true));
            }
            if (!search && parts.contains("statistics")) {
                // The favourite, dislike and comment counts are fixed at "0" in this stub, while
                // YouTube gives each video its real comment count.
                item.put("statistics", obj("viewCount", "" + v.views, "likeCount", "" + v.likes,
                        "dislikeCount", "0", "favoriteCount", "0", "commentCount", "0"));
            }
            items.add(item);
        }
        answer.put("items", items);
        return Reply.json(200, Json.select(answer, r.param("fields"))).listing(page);
    }

    private static Map<String, Object> snippet(Video v, boolean tags) {
        String thumb = v.thumb();
        Map<String, Object> s = obj("publishedAt", Catalogue.iso(v.published),
                "channelId", "UC" + Catalogue.hash(v.author, 22),
                "title", v.title,
                "description", v.description,
                "thumbnails", obj(
                        "default", obj("url", thumb.replace("hqdefault", "default"), "width", 120, "height", 90),
                        "medium", obj("url", thumb.replace("hqdefault", "mqdefault"), "width", 320, "height", 180),
                        "high", obj("url", thumb, "width", 480, "height", 360)),
                "channelTitle", v.author);
        if (tags) s.put("tags", v.tags);
        s.put("liveBroadcastContent", "none");
        return s;
    }

    private static Reply error(int code, String reason, String message) {
        return Reply.json(code, obj("error", obj(
                "errors", List.of(obj("domain", "youtube.parameter", "reason", reason, "message", message)),
                "code", code, "message", message)));
    }

    /** Page tokens name the offset of the page in letters, e.g. offset 10 is "CKQA". */
    static String token(int offset) {
        StringBuilder sb = new StringBuilder();
        do {
            sb.insert(0, (char) ('A' + offset % 26));
            offset /= 26;
        } while (offset > 0);
        return "C" + sb + "QA";
    }

    static int offset(String token) {
        if (!token.matches("C[A-Z]+QA")) return -1;
        int n = 0;
        for (char ch : token.substring(1, token.length() - 2).toCharArray()) n = n * 26 + (ch - 'A');
        return n;
    }

    static String isoDuration(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return "PT" + (h > 0 ? h + "H" : "") + (m > 0 ? m + "M" : "") + (s > 0 || seconds == 0 ? s + "S" : "");
    }

    // ---- gdata v2 ----

    static Reply gdata(Catalogue c, Request r) {
        if (!r.path.startsWith("/feeds/api/")) return null;
        String[] seg = r.path.substring("/feeds/api/".length()).split("/");
        // This stub creates playlists and adds videos to them without looking at any Authorization
        // header, whereas the v2 API would only write on behalf of an authenticated user.
        if ("POST".equals(r.method)) {
            if (seg.length == 3 && seg[0].equals("users") && seg[1].equals("default") && seg[2].equals("playlists")) {
                return createPlaylist(c, r);
            }
            if (seg.length == 2 && seg[0].equals("playlists")) return addToPlaylist(c, r, seg[1]);
            return gdataError(405, "Method not allowed");
        }
        List<Video> list;
        String title;
        if (seg[0].equals("standardfeeds") && seg.length >= 2) {
            String feed = seg[seg.length - 1];
            list = Catalogue.order(c.from("youtube"), feed);
            title = feed.replace('_', ' ');
        } else if (seg[0].equals("videos") && seg.length == 1) {
            list = Catalogue.search(c.from("youtube"), r.param("q"));
            title = "Videos matching: " + r.param("q", "");
        } else if (seg[0].equals("users") && seg.length == 3 && seg[2].equals("uploads")) {
            String user = seg[1].toLowerCase(Locale.ROOT);
            list = Catalogue.where(c.from("youtube"), v -> v.author.replace(" ", "").toLowerCase(Locale.ROOT).equals(user));
            if (list.isEmpty()) return gdataError(404, "User not found");
            list = Catalogue.order(list, "published");
            title = "Uploads by " + seg[1];
        } else if (seg[0].equals("users") && seg.length == 3 && seg[2].equals("playlists")) {
            // The playlists of "default" are listed here without any check of who is asking,
            // whereas the v2 API resolved "default" to the authenticated user and refused requests
            // that carried no credentials.
            if (!seg[1].equals("default")) return gdataError(404, "User not found");
            return playlists(c, r);
        } else if (seg[0].equals("playlists") && seg.length == 2) {
            Playlist p = c.playlists.get(seg[1]);
            if (p == null) return gdataError(404, "Playlist not found");
            list = new ArrayList<>();
            synchronized (c.playlists) {
                for (String id : p.videos) {
                    Video v = c.find("youtube", id);
                    if (v != null) list.add(v);
                }
            }
            title = p.title;
        } else {
            return gdataError(404, "Not found");
        }
        if (!seg[0].equals("videos") && r.param("q") != null) list = Catalogue.search(list, r.param("q"));
        if (r.param("orderby") != null) list = Catalogue.order(list, r.param("orderby"));
        list = c.within(list, r.param("time"));
        int start = Catalogue.number(r.param("start-index", "1"), 1, 1, Integer.MAX_VALUE);
        int max = Catalogue.number(r.param("max-results", "25"), 25, 0, 50);
        List<Video> page = Catalogue.page(list, start - 1, max);
        String id = "tag:youtube.com,2008:" + r.path.substring("/feeds/api/".length()).replace('/', ':');
        String alt = r.param("alt", "atom");
        if (alt.equals("json")) {
            List<Object> entries = new ArrayList<>();
            for (Video v : page) entries.add(jsonEntry(v));
            Map<String, Object> feed = obj("xmlns", "http://www.w3.org/2005/Atom",
                    "id", t(id), "updated", t(Catalogue.iso(c.now)), "title", t(title),
                    "openSearch$totalResults", t(list.size()), "openSearch$startIndex", t(start),
                    "openSearch$itemsPerPage", t(max), "entry", entries);
            return Reply.json(200, obj("version", "1.0", "encoding", "UTF-8", "feed", feed)).listing(page);
        }
        if (alt.equals("rss")) {
            return Reply.xml(200, Services.rssFeed(title, page)).listing(page);
        }
        StringBuilder sb = feedHead(id, title, list.size(), start, max);
        for (Video v : page) sb.append(atomEntry(v, "tag:youtube.com,2008:video:" + v.id));
        sb.append("</feed>");
        return Reply.of(200, "application/atom+xml; charset=UTF-8", sb.toString()).listing(page);
    }

    private static StringBuilder feedHead(String id, String title, int total, int start, int max) {
        return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
                .append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'")
                .append(" xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:gd='http://schemas.google.com/g/2005'")
                .append(" xmlns:yt='http://gdata.youtube.com/schemas/2007'>")
                .append("<id>").append(xml(id)).append("</id><updated>").append(Catalogue.iso(Instant.now()))
                .append("</updated><title>").append(xml(title)).append("</title>")
                .append("<openSearch:totalResults>").append(total).append("</openSearch:totalResults>")
                .append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>")
                .append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
    }

    /** A video entry; yt:videoid closes media:group and the statistics follow it. */
    private static String atomEntry(Video v, String id) {
        String thumb = v.thumb();
        return "<entry><id>" + xml(id) + "</id><published>" + Catalogue.iso(v.published) + "</published>"
                + "<updated>" + Catalogue.iso(v.published) + "</updated><title>" + xml(v.title) + "</title>"
                + "<author><name>" + xml(v.author) + "</name><uri>https://gdata.youtube.com/feeds/api/users/"
                + xml(v.author.replace(" ", "")) + "</uri></author>"
                + "<media:group><media:title type='plain'>" + xml(v.title) + "</media:title>"
                + "<media:description type='plain'>" + xml(v.description) + "</media:description>"
                + "<media:thumbnail url='" + xml(thumb.replace("hqdefault", "default")) + "' height='90' width='120' yt:name='default'/>"
                + "<media:thumbnail url='" + xml(thumb) + "' height='360' width='480' yt:name='hqdefault'/>"
                + "<yt:duration seconds='" + v.duration + "'/><yt:videoid>" + v.id + "</yt:videoid></media:group>"
                + "<gd:rating average='" + v.rating + "' max='5' min='1' numRaters='" + v.likes + "'/>"
                + "<yt:statistics favoriteCount='0' viewCount='" + v.views + "'/></entry>";
    }

    private static Map<String, Object> jsonEntry(Video v) {
        String thumb = v.thumb();
        return obj("id", t("tag:youtube.com,2008:video:" + v.id),
                "published", t(Catalogue.iso(v.published)),
                "updated", t(Catalogue.iso(v.published)),
                "title", t(v.title),
                "author", List.of(obj("name", t(v.author), "uri", t("https://gdata.youtube.com/feeds/api/users/" + v.author.replace(" ", "")))),
                "media$group", obj(
                        "media$title", obj("$t", v.title, "type", "plain"),
                        "media$description", obj("$t", v.description, "type", "plain"),
                        "media$thumbnail", List.of(
                                obj("url", thumb.replace("hqdefault", "default"), "height", 90, "width", 120, "yt$name", "default"),
                                obj("url", thumb, "height", 360, "width", 480, "yt$name", "hqdefault")),
                        "yt$duration", obj("seconds", "" + v.duration),
                        "yt$videoid", t(v.id)),
                "gd$rating", obj("average", v.rating, "max", 5, "min", 1, "numRaters", v.likes),
                "yt$statistics", obj("favoriteCount", "0", "viewCount", "" + v.views));
    }

    private static Reply playlists(Catalogue c, Request r) {
        List<Playlist> all;
        synchronized (c.playlists) {
            all = new ArrayList<>(c.playlists.values());
        }
        int start = Catalogue.number(r.param("start-index", "1"), 1, 1, Integer.MAX_VALUE);
        int max = Catalogue.number(r.param("max-results", "25"), 25, 0, 50);
        StringBuilder sb = feedHead("tag:youtube.com,2008:user:default:playlists", "Playlists of default", all.size(), start, max);
        for (Playlist p : Catalogue.page(all, start - 1, max)) sb.append(playlistEntry(p));
        sb.append("</feed>");
        return Reply.of(200, "application/atom+xml; charset=UTF-8", sb.toString());
    }

    private static String playlistEntry(Playlist p) {
        int count = p.videos.size();
        return "<entry><id>tag:youtube.com,2008:user:default:playlist:" + p.id + "</id>"
                + "<published>" + Catalogue.iso(p.published) + "</published><title>" + xml(p.title) + "</title>"
                + "<summary>" + xml(p.summary) + "</summary><author><name>default</name></author>"
                + "<yt:countHint>" + count + "</yt:countHint><yt:playlistId>" + p.id + "</yt:playlistId>"
                + "<gd:feedLink rel='http://gdata.youtube.com/schemas/2007#playlist' countHint='" + count
                + "' href='https://gdata.youtube.com/feeds/api/playlists/" + p.id + "?v=2'/></entry>";
    }

    private static Reply createPlaylist(Catalogue c, Request r) {
        String title = element(r.body, "title");
        if (title == null || title.trim().isEmpty()) return gdataError(400, "Playlist title is required");
        Playlist p = new Playlist();
        p.title = unescape(title.trim());
        p.summary = unescape(String.valueOf(element(r.body, "summary")).replace("null", ""));
        p.published = Instant.now();
        synchronized (c.playlists) {
            p.id = "PL" + Catalogue.hash(p.title + c.playlists.size() + p.published, 16).toUpperCase(Locale.ROOT);
            c.playlists.put(p.id, p);
        }
        Reply reply = Reply.of(201, "application/atom+xml; charset=UTF-8",
                "<?xml version='1.0' encoding='UTF-8'?>" + playlistEntry(p).replaceFirst("<entry>",
                        "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"));
        reply.headers.put("Location", "https://gdata.youtube.com/feeds/api/users/default/playlists/" + p.id);
        return reply;
    }

    private static Reply addToPlaylist(Catalogue c, Request r, String playlistId) {
        Playlist p = c.playlists.get(playlistId);
        if (p == null) return gdataError(404, "Playlist not found");
        String id = element(r.body, "id");
        Video v = id == null ? null : c.find("youtube", id.trim());
        if (v == null) return gdataError(400, "Invalid value for id: " + id);
        int position;
        synchronized (c.playlists) {
            p.videos.add(v.id);
            position = p.videos.size();
        }
        String entryId = "PLE" + Catalogue.hash(p.id + v.id + position, 12).toUpperCase(Locale.ROOT);
        Reply reply = Reply.of(201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>"
                + atomEntry(v, "tag:youtube.com,2008:playlist:" + p.id + ":" + entryId).replaceFirst("<entry>",
                "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gd='http://schemas.google.com/g/2005' xmlns:yt='http://gdata.youtube.com/schemas/2007'><yt:position>" + position + "</yt:position>"));
        reply.headers.put("Location", "https://gdata.youtube.com/feeds/api/playlists/" + p.id + "/" + entryId);
        return reply;
    }

    private static String element(String body, String name) {
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(2) : null;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static Reply gdataError(int status, String message) {
        return Reply.of(status, "application/vnd.google.gdata.error+xml",
                "<errors xmlns='http://schemas.google.com/g/2005'><error><domain>GData</domain><code>"
                        + (status == 404 ? "ResourceNotFoundException" : "InvalidRequestUriException")
                        + "</code><internalReason>" + xml(message) + "</internalReason></error></errors>");
    }

    // ---- www.youtube.com and the streams ----

    private static final int[] ITAGS = {22, 43, 18, 36, 17};

    private static String typeOf(int itag) {
        switch (itag) {
            case 22: case 18: return "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"";
            case 43: return "video/webm; codecs=\"vp8.0, vorbis\"";
            default: return "video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\"";
        }
    }

    private static String size(int itag) {
        switch (itag) {
            case 22: return "1280x720";
            case 36: return "320x240";
            case 17: return "176x144";
            default: return "640x360";
        }
    }

    private static String base(Video v, int itag) {
        return "http://r1.googlevideo.com/videoplayback?id=" + v.id + "&itag=" + itag + "&source=youtube&sparams=id,itag,source";
    }

    static String sig(Catalogue c, Video v, int itag) {
        return Catalogue.hash(c.settings.get("signing-secret") + v.id + itag, 40).toUpperCase(Locale.ROOT);
    }

    /** A playable stream URL of the video, signature included. */
    static String stream(Catalogue c, Video v, int itag) {
        return base(v, itag) + "&signature=" + sig(c, v, itag);
    }

    static Reply site(Catalogue c, Request r) {
        if (r.path.equals("/get_video_info")) {
            Video v = c.find("youtube", r.param("video_id", ""));
            if (v == null) {
                return Reply.of(200, "application/x-www-form-urlencoded",
                        "status=fail&errorcode=100&reason=" + enc("This video does not exist."));
            }
            StringBuilder fmts = new StringBuilder(), map = new StringBuilder();
            for (int itag : ITAGS) {
                if (itag == 22 && !v.hd) continue;
                if (fmts.length() > 0) {
                    fmts.append(',');
                    map.append(',');
                }
                fmts.append(itag).append('/').append(size(itag)).append("/9/0/115");
                map.append("itag=").append(itag).append("&type=").append(enc(typeOf(itag)))
                        .append("&quality=").append(itag == 22 ? "hd720" : itag == 36 || itag == 17 ? "small" : "medium")
                        .append("&fallback_host=").append("r1.googlevideo.com")
                        .append("&url=").append(enc(base(v, itag))).append("&sig=").append(sig(c, v, itag));
            }
            String body = "status=ok&video_id=" + v.id + "&title=" + enc(v.title) + "&author=" + enc(v.author)
                    + "&length_seconds=" + v.duration + "&view_count=" + v.views + "&avg_rating=" + v.rating
                    + "&keywords=" + enc(String.join(",", v.tags)) + "&thumbnail_url=" + enc(v.thumb().replace("hqdefault", "default"))
                    + "&iurlhq=" + enc(v.thumb()) + "&fmt_list=" + enc(fmts.toString())
                    + "&url_encoded_fmt_stream_map=" + enc(map.toString());
            return Reply.of(200, "application/x-www-form-urlencoded", body);
        }
        if (r.path.equals("/watch")) {
            Video v = c.find("youtube", r.param("v", ""));
            if (v == null) return Reply.of(404, "text/html; charset=UTF-8", "<html><body>This video is unavailable.</body></html>");
            return Reply.of(200, "text/html; charset=UTF-8", c.page(v));
        }
        return null;
    }

    static Reply playback(Catalogue c, Request r) {
        if (!r.path.equals("/videoplayback")) return null;
        Video v = c.find("youtube", r.param("id", ""));
        int itag = Catalogue.number(r.param("itag", ""), -1, -1, 1000);
        boolean offered = Arrays.stream(ITAGS).anyMatch(i -> i == itag) && (itag != 22 || (v != null && v.hd));
        if (v == null || !offered || !sig(c, v, itag).equals(r.param("signature"))) {
            return Reply.of(403, "text/plain", "Forbidden");
        }
        String type = typeOf(itag);
        // The Range header is not read, so this stub always sends the whole body with status 200,
        // whereas the video servers answer byte-range requests with partial content.
        return Reply.of(200, type.substring(0, type.indexOf(';')), Catalogue.video(type));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
