/*
 * A RelativeLayout that, on its first layout pass, decodes a drawable resource scaled to a given
 * width and adds it as its only child ImageView. The constructor only stores its arguments;
 * building happens in onLayout, which then asks the stored parent to lay out again. The
 * child-count guard makes this happen once, so decoding and adding the view are not repeated.
 */
package it.solbetra.solbetra.rssreader.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.solbetra.solbetra.util.GraphicsDisplay;

public class HeaderAttivita extends RelativeLayout {
	Context context;
	Integer titoloId;
	Resources res;
	Integer width;
	ViewGroup parent;
	/**
	 * The stored parent must be the group that holds this header, since onLayout calls
	 * requestLayout on it; context1 is used both for the layout and for the ImageView.
	 */
	public HeaderAttivita(ViewGroup parent,Context context1,Resources res,Integer titoloId,Integer width) {
		super(context1);
		this.titoloId = titoloId;
		this.res = res;
		this.context = context1;
		this.width = width;
		this.parent = parent;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Besides skipping a second decode, this guard stops a loop: the parent.requestLayout
		// below triggers another pass, which would otherwise add another image each time.
		if (getChildCount() > 0)
			return;
		ImageView titoloView;
		BitmapDrawable back;
		RelativeLayout.LayoutParams titoloLayout;
		

		// Decodes and scales the resource on the first layout pass; later passes keep its view.
		// Null width or titoloId fails on unboxing.
		back = GraphicsDisplay.scaleToParent(width, titoloId, res, true);
		titoloLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		titoloView = new ImageView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		back.getBitmap().getWidth(), back.getBitmap().getHeight());
		// size the image view to the scaled bitmap
		titoloView.setLayoutParams(layoutParams);
		titoloView.setScaleType(ImageView.ScaleType.FIT_XY);
		titoloView.setImageDrawable(back);
		// The view has not been laid out yet, so these log 0 for both width and height.
		Log.d("Dimensioni", "Larghezza:"+titoloView.getWidth());
		Log.d("Dimensioni", "Altezza:"+titoloView.getHeight());
		addView(titoloView, titoloLayout);
		
		// Requests a fresh pass from the parent so the new child is measured and placed.
		this.parent.requestLayout();
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	

}
