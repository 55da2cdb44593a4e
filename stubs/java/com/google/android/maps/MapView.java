// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapView (only what this app
// calls).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view with no map tiles: a plain background holding a list of overlays, a controller, and
 * child views placed by {@link MapView.LayoutParams}. A child placed at a pixel has its anchor
 * there; a child placed at a map point has its anchor at the centre of the view. The child's
 * alignment (Gravity bits) says which spot of the child is the anchor, e.g. TOP | LEFT its top
 * left corner and TOP the middle of its top edge. Attributes the layout gives, such as an API key,
 * are ignored.
 */
public class MapView extends ViewGroup {

	/** Size and place of a child view of a MapView. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The child's top edge, centred across, is at its anchor. */
		public static final int TOP = Gravity.TOP;

		private final GeoPoint point;
		private final int x;
		private final int y;
		private final int alignment;

		/** The child's anchor is at pixel (x, y) of the map view. */
		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.point = null;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}

		/** The child's anchor is at point, shown here at the centre of the map view. */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.x = 0;
			this.y = 0;
			this.alignment = alignment;
		}
	}

	private static final int BACKGROUND_COLOR = Color.rgb(229, 227, 223);

	/**
	 * Overlays listed here are never drawn, whereas the Maps MapView draws them in list order.
	 */
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();
	private boolean builtInZoomControls;
	private ZoomButtonsController zoomButtonsController;

	public MapView(Context context, AttributeSet attrs) {
		// The Maps MapView throws unless its context is a MapActivity; this one accepts any
		// context.
		super(context, attrs);
		if (getBackground() == null) {
			setBackgroundColor(BACKGROUND_COLOR);
		}
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		// This only records the flag: no zoom buttons ever show, unlike in the Maps MapView.
		this.builtInZoomControls = on;
	}

	/** The zoom buttons of the built-in zoom controls, made on first call. */
	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0,
				Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return new LayoutParams(params.width, params.height, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int anchorX = params.point == null ? params.x : (right - left) / 2;
			int anchorY = params.point == null ? params.y : (bottom - top) / 2;
			Rect placed = new Rect();
			Gravity.apply(params.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
					new Rect(anchorX, anchorY, anchorX, anchorY), placed);
			child.layout(placed.left, placed.top, placed.right, placed.bottom);
		}
	}
}
