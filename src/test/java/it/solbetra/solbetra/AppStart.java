package it.solbetra.solbetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import it.solbetra.stub.WebServiceStub;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): runs the launcher activity of the manifest in Robolectric, the Android host
 * here, against the web-service stand-in; prints the window title and the tabs and writes a PNG of
 * the screen to target/start.png. -Dtab=TAG shows another tab before the picture.
 * Not a test (its name does not end in Test): run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebServiceStub stub = WebServiceStub.start(0);
		System.setProperty("solbetra.ws.url", stub.url());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("it.solbetra.solbetra");
		String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		MainActivity main = (MainActivity) Robolectric.buildActivity(
				Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		vaiApplication app = (vaiApplication) main.getApplication();
		settle(() -> app.getClubsList().size() > 0 && !app.networkCallBusy);
		String tab = System.getProperty("tab");
		if (tab != null && !tab.isEmpty()) {
			main.getTabHost().setCurrentTabByTag(tab);
			settle(() -> !app.networkCallBusy);
		}
		System.out.println("Title: " + main.getTitle());
		StringBuilder tags = new StringBuilder();
		for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(main.getTabHost(), "mTabSpecs")) {
			tags.append(tags.length() > 0 ? ", " : "").append(spec.getTag());
		}
		System.out.println("Tabs: " + tags + "; current: " + main.getTabHost().getCurrentTabTag()
				+ " (" + main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName() + ")");
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
		stub.stop();
	}

	/** Lets the main looper and the background tasks run until the condition holds or 20 s pass. */
	static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
