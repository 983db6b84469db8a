/*
 * Stand-in for mediarouter-v7 (not served at any version): the action bar's cast button, made by
 * appcompat's menu inflater from a menu item's app:actionProviderClass. The item shows only while
 * a route other than the default matches the selector. Tapping it lists those routes to pick one,
 * or, while one is selected, offers to stop casting (selecting the default route again).
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteActionProvider extends ActionProvider {
	private final MediaRouter mRouter;
	private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			refreshVisibility();
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			refreshVisibility();
		}
	};
	private MediaRouteSelector mSelector = new MediaRouteSelector.Builder().build();

	public MediaRouteActionProvider(Context context) {
		super(context);
		mRouter = MediaRouter.getInstance(context);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		mRouter.removeCallback(mCallback);
		mSelector = selector;
		mRouter.addCallback(selector, mCallback, 0);
		refreshVisibility();
	}

	/** No view of its own: the menu item shows its own title and icon. */
	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean overridesItemVisibility() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return mRouter.isRouteAvailable(mSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
	}

	@Override
	public boolean onPerformDefaultAction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		final MediaRouter.RouteInfo selected = mRouter.getSelectedRoute();
		if (selected != mRouter.getDefaultRoute()) {
			builder.setTitle(selected.getName())
					.setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mRouter.selectRoute(mRouter.getDefaultRoute());
						}
					});
		} else {
			final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
			for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
				if (route != mRouter.getDefaultRoute() && route.matchesSelector(mSelector)) {
					routes.add(route);
				}
			}
			String[] names = new String[routes.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = routes.get(i).getName();
			}
			builder.setTitle("Cast to")
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mRouter.selectRoute(routes.get(which));
						}
					});
		}
		builder.show();
		return true;
	}
}
