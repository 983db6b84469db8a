/*
 * Stand-in for the online services the app calls: the YouTube Data API v3, gdata.youtube.com and
 * www.youtube.com (YouTube.java), Dailymotion, Vine, Camideo, the operator content API, the vserv
 * ad server, subscribe.example, geo-service.example, vidhub.example, videos.example
 * (Services.java) and the media hosts their answers link to (Catalogue.java). One JDK HTTP server
 * on 127.0.0.1 ports 80 and 8080 and one HTTPS server on port 443 answer by host name, computing
 * every answer from the request over catalogue.txt. The host names reach this machine through
 * stubs/hosts (-Djdk.net.hosts.file); the certificate is made by tools/stand-in-cert.sh, and the
 * same key store is the clients' trust store (-Djavax.net.ssl.trustStore).
 */
package com.peldedex.android.videos.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {

    static final class Request {
        String method = "GET", host = "", path = "/", body = "";
        final Map<String, String> query = new LinkedHashMap<>();
        Headers headers = new Headers();

        String param(String name) {
            return query.get(name);
        }

        String param(String name, String fallback) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        /** A request for a URL, as the vidhub proxy makes one for the feed it is asked about. */
        static Request of(String url) throws Exception {
            URI u = new URI(url);
            Request r = new Request();
            r.host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            r.path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            r.form(u.getRawQuery());
            return r;
        }

        void form(String raw) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                query.putIfAbsent(k, v);
            }
        }
    }

    static final class Reply {
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
        /** For list answers: the videos listed, so that the vidhub proxy can pass them on. */
        List<Catalogue.Video> videos;

        static Reply of(int status, String type, String body) {
            return of(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply of(int status, String type, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply json(int status, Object value) {
            return of(status, "application/json; charset=UTF-8", Json.write(value));
        }

        static Reply xml(int status, String xml) {
            return of(status, "application/xml; charset=UTF-8", xml);
        }

        Reply listing(List<Catalogue.Video> videos) {
            this.videos = videos;
            return this;
        }
    }

    static final String STARTED = "standin.started";
    static final int[] HTTP_PORTS = {80, 8080};
    static final int HTTPS_PORT = 443;
    private static Catalogue catalogue;

    private StandIn() {
    }

    /**
     * Starts the stand-in unless this JVM already did (the flag is a system property, so a copy of
     * this class in another class loader sees it too). A port that another process holds is left
     * to the server already there.
     */
    public static synchronized void startOnce() {
        if (System.getProperty(STARTED) != null) return;
        System.setProperty(STARTED, "starting");
        // Servers started from a daemon thread get daemon dispatcher threads, so they never keep
        // the JVM alive.
        Thread t = new Thread(StandIn::start, "stand-in-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the stand-in on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Stand-in listening on 127.0.0.1 ports 80, 443 and 8080");
        Thread.currentThread().join();
    }

    private static void start() {
        try {
            catalogue = Catalogue.load();
            for (int port : HTTP_PORTS) {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                    serve(s);
                } catch (java.net.BindException e) {
                    inUse(port);
                }
            }
            String store = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore"));
            if (store == null) {
                System.err.println("stand-in: no key store (javax.net.ssl.trustStore), HTTPS not served");
            } else {
                try {
                    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
                    s.setHttpsConfigurator(new HttpsConfigurator(tls(store)));
                    serve(s);
                } catch (java.net.BindException e) {
                    inUse(HTTPS_PORT);
                }
            }
            System.setProperty(STARTED, "yes");
        } catch (Exception e) {
            System.err.println("stand-in: not started: " + e);
            e.printStackTrace();
        }
    }

    private static void inUse(int port) {
        boolean answers;
        try (Socket s = new Socket("127.0.0.1", port)) {
            answers = true;
        } catch (Exception e) {
            answers = false;
        }
        System.err.println("stand-in: port " + port + " is taken" + (answers ? "; using the server already there" : ""));
    }

    /**
     * TLS on Conscrypt when it is on the class path: Robolectric makes Conscrypt the first
     * security provider, after which the JDK's own TLS server fails in the same JVM.
     */
    private static SSLContext tls(String store) throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        Provider conscrypt = null;
        try {
            conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (Throwable e) {
            // not on the class path: the JDK's provider serves
        }
        SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.headers = ex.getRequestHeaders();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.path = ex.getRequestURI().getRawPath();
            r.form(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) r.form(r.body);
            Reply p;
            try {
                p = dispatch(r);
            } catch (Exception e) {
                e.printStackTrace();
                p = Reply.of(500, "text/plain", "stand-in error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", p.type);
            for (Map.Entry<String, String> h : p.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(p.status, head || p.body.length == 0 ? -1 : p.body.length);
            if (!head && p.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(p.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Answers a request by its host name and path. */
    static Reply dispatch(Request r) throws Exception {
        Catalogue c = catalogue;
        String decodedPath = decode(r.path);
        Reply p = null;
        switch (r.host) {
            case "www.googleapis.com": p = YouTube.dataApi(c, r); break;
            case "gdata.youtube.com": p = YouTube.gdata(c, r); break;
            case "www.youtube.com": case "youtube.com": p = YouTube.site(c, r); break;
            case "r1.googlevideo.com": p = YouTube.playback(c, r); break;
            case "api.dailymotion.com": p = Services.dailymotion(c, r); break;
            case "api.vineapp.com": p = Services.vine(c, r, decodedPath); break;
            case "api.camideo.com": p = Services.camideo(c, r); break;
            case "vas196.example": p = Services.operator(c, r); break;
            case "vidhub.example": p = Services.vidhub(c, r); break;
            case "videos.example": p = Services.rss(c, r); break;
            case "rq.vserv.mobi": p = Services.ads(c, r); break;
            case "subscribe.example": p = Services.subscribe(c, r); break;
            case "geo-service.example": p = Services.geo(c, r); break;
            default:
        }
        if (p != null) return p;
        Object[] media = c.media(r.host, r.path);
        if (media != null) return Reply.of(200, (String) media[1], (byte[]) media[0]);
        return Reply.of(404, "text/plain; charset=UTF-8", "Not found: " + r.host + r.path);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
