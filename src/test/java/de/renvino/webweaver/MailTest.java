/*
 * Drives the mail screen end to end under Robolectric against the fake server from AppTestCase.
 * Each test logs in, reaches EmailActivity through the courselet menu or the main-menu popup, and
 * waits until the folder load has finished. Assertions then check three places together: the
 * screen's adapter and views, the rows the app stores through DataSource, and the server's
 * per-login mail lists reached through mails(). Server data is changed only inside
 * synchronized(server.lock()), so edits never interleave with requests the server is answering.
 * The shadowed DownloadManager named in the class's Config lets the attachment test finish a
 * download by hand.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.MailFolder;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.view.EmailAttachmentView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

/** Mail (J39–J44): EmailActivity, reached through the courselet menu's mail button or the tutor screen. */
@Config(shadows = AppTestCase.DeviceDownloadManager.class)
public class MailTest extends AppTestCase {

	private static final String TOM = "tom@portal.example";
	private static final String WELCOME = "Willkommen im Kurs";

	// Mail opens from the main menu's popup and from the courselet menu's "mail" and "tutor" buttons; the courselet menu
	// has no entry but the courselet settings' Back, so it is started directly after the login.
	private <T extends Activity> T fromCourseletMenu(String tag, Class<T> next) {
		// The login comes first so the session exists before the courselet menu is launched
		// directly. tapMenuButton then returns the activity that the tapped button starts, typed
		// as next.
		loginToMenu(ALICE, ALICE_PASSWORD);
		CourseletMenuActivity menu = launch(CourseletMenuActivity.class, new Intent(app, CourseletMenuActivity.class)).get();
		return tapMenuButton(menu, tag, next);
	}

	private EmailActivity openInbox() {
		EmailActivity mail = fromCourseletMenu("mail", EmailActivity.class);
		// the folder spinner's first layout selects the inbox once more, which loads it again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both conditions are needed: the progress dialog must be gone and at least one row must
		// be listed, because an empty adapter with no dialog would also mean "done".
		waitFor("the inbox", () -> mail.spinnerDialog == null && mail.emailAdapter.getCount() > 0);
		return mail;
	}

	private List<JSONObject> mails(String login, String folder) {
		// The server keys mail lists as "login:folder", so mails(ALICE, "inbox") reads the list
		// stored under ALICE + ":inbox". The tests edit this list to change what the server serves
		// next.
		return server.entries("mail", login + ":" + folder);
	}

	private static List rows(String where) {
		// The table name is the model class's simple name, and where is pasted in as query text,
		// so values inside it must carry their own quotes, as in "user = '" + ALICE + "'".
		return DataSource.readList(Email.class.getSimpleName(), where);
	}

	private static void open(EmailActivity mail, String subject) {
		// Clicks the first row whose text contains subject; when several rows match, only the
		// first one opens.
		shadowOf((ListView) mail.findViewById(R.id.list_messages)).clickFirstItemContainingText(subject);
	}

	private static void send(EmailActivity mail) {
		// The same button composes, replies or sends depending on what is showing. On the list it
		// opens an empty compose view, with a mail open it starts a reply, and in the compose view
		// it sends.
		mail.findViewById(R.id.buttonComposeMail).performClick();
	}

	@Test
	public void listsFoldersAndSelectsInbox() {
		EmailActivity mail = openInbox();
		// the course's translation mail_folders_hide ("drafts") keeps the drafts out
		StringBuilder names = new StringBuilder();
		// Reads the stored folders for this user only, in stored order; that order is what the
		// string compared below depends on.
		for (Object folder : DataSource.readList(MailFolder.class.getSimpleName(), "user = '" + ALICE + "'")) {
			names.append(((MailFolder) folder).getFolderName()).append(' ');
		}
		// The trailing space comes from the loop appending ' ' after every name, including the
		// last.
		assertEquals("Inbox Sent Trash ", names.toString());
		Spinner spinner = mail.findViewById(R.id.spinnerFolder);
		// The spinner lists exactly the three stored folders, and the inbox is preselected.
		assertEquals(3, spinner.getCount());
		assertEquals("inbox", ((MailFolder) spinner.getSelectedItem()).getFolderId());
	}

	@Test
	public void readsFolderAndRefreshesIt() throws Exception {
		EmailActivity mail = openInbox();
		assertEquals(WELCOME, mail.emailAdapter.getItem(0).getSubject());
		assertEquals(1, rows("folderId = 'inbox' AND user = '" + ALICE + "'").size());
		// the server drops the welcome mail and receives a new one; a pull on the list refreshes it
		synchronized (server.lock()) {
			mails(ALICE, "inbox").clear();
			// The new mail is flagged unread, so the final check shows that the stored row takes
			// its flag from the server's copy.
			mails(ALICE, "inbox").add(new JSONObject().put("id", "900").put("subject", "Neuer Termin")
					.put("from", new JSONObject().put("login", TOM).put("name", "Tom Tutor")).put("date", 1700000000L).put("is_unread", true));
		}
		View list = mail.findViewById(R.id.swipeRefresh);
		// All events share one timestamp. A down at y=10, then 40 moves in 20 px steps up to y=800
		// and an up there, pull the list far enough for SwipeRefreshLayout to start refreshing on
		// release.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 800; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
		// The layout reports refreshing immediately on release, before any request has run.
		assertTrue(((SwipeRefreshLayout) list).isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// a device tells the spinner's animation end from the frame that draws it; Robolectric draws none
		Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		circle.setAccessible(true);
		animationEnd.setAccessible(true);
		// Reflection reaches SwipeRefreshLayout's private mCircleView and the hidden
		// View.onAnimationEnd; calling it fires the end-of-animation listener that passes the
		// refresh on to the app, and without it no reload starts.
		animationEnd.invoke(circle.get(list));
		waitFor("the refreshed inbox", () -> "Neuer Termin".equals(mail.emailAdapter.getItem(0).getSubject()));
		// After the refresh, the adapter holds only the new mail and the old one is gone from the
		// list.
		assertEquals(1, mail.emailAdapter.getCount());
		List kept = rows("folderId = 'inbox' AND user = '" + ALICE + "'");
		assertEquals(1, kept.size());
		// The store also keeps exactly one inbox row, and that row is the new unread mail, not the
		// dropped one.
		assertTrue(((Email) kept.get(0)).getUnread());
	}

	@Test
	public void readsMailKeepsBodyAndClearsUnread() {
		EmailActivity mail = openInbox();
		// The mail starts out unread, so the checks after opening prove that opening it clears the
		// flag.
		assertTrue(mail.emailAdapter.getItem(0).getUnread());
		open(mail, WELCOME);
		// The body view only exists once the detail view has been inflated, so its presence is
		// checked before its text is read.
		waitFor("the body", () -> mail.findViewById(R.id.textBody) != null && text(mail, R.id.textBody).startsWith("Hallo Alice,"));
		assertEquals(WELCOME, text(mail, R.id.textSubject));
		assertEquals("Tom Tutor", text(mail, R.id.textContact));
		// Opening the mail also clears is_unread on the server's copy, not only locally.
		assertFalse(mails(ALICE, "inbox").get(0).optBoolean("is_unread"));
		// the row keeps the body, stays in its folder and is read
		Email row = (Email) rows("folderId = 'inbox' AND user = '" + ALICE + "'").get(0);
		assertEquals("Hallo Alice,\nwillkommen im Kurs!\nTom", row.getBody());
		assertFalse(row.getUnread());
		assertEquals(WELCOME, row.getSubject());
	}

	@Test
	public void opensAttachmentThroughDownloadManager() throws Exception {
		EmailActivity mail = openInbox();
		open(mail, WELCOME);
		// The attachment row appears only with the opened mail, so the wait checks the container
		// exists before counting its children.
		waitFor("the attachment", () -> mail.findViewById(R.id.layoutAttachments) != null
				&& ((ViewGroup) mail.findViewById(R.id.layoutAttachments)).getChildCount() == 1);
		EmailAttachmentView attachment = (EmailAttachmentView) ((ViewGroup) mail.findViewById(R.id.layoutAttachments)).getChildAt(0);
		assertEquals("kursplan.txt", ((TextView) attachment.findViewById(R.id.textTitle)).getText().toString());
		// The click hands the file to the system DownloadManager, which the class Config replaces
		// with a shadow.
		attachment.performClick();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Waits for exactly one queued request, the only download this test starts.
		waitFor("the download", () -> downloads.query(new DownloadManager.Query()).getCount() == 1);
		Cursor queued = downloads.query(new DownloadManager.Query());
		queued.moveToFirst();
		// the app enqueues the served URL into Downloads/temp; the device's download service fetches it
		String url = queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI));
		assertTrue(url, url.startsWith("https://localhost/download/") && url.endsWith("/kursplan.txt"));
		File target = new File(Uri.parse(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
		assertTrue(target.getPath(), target.getPath().endsWith("Download/temp/kursplan.txt"));
		// The test fetches the URL itself and writes the bytes to the queued target, the part the
		// device's download service would do.
		try (InputStream in = new URL(url).openStream()) {
			Files.write(target.toPath(), in.readAllBytes());
		}
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
		// Marking the request successful and broadcasting completion is what lets the app treat
		// the download as finished and open the file.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The file opens through a content URI under the provider's download_temp path, not
		// through the raw file path in Download/temp.
		assertEquals("content://de.renvino.webweavervhscloud.provider/download_temp/kursplan.txt", nextPageOpened().getData().toString());
		assertEquals("Montag: Lektion 1\nMittwoch: Lektion 2\n", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		// The progress dialog is closed once the file has been handed on.
		assertNull(mail.spinnerDialog);
	}

	@Test
	public void sendsMailToTutorFromTutorScreen() {
		// The tutor screen is reached from the courselet menu's "tutor" button; its mail button
		// then starts EmailActivity.
		TutorActivity tutor = fromCourseletMenu("tutor", TutorActivity.class);
		tutor.findViewById(R.id.buttonEmail).performClick();
		EmailActivity mail = follow(EmailActivity.class);
		waitFor("the compose view", () -> mail.findViewById(R.id.editSubject) != null);
		// The compose view opened from the tutor screen preselects TOM as the recipient.
		assertEquals(TOM, ((User) ((Spinner) mail.findViewById(R.id.spinnerContact)).getSelectedItem()).getLogin());
		((EditText) mail.findViewById(R.id.editSubject)).setText("Frage");
		((EditText) mail.findViewById(R.id.editBody)).setText("Wann ist der Test?");
		send(mail);
		waitFor("the confirmation", () -> Translator.getTranslation("confirm_send_email").equals(latestToast()));
		// The sent mail shows up first in the recipient's server inbox. Its text is stored as
		// body_plain, and the sender is the logged-in user.
		JSONObject sent = mails(TOM, "inbox").get(0);
		assertEquals("Frage", sent.optString("subject"));
		assertEquals("Wann ist der Test?", sent.optString("body_plain"));
		assertEquals(ALICE, sent.optJSONObject("from").optString("login"));
		// The compose fragment is dropped once the send is confirmed.
		assertNull(mail.fragmentEmailCompose);
	}

	@Test
	public void repliesToSenderWithQuote() {
		EmailActivity mail = openInbox();
		open(mail, WELCOME);
		waitFor("the body", () -> mail.findViewById(R.id.textBody) != null && !text(mail, R.id.textBody).isEmpty());
		// With a mail open, the button starts a reply rather than a new mail.
		send(mail);
		waitFor("the reply view", () -> mail.findViewById(R.id.editSubject) != null);
		// The reply subject is the translated prefix, one space and the original subject.
		assertEquals(Translator.getTranslation("email_subject_answer_prefix") + " " + WELCOME, text(mail, R.id.editSubject));
		// Sends right away without typing, so the body holds only the quote.
		send(mail);
		waitFor("the confirmation", () -> Translator.getTranslation("confirm_send_email").equals(latestToast()));
		JSONObject reply = mails(TOM, "inbox").get(0);
		// The quote is two newlines followed by every original line prefixed with "> ", and a
		// final newline; the three body lines become three quoted lines.
		assertEquals("\n\n> Hallo Alice,\n> willkommen im Kurs!\n> Tom\n", reply.optString("body_plain"));
		assertEquals(ALICE, reply.optJSONObject("from").optString("login"));
	}

	@Test
	public void emptySubjectSendsNothing() {
		EmailActivity mail = openInbox();
		// From the list, the first press opens an empty compose view.
		send(mail);
		waitFor("the compose view", () -> mail.findViewById(R.id.editSubject) != null);
		((EditText) mail.findViewById(R.id.editBody)).setText("ohne Betreff");
		// With a body but no subject, the send is refused with a toast.
		send(mail);
		assertEquals(Translator.getTranslation("email_empty_subject_toast"), latestToast());
		// Nothing is started as a service, and the compose fragment stays so the typed body is not
		// lost.
		assertNull(shadowOf(app).getNextStartedService());
		assertNotNull(mail.fragmentEmailCompose);
	}

	@Test
	public void offlineComposeShowsNetworkError() {
		EmailActivity mail = openInbox();
		// A null active network makes the device count as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The press is refused before any compose view is made: a network error toast appears and
		// there is no compose fragment.
		send(mail);
		assertEquals(Translator.getTranslation("network_error"), latestToast());
		assertNull(mail.fragmentEmailCompose);
	}

	@Test
	public void contactSpinnerLeavesTheChosenFolder() {
		EmailActivity mail = openInbox();
		((Spinner) mail.findViewById(R.id.spinnerFolder)).setSelection(1);
		settle(mail);
		assertEquals("sent", mail.currentFolder.getFolderId());
		// the contact spinner reports its selection, as after its first layout on a device
		Spinner contact = mail.findViewById(R.id.spinnerSender);
		// onItemSelected is shared by the activity's spinners, so a selection reported by the
		// contact spinner must not change the current folder.
		mail.onItemSelected(contact, null, 0, 0);
		assertEquals("sent", mail.currentFolder.getFolderId());
	}

	@Test
	public void reopenedFromMenuPopupShowsStoredInbox() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		// This time the mail screen is reached through the main menu's popup instead of the
		// courselet menu.
		popup(menu, R.id.action_mail);
		EmailActivity first = follow(EmailActivity.class);
		waitFor("the inbox", () -> first.spinnerDialog == null && first.emailAdapter.getCount() > 0);
		// Back finishes the screen, which leaves the stored folders and mails behind for the
		// second opening.
		first.onBackPressed();
		assertTrue(first.isFinishing());
		// the folders are stored now, so the new screen selects the stored inbox while it is created
		popup(menu, R.id.action_mail);
		EmailActivity mail = follow(EmailActivity.class);
		// Before any waiting, the new screen already has the inbox selected and its stored mail in
		// the adapter.
		assertEquals("inbox", ((MailFolder) ((Spinner) mail.findViewById(R.id.spinnerFolder)).getSelectedItem()).getFolderId());
		assertEquals(WELCOME, mail.emailAdapter.getItem(0).getSubject());
		settle(mail);
		// After settling, the reload from the server still leaves one row, so the stored and the
		// loaded mail are not listed twice.
		assertEquals(1, mail.emailAdapter.getCount());
	}

	@Test
	public void storedFoldersKeepTheInboxFlag() {
		openInbox();
		List stored = DataSource.readList(MailFolder.class.getSimpleName(), "user = '" + ALICE + "' AND folderId = 'inbox'");
		// A folder read back from storage still reports getInbox() as true.
		assertTrue(((MailFolder) stored.get(0)).getInbox());
	}

	@Test
	public void tapOnSubjectOpensMail() {
		EmailActivity mail = openInbox();
		ListView list = mail.findViewById(R.id.list_messages);
		// A click on the subject's view inside the row, rather than on the row itself, also opens
		// the mail.
		list.getChildAt(0).findViewById(R.id.textTitle).performClick();
		waitFor("the body", () -> mail.findViewById(R.id.textBody) != null && text(mail, R.id.textBody).startsWith("Hallo Alice,"));
	}

	@Test
	public void courseHidingAllFoldersLeavesNoEndlessRequests() {
		// editCourse swaps the first course text for the second, so the course now hides all four
		// folders instead of drafts only.
		server.editCourse("\"mail_folders_hide\": {\"de\": \"drafts\"}", "\"mail_folders_hide\": {\"de\": \"inbox,sent,drafts,trash\"}");
		EmailActivity mail = fromCourseletMenu("mail", EmailActivity.class);
		settle(mail);
		// Settling, idling a second and settling again gives any follow-up load a chance to queue
		// before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle(mail);
		// With every folder hidden, the spinner is empty and no folder becomes current.
		assertEquals(0, ((Spinner) mail.findViewById(R.id.spinnerFolder)).getCount());
		assertNull(mail.currentFolder);
	}

	@Test
	public void failedReadRestoresUnreadFlag() throws Exception {
		EmailActivity mail = openInbox();
		// the server now refuses the mailbox (errno 102), so the read fails
		synchronized (server.lock()) {
			// An empty rights array makes the server refuse the mailbox for ALICE.
			server.account(ALICE).put("rights", new JSONArray());
		}
		open(mail, WELCOME);
		// The flag is cleared locally as soon as the mail is opened, before the request answers.
		assertFalse(mail.emailAdapter.getItem(0).getUnread());
		// When the read fails, the adapter's row becomes unread again, and the stored row is
		// restored too.
		waitFor("the unread flag back", () -> mail.emailAdapter.getItem(0).getUnread());
		assertTrue(((Email) rows("folderId = 'inbox' AND user = '" + ALICE + "'").get(0)).getUnread());
	}
}
