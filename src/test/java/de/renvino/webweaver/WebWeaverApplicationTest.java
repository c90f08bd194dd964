/*
 * Checks that Robolectric creates WebWeaverApplication from the manifest and that, by the time the
 * test runs, its database file webweaver2.db already exists with the expected tables.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebWeaverApplicationTest {

	@Test
	public void applicationFromManifestCreatesDatabaseWithTables() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WebWeaverApplication);
		// Opened read-only, so the test never creates the file; a missing database makes this call
		// throw.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("webweaver2.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> tables = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
		}
		db.close();
		// containsAll lets extra tables such as SQLite's own pass, and the list of found tables
		// becomes the failure message.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList(
				"CourseletResult", "CourseletDetailResult", "CourseletSuspendData", "MailFolder", "Email", "User", "Message")));
	}
}
