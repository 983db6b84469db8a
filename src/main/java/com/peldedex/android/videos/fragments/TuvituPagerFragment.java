/*
 * Shows a swipeable pager of category pages, filled either from a local database table or from a
 * feed that a background loader fetches. newInstance packs an id and the title, link and image of
 * a Content into the arguments, and later callbacks rebuild the content field from them.
 * onActivityCreated picks the source: an id of zero or less runs load() against the database; any
 * other id starts the loader, and onLoadFinished builds the adapter. The adapter field is shared
 * by both paths and by the page listener, and stays null until one of the paths assigns it.
 */
package com.peldedex.android.videos.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peldedex.android.videos.R;
import com.peldedex.android.videos.adapter.FragmentsAdapter;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.parser.ModelParser;
import com.peldedex.android.videos.provider.MyDatabase;
import com.peldedex.android.videos.ui.MainActivity;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.AsyncLoader;
import com.peldedex.android.videos.util.HttpUtil;
import com.peldedex.android.videos.widget.JazzyViewPager;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TuvituPagerFragment extends ErrorPagerFragment implements LoaderManager.LoaderCallbacks<List<Content>>, 
	AdapterView.OnItemSelectedListener, ImageLoadingListener{
	private FragmentsAdapter adapter;
	/**
	 * Default kept when newInstance gets an empty string; any value of zero or less sends
	 * onActivityCreated to the database path instead of the loader.
	 */
	private int id  = 93;
	View adview;
	Content content;
	
	/**
	 * ids must not be null; non-numeric text makes parseInt throw NumberFormatException. For
	 * example, "12" gives id 12, which is also the loader id.
	 */
	public static TuvituPagerFragment newInstance(String ids, Content content){
		TuvituPagerFragment f = new TuvituPagerFragment();
		if(!ids.equals("")){
			f.id = Integer.parseInt(ids);
		}
		
		f.content = content;
		f.setArguments(createArgs(f.id,content));
		return f;
	}
	
	/**
	 * c must not be null. Only its title, link and image are stored, so every other Content field
	 * is lost when the fragment is rebuilt from these arguments.
	 */
	public static Bundle createArgs(int id, Content c){
		Bundle args = new Bundle();
		args.putInt("id", id);		
		args.putString("title",c.getTitle());
		args.putString("url", c.getLink());
		args.putString("image", c.getImage());
		return args;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);	 
		((AppCompatActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
		Bundle args = getArguments();
		// The content field is rebuilt from the arguments because the field set by newInstance is
		// not restored when the system recreates the fragment through the no-argument constructor.
		id = args.getInt("id");
		content = new Content();
		content.setID(id+"");		
		content.setTitle(args.getString("title"));
		content.setLink(args.getString("url"));
		content.setImage(args.getString("image"));

		View v = inflater.inflate(R.layout.fragment_pager, container, false);
		pager = (JazzyViewPager)v.findViewById(R.id.pager);
		// Keeps one page on each side of the current page alive.
		pager.setOffscreenPageLimit(1);
		pager.setCurrentItem(0);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(final int position) {
				// position indexes adapter.getItems(), so that list must line up page for page
				// with the adapter's fragments.
				getActivity().runOnUiThread(new Runnable(){
					public void run() {
						// The listener can fire before load() or onLoadFinished has assigned the
						// adapter.
						if(adapter != null){
							adapter.setSelectedPosition(position);
							Content content = adapter.getItems().get(position);
							
							((MainActivity)getActivity()).setTitle(content.getTitle());
							AnalyticsUtils.sendScreenViews(getActivity(), content.getTitle());
						}
					}
				
				});
			
			}			
		});
		

	    
		adview = v.findViewById(R.id.adview);
		return v;
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		MainActivity main = (MainActivity) getActivity();
		// The database path runs synchronously here. Otherwise the title comes from the arguments,
		// and the progress indicator stays on until onLoadFinished or onLoaderReset hides it.
		if(id<=0){
			load();
		}else{			
			main.setTitle(this.content.getTitle());	
			
			AppCompatActivity tempActivity = (AppCompatActivity) getActivity();
			tempActivity.setSupportProgressBarIndeterminateVisibility(true);
			getActivity().getSupportLoaderManager().initLoader(id, null, this);	
		}
		
	}
	
	/**
	 * Reads every row and keeps the index of the last row whose title matches content's title;
	 * with no match pos stays 0. For example, rows A, B, A with title A give pos 2. Row titles
	 * must not be null. The adapter receives every item but only one fragment, for the matched
	 * row. That fragment is a list page when other is "local"; otherwise it is a grid page keyed
	 * by the ID, or by the category when the ID is empty. With an empty table, items.get(pos)
	 * throws.
	 */
	public void load(){
		int pos = 0;
		MyDatabase db = new MyDatabase(getActivity().getApplicationContext(),TuvituHomeFragment.DBNAME).open();
		Cursor cursor = db.fetchAllItems();
		try {
			ArrayList<Content> items = new ArrayList<Content>(cursor.getCount());
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				Content c = MyDatabase.getItem(cursor, i, false);
				items.add(c);
				
				if(content!=null && c.getTitle().equals(content.getTitle())){
					pos = i;
					getActivity().setTitle(content.getTitle());
				}			
			}
			
			adapter = new FragmentsAdapter(getChildFragmentManager(),pager);
			adapter.setItems(items);
			pager.setAdapter(adapter);	
			Content item = items.get(pos);
			adapter.addFragment(item.getOther().equals("local")? 
					TuvituListFragment.newInstance(item.getTitle()):
					TuvituGridFragment.newInstance(item.getID().length()>0?item.getID():item.getCategory(),item));
		} finally {
			cursor.close();
			db.close();
		}
		pager.setCurrentItem(pos);
	}

	@Override
	public void onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);
	}

	@Override
	public void onStart() {
		super.onStart();
	
		if(getActivity() instanceof MainActivity){
			MainActivity main = (MainActivity) getActivity();
			if(content != null){
				main.setTitle(content.getTitle());
			}
		}
		
		AnalyticsUtils.sendScreenViews(getActivity(), "pager");		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Unlike onCreateView, the ID is not copied into content here.
		Bundle args = getArguments();
		id = args.getInt("id");
		content = new Content();		
		content.setTitle(args.getString("title"));
		content.setLink(args.getString("url"));
		content.setImage(args.getString("image"));
		
		MainActivity main;
		if(getActivity() instanceof MainActivity){
			main = (MainActivity) getActivity();
			// Records this fragment's tag as the activity's selected one on every resume.
			main.setSelectedTag(getTag());
			// When a grid page is selected, its content's title replaces the title taken from the
			// arguments.
			if(this.adapter!=null && adapter.getCount()>0){
				Fragment f = adapter.getSelectedFragment();				
				if(f instanceof TuvituGridFragment){					
					TuvituGridFragment gridFragment = ((TuvituGridFragment)f);
					main.setTitle(gridFragment.getContent().getTitle());
				}				
			}
		}	
	}
	
	@Override
	public void onDetach() {
		 super.onDetach();
		 // Drop the child fragment manager so a later attach starts with a fresh one
		 try {
		        // A missing or inaccessible field throws a RuntimeException out of onDetach.
		        Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
		        field.setAccessible(true);
		        field.set(this, null);
		 } catch (NoSuchFieldException e) {
		        throw new RuntimeException(e);
		 } catch (IllegalAccessException e) {
		        throw new RuntimeException(e);
		 }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.w("TuvituPagerFragment", "Selected Item :"+item.getTitle());
	  	// Only the visible fragment handles the item; returning false lets other fragments receive
	  	// it.
	  	return getUserVisibleHint() ? super.onContextItemSelected(item) : false;
	}
	
	public FragmentsAdapter getAdapter(){
		return adapter;
	}
	
	@Override
	public Loader<List<Content>> onCreateLoader(int id, Bundle bundle) {
		// The feed URL is the content link, or an empty string when content is null.
		return new TuvituLoader(getActivity(), content == null ? "" : content.getLink());
	}
	
	/**
	 * Fetches the URL over HTTP into a ModelParser. Any exception is logged and null is returned,
	 * which onLoadFinished treats as a failure.
	 */
	private static class TuvituLoader extends AsyncLoader<List<Content>> {
		Context context;
		public TuvituLoader(Context context, String url) {
			super(context, url);
			this.context = context;
		}
		
		@Override
		public List<Content> loadInBackground() {
			List<Content> items = null;
			HttpUtil httpUtil;
			try {
				Log.w("TuvituPagerFragment", new Date().toString()+ ": Loading: " + this.url);
				ModelParser parser = new ModelParser(
						this.url.startsWith("http://gdata") ? "entry" : "item", -1);
				httpUtil = new HttpUtil(context);
				httpUtil.doGet(this.url, parser);
				try {
					items = parser.getItems();
				} finally {
					parser.close();
				}
			} catch (FileNotFoundException e) {
				Log.e("TuvituPagerFragment", new Date().toString()+ ": Failed to fetch", e);
			} catch (Exception e) {
				Log.e("TuvituPagerFragment",new Date().toString() + ": Failed to fetch", e);
			}
			return items;
		}		
	}
	
	@Override
	public void onLoadFinished(Loader<List<Content>> loader, List<Content> items) {
		// The exception is swallowed when the activity is gone or is not an AppCompatActivity.
		try {
			AppCompatActivity tempActivity = (AppCompatActivity) getActivity();
			tempActivity.setSupportProgressBarIndeterminateVisibility(false);			
		} catch (Exception e) {
		}
		if (items != null) {
			try {
				// In append mode, grid pages are added to the existing adapter, but its item list
				// is not updated. Otherwise a new adapter gets one grid page per item, keyed by
				// category, and the title comes from the first item. An empty list makes
				// items.get(0) throw, and the catch below only hides the progress indicator.
				if (((AsyncLoader<List<Content>>) loader).isAppend() && adapter != null) {
					for(Content item : items){
						adapter.addFragment(TuvituGridFragment.newInstance(item.getCategory(),item));
					}
				} else {
					adapter = new FragmentsAdapter(getChildFragmentManager(),pager);	
					for(Content item : items){
						adapter.addFragment(TuvituGridFragment.newInstance(item.getCategory(),item));
					}
					adapter.setItems(items);
					pager.setAdapter(adapter);	
				  	getActivity().setTitle(items.get(0).getTitle());
				}	
				
			} catch (Exception e) {
				e.printStackTrace();
				try {
					AppCompatActivity tempActivity = (AppCompatActivity) getActivity();
					tempActivity.setSupportProgressBarIndeterminateVisibility(false);			
				} catch (Exception e1) {
				}
			}
		} else {
			try {
				AppCompatActivity tempActivity = (AppCompatActivity) getActivity();
				tempActivity.setSupportProgressBarIndeterminateVisibility(false);			
			} catch (Exception e) {
			}
			// Runs only for a null result, such as any fetch exception.
			showLoadingError();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Content>> loader) {
		try {
			AppCompatActivity tempActivity = (AppCompatActivity) getActivity();
			tempActivity.setSupportProgressBarIndeterminateVisibility(false);			
		} catch (Exception e) {
		}
		if (adapter != null) {
			// Removes the pages but keeps the adapter object.
			adapter.removeAllFragments();
		}
	}
	
	private void showLoadingError() {
		// Destroying the loader makes a later initLoader with the same id start a new fetch
		// instead of returning the stored null result.
		getActivity().getSupportLoaderManager().destroyLoader(id);
		showError();
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		
	}

	/**
	 * Failure, cancellation and a null bitmap all fall back to the default category icon.
	 */
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_category_default);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if(loadedImage != null){
			try {
				((MainActivity)getActivity()).setTitle("");				
			} catch (Exception e) {
			}
			
		}else{
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_category_default);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_category_default);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
}
