/*
 * Static helpers shared by the screens: dates to and from one fixed text pattern, a fixed old
 * date, a network check, close-only alert dialogs, and hiding the soft keyboard. The conversions,
 * the network check and the dialogs catch their own exceptions and return a fallback value instead
 * of throwing. Only doMessage is an instance method, which is why MainActivity creates a
 * MeUtility.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MeUtility {
	
	public static String lastAuthFileName="lsaauth"; 
	
	/**
	 * Parses in the default time zone. parse reads from the start and ignores any trailing text.
	 * Null or unparsable input is logged, and the current time is returned, since dRet starts as
	 * now.
	 */
	public static Date StringToDate(String stringDate) {		

		Date dRet = new Date();
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dRet = df.parse(stringDate);
		} catch (Exception e) {
			Log.e("MeUtility.StreangToDate", e.getMessage());
		}

		return dRet;
	}
	
	/**
	 * Uses the same pattern as StringToDate, so the two round-trip to the second; a null date
	 * makes format throw, and the fallback string is returned.
	 */
	public static String DateToString(Date dtDate) {
		String stringRet = "1990-01-01T00:00:00";
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			stringRet = df.format(dtDate);
		} catch (Exception e) {
			Log.e("MeUtility.StreangToDate", e.getMessage());
		}
		return stringRet;
	}	
	
	
	public static Date getNow(){
		return  new Date();
	}

	public static Calendar getCalendarNow(){		
		return Calendar.getInstance();
	}	
	
	
	public static Date getNullDate(){
		return  getNullCalendar().getTime();
	}	
	
	/**
	 * Calendar months count from zero, so 1 is the second month. Only the date fields are set, so
	 * the time of day keeps the current time's values.
	 */
	public static Calendar getNullCalendar(){
		Calendar cal = Calendar.getInstance();
		cal.set(1990, 1, 1);
		return  cal ;
	}	
	
	/**
	 * True for a network that is connected or still connecting; no active network, or any
	 * exception such as a null context, gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null
					&& activeNetworkInfo.isConnectedOrConnecting()) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {			
		}
		return result;
	}			
	
	/**
	 * Returns true once show() has been called, and false if building or showing the dialog threw.
	 */
	public boolean doMessage(Context context,String Title,String Message){
		boolean result = false;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Title);
			builder.setMessage(Message)
			.setCancelable(true);
			
			AlertDialog alert = builder.create();
			alert.setButton("Chiudi",new DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface d, int i) { 
					d.dismiss(); 
					} 
				});
			alert.show();
			result = true;
		} catch (Exception e) {
			Log.w("doMessage", e.getMessage());
		}
		return result;
	}	
	

	/**
	 * AlertDialog closes on any button click, so the empty listener is enough to dismiss it.
	 */
	public static boolean doMessageOk(Context context,String Title,String Message){
		boolean result = false;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setTitle(Title);
	    	builder.setMessage(Message);
	    	builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
	    	});
	 	
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    	result = true;
		} catch (Exception e) {
			Log.e("doMessageOk" ,e.getMessage());
		}
		return result;
	}		
	
	public static void hideSoftKeyboard(Activity act, View ctrl) {
		InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard even if it was forced open; the view only supplies the window
		// token.
		imm.hideSoftInputFromWindow(ctrl.getWindowToken(), 0);
	}	
	
	public static void hideSoftKeyboard(Activity act,Context context) {
		View focused = act.getCurrentFocus();
		// nessuna view con il focus: non c'e' tastiera da nascondere
		if (focused == null) {
			return;
		}
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
		inputManager.hideSoftInputFromWindow(focused
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}	
	
}
