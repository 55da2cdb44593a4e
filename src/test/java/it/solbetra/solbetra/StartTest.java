/*
 * Robolectric tests of what the app does when it starts: the tab host that MainActivity builds,
 * how a failing club list is reported, the title art on a wide screen, and when UpgradeUI shows
 * its upgrade dialog. Tests that need the web service start it through AppRun and stop it at their
 * end. The dialog tests use a plain Activity and only the app's preferences and its restart.
 */
package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import it.solbetra.solbetra.upgrade.UpgradeUI;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
	public void aClubListErrorIsShownAndSelectsNoClub() throws Exception {
		AppRun.startStub();
		// a club the service fails on: GetClubs answers with a server fault
		ReflectionHelpers.<Map<String, Object>>getField(ReflectionHelpers.getField(AppRun.stub, "data"), "clubs").put("ERR", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		vaiApplication app = (vaiApplication) main.getApplication();
		// The error toast comes after setup has returned, so the test waits for it before checking
		// anything.
		AppRun.settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.str_err_server), ShadowToast.getTextOfLatestToast());
		// The failed call leaves no clubs at all, and the selected club is the empty string rather
		// than null.
		assertEquals(0, app.getClubsList().size());
		assertEquals("", app.getClubIdSelected());
		AppRun.stub.stop();
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void tabsDrawTheirTitlesOnAScreenWiderThanTheTitleArt() throws Exception {
		AppRun.startStub();
		MainActivity main = AppRun.launch();
		// Visiting each tab in turn leaves Maps current, and its activity holds the titolo_mappe
		// image read next.
		for (String tab : new String[] { "MyVirgin", "Corsi", "Maps" })
			assertNotNull(AppRun.tab(main, tab));
		ImageView title = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.titolo_mappe);
		// At Robolectric's default mdpi density, 1280dp is 1280 px, so the title bitmap is exactly
		// as wide as the screen.
		assertEquals(1280, ((BitmapDrawable) title.getDrawable()).getBitmap().getWidth());
		AppRun.stub.stop();
	}

	@Test
	public void upgradeDialogComesBackOnALaterStartAfterTheAppClosedWithItUp() throws Exception {
		// UpgradeUI needs only an activity to show its dialog on, so a bare Activity is used
		// instead of MainActivity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpgradeUI.activityResumed(activity);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first.isShowing());
		vaiApplication app = (vaiApplication) activity.getApplication();
		AppRun.restart(app); // closed with the dialog up, no button pressed
		// 8 × 86,400,000 ms puts the last view 8 days back, past the 7-day gap the next test
		// relies on. It is written after the restart.
		app.getSharedPreferences("VAUpgrade", 0).edit()
				.putLong("dialog_last_viewed_time", System.currentTimeMillis() - 8 * 86400000L).commit();
		UpgradeUI.activityResumed(Robolectric.buildActivity(Activity.class).setup().get());
		// A new dialog object shows, not the one left up before the restart.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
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

		// The positive button dismisses the dialog, and idling the main looper lets that dismissal
		// finish before the next resume.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		UpgradeUI.activityResumed(activity); // shown less than 7 days ago
		// No dialog was created after it, and the one shown is now dismissed.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(shown.isShowing());
	}
}
