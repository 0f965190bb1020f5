/*
 * Tests the menu commands that copy the database to kim2-backup.db in the public Documents folder
 * and restore it from there. Each test starts with empty Robolectric storage, drives Main through
 * Screens, and checks toasts and list rows.
 */
package de.fenteno.mobile.kim2;

import static de.fenteno.mobile.kim2.Screens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/** Where Main puts the backup; Robolectric gives each test its own storage. */
	static File backupFile() {
		return new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				"kim2-backup.db");
	}

	@Test
	public void backupCopiesEveryRowToDocuments() {
		File backup = backupFile();
		Main main = start();
		add(main, "Anna", LocalDate.of(1980, 3, 5));
		menu(main, R.id.backup_sql);
		assertEquals("Datenbank gesichert auf: " + backup, ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Two rows, the seed entry Main starts with plus Anna, read straight from the copied file.
		assertEquals(2, db.rawQuery("select name from kim", null).getCount());
		db.close();
	}

	@Test
	public void backupThatCannotBeWrittenIsNotReportedAsSaved() {
		File backup = backupFile();
		Main main = start();
		// A directory now stands at the backup path, so writing the file has to fail and the
		// success toast must not appear.
		assertTrue(backup.mkdirs());
		menu(main, R.id.backup_sql);
		assertNotEquals("Datenbank gesichert auf: " + backup, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreAfterDeleteAllBringsRowsBack() {
		Main main = start();
		add(main, "Anna", LocalDate.of(1980, 3, 5));
		// The rows are captured before the backup, so the restored list is compared with the state
		// that was saved.
		List<String> saved = rows(main);
		menu(main, R.id.backup_sql);
		menu(main, R.id.delete_all);
		answer(AlertDialog.BUTTON_POSITIVE);
		menu(main, R.id.restore_sql);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(saved, rows(main));
	}

	@Test
	public void restoreWithoutBackupKeepsList() {
		Main main = start();
		List<String> before = rows(main);
		menu(main, R.id.restore_sql);
		// Fresh storage holds no backup file, so confirming the restore only shows this toast and
		// leaves the list as it was.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Kein Backup auf SD-Karte gefunden. Vorgang abgebrochen!",
				ShadowToast.getTextOfLatestToast());
		assertEquals(before, rows(main));
	}
}
