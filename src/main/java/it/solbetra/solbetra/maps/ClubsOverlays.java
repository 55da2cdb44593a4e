/*
 * Map overlay with one marker per club. When a club marker is tapped, it recentres the map on that
 * marker and shows a shared balloon view filled with the club's title, snippet and id. Markers are
 * appended with addOverlay, which repopulates the overlay. clubsId must be set before any tap and
 * in the same order as the markers, because onTap looks up the id by the tapped marker's index.
 * When positionItem is set, tapping an item equal to it opens no balloon.
 */
package it.solbetra.solbetra.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class ClubsOverlays extends ItemizedOverlay {
	 
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private ArrayList<String> clubsId;
	private RelativeLayout balloonView;
	private ImageView clubVaiView;
	private MapView mapView;
	private TextView clubInfoView;
	private TextView clubAddressView;
	private OverlayItem positionItem;

    public ArrayList<String> getClubsId() {
		return clubsId;
	}

	public void setClubsId(ArrayList<String> clubsId) {
		this.clubsId = clubsId;
	}
	
	public OverlayItem getPositionItem() {
		return positionItem;
	}

	public void setPositionItem(OverlayItem positionItem) {
		this.positionItem = positionItem;
	}

	public ClubsOverlays(Drawable defaultMarker, Context context, RelativeLayout view, TextView balloonClubInfo, TextView balloonClubAddress, ImageView btnVAI, MapView theMapView) {
	  // boundCenterBottom anchors each marker image by its bottom centre on the marker's point.
	  super(boundCenterBottom(defaultMarker));
	  this.mContext = context;
	  this.balloonView = view;
	  this.mapView = theMapView;
	  this.clubInfoView = balloonClubInfo;
	  this.clubAddressView = balloonClubAddress;
	  this.clubVaiView = btnVAI;
	  this.positionItem = null;
	}

	@Override
	protected OverlayItem createItem(int i) {
	  return mOverlays.get(i);
	}
    
	public void addOverlay(OverlayItem overlay) {
	    mOverlays.add(overlay);
	    populate();
	}
	
	@Override
	public int size() {
	  return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
	  OverlayItem item = mOverlays.get(index);
	  // Tapping the item equal to positionItem changes nothing, but the tap is still consumed
	  // because the method returns true.
	  if(positionItem == null || item.equals(positionItem) == false)
	  {
		  // Only the first child is kept aside. If it is tagged "positionManager", it is added
		  // back after every child, including any balloon already open, has been removed.
		  View v = mapView.getChildAt(0);
		  mapView.removeAllViews();
		  // keep the position marker view, drop any previous balloon
		  if(v != null && v.getTag() == "positionManager")
		  {
			  mapView.addView(v);
		  }
	      mapView.getController().setCenter(item.getPoint());
		  clubInfoView.setText(item.getTitle());
		  clubAddressView.setText(item.getSnippet());
		  // The VAI button's tag carries the club id at the tapped index, so that index must exist
		  // in clubsId.
		  clubVaiView.setTag(clubsId.get(index));
		  // The same balloon view is reused for every tap and attached at the tapped item's
		  // geographic point, so it moves with the map.
		  mapView.addView(balloonView, new MapView.LayoutParams(
			  MapView.LayoutParams.WRAP_CONTENT,
			  MapView.LayoutParams.WRAP_CONTENT,
			  item.getPoint(),
			  MapView.LayoutParams.TOP));
	  }
	  return true;
	}

}
