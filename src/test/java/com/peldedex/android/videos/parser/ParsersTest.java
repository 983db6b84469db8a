/*
 * Feeds fixed XML, JSON and HTML strings to the app's parsers and checks the Content fields that
 * each parser fills. The XML parsers, ModelParser and SafaricomParser, take the name of the
 * element that starts an item and a count limit. They are read through the parse helper, which
 * wraps the string's UTF-8 bytes in a CustomInputStream and then returns getItems. The JSON
 * parsers take the whole string, a flag and a format version. TimeUtil.parseDate and
 * AdUtil.parseContent are checked as static helpers.
 */
package com.peldedex.android.videos.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.AdUtil;
import com.peldedex.android.videos.util.CustomInputStream;
import com.peldedex.android.videos.util.ResultParser;
import com.peldedex.android.videos.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(AppTestRunner.class)
public class ParsersTest {

    /**
     * Runs one parse call and returns the parser's item list afterwards. A parser may be passed in
     * again, as the RSS test does to check that a second stream gives the same first item.
     */
    private static List<Content> parse(ResultParser parser, String xml) throws Exception {
        parser.parse(new CustomInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        return parser.getItems();
    }

    @Test
    public void rssItemsKeepTheirFieldsAndTheLastItem() throws Exception {
        // The sample has a channel-level description with its own image, a CDATA link, and a
        // protocol-relative image inside an item's HTML description. Between items sits a comment
        // that contains angle brackets. The items include an enclosure image, one with only a
        // description, and a last one with only a link.
        String rss = "<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
                + "<description><![CDATA[<img src=\"/no.png\"/>]]></description>"
                + "<item><title>First &amp; best</title><link><![CDATA[http://a.example/1]]></link>"
                + "<description><![CDATA[<p><img src=\"//img.example/1.jpg\"/></p>]]></description>"
                + "<category>Music</category><other>12</other><pubDate>Tue, 04 Sep 2007 10:59:21 +0000</pubDate></item>"
                + "<!-- a <comment> --><item><title>Second</title><link>http://a.example/2</link>"
                + "<enclosure url=\"http://img.example/2.jpg\" type=\"image/jpeg\"/></item>"
                + "<item><description>no title, kept for its description</description></item>"
                + "<item><link>http://a.example/untitled-last</link></item></channel></rss>";
        // With -1 as the limit all kept items come back. The call with 1 at the end of this test
        // returns a single item.
        ModelParser parser = new ModelParser("item", -1);
        List<Content> items = parse(parser, rss);

        // Four item elements are in the feed but three Content objects are expected. The third has
        // an empty title, not null.
        assertEquals(3, items.size());
        Content first = items.get(0);
        // The &amp; entity is expected decoded to a plain '&'.
        assertEquals("First & best", first.getTitle());
        assertEquals("http://a.example/1", first.getLink());
        // The image comes from the img tag inside the description's CDATA, with an http: scheme
        // added to the "//" URL. The channel's "/no.png" is not used.
        assertEquals("http://img.example/1.jpg", first.getImage());
        assertEquals("Music", first.getCategory());
        assertEquals("12", first.getOther());
        // The date is read in GMT so that year and month don't depend on the machine's zone. The
        // pubDate carries +0000.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(first.getDate());
        assertEquals(2007, cal.get(Calendar.YEAR));
        assertEquals(Calendar.SEPTEMBER, cal.get(Calendar.MONTH));
        // The second item has no description, so its image is taken from the enclosure's url
        // attribute.
        assertEquals("http://img.example/2.jpg", items.get(1).getImage());
        assertEquals("", items.get(2).getTitle());
        // The same parser on a second stream keeps the channel's fields out of the items.
        assertEquals("First & best", parse(parser, rss).get(0).getTitle());

        assertEquals(1, parse(new ModelParser("item", 1), rss).size());
    }

    @Test
    public void rssShortCoordinatesAndThumbnailUrls() throws Exception {
        // The short tags la and lo carry two coordinates. The expected link shows them appended
        // after '|' as "-1.28,36.82".
        String rss = "<rss><channel><item><title>Shop</title><link>http://m.example/shop</link><la>-1.28</la><lo>36.82</lo>"
                + "<media:thumbnail url=\"http://i.example/1493.jpg\" height=\"360\"/></item></channel></rss>";
        Content c = parse(new ModelParser("item", -1), rss).get(0);
        assertEquals("http://m.example/shop|-1.28,36.82", c.getLink());
        // The media:thumbnail url attribute becomes the image.
        assertEquals("http://i.example/1493.jpg", c.getImage());
    }

    @Test
    public void atomEntriesAreYouTubeVideos() throws Exception {
        // In the expected results, each entry gets code "youtube" and ID "video", and the link is
        // the yt:videoid, not the id element. The title is the entry's own "Holiday", not
        // media:title. Of the two thumbnails, the 360-high one listed second is the one kept.
        String atom = "<feed xmlns='http://www.w3.org/2005/Atom'><title>Playlists</title>"
                + "<entry><id>tag:youtube.com,2008:playlist:PL123</id><title>Holiday</title>"
                + "<author><name>Ann</name></author>"
                + "<media:group><media:title type='plain'>Holiday clip</media:title>"
                + "<media:thumbnail url='http://i.example/small.jpg' height='90' width='120'/>"
                + "<media:thumbnail url='http://i.example/big.jpg' height='360' width='480'/>"
                + "<yt:duration seconds='253'/><yt:videoid>vid001</yt:videoid></media:group>"
                + "<yt:statistics favoriteCount='0' viewCount='1500'/></entry>"
                + "<entry><title>Second</title><media:group><yt:videoid>vid002</yt:videoid></media:group></entry></feed>";
        List<Content> items = parse(new ModelParser("entry", -1), atom);

        assertEquals(2, items.size());
        Content c = items.get(0);
        assertEquals("youtube", c.getCode());
        assertEquals("video", c.getID());
        assertEquals("vid001", c.getLink());
        assertEquals("Holiday", c.getTitle());
        assertEquals("Ann", c.getAttribute2());
        assertEquals("http://i.example/big.jpg", c.getImage());
        // The seconds attribute of yt:duration becomes attribute1, the viewCount of yt:statistics
        // becomes other, and the author name becomes attribute2.
        assertEquals("253", c.getAttribute1());
        assertEquals("1500", c.getOther());
        // An entry holding only a title and a videoid still gets a link and the "youtube" code.
        assertEquals("vid002", items.get(1).getLink());
        assertEquals("youtube", items.get(1).getCode());
    }

    @Test
    public void operatorXmlGivesPricesRatingsAndDownloadUrls() throws Exception {
        // Operator list sample: contentCode is expected in both the link and contentId, and the
        // "//" iconPath gains http:. The price 150 shows as "Kes150" in attribute1 and avgMark
        // goes to status. A price of 0 leaves attribute1 empty.
        String list = "<response><categoryItem><contentCode>C100</contentCode><contentName>Match day</contentName>"
                + "<contentDesc>Goals</contentDesc><iconPath>//img.example/c100.png</iconPath>"
                + "<defaultCashPrice>150</defaultCashPrice><avgMark>4</avgMark></categoryItem>"
                + "<categoryItem><contentCode>C101</contentCode><contentName>Free show</contentName>"
                + "<defaultCashPrice>0</defaultCashPrice></categoryItem></response>";
        List<Content> items = parse(new SafaricomParser("categoryItem", -1), list);

        assertEquals(2, items.size());
        Content c = items.get(0);
        assertEquals("safaricom", c.getCode());
        assertEquals("C100", c.getLink());
        assertEquals("C100", c.contentId);
        assertEquals("Match day", c.getTitle());
        assertEquals("Goals", c.getDescription());
        assertEquals("http://img.example/c100.png", c.getImage());
        assertEquals("Kes150", c.getAttribute1());
        assertEquals("4", c.getStatus());
        assertEquals("", items.get(1).getAttribute1());

        // The detail response names its item element "content" and is read with a limit of 1. Its
        // provisionCode, productId and contentType land in public fields of the Content.
        String detail = "<content><contentCode>C100</contentCode><contentName>Match day</contentName>"
                + "<provisionCode>P100</provisionCode><productId>77</productId><contentType>video/mp4</contentType></content>";
        c = parse(new SafaricomParser("content", 1), detail).get(0);
        assertEquals("P100", c.provisionCode);
        assertEquals("77", c.productId);
        assertEquals("video/mp4", c.contentType);

        // The download response's downloadURL becomes the item's link.
        String download = "<getdownloadURLResp><operResultCode>0</operResultCode>"
                + "<downloadURL>http://media.example/c100.mp4</downloadURL></getdownloadURLResp>";
        c = parse(new SafaricomParser("getdownloadURLResp", 1), download).get(0);
        assertEquals("http://media.example/c100.mp4", c.getLink());
    }

    @Test
    public void youTubeJsonVersionsThreeAndTwo() throws Exception {
        // Version 3 accepts an id that is either an object with videoId or a plain string. The
        // duration PT4M13S becomes 4×60+13 = 253 seconds, and nextPageToken is kept for the next
        // page.
        YouTubeJsonParser parser = new YouTubeJsonParser(RuntimeEnvironment.getApplication(), "YouTube");
        parser.parse("{\"nextPageToken\":\"P2\",\"items\":[{\"id\":{\"videoId\":\"abc\"},"
                + "\"contentDetails\":{\"duration\":\"PT4M13S\"},\"statistics\":{\"viewCount\":\"99\"},"
                + "\"snippet\":{\"title\":\"Cats\",\"publishedAt\":\"2015-03-01T10:00:00.000Z\",\"channelTitle\":\"Ann\","
                + "\"description\":\"d\",\"thumbnails\":{\"high\":{\"url\":\"http://i.example/abc.jpg\"}}}},"
                + "{\"id\":\"def\",\"snippet\":{\"title\":\"Dogs\"}}]}", false, 3);
        List<Content> items = parser.getItems();
        assertEquals(2, items.size());
        Content c = items.get(0);
        assertEquals("youtube", c.getCode());
        assertEquals("abc", c.getLink());
        // viewCount goes to other, channelTitle to attribute2, and the "high" thumbnail to image.
        assertEquals("253", c.getAttribute1());
        assertEquals("99", c.getOther());
        assertEquals("Cats", c.getTitle());
        assertEquals("Ann", c.getAttribute2());
        assertEquals("http://i.example/abc.jpg", c.getImage());
        assertTrue(c.getDate() != null);
        assertEquals("def", items.get(1).getLink());
        assertEquals("P2", parser.getNextPageToken());

        // Version 2 on the same parser object: the link is expected to be the part of the $t tag
        // after its last ':', here "xyz". Of the two thumbnails, the "hqdefault" one is kept over
        // "default".
        parser.parse("{\"feed\":{\"entry\":[{\"id\":{\"$t\":\"tag:youtube.com,2008:video:xyz\"},\"title\":{\"$t\":\"Birds\"},"
                + "\"author\":[{\"name\":{\"$t\":\"Bob\"}}],\"media$group\":{\"media$thumbnail\":["
                + "{\"url\":\"http://i.example/d.jpg\",\"yt$name\":\"default\"},{\"url\":\"http://i.example/hq.jpg\",\"yt$name\":\"hqdefault\"}],"
                + "\"yt$duration\":{\"seconds\":\"61\"}},\"yt$statistics\":{\"viewCount\":\"7\"}}]}}", false, 2);
        // Item 0 after this second call is the version-2 entry.
        c = parser.getItems().get(0);
        assertEquals("xyz", c.getLink());
        assertEquals("Birds", c.getTitle());
        assertEquals("Bob", c.getAttribute2());
        assertEquals("http://i.example/hq.jpg", c.getImage());
        assertEquals("61", c.getAttribute1());
        assertEquals("7", c.getOther());
    }

    @Test
    public void dailymotionVineUstreamAndVidhubJson() throws Exception {
        // The dotted names such as "owner.username" are literal JSON keys. embed_url becomes the
        // link.
        DailymotionJsonParser daily = new DailymotionJsonParser(RuntimeEnvironment.getApplication(), "Daily");
        daily.parse("{\"list\":[{\"title\":\"Surf\",\"embed_url\":\"http://dm.example/embed/x1\",\"thumbnail_480_url\":\"http://i.example/x1.jpg\","
                + "\"created_time\":\"1000\",\"owner.username\":\"sam\",\"channel.name\":\"sport\",\"views_total\":\"5\",\"duration\":\"30\"}]}", false, 1);
        Content c = daily.getItems().get(0);
        assertEquals("dailymotion", c.getCode());
        assertEquals("http://dm.example/embed/x1", c.getLink());
        // created_time "1000" is expected as a Date whose getTime is exactly 1000.
        assertEquals(1000L, c.getDate().getTime());
        assertEquals("sam", c.getAttribute2());
        assertEquals("sport", c.getCategory());

        // For Vine, postId is expected in category, and filename is the last path segment of
        // videoUrl. The link is the videoUrl, not the shareUrl. The description becomes the title
        // and likes.count becomes other.
        VineJsonParser vine = new VineJsonParser(RuntimeEnvironment.getApplication(), "Vine");
        vine.parse("{\"data\":{\"records\":[{\"postId\":\"555\",\"videoUrl\":\"http://v.example/555.mp4\",\"shareUrl\":\"http://v.example/s/555\","
                + "\"description\":\"Jump\",\"username\":\"kim\",\"likes\":{\"count\":\"3\"}}]}}", false, 1);
        c = vine.getItems().get(0);
        assertEquals("vine", c.getCode());
        assertEquals("555", c.getCategory());
        assertEquals("555.mp4", c.filename);
        assertEquals("http://v.example/555.mp4", c.getLink());
        assertEquals("Jump", c.getTitle());
        assertEquals("3", c.getOther());

        UstreamJsonParser ustream = new UstreamJsonParser(RuntimeEnvironment.getApplication(), "Live");
        // liveHttpUrl holds the string "null", and the expected link is the mp4Url.
        ustream.parse("{\"results\":[{\"title\":\"Live\",\"url\":\"http://u.example/1\",\"mp4Url\":\"http://u.example/1.mp4\","
                + "\"liveHttpUrl\":\"null\",\"imageUrl\":{\"medium\":\"http://i.example/u1.jpg\"},\"user\":{\"userName\":\"lee\"}}]}", false, 1);
        c = ustream.getItems().get(0);
        assertEquals("http://u.example/1.mp4", c.getLink());
        assertEquals("lee", c.getAttribute2());

        JsonParser vidhub = new JsonParser();
        vidhub.parse("{\"videos\":[{\"id\":\"9\",\"title\":\"News\",\"media\":{\"content\":[{\"url\":\"v/9.mp4\",\"duration\":\"12\"}],"
                + "\"thumbnail\":[{\"url\":\"/t/9a.jpg\"},{\"url\":\"t/9b.jpg\"}]},\"statistics\":{\"viewCount\":\"4\"}}]}");
        c = vidhub.getItems().get(0);
        assertEquals("shimbamobile", c.getCode());
        assertEquals("http://videos.example/v/9.mp4", c.getLink());
        // Of the two thumbnails, the second, "t/9b.jpg", is the one expected as the image. The
        // media content's duration goes to attribute1.
        assertEquals("http://videos.example/t/9b.jpg", c.getImage());
        assertEquals("12", c.getAttribute1());
    }

    @Test
    public void feedDatesKeepTheirOffsetAndTimeOnlyDatesAreToday() {
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // 10:59 at +0300 is 07:59 GMT, so a GMT calendar must show hour 7 and the offset is not
        // dropped.
        gmt.setTime(TimeUtil.parseDate("Tue, 04 Sep 2007 10:59:21 +0300"));
        assertEquals(7, gmt.get(Calendar.HOUR_OF_DAY));

        Calendar today = Calendar.getInstance();
        // "8.45pm" has no date part, so the parsed date is expected on the same year, month and
        // day as a calendar made just before. The minute is 45.
        gmt.setTime(TimeUtil.parseDate("8.45pm"));
        assertEquals(today.get(Calendar.YEAR), gmt.get(Calendar.YEAR));
        assertEquals(today.get(Calendar.MONTH), gmt.get(Calendar.MONTH));
        assertEquals(today.get(Calendar.DATE), gmt.get(Calendar.DATE));
        assertEquals(45, gmt.get(Calendar.MINUTE));
    }

    @Test
    public void adHtmlKeepsItsSecureLinkAndImage() {
        // Both the link and the image are taken from the HTML with their https scheme unchanged:
        // the link from the anchor's href and the image from the inner img src.
        Content ad = AdUtil.parseContent("<a href=\"https://ads.example/click?b=7\">Free data<img src=\"https://ads.example/b/7.png\" /></a>");
        assertEquals("https://ads.example/click?b=7", ad.getLink());
        assertEquals("https://ads.example/b/7.png", ad.getImage());
    }
}
