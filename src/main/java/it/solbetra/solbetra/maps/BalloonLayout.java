/*
 * Paints a speech-balloon background behind this layout's children: a mostly opaque white rounded
 * box over the top two thirds of the view, and a filled white triangle that points down from it
 * into the bottom third. The children are drawn last, so they sit on top of the balloon.
 */
package it.solbetra.solbetra.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class BalloonLayout extends RelativeLayout {

	public BalloonLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void dispatchDraw(Canvas theCanvas){
		Paint backGround = new Paint();
		backGround.setARGB(0, 0, 0, 0);
		
		RectF bgBaloon = new RectF();
		bgBaloon.set(0,0,this.getMeasuredWidth(), this.getMeasuredHeight());
		theCanvas.drawRoundRect(bgBaloon, 5, 5, backGround);
		
		RectF balloonBG = new RectF();
		balloonBG.set(0,0, this.getMeasuredWidth(), this.getMeasuredHeight()/3*2);
		backGround.setARGB(230, 255, 255, 255);
		theCanvas.drawRoundRect(balloonBG, 10, 10, backGround);
		
		Path mPath = new Path();
		
		// The tail points are computed with integer division before multiplying. For a 160x90
		// view, the path runs from (100,60) down to (80,90) and back up to (120,60). The default
		// fill style closes and fills this triangle.
		mPath.moveTo(this.getMeasuredWidth()/8*5,this.getMeasuredHeight()/3*2);
		mPath.lineTo(this.getMeasuredWidth()/2, this.getMeasuredHeight());
		mPath.lineTo(this.getMeasuredWidth()/4*3, this.getMeasuredHeight()/3*2);
		
		theCanvas.drawPath(mPath, backGround);
		
		super.dispatchDraw(theCanvas);
	}

}
