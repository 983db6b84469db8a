/*
 * Stand-in for mediarouter-v7 (not served at any version): the application's media router. It
 * knows the default route (this device's own screen and speaker) and the routes that devices add,
 * tells each callback about the routes that match its selector, and keeps the selected route.
 *
 * Device side: a cast device appears with addRoute(new RouteInfo(name, categories, extras)) and
 * goes away with removeRoute(route); selectRoute(route) is the user picking it. Discovery is
 * always on here, so the callback flags ask for nothing more. Callbacks are told at once, on the
 * caller's thread.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
	public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;

	private static final int ADDED = 0, REMOVED = 1, SELECTED = 2, UNSELECTED = 3;

	private static MediaRouter sInstance;

	private final Context mApplicationContext;
	private final RouteInfo mDefaultRoute;
	private final List<RouteInfo> mRoutes = new ArrayList<>();
	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
	private RouteInfo mSelectedRoute;

	private MediaRouter(Context applicationContext) {
		mApplicationContext = applicationContext;
		mDefaultRoute = new RouteInfo("Phone", Arrays.asList(MediaControlIntent.CATEGORY_LIVE_AUDIO,
				MediaControlIntent.CATEGORY_LIVE_VIDEO), null);
		mRoutes.add(mDefaultRoute);
		mSelectedRoute = mDefaultRoute;
	}

	/** One router per application; a new application (each Robolectric test has one) gets a new one. */
	public static MediaRouter getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mApplicationContext != applicationContext) {
			sInstance = new MediaRouter(applicationContext);
		}
		return sInstance;
	}

	/** Adding a callback again widens its selector by the new one's categories. */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
		MediaRouteSelector old = mCallbacks.get(callback);
		if (old != null) {
			for (String category : old.getControlCategories()) {
				builder.addControlCategory(category);
			}
		}
		for (String category : selector.getControlCategories()) {
			builder.addControlCategory(category);
		}
		mCallbacks.put(callback, builder.build());
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	public List<RouteInfo> getRoutes() {
		return new ArrayList<>(mRoutes);
	}

	public RouteInfo getDefaultRoute() {
		return mDefaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return mSelectedRoute;
	}

	public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
		for (RouteInfo route : mRoutes) {
			if (route == mDefaultRoute && (flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) != 0) {
				continue;
			}
			if (route.matchesSelector(selector)) {
				return true;
			}
		}
		return false;
	}

	/** Falls back to the default route when the selected one does not match the selector. */
	public RouteInfo updateSelectedRoute(MediaRouteSelector selector) {
		if (mSelectedRoute != mDefaultRoute && !mSelectedRoute.matchesSelector(selector)) {
			selectRoute(mDefaultRoute);
		}
		return mSelectedRoute;
	}

	public void selectRoute(RouteInfo route) {
		if (route == mSelectedRoute) {
			return;
		}
		RouteInfo old = mSelectedRoute;
		mSelectedRoute = route;
		dispatch(UNSELECTED, old);
		dispatch(SELECTED, route);
	}

	/** Device side: a route appears. */
	public void addRoute(RouteInfo route) {
		mRoutes.add(route);
		dispatch(ADDED, route);
	}

	/** Device side: a route goes away; if it was selected, the default route is selected first. */
	public void removeRoute(RouteInfo route) {
		if (route == mSelectedRoute) {
			selectRoute(mDefaultRoute);
		}
		if (mRoutes.remove(route)) {
			dispatch(REMOVED, route);
		}
	}

	private void dispatch(int event, RouteInfo route) {
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(mCallbacks.entrySet())) {
			if (!route.matchesSelector(entry.getValue())) {
				continue;
			}
			Callback callback = entry.getKey();
			if (event == ADDED) {
				callback.onRouteAdded(this, route);
			} else if (event == REMOVED) {
				callback.onRouteRemoved(this, route);
			} else if (event == SELECTED) {
				callback.onRouteSelected(this, route);
			} else {
				callback.onRouteUnselected(this, route);
			}
		}
	}

	public abstract static class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static class RouteInfo {
		private final String mName;
		private final List<String> mControlCategories;
		private final Bundle mExtras;

		/**
		 * Device side: a route offering the given control categories; a cast device's route
		 * carries the device in its extras (CastDevice.putInBundle).
		 */
		public RouteInfo(String name, List<String> controlCategories, Bundle extras) {
			mName = name;
			mControlCategories = new ArrayList<>(controlCategories);
			mExtras = extras;
		}

		public String getName() {
			return mName;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String category : selector.getControlCategories()) {
				if (mControlCategories.contains(category)) {
					return true;
				}
			}
			return false;
		}
	}
}
