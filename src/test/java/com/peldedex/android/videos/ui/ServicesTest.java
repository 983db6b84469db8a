/*
 * Robolectric tests of the features that reach beyond the app. They cover the share and feedback
 * intents, sharing from feed grids, playlist rows, downloads and both players, cast route
 * handling, and casting of a stream and of downloaded files served over HTTP. They also cover the
 * daily alarm's recommendation notification, unsubscribing, the feed ad, and adding downloaded
 * videos to the user's YouTube playlists. Tests set up state by storing Content rows straight into
 * MyDatabase tables and by writing files into Utils.DIR. They then drive the UI through Screens
 * helpers and inspect the intents the activities started, which Robolectric records but does not
 * launch. Files in Utils.DIR outlive a test, so the After method empties the folder.
 */
package com.peldedex.android.videos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.fragments.TuvituGridFragment;
import com.peldedex.android.videos.fragments.TuvituHomeFragment;
import com.peldedex.android.videos.fragments.TuvituPagerFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.player.OpenTubePlayerActivity;
import com.peldedex.android.videos.player.YouTubePlayerActivity;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.services.ScheduleService;
import com.peldedex.android.videos.util.PreferencesUtils;
import com.peldedex.android.videos.util.TubeUtil;
import com.peldedex.android.videos.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(AppTestRunner.class)
public class ServicesTest {

    /** The files the tests put in the download folder, which all tests of the run share. */
    @After
    public void deleteDownloadedFiles() {
        // listFiles returns null when the folder does not exist, so the loop condition checks for
        // null before it reads the length.
        File[] files = new File(Utils.DIR).listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    }

    @Test
    public void tellAFriendRecommendAndFeedbackStartTheirIntents() {
        MainActivity main = Screens.launch();
        // The menu item and the drawer's recommend entry must both send exactly this text.
        String text = "I’m using TubeVideos App to stream and download videos. Get yours from http://videos.example/app";
        Menu menu = shadowOf(main).getOptionsMenu();
        // performIdentifierAction runs the item's handler as a tap would. nextStarted then returns
        // the activity intent it started, in the order the intents were started.
        menu.performIdentifierAction(R.id.action_tellaboutflipchasetv, 0);
        Intent tell = Screens.nextStarted(main);
        assertEquals(text, sent(tell));
        assertEquals("TubeVideos", tell.getStringExtra(Intent.EXTRA_SUBJECT));

        Screens.tap(main.findViewById(R.id.flyout_recommend));
        assertEquals(text, sent(Screens.nextStarted(main)));

        menu.performIdentifierAction(R.id.action_feedback, 0);
        // Feedback is wrapped in a chooser. The mail intent itself sits in the chooser's
        // EXTRA_INTENT, and the part of its mailto data after the scheme is the recipient.
        Intent chooser = Screens.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("feedback@videoapp.example", mail.getData().getSchemeSpecificPart());
        assertEquals("TubeVideos Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sharePopupsOfGridListAndDownloadsSendTheItem() throws Exception {
        // A downloaded video in a local playlist and in the downloads: their rows offer share for it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Utils.DIR).getParent());
        new File(Utils.DIR).mkdirs();
        // The one-byte file is named after the video id with ".mp4", which is how the download
        // rows below find a local file for the video.
        Files.write(Paths.get(Utils.DIR, "Zt4wN6yH0gA.mp4"), new byte[1]);
        Context app = RuntimeEnvironment.getApplication();
        // The home table gets a playlist row marked "local". A table named after the playlist's
        // title holds its video, and the downloads table holds the same video.
        store(app, TuvituHomeFragment.DBNAME, item("Road Songs", "", "local"));
        store(app, "Road Songs", item("Street Football Skills", "Zt4wN6yH0gA", ""));
        store(app, "downloads", item("Street Football Skills", "Zt4wN6yH0gA", ""));
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);

        // The second page of Music lists Dailymotion videos, shared rather than downloaded.
        GridView grid = musicGrid(main, 1);
        // firstVideo skips the feed's ad. A Dailymotion video's share text is its title, " - " and
        // its link, as stored in the Content.
        Content video = (Content) grid.getItemAtPosition(firstVideo(grid));
        tapCell(grid, firstVideo(grid), R.id.btn_share);
        assertEquals(video.getTitle() + " - " + video.getLink(), sent(Screens.nextStarted(main)));

        String text = "Street Football Skills - http://youtube.com/watch?v=Zt4wN6yH0gA";
        // Child 2 of the drawer's playlists opens the local playlist stored above. animate settles
        // the page before its rows are looked up.
        Screens.tap(((ViewGroup) main.findViewById(R.id.flyout_playlists)).getChildAt(2));
        Screens.animate(content);
        // The row's share button sends the title followed by a watch link built from the stored
        // id.
        Screens.tap(Screens.views(content, R.id.share).get(0));
        assertEquals(text, sent(Screens.nextStarted(main)));
        // The row's context menu shares the watch link as a stream.
        AlertDialog choices = rowMenu(content, R.id.menu, 0);
        // The Share entry is found by its title, so the test does not depend on the menu's order.
        // sent still checks that the stream intent is a plain text share before EXTRA_STREAM is
        // read.
        shadowOf(choices).clickOnItem(items(choices).indexOf("Share"));
        Intent streamed = Screens.nextStarted(main);
        sent(streamed);
        assertEquals("http://youtube.com/watch?v=Zt4wN6yH0gA", String.valueOf(streamed.getParcelableExtra(Intent.EXTRA_STREAM)));

        Screens.tap(main.findViewById(R.id.flyout_alldownloads));
        Screens.animate(content);
        // Download rows have their own share button id, and they send the same title and watch
        // link as the playlist row.
        Screens.tap(Screens.views(content, R.id.btnshare).get(0));
        assertEquals(text, sent(Screens.nextStarted(main)));
    }

    @Test
    public void playersShareTheirVideo() {
        // With the YouTube app installed, YouTube videos open in YouTubePlayerActivity.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Registering a package under this name makes the package manager report the YouTube app
        // as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        MainActivity main = Screens.launch();
        View home = main.findViewById(R.id.content_frame);
        // At least two previews must load before preview 0 can be played. It still opens in
        // OpenTubePlayerActivity, whose share text adds a download line after the title and watch
        // link.
        Screens.waitFor("previews", () -> Screens.texts(home, R.id.item_title).size() >= 2);
        OpenTubePlayerActivity player = play(main, home, 0).get();
        Screens.tap(player.findViewById(R.id.button_share));
        assertEquals("Comedy Night Highlights - http://youtube.com/watch?v=VID1001 \n\nDownload app at http://videos.example/app",
                sent(Screens.nextStarted(player)));

        GridView grid = musicGrid(main, 0);
        Content video = (Content) grid.getItemAtPosition(firstVideo(grid));
        // Tapping the cell itself, with no view id given, plays the video. Robolectric only
        // records the started intent, so the test builds YouTubePlayerActivity from it by hand.
        tapCell(grid, firstVideo(grid), View.NO_ID);
        YouTubePlayerActivity youTube = Robolectric.buildActivity(YouTubePlayerActivity.class, Screens.nextStarted(main)).setup().get();
        Screens.tap(youTube.findViewById(R.id.play_action_share));
        // In this grid the Content's link is the bare video id, which this player appends to the
        // watch address. Its closing line differs from the other player's.
        assertEquals(video.getTitle() + " - http://youtube.com/watch?v=" + video.getLink() + " \n\nDownload app http://videos.example/app",
                sent(Screens.nextStarted(youTube)));
    }

    @Test
    public void castRouteSwitchesPreferenceAndLaunchesReceiver() {
        MainActivity main = Screens.launch();
        Menu menu = shadowOf(main).getOptionsMenu();
        MenuItem castButton = menu.findItem(R.id.media_route_menu_item);
        // With no cast route present, the route button is hidden.
        assertFalse(castButton.isVisible());

        CastDevice device = new CastDevice("Living Room");
        // Adding the route makes the app set pref_cast to "on" and show the button. The two reads
        // pass opposite defaults, so neither assertion can pass through a missing value.
        MediaRouter.RouteInfo route = addRoute(main, device);
        assertEquals("on", PreferencesUtils.getString(main, R.string.pref_cast, "off"));
        assertTrue(castButton.isVisible());

        menu.performIdentifierAction(R.id.media_route_menu_item, 0);
        // Item 0 of the route chooser dialog selects the device. idle runs the queued work, after
        // which the device runs the receiver for the app id, holds a session and a toast asks for
        // a video.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.idle();
        assertEquals(main.getString(R.string.app_id), device.getRunningApplicationId());
        assertNotNull(device.getSessionId());
        assertEquals("Please select video to play remotely", ShadowToast.getTextOfLatestToast());

        // Removing the route turns the preference back to "off", hides the button and clears the
        // receiver on the device.
        MediaRouter.getInstance(main).removeRoute(route);
        assertEquals("off", PreferencesUtils.getString(main, R.string.pref_cast, "on"));
        assertFalse(castButton.isVisible());
        assertNull(device.getRunningApplicationId());
    }

    @Test
    public void castOfStreamAndOfLocalFiles() throws Exception {
        // Utils.DIR is fixed when its class loads, in an earlier test's storage: keep to it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Utils.DIR).getParent());
        MainActivity main = Screens.launch();
        View home = main.findViewById(R.id.content_frame);
        Screens.waitFor("previews", () -> Screens.texts(home, R.id.item_title).size() >= 2);
        CastDevice device = new CastDevice("Living Room");
        // Selecting the route before any video is chosen means the player below starts out
        // casting.
        MediaRouter.getInstance(main).selectRoute(addRoute(main, device));

        ActivityController<OpenTubePlayerActivity> player = play(main, home, 0);
        // MainActivity's casting flag is the one the player reads: its action bar stays up.
        assertTrue(player.get().getSupportActionBar().isShowing());
        // Instead of playing locally, the player hands the stream URL to the device, which reports
        // it as playing. The local VideoView is gone and the window shows only the device message.
        Screens.waitFor("the stream on the device", () -> device.getMediaInfo() != null);
        assertEquals("http://vas196.example/download/VID1001.mp4", device.getMediaInfo().getContentId());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getMediaStatus().getPlayerState());
        View window = player.get().getWindow().getDecorView();
        assertEquals(View.GONE, Screens.find(window, VideoView.class).getVisibility());
        assertEquals(Arrays.asList("Playing on Living Room"), Screens.texts(window, 5));
        // Each player is paused, stopped and destroyed before the next one is built.
        player.pause().stop().destroy();

        // Downloaded files play from Utils.DIR and reach the device through NanoHTTPDUtil; the
        // second cast must serve the second file.
        for (int i = 0; i < 2; i++) {
            // The names follow the previews' ids: i = 0 gives VID1001.mp4, the file for the stream
            // preview 0 sent above, and i = 1 gives VID1002.mp4.
            File file = new File(Utils.DIR, "VID100" + (i + 1) + ".mp4");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("clip " + i).getBytes());
            player = play(main, home, i);
            // The wait also matches the file name, so the second pass does not accept the media
            // info the first file left on the device.
            Screens.waitFor("the file on the device", () -> device.getMediaInfo() != null
                    && device.getMediaInfo().getContentId().endsWith(file.getName()));
            String url = device.getMediaInfo().getContentId();
            // The cast URL must point at Utils.getIPAddress(true) on port 8088. Fetching it must
            // return exactly the bytes written, for example "clip 1" on the second pass.
            assertTrue(url, url.startsWith("http://" + Utils.getIPAddress(true) + ":8088/"));
            assertEquals("clip " + i, get(url));
            player.pause().stop().destroy();
        }
    }

    @Test
    public void videoOfTheDayAlarmNotifiesAndOpensTheRowsPager() throws Exception {
        MainActivity main = Screens.launch();
        // A recommendations row whose link is a feed. Its title, News, later names the grid that
        // the notification opens.
        store(main, "recommendations", item("News", "http://videos.example/rss?tag=news", ""));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Launching schedules an alarm repeating once a day. Sending its PendingIntent starts a
        // service, and resolveService shows the manifest declares a service for that intent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        alarm.operation.send();
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertNotNull(main.getPackageManager().resolveService(started, 0));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // ScheduleService reads the feed and posts the notification under this id. It stores the
        // newest item's title as the description of the first recommendations row, which is read
        // next.
        runService(started);
        Notification notification = shadowOf(notifications).getNotification(10909090);
        assertNotNull(notification);

        MyDatabase db = new MyDatabase(main, "recommendations").open();
        String newest = db.fetchAllItemsArray().get(0).getDescription();
        db.close();
        assertNotEquals("", newest);
        // The notification's contentView is a RemoteViews, and apply inflates it so that its text
        // views can be read.
        View shown = notification.contentView.apply(main.getApplicationContext(), null);
        assertEquals("Video of The Day", ((TextView) shown.findViewById(R.id.video_links_name)).getText().toString());
        assertEquals(newest, ((TextView) shown.findViewById(R.id.video_links_description)).getText().toString());

        // The same newest title again: nothing new to tell.
        notifications.cancelAll();
        // cancelAll cleared the first notification, so a null here shows that the second run
        // posted nothing.
        runService(started);
        assertNull(shadowOf(notifications).getNotification(10909090));

        // getSavedIntent recovers the intent inside the notification's PendingIntent. Launching
        // with it opens a pager whose first grid is the News row, and the grid loads the feed
        // until the newest title appears.
        MainActivity opened = Screens.launch(shadowOf(notification.contentIntent).getSavedIntent());
        Fragment page = opened.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Fragment grid = ((TuvituPagerFragment) page).getAdapter().getFragment(0);
        assertEquals("News", ((TuvituGridFragment) grid).getContent().getTitle());
        Screens.waitFor("the feed", () -> Screens.texts(grid.getView(), R.id.title).contains(newest));
    }

    @Test
    public void unsubscribeShowsTheAnswerAndFinishes() {
        MainActivity main = Screens.launch();
        Menu menu = shadowOf(main).getOptionsMenu();
        // The item is hidden, yet performIdentifierAction still runs its handler. The activity
        // finishes after toasting the answer, and the pattern accepts both possible answers.
        assertFalse(menu.findItem(R.id.action_unsubscribe).isVisible());
        menu.performIdentifierAction(R.id.action_unsubscribe, 0);
        Screens.waitFor("the answer", main::isFinishing);
        String answer = ShadowToast.getTextOfLatestToast();
        assertTrue(answer, answer.matches("You (have been unsubscribed from|are not subscribed to) TubeVideos\\.\\s*"));
    }

    @Test
    public void adsSkipTheInterstitialAndTheFeedAdOpensTheBrowser() {
        MainActivity main = Screens.launch();
        // Back from a player (request 6): the interstitial never loads, so showAd prepares the next.
        View home = main.findViewById(R.id.content_frame);
        Screens.waitFor("previews", () -> Screens.texts(home, R.id.item_title).size() >= 2);
        // tapRow returns the intent the row started. receiveResult hands back a cancelled result
        // for it, as a returning player would, and the activity must stay open.
        shadowOf(main).receiveResult(Screens.tapRow(main, R.id.item_title, Screens.texts(home, R.id.item_title).get(0)),
                Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());

        GridView grid = musicGrid(main, 0);
        // One ad for the page, though its sort selection restarted the load under way.
        assertEquals(1, IntStream.range(0, grid.getCount()).filter(i -> ((Content) grid.getItemAtPosition(i)).getCode().equals("ad")).count());
        // The ad is at position 0 or 1. If position 0 holds a video the ad is at 1, otherwise it
        // is at 0.
        int ad = firstVideo(grid) == 0 ? 1 : 0;
        Content item = (Content) grid.getItemAtPosition(ad);
        assertEquals("ad", item.getCode());
        assertEquals("Get 1GB of free data today", item.getTitle().trim());
        // Tapping the ad cell starts a VIEW intent to the ad's click link.
        tapCell(grid, ad, View.NO_ID);
        Intent browser = Screens.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://rq.vserv.mobi/click?banner=1&adspot=videos-ad-spot", browser.getDataString());
    }

    @Test
    public void playlistSyncReachesTheYouTubePlaylists() {
        MainActivity main = Screens.launch();
        // No settings screen sets it: the user's choice, made here.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("sync_all", true).commit();
        // Two downloads whose links are their YouTube video ids, the ids later looked for in the
        // playlist.
        store(main, "downloads", item("Movie Night Trailer Mix", "Hy8uJ1oP6sW", ""));
        store(main, "downloads", item("Acoustic Session: Rain Songs", "Lm7pQ2rS8dE", ""));
        Screens.tap(main.findViewById(R.id.flyout_alldownloads));
        View page = main.findViewById(R.id.content_frame);
        // Waits until the download rows have drawn their menu buttons.
        Screens.waitFor("the downloads", () -> !Screens.views(page, R.id.btnmenu).isEmpty());

        // One row goes to a new playlist: created on YouTube, then the video added.
        AlertDialog choices = rowMenu(page, R.id.btnmenu, 0);
        // The first menu entry creates a playlist. The name dialog's EditText takes the title and
        // its positive button confirms it.
        assertEquals("New Playlist..", items(choices).get(0));
        shadowOf(choices).clickOnItem(0);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        Screens.find(name.getWindow().getDecorView(), EditText.class).setText("Road Trip");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // videos asks for the user's playlists on each poll until Road Trip exists and holds one
        // video.
        Screens.waitFor("the new playlist", () -> videos(main, "Road Trip").size() == 1);

        // The other row is added to it from the same menu.
        choices = rowMenu(page, R.id.btnmenu, 1);
        // The playlist just made is now listed in the row menu, under its title.
        shadowOf(choices).clickOnItem(items(choices).indexOf("Road Trip"));
        Screens.waitFor("the added video", () -> videos(main, "Road Trip").size() == 2);
        // Both ids must be there, in any order.
        assertTrue(videos(main, "Road Trip").containsAll(Arrays.asList("Hy8uJ1oP6sW", "Lm7pQ2rS8dE")));
    }

    /**
     * The code is always "youtube". The link holds a video id or a feed address, and other marks
     * local playlists.
     */
    private static Content item(String title, String link, String other) {
        Content c = new Content();
        c.setTitle(title);
        c.setLink(link);
        c.setCode("youtube");
        c.setOther(other);
        return c;
    }

    /**
     * Opens the table, inserts the row and closes it again, so each call stands on its own.
     */
    private static void store(Context context, String table, Content item) {
        MyDatabase db = new MyDatabase(context, table).open();
        db.createItem(item);
        db.close();
    }

    /** The text of a share intent. */
    private static String sent(Intent shared) {
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/*", shared.getType());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens the drawer's Music category and returns the grid of one of its pages, once loaded. */
    private static GridView musicGrid(MainActivity main, int index) {
        // Child 3 of the categories is Music. The method waits first for a page at this index,
        // then for that page's grid to hold more than one cell. setCurrentItem without smooth
        // scrolling brings the page on screen at once.
        Screens.tap(((ViewGroup) main.findViewById(R.id.flyout_subscriptions)).getChildAt(3));
        TuvituPagerFragment pager = (TuvituPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Screens.waitFor("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > index);
        Fragment page = pager.getAdapter().getFragment(index);
        Screens.waitFor("the grid", () -> page.getView() != null && ((GridView) page.getView().findViewById(R.id.list)).getCount() > 1);
        Screens.find(pager.getView(), ViewPager.class).setCurrentItem(index, false);
        return page.getView().findViewById(R.id.list);
    }

    /** The first cell that is not the feed's ad (the feed pages here hold one). */
    private static int firstVideo(GridView grid) {
        // With the ad at 0, the first video is at 1. Otherwise position 0 is already a video.
        return ((Content) grid.getItemAtPosition(0)).getCode().equals("ad") ? 1 : 0;
    }

    /** Scrolls a grid to a cell and taps it, or its view with this id. */
    private static void tapCell(GridView grid, int position, int id) {
        // setSelection scrolls the cell into view. Because the grid's children are indexed from
        // the first visible position, position 5 with first visible 3 is child 2.
        grid.setSelection(position);
        Screens.animate(grid);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        Screens.tap(id == View.NO_ID ? cell : cell.findViewById(id));
    }

    /** Long-presses the menu button (this id) of a list row; the context menu shows as a dialog. */
    private static AlertDialog rowMenu(View page, int id, int row) {
        View button = Screens.views(page, id).get(row);
        // A finger on the button first: its touch listener marks the row.
        Screens.touch(button);
        button.performLongClick();
        // idle runs the queued work so that the context menu dialog is showing before it is
        // fetched.
        Screens.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles a context menu dialog lists. */
    private static List<String> items(AlertDialog menu) {
        List<String> out = new ArrayList<>();
        // String.valueOf of each list item gives the entry titles in the order the dialog lists
        // them.
        for (int i = 0; i < menu.getListView().getCount(); i++) out.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
        return out;
    }

    /** The video ids of the signed-in user's YouTube playlist with this title, as the gdata stand-in keeps them. */
    private static List<String> videos(Context context, String playlist) {
        try {
            for (Content p : TubeUtil.getPlaylists(context)) {
                if (p.getTitle().equals(playlist)) {
                    // The playlist id is the text after the last colon. With no colon, lastIndexOf
                    // gives -1 and the whole id is kept.
                    String id = p.getID().substring(p.getID().lastIndexOf(':') + 1);
                    return TubeUtil.getFromPlaylist(context, id).stream().map(Content::getLink).collect(Collectors.toList());
                }
            }
        } catch (Exception e) {
            // Any failure of the playlist calls fails the test at once instead of returning an
            // empty list.
            throw new AssertionError(e);
        }
        // An empty list when no playlist has the title yet, so waitFor keeps polling.
        return new ArrayList<>();
    }

    /** Runs ScheduleService for one intent, on its own worker thread, until it stops itself. */
    private static void runService(Intent intent) {
        // create and startCommand with flags 0 and start id 1 run one request. The wait ends only
        // when the service stops itself.
        ScheduleService service = Robolectric.buildService(ScheduleService.class, intent).create().startCommand(0, 1).get();
        Screens.waitFor("the service", () -> shadowOf(service).isStoppedBySelf());
    }

    /** Taps a home preview and starts the player it asks for. */
    private static ActivityController<OpenTubePlayerActivity> play(MainActivity main, View home, int preview) {
        // tapRow taps the row whose title matches and returns the intent it started; setup then
        // runs the player through its starting lifecycle.
        Intent started = Screens.tapRow(main, R.id.item_title, Screens.texts(home, R.id.item_title).get(preview));
        return Robolectric.buildActivity(OpenTubePlayerActivity.class, started).setup();
    }

    private static MediaRouter.RouteInfo addRoute(MainActivity main, CastDevice device) {
        Bundle extras = new Bundle();
        // The device goes into the route's extras. The route carries the cast category for the app
        // id and the remote playback category, and publishing it lets the app see it.
        device.putInBundle(extras);
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(device.getFriendlyName(), Arrays.asList(
                CastMediaControlIntent.categoryForCast(main.getString(R.string.app_id)),
                MediaControlIntent.CATEGORY_REMOTE_PLAYBACK), extras);
        MediaRouter.getInstance(main).addRoute(route);
        return route;
    }

    private static String get(String url) throws Exception {
        // try-with-resources closes the connection's stream once its whole body has been read into
        // a string.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes());
        }
    }

}
