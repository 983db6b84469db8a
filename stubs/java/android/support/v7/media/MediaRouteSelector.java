/*
 * Stand-in for mediarouter-v7 (not served at any version): the control categories a caller wants;
 * a route matches when it offers at least one of them.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = Collections.unmodifiableList(controlCategories);
	}

	public List<String> getControlCategories() {
		return mControlCategories;
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<>();

		public Builder() {
		}

		public Builder addControlCategory(String category) {
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(mControlCategories));
		}
	}
}
