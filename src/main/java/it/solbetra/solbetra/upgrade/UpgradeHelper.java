package it.solbetra.solbetra.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Keeps the upgrade dialog's state in SharedPreferences: last view time, view count, and whether
 * it is on screen.
 */
public class UpgradeHelper {

	private static final String SHARED_PREFS_NAME = "VAUpgrade";

	private static final String DIALOG_VIEWS_COUNT = "dialog_views_count";

	private static final String DIALOG_LAST_VIEWED_TIME = "dialog_last_viewed_time";

	private static final String DIALOG_CURRENTLY_DISPLAYED = "dialog_currently_displayed";

	
	/*** public methods ********************************************/
	
	public static final void dialogShown(Context context) {
		SharedPreferences.Editor editor = getEditor(context);
		
		editor.putLong(DIALOG_LAST_VIEWED_TIME, System.currentTimeMillis());
		// Reads the count from the stored prefs, not the editor. It starts at 0, so the first view
		// stores 1.
		editor.putInt(DIALOG_VIEWS_COUNT, getSharedPrefs(context).getInt(DIALOG_VIEWS_COUNT, 0)+1);
		// Stays true until dialogDismissed. While it is true, shouldDisplayDialog returns false,
		// so a resume does not stack a second dialog.
		editor.putBoolean(DIALOG_CURRENTLY_DISPLAYED, true);
		
		editor.commit();
	}
	
	public static final void dialogDismissed(Context context) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(DIALOG_CURRENTLY_DISPLAYED, false);
		editor.commit();
	}
	
	public static boolean shouldDisplayDialog(Context context) {
		
		// Never shows if the new app is installed or the dialog is up. The first time it always
		// shows. After that it shows only below MAX_DIALOG_VIEWS and after more than
		// MIN_DAYS_BETWEEN_DIALOG_VIEWS days.
		if ( !isNewAppInstalled(context) &&
				!getSharedPrefs(context).getBoolean(DIALOG_CURRENTLY_DISPLAYED, false) &&
				(getDialogLastViewedTime(context) == 0 || 
				(!hasDialogBeenShownMaximumTimesAllowed(context) &&
				getDaysSinceDialogLastViewed(context) > UpgradeConfig.MIN_DAYS_BETWEEN_DIALOG_VIEWS))
				) {
			return true;
		}
		
		return false;
	}
	

	/*** private methods ************************************************/


	private static boolean isNewAppInstalled(Context context) {
		
		boolean isInstalled = false;
		
		PackageManager pm = context.getPackageManager();
        try {
            // Any package info found counts as installed. NameNotFoundException means it is not
            // installed.
            pm.getPackageInfo(UpgradeConfig.NEW_APP_PACKAGE, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        	isInstalled = false;
        }
        
        Log.d(UpgradeConfig.LOG_TAG, "Is new app installed? " + isInstalled);
        
        return isInstalled;
	}
	
	/**
	 * Returns the time the dialog was last viewed, or 0 if it
	 * has never been viewed.
	 */
	private static long getDialogLastViewedTime(Context context) {
		return getSharedPrefs(context).getLong(DIALOG_LAST_VIEWED_TIME, 0);
	}
	
	/**
	 * Returns the number of days that have passed since the dialog
	 * was last viewed.
	 */
	private static int getDaysSinceDialogLastViewed(Context context) {
		
		long lastViewedLong = getSharedPrefs(context).getLong(DIALOG_LAST_VIEWED_TIME, 0);
		// Integer division truncates: 7 days 23 hours gives 7, which does not exceed the 7-day
		// minimum.
		int days = (int)((System.currentTimeMillis() - lastViewedLong) / DateUtils.DAY_IN_MILLIS);
		
		return days;
	}

	/**
	 * Returns |true| if the dialog has already been shown the maximum
	 * number of times allowed.  In some cases the dialog will never
	 * show again.
	 */
	private static boolean hasDialogBeenShownMaximumTimesAllowed(Context context) {
		
		return getSharedPrefs(context).getInt(DIALOG_VIEWS_COUNT, 0) >= 
			UpgradeConfig.MAX_DIALOG_VIEWS;
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		return getSharedPrefs(context).edit();
	}

	private static SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
}
