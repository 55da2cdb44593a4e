/*
 * Shared start-up helpers for the Robolectric tests. startStub must run first: it starts
 * WebServiceStub and points the service URL property and the JVM's HTTP proxy properties at it.
 * launch, tab and logIn then drive MainActivity through its tabs. Each of them waits with settle,
 * which repeatedly drains the main looper while background work completes. The static stub field
 * lets test teardown stop whatever server was started.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import it.solbetra.stub.WebServiceStub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as the start does: the web-service and feed stand-in on loopback, the proxy pointed at
 * it (solbetra.ws.url), the feeds' hosts reached through it as an HTTP proxy, and the launcher
 * activity with its real tabs.
 */
public class AppRun {
	public static WebServiceStub stub;

	public static WebServiceStub startStub() throws Exception {
		stub = WebServiceStub.start(0);
		System.setProperty("solbetra.ws.url", stub.url());
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is read back from the stub's URL, so plain HTTP requests to the feeds'
		// hosts are routed to the stub.
		System.setProperty("http.proxyPort", String.valueOf(URI.create(stub.url()).getPort()));
		return stub;
	}

	/** Starts MainActivity and waits for the start-up loads (device token, clubs, saved member). */
	public static MainActivity launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		vaiApplication app = (vaiApplication) main.getApplication();
		// Start-up counts as finished once the club list is filled and no network call is busy.
		settle(() -> app.getClubsList().size() > 0 && !app.networkCallBusy);
		return main;
	}

	/** As after closing the app: its fields start over as in a new process; files and preferences stay. */
	public static void restart(vaiApplication app) throws Exception {
		vaiApplication fresh = new vaiApplication();
		for (Field field : vaiApplication.class.getDeclaredFields()) {
			// Static fields are skipped, so they keep their values across the simulated restart.
			// Each instance field takes the value it has in a freshly constructed instance before
			// onCreate runs start-up again.
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(app, field.get(fresh));
			}
		}
		app.onCreate();
	}

	/** Shows the tab and returns its activity. */
	public static Activity tab(MainActivity main, String tag) throws Exception {
		main.getTabHost().setCurrentTabByTag(tag);
		// With an always-true condition, settle still makes one pass and then the ten trailing
		// rounds, which lets the tab switch finish.
		settle(() -> true);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Logs in through the member tab's form and waits for the login to finish. */
	public static actMyVirgin logIn(MainActivity main, String email, String password) throws Exception {
		actMyVirgin member = (actMyVirgin) tab(main, "MyVirgin");
		((EditText) member.findViewById(R.id.editEMail)).setText(email);
		((EditText) member.findViewById(R.id.editPassword)).setText(password);
		member.findViewById(R.id.cmbLogin).performClick();
		// The newest dialog after the click is taken to be the login progress. Waiting for it to
		// close is what marks the login as done.
		Dialog progress = ShadowDialog.getLatestDialog();
		settle(() -> !progress.isShowing());
		return member;
	}

	/** Lets the main looper and the background tasks run until the condition holds or 20 s pass. */
	public static void settle(BooleanSupplier done) throws InterruptedException {
		// After 20 s settle returns without failing, so a condition that is still unmet surfaces
		// in the caller's own assertions.
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		// Ten more rounds (about 200 ms) let work posted after the condition became true finish,
		// such as list redraws.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
