/*
 * Part of the online-service stand-in (see StandIn): writes the JSON answers of the stand-in's
 * services, applies the YouTube Data API "fields" selector, and escapes XML text.
 */
package com.peldedex.android.videos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns maps, lists, numbers, booleans and null into JSON text, and writes any other value as a
 * string from its toString, with control characters escaped. select parses a partial-response
 * selector into a tree of names, where null keeps the whole value. apply then walks the value with
 * that tree, keeping only the named keys of each map and applying the same tree to every list
 * element.
 */
final class Json {

    private Json() {
    }

    /** An object from name, value pairs, in that order. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** A gdata text node: {"$t": value}. */
    static Map<String, Object> t(Object value) {
        return obj("$t", value);
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            string(sb, v.toString());
        }
    }

    private static void string(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Keeps only what a partial-response selector names, e.g. "items(id,snippet/title)". A null
     * or empty selector keeps everything.
     */
    static Object select(Object value, String fields) {
        if (fields == null || fields.trim().isEmpty()) return value;
        return apply(value, parseList(fields.replace(" ", ""), new int[] {0}));
    }

    private static Map<String, Object> parseList(String s, int[] p) {
        Map<String, Object> m = new LinkedHashMap<>();
        while (p[0] < s.length()) {
            char c = s.charAt(p[0]);
            if (c == ')') {
                p[0]++;
                break;
            }
            if (c == ',') {
                p[0]++;
                continue;
            }
            parseElement(s, p, m);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static void parseElement(String s, int[] p, Map<String, Object> into) {
        int start = p[0];
        while (p[0] < s.length() && ",()/".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String name = s.substring(start, p[0]);
        Map<String, Object> child = null;
        if (p[0] < s.length() && s.charAt(p[0]) == '/') {
            p[0]++;
            child = new LinkedHashMap<>();
            parseElement(s, p, child);
        } else if (p[0] < s.length() && s.charAt(p[0]) == '(') {
            p[0]++;
            child = parseList(s, p);
        }
        // A name selected whole (null) stays whole; two partial selections merge.
        Object old = into.get(name);
        if (old != null && child != null) {
            ((Map<String, Object>) old).putAll(child);
        } else if (!into.containsKey(name) || child == null) {
            into.put(name, child);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object apply(Object value, Map<String, Object> tree) {
        if (tree == null) return value;
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) out.add(apply(o, tree));
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> in = (Map<String, Object>) value;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : tree.entrySet()) {
                if (in.containsKey(e.getKey())) {
                    out.put(e.getKey(), apply(in.get(e.getKey()), (Map<String, Object>) e.getValue()));
                }
            }
            return out;
        }
        return value;
    }

    static String xml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
