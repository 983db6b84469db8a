/*
 * Launches the main screen, taps listed items or builds play intents, and checks which player
 * VideoUtil.play starts and what it shows. The play helper builds OpenTubePlayerActivity from the
 * captured intent and polls until its video view has a URI or the activity is finishing. Tests
 * then read that URI from the shadow video view, along with the detail views. Some cases first
 * change the shadow package manager, adding a YouTube package or a Wi-Fi display settings screen.
 * Another puts a file in Utils.DIR, which a finally block deletes.
 */
package com.peldedex.android.videos.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.Utils;
import com.peldedex.android.videos.util.VideoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Job 5: a tapped item is played by the player VideoUtil.play picks. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough for every home card to show its previews
public class PlayerTest {

    @Test
    public void youTubePreviewPlaysTheStandInStreamWithDetails() throws Exception {
        MainActivity main = Screens.launch();
        // tapRow returns the intent the tap started; its data is the video id under the ytv:
        // scheme.
        Intent intent = Screens.tapRow(main, R.id.item_title, "Street Football Skills");
        assertEquals("ytv://Zt4wN6yH0gA", intent.getDataString());
        OpenTubePlayerActivity player = play(intent);

        String stream = shadowOf(player.mVideoView).getVideoURIString();
        // The stream is checked both by its URL prefix, which carries the id and itag 18, and by a
        // live request to it that must answer 200.
        assertTrue(stream, stream.startsWith("http://r1.googlevideo.com/videoplayback?id=Zt4wN6yH0gA&itag=18&"));
        assertEquals(200, ((HttpURLConnection) new URL(stream).openConnection()).getResponseCode());
        assertEquals("Street Football Skills", text(player, R.id.text_title));
        assertEquals("310,877 views", text(player, R.id.text_views));
        assertEquals("Pitch Side", text(player, R.id.text_author));
        TextView details = player.findViewById(R.id.text_details);
        assertTrue(details.getText().toString().startsWith("Tricks and flicks from the Saturday street league."));
        // Exactly one URLSpan is expected in the details, so the description carries one clickable
        // link.
        assertEquals(1, ((Spanned) details.getText()).getSpans(0, details.length(), URLSpan.class).length);
    }

    @Test
    public void operatorCodeFromGridResolvesThroughTheOperator() {
        MainActivity main = Screens.launch();
        Screens.tap(drawerEntry(main, "Local Videos"));
        // In the grid the title view is R.id.title, not item_title. The item's data is its
        // operator code under the saf: scheme.
        Intent intent = Screens.tapRow(main, R.id.title, "Comedy Night Highlights");
        assertEquals("saf://VID1001", intent.getDataString());
        OpenTubePlayerActivity player = play(intent);

        // The player resolves the operator code into this download URL, which is set on the video
        // view.
        assertEquals("http://vas196.example/download/VID1001.mp4", shadowOf(player.mVideoView).getVideoURIString());
        assertEquals("Comedy Night Highlights", text(player, R.id.text_title));
        RatingBar rating = player.findViewById(R.id.rating_score);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // The rating bar is expected visible with a rating of 4.
        assertEquals(4f, rating.getRating(), 0f);
    }

    @Test
    public void downloadedFilePlaysFromDisk() throws Exception {
        // the name VideoUtil.getFilename gives an operator code
        File file = new File(Utils.DIR, "VID1001.mp4");
        // mkdirs first, so createNewFile has a directory to write into.
        file.getParentFile().mkdirs();
        file.createNewFile();
        try {
            MainActivity main = Screens.launch();
            // A device whose settings app has the Wi-Fi display screen.
            ComponentName screen = new ComponentName("com.android.settings", "com.android.settings.WifiDisplaySettings");
            // The filter needs CATEGORY_DEFAULT, because implicit intents are only resolved to
            // activities whose filters list that category.
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter("android.settings.WIFI_DISPLAY_SETTINGS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(screen, filter);
            OpenTubePlayerActivity player = play(Screens.tapRow(main, R.id.item_title, "Comedy Night Highlights"));
            // With the file present, the player plays its absolute path instead of the operator
            // URL and hides the download button.
            assertEquals(file.getAbsolutePath(), shadowOf(player.mVideoView).getVideoURIString());
            assertEquals(View.GONE, player.findViewById(R.id.button_download).getVisibility());
            // Its action bar hidden, the player's menu is made here as the bar would make it.
            Menu menu = new RoboMenu(player);
            player.onCreateOptionsMenu(menu);
            // The menu item's intent opens the Wi-Fi display settings action registered above.
            assertEquals("android.settings.WIFI_DISPLAY_SETTINGS", menu.findItem(R.id.wifi_display_settings_menu_item).getIntent().getAction());
        } finally {
            file.delete();
        }
    }

    @Test
    public void youTubeAppInstalledPlaysInItsPlayer() {
        MainActivity main = Screens.launch();
        // Installing a package with this name changes the player VideoUtil.play picks, as the next
        // assertions show.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        youtube.applicationInfo = new ApplicationInfo();
        youtube.applicationInfo.packageName = youtube.packageName;
        shadowOf(main.getPackageManager()).installPackage(youtube);

        Intent intent = Screens.tapRow(main, R.id.item_title, "Acoustic Session: Rain Songs");
        assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the player view has its
        // video id.
        ActivityController<YouTubePlayerActivity> controller = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup();
        YouTubePlayerActivity player = controller.get();
        assertEquals("Lm7pQ2rS8dE", ((YouTubePlayerView) player.findViewById(R.id.player)).getVideoId());
        // the search feed gives no view count, so the player fetches it
        Screens.waitFor("views", () -> text(player, R.id.play_views).equals("120,540 views"));

        // re-created (a rotation), it keeps the video and the code that offers the download
        YouTubePlayerActivity again = controller.recreate().get();
        assertEquals("Lm7pQ2rS8dE", ((YouTubePlayerView) again.findViewById(R.id.player)).getVideoId());
        assertEquals(View.VISIBLE, again.findViewById(R.id.play_action_download).getVisibility());
        Screens.waitFor("views", () -> text(again, R.id.play_views).equals("120,540 views"));
    }

    @Test
    public void unresolvedStreamsFailOnce() {
        MainActivity main = Screens.launch();
        // the operator answers a code it doesn't know with its error, which the media player can't play
        OpenTubePlayerActivity player = play(playIntent(main, "safaricom", "VID9999"));
        // The error listener is called directly, as the media player would call it on a stream it
        // can't play. One dialog must show.
        shadowOf(player.mVideoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Content not available for download", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // a YouTube video without a stream is handed to the YouTube app
        player = play(playIntent(main, "youtube", "NoSuchVid01"));
        // The second player finishes without a stream. The started intents are drained until
        // nextStarted returns null, and only vnd.youtube: ones are kept.
        assertTrue(player.isFinishing());
        List<String> handedOff = new ArrayList<>();
        for (Intent started; (started = Screens.nextStarted(player)) != null; ) {
            if (started.getDataString() != null && started.getDataString().startsWith("vnd.youtube:")) handedOff.add(started.getDataString());
        }
        assertEquals(Arrays.asList("vnd.youtube:NoSuchVid01"), handedOff);
        // The dialog count stays at one, so handing off to the YouTube app shows no dialog of its
        // own.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void formatsOfOneIdAreOneKey() {
        // A Format parsed from "18/640x360" must equal and hash like Format(18). The set lookup
        // only finds it when equals and hashCode both depend only on the id.
        assertTrue(new HashSet<>(Arrays.asList(new Format("18/640x360"))).contains(new Format(18)));
    }

    /** Builds the player VideoUtil.play started and waits until its query task has played or given up. */
    private static OpenTubePlayerActivity play(Intent intent) {
        OpenTubePlayerActivity player = Robolectric.buildActivity(OpenTubePlayerActivity.class, intent).setup().get();
        // Polls until either the video view has a URI or the activity is finishing, so callers can
        // test both outcomes.
        Screens.waitFor("stream", () -> shadowOf(player.mVideoView).getVideoURIString() != null || player.isFinishing());
        return player;
    }

    /** What VideoUtil.play starts for an item no feed lists. */
    private static Intent playIntent(MainActivity main, String code, String link) {
        // A minimal item with only code, link and title is passed to VideoUtil.play. The started
        // intent is taken from the activity's started queue.
        Content item = new Content();
        item.setCode(code);
        item.setLink(link);
        item.setTitle("Gone");
        VideoUtil.play(main, item, false);
        return Screens.nextStarted(main);
    }

    private static View drawerEntry(MainActivity main, String title) {
        View drawer = main.findViewById(R.id.flyout_subscriptions);
        // The drawer fills its titles after loading, so the test waits for the title. It then
        // climbs from the title view to the drawer's direct child, so the tap lands on the whole
        // entry.
        Screens.waitFor(title, () -> Screens.texts(drawer, R.id.title).contains(title));
        View entry = Screens.find(drawer, R.id.title, title);
        while (entry.getParent() != drawer) entry = (View) entry.getParent();
        return entry;
    }

    private static String text(android.app.Activity a, int id) {
        // Throws if the id is absent or not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
