package com.welratix.gravekeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.UUID;

import org.robolectric.Robolectric;

// Android's document provider and picker as the tests play them: documents are files served by
// name, and the picker's intent is answered with what the user picked.
public class Documents extends ContentProvider {
	private static final String AUTHORITY = "welratix.test.documents";

	static Activity game() {
		Robolectric.setupContentProvider(Documents.class, AUTHORITY);
		return Robolectric.buildActivity(WelratixGraphicsActivity.class).setup().get();
	}

	static Uri document(Activity activity, String name, byte[] content) throws Exception {
		final var folder = new File(activity.getFilesDir(), "documents");
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), content);
		return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
	}

	// A new staging folder, named as the game's scripts name it, under the given import root.
	static File staging(Activity activity, String root) {
		final var folder = new File(new File(activity.getCacheDir(), root), UUID.randomUUID().toString().replace("-", ""));
		folder.mkdirs();
		return folder;
	}

	// The picker's intent, once the headless fragment has started it.
	static Intent picker(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	// Answers the picker and waits for the status that the picker writes.
	static String answer(Activity activity, Intent picker, int result, Intent data, File staging) throws Exception {
		shadowOf(activity).receiveResult(picker, result, data);
		final var status = new File(staging, "status");
		for (var tries = 0; !status.exists() && tries < 100; tries++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		return Files.readString(status.toPath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
		final var cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		cursor.addRow(new Object[] { uri.getLastPathSegment() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final var file = new File(new File(getContext().getFilesDir(), "documents"), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] arguments) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
		return 0;
	}
}
