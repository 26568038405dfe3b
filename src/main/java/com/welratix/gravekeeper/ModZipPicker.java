/*
 * Lets the user pick one ZIP through the system document picker and copies it into a checked
 * staging directory. open validates the directory on the calling thread, then on the UI thread
 * adds a headless Picker fragment that carries the path in its arguments. The fragment launches
 * the picker once. On a result it passes the URI to a background thread running copy and removes
 * itself. Outcomes go through finish, which writes ok, cancel or error to status.tmp and renames
 * it to status, so status appears only with its full content.
 */
package com.welratix.gravekeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Opens Android's document picker from the given activity and copies the one
// selected ZIP into the app's cache, reporting the outcome in a status file.
public final class ModZipPicker {
	/**
	 * Serves as both the log tag and the fragment tag, so open refuses to add a second Picker
	 * while one is attached.
	 */
	private static final String TAG = "WelratixModZipPicker";

	private ModZipPicker() {}

	public static void open(Activity activity, String folder) {
		if (activity == null)
			throw new IllegalStateException("Missing activity");
		// Declared before the try so the UI-thread lambda can capture the canonical path.
		final File staging;
		try {
			staging = new File(folder).getCanonicalFile();
			final var importRoot = new File(activity.getCacheDir(), "welratix-mod-import")
				.getCanonicalFile();
			final var externalCache = activity.getExternalCacheDir();
			// The folder must be an existing directory named by 32 lowercase hex characters,
			// directly under welratix-mod-import in the internal or external cache. Paths are
			// compared in canonical form so .. segments or links cannot point elsewhere.
			if (!staging.isDirectory()
				|| !staging.getName().matches("[a-f0-9]{32}")
				|| (!importRoot.equals(staging.getParentFile())
				&& (externalCache == null || !new File(externalCache, "welratix-mod-import")
					.getCanonicalFile().equals(staging.getParentFile()))))
				throw new IllegalArgumentException("Invalid app cache");
		} catch (final IOException exception) {
			// A bad folder reaches the caller as one unchecked exception type, and no status file
			// is written in that case.
			throw new IllegalArgumentException("Invalid cache", exception);
		}
		// The fragment work is posted, so open returns before the picker shows, and later failures
		// are reported only through the status file.
		activity.runOnUiThread(() -> {
			var manager = activity.getFragmentManager();
			// Committing after state is saved would throw. A finishing activity, saved state and
			// an already attached picker all report error instead of opening a picker.
			if (activity.isFinishing() || manager.isStateSaved() || manager.findFragmentByTag(TAG) != null) {
				finish(staging, "error");
				return;
			}
			var fragment = new Picker();
			var arguments = new Bundle();
			// Keeping the path in the arguments bundle lets it survive fragment recreation.
			arguments.putString("folder", staging.getAbsolutePath());
			fragment.setArguments(arguments);
			try {
				manager.beginTransaction().add(fragment, TAG).commit();
			} catch (final RuntimeException exception) {
				finish(staging, "error");
			}
		});
	}

	/**
	 * Headless fragment that owns the picker request. The framework recreates it through its
	 * public no-argument constructor, so its only state is the arguments bundle.
	 */
	public static final class Picker extends Fragment {
		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			// A restored fragment already launched the picker, and launching again would open a
			// second one, so it only waits for the result.
			if (state != null)
				return;
			var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			// A stored tree URI sets the starting location. When none is stored, the picker starts
			// in the primary Download folder.
			var prefs = getActivity().getSharedPreferences("welratix.mods.folder", Context.MODE_PRIVATE);
			var tree = prefs.getString("tree", "");
			// The initial URI is only a hint. A malformed stored tree makes the URI calls throw,
			// and the exception is ignored so the picker still opens at its default.
			try {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, tree.isEmpty()
					? DocumentsContract.buildDocumentUri(
						"com.android.externalstorage.documents", "primary:Download")
					: DocumentsContract.buildDocumentUriUsingTree(
						Uri.parse(tree), DocumentsContract.getTreeDocumentId(Uri.parse(tree))));
			} catch (final RuntimeException ignored) {
			}
			try {
				startActivityForResult(intent, 2941);
			} catch (final RuntimeException exception) {
				// No result will ever arrive, so report error and remove the fragment.
				finish(folder(), "error");
				detach();
			}
		}

		private File folder() {
			return new File(getArguments().getString("folder"));
		}

		private void detach() {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}

		@Override
		public void onActivityResult(int request, int result, Intent data) {
			super.onActivityResult(request, result, data);
			// Other request codes report nothing.
			if (request != 2941)
				return;
			final var folder = folder();
			if (result == Activity.RESULT_OK && data != null) {
				// The resolver is fetched here because the fragment is removed next, after which
				// getActivity would return null.
				final var resolver = getActivity().getContentResolver();
				final var uri = data.getData();
				new Thread(() -> copy(resolver, uri, folder), "Welratix ZIP copy").start();
				detach();
				return;
			}
			// A dismissed picker or missing data counts as cancel, which is distinct from error.
			finish(folder, "cancel");
			detach();
		}
	}

	/**
	 * Runs on the copy thread. The source must be a content URI whose display name ends in .zip
	 * (in any case) and has at most 255 characters. Bytes go to package.zip and the name to
	 * source-name, and ok is written only after both succeed.
	 */
	private static void copy(ContentResolver resolver, Uri source, File staging) {
		try {
			if (source == null || !"content".equals(source.getScheme()))
				throw new IOException("Expected document URI");
			final String name;
			try (var cursor = resolver.query(
				source, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
				if (cursor == null || !cursor.moveToFirst())
					throw new IOException("Missing document name");
				name = cursor.getString(0);
			}
			if (name == null || name.length() > 255
				|| !name.toLowerCase(Locale.ROOT).endsWith(".zip"))
				throw new IOException("Select ZIP");
			try (var input = resolver.openInputStream(source);
				var output = new FileOutputStream(new File(staging, "package.zip"))) {
				if (input == null)
					throw new IOException("Cannot open ZIP");
				var buffer = new byte[65_536];
				long total = 0;
				for (int read; (read = input.read(buffer)) != -1;) {
					total += read;
					// The limit is checked after each chunk is counted, so exactly 64 MiB
					// (67,108,864 bytes) passes and one byte more fails. On failure the partial
					// package.zip is left in place.
					if (total > 64L * 1024 * 1024)
						throw new IOException("ZIP size budget");
					output.write(buffer, 0, read);
				}
				// 22 bytes is the size of an end-of-central-directory record with no comment,
				// which is the smallest valid ZIP archive.
				if (total < 22)
					throw new IOException("Empty/truncated ZIP");
			}
			try (var output = new FileOutputStream(new File(staging, "source-name"))) {
				output.write(name.getBytes(StandardCharsets.UTF_8));
			}
			finish(staging, "ok");
		} catch (final IOException | RuntimeException exception) {
			Log.w(TAG, "ZIP rejected: " + exception.getClass().getSimpleName());
			finish(staging, "error");
		} catch (final Error error) {
			finish(staging, "error");
			throw error;
		}
	}

	/**
	 * A failed write or rename is only logged, which leaves no status file.
	 */
	private static void finish(File folder, String result) {
		try {
			var temp = new File(folder, "status.tmp");
			try (var output = new FileOutputStream(temp)) {
				output.write(result.getBytes(StandardCharsets.UTF_8));
			}
			if (!temp.renameTo(new File(folder, "status")))
				throw new IOException("Cannot publish result");
		} catch (final IOException exception) {
			Log.w(TAG, "Could not report picker result");
		}
	}
}
