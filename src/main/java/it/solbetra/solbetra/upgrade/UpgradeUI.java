/*
 * Shows a non-cancelable dialog suggesting the user move to another app package and can open that
 * package's store page. activityResumed asks UpgradeHelper.shouldDisplayDialog and, when it allows
 * it, builds and shows the dialog, then records the view with dialogShown. Both buttons record
 * dismissal with dialogDismissed, which clears the "currently displayed" flag that otherwise
 * blocks later showings.
 */
package it.solbetra.solbetra.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import it.solbetra.solbetra.R;

public class UpgradeUI {
	
	private static void showUpgradeDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.upgrade_dialog_message)
	           .setPositiveButton(R.string.upgrade_dialog_cancel, new DialogInterface.OnClickListener() {
	        	   
	               // The positive button (labelled with the cancel string) only records the
	               // dismissal.
	               public void onClick(DialogInterface dialog, int id) {
	            	   UpgradeHelper.dialogDismissed(activity);
	               }
	           })
	           .setNegativeButton(R.string.upgrade_dialog_cta, new DialogInterface.OnClickListener() {
	               
	        	   // The negative, call-to-action button records the dismissal before opening the
	        	   // store page.
	        	   public void onClick(DialogInterface dialog, int id) {
	            	   UpgradeHelper.dialogDismissed(activity);
	            	   launchNewAppLink(activity);
	            	   
	               }
	               
	           })
	           .setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
		
		UpgradeHelper.dialogShown(activity);
	}
	
	private static void launchNewAppLink(Activity activity) {
		
		try {
			// The market: scheme is tried first; if no activity handles it, the https store page
			// is opened instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UpgradeConfig.NEW_APP_PACKAGE)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + UpgradeConfig.NEW_APP_PACKAGE)));
		}
		
	}
	
	/*** public methods ****************************************************************/
	
	public static void activityResumed(Activity activity) {
		
		if (UpgradeHelper.shouldDisplayDialog(activity)) {
			showUpgradeDialog(activity);
		}
	}

}
