/*
 * Robolectric tests showing that a non-streamable item and a link in a video's description both
 * open WebActivity. It loads the embed URL in a WebView, in landscape and with the action bar
 * hidden. The first test plays a Dailymotion preview from the home screen, checks the loaded URL
 * and reads the share text back out of the share item's chooser model through reflection. The
 * second opens a local player, follows the first link in its details text and checks that the
 * started intent resolves to WebActivity.
 */
package com.peldedex.android.videos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.player.OpenTubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** Job 6: web pages and embeds open in WebActivity. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough for every home card to show its previews
public class WebActivityTest {

    @Test
    public void nonStreamableItemOpensItsEmbedAndShares() throws Exception {
        MainActivity main = Screens.launch();
        // Tapping the preview starts an intent that the test builds into WebActivity; idle lets it
        // finish loading the page.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, Screens.tapRow(main, R.id.item_title, "Safari Drive at Dawn")).setup().get();
        Screens.idle();

        String url = "http://www.dailymotion.com/embed/video/x2k9f1a";
        // The WebView's last loaded URL is the video's embed address.
        assertEquals(url, shadowOf(Screens.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertEmbedded(web);
        // The share text is the title, a blank line and the embed URL.
        assertEquals("Safari Drive at Dawn\n\n" + url, sharedIntent(web).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void descriptionLinkOpensWebActivity() {
        MainActivity main = Screens.launch();
        OpenTubePlayerActivity player = Robolectric.buildActivity(OpenTubePlayerActivity.class,
                Screens.tapRow(main, R.id.item_title, "Street Football Skills")).setup().get();
        VideoView video = Screens.find(player.getWindow().getDecorView(), VideoView.class);
        // Waits until the player has set its stream, so that the details text is in place before
        // its link is read.
        Screens.waitFor("stream", () -> shadowOf(video).getVideoURIString() != null);

        TextView details = player.findViewById(R.id.text_details);
        ((Spanned) details.getText()).getSpans(0, details.length(), URLSpan.class)[0].onClick(details);
        Intent link = Screens.nextStarted(player);
        assertEquals(WebActivity.class.getName(), player.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, link).setup().get();
        assertEquals("http://www.metacafe.com/embed/11223344/",
                shadowOf(Screens.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertEmbedded(web);
    }

    private static void assertEmbedded(WebActivity web) {
        // An embed is shown landscape with no action bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
        assertFalse(web.getSupportActionBar().isShowing());
    }

    /** The intent the share item (a ShareActionProvider) offers; it keeps it in its chooser model. */
    private static Intent sharedIntent(Context context) throws Exception {
        // ShareActionProvider keeps its intent in the model that get returns for this history file
        // name. get is static, hence the null target, and setAccessible lets the calls through
        // even if the members are not public.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method intent = model.getMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        return (Intent) intent.invoke(get.invoke(null, context, "share_history.xml"));
    }

}
