// Stand-in for the Google Maps v1 add-on class com.google.android.maps.ItemizedOverlay (only what
// this app calls).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked items. A subclass supplies size() and createItem(i) and calls populate()
 * after its items change; populate() reads them all in. A tap near an item focuses it and calls
 * onTap(index); a tap near none clears the focus.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	/** Told when the focused item changes; newFocus is null when no item is focused any more. */
	public interface OnFocusChangeListener {
		@SuppressWarnings("rawtypes")
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	/** How far from an item, in millionths of a degree on each axis, a tap still hits it. */
	private static final long TAP_TOLERANCE_E6 = 1000;

	/**
	 * The Maps class draws this marker at each item's point; this stub only keeps it.
	 */
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that its bottom centre is at the item's point; returns it. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items in again, from size() and createItem(i). */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		this.onFocusChangeListener = listener;
	}

	/** Called when the item at index is tapped. Returns true when handled; this one does not. */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Finds the item nearest to point, within the tap tolerance. With one, focuses it and returns
	 * onTap(its index); with none, clears the focus and returns false.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		int nearest = -1;
		long nearestDistance = 0;
		for (int i = 0; i < items.size(); i++) {
			GeoPoint itemPoint = items.get(i).getPoint();
			long dLat = Math.abs((long) itemPoint.getLatitudeE6() - point.getLatitudeE6());
			long dLon = Math.abs((long) itemPoint.getLongitudeE6() - point.getLongitudeE6());
			long distance = dLat * dLat + dLon * dLon;
			// The Maps class hit-tests a tap against each marker's bounds in screen pixels; this
			// stub instead uses a fixed box of TAP_TOLERANCE_E6 on each axis, whatever the zoom.
			if (dLat <= TAP_TOLERANCE_E6 && dLon <= TAP_TOLERANCE_E6
					&& (nearest < 0 || distance < nearestDistance)) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		if (nearest < 0) {
			setFocus(null);
			return false;
		}
		setFocus(items.get(nearest));
		return onTap(nearest);
	}

	private void setFocus(Item item) {
		if (item == focus) {
			return;
		}
		focus = item;
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChanged(this, item);
		}
	}
}
