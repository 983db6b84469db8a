/*
 * Part of the online-service stand-in (see StandIn): the services other than YouTube. The
 * Dailymotion API (api.dailymotion.com), the Vine timelines (api.vineapp.com), the Camideo search
 * (api.camideo.com), the operator content API (vas196.example/api/), vidhub.example (the drawer's
 * feed lists, its JSON videos and the proxy that passes other feeds on as RSS items),
 * videos.example RSS, the vserv ad server (rq.vserv.mobi), subscribe.example and
 * geo-service.example.
 */
package com.peldedex.android.videos.standin;

import com.peldedex.android.videos.standin.Catalogue.FeedList;
import com.peldedex.android.videos.standin.Catalogue.Video;
import com.peldedex.android.videos.standin.StandIn.Reply;
import com.peldedex.android.videos.standin.StandIn.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.peldedex.android.videos.standin.Json.obj;
import static com.peldedex.android.videos.standin.Json.xml;

/**
 * Answers the requests that StandIn.dispatch routes here by host, building each reply from the
 * Catalogue's videos as JSON, operator XML, RSS, HTML or plain text. A handler returns null for a
 * path it does not serve, so dispatch falls back to the catalogue's media files or a 404. List
 * answers record their page of videos with listing, which lets the vidhub /data case dispatch
 * another URL and pass its videos on as RSS items through rssFeed. The subscription flag is static
 * and read from the settings on the first call, so subscribe and unsubscribe change it for the
 * rest of the process.
 */
final class Services {

    private Services() {
    }

    // ---- Dailymotion ----

    private static final List<String> DAILYMOTION_FIELDS = Arrays.asList("id", "title", "description", "channel",
            "channel.name", "owner", "owner.username", "created_time", "duration", "thumbnail_url",
            "thumbnail_240_url", "thumbnail_480_url", "embed_url", "url", "views_total", "rating", "tags", "explicit");

    static Reply dailymotion(Catalogue c, Request r) {
        String fieldList = r.param("fields", "id,title,channel,owner");
        List<String> fields = new ArrayList<>();
        for (String f : fieldList.split(",")) {
            if (!DAILYMOTION_FIELDS.contains(f.trim())) {
                return Reply.json(400, obj("error", obj("code", 400, "message", "Unknown field `" + f.trim() + "'",
                        "type", "invalid_parameter")));
            }
            fields.add(f.trim());
        }
        if (r.path.startsWith("/video/")) {
            Video v = c.find("dailymotion", r.path.substring("/video/".length()));
            if (v == null) return Reply.json(404, obj("error", obj("code", 404, "message", "This video does not exist.", "type", "not_found")));
            return Reply.json(200, dailymotionVideo(v, fields));
        }
        if (!r.path.equals("/videos")) return null;
        List<Video> list = c.from("dailymotion");
        if (!"false".equals(r.param("family_filter"))) list = Catalogue.where(list, v -> !v.explicit);
        if (r.param("channel") != null) list = Catalogue.where(list, v -> v.channel.equals(r.param("channel")));
        if (r.param("owners") != null) list = Catalogue.where(list, v -> v.author.equals(r.param("owners")));
        if (r.param("tags") != null) list = Catalogue.where(list, v -> v.taggedWith(r.param("tags")));
        list = Catalogue.search(list, r.param("search"));
        list = Catalogue.order(list, r.param("sort", r.param("search") != null ? "relevance" : "recent"));
        int page = Catalogue.number(r.param("page", "1"), 1, 1, 100);
        int limit = Catalogue.number(r.param("limit", "10"), 10, 1, 100);
        List<Video> shown = Catalogue.page(list, (page - 1) * limit, limit);
        List<Object> items = new ArrayList<>();
        for (Video v : shown) items.add(dailymotionVideo(v, fields));
        return Reply.json(200, obj("page", page, "limit", limit, "explicit", "false".equals(r.param("family_filter")),
                "total", list.size(), "has_more", page * limit < list.size(), "list", items)).listing(shown);
    }

    private static Map<String, Object> dailymotionVideo(Video v, List<String> fields) {
        Map<String, Object> m = obj();
        for (String f : fields) {
            Object value;
            switch (f) {
                case "id": value = v.id; break;
                case "title": value = v.title; break;
                case "description": value = v.description; break;
                case "channel": value = v.channel; break;
                case "channel.name": value = v.channel.isEmpty() ? "" : Character.toUpperCase(v.channel.charAt(0)) + v.channel.substring(1); break;
                case "owner": value = "x" + Catalogue.hash(v.author, 5); break;
                case "owner.username": value = v.author; break;
                // milliseconds since the epoch, as the app reads them
                case "created_time": value = v.published.toEpochMilli(); break;
                case "duration": value = v.duration; break;
                case "embed_url": value = v.web(); break;
                case "url": value = "http://www.dailymotion.com/video/" + v.id; break;
                case "views_total": value = v.views; break;
                case "rating": value = v.rating; break;
                case "tags": value = v.tags; break;
                case "explicit": value = v.explicit; break;
                // Every thumbnail field, thumbnail_url, thumbnail_240_url and thumbnail_480_url
                // alike, gets the same URL here, whereas the Dailymotion API gives a different
                // image size for each.
                default: value = v.thumb();
            }
            m.put(f, value);
        }
        return m;
    }

    // ---- Vine ----

    static Reply vine(Catalogue c, Request r, String path) {
        List<Video> list;
        if (path.startsWith("/timelines/tags/")) {
            String tag = path.substring("/timelines/tags/".length());
            list = Catalogue.order(Catalogue.where(c.from("vine"), v -> v.taggedWith(tag) || Catalogue.score(v, Catalogue.words(tag)) > 0), "recent");
        } else if (path.equals("/timelines/popular") || path.equals("/timelines/promoted")) {
            list = Catalogue.order(c.from("vine"), "most_liked");
        } else {
            return Reply.json(404, obj("code", 404, "data", "", "success", false, "error", "Not found"));
        }
        int page = Catalogue.number(r.param("page", "1"), 1, 1, 1000);
        int size = Catalogue.number(r.param("size", "10"), 10, 1, 100);
        List<Video> shown = Catalogue.page(list, (page - 1) * size, size);
        List<Object> records = new ArrayList<>();
        for (Video v : shown) {
            records.add(obj("postId", Long.parseLong(v.id), "videoUrl", v.file(), "shareUrl", v.web(),
                    "description", v.title, "thumbnailUrl", v.thumb(),
                    "created", Catalogue.iso(v.published).replace("Z", "000"),
                    "username", v.author, "userId", Long.parseLong(Catalogue.hash(v.author, 12), 16),
                    "likes", obj("count", v.likes, "records", new ArrayList<>()),
                    "loops", obj("count", v.likes * 10), "tags", v.tags));
        }
        boolean more = page * size < list.size();
        return Reply.json(200, obj("code", "", "data", obj("count", list.size(), "records", records,
                "nextPage", more ? page + 1 : null, "previousPage", page > 1 ? page - 1 : null, "size", size),
                "success", true, "error", "")).listing(shown);
    }

    // ---- Camideo ----

    static Reply camideo(Catalogue c, Request r) {
        if (!r.path.equals("/")) return null;
        if (r.param("key", "").isEmpty()) {
            return Reply.json(403, obj("Camideo", obj("error", "An API key is required")));
        }
        String source = r.param("source", "youtube");
        List<Video> list = Catalogue.search(c.from(source), r.param("q"));
        String sort = r.param("sort", r.param("orderby", "relevance"));
        if (!sort.startsWith("relev")) list = Catalogue.order(list, sort);
        int size = Catalogue.number(r.param("per_page", r.param("limit", r.param("max-results", "10"))), 10, 1, 50);
        int page = Catalogue.number(r.param("page", "1"), 1, 1, 1000);
        List<Video> shown = Catalogue.page(list, (page - 1) * size, size);
        List<Object> videos = new ArrayList<>();
        for (Video v : shown) {
            videos.add(obj("title", v.title, "embedCode", v.web(), "link", v.web(), "description", v.description,
                    "author", v.author, "duration", "" + v.duration, "views", "" + v.views,
                    "published", Catalogue.plain(v.published), "thumbnail", v.thumb(), "source", source));
        }
        return Reply.json(200, obj("Camideo", obj("query", r.param("q", ""), "source", source, "page", page,
                "totalResults", list.size(), "videos", videos))).listing(shown);
    }

    // ---- the operator content API ----

    static Reply operator(Catalogue c, Request r) {
        if (!r.path.startsWith("/api/")) return null;
        String action = r.path.substring("/api/".length());
        List<Video> all = c.from("operator");
        switch (action) {
            case "categoryContentList.action":
            case "query.action": {
                boolean query = action.equals("query.action");
                List<Video> list;
                String head = "<operResultCode>0</operResultCode><operDesc>Success</operDesc>";
                if (query) {
                    list = Catalogue.search(all, r.param("keyword", r.param("q", "")));
                } else {
                    int category = Catalogue.number(r.param("categoryID", ""), -1, -1, Integer.MAX_VALUE);
                    list = Catalogue.where(all, v -> v.category == category);
                    if (!c.operatorCategories.containsKey(category)) {
                        head = "<operResultCode>2001</operResultCode><operDesc>Category not found</operDesc>";
                    } else {
                        head += "<categoryName>" + xml(c.operatorCategories.get(category)) + "</categoryName>";
                    }
                }
                if (!query || r.param("sortField") != null) list = Catalogue.order(list, r.param("sortField", "createDateMDSP"));
                int size = Catalogue.number(r.param("pageSize", "10"), 10, 1, 100);
                int page = Catalogue.number(r.param("pageNo", "1"), 1, 1, 1000);
                List<Video> shown = Catalogue.page(list, (page - 1) * size, size);
                String node = query ? "content" : "categoryItem";
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><")
                        .append(query ? "queryResp" : "categoryContentListResp").append('>').append(head)
                        .append("<totalCount>").append(list.size()).append("</totalCount><pageNo>").append(page)
                        .append("</pageNo><pageSize>").append(size).append("</pageSize>");
                for (Video v : shown) sb.append(operatorItem(v, node));
                sb.append("</").append(query ? "queryResp" : "categoryContentListResp").append('>');
                return Reply.xml(200, sb.toString()).listing(shown);
            }
            case "contentDetailView.action": {
                Video v = c.find("operator", r.param("contentCode", ""));
                if (v == null) {
                    return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><contentDetailViewResp>"
                            + "<operResultCode>3001</operResultCode><operDesc>Content not found</operDesc></contentDetailViewResp>");
                }
                return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><contentDetailViewResp>"
                        + "<operResultCode>0</operResultCode><operDesc>Success</operDesc>" + operatorItem(v, "content")
                        + "</contentDetailViewResp>");
            }
            case "getdownloadURL.action": {
                Video v = null;
                for (Video o : all) {
                    if (o.provision.equals(r.param("contentCode")) && o.product.equals(r.param("productID"))) v = o;
                }
                if (v == null) {
                    return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getdownloadURLResp>"
                            + "<operResultCode>3002</operResultCode><operDesc>Content not available for download</operDesc>"
                            + "</getdownloadURLResp>");
                }
                return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getdownloadURLResp>"
                        + "<operResultCode>0</operResultCode><operDesc>Success</operDesc><contentType>" + v.type
                        + "</contentType><downloadURL>" + xml(v.file()) + "</downloadURL></getdownloadURLResp>");
            }
            default:
                return Reply.xml(404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorResp><operResultCode>404</operResultCode>"
                        + "<operDesc>Unknown action</operDesc></errorResp>");
        }
    }

    private static String operatorItem(Video v, String node) {
        String mark = v.rating == Math.floor(v.rating) ? "" + (int) v.rating : "" + v.rating;
        return "<" + node + "><contentCode>" + v.id + "</contentCode><contentName>" + xml(v.title)
                + "</contentName><contentDesc>" + xml(v.description) + "</contentDesc><iconPath>" + v.thumb()
                + "</iconPath><defaultCashPrice>" + v.price + "</defaultCashPrice><avgMark>" + mark
                + "</avgMark><provisionCode>" + v.provision + "</provisionCode><productId>" + v.product
                + "</productId><contentType>" + v.type + "</contentType><totalClick>" + v.views
                + "</totalClick><date>" + Catalogue.plain(v.published) + "</date><contentProviderName>"
                + xml(v.author) + "</contentProviderName></" + node + ">";
    }

    // ---- vidhub.example and videos.example ----

    static Reply vidhub(Catalogue c, Request r) throws Exception {
        switch (r.path) {
            case "/feeds": {
                FeedList f = c.feedLists.get(r.param("category", ""));
                if (f == null) return Reply.xml(404, rss("Not found", new StringBuilder()));
                StringBuilder items = new StringBuilder();
                for (String[] feed : f.feeds) {
                    items.append("<item><title>").append(xml(feed[1])).append("</title><link><![CDATA[")
                            .append(feed[2]).append("]]></link><description>").append(xml(f.title + ": " + feed[1]))
                            .append("</description><category>").append(feed[0]).append("</category></item>");
                }
                return Reply.xml(200, rss(f.title, items));
            }
            case "/videos": {
                List<Video> list = Catalogue.search(c.from("vidhub"), r.param("q"));
                if (r.param("category") != null) list = Catalogue.where(list, v -> v.taggedWith(r.param("category")));
                list = Catalogue.order(list, r.param("orderby", "published"));
                int start = Catalogue.number(r.param("start-index", "1"), 1, 1, Integer.MAX_VALUE);
                int max = Catalogue.number(r.param("max-results", "10"), 10, 0, 50);
                List<Video> shown = Catalogue.page(list, start - 1, max);
                List<Object> videos = new ArrayList<>();
                for (Video v : shown) {
                    videos.add(obj("id", v.id, "title", v.title, "published", Catalogue.iso(v.published),
                            "authors", List.of(obj("name", v.author)),
                            "media", obj("description", obj("text", v.description),
                                    "content", List.of(obj("url", "media/" + v.id + ".mp4", "type", v.type, "duration", "" + v.duration)),
                                    "thumbnail", List.of(obj("url", "thumbs/" + v.id + ".jpg", "width", 160, "height", 90))),
                            "statistics", obj("viewCount", "" + v.views)));
                }
                return Reply.json(200, obj("totalResults", list.size(), "startIndex", start, "itemsPerPage", max,
                        "videos", videos)).listing(shown);
            }
            case "/data": {
                if (!"get".equals(r.param("type")) || r.param("url", "").isEmpty()) {
                    return Reply.of(400, "text/plain; charset=UTF-8", "type=get and url are required");
                }
                int size = Catalogue.number(r.param("size", "10"), 10, 0, 50);
                Reply inner = StandIn.dispatch(Request.of(r.param("url")));
                List<Video> videos = inner.videos == null ? new ArrayList<>() : Catalogue.page(inner.videos, 0, size);
                return Reply.xml(inner.videos == null ? 502 : 200, rssFeed(r.param("widget", ""), videos)).listing(videos);
            }
            default:
                return null;
        }
    }

    static Reply rss(Catalogue c, Request r) {
        if (!r.path.equals("/rss")) return null;
        List<Video> list = Catalogue.search(c.from("vidhub"), r.param("q"));
        String tag = r.param("tag");
        if (tag != null) list = Catalogue.where(list, v -> v.taggedWith(tag));
        list = c.within(Catalogue.order(list, r.param("orderby", "published")), r.param("time"));
        List<Video> shown = Catalogue.page(list, 0, Catalogue.number(r.param("limit", "20"), 20, 0, 50));
        return Reply.xml(200, rssFeed(tag == null ? "Videos" : "Videos: " + tag, shown)).listing(shown);
    }

    /** Videos as RSS items in the fields the app reads: link, image, other (views), attribute1 (seconds), attribute2 (author). */
    static String rssFeed(String title, List<Video> videos) {
        StringBuilder items = new StringBuilder();
        for (Video v : videos) {
            items.append("<item><title>").append(xml(v.title)).append("</title><link><![CDATA[").append(v.web())
                    .append("]]></link><description>").append(xml(v.description)).append("</description><category>")
                    .append(v.tags.isEmpty() ? v.source : v.tags.get(0)).append("</category><pubDate>")
                    .append(Catalogue.rfc822(v.published)).append("</pubDate><image>").append(v.thumb())
                    .append("</image><other>").append(v.views).append("</other><attribute1>").append(v.duration)
                    .append("</attribute1><attribute2>").append(xml(v.author)).append("</attribute2></item>");
        }
        return rss(title, items);
    }

    private static String rss(String title, StringBuilder items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + xml(title)
                + "</title>" + items + "</channel></rss>";
    }

    // ---- ads, subscription, location ----

    static Reply ads(Catalogue c, Request r) {
        if (r.path.equals("/getad.php")) {
            if (r.param("adspot", "").isEmpty() || c.ads.isEmpty()) return Reply.of(200, "text/html", "No Ad");
            // The context names the banner shown last; the next one follows it.
            String context = r.headers.getFirst("X-VSERV-CONTEXT");
            int last = context == null ? -1 : Catalogue.number(context.replaceAll("\\D", ""), -1, -1, Integer.MAX_VALUE);
            int id = c.ads.keySet().iterator().next();
            for (int n : c.ads.keySet()) {
                if (n > last) {
                    id = n;
                    break;
                }
            }
            Reply reply = Reply.of(200, "text/html; charset=UTF-8", "<html><body><a href=\"http://rq.vserv.mobi/click?banner="
                    + id + "&adspot=" + YouTube.enc(r.param("adspot")) + "\">" + xml(c.ads.get(id))
                    + "<img src=\"http://rq.vserv.mobi/banners/" + id + ".png\" /></a></body></html>");
            reply.headers.put("X-VSERV-CONTEXT", "[{\"!=\":\"bannerid:" + id + "\"}]");
            return reply;
        }
        if (r.path.startsWith("/banners/") && r.path.endsWith(".png")) {
            int id = Catalogue.number(r.path.substring(9, r.path.length() - 4), -1, -1, Integer.MAX_VALUE);
            if (!c.ads.containsKey(id)) return null;
            Object[] img = c.image("ad" + id, true);
            return Reply.of(200, (String) img[1], (byte[]) img[0]);
        }
        if (r.path.equals("/click")) {
            String text = c.ads.get(Catalogue.number(r.param("banner", ""), -1, -1, Integer.MAX_VALUE));
            if (text == null) return null;
            return Reply.of(200, "text/html; charset=UTF-8", "<html><body><h1>" + xml(text) + "</h1></body></html>");
        }
        return null;
    }

    private static Boolean subscribed;

    static synchronized Reply subscribe(Catalogue c, Request r) {
        if (subscribed == null) subscribed = "yes".equals(c.settings.get("subscribed"));
        String service = c.settings.get("service");
        String text;
        switch (r.path) {
            case "/subscribe/videos/check":
                text = subscribed ? "active" : "inactive";
                break;
            case "/subscribe/videos/subscribe":
                text = subscribed ? "You are already subscribed to " + service + "." : "You are now subscribed to " + service + ".";
                subscribed = true;
                break;
            case "/subscribe/videos/unsubscribe":
                text = subscribed ? "You have been unsubscribed from " + service + "." : "You are not subscribed to " + service + ".";
                subscribed = false;
                break;
            default:
                return null;
        }
        return Reply.of(200, "text/plain; charset=UTF-8", text);
    }

    /** The country of the caller: the region of its Accept-Language, else the catalogue's country. */
    static Reply geo(Catalogue c, Request r) {
        if (!r.path.equals("/location")) return null;
        String lang = r.headers.getFirst("Accept-Language");
        String country = c.settings.get("country");
        if (lang != null && lang.matches("[a-zA-Z]{2}[-_][a-zA-Z]{2}.*")) country = lang.substring(3, 5);
        return Reply.of(200, "text/plain", country.toLowerCase(Locale.ROOT));
    }
}
