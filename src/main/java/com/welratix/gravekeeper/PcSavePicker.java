/*
 * Lets the user pick a PC save as two documents, a .dat and its .info partner with the same base
 * name, and copies them into a checked staging directory. open validates the path through
 * checkedStaging, then on the UI thread adds a headless Picker fragment that holds the path. The
 * fragment starts a multi-select picker once and hands the returned clip data to a background
 * thread running copyPair. copyPair reads names through name and copies each file through copy
 * with its own size limit. finish publishes ok, cancel or error by writing status.tmp and renaming
 * it to status.
 */
package com.welratix.gravekeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Uses Android's Storage Access Framework from the given activity and
// stores only a matching .dat/.info pair in the app's cache.
public final class PcSavePicker {
	private static final String TAG = "WelratixPcSavePicker";
	/**
	 * Key for the staging path in the fragment's arguments bundle.
	 */
	private static final String STAGING = "staging";

	private PcSavePicker() {}

	public static void open(Activity activity, String staging) {
		if (activity == null)
			throw new IllegalStateException("No Android activity");
		// Runs on the calling thread, so an invalid path throws to the caller and writes no
		// status.
		var folder = checkedStaging(activity, staging);
		activity.runOnUiThread(() -> {
			var manager = activity.getFragmentManager();
			// commit would throw once state is saved. These cases, or a picker already attached
			// under TAG, report error instead.
			if (activity.isFinishing()
				|| manager.isStateSaved()
				|| manager.findFragmentByTag(TAG) != null) {
				finish(folder, "error");
				return;
			}
			var picker = new Picker();
			var arguments = new Bundle();
			arguments.putString(STAGING, folder.getAbsolutePath());
			picker.setArguments(arguments);
			try {
				manager.beginTransaction().add(picker, TAG).commit();
			} catch (RuntimeException exception) {
				finish(folder, "error");
			}
		});
	}

	/**
	 * Accepts only an existing directory named by 32 lowercase hex characters directly under
	 * welratix-pc-import in the internal or external cache. Paths are compared in canonical form
	 * so .. or links cannot redirect it. An IOException becomes an IllegalArgumentException.
	 */
	private static File checkedStaging(Activity activity, String staging) {
		try {
			File canonical = new File(staging).getCanonicalFile();
			if (!canonical.isDirectory()
				|| !canonical.getName().matches("[a-f0-9]{32}"))
				throw new IllegalArgumentException("Invalid cache directory");
			File parent = canonical.getParentFile();
			File cacheRoot = new File(activity.getCacheDir(), "welratix-pc-import").getCanonicalFile();
			File externalCache = activity.getExternalCacheDir();
			if (!cacheRoot.equals(parent)
				&& (externalCache == null
				|| !new File(externalCache, "welratix-pc-import").getCanonicalFile().equals(parent)))
				throw new IllegalArgumentException("Import directory must be app cache");
			return canonical;
		} catch (IOException exception) {
			throw new IllegalArgumentException("Could not resolve app cache", exception);
		}
	}

	/**
	 * Headless fragment that the framework can recreate through its no-argument constructor. For
	 * that reason the staging path lives only in its arguments.
	 */
	public static final class Picker extends Fragment {
		/**
		 * Matched in onActivityResult so that results for other requests are ignored.
		 */
		private static final int REQUEST = 2936;

		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			// A restored fragment already launched the picker and only waits for its result.
			if (state != null)
				return;
			var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// copyPair demands exactly two items, so choosing one file or three ends in error.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			try {
				startActivityForResult(intent, REQUEST);
			} catch (RuntimeException exception) {
				// No picker could start, so no result will come. Report error and remove the
				// fragment.
				finish(staging(), "error");
				detach();
			}
		}

		@Override
		public void onActivityResult(int request, int result, Intent data) {
			super.onActivityResult(request, result, data);
			if (request != REQUEST)
				return;
			File staging = staging();
			if (result == Activity.RESULT_OK && data != null) {
				// Fetched before detach, because after removal getActivity returns null.
				ContentResolver resolver = getActivity().getContentResolver();
				ClipData pair = data.getClipData();
				new Thread(() -> copyPair(resolver, pair, staging), "GK2 PC save copy").start();
			} else
				finish(staging, "cancel");
			// The fragment is removed in both branches. The copy thread does not depend on it.
			detach();
		}

		private File staging() {
			return new File(getArguments().getString(STAGING));
		}

		private void detach() {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	/**
	 * Accepts the two documents in either order, validates that they pair up, and copies them to
	 * import.dat and import.info.
	 */
	private static void copyPair(ContentResolver resolver,
		ClipData pair, File staging) {
		try {
			if (pair == null || pair.getItemCount() != 2)
				throw new IOException("Expected two documents");
			Uri first = pair.getItemAt(0).getUri();
			Uri second = pair.getItemAt(1).getUri();
			String firstName = name(resolver, first).toLowerCase(Locale.ROOT);
			String secondName = name(resolver, second).toLowerCase(Locale.ROOT);
			// When the .info file comes first, both the URIs and the names are swapped so that
			// first is always the .dat candidate. Example: save1.info and Save1.DAT become
			// save1.dat and save1.info.
			if (firstName.endsWith(".info")) {
				Uri temporary = first;
				first = second;
				second = temporary;
				String temporaryName = firstName;
				firstName = secondName;
				secondName = temporaryName;
			}
			// The endsWith checks short-circuit first, so both substrings are in range. save1.dat
			// minus 4 characters and save1.info minus 5 characters both give save1, which matches.
			// save1.dat with save2.info fails.
			if (!firstName.endsWith(".dat")
				|| !secondName.endsWith(".info")
				|| !firstName.substring(0, firstName.length() - 4)
					.equals(secondName.substring(0, secondName.length() - 5)))
				throw new IOException("Expected matching save filenames");
			// The .dat may be up to 64 MiB and the .info up to 64 KiB. If the .info copy fails,
			// the copied import.dat stays and the status is error.
			copy(resolver, first, new File(staging, "import.dat"), 64L * 1024 * 1024);
			copy(resolver, second, new File(staging, "import.info"), 64L * 1024);
			finish(staging, "ok");
		} catch (IOException | RuntimeException exception) {
			Log.w(TAG, "Save pair rejected: " + exception.getClass().getSimpleName());
			finish(staging, "error");
		} catch (Error error) {
			// An Error still publishes error before it propagates.
			finish(staging, "error");
			throw error;
		}
	}

	/**
	 * Returns the provider's display name. It rejects a non-content URI, a missing row, a null
	 * name, or a name longer than 255 characters.
	 */
	private static String name(ContentResolver resolver, Uri uri) throws IOException {
		if (uri == null || !"content".equals(uri.getScheme()))
			throw new IOException("Expected document URI");
		try (var cursor = resolver.query(
			uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst())
				throw new IOException("Document name unavailable");
			String value = cursor.getString(0);
			if (value == null || value.length() > 255)
				throw new IOException("Invalid document name");
			return value;
		}
	}

	/**
	 * Streams 64 KiB chunks and fails once the running total exceeds limit, so exactly limit bytes
	 * are allowed. An empty document is rejected, and partial output stays on failure.
	 */
	private static void copy(ContentResolver resolver, Uri source,
		File destination, long limit) throws IOException {
		try (var input = resolver.openInputStream(source);
			var output = new FileOutputStream(destination)) {
			if (input == null)
				throw new IOException("Could not open document");
			byte[] buffer = new byte[65536];
			long copied = 0;
			int read;
			while ((read = input.read(buffer)) != -1) {
				copied += read;
				if (copied > limit)
					throw new IOException("Document exceeds size limit");
				output.write(buffer, 0, read);
			}
			if (copied == 0)
				throw new IOException("Empty document");
		}
	}

	/**
	 * status appears only after its content is fully written. A write or rename failure is only
	 * logged.
	 */
	private static void finish(File folder, String status) {
		var temporary = new File(folder, "status.tmp");
		try {
			try (var output = new FileOutputStream(temporary)) {
				output.write(status.getBytes(StandardCharsets.UTF_8));
			}
			if (!temporary.renameTo(new File(folder, "status")))
				throw new IOException("Could not publish picker result");
		} catch (IOException exception) {
			Log.w(TAG, "Could not report picker result");
		}
	}
}
