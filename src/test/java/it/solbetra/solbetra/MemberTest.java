/*
 * Robolectric tests of the member side of the app: start-up authentication and club caching,
 * saved-login restore, login and its errors, weight update, logout, outside links, token validity
 * and club cache expiry. Each test starts the stub web service through AppRun before anything is
 * launched and stops it afterwards. State placed on the shared application object before
 * AppRun.launch, such as saved credentials or a cached club list, is what the launched
 * MainActivity starts from. The helpers read label text and format dates as dd/MM/yyyy, so
 * expectations counted in days from today compare equal to what the screen shows.
 */
package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.clubsList;
import it.solbetra.solbetra.webservices.soapClubSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	/**
	 * The application instance the activities share; tests set its fields before launch and read
	 * them afterwards instead of going through the UI.
	 */
	private vaiApplication app;

	@Before
	public void startStub() throws Exception {
		// The stub must be up before any launch, because start-up authenticates against it and
		// fetches the clubs.
		AppRun.startStub();
		app = (vaiApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStub() {
		// AppRun.stub is static, so each test stops it here and the next test starts a fresh one
		// in startStub.
		AppRun.stub.stop();
	}

	@Test
	public void startUpAuthenticatesCachesTheClubsAndSelectsTheFirst() throws Exception {
		MainActivity main = AppRun.launch();
		assertTrue(app.isAuthTokenValid());
		// The club list is read back from its file, so the check covers what a later start would
		// find as well as the in-memory list; the first cached ClubId must be both the selection
		// and the title suffix.
		List<soapClubSummary> cached = clubsList.loadFromFile(app).getItems();
		assertEquals(3, cached.size());
		assertEquals(app.getClubsList().get(0).ClubId, cached.get(0).ClubId);
		assertEquals(cached.get(0).ClubId, app.getClubIdSelected());
		assertEquals("SolbeTra - " + cached.get(0).Name, main.getTitle().toString());
		// Nothing was saved before this launch, so start-up must not log anyone in.
		assertFalse(app.isLogged);
	}

	@Test
	public void startUpLogsTheSavedMemberInAgain() throws Exception {
		// Credentials and the logged flag are saved through saveLastUserAuth before launch, so
		// start-up has to log the member in again with no form involved.
		app.setEmail("giulia.bianchi@example.com");
		app.setPassword("Giulia.2024");
		app.setMemberUid("8d4e7b10-6a2f-4c55-b1d3-100871000002");
		app.setClubId("MIL");
		app.setMemberNumber("100871");
		app.isLogged = true;
		app.saveLastUserAuth(app);

		MainActivity main = AppRun.launch();
		assertTrue(app.isLogged);
		actMyVirgin member = (actMyVirgin) AppRun.tab(main, "MyVirgin");
		assertEquals("Giulia Bianchi", text(member, R.id.lblNomeCognome));
		// Dates are compared as dd/MM/yyyy strings, so the time of day cannot make the check fail;
		// day(92) is today plus 92 days.
		assertEquals(day(92), date(app.getScadenzaAbbonamento()));
		// The member photo is stored in the app's files under the member number plus ".jpg".
		assertTrue(app.getFileStreamPath("100871.jpg").length() > 0);
	}

	@Test
	public void loginFromTheMemberTabReauthenticatesAndShowsTheMember() throws Exception {
		MainActivity main = AppRun.launch();
		// The token from the first start is kept so the test can prove that login fetched a
		// different one.
		String refused = app.getAuthToken();
		AppRun.stub.stop(); // a restarted service knows no token
		AppRun.startStub();

		// Login must authenticate again because the old token is refused, and then fill every
		// label checked below.
		actMyVirgin member = AppRun.logIn(main, "mario.rossi@example.com", "Mario.2024");
		assertTrue(app.isLogged);
		assertNotEquals(refused, app.getAuthToken());
		assertTrue(app.isAuthTokenValid());
		assertEquals(View.GONE, member.findViewById(R.id.layoutLoginId).getVisibility());
		assertEquals(View.VISIBLE, member.findViewById(R.id.layoutMyVirginId).getVisibility());
		assertEquals("Mario Rossi", text(member, R.id.lblNomeCognome));
		assertEquals("mario.rossi@example.com", text(member, R.id.lblemail));
		// The club label text starts with a space, which the comparison has to match.
		assertEquals(" Bologna Casalecchio", text(member, R.id.lblNomeCLub));
		assertEquals(day(45), text(member, R.id.lblScadenzaCertificato));
		assertEquals(day(200), text(member, R.id.lblScadenzaAbbonamento));
		assertEquals("78", text(member, R.id.editPeso));
		assertTrue(app.getFileStreamPath("100234.jpg").length() > 0);
		assertEquals(View.VISIBLE, member.findViewById(R.id.txtAvvisoImmagine).getVisibility());
		assertEquals("MyVirgin - Mario Rossi", main.getTitle().toString());
		// the header takes the logout icon's proportions (150x96), fractions included
		assertEquals((int) (member.findViewById(R.id.titolo_corsi).getWidth() * (150f / 96)),
				member.findViewById(R.id.logout_corsi).getLayoutParams().width);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndEmptyFieldsTheToast() throws Exception {
		MainActivity main = AppRun.launch();
		actMyVirgin member = AppRun.logIn(main, "mario.rossi@example.com", "sbagliata");
		assertFalse(app.isLogged);
		// A wrong password is reported in an alert dialog whose message is the str_err_password
		// resource, and the login form stays visible.
		assertEquals(app.getString(R.string.str_err_password), dialogMessage());
		assertEquals(View.VISIBLE, member.findViewById(R.id.layoutLoginId).getVisibility());

		((EditText) member.findViewById(R.id.editPassword)).setText("");
		// The latest dialog is recorded so that an unchanged reference afterwards proves the click
		// opened no new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		member.findViewById(R.id.cmbLogin).performClick();
		assertEquals("Inserire un indirizzo E-mail e una password.", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog()); // no login started
	}

	@Test
	public void weightIsStoredByTheServiceAndANonNumberAsksToRetry() throws Exception {
		MainActivity main = AppRun.launch();
		actMyVirgin member = AppRun.logIn(main, "mario.rossi@example.com", "Mario.2024");
		((EditText) member.findViewById(R.id.editPeso)).setText("81");
		member.findViewById(R.id.cmbPeso).performClick();
		int shown = ShadowToast.shownToastCount(); // the task's answer comes after these
		// The toast count taken just before makes the wait end only on a toast that appears after
		// the click.
		AppRun.settle(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("Dati Aggiornati", ShadowToast.getTextOfLatestToast());
		// The weight is read back from the service with a new proxy and the current token, proving
		// it reached the service and not only the screen.
		Bundle p = new Bundle();
		p.putString("authenticatedToken", app.getAuthToken());
		p.putString("email", "mario.rossi@example.com");
		assertEquals(81, new VAIWebServicesProxy().GetMyWeight(p).result);

		((EditText) member.findViewById(R.id.editPeso)).setText("ottanta");
		member.findViewById(R.id.cmbPeso).performClick();
		// A non-numeric weight produces the retry toast and leaves the app's stored weight at the
		// earlier 81.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Non riesco ad aggiornare il peso"));
		assertEquals(81, (int) app.getPeso());
	}

	@Test
	public void logoutShowsTheLoginFormAndClearsTheStoredMember() throws Exception {
		MainActivity main = AppRun.launch();
		actMyVirgin member = AppRun.logIn(main, "mario.rossi@example.com", "Mario.2024");
		member.findViewById(R.id.logout_corsi).performClick();
		assertEquals(View.VISIBLE, member.findViewById(R.id.layoutLoginId).getVisibility());
		assertEquals(View.GONE, member.findViewById(R.id.layoutMyVirginId).getVisibility());
		assertEquals(View.GONE, member.findViewById(R.id.logout_corsi).getVisibility());
		// The defaults passed here (true, null) would make the checks fail if the keys were
		// missing, so logout must have written isLogged false and empty strings for email and psw.
		SharedPreferences saved = app.getSharedPreferences(MeUtility.lastAuthFileName, 0);
		assertFalse(saved.getBoolean("isLogged", true));
		assertEquals("", saved.getString("email", null));
		assertEquals("", saved.getString("psw", null));
		// With the stored member cleared, loading the last login reports false.
		assertFalse(app.loadLastUserAuth(app));
		assertEquals("MyVirgin", main.getTitle().toString());
	}

	@Test
	public void howToPageAndWebLinksStartTheirIntents() throws Exception {
		MainActivity main = AppRun.launch();
		actMyVirgin member = (actMyVirgin) AppRun.tab(main, "MyVirgin");
		member.findViewById(R.id.layComeFunziona).performClick();
		// getNextStartedActivity removes intents from a queue, so each assertBrowser call below
		// takes the next one in click order.
		Intent howTo = shadowOf(app).getNextStartedActivity();
		assertEquals(ActComeFunziona.class.getName(), howTo.getComponent().getClassName());
		// The how-to page is built from the captured intent, since Robolectric records the start
		// but does not run it.
		ActComeFunziona page = Robolectric.buildActivity(ActComeFunziona.class, howTo).setup().get();
		page.findViewById(R.id.comefunzionaMoreInfo).performClick();
		assertBrowser("http://www.club.example/user/my-club");
		page.findViewById(R.id.comefunzionaAttiva).performClick();
		assertBrowser("http://www.club.example/user/attiva-password");

		member.findViewById(R.id.lostPassword).performClick();
		assertBrowser("http://www.club.example/user/recupero-password");
		member.findViewById(R.id.txtAvvisoImmagine).performClick();
		assertBrowser("http://www.club.example/user/login");
	}

	@Test
	public void tokenIsValidWhenShapedAsAGuidFor110Minutes() {
		// No token has been set in this test yet, so it is invalid.
		assertFalse(app.isAuthTokenValid());
		// A random UUID string has GUID shape, and setting it also stamps authTokenExpire.
		app.setAuthToken(UUID.randomUUID().toString());
		assertTrue(app.isAuthTokenValid());
		// Expiry must fall after now+109 and before now+111 minutes, which brackets 110 minutes
		// from the setAuthToken call.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 109);
		assertTrue(app.authTokenExpire.after(soon));
		soon.add(Calendar.MINUTE, 2);
		assertTrue(app.authTokenExpire.before(soon));

		// Moving the expiry one second into the past makes even a GUID-shaped token invalid.
		app.authTokenExpire = Calendar.getInstance();
		app.authTokenExpire.add(Calendar.SECOND, -1);
		assertFalse(app.isAuthTokenValid());
		// Replacing the dashes with '0' keeps the length but breaks the GUID shape; setAuthToken
		// stamps a fresh expiry as at the first call, so only the shape makes this token invalid.
		app.setAuthToken(UUID.randomUUID().toString().replace('-', '0'));
		assertFalse(app.isAuthTokenValid());
	}

	@Test
	public void cachedClubListServesStartUpFor48HoursThenIsReloaded() throws Exception {
		// A single club, set against the three the stub returns, shows whether start-up used the
		// cache or the service.
		soapClubSummary only = new soapClubSummary();
		only.ClubId = "ROM";
		only.Name = "Roma Eur";
		List<soapClubSummary> one = new ArrayList<soapClubSummary>();
		one.add(only);
		clubsList cache = new clubsList();
		// setItems with the application stamps clubListCacheExp; the check only requires it to lie
		// beyond 47 hours.
		cache.setItems(one, app);
		Calendar in47h = Calendar.getInstance();
		in47h.add(Calendar.HOUR, 47);
		assertTrue(cache.clubListCacheExp.after(in47h));

		MainActivity main = AppRun.launch();
		// Authentication is asynchronous, so the test waits for a valid token before reading the
		// club list.
		AppRun.settle(() -> app.isAuthTokenValid());
		assertTrue(app.isAuthTokenValid());
		assertEquals(1, app.getClubsList().size()); // from the cache, not the service
		assertFalse(app.isClubListExpired());

		// The expiry is moved a minute into the past and saved, so the file holds an expired list.
		app._clubList.clubListCacheExp = Calendar.getInstance();
		app._clubList.clubListCacheExp.add(Calendar.MINUTE, -1);
		assertTrue(app.isClubListExpired());
		app._clubList.saveToFile(app);
		app._clubList = new clubsList(); // as a new start finds it
		AppRun.tab(main, "Corsi"); // a tab change with no clubs loads them again
		// The wait also requires networkCallBusy to be false, so the reload has finished before
		// the file is read.
		AppRun.settle(() -> app.getClubsList().size() == 3 && !app.networkCallBusy);
		// After the reload the file holds the service's three clubs with a fresh expiry.
		assertEquals(3, clubsList.loadFromFile(app).getItems().size());
		assertFalse(app.isClubListExpired());
	}

	/**
	 * Takes the next started intent and checks that it is an ACTION_VIEW with exactly the given
	 * data string.
	 */
	private void assertBrowser(String url) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(url, started.getDataString());
	}

	/**
	 * Reads the message of the most recent alert dialog through the framework's
	 * android.R.id.message view.
	 */
	private static String dialogMessage() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText()
				.toString();
	}

	private static String text(actMyVirgin member, int id) {
		return ((TextView) member.findViewById(id)).getText().toString();
	}

	/**
	 * Today plus fromToday days, in the same format the member labels use.
	 */
	private static String day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, fromToday);
		return date(c.getTime());
	}

	/**
	 * dd/MM/yyyy with the default locale; only digits and slashes are produced, so the locale does
	 * not change the result.
	 */
	private static String date(java.util.Date d) {
		return new SimpleDateFormat("dd/MM/yyyy").format(d);
	}
}
