/*
 * Drives the forum screen end to end under Robolectric against the test server from AppTestCase.
 * Each test logs in through the main menu, then taps from the group list into a group's thread
 * list and a thread's entries, and checks rows, toasts, dialogs and what the server stored. The
 * helpers share the field forum and look up the visible fragment afresh through top() on each
 * call, so open() must run first in every test. tap, save and newDraft each settle the UI or wait
 * for a condition, so the assertions after them see the finished state. The Config shadow lets
 * tests observe downloads through DeviceDownloadManager.last.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.fragments.FragmentForumDetail;
import de.renvino.webweaver.fragments.FragmentForumList;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Forum (J45–J52): ForumActivity with FragmentForumList, FragmentForumDetail and ForumEntriesAdapter. */
@Config(shadows = AppTestCase.DeviceDownloadManager.class)
public class ForumTest extends AppTestCase {

	/**
	 * Title of the seeded thread in the class group's forum; tests find it both on screen by text
	 * and on the server through stored(THREAD).
	 */
	private static final String THREAD = "Fragen zur Lektion 1";

	/**
	 * Set by open() and read by every helper, so any helper called before open() fails with a
	 * NullPointerException.
	 */
	private ForumActivity forum;

	private void open(String login, String password) {
		forum = fromMenu(login, password, "forum", ForumActivity.class);
		ListView groups = forum.findViewById(R.id.activity_forum_listview);
		// Quotas arrive after the groups are listed, so the test goes on only once the adapter's
		// last group has a non-null forum quota; otherwise the quota texts asserted later could
		// still be empty.
		waitFor("the quotas", () -> ((Group) groups.getAdapter().getItem(groups.getAdapter().getCount() - 1)).getForumQuota() != null);
	}

	/** The screen's top fragment (the framework's lifecycle fragment left out), or null at the group list. */
	private Fragment top() {
		// Starts as null, so a screen that shows only the group list makes this return null, which
		// tap() relies on.
		Fragment top = null;
		for (Fragment f : forum.getFragmentManager().getFragments()) {
			// Keeps the last matching fragment in getFragments() order, so when a detail is pushed
			// over a list the detail wins; fragments of any other type are skipped.
			top = f instanceof FragmentForumList || f instanceof FragmentForumDetail ? f : top;
		}
		return top;
	}

	private ListView entries() {
		// Only valid while top() is non-null and its view holds the forum list; at the group list
		// this throws.
		return top().getView().findViewById(R.id.fragment_forum_listview);
	}

	private View row(int position) {
		// Builds a fresh row view with no convert view, so a row can be read even when the
		// ListView has not laid it out.
		return entries().getAdapter().getView(position, null, entries());
	}

	/** Taps the row with the text (a group at the top, else an entry of the top list) and waits for its entries. */
	private void tap(String text) {
		// With no fragment on top, the tap goes to the activity's group list; otherwise it goes to
		// the entries of the top fragment.
		ListView list = top() == null ? forum.findViewById(R.id.activity_forum_listview) : entries();
		shadowOf(list).clickFirstItemContainingText(text);
		settle(forum);
	}

	private FragmentForumDetail tapInDetail(View button) {
		button.performClick();
		// Running the main looper applies the fragment transaction the click posted; only then
		// does top() return the new detail. If no detail opened, the cast fails.
		shadowOf(Looper.getMainLooper()).idle();
		return (FragmentForumDetail) top();
	}

	/** The toolbar's "new" button: the draft of a new thread. */
	private FragmentForumDetail newDraft() {
		// The true call opens the draft; tests call menuItem with false to read back whether the
		// item is offered.
		menuItem(forum, R.id.action_new, true);
		shadowOf(Looper.getMainLooper()).idle();
		return (FragmentForumDetail) top();
	}

	private void write(FragmentForumDetail detail, String title, String text) {
		((EditText) detail.getView().findViewById(R.id.fragment_forum_title_edit)).setText(title);
		((EditText) detail.getView().findViewById(R.id.fragment_forum_text_edit)).setText(text);
	}

	/** Saves the draft and waits until the list below shows the given number of rows again. */
	private void save(FragmentForumDetail detail, int rows) {
		detail.getView().findViewById(R.id.fragment_forum_detail_button).performClick();
		// Three conditions together: the list is back on top, it shows the expected number of
		// rows, and the activity's spinnerDialog is gone. For example, a new thread in a group
		// with one thread waits for 2 rows.
		waitFor(rows + " rows", () -> top() instanceof FragmentForumList && entries().getCount() == rows && forum.spinnerDialog == null);
	}

	private JSONObject stored(String title) {
		// Linear search of the class group's forum entries on the server; the first title match
		// wins, and null is returned when none matches, which makes callers throw on use.
		for (JSONObject e : server.entries("forum", CLASS_7A)) {
			if (title.equals(e.optString("title"))) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void listsForumGroupsWithQuota() {
		open(ALICE, ALICE_PASSWORD);
		ListView groups = forum.findViewById(R.id.activity_forum_listview);
		// Position 0 is the user's own group and position 1 the class group.
		View own = groups.getAdapter().getView(0, null, groups), group = groups.getAdapter().getView(1, null, groups);
		assertEquals("Alice Anders", text(own, R.id.textGroup));
		assertEquals("9.5 MB von 9.5 MB frei", text(own, R.id.textQuota));
		assertEquals("Klasse 7a", text(group, R.id.textGroup));
		assertEquals("4.8 MB von 4.8 MB frei", text(group, R.id.textQuota));
	}

	@Test
	public void browsesThreadsAndReplies() {
		open(ALICE, ALICE_PASSWORD);
		// The user's own forum has no entries, so the tap only shows the no-messages toast.
		tap("Alice Anders");
		assertEquals(forum.getString(R.string.forum_no_messages), latestToast());
		forum.onBackPressed();
		// Running the looper completes the pop back to the group list before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		tap("Klasse 7a");
		assertEquals(1, entries().getCount());
		assertEquals(THREAD, text(row(0), R.id.list_item_forum_title));
		assertEquals("Tom Tutor", text(row(0), R.id.list_item_forum_user));
		// The first argument is the failure message; the regex accepts any time of the last reply.
		assertTrue(text(row(0), R.id.list_item_forum_comments), text(row(0), R.id.list_item_forum_comments).matches("1 Antwort, zuletzt .* von Alice Anders"));
		tap(THREAD);
		assertEquals(2, entries().getCount());
		View parent = row(0);
		assertEquals("Hier könnt ihr Fragen stellen.", text(parent, R.id.list_item_forum_text));
		assertEquals("lektion1.txt", ((TextView) ((ViewGroup) parent.findViewById(R.id.list_item_forum_filelist)).getChildAt(0)).getText().toString());
		assertEquals("Re: " + THREAD, text(row(1), R.id.list_item_forum_title));
		// Reply rows never offer the comment button; only the thread row does, as
		// commentsAndQuotesAnEntry uses it.
		assertEquals(View.GONE, row(1).findViewById(R.id.list_item_forum_commentbutton).getVisibility());
	}

	@Test
	public void postsNewThread() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		// a thread opened and left before: its list no longer answers
		tap(THREAD);
		forum.onBackPressed();
		settle(forum);
		FragmentForumDetail detail = newDraft();
		// While a draft is open, the new item is not offered.
		assertFalse(menuItem(forum, R.id.action_new, false));
		write(detail, "Hausaufgaben", "Bis wann?");
		// Choosing radio6 is what gives the stored entry icon 5, as asserted below.
		detail.getView().findViewById(R.id.fragment_forum_detail_radio6).performClick();
		detail.getView().findViewById(R.id.fragment_forum_detail_notify).performClick();
		// 2 rows: the seeded thread plus the new one.
		save(detail, 2);
		assertEquals(forum.getString(R.string.activity_forum_detail_entry_saved), latestToast());
		JSONObject stored = stored("Hausaufgaben");
		// Joining five fields with "|" shows every mismatch in one failure; a parent_id of 0 marks
		// a top-level thread.
		assertEquals("Bis wann?|0|5|true|alice@portal.example", stored.getString("text") + "|" + stored.getString("parent_id") + "|"
				+ stored.getInt("icon") + "|" + stored.getBoolean("_notify_author") + "|" + stored.getJSONObject("created").getJSONObject("user").getString("login"));
	}

	@Test
	public void commentsAndQuotesAnEntry() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		tap(THREAD);
		// The thread id is read before any reply is added, to match the replies' parent_id later.
		String threadId = stored(THREAD).getString("id");
		FragmentForumDetail comment = tapInDetail(row(0).findViewById(R.id.list_item_forum_commentbutton));
		assertEquals("Re: " + THREAD, ((EditText) comment.getView().findViewById(R.id.fragment_forum_title_edit)).getText().toString());
		((EditText) comment.getView().findViewById(R.id.fragment_forum_text_edit)).setText("Auf Wiedersehen.");
		// 3 rows: the thread, the seeded reply and the new comment.
		save(comment, 3);
		FragmentForumDetail quote = tapInDetail(row(0).findViewById(R.id.list_item_forum_zitatbutton));
		// The quote body is the quoted author's login in double braces, then the quoted text, each
		// line prefixed with ">" and ending in a newline.
		assertEquals(">{{tom@portal.example}}\n>Hier könnt ihr Fragen stellen.\n",
				((EditText) quote.getView().findViewById(R.id.fragment_forum_text_edit)).getText().toString());
		// 4 rows after the quote is added.
		save(quote, 4);
		int replies = 0;
		for (JSONObject e : server.entries("forum", CLASS_7A)) {
			if (threadId.equals(e.getString("parent_id")) && e.getString("title").equals("Re: " + THREAD) && e.getInt("icon") == 3) {
				replies++;
			}
		}
		// the seeded reply has icon 0; the comment and the quote have icon 3
		assertEquals(2, replies);
	}

	@Test
	public void attachesFileFromDeviceAndFromDataStorage() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		FragmentForumDetail detail = newDraft();
		// Holds one TextView per attachment, in the order they were added.
		ViewGroup files = detail.getView().findViewById(R.id.fragment_forum_detail_filelist);
		// from the device: the picker answers with the chosen file
		detail.getView().findViewById(R.id.fragment_forum_detail_attach).performClick();
		// The positive button chooses a file from the device.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent picker = fileChooser(forum);
		File picked = new File(forum.getCacheDir(), "notizen.txt");
		Files.write(picked.toPath(), "Vokabeln der Woche\n".getBytes(StandardCharsets.UTF_8));
		// Answers the picker's request with RESULT_OK and a file URI, as the system picker would.
		shadowOf(forum).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The upload runs in the background; one child means the first attachment is in.
		waitFor("the upload", () -> files.getChildCount() == 1);
		// from the data storage: own space, folder, file
		detail.getView().findViewById(R.id.fragment_forum_detail_attach).performClick();
		// The neutral button opens the data-storage browser inside a dialog.
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ListView storage = latestDialog().findViewById(R.id.activityDataStorage_listFolder);
		for (String name : new String[]{"Alice Anders", "Unterlagen", "vokabeln.txt"}) {
			// Each folder level loads asynchronously, so the test waits for a name to appear
			// before clicking it.
			waitFor(name, () -> shadowOf(storage).findIndexOfItemContainingText(name) >= 0);
			shadowOf(storage).clickFirstItemContainingText(name);
		}
		waitFor("the export", () -> files.getChildCount() == 2);
		assertEquals("notizen.txt|vokabeln.txt", ((TextView) files.getChildAt(0)).getText() + "|" + ((TextView) files.getChildAt(1)).getText());
		write(detail, "Material", "");
		save(detail, 2);
		JSONObject stored = stored("Material");
		assertEquals(2, stored.getJSONArray("files").length());
		// "_data" holds the raw bytes the server received, so the contents are compared after
		// decoding as UTF-8.
		assertEquals("Vokabeln der Woche\n", new String((byte[]) stored.getJSONArray("files").getJSONObject(0).get("_data"), StandardCharsets.UTF_8));
		assertEquals("Haus - house\nBaum - tree\n", new String((byte[]) stored.getJSONArray("files").getJSONObject(1).get("_data"), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadsAttachmentThroughDownloadManager() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		tap(THREAD);
		((ViewGroup) row(0).findViewById(R.id.list_item_forum_filelist)).getChildAt(0).performClick();
		// The shadow's last field is filled once the app hands a request to the download manager.
		waitFor("the download", () -> DeviceDownloadManager.last != null);
		String url = shadowOf(DeviceDownloadManager.last).getUri().toString();
		assertTrue(url, url.startsWith("https://localhost/download/") && url.endsWith("/lektion1.txt"));
		// Fetches the URL from the test server to check that it serves the attachment's contents.
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("Lektion 1: Hallo und Tschüss\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void forumAdminDeletesThread() {
		// An account with admin rights on the class forum, the only one shown a delete button.
		open("tom@portal.example", "tom-pass-1");
		tap("Klasse 7a");
		tap(THREAD);
		row(0).findViewById(R.id.list_item_forum_deletebutton).performClick();
		AlertDialog confirm = latestDialog();
		assertEquals(forum.getString(R.string.activity_forum_delete_confirm_text), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the only thread reloads an empty list, which shows the no-messages toast; that
		// toast is the sign the reload is done.
		waitFor("the emptied list", () -> forum.getString(R.string.forum_no_messages).equals(latestToast()));
		// showedToast searches all toasts, needed because the latest one is the no-messages toast.
		assertTrue(ShadowToast.showedToast(forum.getString(R.string.activity_forum_detail_entry_deleted)));
		assertTrue(server.entries("forum", CLASS_7A).isEmpty());
		assertEquals(0, entries().getCount());
	}

	@Test
	public void refreshesEntriesAndQuotas() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		// Changes to the server's data are made under its lock, as its request thread reads the
		// same objects.
		synchronized (server.lock()) {
			// 2000000 bytes is 2000000 / 1048576 ≈ 1.907, shown as "1.9 MB".
			server.group(CLASS_7A).put("forum_quota", 2000000);
		}
		menuItem(forum, R.id.action_refresh, true);
		settle(forum);
		ListView groups = forum.findViewById(R.id.activity_forum_listview);
		// The refresh is asynchronous, so the test waits for the new quota text instead of
		// asserting at once.
		waitFor("the new quota", () -> text(groups.getAdapter().getView(1, null, groups), R.id.textQuota).startsWith("1.9 MB von 1.9 MB"));
		tap("Klasse 7a");
		synchronized (server.lock()) {
			stored(THREAD).put("title", "Fragen zu Lektion 1 und 2");
		}
		menuItem(forum, R.id.action_refresh, true);
		settle(forum);
		// After the second refresh, the list row shows the title renamed on the server.
		assertEquals("Fragen zu Lektion 1 und 2", text(row(0), R.id.list_item_forum_title));
	}

	@Test
	public void reloadShowsTheGroupsItsTapsOpen() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		// alice has left class 7a
		synchronized (server.lock()) {
			server.group(CLASS_7A).getJSONObject("members").remove(ALICE);
		}
		menuItem(forum, R.id.action_refresh, true);
		// the quotas of the reloaded groups are not in yet
		waitFor("the reloaded groups", () -> forum.groupList.size() == 1);
		ListView groups = forum.findViewById(R.id.activity_forum_listview);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals("Alice Anders", text(groups.getAdapter().getView(0, null, groups), R.id.textGroup));
		// Lets the pending quota requests finish before the test ends.
		settle(forum);
	}

	@Test
	public void discardsEmptyDraftAndHidesAttachWithoutQuota() throws Exception {
		synchronized (server.lock()) {
			// Set before open() so the group loads with a zero quota, which hides the attach
			// button.
			server.group(CLASS_7A).put("forum_quota", 0);
		}
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		FragmentForumDetail detail = newDraft();
		assertEquals(View.GONE, detail.getView().findViewById(R.id.fragment_forum_detail_attach).getVisibility());
		// Saving an empty draft sends nothing and returns to the list.
		detail.getView().findViewById(R.id.fragment_forum_detail_button).performClick();
		settle(forum);
		assertTrue(top() instanceof FragmentForumList);
		// Still only the seeded thread and its reply.
		assertEquals(2, server.entries("forum", CLASS_7A).size());
		// With the draft gone, the new item is offered again.
		assertTrue(menuItem(forum, R.id.action_new, false));
	}

	@Test
	public void offersWritingAndDeletingOnlyWithTheRights() {
		// carol may only read the forum of 7a
		open("carol@portal.example", "carol-pass-1");
		tap("Klasse 7a");
		assertFalse(menuItem(forum, R.id.action_new, false));
		tap(THREAD);
		// None of the comment, quote or delete buttons shows on the thread row for a read-only
		// member.
		for (int id : new int[]{R.id.list_item_forum_commentbutton, R.id.list_item_forum_zitatbutton, R.id.list_item_forum_deletebutton}) {
			assertEquals(View.GONE, row(0).findViewById(id).getVisibility());
		}
	}

	@Test
	public void writerWithoutAdminRightGetsNoDeleteButton() {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		tap(THREAD);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_item_forum_commentbutton).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.list_item_forum_deletebutton).getVisibility());
	}
}
