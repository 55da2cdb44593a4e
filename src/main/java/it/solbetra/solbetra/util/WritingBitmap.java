/*
 * Loads a drawable resource into a mutable bitmap, draws text onto it at density-scaled positions
 * and sizes, and can resize it or export it as JPEG bytes. The constructor prepares the bitmap, a
 * shared Paint and a Canvas bound to the bitmap. writeText draws through that canvas, and the
 * resize methods replace the bitmap and rebind the canvas to it. The Paint keeps its color, size
 * and typeface between calls, so a typeface set by one writeText overload stays in effect for
 * later calls to the other.
 */
package it.solbetra.solbetra.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;

public class WritingBitmap {
	Context context;
	int bitmapId;
	private Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private float scale;
	
	public WritingBitmap(Context context, int bitmapID) {
		super();
		this.context = context;
		this.bitmapId = bitmapID;
		Resources r = context.getResources();
		// Density factor that turns the dp-style arguments of writeText into pixels. At density
		// 2.0, size 12 becomes 24 px and x=10 becomes 20 px.
		scale = r.getDisplayMetrics().density;
       
        bitmap = BitmapFactory.decodeResource(r, bitmapId);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable, 
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        // resizeBitmap moves the canvas to the resized bitmap; setBitmap replaces the field but
        // not the canvas.
        canvas = new Canvas(bitmap);
	}
	
	public void writeText(int color,int size,int x, int y, String textDisplayed) {
		
        paint.setColor(color);

        Rect bounds = new Rect();
        paint.setTextSize((int) (size * scale));
        paint.getTextBounds(textDisplayed, 0, textDisplayed.length(), bounds);
      
        
        
        // The y coordinate is the text baseline, not its top edge.
        canvas.drawText(textDisplayed, (x * scale), (y * scale), paint);
        
        
	}
	
	public void writeText(Typeface tf,int color,int size,int x, int y, String textDisplayed) {
		
        paint.setColor(color);

        Rect bounds = new Rect();
        paint.setTextSize((int) (size * scale));
        paint.setTypeface(tf);
        paint.getTextBounds(textDisplayed, 0, textDisplayed.length(), bounds);
      
        
        
        canvas.drawText(textDisplayed, (x * scale), (y * scale), paint);
        
        
	}
	
	public synchronized byte[] writeOutput() {
	    
		  ByteArrayOutputStream stream = new ByteArrayOutputStream();
		  // JPEG keeps no alpha channel, so transparent areas are not preserved in the output
		  // bytes.
		  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		  byte[] byteArray = stream.toByteArray();
		 
		    return byteArray;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	/**
	 * Width and height scale independently, so the aspect ratio can change; 200x100 resized to
	 * 300x300 uses factors 1.5 and 3. Exceptions are caught and dropped, so a failed resize gives
	 * the caller no signal.
	 */
	public void resizeBitmap(int newWidth, int newHeight) {
		try {
			int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        
			// calculate the scale
	        float scaleWidth = ((float) newWidth) / width;
	        float scaleHeight = ((float) newHeight) / height;
	               
	    // createa matrix for the manipulation
	       Matrix matrix = new Matrix();
	       // resize the bit map
	       matrix.postScale(scaleWidth, scaleHeight);
	
	    	Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
	              width, height, matrix, false);
	    	bitmap = resizedBitmap;
	    	canvas.setBitmap(bitmap);
		}
		catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Scales both sides by the same percentage and truncates the result: 50 on a 401x300 bitmap
	 * gives 200x150.
	 */
	public void resizeBitmap(float percent) {
		try {
			int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        float newWidth = (width / 100.0f)*percent;
			float newHeight = (height / 100.0f)*percent;
	        
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
	    	bitmap = resizedBitmap;
	    	canvas.setBitmap(bitmap);
		}
		catch (Exception e) {
			
		}
		
	}
	
}
