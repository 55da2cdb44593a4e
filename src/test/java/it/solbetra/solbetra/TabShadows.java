/*
 * Robolectric shadows for the tab classes that have no methods of their own, so only the
 * view-group and activity behaviour of their base shadows remains. Tabs reuses Group, and Sandbox
 * covers SDK 34 and later.
 */
package it.solbetra.solbetra;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that replace Robolectric's own ones for the tab classes, so that the real framework
 * starts each tab's activity (listed in robolectric.properties).
 */
public class TabShadows {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every intent is answered as not being a sandbox activity intent, whatever the
			// context.
			return false;
		}
	}
}
