package com.peldedex.android.videos.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.widget.CollectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Jobs 2 and 3: the home page's previews and browsing a category's feeds, against the stand-in. */
@RunWith(AppTestRunner.class)
public class BrowseTest {

    private static final List<String> YOUTUBE_BY_VIEWS = Arrays.asList("Street Football Skills",
            "Acoustic Session: Rain Songs", "Movie Night Trailer Mix", "Nairobi Sunrise Timelapse");

    @Test
    public void homeCardsPreviewTwoItemsOfTheirFeedsOnLoadAndRefresh() {
        MainActivity main = Screens.launch();
        Map<String, List<String>> previews = new LinkedHashMap<>();
        previews.put("Local Comedy", Arrays.asList("Comedy Night Highlights", "Laugh Out Loud Clips"));
        previews.put("YouTube Music", Arrays.asList("Acoustic Session: Rain Songs", "Movie Night Trailer Mix"));
        previews.put("Dailymotion Latest", Arrays.asList("Safari Drive at Dawn", "Drum Circle Live"));
        previews.put("Vine Popular", Arrays.asList("Cat meets cucumber #funny", "Beat drop in six seconds #music"));
        previews.put("Most Viewed", YOUTUBE_BY_VIEWS.subList(0, 2));
        previews.put("News", Arrays.asList("Morning Headlines", "Market Report"));
        Screens.waitFor("every card's previews", () -> previews.keySet().stream().allMatch(p -> Screens.titles(main, p).size() == 2));
        View home = main.findViewById(R.id.content_frame);
        assertEquals(previews, shownPreviews(home));

        // pulling the page down fetches the previews again
        MyDatabase db = new MyDatabase(main, "Local Comedy").open();
        db.deleteAllItems();
        db.close();
        pull(home.findViewById(R.id.swipe_container));
        Screens.waitFor("the refreshed previews", () -> Screens.titles(main, "Local Comedy").size() == 2);
        assertEquals(previews, shownPreviews(home));
    }

    @Test
    public void homeRefreshFetchesThePreviewsAgainAfterRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult splash = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(controller.get()).receiveResult(splash.intent, Activity.RESULT_CANCELED, splash.intent);
        Screens.waitFor("the previews", () -> Screens.titles(controller.get(), "Local Comedy").size() == 2);

        // a rotation recreates the activity and its home page; pulling the page down still fetches
        MainActivity main = controller.recreate().get();
        Screens.idle();
        MyDatabase db = new MyDatabase(main, "Local Comedy").open();
        db.deleteAllItems();
        db.close();
        pull(main.findViewById(R.id.content_frame).findViewById(R.id.swipe_container));
        Screens.waitFor("the refreshed previews", () -> Screens.titles(main, "Local Comedy").size() == 2);
    }

    @Test
    public void drawerCategoryShowsOneGridPerFeedAndAddSavesTheShownFeed() {
        MainActivity main = Screens.launch();
        TuvituPagerFragment pager = openCategory(main, "Top Videos");
        assertEquals("~Top Videos", pager.getTag());
        List<String> pages = new ArrayList<>();
        for (Content c : pager.getAdapter().getItems()) pages.add(c.getTitle());
        assertEquals(Arrays.asList("Popular on YouTube", "Most Viewed", "Top Rated"), pages);
        assertEquals(3, pager.getAdapter().getCount());
        TuvituGridFragment grid = page(pager, 0);
        assertEquals(YOUTUBE_BY_VIEWS, videos(grid));
        assertEquals("Popular on YouTube", main.getTitle().toString());

        // the action bar's add item finds the page shown under the pager's tag and saves its feed
        assertTrue(click(main, 0, main.getString(R.string.add_title)));
        Content saved = null;
        MyDatabase db = new MyDatabase(main, TuvituHomeFragment.DBNAME).open();
        for (Content c : db.fetchAllItemsArray()) if (c.getTitle().equals("Popular on YouTube")) saved = c;
        db.close();
        assertEquals("https://www.googleapis.com/youtube/v3/videos?part=snippet,statistics,contentDetails"
                + "&chart=mostPopular&regionCode=ke&maxResults=10&key=stand-in-key", saved.getLink());
    }

    /** Each feed's URL picks its parser: Data API and gdata JSON, Atom, Dailymotion, Vine, Camideo, operator, RSS. */
    @Test
    public void eachFeedShowsItsVideosThroughTheParserItsUrlSelects() {
        Map<String, List<String>> feeds = new LinkedHashMap<>();
        feeds.put("Top Videos", Arrays.asList("Popular on YouTube", "Most Viewed", "Top Rated"));
        feeds.put("Music", Arrays.asList("YouTube Music", "Dailymotion Music", "Vine #music", "Vimeo Music"));
        feeds.put("Local Videos", Arrays.asList("Comedy", "Music", "News"));
        feeds.put("Discover", Arrays.asList("Vine Popular", "Metacafe Football", "Dailymotion Travel"));
        Map<String, List<String>> videos = new LinkedHashMap<>();
        videos.put("Popular on YouTube", YOUTUBE_BY_VIEWS);
        videos.put("Most Viewed", YOUTUBE_BY_VIEWS);
        videos.put("Top Rated", YOUTUBE_BY_VIEWS);
        videos.put("YouTube Music", Arrays.asList("Acoustic Session: Rain Songs", "Movie Night Trailer Mix"));
        videos.put("Dailymotion Music", Arrays.asList("Drum Circle Live"));
        videos.put("Vine #music", Arrays.asList("Beat drop in six seconds #music"));
        videos.put("Vimeo Music", Arrays.asList("Aerial Music Video: Highlands"));
        videos.put("Comedy", Arrays.asList("Comedy Night Highlights", "Laugh Out Loud Clips"));
        videos.put("Music", Arrays.asList("Benga Beats Live", "Gospel Hits Countdown"));
        videos.put("News", Arrays.asList("Market Report", "Morning Headlines"));
        videos.put("Vine Popular", Arrays.asList("Beat drop in six seconds #music", "Cat meets cucumber #funny"));
        videos.put("Metacafe Football", Arrays.asList("Top 10 Football Goals"));
        videos.put("Dailymotion Travel", Arrays.asList("Safari Drive at Dawn"));

        MainActivity main = Screens.launch();
        // an operator link that names its page size, as the home's "Local Comedy" does
        TuvituGridFragment card = openCard(main, "Local Comedy");
        assertEquals(new TreeSet<>(videos.get("Comedy")), new TreeSet<>(videos(card)));
        main.onBackPressed();
        for (String category : feeds.keySet()) {
            TuvituPagerFragment pager = openCategory(main, category);
            for (int p = 0; p < feeds.get(category).size(); p++) {
                TuvituGridFragment grid = page(pager, p);
                String feed = grid.getContent().getTitle();
                assertEquals(category, feeds.get(category).get(p), feed);
                assertEquals(feed, new TreeSet<>(videos.get(feed)), new TreeSet<>(videos(grid)));
            }
        }
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilThereIsNone() {
        seed("Three a page", "https://www.googleapis.com/youtube/v3/videos?part=snippet&chart=mostPopular&maxResults=3&key={Key}");
        MainActivity main = Screens.launch();
        // the card's previews ask its feed for two items
        Screens.waitFor("the card's previews", () -> Screens.titles(main, "Three a page").size() == 2);
        assertEquals(YOUTUBE_BY_VIEWS.subList(0, 2), Screens.titles(main, "Three a page"));
        TuvituGridFragment grid = openCard(main, "Three a page");
        assertEquals(YOUTUBE_BY_VIEWS.subList(0, 3), videos(grid));

        scrollToEnd(grid);
        assertEquals(YOUTUBE_BY_VIEWS, videos(grid));
        int shown = grid.getGrid().getAdapter().getCount();
        scrollToEnd(grid);
        scrollToEnd(grid);
        assertEquals(shown, grid.getGrid().getAdapter().getCount());
    }

    @Test
    public void aFeedPagedByNumberDoesNotAppendItsLastPageAgain() {
        seed("Daily", "https://api.dailymotion.com/videos?fields=title,embed_url&sort=recent&page=1&limit=10");
        TuvituGridFragment grid = openCard(Screens.launch(), "Daily");
        List<String> shown = videos(grid);
        scrollToEnd(grid);
        scrollToEnd(grid);
        assertEquals(shown, videos(grid));
    }

    @Test
    public void sortAndPeriodSpinnersRefreshAndPullReload() {
        MainActivity main = Screens.launch();
        TuvituGridFragment grid = page(openCategory(main, "Music"), 0);
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs", "Movie Night Trailer Mix"), videos(grid));
        select(grid, R.id.spinner, 2);
        assertEquals(Arrays.asList("Movie Night Trailer Mix", "Acoustic Session: Rain Songs"), videos(grid));
        assertTrue(grid.getContent().getLink(), grid.getContent().getLink().endsWith("&order=date"));
        select(grid, R.id.spinner, 1);
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs", "Movie Night Trailer Mix"), videos(grid));
        assertTrue(grid.getContent().getLink(), grid.getContent().getLink().endsWith("&order=viewCount"));

        // the grid's refresh item reaches the grid and loads it again
        ListAdapter before = grid.getGrid().getAdapter();
        assertTrue(click(main, R.id.action_refresh, main.getString(R.string.title_refresh)));
        waitLoaded(grid);
        assertNotSame(before, grid.getGrid().getAdapter());
        assertEquals(Arrays.asList("Acoustic Session: Rain Songs", "Movie Night Trailer Mix"), videos(grid));

        main.onBackPressed();
        grid = page(openCategory(main, "Top Videos"), 1);
        assertTrue(grid.getContent().getLink().endsWith("&time=this_week"));
        select(grid, R.id.spinner2, 2);
        assertTrue(grid.getContent().getLink().endsWith("&time=all_time"));
        assertEquals(new TreeSet<>(YOUTUBE_BY_VIEWS), new TreeSet<>(videos(grid)));

        before = grid.getGrid().getAdapter();
        pull(grid.getView().findViewById(R.id.swipe_container));
        waitLoaded(grid);
        assertNotSame(before, grid.getGrid().getAdapter());
    }

    @Test
    public void failingOrEmptyFeedShowsTheInfoPanelAndRetryReloads() {
        seed("Broken", "https://www.googleapis.com/youtube/v3/videos?part=snippet&chart=mostPopular&key=wrong");
        seed("Nothing", "http://vas196.example/api/categoryContentList.action?categoryID=99");
        MainActivity main = Screens.launch();
        TuvituGridFragment grid = openCard(main, "Broken");
        View info = grid.getView().findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, grid.getGrid().getVisibility());
        assertEquals(Arrays.asList("Could not load videos", "Check your connection and try again."),
                Arrays.asList(text(info, R.id.title), text(info, R.id.message)));
        assertEquals("Retry", text(info, R.id.retry));

        info.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertTrue(((SwipeRefreshLayout) grid.getView().findViewById(R.id.swipe_container)).isRefreshing());
        waitLoaded(grid);
        assertEquals(View.VISIBLE, info.getVisibility());

        main.onBackPressed();
        Screens.idle();
        grid = openCard(main, "Nothing");
        info = grid.getView().findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(Arrays.asList("No videos", "Add videos"), Arrays.asList(text(info, R.id.title), text(info, R.id.retry)));
    }

    // ---- helpers ----

    private static void seed(String title, String link) {
        Content c = new Content();
        c.setTitle(title);
        c.setLink(link);
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication(), TuvituHomeFragment.DBNAME).open();
        db.createItem(c);
        db.close();
    }

    /** The preview titles each home card shows, scrolling the cards into view one by one. */
    private static Map<String, List<String>> shownPreviews(View home) {
        CollectionView cards = home.findViewById(R.id.grid);
        Map<String, List<String>> shown = new LinkedHashMap<>();
        for (int i = cards.getAdapter().getCount() - 1; i >= 0; i--) {
            cards.setSelection(i);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            View card = cards.getChildAt(0);
            shown.put(Screens.texts(card, R.id.tuvitu_title).get(0), Screens.texts(card, R.id.item_title));
        }
        return shown;
    }

    private static TuvituPagerFragment openCategory(MainActivity main, String title) {
        ViewGroup drawer = main.findViewById(R.id.flyout_subscriptions);
        Screens.waitFor("the drawer's categories", () -> Screens.texts(drawer, R.id.title).contains(title));
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView t = drawer.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(title)) Screens.tap(drawer.getChildAt(i));
        }
        TuvituPagerFragment pager = (TuvituPagerFragment) current(main);
        Screens.waitFor("the category's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return pager;
    }

    /** Taps the home card's "more" link and returns the grid of the pager it opens. */
    private static TuvituGridFragment openCard(MainActivity main, String title) {
        View home = main.findViewById(R.id.content_frame);
        Screens.waitFor("the home cards", () -> Screens.texts(home, R.id.tuvitu_title).contains(title));
        Screens.tap(Screens.views(home, R.id.tuvitu_item_more).get(Screens.texts(home, R.id.tuvitu_title).indexOf(title)));
        TuvituPagerFragment pager = (TuvituPagerFragment) current(main);
        assertEquals("pager_list", pager.getTag());
        return page(pager, 0);
    }

    private static TuvituGridFragment page(TuvituPagerFragment pager, int p) {
        ((ViewPager) pager.getView().findViewById(R.id.pager)).setCurrentItem(p);
        Screens.idle();
        TuvituGridFragment grid = (TuvituGridFragment) pager.getAdapter().getFragment(p);
        // frames lay the grid out, and the spinners report their first selection
        for (int i = 0; i < 3; i++) {
            waitLoaded(grid);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitLoaded(grid);
        return grid;
    }

    /** Waits until the grid shows items or its info panel; a reload empties the grid first. */
    private static void waitLoaded(TuvituGridFragment grid) {
        Screens.waitFor("the grid's load", () -> grid.getView() != null
                && !((SwipeRefreshLayout) grid.getView().findViewById(R.id.swipe_container)).isRefreshing()
                && (grid.getGrid().getAdapter() != null && !grid.getGrid().getAdapter().isEmpty()
                        || grid.getView().findViewById(R.id.info).getVisibility() == View.VISIBLE));
    }

    /** The titles of the grid's items, in order, without the ads the feeds carry. */
    private static List<String> videos(TuvituGridFragment grid) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = grid.getGrid().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Content c = (Content) adapter.getItem(i);
            if (!c.getCode().equals("ad")) titles.add(c.getTitle());
        }
        return titles;
    }

    private static void scrollToEnd(TuvituGridFragment grid) {
        grid.getGrid().setSelection(grid.getGrid().getAdapter().getCount() - 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitLoaded(grid);
    }

    private static void select(TuvituGridFragment grid, int spinner, int position) {
        ((Spinner) grid.getView().findViewById(spinner)).setSelection(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitLoaded(grid);
    }

    /**
     * Pull-to-refresh: what the layout calls when a pull is let go. (Its indicator animation, which
     * ends in the call, needs drawn frames, which this host does not draw.)
     */
    private static void pull(View swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Screens.idle();
    }

    /** Clicks the action bar's item with this id and title, as the menu does; false when there is none. */
    static boolean click(MainActivity main, int id, String title) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuBuilder menu = (MenuBuilder) Screens.find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id && title.equals(item.getTitle().toString())) {
                menu.performItemAction(item, 0);
                Screens.idle();
                return true;
            }
        }
        return false;
    }

    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
