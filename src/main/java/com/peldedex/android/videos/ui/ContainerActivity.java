/*
 * Abstract host activity with a navigation drawer. onCreate inflates the layout, wires a drawer
 * toggle that swaps the action bar title, and picks the first fragment from the launching intent.
 * A downloads scheme opens the downloads fragment, and a recommendations scheme, as built by
 * ScheduleService notifications, opens the pager for the title in the URI. Otherwise, on a fresh
 * start, the fragment comes from the subclass's createFragment. onResume then locks the drawer
 * open or leaves it closable, depending on the content frame's left margin.
 */
package com.peldedex.android.videos.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.SafaricomDownloadsFragment;
import com.peldedex.android.videos.fragments.TuvituPagerFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.StringUtil;

public abstract class ContainerActivity extends BaseActivity {

	protected DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	protected View flyoutScroller;
	protected FrameLayout frameLayout;
	/**
	 * Tag of the first fragment, matching the "play_list" tag used on the default path; the
	 * downloads path replaces it with "80".
	 */
	protected String selectedtag = "play_list";
	/**
	 * Set true only in onResume, when the margin check locks the drawer open.
	 */
	protected boolean isDrawerLocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentResource());

		// Both titles start as the activity title; the downloads path later updates mTitle so that
		// closing the drawer shows the downloads title.
		mTitle = mDrawerTitle = getTitle();

		ActionBar actionBar = this.getSupportActionBar();
		// Only elevation is guarded here; later getSupportActionBar calls assume an action bar
		// exists.
		if(actionBar != null) {
			getSupportActionBar().setElevation(2);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// The toggle restores mTitle when the drawer closes and shows mDrawerTitle while it is
		// open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		flyoutScroller = findViewById(R.id.flyout_scroller);

		frameLayout = (FrameLayout) findViewById(R.id.container);

		//For opening Content from the launching intent's data
		Intent intent = getIntent();
		Uri intentUri = intent.getData();
		
		//Specifically for downloads
		if (intent.getScheme() != null && intent.getScheme().indexOf("com.peldedex.android.videos.downloads") != -1) {
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			
			Fragment childs;
			
			selectedtag = "80";
			
			setTitle(getString(R.string.title_current_downloads));
			mTitle = getTitle();
			
			// The sentinel link "CURRENT_DOWNLOADS" is passed to the downloads fragment along with
			// the title.
			Content content = new Content();
			
			content.setTitle("Current Downloads");
			content.setLink("CURRENT_DOWNLOADS");

			// The tag names both the back-stack entry and the fragment; popping returns to an
			// existing entry, and a new fragment is created only when none was found.
			boolean fragmentPopped = fragmentManager
					.popBackStackImmediate(selectedtag, 0);

			if (!fragmentPopped) {
				childs = SafaricomDownloadsFragment.newInstance(selectedtag
						.toString(), content);

				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, childs, selectedtag).commit();

			}
		} else if (intent.getScheme() != null && intent.getScheme().indexOf("com.peldedex.android.videos.recommendations") != -1) {
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment childs;

			Content curData = new Content();
			curData.setID("1");
			String value = StringUtil.replace(intentUri.toString(), "com.peldedex.android.videos.recommendations://", "");
			curData.setTitle(value);
			//For this to work, we have to stuff the ID with "-" then the category id for the video
			String categoryID = "-" + curData.getID();
			String tag = "pager_list";
			
			boolean fragmentPopped = fragmentManager
					.popBackStackImmediate(tag, 0);

			if (!fragmentPopped) {
				childs = TuvituPagerFragment.newInstance(categoryID, curData);
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, childs, tag)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.commit();
			}
		} else if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_frame, createFragment(savedInstanceState),
							"play_list").commit();
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// Check margin

		int targetMargin = (int) getResources().getDimension(
				R.dimen.drawer_closed_margin);

		// When the frame's left margin equals drawer_closed_margin, the drawer is locked open with
		// no scrim and no home button; otherwise it is unlocked and closed.
		if (((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams()).leftMargin == targetMargin) 
		{
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
					flyoutScroller);
			// Disable the scrim
			mDrawerLayout.setScrimColor(0);
			getSupportActionBar().setHomeButtonEnabled(false);
			mDrawerLayout.setFocusableInTouchMode(false);
			mDrawerLayout.setFocusableInTouchMode(false);
			isDrawerLocked = true;

		} 
		else 
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			mDrawerLayout.setFocusableInTouchMode(true);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
					flyoutScroller);
			mDrawerLayout.closeDrawer(flyoutScroller);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the toggle indicator match the drawer's restored state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Subclasses may swap the layout, but onCreate still looks up drawer_layout, flyout_scroller
	 * and container, and the fragment transactions use content_frame.
	 */
	protected int getContentResource() {

		return R.layout.activity_container;
	}

	/**
	 * Called only on the default path with a null savedInstanceState, and the fragment it returns
	 * is added under the "play_list" tag.
	 */
	protected abstract Fragment createFragment(final Bundle savedInstanceState);

}
