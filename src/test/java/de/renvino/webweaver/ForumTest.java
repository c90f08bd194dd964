package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.api.ApiService;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.fragments.FragmentForumDetail;
import de.renvino.webweaver.fragments.FragmentForumList;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Forum (J45–J52): ForumActivity with FragmentForumList, FragmentForumDetail and ForumEntriesAdapter. */
@Config(shadows = ForumTest.DownloadManagerCursor.class)
public class ForumTest extends AppTestCase {

	/** Robolectric's DownloadManager, with the isAfterLast its result cursor lacks and DownloadFile walks with. */
	@Implements(DownloadManager.class)
	public static class DownloadManagerCursor extends ShadowDownloadManager {
		static DownloadManager.Request last;

		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			last = request;
			return super.enqueue(request);
		}

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public boolean isAfterLast() {
					return getCount() == 0 || getPosition() >= getCount();
				}
			};
		}
	}

	static final String G7A = "7a@groups.portal.example", THREAD = "Fragen zur Lektion 1";

	private ForumActivity forum;

	/** waitFor, also running the requests that screens in the foreground hand to ApiService, as Android would. */
	static void await(AppTestCase test, String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			Intent service;
			while ((service = shadowOf(test.app).getNextStartedService()) != null) {
				if (ApiService.class.getName().equals(service.getComponent().getClassName())) {
					Robolectric.buildService(ApiService.class, service).create().startCommand(0, 1);
				}
			}
			return condition.getAsBoolean();
		});
	}

	/** Runs the app until the screen's spinner is gone: the request it stands for has been answered. */
	static void settle(AppTestCase test, MasterActivity screen) {
		await(test, "the answer", () -> screen.spinnerDialog == null);
	}

	/** Logs in, taps the menu button with the tag and returns the screen it opens. */
	static <T extends MasterActivity> T fromMenu(AppTestCase test, String login, String password, String tag, Class<T> screen) {
		FunctionOverviewActivity menu = test.loginToMenu(login, password);
		waitFor("the " + tag + " button", () -> menu.findViewById(R.id.gridMenu).findViewWithTag(tag) != null);
		menu.findViewById(R.id.gridMenu).findViewWithTag(tag).performClick();
		T opened = test.follow(screen);
		settle(test, opened);
		return opened;
	}

	/** Whether the toolbar shows the menu item; taps it when it does and tap is set. */
	static boolean menuItem(MasterActivity screen, int id, boolean tap) {
		shadowOf(Looper.getMainLooper()).idle();
		boolean visible = screen.toolbar.getMenu().findItem(id).isVisible();
		if (visible && tap) {
			screen.toolbar.getMenu().performIdentifierAction(id, 0);
		}
		return visible;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void open(String login, String password) {
		forum = fromMenu(this, login, password, "forum", ForumActivity.class);
		ListView groups = forum.findViewById(R.id.activity_forum_listview);
		await(this, "the quotas", () -> ((Group) groups.getAdapter().getItem(groups.getAdapter().getCount() - 1)).getForumQuota() != null);
	}

	/** The screen's top fragment (the framework's lifecycle fragment left out), or null at the group list. */
	private Fragment top() {
		Fragment top = null;
		for (Fragment f : forum.getFragmentManager().getFragments()) {
			top = f instanceof FragmentForumList || f instanceof FragmentForumDetail ? f : top;
		}
		return top;
	}

	private ListView entries() {
		return top().getView().findViewById(R.id.fragment_forum_listview);
	}

	private View row(int position) {
		return entries().getAdapter().getView(position, null, entries());
	}

	/** Taps the row with the text (a group at the top, else an entry of the top list) and waits for its entries. */
	private void tap(String text) {
		ListView list = top() == null ? forum.findViewById(R.id.activity_forum_listview) : entries();
		shadowOf(list).clickFirstItemContainingText(text);
		settle(this, forum);
	}

	private FragmentForumDetail tapInDetail(View button) {
		button.performClick();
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
		await(this, rows + " rows", () -> top() instanceof FragmentForumList && entries().getCount() == rows && forum.spinnerDialog == null);
	}

	private JSONObject stored(String title) {
		for (JSONObject e : server.entries("forum", G7A)) {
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
		View own = groups.getAdapter().getView(0, null, groups), group = groups.getAdapter().getView(1, null, groups);
		assertEquals("Alice Anders", text(own, R.id.textGroup));
		assertEquals("9.5 MB von 9.5 MB frei", text(own, R.id.textQuota));
		assertEquals("Klasse 7a", text(group, R.id.textGroup));
		assertEquals("4.8 MB von 4.8 MB frei", text(group, R.id.textQuota));
	}

	@Test
	public void browsesThreadsAndReplies() {
		open(ALICE, ALICE_PASSWORD);
		tap("Alice Anders");
		assertEquals(forum.getString(R.string.forum_no_messages), latestToast());
		forum.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		tap("Klasse 7a");
		assertEquals(1, entries().getCount());
		assertEquals(THREAD, text(row(0), R.id.list_item_forum_title));
		assertEquals("Tom Tutor", text(row(0), R.id.list_item_forum_user));
		assertTrue(text(row(0), R.id.list_item_forum_comments), text(row(0), R.id.list_item_forum_comments).matches("1 Antwort, zuletzt .* von Alice Anders"));
		tap(THREAD);
		assertEquals(2, entries().getCount());
		View parent = row(0);
		assertEquals("Hier könnt ihr Fragen stellen.", text(parent, R.id.list_item_forum_text));
		assertEquals("lektion1.txt", ((TextView) ((ViewGroup) parent.findViewById(R.id.list_item_forum_filelist)).getChildAt(0)).getText().toString());
		assertEquals("Re: " + THREAD, text(row(1), R.id.list_item_forum_title));
		assertEquals(View.GONE, row(1).findViewById(R.id.list_item_forum_commentbutton).getVisibility());
	}

	@Test
	public void postsNewThread() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		menuItem(forum, R.id.action_new, true);
		shadowOf(Looper.getMainLooper()).idle();
		FragmentForumDetail detail = (FragmentForumDetail) top();
		assertFalse(menuItem(forum, R.id.action_new, false));
		write(detail, "Hausaufgaben", "Bis wann?");
		detail.getView().findViewById(R.id.fragment_forum_detail_radio6).performClick();
		detail.getView().findViewById(R.id.fragment_forum_detail_notify).performClick();
		save(detail, 2);
		assertEquals(forum.getString(R.string.activity_forum_detail_entry_saved), latestToast());
		JSONObject stored = stored("Hausaufgaben");
		assertEquals("Bis wann?|0|5|true|alice@portal.example", stored.getString("text") + "|" + stored.getString("parent_id") + "|"
				+ stored.getInt("icon") + "|" + stored.getBoolean("_notify_author") + "|" + stored.getJSONObject("created").getJSONObject("user").getString("login"));
	}

	@Test
	public void commentsAndQuotesAnEntry() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		tap(THREAD);
		String threadId = stored(THREAD).getString("id");
		FragmentForumDetail comment = tapInDetail(row(0).findViewById(R.id.list_item_forum_commentbutton));
		assertEquals("Re: " + THREAD, ((EditText) comment.getView().findViewById(R.id.fragment_forum_title_edit)).getText().toString());
		((EditText) comment.getView().findViewById(R.id.fragment_forum_text_edit)).setText("Auf Wiedersehen.");
		save(comment, 3);
		FragmentForumDetail quote = tapInDetail(row(0).findViewById(R.id.list_item_forum_zitatbutton));
		assertEquals(">{{tom@portal.example}}\n>Hier könnt ihr Fragen stellen.\n",
				((EditText) quote.getView().findViewById(R.id.fragment_forum_text_edit)).getText().toString());
		save(quote, 4);
		int replies = 0;
		for (JSONObject e : server.entries("forum", G7A)) {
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
		menuItem(forum, R.id.action_new, true);
		shadowOf(Looper.getMainLooper()).idle();
		FragmentForumDetail detail = (FragmentForumDetail) top();
		ViewGroup files = detail.getView().findViewById(R.id.fragment_forum_detail_filelist);
		// from the device: the picker answers with the chosen file
		detail.getView().findViewById(R.id.fragment_forum_detail_attach).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult picker;
		while ((picker = shadowOf(forum).getNextStartedActivityForResult()).requestCode != UploadHelper.FILE_CHOSEN) {
		}
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		File picked = new File(forum.getCacheDir(), "notizen.txt");
		Files.write(picked.toPath(), "Vokabeln der Woche\n".getBytes(StandardCharsets.UTF_8));
		shadowOf(forum).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		await(this, "the upload", () -> files.getChildCount() == 1);
		// from the data storage: own space, folder, file
		detail.getView().findViewById(R.id.fragment_forum_detail_attach).performClick();
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ListView storage = dialog().findViewById(R.id.activityDataStorage_listFolder);
		for (String name : new String[]{"Alice Anders", "Unterlagen", "vokabeln.txt"}) {
			await(this, name, () -> shadowOf(storage).findIndexOfItemContainingText(name) >= 0);
			shadowOf(storage).clickFirstItemContainingText(name);
		}
		await(this, "the export", () -> files.getChildCount() == 2);
		assertEquals("notizen.txt|vokabeln.txt", ((TextView) files.getChildAt(0)).getText() + "|" + ((TextView) files.getChildAt(1)).getText());
		write(detail, "Material", "");
		save(detail, 2);
		JSONObject stored = stored("Material");
		assertEquals(2, stored.getJSONArray("files").length());
		assertEquals("Vokabeln der Woche\n", new String((byte[]) stored.getJSONArray("files").getJSONObject(0).get("_data"), StandardCharsets.UTF_8));
		assertEquals("Haus - house\nBaum - tree\n", new String((byte[]) stored.getJSONArray("files").getJSONObject(1).get("_data"), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadsAttachmentThroughDownloadManager() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		tap(THREAD);
		DownloadManagerCursor.last = null;
		((ViewGroup) row(0).findViewById(R.id.list_item_forum_filelist)).getChildAt(0).performClick();
		await(this, "the download", () -> DownloadManagerCursor.last != null);
		String url = shadowOf(DownloadManagerCursor.last).getUri().toString();
		assertTrue(url, url.startsWith("https://localhost/download/") && url.endsWith("/lektion1.txt"));
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("Lektion 1: Hallo und Tschüss\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void forumAdminDeletesThread() {
		open("tom@portal.example", "tom-pass-1");
		tap("Klasse 7a");
		tap(THREAD);
		row(0).findViewById(R.id.list_item_forum_deletebutton).performClick();
		AlertDialog confirm = dialog();
		assertEquals(forum.getString(R.string.activity_forum_delete_confirm_text), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(this, "the emptied list", () -> forum.getString(R.string.forum_no_messages).equals(latestToast()));
		assertTrue(ShadowToast.showedToast(forum.getString(R.string.activity_forum_detail_entry_deleted)));
		assertTrue(server.entries("forum", G7A).isEmpty());
		assertEquals(0, entries().getCount());
	}

	@Test
	public void refreshesEntriesAndQuotas() throws Exception {
		open(ALICE, ALICE_PASSWORD);
		synchronized (server.lock()) {
			server.group(G7A).put("forum_quota", 2000000);
		}
		menuItem(forum, R.id.action_refresh, true);
		settle(this, forum);
		ListView groups = forum.findViewById(R.id.activity_forum_listview);
		await(this, "the new quota", () -> text(groups.getAdapter().getView(1, null, groups), R.id.textQuota).startsWith("1.9 MB von 1.9 MB"));
		tap("Klasse 7a");
		synchronized (server.lock()) {
			stored(THREAD).put("title", "Fragen zu Lektion 1 und 2");
		}
		menuItem(forum, R.id.action_refresh, true);
		settle(this, forum);
		assertEquals("Fragen zu Lektion 1 und 2", text(row(0), R.id.list_item_forum_title));
	}

	@Test
	public void discardsEmptyDraftAndHidesAttachWithoutQuota() throws Exception {
		synchronized (server.lock()) {
			server.group(G7A).put("forum_quota", 0);
		}
		open(ALICE, ALICE_PASSWORD);
		tap("Klasse 7a");
		menuItem(forum, R.id.action_new, true);
		shadowOf(Looper.getMainLooper()).idle();
		FragmentForumDetail detail = (FragmentForumDetail) top();
		assertEquals(View.GONE, detail.getView().findViewById(R.id.fragment_forum_detail_attach).getVisibility());
		detail.getView().findViewById(R.id.fragment_forum_detail_button).performClick();
		settle(this, forum);
		assertTrue(top() instanceof FragmentForumList);
		assertEquals(2, server.entries("forum", G7A).size());
		assertTrue(menuItem(forum, R.id.action_new, false));
	}

	@Test
	public void offersWritingAndDeletingOnlyWithTheRights() {
		// carol may only read the forum of 7a
		open("carol@portal.example", "carol-pass-1");
		tap("Klasse 7a");
		assertFalse(menuItem(forum, R.id.action_new, false));
		tap(THREAD);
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
