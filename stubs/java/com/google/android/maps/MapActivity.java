// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapActivity (only what this
// app calls).
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a {@link MapView}.
 */
public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information. */
	protected abstract boolean isRouteDisplayed();
}
