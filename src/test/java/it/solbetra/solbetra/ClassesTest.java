/*
 * Exercises the classes tab end to end against WebServiceStub. A guest sees a day's classes,
 * refreshes them and reads them back when the service is gone. A logged-in member books, cancels,
 * joins a waiting list and switches to the own-bookings view. Some tests change bookings on the
 * service through VAIWebServicesProxy, outside the UI, to reproduce bookings made from elsewhere.
 * Other tests call vaiApplication and BookingListAdapter directly to check day filtering, the
 * 30-minute expiry and read-only mode. The helpers locate rows by class name and wait on adapter
 * or dialog state through AppRun.settle.
 */
package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.clubsList;
import it.solbetra.solbetra.webservices.soapBookClassExResponse;
import it.solbetra.solbetra.webservices.soapBookingSummaryEx;
import it.solbetra.solbetra.webservices.soapUnbookClassResponse;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The classes tab (actOrarioCorsi, BookingListAdapter) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // tall enough for a whole day's rows
public class ClassesTest {
	/**
	 * The member id sent with bookingParams, for service calls made outside the app.
	 */
	private static final String MARIO_UID = "5f1c2a9e-3b7d-4e21-9a0c-100234000001";

	@After
	public void stopStub() {
		// Null means no stub was started, so it resets the field and a later test never stops a
		// server it did not start.
		if (AppRun.stub != null)
			AppRun.stub.stop();
		AppRun.stub = null;
	}

	@Test
	public void guestSeesTheDaysClassesRefreshesAndReadsThemBackOnTheNextStart() throws Exception {
		AppRun.startStub();
		MainActivity main = AppRun.launch();
		vaiApplication app = (vaiApplication) main.getApplication();
		actOrarioCorsi corsi = (actOrarioCorsi) AppRun.tab(main, "Corsi");
		// The tab loads asynchronously, so the header is read only once the adapter has rows.
		AppRun.settle(() -> corsi.bsAdapter.getCount() > 0);
		assertEquals("Bologna Casalecchio", ((TextView) corsi.findViewById(R.id.textNomeClub)).getText().toString());
		assertShowsDay(corsi, 0);

		showDay(corsi, 2);
		View spinning = row(corsi, "Spinning");
		assertEquals("07:30 - 08:15 (45 min)", text(spinning, R.id.itmInizioCorso));
		assertEquals("Posti disponibili: 15 su 25", text(spinning, R.id.itmNoteCorso));
		// A guest's rows show no book button.
		assertEquals(View.GONE, spinning.findViewById(R.id.cmbItemBook).getVisibility());

		// someone else takes a place; refresh shows it
		soapBookClassExResponse booked = (soapBookClassExResponse) new VAIWebServicesProxy()
				.BookClassEx(bookingParams(app.getAuthToken(), item(corsi, "Spinning").BookingSummaryId)).result;
		assertEquals("OK", booked.Code);
		corsi.findViewById(R.id.refresh_corsi).performClick();
		// The row is looked up again on each poll, because the refresh rebuilds the list views.
		// The wait lasts until the count falls from 15 to 14.
		AppRun.settle(() -> row(corsi, "Spinning") != null
				&& text(row(corsi, "Spinning"), R.id.itmNoteCorso).endsWith("14 su 25"));
		assertEquals("Posti disponibili: 14 su 25", text(row(corsi, "Spinning"), R.id.itmNoteCorso));
		assertShowsDay(corsi, 2);
		// Lets every task already queued on the serial executor finish before the stub stops and
		// the in-memory data is cleared below.
		waitForBackgroundTasks();

		// next start, with the service gone: the timetable comes from the disk cache
		AppRun.stub.stop();
		// Empties the clubs and booking data and marks the data expired, so the next launch starts
		// as from scratch. With the stub stopped, the 14 of 25 count can only come from what was
		// stored.
		app._clubList = new clubsList();
		app.resetBookingData();
		app.invalidateBookingDataExpiration();
		MainActivity next = AppRun.launch();
		actOrarioCorsi again = (actOrarioCorsi) AppRun.tab(next, "Corsi");
		showDay(again, 2);
		assertEquals("Posti disponibili: 14 su 25", text(row(again, "Spinning"), R.id.itmNoteCorso));
	}

	/** A load that fails before any answer (here on a token not shaped as the service's) is reported. */
	@Test
	public void aLoadThatFailsBeforeAnAnswerIsReported() throws Exception {
		AppRun.startStub();
		MainActivity main = AppRun.launch();
		((vaiApplication) main.getApplication()).setAuthToken("scaduto");
		actOrarioCorsi corsi = (actOrarioCorsi) AppRun.tab(main, "Corsi");
		// Waits for the progress dialog to close. The latest toast text is passed as the
		// assertion's message so a failure shows it.
		AppRun.settle(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.shownToastCount() > 0);
		assertEquals(0, corsi.bsAdapter.getCount());
	}

	@Test
	public void memberBooksAClassAndJoinsTheWaitingListOfAFullOne() throws Exception {
		// Offset 1 is tomorrow, the day whose booked, bookable and full classes the stub serves.
		actOrarioCorsi corsi = memberOnDay(1);

		book(corsi, "Functional Training");
		View functional = row(corsi, "Functional Training");
		assertEquals("Prenotato", text(functional, R.id.itmNoteCorso));
		assertEquals(View.VISIBLE, functional.findViewById(R.id.cmbItemUnBook).getVisibility());
		assertEquals(View.GONE, functional.findViewById(R.id.cmbItemBook).getVisibility());
		assertEquals("Corso prenotato", ShadowToast.getTextOfLatestToast());

		// The full class offers a waiting list. Booking it gives the waiting-list label instead of
		// the plain booked one.
		assertEquals("Corso al completo: lista di attesa aperta (0 in attesa)",
				text(row(corsi, "Yoga Small Group"), R.id.itmNoteCorso));
		book(corsi, "Yoga Small Group");
		assertEquals("Prenotato in lista di attesa", text(row(corsi, "Yoga Small Group"), R.id.itmNoteCorso));
	}

	@Test
	public void aBookingTheServiceRefusesIsReportedAndTheRowStaysBookable() throws Exception {
		actOrarioCorsi corsi = memberOnDay(1);
		vaiApplication app = (vaiApplication) corsi.getApplication();
		// booked meanwhile from another device: booking twice is refused
		new VAIWebServicesProxy().BookClassEx(bookingParams(app.getAuthToken(), item(corsi, "Spinning").BookingSummaryId));

		row(corsi, "Spinning").findViewById(R.id.cmbItemBook).performClick();
		// message gives "" while no alert exists, so the wait lasts until the refusal alert
		// appears.
		AppRun.settle(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Sei già prenotato a questo corso"));
		assertEquals("Sei già prenotato a questo corso", message(ShadowAlertDialog.getLatestAlertDialog()));
		// An empty GroupBookingId is what the book and unbook helpers treat as not booked.
		assertEquals("", item(corsi, "Spinning").GroupBookingId);
		assertBookable(row(corsi, "Spinning"));
	}

	@Test
	public void cancellingFreesThePlaceAndABookingAlreadyGoneCountsAsCancelled() throws Exception {
		actOrarioCorsi corsi = memberOnDay(1);
		vaiApplication app = (vaiApplication) corsi.getApplication();
		book(corsi, "Functional Training");

		unbook(corsi, "Functional Training");
		assertBookable(row(corsi, "Functional Training"));
		assertEquals("Prenotazione Cancellata", ShadowToast.getTextOfLatestToast());
		// The old item is kept so the wait can tell that the adapter holds new objects from the
		// refresh, not the pre-refresh ones.
		soapBookingSummaryEx before = item(corsi, "Functional Training");
		corsi.findViewById(R.id.refresh_corsi).performClick(); // the service has the place free again
		AppRun.settle(() -> corsi.bsAdapter.getCount() > 0 && item(corsi, "Functional Training") != before);
		assertEquals("Posti disponibili: 9 su 12", text(row(corsi, "Functional Training"), R.id.itmNoteCorso));
		assertBookable(row(corsi, "Functional Training"));

		// cancelled elsewhere meanwhile: the service answers NotOnBooking
		book(corsi, "Spinning");
		// The proxy cancels first, so the app's cancel finds no booking. The row is still reset
		// and the same toast is shown.
		soapUnbookClassResponse gone = (soapUnbookClassResponse) new VAIWebServicesProxy()
				.UnBookClass(bookingParams(app.getAuthToken(), item(corsi, "Spinning").BookingSummaryId)).result;
		assertEquals("OK", gone.Code);
		unbook(corsi, "Spinning");
		assertBookable(row(corsi, "Spinning"));
		assertEquals("Prenotazione Cancellata", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myCoursesListsTheMembersBookingsAcrossDaysAndTogglesBack() throws Exception {
		actOrarioCorsi corsi = memberOnDay(1);
		vaiApplication app = (vaiApplication) corsi.getApplication();
		book(corsi, "Functional Training");
		showDay(corsi, 2);
		book(corsi, "Spinning");

		Button myCourses = corsi.findViewById(R.id.cmbmieicorsi);
		assertTrue(myCourses.isEnabled());
		myCourses.performClick();
		// Two bookings, one on day 1 and one on day 2, both listed together.
		AppRun.settle(() -> app.showMyReservation && corsi.bsAdapter.getCount() == 2);
		assertEquals("Tutti i corsi", myCourses.getText().toString());
		assertFalse(corsi.findViewById(R.id.spinnerDayList).isEnabled());
		assertEquals(2, corsi.bsAdapter.getCount());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// %1$ta, %1$td and %1$tb print tomorrow's weekday, two-digit day and month, in the default
		// locale. In this mode each row's time gets that date prefix.
		assertEquals(String.format("%1$ta %1$td %1$tb 12:30 - 13:15 (45 min)", tomorrow),
				text(row(corsi, "Functional Training"), R.id.itmInizioCorso));
		assertEquals("Prenotato", text(row(corsi, "Spinning"), R.id.itmNoteCorso));
		// The bookings are listed in day order.
		assertEquals(List.of(1L, 2L), List.of(days(corsi.bsAdapter.getItem(0)), days(corsi.bsAdapter.getItem(1))));

		myCourses.performClick();
		AppRun.settle(() -> !app.showMyReservation);
		assertEquals("I miei corsi", myCourses.getText().toString());
		assertTrue(corsi.findViewById(R.id.spinnerDayList).isEnabled());
		assertShowsDay(corsi, 2);
		// Back on the full day list, which shows more rows than the two bookings.
		assertTrue(corsi.bsAdapter.getCount() > 2);
		assertEquals("07:30 - 08:15 (45 min)", text(row(corsi, "Spinning"), R.id.itmInizioCorso));
	}

	@Test
	public void aDaysListKeepsTheClassesOverlappingItThatHaveNotEnded() {
		vaiApplication app = (vaiApplication) RuntimeEnvironment.getApplication();
		BookingListAdapter adapter = new BookingListAdapter(Robolectric.buildActivity(android.app.Activity.class)
				.create().get(), R.layout.corsiitem, app.BookingDataSelected);
		Calendar midnight = Calendar.getInstance(); // tonight's midnight, the start of tomorrow
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		midnight.add(Calendar.DATE, 1);
		app.bookingData.clear();
		app.bookingData.add(summary("endsAtMidnight", midnight, -60, 60));
		app.bookingData.add(summary("crossesMidnight", midnight, -30, 60));
		app.bookingData.add(summary("tomorrowMorning", midnight, 600, 45));
		app.bookingData.add(summary("tomorrowLate", midnight, 23 * 60 + 30, 60));
		app.bookingData.add(summary("startsTheNextMidnight", midnight, 24 * 60, 45));
		app.bookingData.add(summary("running", Calendar.getInstance(), -30, 60));
		app.bookingData.add(summary("ended", Calendar.getInstance(), -120, 60));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		app.selectBookingData(tomorrow, adapter);
		assertEquals(List.of("crossesMidnight", "tomorrowMorning", "tomorrowLate"), names(adapter));
		assertTrue(app.isMyBookingDataExpired()); // picking a day moves no other cache time
		app.selectBookingData(Calendar.getInstance(), adapter);
		assertEquals(List.of("endsAtMidnight", "crossesMidnight", "running"), names(adapter));
	}

	@Test
	public void bookingDataExpiresAfterThirtyMinutes() {
		vaiApplication app = (vaiApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.isBookingDataExpired()); // never loaded
		app.resetBookingDataExpiration();
		assertFalse(app.isBookingDataExpired());
		app.bookingDataTime = Calendar.getInstance();
		// 29 min 50 s ago is still fresh. The next 10 s reaches 30 minutes, which counts as
		// expired.
		app.bookingDataTime.add(Calendar.SECOND, -(29 * 60 + 50));
		assertFalse(app.isBookingDataExpired());
		app.bookingDataTime.add(Calendar.SECOND, -10);
		assertTrue(app.isBookingDataExpired());
		app.resetBookingDataExpiration();
		// Invalidating marks the data expired even right after a reset.
		app.invalidateBookingDataExpiration();
		assertTrue(app.isBookingDataExpired());
	}

	@Test
	public void bookingDataIsReadOnlyUnlessAMemberViewsTheirOwnClub() throws Exception {
		vaiApplication app = (vaiApplication) RuntimeEnvironment.getApplication();
		actOrarioCorsi corsi = Robolectric.buildActivity(actOrarioCorsi.class).create().get();
		// The method is private, so it is called by reflection.
		Method readOnly = actOrarioCorsi.class.getDeclaredMethod("mustReadOnlyBookingData");
		readOnly.setAccessible(true);
		app.setClubId("BOL");
		app.setClubIdSelected("BOL");
		// Read-only depends on isLogged and on whether clubId equals clubIdSelected.
		app.isLogged = false;
		assertEquals(true, readOnly.invoke(corsi)); // guest
		app.isLogged = true;
		assertEquals(false, readOnly.invoke(corsi)); // member at their own club
		app.setClubIdSelected("MIL");
		assertEquals(true, readOnly.invoke(corsi)); // member looking at another club
	}

	// ---- helpers ----

	/** Mario, logged in through the member tab, on the classes tab showing today + offset. */
	private static actOrarioCorsi memberOnDay(int offset) throws Exception {
		AppRun.startStub();
		MainActivity main = AppRun.launch();
		vaiApplication app = (vaiApplication) main.getApplication();
		AppRun.logIn(main, "mario.rossi@example.com", "Mario.2024");
		// The login must succeed and set the member's home club, because bookable rows need the
		// member at their own club.
		assertTrue(app.isLogged);
		assertEquals("BOL", app.getClubId());
		actOrarioCorsi corsi = (actOrarioCorsi) AppRun.tab(main, "Corsi");
		// Waits for today's first load before changing the day.
		AppRun.settle(() -> corsi.bsAdapter.getCount() > 0);
		showDay(corsi, offset);
		return corsi;
	}

	private static void showDay(actOrarioCorsi corsi, int offset) throws Exception {
		((Spinner) corsi.findViewById(R.id.spinnerDayList)).setSelection(offset);
		// Waits until the first row falls on the chosen day, counted in calendar days from today
		// by days().
		AppRun.settle(() -> corsi.bsAdapter.getCount() > 0 && days(corsi.bsAdapter.getItem(0)) == offset);
		assertShowsDay(corsi, offset);
	}

	private static void book(actOrarioCorsi corsi, String name) throws Exception {
		View button = row(corsi, name).findViewById(R.id.cmbItemBook);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Booked means a non-empty GroupBookingId with the progress dialog closed.
		AppRun.settle(() -> item(corsi, name).GroupBookingId.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(name + " booked", item(corsi, name).GroupBookingId.length() > 0);
	}

	private static void unbook(actOrarioCorsi corsi, String name) throws Exception {
		View button = row(corsi, name).findViewById(R.id.cmbItemUnBook);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		AppRun.settle(() -> item(corsi, name).GroupBookingId.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void assertBookable(View row) {
		assertEquals(View.VISIBLE, row.findViewById(R.id.cmbItemBook).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.cmbItemUnBook).getVisibility());
		assertTrue(text(row, R.id.itmNoteCorso).startsWith("Posti disponibili"));
	}

	/** Every row of the list starts on today + offset, or is still running today. */
	private static void assertShowsDay(actOrarioCorsi corsi, int offset) {
		assertTrue(corsi.bsAdapter.getCount() > 0);
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < corsi.bsAdapter.getCount(); i++) {
			soapBookingSummaryEx b = corsi.bsAdapter.getItem(i);
			// end is the start plus the duration. The clone leaves the row's own StartDateTime
			// unchanged.
			Calendar end = (Calendar) b.StartDateTime.clone();
			end.add(Calendar.MINUTE, b.DurationInMins);
			assertEquals(b.BookingName, offset, days(b));
			// A row that ended before now fails, with the class name as the message.
			assertFalse(b.BookingName, end.before(now));
		}
	}

	/** The list's row view showing the class, or null. */
	private static View row(actOrarioCorsi corsi, String name) {
		ListView list = corsi.findViewById(R.id.bookingList);
		// Only child views currently laid out are searched, so an off-screen row gives null. The
		// tall h1600dp qualifier keeps a whole day's rows on screen.
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.itmNomeCorso).equals(name))
				return list.getChildAt(i);
		return null;
	}

	private static soapBookingSummaryEx item(actOrarioCorsi corsi, String name) {
		for (int i = 0; i < corsi.bsAdapter.getCount(); i++)
			if (corsi.bsAdapter.getItem(i).BookingName.equals(name))
				return corsi.bsAdapter.getItem(i);
		// fail throws, so the return after it is never reached.
		fail("no row " + name);
		return null;
	}

	private static String message(AlertDialog dialog) {
		return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static long days(soapBookingSummaryEx b) {
		// Both dates are local dates in the system zone. A class at 00:30 tomorrow gives 1,
		// whatever the current hour.
		return ChronoUnit.DAYS.between(LocalDate.now(),
				b.StartDateTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}

	private static List<String> names(BookingListAdapter adapter) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(adapter.getItem(i).BookingName);
		return out;
	}

	private static soapBookingSummaryEx summary(String name, Calendar from, int startMins, int duration) {
		soapBookingSummaryEx b = new soapBookingSummaryEx();
		b.BookingName = name;
		// Cloned because several summaries share the same base Calendar, which add would otherwise
		// shift.
		b.StartDateTime = (Calendar) from.clone();
		b.StartDateTime.add(Calendar.MINUTE, startMins);
		b.DurationInMins = duration;
		return b;
	}

	/** Mario's booking of a class, for a change made on the service outside this app. */
	private static Bundle bookingParams(String token, String classId) {
		Bundle p = new Bundle();
		p.putString("authenticatedToken", token);
		p.putString("memberId", MARIO_UID);
		p.putString("bookId", classId);
		p.putString("clubId", "BOL");
		return p;
	}

	/** AsyncTask.execute runs tasks one after another: a marker after them means they are done. */
	private static void waitForBackgroundTasks() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// Only tasks queued before the marker are covered. Anything queued later is not waited
		// for.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		AppRun.settle(done::get);
	}
}
