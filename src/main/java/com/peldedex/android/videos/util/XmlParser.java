package com.peldedex.android.videos.util;

import java.io.IOException;

/**
 * Pull parser over a CustomInputStream. parse() moves to the next start tag and returns 1, or 0 at
 * the end of the stream; end tags, declarations, comments and CDATA between tags are skipped.
 * getName and getAttributeValue describe that tag. getText returns the raw characters up to its
 * end tag, with CDATA markers and entities left for the caller, and consumes them, so the children
 * of an element whose text was read are not visited.
 */
public class XmlParser {
	private CustomInputStream in;
	private String name = "";
	private String attributes = "";
	private String text;
	private boolean empty;

	public XmlParser(CustomInputStream in) {
		this.in = in;
	}

	public int parse() throws Exception {
		text = null;
		int c;
		while ((c = in.read()) != -1) {
			if (c != '<') continue;
			StringBuilder tag = new StringBuilder();
			char quote = 0;
			while ((c = in.read()) != -1) {
				if (quote == 0 && c == '>') break;
				if (c == '"' || c == '\'') quote = quote == 0 ? (char) c : quote == c ? 0 : quote;
				tag.append((char) c);
				if (tag.length() == 3 && tag.toString().equals("!--")) {
					skipTo("-->");
					break;
				}
				if (tag.length() == 8 && tag.toString().equals("![CDATA[")) {
					skipTo("]]>");
					break;
				}
			}
			if (c == -1) return 0;
			String t = tag.toString();
			if (t.length() == 0 || t.startsWith("/") || t.startsWith("?") || t.startsWith("!")) continue;
			empty = t.endsWith("/");
			if (empty) t = t.substring(0, t.length() - 1);
			int i = 0;
			while (i < t.length() && !Character.isWhitespace(t.charAt(i))) i++;
			name = t.substring(0, i);
			attributes = t.substring(i).trim();
			return 1;
		}
		return 0;
	}

	public String getName() {
		return name;
	}

	/**
	 * The attributes of the current start tag as written, e.g. url='a.jpg' height='90'. Another
	 * element name gives "".
	 */
	public String getAttributeValue(String elementName) {
		return name.equals(elementName) ? attributes : "";
	}

	/**
	 * Reading the text a second time gives the same value. A self-closing tag has "".
	 */
	public String getText() throws Exception {
		if (text == null) {
			text = empty ? "" : skipTo("</" + name + ">").trim();
		}
		return text;
	}

	public void close() throws IOException {
		in.close();
	}

	/**
	 * Reads up to and including end, returning what came before it.
	 */
	private String skipTo(String end) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			sb.append((char) c);
			if (c == end.charAt(end.length() - 1) && sb.length() >= end.length()
					&& sb.lastIndexOf(end) == sb.length() - end.length()) {
				sb.setLength(sb.length() - end.length());
				break;
			}
		}
		return sb.toString();
	}
}
