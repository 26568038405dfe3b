/*
 * Exercises the mod-zip picker against the test document provider. open starts a picker for a
 * staging folder, and the test answers it. The picker then writes a status of ok, cancel or error
 * into that folder, and on success it also writes package.zip and source-name. Each pick needs a
 * fresh staging folder under the welratix-mod-import cache root, because open refuses other
 * folders.
 */
package com.welratix.gravekeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModZipPickerTest {
	/**
	 * Twenty-two bytes used as the archive content; the truncated case below serves only 21 zero
	 * bytes instead.
	 */
	private static final byte[] ZIP = new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Activity activity;

	@Before
	public void setUp() {
		activity = Documents.game();
	}

	// Opens the picker as the game's scripts do and answers it; gives back the status.
	private String pick(File staging, int result, Uri document) throws Exception {
		ModZipPicker.open(activity, staging.getPath());
		final var picker = Documents.picker(activity);
		// A null document sends no result data at all, as a cancelled picker does.
		return Documents.answer(activity, picker, result, document == null ? null : new Intent().setData(document), staging);
	}

	@Test
	public void importsThePickedZip() throws Exception {
		final var staging = Documents.staging(activity, "welratix-mod-import");
		ModZipPicker.open(activity, staging.getPath());
		final var picker = Documents.picker(activity);
		// With no saved tree, the picker starts in the primary storage's Download document.
		assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download"),
			picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
		// An upper-case .ZIP name with a space is accepted, and source-name keeps it exactly as
		// given.
		final var zip = Documents.document(activity, "Big Mod.ZIP", ZIP);
		assertEquals("ok", Documents.answer(activity, picker, Activity.RESULT_OK, new Intent().setData(zip), staging));
		assertArrayEquals(ZIP, Files.readAllBytes(new File(staging, "package.zip").toPath()));
		assertEquals("Big Mod.ZIP", Files.readString(new File(staging, "source-name").toPath()));
	}

	@Test
	public void reportsCancelAndRejectedDocuments() throws Exception {
		assertEquals("cancel", pick(Documents.staging(activity, "welratix-mod-import"), Activity.RESULT_CANCELED, null));
		// Same bytes as the accepted zip, so this rejection comes from the .txt name alone.
		final var text = Documents.document(activity, "notes.txt", ZIP);
		assertEquals("error", pick(Documents.staging(activity, "welratix-mod-import"), Activity.RESULT_OK, text));
		final var truncated = Documents.document(activity, "short.zip", new byte[21]);
		assertEquals("error", pick(Documents.staging(activity, "welratix-mod-import"), Activity.RESULT_OK, truncated));
	}

	@Test
	public void refusesAStagingFolderOutsideTheImportRoot() {
		// Right root, but not the dashless-UUID name that Documents.staging makes; the next case
		// has that form under the wrong root.
		final var named = new File(activity.getCacheDir(), "welratix-mod-import/not-hex");
		named.mkdirs();
		assertThrows(IllegalArgumentException.class, () -> ModZipPicker.open(activity, named.getPath()));
		final var placed = Documents.staging(activity, "elsewhere");
		assertThrows(IllegalArgumentException.class, () -> ModZipPicker.open(activity, placed.getPath()));
	}

	@Test
	public void opensInTheSavedTree() {
		final var tree = "content://com.android.externalstorage.documents/tree/primary%3AMods";
		// commit writes synchronously, so the saved tree is in place before open reads it.
		activity.getSharedPreferences("welratix.mods.folder", Context.MODE_PRIVATE).edit().putString("tree", tree).commit();
		ModZipPicker.open(activity, Documents.staging(activity, "welratix-mod-import").getPath());
		// The saved tree's own root document is the initial location: the tree URI plus /document/
		// and its encoded document id.
		assertEquals(Uri.parse(tree + "/document/primary%3AMods"),
			Documents.picker(activity).getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
	}
}
