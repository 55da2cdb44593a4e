// Stand-in for the Google Maps v1 add-on class com.google.android.maps.Overlay (only what this app
// calls).
package com.google.android.maps;

/**
 * Something shown over a {@link MapView}, kept in its getOverlays() list. Nothing is drawn here.
 */
public abstract class Overlay {

	/**
	 * A tap on the map at point. Returns true when the overlay handled it; this one never does.
	 * The stand-in MapView does not turn touches into taps: a test calls this directly.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
