/*
 * Exercises club choice, club details, the map tab and opening-hours grouping against
 * WebServiceStub. Most tests launch the app with AppRun, then drive menus, list clicks and tab
 * switches through Robolectric shadows. Activities the app starts are recorded, not launched, so
 * startNext and startedDetailsClubId read the last recorded intent, check its target, and build
 * that activity when needed. GPS fixes are simulated through the shadow LocationManager after
 * advancing the main looper's clock. The timetable test uses TimeTable alone, with no app or stub.
 */
package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import it.solbetra.solbetra.maps.ClubsOverlays;
import it.solbetra.solbetra.maps.PositionOverlay;
import it.solbetra.solbetra.util.TimeTable;
import it.solbetra.solbetra.webservices.soapTimeTableEntry;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClubsTest {
	private MainActivity main;
	private vaiApplication app;

	private void launch() throws Exception {
		AppRun.startStub();
		main = AppRun.launch();
		app = (vaiApplication) main.getApplication();
	}

	@After
	public void stop() {
		// main is set only by launch, so tests that never launch, such as the timetable one, have
		// no stub to stop.
		if (main != null)
			AppRun.stub.stop();
	}

	@Test
	public void changeClubFromMenuCancelsOrSelectsSavesAndRetitles() throws Exception {
		launch();
		// The window title follows the selected club.
		assertEquals("SolbeTra - Bologna Casalecchio", main.getTitle().toString());
		ActChangeClub picker = openPickerFromMenu();
		ListView list = picker.findViewById(R.id.clubList);
		assertEquals(Arrays.asList("Bologna Casalecchio", "Milano Bicocca", "Roma Eur"), rowTexts(list, R.id.itmNomeClub));
		picker.findViewById(R.id.cmbAnnulla).performClick();
		assertTrue(picker.isFinishing());
		// Cancel finishes the picker and leaves the selection unchanged.
		assertEquals("BOL", app.getClubIdSelected());

		picker = openPickerFromMenu();
		list = picker.findViewById(R.id.clubList);
		// Item 1 is the second club. Choosing it stores the id in preferences under clubIdSelected
		// and retitles the window.
		shadowOf(list).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals("MIL", app.getClubIdSelected());
		assertEquals("MIL", app.getSharedPreferences(MeUtility.lastAuthFileName, 0).getString("clubIdSelected", ""));
		assertEquals("SolbeTra - Milano Bicocca", main.getTitle().toString());
	}

	@Test
	public void clubNameOnClassesTabOpensThePickerAndTheTabReloadsForTheNewClub() throws Exception {
		launch();
		actOrarioCorsi classes = (actOrarioCorsi) AppRun.tab(main, "Corsi");
		// Waits for the tab's first load, which makes the booking data fresh.
		AppRun.settle(() -> !app.isBookingDataExpired());
		TextView clubName = classes.findViewById(R.id.textNomeClub);
		assertEquals("Bologna Casalecchio", clubName.getText().toString());
		clubName.performClick();
		ActChangeClub picker = startNext(ActChangeClub.class);
		ListView list = picker.findViewById(R.id.clubList);
		AppRun.settle(() -> list.getChildCount() == 3);
		shadowOf(list).performItemClick(2);
		assertEquals("ROM", app.getClubIdSelected());
		// Choosing another club marks the booking data expired, so the tab reloads.
		assertTrue(app.isBookingDataExpired());

		// Pausing and resuming the tab's activity replays the return from the picker, which
		// triggers the reload for the new club.
		main.getLocalActivityManager().dispatchPause(false); // back to the tab
		main.getLocalActivityManager().dispatchResume();
		AppRun.settle(() -> !app.isBookingDataExpired());
		assertEquals("Roma Eur", clubName.getText().toString());
	}

	@Test
	public void clubDetailsShowServicesAndHoursAndStartDialMailAndRoute() throws Exception {
		launch();
		actClubDetails details = Robolectric.buildActivity(actClubDetails.class,
				new Intent(main, actClubDetails.class).putExtra("ClubId", "BOL")).setup().get();
		// The details are loaded asynchronously. The services container becomes visible once they
		// arrive.
		AppRun.settle(() -> details.findViewById(R.id.serviziContainer).getVisibility() == View.VISIBLE);
		assertEquals("Bologna Casalecchio", text(details, R.id.clubDetailsNome));
		assertEquals("Virgin Active Via Porrettana 120 40033 Casalecchio di Reno (BO)", text(details, R.id.clubDetailsIndirizzo));
		List<Integer> icons = new ArrayList<>();
		for (int row : new int[] { R.id.LinearServizi1, R.id.LinearServizi2 }) {
			LinearLayout slots = details.findViewById(row);
			for (int i = 0; i < slots.getChildCount(); i++)
				icons.add(shadowOf(((ImageView) slots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		assertEquals(Arrays.asList(R.drawable.fitness, R.drawable.piscina_corsi, R.drawable.day_spa, R.drawable.area_relax,
				R.drawable.personal_trainer, R.drawable.caffe, R.drawable.parcheggio, R.drawable.spazio_bimbi,
				R.drawable.area_esterna, R.drawable.servizi_vuota), icons);
		assertEquals(Arrays.asList("Lun - Mar - Mer - Gio - Ven: 07:00 - 24:00", "Sabato: 09:00 - 20:00",
				"Domenica: 09:00 - 14:00"), hourLines(details, R.id.timeTableClub));
		assertEquals(Arrays.asList("Lun - Mar - Mer - Gio - Ven: 07:00 - 13:00 e 16:00 - 22:00", "Sabato: 09:00 - 13:00"),
				hourLines(details, R.id.timeTableV));
		assertEquals(Arrays.asList("Mar - Mer - Gio - Ven - Sab: 10:00 - 20:00"), hourLines(details, R.id.timeTableBeauty));

		details.findViewById(R.id.clubDetailsTelefono).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:800 123 401", dial.getData().toString());
		details.findViewById(R.id.clubDetailsMail).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("bologna@club.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		details.findViewById(R.id.clubDetailsMap).performClick();
		// The route intent is started only after a fix arrives. Its start point is the fix and its
		// end point is the club's position.
		fix(details, 44.4949, 11.3426);
		Intent route = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("http://maps.google.com/maps?saddr=44.4949,11.3426&daddr=44.4761,11.2758&layer=c&z=18",
				route.getData().toString());
	}

	@Test
	public void mapTabMarksClubsOpensThemFromBalloonAndListAndShowsPosition() throws Exception {
		launch();
		actMap map = (actMap) AppRun.tab(main, "Maps");
		assertEquals("Trovati 3 Club", text(map, R.id.numeroClub));
		MapView mapView = map.findViewById(R.id.mapview);
		ClubsOverlays clubs = overlay(mapView, ClubsOverlays.class);
		assertEquals(3, clubs.size());
		View compass = mapView.getChildAt(0);
		assertEquals("positionManager", compass.getTag());
		// The controller's centre object is captured so the click below can be shown to leave it
		// untouched.
		Object center = ReflectionHelpers.getField(mapView.getController(), "center");
		compass.performClick(); // no fix yet: nothing to centre on
		assertSame(center, ReflectionHelpers.getField(mapView.getController(), "center"));

		// GeoPoint takes microdegrees: 45517950 is 45.51795°.
		assertTrue(clubs.onTap(new GeoPoint(45517950, 9213150), mapView)); // near Milano Bicocca
		assertSame(compass, mapView.getChildAt(0));
		View balloon = map.findViewById(R.id.map_Balloon_Name);
		// The balloon is added inside the map view, and it leaves the compass as child 0.
		assertSame(mapView, ((View) balloon.getParent()).getParent());
		assertEquals("Milano Bicocca", text(map, R.id.map_Balloon_Name));
		assertEquals("Viale Sarca 200\n20126 Milano (MI)", text(map, R.id.map_Balloon_Indirizzo));
		map.findViewById(R.id.map_Ballon_click).performClick();
		assertEquals("MIL", startedDetailsClubId());

		map.findViewById(R.id.elencoClub).performClick();
		ListView list = map.findViewById(R.id.listaClub);
		AppRun.settle(() -> list.getChildCount() == 3);
		// Switching to the list hides the map view.
		assertEquals(View.GONE, mapView.getVisibility());
		assertEquals(Arrays.asList("Bologna Casalecchio", "Milano Bicocca", "Roma Eur"), rowTexts(list, R.id.nomeClubLista));
		list.getChildAt(2).findViewById(R.id.nomeClubLista).performClick();
		assertEquals("ROM", startedDetailsClubId());

		fix(map, 44.4949, 11.3426);
		GeoPoint me = overlay(mapView, PositionOverlay.class).getItem(0).getPoint();
		// 44.4949° becomes 44494900 in microdegrees.
		assertEquals(44494900, me.getLatitudeE6());
		assertEquals(11342600, me.getLongitudeE6());
	}

	@Test
	public void mapTabListensOnlyWhileShownWithOneCompassOneMarkerAndOneMessage() throws Exception {
		launch();
		actMap map = (actMap) AppRun.tab(main, "Maps");
		MapView mapView = map.findViewById(R.id.mapview);
		ShadowLocationManager locations = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.0, 9.0));
		for (int i = 0; i < 2; i++) {
			AppRun.tab(main, "Corsi");
			// The location listener is removed each time the tab is hidden.
			assertEquals(0, locations.getLocationUpdateListeners().size());
			AppRun.tab(main, "Maps");
		}
		assertEquals(1, locations.getLocationUpdateListeners().size());
		// After two round trips there is still only one listener, one child view (the compass) and
		// one position overlay.
		assertEquals(1, mapView.getChildCount());
		assertEquals(1, Collections.frequency(mapView.getOverlays(), overlay(mapView, PositionOverlay.class)));
		int shown = ShadowDialog.getShownDialogs().size();
		fix(map, 44.4949, 11.3426);
		fix(map, 44.5, 11.35);
		// Two fixes add only one dialog.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void timeTableGroupsEqualHoursSundayLastAndLeavesClosedDaysOut() {
		String closed = "anyType{}";
		// Day 0 behaves as Sunday here. Days 0, 2 and 6 share 07:00 to 22:00 and are grouped with
		// Sunday last, as "Mar - Sab - Dom". Days 3 and 5 differ in their second slot, so each
		// stands alone under its full name, with the two slots joined by " e ". Days 1 and 4 are
		// closed and left out.
		List<soapTimeTableEntry> week = Arrays.asList(
				day(0, "07:00", "22:00", closed, closed), day(1, closed, closed, closed, closed),
				day(2, "07:00", "22:00", closed, closed), day(3, "07:00", "13:00", "16:00", "22:00"),
				day(4, closed, closed, closed, closed), day(5, "07:00", "13:00", "17:00", "22:00"),
				day(6, "07:00", "22:00", closed, closed));
		assertEquals(Arrays.asList("Mar - Sab - Dom: 07:00 - 22:00", "Mercoledì: 07:00 - 13:00 e 16:00 - 22:00",
				"Venerdì: 07:00 - 13:00 e 17:00 - 22:00"), new TimeTable(week).getStringOpenTimes());

		List<soapTimeTableEntry> shut = new ArrayList<>();
		for (int d = 0; d < 7; d++)
			shut.add(day(d, closed, closed, closed, closed));
		// A week with every day closed gives no lines.
		assertTrue(new TimeTable(shut).getStringOpenTimes().isEmpty());
	}

	private ActChangeClub openPickerFromMenu() throws Exception {
		RoboMenu menu = new RoboMenu(main);
		// The menu is built and the item selected directly, without a UI menu.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.optmenuChangeClub));
		ActChangeClub picker = startNext(ActChangeClub.class);
		ListView list = picker.findViewById(R.id.clubList);
		// The picker's list fills asynchronously. It is ready once all three clubs are laid out.
		AppRun.settle(() -> list.getChildCount() == 3);
		return picker;
	}

	/** Starts the activity the app asked for last, checking its class. */
	private <T extends Activity> T startNext(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The recorded intent is used to build the activity, so it receives the same extras the
		// app sent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private String startedDetailsClubId() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(actClubDetails.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("ClubId");
	}

	/** A GPS fix two seconds after the last one, past the map's one-second update interval. */
	private void fix(Activity activity, double lat, double lon) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The shadow LocationManager hands the fix to the listeners registered with it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
		AppRun.settle(() -> true);
	}

	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// The fix is stamped with the current wall and elapsed clocks.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static <T extends Overlay> T overlay(MapView mapView, Class<T> type) {
		for (Overlay o : mapView.getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		// Returns the first overlay of the type, and fails the test when there is none.
		throw new AssertionError("no " + type.getSimpleName() + " on the map");
	}

	private static List<String> rowTexts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	/** The opening-hours lines of a timetable block (its first child is the label). */
	private static List<String> hourLines(Activity activity, int block) {
		LinearLayout layout = activity.findViewById(block);
		assertEquals(View.VISIBLE, layout.getVisibility());
		List<String> lines = new ArrayList<>();
		for (int i = 1; i < layout.getChildCount(); i++)
			lines.add(((TextView) layout.getChildAt(i)).getText().toString());
		return lines;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static soapTimeTableEntry day(int dayOfWeek, String open1, String close1, String open2, String close2) {
		soapTimeTableEntry e = new soapTimeTableEntry();
		e.DayOfWeek = dayOfWeek;
		e.OpeningTime1 = open1;
		e.ClosingTime1 = close1;
		e.OpeningTime2 = open2;
		e.ClosingTime2 = close2;
		return e;
	}
}
