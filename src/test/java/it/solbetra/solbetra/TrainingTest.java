/*
 * Robolectric tests of the training diary: the MyTraining tab, the details screen where a training
 * is entered or shown, the two local files, and the Facebook post of a training. Trainings on the
 * service are written straight through VAIWebServicesProxy, while unsynced ones go into
 * mytrainings.xml through myTraining. trainings.xml holds the list last read from the service.
 * Each test starts the service in startStub and stops it in stopStub, and the spinner property is
 * set there before any activity is built. Screens started by an intent are built by hand from the
 * intent the app recorded.
 */
package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.solbetra.solbetra.mytrainings.myTraining;
import it.solbetra.solbetra.mytrainings.myTrainingItem;
import it.solbetra.solbetra.mytrainings.myWorkoutItem;
import it.solbetra.solbetra.util.WritingBitmap;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.soapMyTrainingItem;
import it.solbetra.solbetra.webservices.soapWorkoutItem;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	/**
	 * Taken from RuntimeEnvironment, so it is the same instance the activities get through
	 * getApplication.
	 */
	private vaiApplication app;

	@Before
	public void startStub() throws Exception {
		// Spinners report a selection on layout, as on a device, not at once inside setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppRun.startStub();
		app = (vaiApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStub() {
		// Cleared so the real spinner selection does not carry over into other test classes run in
		// the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		AppRun.stub.stop();
	}

	@Test
	public void tabSendsLoggedOutToMemberTabAndListsTheServiceTrainings() throws Exception {
		// With nobody logged in, asking for MyTraining lands on the member tab instead, and the
		// window title follows the tab.
		MainActivity main = AppRun.launch();
		AppRun.tab(main, "MyTraining");
		assertEquals("MyVirgin", main.getTabHost().getCurrentTabTag());
		assertEquals("MyVirgin", main.getTitle().toString());

		logIn(main, "mario.rossi@example.com", "Mario.2024");
		// A 45-minute type 2 workout at 80 kg gives 6 × 80 × 45 / 60 = 360 kcal, the figure the
		// row then shows.
		writeOnService("mario.rossi@example.com", "2024-05-02T18:30:00", 2, 45);
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		assertEquals("MyTraining", main.getTabHost().getCurrentTabTag());
		assertEquals("Le Mie Attivita - " + app.getNomeUtente(), main.getTitle().toString());
		ListView list = (ListView) diary.findViewById(R.id.mytraining_list);
		// The list fills only after the service answers, so the test waits for its one row.
		AppRun.settle(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The first line joins the short date, the duration split into hours and minutes, and the
		// calories.
		assertEquals("02/05/24 - 0h 45min 360 Kcal",
				((TextView) row.findViewById(R.id.MyTrainingPrimaLinea)).getText().toString());
		// Trainings that came from the service hide the sync mark. The unsynced one in the next
		// test shows it.
		assertEquals(View.GONE, row.findViewById(R.id.MyTrainingSync).getVisibility());
		// The label prints the time kept in app.MytrainingsTime as day/month hour:minute.
		assertEquals(String.format("Data ultimo aggiornamento %1$te/%1$tm %1$tH:%1$tM", app.MytrainingsTime),
				((TextView) diary.findViewById(R.id.ultimoAggiornamento_ref)).getText().toString());
		// Loading the list also caches it in trainings.xml, which is read back here.
		List<myTrainingItem> saved = myTraining.loadSavedTrainings(app.openFileInput("trainings.xml"));
		assertEquals(1, saved.size());
		assertEquals(45, saved.get(0).totDurata);
	}

	@Test
	public void newTrainingNeedsWeightTotalsDurationsAndIsSavedUnsynced() throws Exception {
		MainActivity main = AppRun.launch();
		actMyVirgin member = logIn(main, "giulia.bianchi@example.com", "Giulia.2024");
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		// With no weight on the profile, the add button shows the error_no_wight alert and starts
		// no details screen.
		diary.findViewById(R.id.aggiungi_attivita).performClick();
		assertEquals(app.getString(R.string.error_no_wight),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		((EditText) member.findViewById(R.id.editPeso)).setText("60");
		// The weight is saved from the member tab. The test waits for its confirming toast before
		// going back to the diary.
		member.findViewById(R.id.cmbPeso).performClick();
		AppRun.settle(() -> "Dati Aggiornati".equals(ShadowToast.getTextOfLatestToast()));
		diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		actMyTrainingDetails details = openNewTraining(diary);
		// Saving with every spinner still at none only gives a toast, so mytrainings.xml is never
		// created.
		details.findViewById(R.id.MyTrainingSalva).performClick();
		assertEquals("Non e' stata inserita nessuna attivita'", ShadowToast.getTextOfLatestToast());
		assertFalse(app.getFileStreamPath("mytrainings.xml").exists());

		details = openNewTraining(diary);
		TextView durata = (TextView) details.findViewById(R.id.MyTrainingDurataTot);
		TextView calorie = (TextView) details.findViewById(R.id.MyTrainingCalorieTot);
		choose(details, R.id.spinnerCondizionamento, 1); // 30 min at 8 kcal/h rate: 240
		choose(details, R.id.spinnerCardio, 3); // 60 min at 7: 420
		// Durations add up to 30 + 60 = 90 min, shown as hours and minutes. Calories are 240 + 420
		// = 660, both counted at the 60 kg set above.
		assertEquals("1 ora e 30 minuti", durata.getText().toString());
		assertEquals("660", calorie.getText().toString());
		// Ottimo is stored as valutazione 2, as checked below.
		details.findViewById(R.id.MyTrainingOttimo).performClick();
		// The club spinner is set through findClubPosition by club id, not by a fixed index.
		choose(details, R.id.selectClubSpinner, app.findClubPosition("BOL"));
		((EditText) details.findViewById(R.id.noteTraining)).setText("Circuito");
		details.findViewById(R.id.MyTrainingSalva).performClick();
		// A successful save closes the details screen.
		assertTrue(details.isFinishing());

		// A new training goes to mytrainings.xml, the file of unsynced ones, not to trainings.xml.
		List<myTrainingItem> saved = myTraining.loadSavedTrainings(app.openFileInput("mytrainings.xml"));
		assertEquals(1, saved.size());
		myTrainingItem t = saved.get(0);
		assertEquals(90, t.totDurata);
		assertEquals(660, t.totCalorie);
		assertEquals(2, t.valutazione);
		assertEquals("BOL", t.clubId);
		assertEquals("Circuito", t.note);
		assertEquals(2, t.workouts.size());
		// The conditioning workout comes first, and the cardio one (type 4, 420 kcal) comes
		// second.
		assertEquals(4, t.workouts.get(1).workoutTypeId);
		assertEquals(420, t.workouts.get(1).calorie);

		main.getLocalActivityManager().dispatchPause(false); // back from the details screen
		main.getLocalActivityManager().dispatchResume();
		ListView list = (ListView) diary.findViewById(R.id.mytraining_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Circuito", ((TextView) row.findViewById(R.id.MyTrainingSecondaLinea)).getText().toString());
		// The unsynced row shows the sync mark, unlike the service row in the first test.
		assertEquals(View.VISIBLE, row.findViewById(R.id.MyTrainingSync).getVisibility());
		AppRun.settle(() -> !app.updatingAsncTrainings); // the sync it started ends before the stand-in stops
	}

	@Test
	public void syncSendsTheUnsyncedTrainingOnTheNextListLoad() throws Exception {
		MainActivity main = AppRun.launch();
		logIn(main, "mario.rossi@example.com", "Mario.2024");
		myTrainingItem local = new myTrainingItem();
		local.clubId = "BOL";
		local.quando = new GregorianCalendar(2024, Calendar.MAY, 3, 7, 15, 0);
		local.valutazione = 0;
		local.note = "Nuoto mattina";
		local.totDurata = 30;
		local.totCalorie = 234;
		local.workouts = new ArrayList<myWorkoutItem>();
		myWorkoutItem wk = new myWorkoutItem();
		wk.workoutTypeId = 1;
		wk.durata = 30;
		// A 30-minute type 1 workout at 78 kg gives 6 × 78 / 2 = 234 kcal.
		wk.calorie = 234;
		local.workouts.add(wk);
		// It is put in the unsynced file before the diary opens, so the first list load finds it.
		myTraining.saveMyAsyncTrainings(app, "mytrainings.xml", local);

		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		ListView list = (ListView) diary.findViewById(R.id.mytraining_list);
		// The test waits for one row that is also marked sincronizzato, the sign that the service
		// took it.
		AppRun.settle(() -> list.getAdapter().getCount() == 1
				&& ((soapMyTrainingItem) list.getAdapter().getItem(0)).sincronizzato);
		soapMyTrainingItem back = (soapMyTrainingItem) list.getAdapter().getItem(0);
		assertTrue(back.sincronizzato);
		// The local item had no id set, so this id comes from the service.
		assertTrue(back.id > 0);
		assertEquals("Nuoto mattina", back.note);
		// The time goes to the service and comes back without shifting.
		assertEquals(local.quando.getTimeInMillis(), back.quando.getTimeInMillis());
		assertEquals(234, back.totCalorie);
		assertEquals(1, back.workouts.size());
		// The unsynced file holds nothing after the sync.
		assertEquals(0, app.getFileStreamPath("mytrainings.xml").length());
		// The cache of the service list holds the same id.
		assertEquals(back.id, myTraining.loadSavedTrainings(app.openFileInput("trainings.xml")).get(0).id);
	}

	@Test
	public void savedTrainingOpensReadOnlyAndIsDeletedOnServiceAndLocally() throws Exception {
		// 360 kcal counted at 80 kg, not Mario's 78: a recount on opening would show as 351
		actMyTrainingDetails details = openTrainingFromTheService();

		// The title is the training's time written out in full.
		assertEquals("2 maggio 2024 18:30:00", details.getTitle().toString());
		assertEquals("45 minuti", ((TextView) details.findViewById(R.id.MyTrainingDurataTot)).getText().toString());
		assertEquals("360", ((TextView) details.findViewById(R.id.MyTrainingCalorieTot)).getText().toString());
		assertEquals("Dal servizio", ((EditText) details.findViewById(R.id.noteTraining)).getText().toString());
		Spinner tonificazione = (Spinner) details.findViewById(R.id.spinnerTonificazione);
		// Position 2 of the toning spinner is the 45-minute choice, and swimming stays at 0, which
		// means none.
		assertEquals(2, tonificazione.getSelectedItemPosition());
		assertEquals(0, ((Spinner) details.findViewById(R.id.spinnerNuoto)).getSelectedItemPosition());
		assertFalse(tonificazione.isEnabled());
		assertFalse(details.findViewById(R.id.noteTraining).isEnabled());
		assertEquals(app.findClubPosition("BOL"),
				((Spinner) details.findViewById(R.id.selectClubSpinner)).getSelectedItemPosition());
		// A saved training hides the Facebook button.
		assertEquals(View.GONE, details.findViewById(R.id.MyTrainingFacebook).getVisibility());

		// On a saved training, Salva deletes. It first asks for confirmation, and the screen stays
		// open until the answer.
		details.findViewById(R.id.MyTrainingSalva).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("L'allenamento verr"));
		assertFalse(details.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen closes only once the deletion is done, so the test waits for it.
		AppRun.settle(details::isFinishing);
		assertTrue(details.isFinishing());
		assertTrue(myTraining.loadSavedTrainings(app.openFileInput("trainings.xml")).isEmpty());
		// The service is asked directly for up to 100 trainings, to check that the deletion
		// reached it and not just the local cache.
		Bundle p = new Bundle();
		p.putString("authenticatedToken", app.getAuthToken());
		p.putString("email", "mario.rossi@example.com");
		p.putString("nrecords", "100");
		assertTrue(((List<?>) new VAIWebServicesProxy().GetMyTrainings(p).result).isEmpty());
	}

	@Test
	public void aDeletionTheServiceDidNotTakeKeepsTheTrainingLocally() throws Exception {
		actMyTrainingDetails details = openTrainingFromTheService();
		AppRun.stub.stop(); // the service can't be reached
		details.findViewById(R.id.MyTrainingSalva).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle(details::isFinishing);
		AppRun.startStub();
		// A deletion the service did not take leaves the cached copy in trainings.xml.
		assertEquals(1, myTraining.loadSavedTrainings(app.openFileInput("trainings.xml")).size());
	}

	@Test
	public void cachedListIsNewestFirstAcrossMonths() throws Exception {
		MainActivity main = AppRun.launch();
		logIn(main, "mario.rossi@example.com", "Mario.2024");
		// The two trainings are about a month apart, and only the later one is 30 minutes long, so
		// the first row shows the order.
		writeOnService("mario.rossi@example.com", "2024-03-01T09:00:00", 2, 45);
		writeOnService("mario.rossi@example.com", "2024-04-02T09:00:00", 2, 30);
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		ListView list = (ListView) diary.findViewById(R.id.mytraining_list);
		AppRun.settle(() -> list.getAdapter().getCount() == 2);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		main.getLocalActivityManager().dispatchPause(false); // back with no network: the cached list
		main.getLocalActivityManager().dispatchResume();
		// The cached list still puts the later training first.
		assertEquals(30, ((soapMyTrainingItem) list.getAdapter().getItem(0)).totDurata);
	}

	@Test
	public void aFailedSyncIsTriedAgainOnTheNextResume() throws Exception {
		MainActivity main = AppRun.launch();
		logIn(main, "mario.rossi@example.com", "Mario.2024");
		// item sets only the date and the note, so the training has no totals and no workouts.
		// Only the club is added here.
		myTrainingItem local = item(3, "Nuoto mattina");
		local.clubId = "BOL";
		myTraining.saveMyAsyncTrainings(app, "mytrainings.xml", local);
		AppRun.stub.stop();
		// Counting starts here, so only the toasts from opening the diary are counted.
		int toasts = ShadowToast.shownToastCount();
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		AppRun.settle(() -> ShadowToast.shownToastCount() >= toasts + 2); // list and sync both fail
		AppRun.startStub();
		main.getLocalActivityManager().dispatchPause(false);
		main.getLocalActivityManager().dispatchResume();
		// The retry on resume empties the unsynced file.
		AppRun.settle(() -> app.getFileStreamPath("mytrainings.xml").length() == 0);
		assertEquals(0, app.getFileStreamPath("mytrainings.xml").length());
		// The in-progress flag is back to false once the retry ends.
		assertFalse(app.updatingAsncTrainings);
	}

	@Test
	public void newTrainingKeepsItsTotalsRightAfterTheScreenComesBack() throws Exception {
		MainActivity main = AppRun.launch();
		logIn(main, "mario.rossi@example.com", "Mario.2024");
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		diary.findViewById(R.id.aggiungi_attivita).performClick();
		// The screen is built through an ActivityController, so the same screen can be taken
		// through its lifecycle.
		ActivityController<actMyTrainingDetails> screen = Robolectric.buildActivity(actMyTrainingDetails.class,
				shadowOf(app).getNextStartedActivity()).setup();
		AppRun.settle(() -> true);
		choose(screen.get(), R.id.spinnerCardio, 3); // 60 min at 78 kg: 546
		screen.pause().stop().restart().start().resume(); // to the background and back
		choose(screen.get(), R.id.spinnerNuoto, 1); // 30 min: 234
		assertEquals("1 ora e 30 minuti", ((TextView) screen.get().findViewById(R.id.MyTrainingDurataTot)).getText().toString());
		// 546 + 234 = 780 and 60 + 30 = 90 min: the cardio choice made before the restart still
		// counts, and only once.
		assertEquals("780", ((TextView) screen.get().findViewById(R.id.MyTrainingCalorieTot)).getText().toString());
	}

	@Test
	public void facebookShowsTheTrainingPicturePostsItAndCancelCloses() throws Exception {
		// Both are static, so requests and a session left by an earlier test in the same JVM are
		// dropped first.
		RequestAsyncTask.sentRequests.clear();
		Session.setActiveSession(null);
		MainActivity main = AppRun.launch();
		logIn(main, "mario.rossi@example.com", "Mario.2024");
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		actMyTrainingDetails details = openNewTraining(diary);
		choose(details, R.id.spinnerNuoto, 3); // 60 min at weight 78: 468 kcal
		// Male is rating 0, which selects facebook_base3 further down.
		details.findViewById(R.id.MyTrainingMale).performClick();
		details.findViewById(R.id.MyTrainingFacebook).performClick();
		// The Facebook button saves the training to the unsynced file, closes the screen and
		// starts the publish screen.
		assertTrue(details.isFinishing());
		assertEquals(1, myTraining.loadSavedTrainings(app.openFileInput("mytrainings.xml")).size());

		Intent fb = shadowOf(app).getNextStartedActivity();
		assertEquals(ActFacebookWallPublish.class.getName(), fb.getComponent().getClassName());
		ActFacebookWallPublish publish = Robolectric.buildActivity(ActFacebookWallPublish.class, fb).setup().get();
		WritingBitmap picture = publish.myBitmap;
		assertSame(picture.getBitmap(),
				((BitmapDrawable) ((ImageView) publish.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		assertEquals(R.drawable.facebook_base3, (int) ReflectionHelpers.<Integer>getField(picture, "bitmapId")); // rating 0
		ShadowCanvas drawn = shadowOf(ReflectionHelpers.<Canvas>getField(picture, "canvas"));
		// Three texts are drawn on the picture in this order: today's date as dd.mm.yy, the
		// duration as 01h:00m, and the calories.
		assertEquals(String.format("%1$td.%1$tm.%1$ty", Calendar.getInstance()), drawn.getDrawnTextEvent(0).text);
		assertEquals("01h:00m", drawn.getDrawnTextEvent(1).text);
		assertEquals("468 Kcal!", drawn.getDrawnTextEvent(2).text);
		assertEquals("Virgin Active", ((TextView) publish.findViewById(R.id.txtNote)).getText().toString());

		// Publishing sends three POST requests in order: an album, a photo into it, and a feed
		// post. Each carries the caption as name and the picture bytes as source.
		publish.findViewById(R.id.cmbPublish).performClick();
		AppRun.settle(publish::isFinishing);
		assertTrue(publish.isFinishing());
		List<String> paths = new ArrayList<String>();
		for (Request r : RequestAsyncTask.sentRequests) {
			paths.add(r.getGraphPath());
			assertEquals(HttpMethod.POST, r.getHttpMethod());
			assertEquals("Virgin Active", r.getParameters().getString("name"));
			assertTrue(r.getParameters().getByteArray("source").length > 0);
		}
		assertEquals(Arrays.asList("me/albums", "me/feed"), Arrays.asList(paths.get(0), paths.get(2)));
		assertTrue(paths.get(1), paths.get(1).matches("stub-\\d+/photos")); // into the album just made

		// A second screen is built from the same intent and cancelled this time. It closes and
		// sends no request, so the count stays at 3.
		ActFacebookWallPublish again = Robolectric.buildActivity(ActFacebookWallPublish.class, fb).setup().get();
		again.findViewById(R.id.cmbAnnulla).performClick();
		assertTrue(again.isFinishing());
		assertEquals(3, RequestAsyncTask.sentRequests.size());
	}

	@Test
	public void calcolaCalorieUsesEachTypesRateAndTruncates() {
		int[] perHour = { 6, 6, 8, 7, 4, 5 }; // kcal rate of types 1..6: rate / 4 * weight per 15 min
		for (int type = 1; type <= 6; type++)
			assertEquals(perHour[type - 1] * 80, myTraining.calcolaCalorie(type, 60, 80));
		// A type id outside 1..6 counts 0 kcal rather than failing.
		assertEquals(0, myTraining.calcolaCalorie(7, 60, 80));
		assertEquals(269, myTraining.calcolaCalorie(4, 30, 77)); // 269.5
	}

	@Test
	public void savedTrainingsAreReplacedAndDeletedByTheirDate() throws Exception {
		// The third save has the same day and time as the first, so it replaces that entry instead
		// of adding a third one.
		myTraining.saveMyAsyncTrainings(app, "mytrainings.xml", item(1, "primo"));
		myTraining.saveMyAsyncTrainings(app, "mytrainings.xml", item(2, "secondo"));
		myTraining.saveMyAsyncTrainings(app, "mytrainings.xml", item(1, "primo corretto"));
		List<myTrainingItem> saved = myTraining.loadSavedTrainings(app.openFileInput("mytrainings.xml"));
		assertEquals(2, saved.size());
		// The replacement goes to the end, after the training it did not touch.
		assertEquals("secondo", saved.get(0).note);
		assertEquals("primo corretto", saved.get(1).note);

		// Deletion matches by quando only, since the note here differs from the saved one.
		myTraining.deleteMyAsyncTrainings(app, "mytrainings.xml", item(2, "altro"));
		saved = myTraining.loadSavedTrainings(app.openFileInput("mytrainings.xml"));
		assertEquals(1, saved.size());
		assertEquals("primo corretto", saved.get(0).note);
	}

	@Test
	public void anEmptiedFileLoadsAsNoTrainingsNotAnEarlierList() throws Exception {
		// Another file is written first, so a load that handed back the last list saved would show
		// up here as non-empty.
		myTraining.saveMyAsyncTrainings(app, "mytrainings.xml", item(1, "primo"));
		// openFileOutput with mode 0 (MODE_PRIVATE) truncates the file to zero length.
		app.openFileOutput("trainings.xml", 0).close(); // emptied, as a finished sync leaves its file
		assertTrue(myTraining.loadSavedTrainings(app.openFileInput("trainings.xml")).isEmpty());
	}

	/** Logs Mario in, writes a 45-min training (type 2, at 80 kg) on the service and opens it from the list. */
	private actMyTrainingDetails openTrainingFromTheService() throws Exception {
		MainActivity main = AppRun.launch();
		logIn(main, "mario.rossi@example.com", "Mario.2024");
		writeOnService("mario.rossi@example.com", "2024-05-02T18:30:00", 2, 45);
		actMyTraining diary = (actMyTraining) AppRun.tab(main, "MyTraining");
		ListView list = (ListView) diary.findViewById(R.id.mytraining_list);
		AppRun.settle(() -> list.getAdapter().getCount() == 1);
		// Tapping the row's myTrainingItemId view asks for the details screen. Robolectric only
		// records the intent, so the screen is built by hand below.
		list.getAdapter().getView(0, null, list).findViewById(R.id.myTrainingItemId).performClick();
		actMyTrainingDetails details = Robolectric.buildActivity(actMyTrainingDetails.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		AppRun.settle(() -> true);
		return details;
	}

	/**
	 * Only the date (09:00 on the given day) and the note are set. The saved-file methods match
	 * entries by this date.
	 */
	private static myTrainingItem item(int day, String note) {
		myTrainingItem t = new myTrainingItem();
		t.quando = new GregorianCalendar(2024, Calendar.MAY, day, 9, 0, 0);
		t.note = note;
		t.workouts = new ArrayList<myWorkoutItem>();
		return t;
	}

	/** Taps the diary's add button and starts the details screen it asks for. */
	private actMyTrainingDetails openNewTraining(actMyTraining diary) throws Exception {
		diary.findViewById(R.id.aggiungi_attivita).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		// The test checks that the add button asked for the details screen before building it from
		// that intent.
		assertEquals(actMyTrainingDetails.class.getName(), open.getComponent().getClassName());
		actMyTrainingDetails details = Robolectric.buildActivity(actMyTrainingDetails.class, open).setup().get();
		AppRun.settle(() -> true);
		return details;
	}

	/** Picks a spinner position and lets the selection reach its listener. */
	private void choose(Activity screen, int spinner, int position) throws Exception {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		AppRun.settle(() -> true);
	}

	private actMyVirgin logIn(MainActivity main, String email, String password) throws Exception {
		actMyVirgin member = AppRun.logIn(main, email, password);
		// The test fails here when the login did not take, rather than at a later tab check.
		assertTrue(app.isLogged);
		return member;
	}

	/** Writes a training with one workout of the given type on the service, its calories at 80 kg. */
	private void writeOnService(String email, String quando, int type, int minutes) {
		Bundle p = new Bundle();
		p.putString("authenticatedToken", app.getAuthToken());
		p.putString("email", email);
		p.putString("quando", quando);
		p.putString("clubId", "BOL");
		p.putString("valutazione", "1");
		// Every value goes in the Bundle as a string, except workouts, which goes as a
		// serializable list.
		p.putString("durata", Integer.toString(minutes));
		p.putString("note", "Dal servizio");
		soapWorkoutItem wk = new soapWorkoutItem();
		wk.workoutTypeId = type;
		wk.durata = minutes;
		// Calories are counted at a fixed 80 kg, not at the logged-in user's weight. A 45-minute
		// type 2 workout gives 360.
		wk.calorie = myTraining.calcolaCalorie(type, minutes, 80);
		ArrayList<soapWorkoutItem> wks = new ArrayList<soapWorkoutItem>();
		wks.add(wk);
		p.putSerializable("workouts", wks);
		// A failed write stops the test here, instead of showing up later as an empty list.
		assertFalse(new VAIWebServicesProxy().WriteMyTrainingAndWorkouts(p).isError);
	}
}
