/*
 * Map overlay that holds at most one marker, anchored by its bottom centre. addOverlay clears any
 * previous item before adding the new one and repopulating, so size is always 0 or 1.
 */
package it.solbetra.solbetra.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class PositionOverlay extends ItemizedOverlay {
	 
  private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

  public PositionOverlay(Drawable defaultMarker) {
    super(boundCenterBottom(defaultMarker));
  }

  @Override
  protected OverlayItem createItem(int i) {
    return mOverlays.get(i);
  }

  public void addOverlay(OverlayItem overlay) {
	if(mOverlays.size() > 0)
	{
	    mOverlays.clear();
	}
    mOverlays.add(overlay);
    populate();
  }

  @Override
  public int size() {
    return mOverlays.size();
  }
}
