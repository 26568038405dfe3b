/*
 * Exercises the PC save picker, which takes several picked documents and copies a matching save
 * and info pair into the staging folder as import.dat and import.info, with status ok. Rejected
 * picks end in error, and a cancelled picker ends in cancel.
 */
package com.welratix.gravekeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcSavePickerTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Documents.game();
	}

	// Opens the picker as the game's scripts do and answers it with the picked documents.
	private String pick(File staging, Uri... documents) throws Exception {
		PcSavePicker.open(activity, staging.getPath());
		final var picker = Documents.picker(activity);
		// No documents means the picker is cancelled with no result data.
		if (documents.length == 0)
			return Documents.answer(activity, picker, Activity.RESULT_CANCELED, null, staging);
		// Several picked documents arrive as ClipData items, not as the intent's data URI.
		final var picked = ClipData.newRawUri("", documents[0]);
		for (var index = 1; index < documents.length; index++)
			picked.addItem(new ClipData.Item(documents[index]));
		final var data = new Intent();
		data.setClipData(picked);
		return Documents.answer(activity, picker, Activity.RESULT_OK, data, staging);
	}

	/**
	 * Each call gets its own new staging folder, so one pick's status file is never read by the
	 * next.
	 */
	private String pick(Uri... documents) throws Exception {
		return pick(Documents.staging(activity, "welratix-pc-import"), documents);
	}

	@Test
	public void importsAMatchingPair() throws Exception {
		final var staging = Documents.staging(activity, "welratix-pc-import");
		// The base names differ only in case and the info is picked first, yet the two still pair.
		final var info = Documents.document(activity, "Slot1.INFO", new byte[] { 1 });
		final var save = Documents.document(activity, "slot1.dat", new byte[] { 2, 3 });
		assertEquals("ok", pick(staging, info, save));
		assertArrayEquals(new byte[] { 2, 3 }, Files.readAllBytes(new File(staging, "import.dat").toPath()));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(staging, "import.info").toPath()));
	}

	@Test
	public void reportsCancelAndRejectedPicks() throws Exception {
		final var save = Documents.document(activity, "slot1.dat", new byte[] { 2 });
		final var info = Documents.document(activity, "slot1.info", new byte[] { 1 });
		assertEquals("cancel", pick());
		// The base names differ, so the pair does not match.
		assertEquals("error", pick(save, Documents.document(activity, "slot2.info", new byte[] { 1 })));
		// Three documents, with the info picked twice.
		assertEquals("error", pick(save, info, info));
		// Writing slot1.info again replaces the served file, so this info is empty.
		assertEquals("error", pick(save, Documents.document(activity, "slot1.info", new byte[0])));
		// One byte past 64 KiB.
		assertEquals("error", pick(save, Documents.document(activity, "slot1.info", new byte[64 * 1024 + 1])));
	}
}
