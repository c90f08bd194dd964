/*
 * Robolectric tests that drive the notes screen against the test server as the user ALICE, where a
 * list fragment and a detail fragment sit side by side. open() reaches the screen through the main
 * menu and waits until the server's notes have loaded. The tests then work the detail fragment
 * through detail(). Their results are checked three ways: the list's adapter count, the latest
 * toast, and the entries the server holds in stored().
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** Notes (J65–J68): NotesActivity with FragmentNotesList, FragmentNotesDetail and NotesAdapter. */
public class NotesTest extends AppTestCase {

	/**
	 * Set by open(), so every helper below needs open() to have run first.
	 */
	private NotesActivity notes;

	private void open() {
		notes = fromMenu(ALICE, ALICE_PASSWORD, "notes", NotesActivity.class);
		waitFor("the notes", () -> list().getAdapter().getCount() > 0);
	}

	private ListView list() {
		return notes.findViewById(R.id.activity_notes_note_listview);
	}

	private View detail(int id) {
		View found = null;
		for (android.app.Fragment f : notes.getFragmentManager().getFragments()) {
			// Keeps the view from the last attached detail fragment; stays null when none is
			// attached, which save() relies on to see that the detail has closed.
			found = f instanceof de.renvino.webweaver.fragments.FragmentNotesDetail ? f.getView().findViewById(id) : found;
		}
		return found;
	}

	private JSONObject stored() {
		// The newest stored note, taken as the last server entry; throws if the server holds no
		// notes.
		return server.entries("notes", ALICE).get(server.entries("notes", ALICE).size() - 1);
	}

	/** Taps save and waits for the reloaded list with the given number of notes. */
	private void save(int count) {
		detail(R.id.activity_notes_detail_button).performClick();
		// All three must hold together: the detail has closed, the reloaded list shows the
		// expected count, and the spinner is gone, so the toast and server asserts after this see
		// the finished save.
		waitFor(count + " notes", () -> detail(R.id.activity_notes_detail_button) == null && list().getAdapter().getCount() == count
				&& notes.spinnerDialog == null);
	}

	private void openNote(String title) {
		shadowOf(list()).clickFirstItemContainingText(title);
		// Runs the fragment work posted by the click so the detail views exist before the test
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsNotes() {
		open();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Einkaufen", text(list().getAdapter().getView(0, null, list()), R.id.list_item_note_title));
	}

	@Test
	public void createsNote() throws Exception {
		open();
		menuItem(notes, R.id.action_new, true);
		shadowOf(Looper.getMainLooper()).idle();
		// a new note opens ready to edit
		assertEquals(View.VISIBLE, detail(R.id.activity_notes_detail_button).getVisibility());
		((EditText) detail(R.id.activity_notes_title_edit)).setText("Termine");
		((EditText) detail(R.id.activity_notes_detail_edit)).setText("Montag Zahnarzt");
		save(2);
		assertEquals(notes.getString(R.string.activity_notes_alert_save_confirm), latestToast());
		assertEquals("Termine|Montag Zahnarzt", stored().getString("title") + "|" + stored().getString("text"));
	}

	@Test
	public void editsNoteAndSendsOnlyChanges() throws Exception {
		// The seeded note's modified date is set to 1000 under the server's lock; a later date
		// then proves a save reached the server.
		synchronized (server.lock()) {
			stored().getJSONObject("modified").put("date", 1000);
		}
		open();
		openNote("Einkaufen");
		// An existing note opens read-only, with the save button hidden until the edit icon is
		// tapped.
		assertEquals(View.GONE, detail(R.id.activity_notes_detail_button).getVisibility());
		// unchanged: nothing is sent
		detail(R.id.image_edit).performClick();
		// Saving with no change sends nothing: no toast appears and the date stays 1000.
		detail(R.id.activity_notes_detail_button).performClick();
		settle(notes);
		assertNull(latestToast());
		assertEquals(1000, stored().getJSONObject("modified").getLong("date"));
		detail(R.id.image_edit).performClick();
		((EditText) detail(R.id.activity_notes_detail_edit)).setText("Brot, Milch, Käse");
		// Count stays 1 because the edit replaces the note rather than adding one.
		save(1);
		assertEquals(notes.getString(R.string.activity_notes_alert_save_confirm), latestToast());
		assertEquals("Einkaufen|Brot, Milch, Käse", stored().getString("title") + "|" + stored().getString("text"));
		assertTrue(stored().getJSONObject("modified").getLong("date") > 1000);
	}

	@Test
	public void deletesNote() {
		open();
		openNote("Einkaufen");
		menuItem(notes, R.id.action_delete, true);
		AlertDialog confirm = latestDialog();
		assertEquals(notes.getString(R.string.activity_notes_alert_delete_title), shadowOf(confirm).getTitle().toString());
		// Confirming the dialog deletes the note on the server, then the list reloads empty.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the emptied list", () -> list().getAdapter().getCount() == 0 && notes.spinnerDialog == null);
		assertEquals(notes.getString(R.string.activity_notes_alert_delete_confirm), latestToast());
		assertTrue(server.entries("notes", ALICE).isEmpty());
	}

	@Test
	public void unsavedNoteCannotBeDeleted() {
		open();
		menuItem(notes, R.id.action_new, true);
		// The new note has never been saved, so delete only shows the "no entry" dialog and the
		// server keeps its single note.
		menuItem(notes, R.id.action_delete, true);
		assertEquals(notes.getString(R.string.activity_notes_alert_delete_noentry), shadowOf(latestDialog()).getTitle().toString());
		settle(notes);
		assertEquals(1, server.entries("notes", ALICE).size());
	}

	@Test
	public void userWithoutNotesRightHasNoNotesButton() {
		FunctionOverviewActivity menu = loginToMenu("carol@portal.example", "carol-pass-1");
		// The forum button shows the grid has been filled; without this wait a missing notes
		// button could just mean the menu had not loaded yet.
		waitFor("the menu's buttons", () -> menu.findViewById(R.id.gridMenu).findViewWithTag("forum") != null);
		assertNull(menu.findViewById(R.id.gridMenu).findViewWithTag("notes"));
	}
}
