/*
 * Chooses the Unity graphics flag for each launch from a stored choice and falls back from a
 * Vulkan start that did not complete. updateUnityCommandLineArguments sets a pending flag whenever
 * it launches with Vulkan, and markBootOk clears it. If the flag is still set at the next launch,
 * or Vulkan support is missing, the choice is rewritten to OpenGL ES and a failure flag is set.
 * consumeVulkanFailed reports that flag once. setChoice clears it.
 */
package com.welratix.gravekeeper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerGameActivity;

// Applies the user's persisted Unity graphics backend and falls back to
// OpenGL ES once when the previous Vulkan boot did not complete.
public class WelratixGraphicsActivity extends UnityPlayerGameActivity {
	private static final String PREFS = "welratix_graphics";
	private static final String KEY_CHOICE = "api";
	private static final String KEY_ACTIVE = "active";
	private static final String KEY_PENDING = "vulkan_boot_pending";
	private static final String KEY_FAILED = "vulkan_failed";
	private static final String TAG = "WelratixGraphics";
	public static final String VULKAN = "vulkan";
	public static final String GLES = "gles";

	@Override
	protected String updateUnityCommandLineArguments(String commandLine) {
		final var prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		var choice = prefs.getString(KEY_CHOICE, GLES);
		var edit = prefs.edit();
		// A pending flag that is still true means the previous Vulkan launch never reached
		// markBootOk.
		if (VULKAN.equals(choice) && (prefs.getBoolean(KEY_PENDING, false) || !isVulkanSupported(this))) {
			Log.w(TAG, "Vulkan did not start last time or is unsupported; using OpenGL ES.");
			edit.putString(KEY_CHOICE, GLES).putBoolean(KEY_FAILED, true);
			choice = GLES;
		}
		final var argument = VULKAN.equals(choice) ? "-force-vulkan" : glesArgument();
		// commit writes synchronously, so the pending flag is stored before Unity starts, and a
		// crash during Vulkan startup leaves it set.
		edit.putBoolean(KEY_PENDING, VULKAN.equals(choice)).putString(KEY_ACTIVE, choice).commit();
		Log.i(TAG, "WELRATIX_GRAPHICS_API=" + choice + " ARG=" + argument);
		return commandLine == null || commandLine.trim().isEmpty() ? argument : commandLine + " " + argument;
	}

	private String glesArgument() {
		final var activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final ConfigurationInfo info = activityManager == null ? null : activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in the high 16 bits: 0x30002 is 3.2 and 0x30001
		// is 3.1. A missing service or missing info gives 0, which falls back to GLES 3.0.
		final var version = info == null ? 0 : info.reqGlEsVersion;
		if (version >= 0x30002)
			return "-force-gles32";
		if (version >= 0x30001)
			return "-force-gles31";
		return "-force-gles30";
	}

	public static String getChoice(Context context) {
		return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_CHOICE, GLES);
	}

	public static void setChoice(Context context, String choice) {
		// Any value other than vulkan, including null, is stored as gles.
		final var safe = VULKAN.equals(choice) ? VULKAN : GLES;
		context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_CHOICE, safe)
			.putBoolean(KEY_FAILED, false).commit();
	}

	public static void markBootOk(Context context) {
		context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_PENDING, false).commit();
	}

	public static boolean consumeVulkanFailed(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		final var failed = prefs.getBoolean(KEY_FAILED, false);
		// Clearing the flag on read reports each fallback only once.
		if (failed)
			prefs.edit().putBoolean(KEY_FAILED, false).commit();
		return failed;
	}

	public static boolean isVulkanSupported(Context context) {
		final PackageManager packages = context.getPackageManager();
		// 0x400003 is the Vulkan packed version 1.0.3: major from bit 22, minor from bit 12, patch
		// below.
		return packages.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, 0)
			&& packages.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x400003);
	}
}
