/*
 * Exercises local playlists through MainActivity: tests write a "local" row per playlist into
 * TuvituHomeFragment.DBNAME plus a table named after the playlist holding its videos, launch, and
 * then drive popups, dialogs, the drawer and the home cards. Each test checks the tables, the home
 * cards, the drawer entries and the latest toast. Popups are found among the views Robolectric's
 * window manager holds and dialogs through ShadowAlertDialog. Activities started for request code
 * 6 (the player and AddActivity) are built by hand and their results fed back with receiveResult,
 * because Robolectric does not start them itself.
 */
package com.peldedex.android.videos.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.player.OpenTubePlayerActivity;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.AddActivity;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.widget.CollectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 10 to 13: local playlists created and filled from the add menus, opened, renamed, deleted,
 * and pages saved as playlists, all through MainActivity. Playlists seeded before launch replace
 * the default home list.
 */
@RunWith(AppTestRunner.class)
public class PlaylistsTest {

    /**
     * With no playlists yet, the add popup offers only "Create.."; naming one "Faves" adds a local
     * row to DBNAME and a Faves table holding the previewed video.
     */
    @Test
    public void createFromAHomePreviewMakesALocalPlaylistHoldingTheItem() {
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("previews", () -> !Screens.texts(content, R.id.item_title).isEmpty());
        // The first preview title is taken as the video the first add button below belongs to,
        // which the Faves table then confirms.
        String video = Screens.texts(content, R.id.item_title).get(0);

        Screens.tap(content.findViewById(R.id.item_add_button));
        assertEquals(Arrays.asList("Create.."), popupTitles());
        clickPopup("Create..");
        answer("Faves");

        assertEquals("Added: 'Faves'", ShadowToast.getTextOfLatestToast());
        // find reads DBNAME afresh, so this sees what the dialog wrote.
        Content row = find(main, TuvituHomeFragment.DBNAME, "Faves");
        assertEquals("local", row.getOther());
        assertEquals(Arrays.asList(video), Screens.titles(main, "Faves"));
        // The playlist row takes the image of its first item.
        assertEquals(items(main, "Faves").get(0).getImage(), row.getImage());
        // A new playlist's card is appended after all others on the home page.
        assertEquals("Faves", last(homeCards(main)));
        assertEquals(Arrays.asList("Faves"), drawerPlaylists(main));
    }

    /**
     * Creating a playlist inside the player writes its tables at once, but the home cards and
     * drawer show it only after the player's result reaches MainActivity.
     */
    @Test
    public void createFromThePlayerShowsOnHomeAndInTheDrawerOnReturn() {
        seed("Faves", "Beta clip");
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("previews", () -> !Screens.texts(content, R.id.item_title).isEmpty());

        // Climbs from the first title to the nearest ancestor with a click listener, the preview's
        // clickable container.
        View preview = content.findViewById(R.id.item_title);
        while (!preview.hasOnClickListeners()) preview = (View) preview.getParent();
        Screens.tap(preview);
        // The preview starts the player for a result with request code 6; the player is built from
        // that same intent.
        ShadowActivity.IntentForResult played = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6, played.requestCode);
        OpenTubePlayerActivity player = Robolectric.buildActivity(OpenTubePlayerActivity.class, played.intent).setup().get();
        Screens.tap(player.findViewById(R.id.button_add));
        // The player's popup lists "New playlist.." first and then each existing playlist.
        assertEquals(Arrays.asList("New playlist..", "Faves"), popupTitles());
        clickPopup("New playlist..");
        answer("Clips");
        // The new Clips table already holds the playing video before the player closes.
        assertEquals(Arrays.asList("Beta clip"), Screens.titles(main, "Clips"));
        assertEquals("local", find(main, TuvituHomeFragment.DBNAME, "Clips").getOther());

        player.finish();
        // Passing the player's result code and intent back runs MainActivity's result handling,
        // after which home and drawer list both playlists in creation order.
        shadowOf(main).receiveResult(played.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        Screens.idle();
        assertEquals(Arrays.asList("Faves", "Clips"), homeCards(main));
        assertEquals(Arrays.asList("Faves", "Clips"), drawerPlaylists(main));
    }

    /**
     * Faves starts empty and Later holds "Old clip", so the first preview is "Old clip"; adding it
     * to Faves twice must leave one row.
     */
    @Test
    public void addToAnExistingPlaylistInsertsTheItemOnce() {
        seed("Faves");
        seed("Later", "Old clip");
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        // A seeded list is not replaced by the defaults: the previews come from the stored items.
        Screens.waitFor("previews", () -> !Screens.texts(content, R.id.item_title).isEmpty());

        // Each pass opens the same preview's popup and picks Faves; both passes toast the same
        // text even though the second inserts nothing.
        for (int i = 0; i < 2; i++) {
            Screens.tap(content.findViewById(R.id.item_add_button));
            // The popup lists "Create.." then the playlists in DBNAME order.
            assertEquals(Arrays.asList("Create..", "Faves", "Later"), popupTitles());
            clickPopup("Faves");
            assertEquals("Added: 'Faves'", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("Old clip"), Screens.titles(main, "Faves"));
        // The playlist's image is the added item's seeded image, whose URL keeps the space of the
        // title.
        assertEquals("http://i.ytimg.com/vi/Old clip/0.jpg", find(main, TuvituHomeFragment.DBNAME, "Faves").getImage());
    }

    /**
     * An empty name, given in the create dialog or in AddActivity, must add no row, card or drawer
     * entry.
     */
    @Test
    public void emptyNamesCreateNothing() {
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("previews", () -> !Screens.texts(content, R.id.item_title).isEmpty());
        // The card count before both attempts; DBNAME rows and cards must still equal it
        // afterwards, one card per row.
        int cards = homeCards(main).size();

        Screens.tap(content.findViewById(R.id.item_add_button));
        clickPopup("Create..");
        answer("");
        assertEquals(main.getString(R.string.enter_something), ShadowToast.getTextOfLatestToast());

        // With the home page shown, the add item starts AddActivity for request 6.
        Intent add = addItem(main);
        AddActivity activity = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        activity.findViewById(R.id.button_add).performClick();
        assertEquals(main.getString(R.string.msg_playlist_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        // An empty name keeps AddActivity open, so the user can type one.
        assertFalse(activity.isFinishing());

        assertEquals(cards, items(main, TuvituHomeFragment.DBNAME).size());
        assertEquals(cards, homeCards(main).size());
        // No local playlist exists, so the drawer's playlist section holds no titles.
        assertEquals(Arrays.asList(), drawerPlaylists(main));
    }

    /**
     * Opens a playlist from the drawer, sorts it both ways, plays one row and removes another
     * through the row menu's dialog.
     */
    @Test
    public void openAPlaylistSortPlayAndRemoveARow() {
        seed("Faves", "Beta clip", "Alpha clip");
        MainActivity main = Screens.launch();

        // The drawer's local entry opens the list of that table.
        ViewGroup playlists = main.findViewById(R.id.flyout_playlists);
        // Child 2 of the drawer's playlists section is the Faves entry in this test.
        Screens.tap(playlists.getChildAt(2));
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof TuvituListFragment);
        assertEquals("Faves", main.getTitle().toString());
        GridView rows = page.getView().findViewById(R.id.grid);
        // The list shows Alpha before Beta, the reverse of the order they were seeded.
        assertEquals(Arrays.asList("Alpha clip", "Beta clip"), rowTitles(rows));
        // Opening the list rewrites its own table, not one named after its first video.
        assertEquals(0, items(main, "Beta clip").size());

        // Spinner position 1 restores the seeded order, Beta then Alpha, and position 2 sorts by
        // title, Alpha then Beta; the grid is looked up again after each change.
        Spinner sort = page.getView().findViewById(R.id.sp_lang);
        sort.setSelection(1);
        Screens.idle();
        rows = page.getView().findViewById(R.id.grid);
        assertEquals(Arrays.asList("Beta clip", "Alpha clip"), rowTitles(rows));
        sort.setSelection(2);
        Screens.idle();
        rows = page.getView().findViewById(R.id.grid);
        assertEquals(Arrays.asList("Alpha clip", "Beta clip"), rowTitles(rows));

        // Row 1 is Beta clip after the last sort, so its thumbnail must start a player titled
        // "Beta clip".
        Screens.tap(rows.getChildAt(1).findViewById(R.id.thumb));
        Intent played = Screens.nextStarted(main);
        assertEquals("Beta clip", played.getStringExtra("title"));

        // Row 0 is Alpha clip; touching its menu view and then long-clicking it opens the dialog
        // whose Remove item deletes that row.
        View menu = rows.getChildAt(0).findViewById(R.id.menu);
        Screens.touch(menu);
        menu.performLongClick();
        Screens.idle();
        clickDialogItem(main.getString(R.string.remove));
        // The removal reaches both the Faves table and the grid on screen.
        assertEquals(Arrays.asList("Beta clip"), Screens.titles(main, "Faves"));
        assertEquals(Arrays.asList("Beta clip"), rowTitles(page.getView().<GridView>findViewById(R.id.grid)));
    }

    @Test
    public void clipsAddedWhileAPlaylistIsOpenShowOnRefreshEachInItsLayout() {
        // The seeded "Long clip 0" is the first row and becomes the last one once more clips
        // arrive.
        seed("Faves", "Long clip 0");
        MainActivity main = Screens.launch();
        Screens.tap(((ViewGroup) main.findViewById(R.id.flyout_playlists)).getChildAt(2));
        TuvituListFragment page = (TuvituListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Clips stored while the list is open show on a pull to refresh. A one-character attribute1
        // (a clip of a few seconds) picks another row layout, one without the menu.
        MyDatabase db = new MyDatabase(main, "Faves").open();
        // For i from 1 to 11, i % 3 is 0 only at 3, 6 and 9, so those three become short clips
        // with attribute1 "3" and the other eight long clips with "95"; with the seed that makes
        // 12 rows, 9 long.
        for (int i = 1; i < 12; i++) {
            Content c = new Content();
            c.setCode("youtube");
            c.setTitle((i % 3 > 0 ? "Long clip " : "Short clip ") + i);
            c.setLink("clip_" + i);
            c.setAttribute1(i % 3 > 0 ? "95" : "3");
            db.createItem(c);
        }
        db.close();
        // onRefresh is called directly, as a pull to refresh would, then the grid is re-read.
        page.onRefresh();
        Screens.idle();
        GridView rows = page.getView().findViewById(R.id.grid);
        assertEquals(12, rows.getCount());
        // Scrolled up through them (the list stays on its first row, now last), each row keeps its
        // own layout in recycled views.
        for (int step = 0; step < 40; step++) {
            // At each step every visible row is checked: a title starting "Long" must have a menu
            // view and a short one must not, with the title as the failure message.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                String title = Screens.texts(row, R.id.title).get(0);
                assertEquals(title, title.startsWith("Long"), row.findViewById(R.id.menu) != null);
            }
            // The loop stops once the first row is visible; 40 steps of 100 pixels upward must be
            // enough, which the final assertion checks.
            if (rows.getFirstVisiblePosition() == 0) break;
            rows.scrollListBy(-100);
            Screens.idle();
        }
        assertEquals(0, rows.getFirstVisiblePosition());
    }

    /**
     * A card's body, its "more" button and its header menu's "Open" each open a pager whose
     * selected page is a list titled "Later"; back returns home between tries.
     */
    @Test
    public void homeCardsOpenTheirRow() {
        seed("Faves", "Beta clip");
        seed("Later", "Old clip");
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("cards", () -> !Screens.texts(content, R.id.tuvitu_title).isEmpty());

        Screens.tap(card(main, "Later"));
        assertPagerOf(main, "Later");
        main.onBackPressed();
        Screens.idle();

        Screens.tap(card(main, "Later").findViewById(R.id.tuvitu_item_more));
        assertPagerOf(main, "Later");
        main.onBackPressed();
        Screens.idle();

        Screens.tap(card(main, "Later").findViewById(R.id.tuvitu_item_header_menu));
        // The header menu of a card offers exactly Open, Rename and Delete.
        assertEquals(Arrays.asList("Open", "Rename", "Delete"), popupTitles());
        clickPopup("Open");
        assertPagerOf(main, "Later");
    }

    /**
     * Renames Faves to Best and deletes Later from the card popup, checking that tables, cards and
     * drawer follow without a relaunch.
     */
    @Test
    public void renameAndDeleteFromTheCardPopup() {
        seed("Faves", "Beta clip");
        seed("Later", "Old clip");
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("cards", () -> !Screens.texts(content, R.id.tuvitu_title).isEmpty());
        assertEquals(Arrays.asList("Faves", "Later"), homeCards(main));

        Screens.tap(card(main, "Faves").findViewById(R.id.tuvitu_item_header_menu));
        clickPopup("Rename");
        // Renaming keeps the row's place in DBNAME and moves the videos from the Faves table to a
        // Best table, leaving Faves empty.
        answer("Best");
        assertEquals(Arrays.asList("Best", "Later"), Screens.titles(main, TuvituHomeFragment.DBNAME));
        assertEquals(Arrays.asList("Beta clip"), Screens.titles(main, "Best"));
        assertEquals(0, items(main, "Faves").size());
        assertEquals(Arrays.asList("Best", "Later"), homeCards(main));
        assertEquals(Arrays.asList("Best", "Later"), drawerPlaylists(main));

        Screens.tap(card(main, "Later").findViewById(R.id.tuvitu_item_header_menu));
        clickPopup("Delete");
        // Deleting removes the row from DBNAME and empties the Later table.
        assertEquals("Removed Later", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Best"), Screens.titles(main, TuvituHomeFragment.DBNAME));
        assertEquals(0, items(main, "Later").size());
        assertEquals(Arrays.asList("Best"), homeCards(main));
        assertEquals(Arrays.asList("Best"), drawerPlaylists(main));
    }

    /**
     * Scrolls the home list so Later is its first row on screen, refreshes, and checks that the
     * row shown there is still Later with Later's own previews.
     */
    @Test
    public void previewSyncRebindsTheCardsOnScreen() {
        seed("Faves", "Beta clip", "Alpha clip");
        seed("Later", "Old clip", "New clip");
        seed("Music", "Song clip", "Tune clip");
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("cards", () -> !Screens.texts(content, R.id.tuvitu_title).isEmpty());
        CollectionView cards = content.findViewById(R.id.grid);
        // Selecting position 1 puts the second playlist, Later, at the top of the list.
        cards.setSelection(1);
        Screens.idle();
        assertEquals("Later", Screens.texts(cards.getChildAt(0), R.id.tuvitu_title).get(0));

        // The home page is page 0 of the pager fragment tagged "play_list".
        TuvituHomeFragment home = (TuvituHomeFragment) ((TuvituHomePagerFragment) main.getSupportFragmentManager()
                .findFragmentByTag("play_list")).getAdapter().getFragment(0);
        home.onRefresh(); // a pull to refresh while the list is scrolled
        Screens.idle();
        // After the refresh rebinds the recycled row views, the top row still shows Later's title
        // and its previews in seeded order.
        assertEquals("Later", Screens.texts(cards.getChildAt(0), R.id.tuvitu_title).get(0));
        assertEquals(Arrays.asList("Old clip", "New clip"), Screens.texts(cards.getChildAt(0), R.id.item_title));
    }

    /**
     * On a feed page the add item starts nothing and saves the page itself as a playlist named
     * after the page title.
     */
    @Test
    public void addItemSavesAGridPageAsAPlaylist() {
        MainActivity main = Screens.launch();
        ViewGroup categories = main.findViewById(R.id.flyout_subscriptions);
        // Child 2 of the subscriptions flyout opens a feed; the wait lasts until the title has
        // changed from "Top Videos".
        Screens.tap(categories.getChildAt(2));
        Screens.waitFor("a feed title", () -> !main.getTitle().toString().equals("Top Videos"));
        String title = main.getTitle().toString();

        // A null intent shows no activity was started for a result.
        assertEquals(null, addItem(main));
        assertEquals("Added '" + title + "'", ShadowToast.getTextOfLatestToast());
        Content row = find(main, TuvituHomeFragment.DBNAME, title);
        // A saved page's row carries category "0", unlike a local playlist.
        assertEquals("0", row.getCategory());
        // The home page picks the new card up later, so the test polls for it.
        Screens.waitFor("home", () -> homeCards(main).contains(title));
    }

    /**
     * From the home page, titled "Recent", AddActivity saves a typed name, finishes, and its
     * result makes home show the new card last.
     */
    @Test
    public void addActivityResultSavesTheNameAndRefreshesHome() {
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        Screens.waitFor("cards", () -> !Screens.texts(content, R.id.tuvitu_title).isEmpty());
        assertEquals("Recent", main.getTitle().toString());

        Intent add = addItem(main);
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        AddActivity activity = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        activity.<EditText>findViewById(R.id.name).setText("Cartoons");
        activity.findViewById(R.id.button_add).performClick();
        assertEquals("Added 'Cartoons'", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        ShadowActivity done = shadowOf(activity);
        // The result is handed back with the same intent that started AddActivity, then idled so
        // home refreshes.
        shadowOf(main).receiveResult(add, done.getResultCode(), done.getResultIntent());
        Screens.idle();

        Content row = find(main, TuvituHomeFragment.DBNAME, "Cartoons");
        // The row's link is set to the name as well as its title.
        assertEquals("Cartoons", row.getLink());
        assertEquals("Cartoons", last(homeCards(main)));
    }

    /** Selects the action bar's add item; returns the activity it started for request 6, if any. */
    private static Intent addItem(MainActivity main) {
        // The item is built in the test rather than inflated from the menu; only its title is set.
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(main.getString(R.string.add_title));
        main.onOptionsItemSelected(item);
        Screens.idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Null when the selection started no activity for a result; otherwise the request code
        // must be 6.
        if (started == null) return null;
        assertEquals(6, started.requestCode);
        return started.intent;
    }

    /**
     * Passes when the content frame holds a pager whose selected page is a list and the activity
     * title matches.
     */
    private static void assertPagerOf(MainActivity main, String title) {
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof TuvituPagerFragment);
        assertTrue(((TuvituPagerFragment) page).getAdapter().getSelectedFragment() instanceof TuvituListFragment);
        assertEquals(title, main.getTitle().toString());
    }

    /** A local playlist row and its table holding these videos, written before the app starts. */
    private static void seed(String playlist, String... videos) {
        // The playlist row gets only a title and "local"; its items are written to a table named
        // after the playlist.
        Context app = RuntimeEnvironment.getApplication();
        MyDatabase db = new MyDatabase(app, TuvituHomeFragment.DBNAME).open();
        Content row = new Content();
        row.setTitle(playlist);
        row.setOther("local");
        db.createItem(row);
        db.close();
        db = new MyDatabase(app, playlist).open();
        for (String video : videos) {
            Content c = new Content();
            c.setCode("youtube");
            c.setTitle(video);
            // "Old clip" becomes link "Old_clip", while the image URL keeps the title unchanged,
            // space included.
            c.setLink(video.replace(' ', '_'));
            c.setImage("http://i.ytimg.com/vi/" + video + "/0.jpg");
            db.createItem(c);
        }
        db.close();
    }

    /** The rows of a table, a playlist's items or the playlists themselves. */
    private static List<Content> items(Context c, String table) {
        MyDatabase db = new MyDatabase(c, table).open();
        List<Content> items = db.fetchAllItemsArray();
        db.close();
        return items;
    }

    /**
     * Returns the first row with this title and fails naming the table when none matches.
     */
    private static Content find(Context c, String table, String title) {
        for (Content item : items(c, table)) {
            if (item.getTitle().equals(title)) return item;
        }
        throw new AssertionError("no row " + title + " in " + table);
    }

    /**
     * Throws on an empty list.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /** The card titles of every row of the home page, scrolled into view one row at a time. */
    private static List<String> homeCards(MainActivity main) {
        // Each adapter position is selected so its row is laid out; the on-screen child is then i
        // minus the first visible position, for example child 1 for i = 3 when position 2 is first
        // visible.
        CollectionView cards = main.findViewById(R.id.content_frame).findViewById(R.id.grid);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            cards.setSelection(i);
            Screens.idle();
            out.addAll(Screens.texts(cards.getChildAt(i - cards.getFirstVisiblePosition()), R.id.tuvitu_title));
        }
        // The list is left scrolled back to its top for the caller.
        cards.setSelection(0);
        Screens.idle();
        return out;
    }

    /** The home card on screen with this title. */
    private static View card(MainActivity main, String title) {
        // Only rows laid out on screen are searched, and a card matches when its tuvitu_title
        // texts are exactly this one title.
        CollectionView cards = main.findViewById(R.id.content_frame).findViewById(R.id.grid);
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) cards.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (Screens.texts(row.getChildAt(j), R.id.tuvitu_title).equals(Arrays.asList(title))) return row.getChildAt(j);
            }
        }
        throw new AssertionError("no card " + title + " on screen");
    }

    private static List<String> rowTitles(GridView rows) {
        List<String> out = new ArrayList<>();
        // Only rows currently laid out as children are read.
        for (int i = 0; i < rows.getChildCount(); i++) out.addAll(Screens.texts(rows.getChildAt(i), R.id.title));
        return out;
    }

    private static List<String> drawerPlaylists(MainActivity main) {
        return Screens.texts(main.findViewById(R.id.flyout_playlists), R.id.title);
    }

    /** Types text into the latest dialog's field and presses its positive button. */
    private static void answer(String text) {
        // The latest dialog's custom view is taken to be the EditText the name is typed into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static void clickDialogItem(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items may be menu items or other objects; titles gathered so far go into the failure
            // message.
            items.add(item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : item.toString());
            if (last(items).equals(title)) {
                shadowOf(dialog).clickOnItem(i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + title + " in " + items);
    }

    /** The list of the popup window shown last (the support PopupMenu shows one). */
    private static ListView popupList() {
        // The views the shadow window manager holds are scanned from the newest back, and the
        // first one holding a ListView is the popup.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView list = findList(views.get(i));
            if (list != null) return list;
        }
        throw new AssertionError("no popup shown");
    }

    /**
     * Depth-first search returning the first ListView found, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static List<String> popupTitles() {
        ListView list = popupList();
        List<String> out = new ArrayList<>();
        // Every entry of the popup's adapter is expected to be a MenuItem.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return out;
    }

    private static void clickPopup(String title) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // Fires the list's item click for position i with no view, as a tap on that entry
                // would, then idles so the handler's work runs.
                list.performItemClick(null, i, i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title + " in " + popupTitles());
    }
}
