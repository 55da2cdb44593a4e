package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import it.solbetra.solbetra.upgrade.UpgradeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensFiveTabsOnTheNews() throws Exception {
		AppRun.startStub();
		MainActivity main = AppRun.launch();
		assertEquals(5, main.getTabWidget().getTabCount());
		assertEquals("SolbeTra", main.getTabHost().getCurrentTabTag());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof actVirginActiverRss);
		AppRun.stub.stop();
	}

	@Test
	public void upgradeDialogShowsOnFirstResumeOnlyOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpgradeUI.activityResumed(activity);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);
		assertTrue(shown.isShowing());
		assertEquals(activity.getString(R.string.upgrade_dialog_message),
				((TextView) shown.findViewById(android.R.id.message)).getText().toString());

		UpgradeUI.activityResumed(activity); // still up: no second dialog
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		UpgradeUI.activityResumed(activity); // shown less than 7 days ago
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(shown.isShowing());
	}
}
