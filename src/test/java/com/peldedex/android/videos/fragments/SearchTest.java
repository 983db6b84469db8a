/*
 * Drives the main screen's toolbar search through a launched activity. It submits an empty query
 * and then a real one, and checks that the search list fragment replaces the page and is titled
 * with the query. It then reads every group of the list's adapter to check the four sources and
 * the link each builds from the query. Finally it reloads through the list's menu item and taps a
 * source row to open that source's result grid. Screens.idle and Screens.waitFor run between
 * steps, so queued main-thread work and loading finish before each assertion.
 */
package com.peldedex.android.videos.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the action bar's search, its list of sources and a source's results, against the stand-in. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    @Test
    public void searchListsFourSourcesAndTappingOneOpensItsResults() {
        MainActivity main = Screens.launch();
        // The search item is looked up in the menu of the Toolbar found in the window's view tree.
        // Expanding it creates the SearchView action view that the cast on the next line relies
        // on.
        MenuItem item = Screens.find(main.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // an empty query is not submitted: the page stays
        search.setQuery("", true);
        // The looper is idled before the check so that any fragment change the submit queued would
        // already have run. The tag still being play_list shows nothing replaced the page.
        Screens.idle();
        assertEquals("play_list", BrowseTest.current(main).getTag());

        search.setQuery("music & travel", true);
        Screens.idle();
        SearchListFragment list = (SearchListFragment) BrowseTest.current(main);
        assertEquals("search_list", list.getTag());
        assertEquals("music & travel", main.getTitle().toString());
        ExpandableListView sources = list.getView().findViewById(R.id.list);
        // The adapter is set only once the sources have loaded, so the test polls for it instead
        // of reading it right after the submit.
        Screens.waitFor("the sources", () -> sources.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = sources.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        List<String> links = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add((String) adapter.getGroup(g));
            // Only the first child of each group is read. The regex replaces everything from
            // "fields=" through "&search=" with "...&search=", so the Dailymotion assertion
            // doesn't depend on its field list. The query "music & travel" is expected
            // form-encoded, with spaces as '+' and '&' as %26, giving "music+%26+travel".
            links.add(((Content) adapter.getChild(g, 0)).getLink().replaceAll("fields=.*&search=", "...&search="));
        }
        assertEquals(Arrays.asList("Video source 1", "Video source 2", "Video source 3", "Video source 4"), groups);
        assertEquals(Arrays.asList("https://api.dailymotion.com/videos?...&search=music+%26+travel",
                "vimeo://music+%26+travel", "metacafe://music+%26+travel",
                "https://api.vineapp.com/timelines/tags/music+%26+travel?page=1"), links);

        // the list's reload item reaches the list and searches again
        assertTrue(BrowseTest.click(main, R.id.action_refresh, main.getString(R.string.txt_reload)));
        // A reload installs a new adapter object, so a reference comparison with the old one tells
        // when the new search has finished.
        Screens.waitFor("the new search", () -> sources.getExpandableListAdapter() != adapter);
        assertNotSame(adapter, sources.getExpandableListAdapter());

        // the second source's entry opens a grid of that source's results for the query
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 3 is the one the next assertion expects to carry the query label; the trailing space
        // after the quote is part of the expected text.
        List<View> rows = Screens.views(sources, android.R.id.text1);
        assertEquals("Videos containing 'music & travel' ", ((TextView) rows.get(3)).getText().toString());
        Screens.tap(rows.get(3));
        // Tapping replaces the current fragment with a grid tagged with the source's group name,
        // "Video source 2".
        TuvituGridFragment grid = (TuvituGridFragment) BrowseTest.current(main);
        assertEquals("Video source 2", grid.getTag());
        // Results arrive after the fragment is shown, so the test waits for a non-empty adapter
        // before reading item 0.
        Screens.waitFor("the source's results", () -> grid.getGrid().getAdapter() != null && !grid.getGrid().getAdapter().isEmpty());
        assertEquals("Aerial Music Video: Highlands", ((Content) grid.getGrid().getAdapter().getItem(0)).getTitle());
        // Once results are listed, the info view is expected to be gone.
        assertEquals(View.GONE, grid.getView().findViewById(R.id.info).getVisibility());
    }
}
