// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapController (only what this
// app calls).
package com.google.android.maps;

/**
 * Moves a {@link MapView}. With no map tiles here it only keeps the centre and zoom level asked for.
 */
public class MapController {
	private GeoPoint center;
	private int zoom;

	MapController() {
	}

	public void setCenter(GeoPoint point) {
		this.center = point;
	}

	/**
	 * Unlike in Maps, the level is neither clamped nor returned.
	 */
	public void setZoom(int zoomLevel) {
		this.zoom = zoomLevel;
	}
}
