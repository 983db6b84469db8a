/*
 * Text helpers for feed and URL strings: a literal splitter, a literal replace-all that the other
 * methods build on, an HTML tag stripper that hands its output to an entity decoder, a loose URL
 * test and a keyword filter. Every method is static and uses indexOf, substring and contains
 * rather than regular expressions, so separators and patterns are matched character for character.
 */
package com.peldedex.android.videos.util;

import java.util.Hashtable;
import java.util.Vector;

public class StringUtil {
    private static Hashtable m_strings = new Hashtable();

    /**
     * Utility function that will split a string into an array based on a deliminator value.
     */
    public static String[] split(String original, String separator) {
        // Each separator found splits off the text before it, and the search restarts on the
        // remainder, so the pieces come out in order.
        Vector nodes = new Vector();

        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // The leftover after the last separator is always added, so split("a,,b,", ",") gives "a",
        // "", "b" and "", and a string without the separator gives a one-element array.
        nodes.addElement(original);

        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = (String) nodes.elementAt(loop);
            }
        }
        return result;
    }

    /**
     * Global string replacement function
     *
     * @param s -
     *          source string object
     * @param f -
     *          string to find in s
     * @param r -
     *          string to replace with
     * @return new string
     */
    public static String replace(String s, String f, String r) {
        int index01 = 0;

        // A null source or pattern returns the source unchanged, and a null replacement is treated
        // as empty, which deletes each match.
        if ((s == null) || (f == null)) {
            return s;
        }
        if (r == null) {
            r = "";
        }
        index01 = s.indexOf(f);
        // Each match rebuilds the whole string, so the cost grows with the number of matches times
        // the string length.
        while (index01 != -1) {
            s = s.substring(0, index01) + r + s.substring(index01 + f.length());
            // The search resumes after the inserted replacement, so text inside it is never
            // rescanned: replace("aa", "a", "ab") gives "abab".
            index01 += r.length();
            index01 = s.indexOf(f, index01);
        }
        return s;
    }

    //parse string with possible HTML
    public static String removeHtml(String text) {

        try {
            // Null stays null, and text with no "<" skips tag handling and only has its entities
            // decoded.
            if (text == null) {
                return null;
            } else if (text.indexOf("<") == -1) {
                return decodeEntities(text);
            }
            String plainText = "";
            String htmlText = text;
            // Paragraph ends and "<br/>" become newlines before tags are stripped, while "<br>" is
            // dropped with no newline, so "<p>Hi</p>there" ends as "Hi\nthere".
            htmlText = replace(htmlText, "</p>", "\n");
            htmlText = replace(htmlText, "<br/>", "\n");
            htmlText = replace(htmlText, "<br>", "");
            // Remove CDATA Tags
            htmlText = removeCDATA(htmlText);

            int htmlStartIndex = htmlText.indexOf("<", 0);
            if (htmlStartIndex == -1)
                return htmlText;

            // Each pass keeps the text before the next "<", drops everything through the following
            // ">", and then searches the rest again.
            while (htmlStartIndex >= 0) {
                int htmlEndIndex = htmlText.indexOf(">", htmlStartIndex);
                // An unclosed tag is kept as plain text
                if (htmlEndIndex == -1)
                    break;
                plainText = plainText + htmlText.substring(0, htmlStartIndex);
                htmlText = htmlText.substring(htmlEndIndex + 1);
                htmlStartIndex = htmlText.indexOf("<", 0);
            }
            plainText = plainText + htmlText;
            // Entities are decoded only after tags are stripped, so "&lt;b&gt;" survives as the
            // literal text "<b>" instead of being removed.
            plainText = decodeEntities(plainText.trim());
            return plainText;
        } catch (Exception e) {
            // Any exception along the way is logged, and the original input is returned unchanged.
            Log.error("Error while removing HTML: " + e.toString(), e);
        }
        return text;
    }

    //parse string with possible CDATA
    public static String removeCDATA(String htmlText) {
        // Only the CDATA markers are deleted and their content is kept, so "<![CDATA[a<b]]>"
        // leaves "a<b" for the tag pass.
        htmlText = replace(htmlText, "<![CDATA[", "");
        htmlText = replace(htmlText, "]]>", "");
        return htmlText;
    }

    /**
     * Utility function that replaces known HTML entities and common encoding artifacts.
     * Any non-mapped value will be left in the original form.
     *
     * @param html -
     *             Incoming HTML that needs to be processed
     * @return Processed HTML string.
     */
    public static String decodeEntities(String html) {

        // Matching is literal and case-sensitive, and each line rescans the whole string. Order
        // matters. Entities decoded before "&amp;" are decoded once, so "&amp;lt;" ends as "&lt;".
        // Entities decoded after it are also caught in their escaped form, so "&amp;quot;" ends as
        // a double quote.
        html = replace(html, "&lt;", "<");
        html = replace(html, "&gt;", ">");
        html = replace(html, "&nbsp;", " ");
        html = replace(html, "&apos;", "'");
        html = replace(html, "&amp;", "&");
        html = replace(html, "&auml;", "ä");
        html = replace(html, "&ouml;", "ö");
        html = replace(html, "&quot;", "\"");
        html = replace(html, "&lquot;", "'");
        html = replace(html, "&ldquo;", "\"");
        html = replace(html, "&rdquo;", "\"");
        html = replace(html, "&bdquo;", "\u201e");
        html = replace(html, "&rquot;", "'");
        html = replace(html, "&rsquo;", "'");
        html = replace(html, "&lsquo;", "'");
        html = replace(html, "&sbquo;", "‚");
        html = replace(html, "&#xd;", "\r"); // CR (Carriage Return)
        // Case decides the result: "&#xd;" becomes a carriage return and "&#xD;" becomes a space.
        html = replace(html, "&#xD;", " ");
        // Numeric references are matched as exact digit strings, so "&#064;" is not caught by the
        // "&#64;" line, and only the spellings listed here are decoded.
        html = replace(html, "&#64;", "@");
        html = replace(html, "&#91;", "[");
        html = replace(html, "&#92;", "\\");
        html = replace(html, "&#93;", "]");
        html = replace(html, "&#94;", "^");
        html = replace(html, "&#95;", "_");
        html = replace(html, "&#96;", "'");
        html = replace(html, "&#160;", " "); // no-break space
        html = replace(html, "&#163;", "£");
        html = replace(html, "&#165;", "¥");
        html = replace(html, "&#215;", "x");
        html = replace(html, "&#233;", "é");
        html = replace(html, "&#8206;", "");
        html = replace(html, "&#8211;", "-");
        html = replace(html, "&#8211;", "—");
        html = replace(html, "&#8212;", "—");
        html = replace(html, "&#8213;", "—");
        html = replace(html, "&#8214;", "—");
        html = replace(html, "&#8215;", "—");
        html = replace(html, "&#8216;", "'");
        html = replace(html, "&#8217;", "'");
        html = replace(html, "&#8220;", "\"");
        html = replace(html, "&#8221;", "\"");
        html = replace(html, "&#8230;", "...");
        html = replace(html, "&#8242;", "′");
        html = replace(html, "&#8243;", "″");
        html = replace(html, "&#34;", "\"");
        html = replace(html, "&#35;", "#");
        html = replace(html, "&#36;", "$");
        html = replace(html, "&#37;", "%");
        html = replace(html, "&#38;", "&");
        html = replace(html, "&#39;", "'");
        html = replace(html, "&#45;", "-");
        // Zero-padded forms need their own lines because matching is literal.
        html = replace(html, "&#034;", "\"");
        html = replace(html, "&#035;", "#");
        html = replace(html, "&#036;", "$");
        html = replace(html, "&#037;", "%");
        html = replace(html, "&#038;", "&");
        html = replace(html, "&#039;", "'");
        html = replace(html, "&#145;", "'");
        html = replace(html, "&#176;", "°");
        html = replace(html, "&#180;", "'");
        html = replace(html, "&deg;", "°");
        html = replace(html, "&copy;", "©");
        html = replace(html, "&egrave;", "e");
        // These entries replace literal character sequences rather than entities, using the same
        // replace calls, so they apply wherever those exact characters appear.
        html = replace(html, "Ã¤", "ä");
        html = replace(html, "Ã¶", "ö");
        html = replace(html, "â??", "'");
        html = replace(html, "â‚¬", "€");
        html = replace(html, "\uffc3\uffa2\uffc2\uff82\uffc2\uffac", "");
        html = replace(html, "\u0091", "");

        // Each pattern is built from three char values and matched literally, like the string
        // entries above.
        html = replace(html, String.valueOf((char) 0xE2) + (char) (0x80) + (char) (0x99), "'");
        html = replace(html, String.valueOf((char) 0xE2) + (char) (0x80) + (char) (0xA6), "...");
        html = replace(html, String.valueOf((char) 0xE2) + (char) (0x80) + (char) (0x9C), "\"");
        html = replace(html, String.valueOf((char) 0xE2) + (char) (0x80) + (char) (0x9D), "\"");

        // A null input passes through every step because replace returns a null source as is, so
        // the result is null.
        return html;
    }

    /**
     * Simple method to determine if a string has URL format.
     * @param texturl -
     *          Incoming string (possible URL)
     * @return boolean
     */
    public static boolean isURL(String texturl) {
        if ((texturl == null)
                || (texturl.startsWith("http://") == false)
                && (texturl.startsWith("https://") == false)
                && (texturl.startsWith("www.") == false)
                && (texturl.endsWith(".com") == false)
                && (texturl.endsWith(".org") == false)
                && (texturl.endsWith(".net") == false)) {
            return false;
        }
        return true;
    }


    /**
     * Returns true when the lowercased text contains any listed entry as a substring. The checks
     * stop at the first hit, and a null argument throws NullPointerException.
     */
    public static boolean hasCensorString(String rowText){

         // Lowercasing uses the default locale. Because matching is by substring, an entry also
         // matches inside a longer word, and entries that end in a space, such as "hot ", match
         // only where that space follows in the text.
         return rowText.toLowerCase().contains("sex") ||
                rowText.toLowerCase().contains("porn") ||
                rowText.toLowerCase().contains("xx") ||
                rowText.toLowerCase().contains("naked") ||
                rowText.toLowerCase().contains("nude") ||
                rowText.toLowerCase().contains("nudist") ||
                rowText.toLowerCase().contains("twerk") ||
                rowText.toLowerCase().contains("balls") ||
                rowText.toLowerCase().contains("penis") ||
                rowText.toLowerCase().contains("pussy") ||
                rowText.toLowerCase().contains("vagina") ||
                rowText.toLowerCase().contains("cunt") ||
                rowText.toLowerCase().contains("fuck") ||
                rowText.toLowerCase().contains("dick") ||
                rowText.toLowerCase().contains("shit") ||
                rowText.toLowerCase().contains("ass") ||
                rowText.toLowerCase().contains("boob") ||
                rowText.toLowerCase().contains("nipple") ||
                rowText.toLowerCase().contains("tits") ||
                rowText.toLowerCase().contains("orgasm") ||
                rowText.toLowerCase().contains("condom") ||
                rowText.toLowerCase().contains("erotic") ||
                rowText.toLowerCase().contains("panty") ||
                rowText.toLowerCase().contains("panties") ||
                rowText.toLowerCase().contains("thong") ||
                rowText.toLowerCase().contains("clitor") ||
                rowText.toLowerCase().contains("prostitute") ||
                rowText.toLowerCase().contains("hooker") ||
                rowText.toLowerCase().contains("suck") ||
                rowText.toLowerCase().contains("sperm") ||
                rowText.toLowerCase().contains("blowjob") ||
                rowText.toLowerCase().contains("blow job") ||
                rowText.toLowerCase().contains("threesome") ||
                rowText.toLowerCase().contains("bbw") ||
                rowText.toLowerCase().contains("anus") ||
                rowText.toLowerCase().contains("anal") ||
                rowText.toLowerCase().contains("gay") ||
                rowText.toLowerCase().contains("orgy") ||
                rowText.toLowerCase().contains("lesbian") ||
                rowText.toLowerCase().contains("squirt") ||
                rowText.toLowerCase().contains("upskirt") ||
                rowText.toLowerCase().contains("undress") ||
                rowText.toLowerCase().contains("masturbat") ||
                rowText.toLowerCase().contains("milf") ||
                rowText.toLowerCase().contains("teen") ||
                rowText.toLowerCase().contains("ebony") ||
                rowText.toLowerCase().contains("hoes") ||
                rowText.toLowerCase().contains("bitch") ||
                rowText.toLowerCase().contains("cucko") ||
                rowText.toLowerCase().contains("ghetto") ||
                rowText.toLowerCase().contains("hentai") ||
                rowText.toLowerCase().contains("manga") ||
                rowText.toLowerCase().contains("lolita") ||
                rowText.toLowerCase().contains("strip") ||
                rowText.toLowerCase().contains("tentacle") ||
                rowText.toLowerCase().contains("bang") ||
                rowText.toLowerCase().contains("cock") ||
                rowText.toLowerCase().contains("xvideo") ||
                rowText.toLowerCase().contains("grope") ||
                rowText.toLowerCase().contains("groping") ||
                rowText.toLowerCase().contains("fingering") ||
                rowText.toLowerCase().contains("pono") ||
                rowText.toLowerCase().contains("hot ") ||
                rowText.toLowerCase().contains("horny") ||
                rowText.toLowerCase().contains("playboy") ||
                rowText.toLowerCase().contains("topless") ||
                rowText.toLowerCase().contains("18+") ||
                rowText.toLowerCase().contains("19+") ||
                rowText.toLowerCase().contains("tube") ||
                rowText.toLowerCase().contains("dirty") ||
                rowText.toLowerCase().contains("booty") ||
                rowText.toLowerCase().contains("x ") ||
                rowText.toLowerCase().contains("xvideos") ||
                rowText.toLowerCase().contains("xnxx") ||
                rowText.toLowerCase().contains("webcam") ||
                rowText.toLowerCase().contains("adult") ||
                rowText.toLowerCase().contains("sensual") ||

                // Arabic strings
                rowText.toLowerCase().contains("سكس") ||
                rowText.toLowerCase().contains("أفلام") ||

                // Russian and Arabic strings
                rowText.toLowerCase().contains("секс") ||
                rowText.toLowerCase().contains("\u0627\u0641\u0644\u0627\u0645 \u0633\u0643\u0633") ||

                // Korean strings
                 rowText.toLowerCase().contains("\ub4dc\ub7fc") ||

                 rowText.toLowerCase().contains("эротика") ||
                 rowText.toLowerCase().contains("порнуха") ||
                 rowText.toLowerCase().contains("سكس") ||
                 rowText.toLowerCase().contains("سكسي") ||
                 rowText.toLowerCase().contains("Эротика") ;

    }
}
