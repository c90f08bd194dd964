/*
 * Drives the messenger screen under Robolectric against the fake server. openMessenger logs in,
 * opens MessengerActivity from the main menu and waits until MessengerDataLoader's import has
 * ended; helpers then tap contacts, open a conversation fragment, type and send. Results are
 * checked on three sides: rendered rows of the contact and message lists, messages stored locally
 * as found by local(), and the server's quick messages as found by kept(). Server data is read and
 * changed only under server.lock(). The controller field holds the ActivityController of the
 * latest launch, so tests can recreate, stop or relaunch that same screen.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.api.ApiJobService;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.fragments.FragmentMessengerContacts;
import de.renvino.webweaver.fragments.FragmentMessengerMessages;
import de.renvino.webweaver.messenger.MessengerDataLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Messenger (J56–J64): MessengerActivity with its contacts and conversation fragments, reached from the main menu. */
public class MessengerTest extends AppTestCase {

	/**
	 * Logins used as partners; ALICE and CLASS_7A come from AppTestCase.
	 */
	private static final String BOB = "bob@portal.example", TOM = "tom@portal.example", TINA = "tina@portal.example";

	/**
	 * Set by openMessenger and replaced by launches inside tests; it stays null until one of them
	 * runs.
	 */
	private ActivityController<MessengerActivity> controller;

	/** Alice's messenger from the main menu, once its first poll (messages, users, history) is in. */
	private MessengerActivity openMessenger() {
		// The menu button only starts the intent; launching that intent through Robolectric is
		// what actually builds the activity.
		menuButton(loginToMenu(ALICE, ALICE_PASSWORD), "messenger").performClick();
		controller = launch(MessengerActivity.class, nextStartedActivity(MessengerActivity.class));
		// The import flag drops once the first poll of messages, users and history has been
		// stored.
		waitFor("the first poll", () -> !MessengerDataLoader.isImporting());
		return controller.get();
	}

	private static ListView contacts(MessengerActivity messenger) {
		return messenger.findViewById(R.id.fragment_messenger_contacts_listview);
	}

	/** The unread badge of a contact, "" when hidden. */
	private static String badge(MessengerActivity messenger, String name) {
		ListView list = contacts(messenger);
		// Each row is rebuilt through getView with no recycled view, so it reflects the adapter's
		// current data even if the list was never laid out. A name with no row gives position -1,
		// and getView then fails.
		TextView badge = list.getAdapter().getView(row(list, R.id.list_item_messenger_contact_name, name), null, list)
				.findViewById(R.id.list_item_messenger_contact_badge);
		// A hidden badge reads as "", so a count that is present but not shown is never mistaken
		// for a visible one.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	private FragmentMessengerMessages openChat(MessengerActivity messenger, String name) {
		tap(contacts(messenger), R.id.list_item_messenger_contact_name, name);
		// The fragment field is set before the fragment's view exists, so the wait checks both.
		waitFor("the conversation", () -> messenger.fragmentMessengerMessages != null && messenger.fragmentMessengerMessages.getView() != null);
		return messenger.fragmentMessengerMessages;
	}

	private static ListView messageList(FragmentMessengerMessages chat) {
		return chat.getView().findViewById(R.id.activity_messenger_messages_list);
	}

	private static View messageRow(FragmentMessengerMessages chat, String text) {
		ListView list = messageList(chat);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The first message whose text is equal wins. The method returns null when none
			// matches, and callers that chain findViewById on that result would throw.
			if (((Message) list.getAdapter().getItem(i)).getText().equals(text)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	private static void send(FragmentMessengerMessages chat, String text) {
		((EditText) chat.getView().findViewById(R.id.activity_messenger_message_edit_text)).setText(text);
		// An empty text still goes through the send button, which is how the empty-message test
		// reaches the refusal.
		chat.getView().findViewById(R.id.activity_messenger_message_send_btn).performClick();
	}

	/** The stored message with this partner and text, or null. */
	private static Message local(String partner, String text) {
		// Scans what MessengerDataLoader.getMessages returns for the partner, with both int
		// arguments 0, and returns the first message whose text is equal.
		for (Message message : MessengerDataLoader.getMessages(User.getInstance(partner), 0, 0)) {
			if (message.getText().equals(text)) {
				return message;
			}
		}
		return null;
	}

	/** The server's quick message from, to, with this text, or null. */
	private JSONObject kept(String from, String to, String text) {
		synchronized (server.lock()) {
			for (JSONObject message : server.quickMessages()) {
				// Login of sender, login of receiver and text must all match; the first such
				// server message is returned.
				if (message.optJSONObject("from").optString("login").equals(from) && message.optJSONObject("to").optString("login").equals(to)
						&& message.optString("text").equals(text)) {
					return message;
				}
			}
		}
		return null;
	}

	private static int row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows without a view of textId are skipped by the null check, so a list mixing row
			// kinds can still be searched. The method returns -1 when no row has the text.
			TextView view = list.getAdapter().getView(i, null, list).findViewById(textId);
			if (view != null && text.equals(view.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private static void tap(ListView list, int textId, String text) {
		int position = row(list, textId, text);
		// The position is passed both as the position and as the id. A -1 from row would make
		// getView fail rather than click nothing.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The positive button of the latest dialog; its listener runs from the main looper. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button's listener posted, so its effects are
		// visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Attachment button, "Device", and the chooser answering with the file. */
	private static void attach(MessengerActivity messenger, FragmentMessengerMessages chat, File file) {
		chat.getView().findViewById(R.id.activity_messenger_message_add_file_btn).performClick();
		// The positive button is the device choice, which opens the system file chooser.
		confirm();
		// Answers the chooser request returned by fileChooser(messenger) with RESULT_OK and the
		// file's URI, as if the user had picked it.
		shadowOf(messenger).receiveResult(fileChooser(messenger), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** A picture in the device's Pictures folder; noise keeps a PNG from compressing. */
	private static File picture(String name, int width, int height, boolean noise) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[width * height];
		// A fixed seed of 7 makes the noise, and with it the compressed size, the same on every
		// run.
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			// Noise sets alpha to 0xff over a random 24-bit colour. Otherwise the image is two
			// fixed opaque colours split at width / 2; for width 1600, columns 0 to 799 take the
			// first and the rest take the second.
			pixels[i] = noise ? 0xff000000 | random.nextInt(0x1000000) : (i % width < width / 2 ? 0xff2060c0 : 0xffe0a020);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		// mkdirs creates the Pictures folder first, since the output stream cannot create missing
		// directories.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The format follows the extension: ".png" gives PNG, anything else gives JPEG.
			// Quality 90 affects only the JPEG.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void listsContactsWithUnreadCounts() throws Exception {
		// Two unread messages from BOB exist before the messenger opens, so his badge reads "2".
		server.sendQuickMessage(BOB, ALICE, "Eins", null, null);
		server.sendQuickMessage(BOB, ALICE, "Zwei", null, null);
		MessengerActivity messenger = openMessenger();
		assertEquals("2", badge(messenger, "Bob Berger"));
		assertEquals("1", badge(messenger, "Tom Tutor"));
		assertEquals("1", badge(messenger, "Klasse 7a"));
		// A contact with no unread messages has its badge hidden.
		assertEquals("", badge(messenger, "Carol Cramer"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensConversationPagedAndMarksItRead() throws Exception {
		// Together with the message already waiting from TOM, these 120 make the 121 shown on his
		// badge.
		for (int i = 1; i <= 120; i++) {
			server.sendQuickMessage(TOM, ALICE, "Nachricht " + i, null, null);
		}
		MessengerActivity messenger = openMessenger();
		assertEquals("121", badge(messenger, "Tom Tutor"));
		FragmentMessengerMessages chat = openChat(messenger, "Tom Tutor");
		ListView list = messageList(chat);
		// Only the newest 100 of the 121 messages are loaded on opening.
		assertEquals(100, list.getAdapter().getCount());
		// Opening the conversation resets the stored new-message count for TOM to 0.
		assertEquals(0, MessengerDataLoader.getNewMessageCount(User.getInstance(TOM)));
		// scrolled to the top, the older page is added
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(121, list.getAdapter().getCount());
		messenger.onBackPressed();
		// Back returns to the contact list, where the badge for this contact is now hidden.
		assertEquals("", badge(messenger, "Tom Tutor"));
	}

	@Test
	public void sendsTextToUserAndGroup() throws Exception {
		MessengerActivity messenger = openMessenger();
		send(openChat(messenger, "Bob Berger"), "Hallo Bob");
		waitFor("the delivery", () -> local(BOB, "Hallo Bob").getDelivered());
		// The server id stored locally equals the id the server gave the kept message, which links
		// the two copies.
		assertEquals((long) kept(ALICE, BOB, "Hallo Bob").getLong("id"), (long) local(BOB, "Hallo Bob").getServerId());

		messenger.onBackPressed();
		FragmentMessengerMessages group = openChat(messenger, "Klasse 7a");
		// For a group, the message input layout is shown, so members can write to it.
		assertEquals(View.VISIBLE, group.getView().findViewById(R.id.activity_messenger_message_layout).getVisibility());
		send(group, "Hallo Klasse");
		waitFor("the delivery", () -> local(CLASS_7A, "Hallo Klasse").getDelivered());
		assertNotNull(kept(ALICE, CLASS_7A, "Hallo Klasse"));
	}

	@Test
	public void resendsFailedMessage() throws Exception {
		MessengerActivity messenger = openMessenger();
		FragmentMessengerMessages chat = openChat(messenger, "Bob Berger");
		// The rights array is fetched once; the same object is edited under the lock now and again
		// later.
		JSONArray rights = server.account(ALICE).getJSONArray("rights");
		synchronized (server.lock()) {
			// her class grants her the messenger too
			server.group(CLASS_7A).getJSONObject("members").put(ALICE, new JSONArray());
			// The loop runs from the end so that removing an entry does not shift the indices
			// still to be visited.
			for (int i = rights.length() - 1; i >= 0; i--) {
				if (rights.getString(i).equals("messenger")) {
					rights.remove(i);
				}
			}
		}
		send(chat, "Bist du da?");
		// The send fails with an error text stored on the message, and nothing reaches the server.
		waitFor("the failure", () -> !local(BOB, "Bist du da?").getErrorText().isEmpty());
		assertNull(kept(ALICE, BOB, "Bist du da?"));
		synchronized (server.lock()) {
			// The right is restored before the resend, so the second attempt can succeed.
			rights.put("messenger");
		}
		View errorIcon = messageRow(chat, "Bist du da?").findViewById(R.id.messenger_error_icon);
		assertEquals(View.VISIBLE, errorIcon.getVisibility());
		// The error icon opens a dialog whose positive button resends the same stored message.
		errorIcon.performClick();
		confirm();
		waitFor("the resend", () -> local(BOB, "Bist du da?").getDelivered());
		// A successful resend clears the stored error text, and the server now holds the message.
		assertEquals("", local(BOB, "Bist du da?").getErrorText());
		assertNotNull(kept(ALICE, BOB, "Bist du da?"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendsPhotoScaledDown() throws Exception {
		MessengerActivity messenger = openMessenger();
		FragmentMessengerMessages chat = openChat(messenger, "Bob Berger");
		((EditText) chat.getView().findViewById(R.id.activity_messenger_message_edit_text)).setText("Urlaub");
		// A 1600x1200 JPEG is attached, with the text typed beforehand as its caption.
		attach(messenger, chat, picture("urlaub.jpg", 1600, 1200, false));
		waitFor("the photo on the server", () -> kept(ALICE, BOB, "Urlaub") != null);
		JSONObject file = kept(ALICE, BOB, "Urlaub").getJSONObject("file");
		assertEquals("urlaub.jpg", file.getString("name"));
		byte[] data = (byte[]) file.get("_data");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeByteArray read only the dimensions, without building a
		// bitmap.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		// Both sides are scaled by the same factor, 1600 to 1200 and 1200 to 900, which keeps the
		// 4:3 ratio.
		assertEquals(1200, bounds.outWidth);
		assertEquals(900, bounds.outHeight);
		waitFor("the delivery", () -> local(BOB, "Urlaub").getDelivered());
		Message sent = local(BOB, "Urlaub");
		assertEquals("urlaub.jpg", sent.getFileName());
		// The sender's local copy holds exactly the scaled bytes that were uploaded, not the
		// original picture.
		assertArrayEquals(data, Files.readAllBytes(FileRequest.createMessagePath(app, sent.getLocalFileUrl()).toPath()));
	}

	@Test
	public void sendsFileFromDataStorage() throws Exception {
		MessengerActivity messenger = openMessenger();
		FragmentMessengerMessages chat = openChat(messenger, "Bob Berger");
		((EditText) chat.getView().findViewById(R.id.activity_messenger_message_edit_text)).setText("Hier das Arbeitsblatt");
		chat.getView().findViewById(R.id.activity_messenger_message_add_file_btn).performClick();
		// The neutral button picks the data storage instead of the device.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling shows the storage dialog that the button posted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView storage = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.activityDataStorage_listFolder);
		// Each tap loads the next level, from owner to folder to file, so every tap waits for its
		// row to appear first.
		tap(storage, R.id.textGroup, "Alice Anders");
		waitFor("the folders", () -> row(storage, R.id.textName, "Unterlagen") >= 0);
		tap(storage, R.id.textName, "Unterlagen");
		waitFor("the files", () -> row(storage, R.id.textName, "vokabeln.txt") >= 0);
		tap(storage, R.id.textName, "vokabeln.txt");
		waitFor("the delivery", () -> local(BOB, "Hier das Arbeitsblatt") != null && local(BOB, "Hier das Arbeitsblatt").getDelivered());
		JSONObject file = kept(ALICE, BOB, "Hier das Arbeitsblatt").getJSONObject("file");
		assertEquals("vokabeln.txt", file.getString("name"));
		byte[] data = "Haus - house\nBaum - tree\n".getBytes(StandardCharsets.UTF_8);
		// The server receives the stored file's exact bytes under its original name.
		assertArrayEquals(data, (byte[]) file.get("_data"));
		// the sender keeps a copy, fetched through the export's download URL
		waitFor("the copy", () -> FileRequest.createMessagePath(app, local(BOB, "Hier das Arbeitsblatt").getLocalFileUrl()).length() == data.length);
	}

	@Test
	public void opensAttachmentThroughFileProvider() throws Exception {
		byte[] data = "Brot\nMilch\n".getBytes(StandardCharsets.UTF_8);
		// An incoming message from BOB carries a file attachment.
		server.sendQuickMessage(BOB, ALICE, "Die Liste", "liste.txt", data);
		MessengerActivity messenger = openMessenger();
		FragmentMessengerMessages chat = openChat(messenger, "Bob Berger");
		// The attachment downloads by itself, and the file-name link appears once the download is
		// complete.
		waitFor("the download", () -> FileRequest.createMessagePath(app, local(BOB, "Die Liste").getLocalFileUrl()).length() == data.length);
		waitFor("the link", () -> messageRow(chat, "Die Liste").findViewById(R.id.text_filename_received).getVisibility() == View.VISIBLE);
		messageRow(chat, "Die Liste").findViewById(R.id.text_filename_received).performClick();
		// The link starts an ACTION_VIEW through the app's content provider with type text/plain.
		Intent view = shadowOf(messenger).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("de.renvino.webweavervhscloud.provider", view.getData().getAuthority());
		assertEquals("text/plain", view.getType());
		// The file being viewed is a copy in the public Downloads folder, named after the URI's
		// last segment.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), view.getData().getLastPathSegment());
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		messenger.onBackPressed();
		// Leaving the conversation deletes that copy again.
		assertFalse(copy.exists());
	}

	@Test
	public void downloadsIncomingAttachmentResumingPartialFile() throws Exception {
		// Each line is 16 characters but 17 bytes, since "ü" takes 2 bytes in UTF-8, so 300 lines
		// make 5100 bytes, well past the 1000-byte cut below.
		byte[] data = "Zeile für Zeile\n".repeat(300).getBytes(StandardCharsets.UTF_8);
		server.sendQuickMessage(BOB, ALICE, "Die Liste", "liste.txt", data);
		openMessenger();
		waitFor("the download", () -> FileRequest.createMessagePath(app, local(BOB, "Die Liste").getLocalFileUrl()).length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(FileRequest.createMessagePath(app, local(BOB, "Die Liste").getLocalFileUrl()).toPath()));

		// a download broken off after 1000 bytes asks only for the rest
		FileRequest again = FileRequest.downloadMessengerAttachment(local(BOB, "Die Liste"));
		File partial = FileRequest.createMessagePath(app, local(BOB, "Die Liste").getLocalFileUrl());
		// Keeps only the first 1000 bytes of the completed file, as a broken-off download would
		// have left it.
		Files.write(partial.toPath(), Arrays.copyOf(data, 1000));
		again.start(app);
		// Had the whole file been fetched again and appended, the file would be 1000 + 5100 = 6100
		// bytes, and the byte comparison would fail.
		waitFor("the resumed download", () -> partial.length() >= data.length);
		assertArrayEquals(data, Files.readAllBytes(partial.toPath()));
	}

	/** The "unknown error" alerts shown so far. */
	private long errorAlerts() {
		// Counts every AlertDialog shown so far whose message equals the SOAP_errno_notfound
		// string.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
				&& app.getString(R.string.SOAP_errno_notfound).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
	}

	private void runFor(long millis) {
		// Uses the wall clock, not the looper's clock, so background work gets real time to run;
		// waitFor simply polls until the deadline has passed.
		long end = System.currentTimeMillis() + millis;
		waitFor("the time to pass", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void opensConversationOfflineWithoutEndlessDownloads() throws Exception {
		byte[] data = "Brot\nMilch\n".getBytes(StandardCharsets.UTF_8);
		server.sendQuickMessage(BOB, ALICE, "Die Liste", "liste.txt", data);
		MessengerActivity messenger = openMessenger();
		// the history downloads it once more
		waitFor("the download", () -> local(BOB, "Die Liste").getHistory()
				&& FileRequest.createMessagePath(app, local(BOB, "Die Liste").getLocalFileUrl()).length() == data.length);
		// The local file is deleted and the server stopped, so opening the conversation has to try
		// the download again and fails.
		FileRequest.createMessagePath(app, local(BOB, "Die Liste").getLocalFileUrl()).delete();
		server.stop();
		openChat(messenger, "Bob Berger");
		runFor(1000);
		long alerts = errorAlerts();
		// At least one error alert appears within the first second.
		assertTrue(alerts > 0);
		// no further attempts while the server stays away
		runFor(1000);
		// The count stays the same over the next second, which shows that no further download
		// attempts were made.
		assertEquals(alerts, errorAlerts());
	}

	@Test
	public void deletesConversationLocally() throws Exception {
		server.sendQuickMessage(TINA, ALICE, "Hallo, hier ist Tina", null, null);
		MessengerActivity messenger = openMessenger();
		openChat(messenger, "Tina Trainer");
		// The menu's delete item asks for confirmation, and confirm() accepts it.
		shadowOf(messenger).clickMenuItem(R.id.action_delete);
		confirm();
		assertNull(messenger.fragmentMessengerMessages);
		assertNull(local(TINA, "Hallo, hier ist Tina"));
		// Tina is no contact of Alice's, so she leaves the list; Tom stays with his conversation
		assertEquals(-1, row(contacts(messenger), R.id.list_item_messenger_contact_name, "Tina Trainer"));
		assertNotNull(local(TOM, "Hallo Alice, wie geht es?"));
		// The delete is local only: the server still keeps the message.
		assertNotNull(kept(TINA, ALICE, "Hallo, hier ist Tina"));
	}

	@Test
	public void pollsMessagesAndHistoryWhileInFront() throws Exception {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		// Logging in schedules job 1, which runs ApiJobService.
		JobInfo job = scheduler.getPendingJob(1);
		assertEquals(ApiJobService.class.getName(), job.getService().getClassName());
		server.sendQuickMessage(BOB, ALICE, "Kommst du morgen?", null, null);
		server.sendQuickMessage(ALICE, BOB, "Ja, bis morgen", null, null);

		// the scheduler starts the job once it is due
		scheduler.cancel(1);
		ServiceController<ApiJobService> run = Robolectric.buildService(ApiJobService.class).create();
		// Per the JobService contract, true means the job keeps working in the background until it
		// reports itself finished.
		assertTrue(run.get().onStartJob(null));
		waitFor("the job", () -> shadowOf(run.get()).getIsJobFinished() && !MessengerDataLoader.isImporting());
		Message incoming = local(BOB, "Kommst du morgen?");
		// The incoming message is new, while the message sent by ALICE is stored as from her and
		// as history.
		assertTrue(incoming.getNewMessage());
		Message mine = local(BOB, "Ja, bis morgen");
		assertTrue(mine.getFromMe());
		assertTrue(mine.getHistory());
		assertEquals("3", ((TextView) menuButton(menu, "messenger").findViewById(R.id.textBadge)).getText().toString());
		// After the run, job 1 is pending again.
		assertNotNull(scheduler.getPendingJob(1));

		// within 30 s of the last poll a run loads nothing
		ServiceController<ApiJobService> early = Robolectric.buildService(ApiJobService.class).create();
		// A second run within 30 s of the last poll finishes at once, and no service is started.
		early.get().onStartJob(null);
		assertTrue(shadowOf(early.get()).getIsJobFinished());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void refusesEmptyMessageAndKeepsPartnerWhenRecreated() throws Exception {
		MessengerActivity messenger = openMessenger();
		send(openChat(messenger, "Bob Berger"), "");
		// An empty text is refused with a toast and nothing is stored for BOB.
		assertToast(app.getString(R.string.activity_messenger_missing_message));
		assertEquals(0, MessengerDataLoader.getMessages(User.getInstance(BOB), 0, 0).size());

		// recreated by Android (a turned device), the conversation comes back with its partner, over one contact list
		controller.recreate();
		FragmentMessengerMessages restored = null;
		int contactLists = 0;
		for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
			if (fragment instanceof FragmentMessengerMessages) {
				restored = (FragmentMessengerMessages) fragment;
			}
			contactLists += fragment instanceof FragmentMessengerContacts ? 1 : 0;
		}
		// Exactly one contact fragment exists after the restore, and the activity's field points
		// at the restored conversation fragment.
		assertEquals(1, contactLists);
		assertSame(restored, controller.get().fragmentMessengerMessages);
		// The restored fragment still knows its partner, so the message reaches BOB on the server.
		send(restored, "Hallo?");
		waitFor("the delivery", () -> kept(ALICE, BOB, "Hallo?") != null);
	}

	/** The conversations open on the screen. */
	private static int conversations(MessengerActivity messenger) {
		// Idling first lets pending fragment transactions commit before the fragments are counted.
		shadowOf(Looper.getMainLooper()).idle();
		int open = 0;
		for (Fragment fragment : messenger.getFragmentManager().getFragments()) {
			open += fragment instanceof FragmentMessengerMessages ? 1 : 0;
		}
		return open;
	}

	@Test
	public void launchWithMessageOpensItsConversationOnce() throws Exception {
		openMessenger();
		// The first screen is stopped and destroyed completely before the relaunch.
		controller.pause().stop().destroy();
		// a notification's launch names the message
		controller = launch(MessengerActivity.class, new Intent(app, MessengerActivity.class)
				.putExtra("message", (int) local(TOM, "Hallo Alice, wie geht es?").getId()));
		// One conversation is open after the launch, still one after recreate, and still one after
		// a new intent without the extra.
		assertEquals(1, conversations(controller.get()));
		controller.recreate();
		assertEquals(1, conversations(controller.get()));
		controller.newIntent(new Intent(app, MessengerActivity.class));
		assertEquals(1, conversations(controller.get()));
	}

	@Test
	public void storedMessageKeepsItsPartner() throws Exception {
		openMessenger();
		Message stored = local(TOM, "Hallo Alice, wie geht es?");
		// The message read back from storage carries its partner's login and name.
		assertEquals(TOM, stored.getPartner().getLogin());
		assertEquals("Tom Tutor", stored.getPartner().getName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void refusesFileOverLimitAndUnknownType() throws Exception {
		MessengerActivity messenger = openMessenger();
		FragmentMessengerMessages chat = openChat(messenger, "Bob Berger");
		// 1200x1100 px of noise, sent unscaled, is a PNG of over 2,000,000 bytes
		attach(messenger, chat, picture("rauschen.png", 1200, 1100, true));
		// Picking the oversized picture is refused with a size toast.
		assertToast(app.getString(R.string.upload_helper_file_size_error_messenger));
		// A file with an unknown extension has no MIME type, so picking it is refused with its own
		// toast.
		File unknown = new File(app.getExternalFilesDir(null), "daten.unbekannt");
		Files.write(unknown.toPath(), new byte[]{1, 2, 3});
		attach(messenger, chat, unknown);
		assertToast(app.getString(R.string.messenger_uploadfile_mimetype_notfound));
		waitFor("any request", () -> true);
		// No message with empty text reached the server from either attempt, since the text field
		// was never filled.
		assertNull(kept(ALICE, BOB, ""));
	}

	// J56 check: a user as the server sends it (no server id, no online flag) goes into a parcel
	@Test
	public void userFromServerParcels() throws Exception {
		// Only login and name are set, as in the user JSON the server sends.
		User user = new User(new JSONObject().put("login", BOB).put("name", "Bob Berger"));
		Parcel parcel = Parcel.obtain();
		user.writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before it is read back.
		parcel.setDataPosition(0);
		User back = User.CREATOR.createFromParcel(parcel);
		assertEquals("Bob Berger", back.getName());
		// Fields missing from the JSON read back from the parcel as 0.
		assertEquals(0L, (long) back.getServerId());
		assertEquals(0, (int) back.getIsOnline());
		parcel.recycle();
	}
}
