/*
 * Turns a drawable resource into a mutable bitmap that callers can write text onto, then export as
 * JPEG bytes. The constructor decodes the resource, copies it into a mutable bitmap and binds a
 * canvas to it, after reading the screen density used to scale text. writeText draws on that
 * canvas and writeOutput compresses the same bitmap, so output reflects every earlier writeText
 * call.
 */
package it.solbetra.solbetra.mytrainings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class writingBitmaps {

	Context context;
	
	private Bitmap bitmap;
	private float scale;
	private Paint paint;
	private Canvas canvas;
	
	int bitmapId;
	
	public writingBitmaps(Context toWhom, int resID)
	{
		this.context = toWhom;
		this.bitmapId = resID;
		Resources resources = context.getResources();
		// Scale is the display density. For example, at density 2.0, writeText with size 12 at (5,
		// 40) draws 24 px text at pixel (10, 80).
		scale = resources.getDisplayMetrics().density;
		
		bitmap = BitmapFactory.decodeResource(resources, bitmapId);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable, 
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);
		
		canvas = new Canvas(bitmap);
		
	}
	
	public void writeText(int color, int size, int x, int y, String mText){
		paint.setColor(color);
		// text size in pixels
		Rect bounds = new Rect();
		// The size is truncated to a whole number of pixels before it is applied to the shared
		// paint. The paint also keeps the last color and size for later calls.
		paint.setTextSize((int) (size * scale));
		paint.getTextBounds(mText, 0, mText.length(), bounds);
		
		// The y coordinate sets the baseline, so text placed at y 0 would fall almost entirely
		// above the bitmap.
		canvas.drawText(mText, x*scale, y*scale, paint);
		
	}
	
	public synchronized byte[] writeOutput() {
		
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // Compresses at quality 100, the top JPEG setting. Transparent areas do not survive,
	    // because JPEG has no alpha channel.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    byte[] byteArray = baos.toByteArray();
	    
	    return byteArray;
	}
	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		// The canvas stays bound to the previous bitmap, so text written after this call does not
		// reach the bitmap that writeOutput compresses.
		this.bitmap = bitmap;
	}
	
}
