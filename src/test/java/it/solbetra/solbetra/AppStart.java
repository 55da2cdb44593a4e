/*
 * A runnable start of the app under Robolectric rather than a check. It starts the stub, looks up
 * the launcher activity the manifest declares, builds it and waits for the start-up loads.
 * Optionally it switches to the tab named by the tab property. It then prints the title and the
 * tab tags and renders the window's decor view into a PNG file.
 */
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
import org.robolectric.RuntimeEnvironment;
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
		WebServiceStub stub = AppRun.startStub();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("it.solbetra.solbetra");
		// The launcher is the first activity matching MAIN and LAUNCHER in this package. The cast
		// that follows requires it to be MainActivity.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		MainActivity main = (MainActivity) Robolectric.buildActivity(
				Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		vaiApplication app = (vaiApplication) main.getApplication();
		AppRun.settle(() -> app.getClubsList().size() > 0 && !app.networkCallBusy);
		String tab = System.getProperty("tab");
		if (tab != null && !tab.isEmpty()) {
			main.getTabHost().setCurrentTabByTag(tab);
			// After a tab switch it only waits for the app's network call to finish, not for any
			// data condition.
			AppRun.settle(() -> !app.networkCallBusy);
		}
		System.out.println("Title: " + main.getTitle());
		StringBuilder tags = new StringBuilder();
		// TabHost keeps its specs in the private field mTabSpecs, read by reflection. The tags are
		// joined with ", ".
		for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(main.getTabHost(), "mTabSpecs")) {
			tags.append(tags.length() > 0 ? ", " : "").append(spec.getTag());
		}
		System.out.println("Tabs: " + tags + "; current: " + main.getTabHost().getCurrentTabTag()
				+ " (" + main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName() + ")");
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. Drawing real pixels relies on the
		// NATIVE graphics mode set on the class.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
		// Reached only if everything before it succeeds. After an exception the stub keeps
		// running.
		stub.stop();
	}
}
