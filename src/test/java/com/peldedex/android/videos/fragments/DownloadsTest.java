/*
 * Exercises the app's download flow under Robolectric: a download started from a grid cell, a
 * downloads row or a player, its completion by broadcast, and the current and all-downloads
 * screens. Each test writes rows into the app's MyDatabase tables ("downloads", "downloadings",
 * "downloaded") and queues requests on the shadowed DownloadManager, before or after launch. It
 * then asserts on what the screens show, what the tables hold and which requests the manager
 * keeps. The helpers confirmDownload, row, enqueue, requests and rowOf are shared across the
 * tests, and their reads always open tables and query the manager afresh.
 */
package com.peldedex.android.videos.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.player.OpenTubePlayerActivity;
import com.peldedex.android.videos.player.YouTubePlayerActivity;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.ContentDownloadManager;
import com.peldedex.android.videos.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Jobs 7-9: downloading a video, its completion and the downloads screen, with Robolectric's
 * DownloadManager (completed by HostDownloadManager) as the host's.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = {HostDownloadManager.class, HostDownloadManager.HostRequest.class})
public class DownloadsTest {

    // JUnit runs this before every test; setField throws if ContentDownloadManager has no field
    // named "manager", so renaming that field fails every test here.
    @Before
    public void freshDownloadManager() {
        // The enum would keep the DownloadManager, and the receiver, of an earlier test's application.
        ReflectionHelpers.setField(ContentDownloadManager.INSTANCE, "manager", null);
    }

    // Downloads one cell of a subscription grid, checks the request it queues and the rows it
    // moves, then shows that a second confirmed tap queues nothing more.
    @Test
    public void downloadFromGridCellReachesDownloadManager() throws Exception {
        MainActivity main = Screens.launch();
        // Child 3 of the subscriptions flyout is the fourth entry; the grid it opens is expected
        // to hold the title below.
        Screens.tap(((ViewGroup) main.findViewById(R.id.flyout_subscriptions)).getChildAt(3));
        View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The grid fills after launch, so the test polls for the title instead of asserting at
        // once.
        Screens.waitFor("the YouTube Music grid", () -> Screens.texts(page, R.id.title).contains("Acoustic Session: Rain Songs"));
        View cell = rowOf(page, R.id.title, "Acoustic Session: Rain Songs");

        // After the confirm dialog's OK, the row is expected to leave "pending" and appear in both
        // "downloads" and "downloadings".
        confirmDownload(cell.findViewById(R.id.btn_download));
        Screens.waitFor("the row moved to downloadings", () -> !Screens.titles(main, "downloadings").isEmpty());
        // Only one request is held at this point, so index 0 is the one just queued.
        ShadowRequest request = requests(main).get(0);
        String url = request.getUri().toString();
        // The queued URI is a resolved stream address carrying the row's id and itag 18, not the
        // row's link; opening it must answer HTTP 200.
        assertTrue(url, url.startsWith("http://r1.googlevideo.com/videoplayback?id=Lm7pQ2rS8dE&itag=18&"));
        HttpURLConnection stream = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, stream.getResponseCode());
        // HostRequest puts a public-directory request under external storage, so the path ends in
        // the directory and the file named after the id.
        assertTrue(request.getDestination().getPath().endsWith("/TubeVideos/Lm7pQ2rS8dE.mp4"));
        assertEquals("Acoustic Session: Rain Songs", request.getTitle());
        // With this visibility the system's notification stays up after the download completes.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals(Collections.emptyList(), Screens.titles(main, "pending"));
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs"), Screens.titles(main, "downloads"));
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs"), Screens.titles(main, "downloadings"));

        // While the host reports it running, the cell shows its progress.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // 30 of 120 bytes gives 30 * 100 / 120 = 25, the value the cell's progress bar must reach.
        request.setBytesSoFar(30);
        request.setTotalSize(120);
        Screens.waitFor("the cell's progress", () -> ((ProgressBar) cell.findViewById(R.id.download_progress)).getProgress() == 25);

        // A second tap finds the file already downloading and queues nothing.
        confirmDownload(cell.findViewById(R.id.btn_download));
        // The first attempt logged "Downloading" under TubeUtil and the second logs "Already
        // downloading", so a count of 2 means the second tap has been handled; only then is the
        // request count checked.
        Screens.waitFor("the second attempt", () -> ShadowLog.getLogsForTag("TubeUtil").stream()
                .filter(log -> log.msg.startsWith("Already downloading") || log.msg.startsWith("Downloading")).count() == 2);
        assertEquals(1, requests(main).size());
    }

    // Three rows are downloading with the statuses successful, running and paused; a completion
    // broadcast names only the successful one.
    @Test
    public void completionMovesItsRowToDownloaded() {
        MainActivity main = Screens.launch();
        // The successful request is kept so its id can go into the broadcast.
        ShadowRequest done = enqueue(row(main, "downloadings", "Benga Beats Live", "safaricom", "VID1003"), DownloadManager.STATUS_SUCCESSFUL);
        enqueue(row(main, "downloadings", "Street Football Skills", "youtube", "Zt4wN6yH0gA"), DownloadManager.STATUS_RUNNING);
        enqueue(row(main, "downloadings", "Comedy Night Highlights", "safaricom", "VID1001"), DownloadManager.STATUS_PAUSED);

        // The intent matches what DownloadManager broadcasts on completion; Screens.idle lets the
        // app's receiver run before the checks.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done.getId()));
        Screens.idle();

        // A paused download is not finished: it stays in downloadings.
        assertEquals(Arrays.asList("Street Football Skills", "Comedy Night Highlights"), Screens.titles(main, "downloadings"));
        // The "downloaded" table gets one row copying the finished row's title, code and link.
        MyDatabase db = new MyDatabase(main, "downloaded").open();
        List<Content> downloaded = db.fetchAllItemsArray();
        db.close();
        assertEquals(1, downloaded.size());
        assertEquals("Benga Beats Live", downloaded.get(0).getTitle());
        assertEquals("safaricom", downloaded.get(0).getCode());
        assertEquals("VID1003", downloaded.get(0).getLink());
    }

    // Three rows are written to "downloads" before launch; only the third has a successful request
    // and a file on disk, so it is the one that plays and is deleted.
    @Test
    public void downloadsScreenListsSortsPlaysAndDeletes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        row(app, "downloads", "Benga Beats Live", "safaricom", "VID1003");
        row(app, "downloads", "Acoustic Session: Rain Songs", "youtube", "Lm7pQ2rS8dE");
        enqueue(row(app, "downloads", "Comedy Night Highlights", "safaricom", "VID1001"), DownloadManager.STATUS_SUCCESSFUL);
        // The file is named after the row's link in Utils.DIR; createNewFile returning true shows
        // no earlier file was left there.
        File file = new File(Utils.DIR, "VID1001.mp4");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        MainActivity main = Screens.launch();
        Screens.tap(main.findViewById(R.id.flyout_alldownloads));
        // Tag "77" finds the all-downloads fragment opened by the drawer entry.
        View screen = main.getSupportFragmentManager().findFragmentByTag("77").getView();
        // Rows show in the opposite order from the one they were written in, newest first.
        assertEquals(Arrays.asList("Comedy Night Highlights", "Acoustic Session: Rain Songs", "Benga Beats Live"),
                Screens.texts(screen, R.id.txttitle));

        ((Spinner) screen.findViewById(R.id.catspinner)).setSelection(2);
        // Spinner position 2 sorts by title, giving alphabetical order here.
        Screens.idle();
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs", "Benga Beats Live", "Comedy Night Highlights"),
                Screens.texts(screen, R.id.txttitle));

        // The downloaded row plays its file.
        Screens.tap(rowOf(screen, R.id.txttitle, "Comedy Night Highlights"));
        // The tap starts the player with the file's absolute path as its data, not a content URI.
        Intent play = Screens.nextStarted(main);
        assertEquals(OpenTubePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), play.getData().toString());

        // Deleting the row drops it from the screen and the table, removes the file and also
        // removes its DownloadManager request, which the last assertion checks.
        Screens.tap(rowOf(screen, R.id.txttitle, "Comedy Night Highlights").findViewById(R.id.btndelete));
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs", "Benga Beats Live"), Screens.texts(screen, R.id.txttitle));
        // The table keeps the order the rows were written in, while the screen shows them
        // reversed.
        assertEquals(Arrays.asList("Benga Beats Live", "Acoustic Session: Rain Songs"), Screens.titles(main, "downloads"));
        assertFalse(file.exists());
        assertEquals(0, requests(main).size());
    }

    // A running request at 30 of 120 bytes should show 25 on the current-downloads row, while the
    // empty "downloads" table leaves the all-downloads screen showing its info message.
    @Test
    public void currentDownloadsShowProgressAndAnEmptyTableItsInfo() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowRequest request = enqueue(row(app, "downloadings", "Benga Beats Live", "safaricom", "VID1003"), DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(30);
        request.setTotalSize(120);

        // A VIEW intent with this URI opens the current-downloads fragment, tag "80", straight
        // from launch.
        MainActivity main = Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.peldedex.android.videos.downloads://current")));
        View current = main.getSupportFragmentManager().findFragmentByTag("80").getView();
        assertEquals(Arrays.asList("Benga Beats Live"), Screens.texts(current, R.id.txttitle));
        Screens.waitFor("the row's progress", () -> ((ProgressBar) current.findViewById(R.id.progress)).getProgress() == 25);

        // No row is written to "downloads" in this test, so that screen shows its info view and
        // download message instead of rows.
        Screens.tap(main.findViewById(R.id.flyout_alldownloads));
        View all = main.getSupportFragmentManager().findFragmentByTag("77").getView();
        assertEquals(View.VISIBLE, all.findViewById(R.id.infoView).getVisibility());
        assertEquals(main.getString(R.string.txt_download_message), ((TextView) all.findViewById(R.id.message)).getText().toString());
    }

    // The first row's link resolves to no video, so instead of queueing a request the app posts a
    // notification with a custom content view.
    @Test
    public void failedResolutionPostsTheFailedNotification() {
        Context app = RuntimeEnvironment.getApplication();
        row(app, "downloads", "Missing Clip", "safaricom", "VID9999");
        row(app, "downloads", "Street Football Skills", "youtube", "Zt4wN6yH0gA");
        MainActivity main = Screens.launch();
        Screens.tap(main.findViewById(R.id.flyout_alldownloads));
        View screen = main.getSupportFragmentManager().findFragmentByTag("77").getView();

        confirmDownload(rowOf(screen, R.id.txttitle, "Missing Clip").findViewById(R.id.btndownload));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.waitFor("the failed notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification failed = shadowOf(nm).getAllNotifications().get(0);
        // contentView is a RemoteViews; applying it in the app context inflates the layout so its
        // title and subtitle can be read.
        View shown = failed.contentView.apply(main.getApplicationContext(), null);
        assertEquals("Missing Clip", ((TextView) shown.findViewById(R.id.downloadNotificationTitle)).getText().toString());
        assertEquals("Content not available for download",
                ((TextView) shown.findViewById(R.id.downloadNotificationSubTitle)).getText().toString());
        assertEquals(0, requests(main).size());

        // A YouTube row of the same screen is resolved through get_video_info.
        confirmDownload(rowOf(screen, R.id.txttitle, "Street Football Skills").findViewById(R.id.btndownload));
        // The wait ends only when exactly one request is held, the one for this row's id.
        Screens.waitFor("the YouTube request", () -> requests(main).size() == 1);
        assertTrue(requests(main).get(0).getUri().toString().startsWith("http://r1.googlevideo.com/videoplayback?id=Zt4wN6yH0gA&"));
    }

    // Runs the same download-and-leave check on both players; the second is reached once a package
    // with the YouTube app's name is installed in the shadow package manager.
    @Test
    public void leavingAPlayerEndsItsWatchOfTheDownload() {
        MainActivity main = Screens.launch();
        Screens.tap(((ViewGroup) main.findViewById(R.id.flyout_subscriptions)).getChildAt(3));
        Intent play = Screens.tapRow(main, R.id.title, "Acoustic Session: Rain Songs");
        // setup() takes the player through create, start and resume, so its download button
        // exists.
        downloadAndLeave(Robolectric.buildActivity(OpenTubePlayerActivity.class, play).setup(), R.id.button_download);

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        youtube.applicationInfo = new ApplicationInfo();
        youtube.applicationInfo.packageName = youtube.packageName;
        shadowOf(main.getPackageManager()).installPackage(youtube);
        play = Screens.tapRow(main, R.id.title, "Acoustic Session: Rain Songs");
        ActivityController<YouTubePlayerActivity> player = Robolectric.buildActivity(YouTubePlayerActivity.class, play).setup();
        // its other task, the view count, done first
        Screens.waitFor("views", () -> ((TextView) player.get().findViewById(R.id.play_views)).getText().toString().endsWith("views"));
        // This player's download button has another id than the first player's.
        downloadAndLeave(player, R.id.play_action_download);
    }

    /**
     * Starts a download from the player's button; the player then polls for its completion. The
     * download stays queued, and leaving the player must end the poll and free its thread.
     */
    private static void downloadAndLeave(ActivityController<?> player, int button) {
        // Matches the player's numbered inner classes, such as its $1; Pattern.quote keeps the
        // dots of the class name literal.
        Pattern poll = Pattern.compile(Pattern.quote(player.get().getClass().getName()) + "\\$\\d+");
        // Threads already inside such a step form a baseline, so only a thread started by the
        // download counts as the poll.
        Set<Thread> before = polling(poll);
        confirmDownload(player.get().findViewById(button));
        // The poll has started once a matching thread appears that is not in the baseline.
        Screens.waitFor("the poll", () -> !before.containsAll(polling(poll)));
        // Destroying the player must end its poll; the wait ends only when every matching thread
        // is again one of the baseline.
        player.pause().stop().destroy();
        Screens.waitFor("the poll to end", () -> before.containsAll(polling(poll)));
    }

    /** The threads running the background step of a task the pattern names. */
    private static Set<Thread> polling(Pattern task) {
        Set<Thread> out = new HashSet<>();
        // getAllStackTraces snapshots every live thread; a thread counts while any frame is
        // doInBackground of a class the pattern matches in full, and the set keeps it once.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("doInBackground") && task.matcher(frame.getClassName()).matches()) out.add(thread);
            }
        });
        return out;
    }

    /** Taps a row's download button and answers OK in the confirm dialog. */
    private static void confirmDownload(View button) {
        // The tap must open the dialog, since getLatestAlertDialog takes whichever dialog was
        // shown last.
        Screens.tap(button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK button posts before the caller checks its effects.
        Screens.idle();
    }

    // Writes one row into the named table and closes it, so rows written before launch are what
    // the app reads when it opens that table.
    private static Content row(Context context, String table, String title, String code, String link) {
        Content c = new Content();
        c.setTitle(title);
        c.setCode(code);
        c.setLink(link);
        MyDatabase db = new MyDatabase(context, table).open();
        db.createItem(c);
        db.close();
        return c;
    }

    /** A download of this row that the host's DownloadManager reports in this status. */
    private static ShadowRequest enqueue(Content c, int status) {
        // This is the application's DownloadManager, the same one the app and requests() query.
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The destination repeats the app's own layout, TubeVideos and the link with .mp4, which
        // HostRequest places under external storage.
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse("http://videos.example/media/" + c.getLink() + ".mp4"))
                .setTitle(c.getTitle()).setDestinationInExternalPublicDir("TubeVideos", c.getLink() + ".mp4");
        dm.enqueue(r);
        // Shadow.extract gives the request's HostRequest shadow; setting its status here is what
        // HostDownloadManager.query reports.
        ShadowRequest request = Shadow.extract(r);
        request.setStatus(status);
        return request;
    }

    /** The requests the host's DownloadManager holds. */
    private static List<ShadowRequest> requests(Context context) {
        // A bare Query has no status flags, so HostDownloadManager returns every request.
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<ShadowRequest> out = new ArrayList<>();
        // Column 0 is COLUMN_ID, the first column of HostDownloadManager's cursor, and getRequest
        // maps each id back to its request.
        Cursor c = dm.query(new DownloadManager.Query());
        while (c.moveToNext()) out.add(Shadow.extract(shadowOf(dm).getRequest(c.getLong(0))));
        c.close();
        return out;
    }

    /** The row (or grid cell) under root whose view with this id shows this title. */
    private static View rowOf(View root, int id, String title) {
        // get() throws when no view with this id shows the title; the climb that follows needs the
        // title to sit inside a GridView, and it stops at the grid's direct child.
        View row = Screens.views(root, id).stream().filter(t -> ((TextView) t).getText().toString().equals(title))
                .findFirst().get();
        while (!(row.getParent() instanceof GridView)) row = (View) row.getParent();
        return row;
    }

}
