/*
 * Part of the online-service stand-in (see StandIn): the data of the online video services, read
 * from the one catalogue file catalogue.txt beside this class, with the filters, sort orders and
 * paging the services apply, the URLs each video's media lives at, and the small media files
 * (thumbnails, video files, web pages) served there.
 */
package com.peldedex.android.videos.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Loads catalogue.txt, where each record starts with a bracketed head (a type word, then its
 * arguments) followed by key: value lines. A key repeated within a record is joined with newlines,
 * and add turns each finished record into settings, a video, a playlist, an ad, an operator
 * category or a feed list, throwing on any other type. Relative dates such as -3d or -5h count
 * back from the load time held in now. The services' handlers then filter, search, sort and page
 * the videos, and media answers any URL that thumb, file or web builds for a video.
 */
final class Catalogue {

    static final class Video {
        String source, id, title, author = "", description = "", channel = "", type = "video/mp4";
        String provision = "", product = "", price = "0";
        Instant published;
        int duration, category;
        long views, likes;
        double rating;
        boolean explicit, hd;
        List<String> tags = new ArrayList<>();

        /** The thumbnail the services' answers link to. */
        String thumb() {
            switch (source) {
                case "youtube": return "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
                case "dailymotion": return "http://s1.dmcdn.net/" + id + "/x480.jpg";
                case "vine": return "http://v.cdn.vine.co/r/thumbs/" + id + ".jpg";
                case "vimeo": return "http://i.vimeocdn.com/video/" + id + "_640.jpg";
                case "metacafe": return "http://s.mcstatic.com/thumb/" + id + ".jpg";
                case "operator": return "http://vas196.example/icons/" + id + ".png";
                default: return "http://videos.example/thumbs/" + id + ".jpg";
            }
        }

        /** The video file itself, for the sources that hand one out directly, else null. */
        String file() {
            switch (source) {
                case "vine": return "http://v.cdn.vine.co/r/videos/" + id + ".mp4";
                case "operator": return "http://vas196.example/download/" + id + (type.contains("3gp") ? ".3gp" : ".mp4");
                case "vidhub": return "http://videos.example/media/" + id + ".mp4";
                default: return null;
            }
        }

        /** The web page (embed player) of the video. */
        String web() {
            switch (source) {
                case "youtube": return "http://www.youtube.com/embed/" + id;
                case "dailymotion": return "http://www.dailymotion.com/embed/video/" + id;
                case "vine": return "https://vine.co/v/" + Long.toString(Long.parseLong(id), 36);
                case "vimeo": return "http://player.vimeo.com/video/" + id;
                case "metacafe": return "http://www.metacafe.com/embed/" + id + "/";
                case "vidhub": return "http://videos.example/watch/" + id;
                default: return file();
            }
        }

        boolean taggedWith(String tag) {
            return tags.contains(tag.toLowerCase(Locale.ROOT));
        }
    }

    static final class Playlist {
        String id, title, summary = "";
        Instant published;
        final List<String> videos = new ArrayList<>();
    }

    static final class FeedList {
        String slug, title;
        final List<String[]> feeds = new ArrayList<>();
    }

    final Instant now = Instant.now();
    final Map<String, String> settings = new HashMap<>();
    final List<Video> videos = new ArrayList<>();
    final Map<String, Playlist> playlists = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<Integer, String> ads = new LinkedHashMap<>();
    final Map<Integer, String> operatorCategories = new LinkedHashMap<>();
    final Map<String, FeedList> feedLists = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static Catalogue load() throws Exception {
        Catalogue c = new Catalogue();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Catalogue.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            String[] head = null;
            Map<String, String> rec = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    if (head != null) c.add(head, rec);
                    head = line.substring(1, line.length() - 1).trim().split("\\s+");
                    rec = new LinkedHashMap<>();
                } else if (rec != null && line.indexOf(':') > 0) {
                    String key = line.substring(0, line.indexOf(':')).trim();
                    String value = line.substring(line.indexOf(':') + 1).trim();
                    rec.merge(key, value, (a, b) -> a + "\n" + b);
                }
            }
            if (head != null) c.add(head, rec);
        }
        return c;
    }

    private void add(String[] head, Map<String, String> r) {
        switch (head[0]) {
            case "settings":
                settings.putAll(r);
                break;
            case "video": {
                Video v = new Video();
                v.source = head[1];
                v.id = head[2];
                v.title = r.get("title");
                v.author = r.getOrDefault("author", "");
                v.description = r.getOrDefault("description", "");
                v.channel = r.getOrDefault("channel", "");
                v.published = date(r.get("published"));
                v.duration = Integer.parseInt(r.getOrDefault("duration", "0"));
                v.views = Long.parseLong(r.getOrDefault("views", "0"));
                v.likes = Long.parseLong(r.getOrDefault("likes", "0"));
                v.rating = Double.parseDouble(r.getOrDefault("rating", "0"));
                v.category = Integer.parseInt(r.getOrDefault("category", "0"));
                v.provision = r.getOrDefault("provision", "");
                v.product = r.getOrDefault("product", "");
                v.price = r.getOrDefault("price", "0");
                v.type = r.getOrDefault("type", "video/mp4");
                v.explicit = "yes".equals(r.get("explicit"));
                v.hd = "yes".equals(r.get("hd"));
                v.tags = list(r.get("tags"));
                videos.add(v);
                break;
            }
            case "playlist": {
                Playlist p = new Playlist();
                p.id = head[1];
                p.title = r.get("title");
                p.summary = r.getOrDefault("summary", "");
                p.published = date(r.get("published"));
                p.videos.addAll(list(r.get("videos")));
                playlists.put(p.id, p);
                break;
            }
            case "ad":
                ads.put(Integer.parseInt(head[1]), r.get("text"));
                break;
            case "operator-category":
                operatorCategories.put(Integer.parseInt(head[1]), r.get("title"));
                break;
            case "feeds": {
                FeedList f = new FeedList();
                f.slug = head[1];
                f.title = r.get("title");
                for (String feed : r.getOrDefault("feed", "").split("\n")) {
                    String[] parts = feed.split("\\|", 3);
                    if (parts.length == 3) f.feeds.add(new String[] {parts[0].trim(), parts[1].trim(), parts[2].trim()});
                }
                feedLists.put(f.slug, f);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown catalogue record " + head[0]);
        }
    }

    private Instant date(String s) {
        if (s == null) return now;
        if (s.startsWith("-")) {
            long n = Long.parseLong(s.substring(1, s.length() - 1));
            return now.minus(s.endsWith("h") ? Duration.ofHours(n) : Duration.ofDays(n));
        }
        return Instant.parse(s);
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String t : s.split(",")) {
                if (!t.trim().isEmpty()) out.add(t.trim());
            }
        }
        return out;
    }

    // ---- look-ups, filters, orders and pages ----

    List<Video> from(String source) {
        List<Video> out = new ArrayList<>();
        for (Video v : videos) if (v.source.equals(source)) out.add(v);
        return out;
    }

    Video find(String source, String id) {
        for (Video v : videos) if (v.source.equals(source) && v.id.equals(id)) return v;
        return null;
    }

    static List<Video> where(List<Video> in, Predicate<Video> keep) {
        List<Video> out = new ArrayList<>();
        for (Video v : in) if (keep.test(v)) out.add(v);
        return out;
    }

    /** The words of a query; anything that is not a letter or digit separates them. */
    static List<String> words(String q) {
        List<String> out = new ArrayList<>();
        if (q == null) return out;
        for (String w : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** How well a video answers a query: title words weigh most, then tags, then the rest. */
    static int score(Video v, List<String> words) {
        int score = 0;
        for (String w : words) {
            int s = 0;
            if (words(v.title).contains(w)) s = 3;
            else if (v.tags.contains(w)) s = 2;
            else if (words(v.description + " " + v.author + " " + v.channel).contains(w)) s = 1;
            if (s == 0) return 0;
            score += s;
        }
        return score;
    }

    /** The videos that hold every word of the query, best first; all of them when it is empty. */
    static List<Video> search(List<Video> in, String q) {
        List<String> words = words(q);
        if (words.isEmpty()) return new ArrayList<>(in);
        List<Video> out = where(in, v -> score(v, words) > 0);
        out.sort(Comparator.comparingInt((Video v) -> -score(v, words)).thenComparing(v -> -v.views));
        return out;
    }

    static final Comparator<Video> NEWEST = Comparator.comparing((Video v) -> v.published).reversed();
    static final Comparator<Video> MOST_VIEWED = Comparator.comparingLong((Video v) -> v.views).reversed();
    static final Comparator<Video> MOST_LIKED = Comparator.comparingLong((Video v) -> v.likes).reversed();
    static final Comparator<Video> BEST_RATED = Comparator.comparingDouble((Video v) -> v.rating).reversed()
            .thenComparing(MOST_LIKED);
    static final Comparator<Video> BY_TITLE = Comparator.comparing((Video v) -> v.title.toLowerCase(Locale.ROOT));

    /** Sorts by one of the order names the services take; an unknown or relevance order keeps the list. */
    static List<Video> order(List<Video> in, String order) {
        List<Video> out = new ArrayList<>(in);
        Comparator<Video> c = null;
        switch (order == null ? "" : order) {
            case "date": case "published": case "recent": case "newest": case "updated":
            case "createDateMDSP": case "most_recent":
                c = NEWEST;
                break;
            case "viewCount": case "visited": case "visited-today": case "visited-week":
            case "visited-month": case "most_played": case "totalClick": case "most_popular":
            case "most_viewed":
                c = MOST_VIEWED;
                break;
            case "rating": case "ranking": case "top_rated":
                c = BEST_RATED;
                break;
            case "most_liked": case "top_favorites": case "popular":
                c = MOST_LIKED;
                break;
            case "oldest":
                c = NEWEST.reversed();
                break;
            case "title": case "alphabetical":
                c = BY_TITLE;
                break;
            default:
        }
        if (c != null) out.sort(c);
        return out;
    }

    /** Keeps the videos published within a gdata time window: today, this_week, this_month. */
    List<Video> within(List<Video> in, String time) {
        int days = "today".equals(time) ? 1 : "this_week".equals(time) ? 7 : "this_month".equals(time) ? 30 : -1;
        if (days < 0) return in;
        Instant from = Instant.now().minus(Duration.ofDays(days));
        return where(in, v -> v.published.isAfter(from));
    }

    static <T> List<T> page(List<T> in, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, in.size()));
        int to = Math.max(from, Math.min(in.size(), from + Math.max(0, limit)));
        return new ArrayList<>(in.subList(from, to));
    }

    static int number(String s, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
        } catch (Exception e) {
            return fallback;
        }
    }

    // ---- date forms ----

    static String iso(Instant t) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(t);
    }

    static String rfc822(Instant t) {
        return DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC).format(t);
    }

    static String plain(Instant t) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(t);
    }

    static String hash(String s, int length) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.substring(0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- media files ----

    /**
     * The bytes and Content-Type of a media URL that some answer links to: a thumbnail, a video
     * file or a video's web page. Null for any other URL.
     */
    Object[] media(String host, String path) {
        String url = "http://" + host + path;
        String secure = "https://" + host + path;
        for (Video v : videos) {
            String thumb = v.thumb();
            if (url.equals(thumb) || ("youtube".equals(v.source) && (url.equals(thumb.replace("hqdefault", "default"))
                    || url.equals(thumb.replace("hqdefault", "mqdefault"))))) {
                return image(v.source + v.id + path, thumb.endsWith(".png"));
            }
            if (url.equals(v.file())) {
                return new Object[] {video(v.type), v.type};
            }
            if (url.equals(v.web()) || secure.equals(v.web())) {
                return new Object[] {page(v).getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8"};
            }
        }
        return null;
    }

    /**
     * The web page served here is a bare HTML page with a video element, or only the thumbnail
     * when no file is known, not the service's own embed player.
     */
    String page(Video v) {
        String file = v.file() != null ? v.file() : "youtube".equals(v.source) ? YouTube.stream(this, v, 18) : null;
        return "<!DOCTYPE html><html><head><title>" + Json.xml(v.title) + "</title></head><body><h1>"
                + Json.xml(v.title) + "</h1>"
                + (file != null ? "<video src=\"" + Json.xml(file) + "\" poster=\"" + Json.xml(v.thumb()) + "\" controls></video>"
                        : "<img src=\"" + Json.xml(v.thumb()) + "\" />")
                + "<p>" + Json.xml(v.description) + "</p><p>" + Json.xml(v.author) + "</p></body></html>";
    }

    /** A small picture in a colour of its own for each key, as PNG or JPEG. */
    Object[] image(String key, boolean png) {
        // Unlike the services' real thumbnails, every picture is a generated 160 by 90 fill whose
        // colour comes from the key's hash, with a white play triangle drawn on it. Each key and
        // format pair is drawn once and cached in files.
        byte[] bytes = files.computeIfAbsent(key + png, k -> {
            try {
                BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                int h = key.hashCode();
                g.setColor(new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)));
                g.fillRect(0, 0, 160, 90);
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[] {68, 68, 96}, new int[] {30, 60, 45}, 3);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, png ? "png" : "jpg", out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return new Object[] {bytes, png ? "image/png" : "image/jpeg"};
    }

    /** The first box of an MP4 or 3GP file: enough for a client to see what it got. */
    static byte[] video(String type) {
        String brand = type.contains("3gp") ? "3gp4" : type.contains("webm") ? "webm" : "isom";
        byte[] b = new byte[24];
        b[3] = 24;
        System.arraycopy("ftyp".getBytes(StandardCharsets.US_ASCII), 0, b, 4, 4);
        System.arraycopy(brand.getBytes(StandardCharsets.US_ASCII), 0, b, 8, 4);
        b[14] = 2;
        System.arraycopy(brand.getBytes(StandardCharsets.US_ASCII), 0, b, 16, 4);
        System.arraycopy("mp41".getBytes(StandardCharsets.US_ASCII), 0, b, 20, 4);
        return b;
    }
}
