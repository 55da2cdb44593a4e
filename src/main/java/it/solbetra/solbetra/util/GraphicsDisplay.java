/*
 * Static helpers that decode drawable resources and return BitmapDrawables sized to target
 * dimensions. Each public method computes a blank target bitmap of the wanted size and hands it,
 * with the decoded source, to paintScaledBitmap. That method returns the source stretched to
 * exactly the target's width and height, so the size of the target bitmap decides the output size.
 */
package it.solbetra.solbetra.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GraphicsDisplay {
    /**
     * The output is always w by h, whatever the source's aspect ratio. The ratio is taken from the
     * longer side: a 300x600 source with h=400 gives 400/600 ≈ 0.667.
     */
    public static BitmapDrawable scaleToParent(int w, int h, int Id,Resources res,Boolean centered) {
    	Integer x = 0, y =0;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
        Bitmap bmp = Bitmap.createBitmap(w, h, conf); 
        Bitmap bmp2 = BitmapFactory.decodeResource(res, Id);
        float ratio;
        //Immagini verticali
        if(bmp2.getHeight()>bmp2.getWidth()) {
        	ratio = (float)bmp.getHeight()/(float)bmp2.getHeight();
        }
        else { //Immagini orizzontali
        	ratio = (float)bmp.getWidth()/(float)bmp2.getWidth();
        }
        
        Matrix matrix = new Matrix();
        
        matrix.postScale(ratio, ratio);

        BitmapDrawable drw = paintScaledBitmap(centered, bmp, bmp2, x, y, matrix);
        
        return drw;
     }
     /**
      * The height follows from the width to keep the source's aspect ratio. With w=720 and a
      * 1000x333 source, the ratio is 0.72, and 0.72*333 = 239.76 truncates to a 720x239 result.
      */
     public static BitmapDrawable scaleToParent(int w, int Id,Resources res,Boolean centered) {
    	 Bitmap bmp2 = BitmapFactory.decodeResource(res, Id);
         float ratio = (float)w/(float)bmp2.getWidth();
         Log.d("Dimensioni sorgente", "W:"+bmp2.getWidth());
         Log.d("Dimensioni schermo", "W:"+w);
         Integer x = 0, y =0;
         Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
         Bitmap bmp = Bitmap.createBitmap(w, (int)(ratio*(float)bmp2.getHeight()), conf);
         Log.d("Dimensioni bitmap", "W:"+bmp.getWidth());
         // Recomputed from the truncated height, so it can be slightly smaller than w/width.
         ratio = (float)bmp.getHeight()/(float)bmp2.getHeight();
        
        
         Matrix matrix = new Matrix();
     
         matrix.postScale(ratio, ratio);

         BitmapDrawable drw = paintScaledBitmap(centered, bmp, bmp2, x, y, matrix);
         Log.d("Dimensioni drawable", "W:"+drw.getBitmap().getWidth());
         return drw;
      }
      
      /**
       * A single ratio comes from the summed widths of all images, and each image becomes its own
       * drawable of full width w with its height scaled by that ratio. For example, w=600 with
       * images 400 and 800 wide gives w_tot=1200 and a ratio of 0.5, so a 300-high image yields
       * 600x150. An empty list returns an empty list.
       */
      public static List<BitmapDrawable> scaleGroupToParent(int w, ArrayList<Integer> Id,Resources res,Boolean centered) {
      	Integer w_tot = 0, h_tot = 0;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
        List<BitmapDrawable> drw = new ArrayList<BitmapDrawable>();
        Integer x = 0, y = 0;
        ArrayList<Bitmap> bmp = new ArrayList<Bitmap>();
         for(Integer id: Id ) {
        	 Bitmap bmp_tmp = BitmapFactory.decodeResource(res, id);
        	 w_tot = w_tot + bmp_tmp.getWidth();
        	 h_tot = h_tot + bmp_tmp.getHeight();
        	 bmp.add(bmp_tmp);
         }
        
         float ratio;
        
        
         ratio = (float)w/(float)w_tot;
         Log.d("Immagine" , "Ratio:"+ratio);
         Log.d("Immagine" , "Larghezza src:"+w_tot);
         Log.d("Immagine" , "Larghezza schermo:"+w);
         Matrix matrix = new Matrix();
         
         matrix.preScale(ratio, ratio);
         
         for(Bitmap bmp_tmp: bmp){
        	 Bitmap bmp2 = Bitmap.createBitmap(w, (int) (ratio*(float)bmp_tmp.getHeight()), conf);
        	 drw.add(paintScaledBitmap(centered, bmp2, bmp_tmp, x, y, matrix));
         }
         
         return drw;
     }
      
      private static BitmapDrawable paintScaledBitmap(Boolean centered, Bitmap bmp, Bitmap bmp2,
    		Integer x, Integer y, Matrix matrix) {
    	
    	  // The returned bitmap is this filtered stretch of the source to bmp's exact size.
    	  Bitmap bmp3 = Bitmap.createScaledBitmap(bmp2, bmp.getWidth(),bmp.getHeight(), true);
    	
    	  Bitmap b = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), matrix, false);
          if(centered) {
        	    
              x = (int)((bmp.getWidth()/2F)-(bmp3.getWidth()/2F)); 
              y = (int)((bmp.getHeight()/2F)-(bmp3.getHeight()/2F));
      	    
          }
          Log.d("Immagine", "Larghezza bmp 2:"+bmp2.getWidth());
          Log.d("Immagine", "Larghezza drw 2:"+bmp3.getWidth());
          BitmapDrawable drw = new BitmapDrawable(bmp3);
          Log.d("Immagine", "Larghezza drw:"+bmp3.getWidth());
          return drw;
      }
}
