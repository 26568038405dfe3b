/*
 * Checks how the launcher activity builds the engine's command line from the saved graphics
 * choice, the device's GLES version and its Vulkan features. The engine stub logs that line under
 * the Unity tag, and launch reads the last such entry back. A Vulkan launch not followed by
 * markBootOk is treated as failed on the next launch. That launch falls back to GLES, stores gles
 * as the choice and raises a failure flag that consumeVulkanFailed reports once.
 */
package com.welratix.gravekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLog;

import com.elteren.graveyardkeeper2.androidport.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelratixGraphicsActivityTest.VulkanFeatures.class)
public class WelratixGraphicsActivityTest {
	// The device's Vulkan features: Robolectric answers false to hasSystemFeature(name, version),
	// so this answers as the one-argument form does for the features a test sets.
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class VulkanFeatures extends ShadowApplicationPackageManager {
		@Implementation
		protected boolean hasSystemFeature(String name, int version) {
			// The version is ignored, so any asked version counts as present whenever the feature
			// is set.
			return hasSystemFeature(name);
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// 0x30002 is GLES 3.2 in reqGlEsVersion's packing, with the major in the high half and the
		// minor in the low half; it gives -force-gles32 by default.
		glesVersion(0x30002);
	}

	private void glesVersion(int version) {
		final var info = new ConfigurationInfo();
		info.reqGlEsVersion = version;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	}

	private void vulkanPresent() {
		final var packages = shadowOf(app.getPackageManager());
		// Both features are set here; clearing the level alone later is enough to make Vulkan
		// unsupported.
		packages.setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true);
		packages.setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
	}

	// Starts the app as the launcher does, from the manifest's launcher entry, and gives back the
	// command line that the engine would start with.
	private String launch(String unity) throws Exception {
		final var intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (unity != null)
			intent.putExtra("unity", unity);
		// Clearing the log makes the last Unity entry belong to this launch.
		ShadowLog.clear();
		// asSubclass makes the test fail if the manifest's launcher entry is not
		// WelratixGraphicsActivity or a subclass of it.
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
			.asSubclass(WelratixGraphicsActivity.class), intent).setup();
		final var logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg.replace("Command line: ", "");
	}

	@Test
	public void launchesWithTheSavedGlesChoice() throws Exception {
		assertEquals("Welratix", app.getString(R.string.app_name));
		WelratixGraphicsActivity.setChoice(app, "gles");
		assertEquals("-force-gles32", launch(null));
		// Arguments already in the intent come first, and the graphics flag is appended after a
		// space.
		assertEquals("-screen-fullscreen 1 -force-gles32", launch("-screen-fullscreen 1"));
	}

	@Test
	public void vulkanIsKeptAfterBootOk() throws Exception {
		vulkanPresent();
		WelratixGraphicsActivity.setChoice(app, "vulkan");
		assertEquals("-force-vulkan", launch(null));
		// Marking the boot ok after the first launch is what lets the second launch keep Vulkan.
		WelratixGraphicsActivity.markBootOk(app);
		assertEquals("-force-vulkan", launch(null));
		assertEquals("vulkan", WelratixGraphicsActivity.getChoice(app));
		assertFalse(WelratixGraphicsActivity.consumeVulkanFailed(app));
	}

	@Test
	public void vulkanFallsBackOnceAfterAPendingBootOrWhenUnsupported() throws Exception {
		vulkanPresent();
		WelratixGraphicsActivity.setChoice(app, "vulkan");
		// No markBootOk follows, so this boot stays pending and the next launch falls back.
		launch(null);
		assertEquals("-force-gles32", launch(null));
		assertEquals("gles", WelratixGraphicsActivity.getChoice(app));
		assertTrue(WelratixGraphicsActivity.consumeVulkanFailed(app));
		// The failure flag is cleared by reading it.
		assertFalse(WelratixGraphicsActivity.consumeVulkanFailed(app));

		// Clearing only the level makes Vulkan unsupported, which falls back at once without a
		// pending boot.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, false);
		WelratixGraphicsActivity.setChoice(app, "vulkan");
		assertEquals("-force-gles32", launch(null));
		assertEquals("gles", WelratixGraphicsActivity.getChoice(app));
		assertTrue(WelratixGraphicsActivity.consumeVulkanFailed(app));
	}

	@Test
	public void setChoiceStoresGlesForAnythingButVulkanAndClearsTheFailure() throws Exception {
		WelratixGraphicsActivity.setChoice(app, "vulkan");
		// No Vulkan features are set in this test, so this launch falls back and raises the
		// failure flag that setChoice must clear.
		launch(null);
		WelratixGraphicsActivity.setChoice(app, "metal");
		assertEquals("gles", WelratixGraphicsActivity.getChoice(app));
		assertFalse(WelratixGraphicsActivity.consumeVulkanFailed(app));
	}

	@Test
	public void glesArgumentFollowsTheDeviceVersion() throws Exception {
		// 0x30001 is GLES 3.1, and 0 gives the 3.0 floor.
		glesVersion(0x30001);
		assertEquals("-force-gles31", launch(null));
		glesVersion(0);
		assertEquals("-force-gles30", launch(null));
	}
}
