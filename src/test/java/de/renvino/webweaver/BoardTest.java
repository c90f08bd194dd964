/*
 * Drives the message board screen against the test server: each test logs in through the main
 * menu, opens MessagesActivity and then reads rows from the list adapter or views from the editor
 * frame to check what was loaded, posted or refused. Changes to the server's data are made inside
 * server.lock() blocks, and later assertions read the stored entries back from the same server.
 * Two tests skip the screen and check model classes directly: User's write rights with no groups
 * or with a rightless group, and an ApiDate without a date going through a Parcel and back.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.renvino.webweaver.api.model.ApiDate;
import de.renvino.webweaver.api.model.Board;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.BoardRequest;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Board (J53–J55): MessagesActivity with FragmentMessagesEdit and BoardAdapter. */
public class BoardTest extends AppTestCase {

	/**
	 * The screen under test, set by open or directly by a test; every helper below reads its views
	 * from it.
	 */
	private MessagesActivity board;

	/**
	 * Must run before the other helpers. It changes the seed under the server's lock so the change
	 * does not race the server's own handling of requests, then logs in and opens the board from
	 * the main menu.
	 */
	private void open(String login, String password) throws Exception {
		// the seeded entry is an hour old, so a new one sorts above it
		synchronized (server.lock()) {
			// Modified dates are Unix seconds, so currentTimeMillis is divided by 1000 before 3600
			// is taken off.
			server.entries("board", CLASS_7A).get(0).getJSONObject("modified").put("date", System.currentTimeMillis() / 1000 - 3600);
		}
		board = fromMenu(login, password, "messages", MessagesActivity.class);
	}

	private ListView list() {
		return board.findViewById(R.id.activity_messages_listview);
	}

	/**
	 * Builds a fresh row with no convertView, so each call shows the adapter's current data rather
	 * than a recycled view.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/**
	 * Looks only inside the frame that holds the editing fragment, so these ids are found in the
	 * editor and not in the list rows.
	 */
	private View editor(int id) {
		return board.findViewById(R.id.activity_messages_frame).findViewById(id);
	}

	@Test
	public void readsEntriesOfAllBoardGroups() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		// Only the seeded entry of the class group exists, so exactly one row is expected.
		assertEquals(1, list().getAdapter().getCount());
		View row = row(0);
		// The four row fields are joined with | so a single assertion shows all of them when one
		// differs.
		assertEquals("Klasse 7a|Willkommen|Willkommen in der Klasse 7a!|Tom Tutor", text(row, R.id.list_item_board_name) + "|"
				+ text(row, R.id.list_item_board_title) + "|" + text(row, R.id.list_item_board_text) + "|" + text(row, R.id.list_item_board_user));
	}

	@Test
	public void postsEntryToChosenGroupWithColour() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		menuItem(board, R.id.action_new, true);
		// Runs pending main-looper work so the editor fragment added by the menu action is
		// attached before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) editor(R.id.fragment_messages_title_edittext)).setText("Ausflug");
		((EditText) editor(R.id.fragment_messages_text_edittext)).setText("Am Freitag geht es in den Zoo.");
		editor(R.id.radio_red).performClick();
		editor(R.id.fragment_messages_group_button).performClick();
		// The group chooser offers two groups; item 1 is the class group, and choosing it sets the
		// button's label to that group's name.
		AlertDialog groups = latestDialog();
		assertEquals(2, groups.getListView().getCount());
		shadowOf(groups).clickOnItem(1);
		assertEquals("Klasse 7a", ((android.widget.Button) editor(R.id.fragment_messages_group_button)).getText().toString());
		editor(R.id.fragment_messages_save_button).performClick();
		// The list is reloaded after saving; also waiting for spinnerDialog to be null makes sure
		// the progress dialog is gone before rows are read.
		waitFor("the new entry in the list", () -> list().getAdapter() != null && list().getAdapter().getCount() == 2
				&& board.spinnerDialog == null);
		// The new entry is appended on the server as the second entry of the class group.
		JSONObject stored = server.entries("board", CLASS_7A).get(1);
		// The red radio button is stored as colour code 2, and the creator's login is the
		// logged-in user's.
		assertEquals("Ausflug|Am Freitag geht es in den Zoo.|2|alice@portal.example", stored.getString("title") + "|" + stored.getString("text")
				+ "|" + stored.getInt("color") + "|" + stored.getJSONObject("created").getJSONObject("user").getString("login"));
		// Row 0 is the new entry because open backdated the seeded one; its colour strip uses the
		// red resource colour.
		assertEquals("Ausflug", text(row(0), R.id.list_item_board_title));
		assertEquals(board.getResources().getColor(R.color.MarkRed), ((ColorDrawable) row(0).findViewById(R.id.list_item_board_color).getBackground()).getColor());
		// After a successful save the editor fragment is removed, checked by looking it up under
		// its tag string.
		assertTrue(board.getFragmentManager().findFragmentByTag(board.getString(R.string.activity_messages_fragment_name)) == null);
	}

	@Test
	public void refreshReloadsEntries() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		synchronized (server.lock()) {
			// Only the server copy changes, so the new title can reach the row only through the
			// refresh action.
			server.entries("board", CLASS_7A).get(0).put("title", "Willkommen zurück");
		}
		menuItem(board, R.id.action_refresh, true);
		waitFor("the changed entry", () -> text(row(0), R.id.list_item_board_title).equals("Willkommen zurück"));
	}

	@Test
	public void entryWithoutGroupIsNotSent() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		menuItem(board, R.id.action_new, true);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) editor(R.id.fragment_messages_title_edittext)).setText("Ohne Gruppe");
		// Saving with a title but no chosen group is refused with a dialog whose title is the
		// group error string.
		editor(R.id.fragment_messages_save_button).performClick();
		assertEquals(board.getString(R.string.activity_messages_save_error_group), shadowOf(latestDialog()).getTitle().toString());
		// After the screen settles nothing was stored: the class group still holds only its seed,
		// and the user's own board stays empty.
		settle(board);
		assertEquals(1, server.entries("board", CLASS_7A).size());
		assertTrue(server.entries("board", ALICE).isEmpty());
	}

	@Test
	public void editedEntryIsStoredUnderItsId() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		// The adapter's item is the Board model itself; starting the request directly, without the
		// editor, checks that an existing entry replaces its server copy instead of adding a
		// second one.
		Board entry = (Board) list().getAdapter().getItem(0);
		entry.setTitle("Willkommen zurück");
		BoardRequest.setEntryRequest(entry).start(board);
		waitFor("the changed entry", () -> server.entries("board", CLASS_7A).get(0).optString("title").equals("Willkommen zurück"));
		assertEquals(1, server.entries("board", CLASS_7A).size());
	}

	@Test
	public void entryWithoutDatesIsListed() throws Exception {
		// This test edits the seed without calling open, because open would set a new modified
		// date.
		synchronized (server.lock()) {
			// an entry the server dates neither at its creation nor at its change
			server.entries("board", CLASS_7A).get(0).remove("created");
			server.entries("board", CLASS_7A).get(0).getJSONObject("modified").put("date", 0);
		}
		board = fromMenu(ALICE, ALICE_PASSWORD, "messages", MessagesActivity.class);
		assertEquals("Willkommen", text(row(0), R.id.list_item_board_title));
		// A missing created block and a modified date of 0 leave the date field empty, while the
		// row is still listed with its title.
		assertEquals("", text(row(0), R.id.list_item_board_date));
	}

	@Test
	public void readOnlyMemberMayNotPost() throws Exception {
		// This member can read the board but not write to it, so the entry is listed while
		// menuItem reports the new-entry action as unavailable.
		open("carol@portal.example", "carol-pass-1");
		assertEquals("Willkommen", text(row(0), R.id.list_item_board_title));
		assertFalse(menuItem(board, R.id.action_new, false));
	}

	// J55 check: a user without groups, or with a group that has no rights, may not post, rather than crashing
	@Test
	public void userWithoutGroupRightsMayNotPost() throws Exception {
		// A user built from a JSON object with only a login has no groups, and a group built from
		// only a login carries no rights, so neither board nor forum writing is allowed.
		User user = new User(new JSONObject().put("login", ALICE));
		assertFalse(user.isWritableInBoard());
		user.setGroups(Arrays.asList(new Group(new JSONObject().put("login", CLASS_7A))));
		assertFalse(user.isWritableInBoard());
		assertFalse(user.isWritableInForum(user.getGroups().get(0)));
	}

	// J53 check: an entry date without a time goes into a parcel and comes back as 0
	@Test
	public void dateWithoutTimeParcels() throws Exception {
		// The date object has a user but no date field; after writing it to a parcel and reading
		// it back, the date is 0 and the user's login is kept.
		ApiDate date = new ApiDate(new JSONObject().put("user", new JSONObject().put("login", ALICE)));
		Parcel parcel = Parcel.obtain();
		date.writeToParcel(parcel, 0);
		// Reading must start where writing began; without rewinding to 0 the creator would read
		// from the end of the data.
		parcel.setDataPosition(0);
		ApiDate back = ApiDate.CREATOR.createFromParcel(parcel);
		assertEquals(0L, (long) back.getDate());
		assertEquals(ALICE, back.getUser().getLogin());
		parcel.recycle();
	}
}
