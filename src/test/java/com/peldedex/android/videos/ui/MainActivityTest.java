/*
 * Robolectric tests of MainActivity's first screen and of its navigation drawer. The first test
 * launches the app, waits for the home cards and then checks three things: the fragment tagged
 * "play_list" is the home pager, the card grid holds one card per row of the home fragment's
 * table, and the drawer lists its four categories. The second test opens the drawer through the
 * home menu item and taps a category. It checks that the content frame swaps to a pager tagged
 * after that category and that the title changes, then taps Recent to bring back the home list.
 */
package com.peldedex.android.videos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.Screens;
import com.peldedex.android.videos.fragments.TuvituHomeFragment;
import com.peldedex.android.videos.fragments.TuvituHomePagerFragment;
import com.peldedex.android.videos.fragments.TuvituPagerFragment;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.widget.CollectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsHomeCardsAndDrawerCategories() {
        MainActivity main = Screens.launch();
        View content = main.findViewById(R.id.content_frame);
        // The cards load asynchronously. waitFor polls until at least one card title is showing,
        // so the fragment, database and grid checks below see loaded data.
        Screens.waitFor("home cards", () -> !Screens.texts(content, R.id.tuvitu_title).isEmpty());

        Fragment home = main.getSupportFragmentManager().findFragmentByTag("play_list");
        assertTrue(home instanceof TuvituHomePagerFragment);
        assertTrue(((TuvituHomePagerFragment) home).getAdapter().getFragment(0) instanceof TuvituHomeFragment);
        // The home table's titles in stored order. The grid shows one card per row, so its adapter
        // count equals this list's size and the first card is the first row.
        List<String> playlists = Arrays.asList("Local Comedy", "YouTube Music", "Dailymotion Latest",
                "Vine Popular", "Most Viewed", "News");
        // Opens the same table the home fragment reads, through its DBNAME constant, and closes it
        // once it has been read.
        MyDatabase db = new MyDatabase(main, TuvituHomeFragment.DBNAME).open();
        assertEquals(playlists, db.fetchAllItemsArray().stream().map(c -> c.getTitle()).collect(Collectors.toList()));
        db.close();
        CollectionView cards = content.findViewById(R.id.grid);
        assertEquals(playlists.size(), cards.getAdapter().getCount());
        assertEquals("Local Comedy", Screens.texts(content, R.id.tuvitu_title).get(0));
        // The activity title reads "Recent" while the home list fills the content frame.
        assertEquals("Recent", main.getTitle().toString());

        View drawer = main.findViewById(R.id.flyout_subscriptions);
        assertEquals(Arrays.asList("Top Videos", "Music", "Local Videos", "Discover"), Screens.texts(drawer, R.id.title));
    }

    @Test
    public void drawerOpensAndSwitchesPages() {
        MainActivity main = Screens.launch();
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        View flyout = main.findViewById(R.id.flyout_scroller);
        assertFalse(layout.isDrawerOpen(flyout));
        // Selecting the home item toggles the drawer. animate runs the slide to its end so that
        // isDrawerOpen reports the final state, both here and after the tap below.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Screens.animate(layout);
        assertTrue(layout.isDrawerOpen(flyout));

        ViewGroup categories = main.findViewById(R.id.flyout_subscriptions);
        // Child 3 of the category list opens Music. Its page is a TuvituPagerFragment tagged with
        // the category name after a tilde, the drawer closes, and the title becomes that
        // category's playlist title.
        Screens.tap(categories.getChildAt(3));
        Screens.animate(layout);
        assertFalse(layout.isDrawerOpen(flyout));
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof TuvituPagerFragment);
        assertEquals("~Music", page.getTag());
        assertEquals("YouTube Music", main.getTitle().toString());

        // Tapping Recent puts the home fragment, tagged "play_list", back in the content frame and
        // restores the "Recent" title.
        Screens.tap(main.findViewById(R.id.flyout_recent));
        page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("play_list", page.getTag());
        assertEquals("Recent", main.getTitle().toString());
    }
}
