/*
 * Drives the data storage screen end to end under Robolectric. Each test logs in through the menu,
 * taps rows, long-presses entries and picks dialog items, then checks what the list, breadcrumbs
 * and dialogs show and what the server's stored entries hold. The helpers at the bottom share the
 * storage field, which only openStorage and share set and which every list helper reads, so a test
 * must open the storage before it calls any row helper. Asynchronous work is awaited by idling the
 * main looper and by waitFor polls. Downloads go through DeviceDownloadManager, whose last request
 * completeDownload fetches, writes and reports as finished.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import de.renvino.webweaver.adapter.DatastorageEntryAdapter;
import de.renvino.webweaver.adapter.FilesAndFoldersAdapter;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.api.tasks.UploadTask;
import de.renvino.webweaver.datastorage.DownloadFile;
import de.renvino.webweaver.datastorage.EntriesDataStorage;
import de.renvino.webweaver.datastorage.UploadFile;
import de.renvino.webweaver.utility.FileUtility;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The data storage screen (jobs J29–J38) against the stand-in server. */
@Config(shadows = AppTestCase.DeviceDownloadManager.class)
public class DataStorageTest extends AppTestCase {

	/**
	 * The activity under test. It stays null until openStorage or share runs, and each call
	 * replaces it, so the helpers always read the latest screen.
	 */
	private DataStorageActivity storage;

	// J29
	@Test
	public void groupsShowTheirQuota() {
		openStorage(ALICE, ALICE_PASSWORD);
		// Group rows carry their name in R.id.textGroup, so this asserts the group list's order:
		// the own space first, then the class group.
		assertEquals(List.of("Alice Anders", "Klasse 7a"), rowTexts(R.id.textGroup));
		// The free space is the fixed quota of 10000000 minus the sum of the sizes of the group's
		// stored files, formatted by the same FileUtility.getSizeOf the app uses. With 1000 bytes
		// used, the expected text is getSizeOf(9999000) + " von " + getSizeOf(10000000) + " frei".
		String expected = FileUtility.getSizeOf(10000000 - usage(CLASS_7A)) + " von " + FileUtility.getSizeOf(10000000) + " frei";
		// Row 1 is the class group; its quota text fills in after loading, so it is polled rather
		// than read once.
		waitFor("the quota", () -> expected.equals(rowTexts(R.id.textQuota).get(1)));
	}

	// J30
	@Test
	public void browsesFoldersWithBreadcrumbs() {
		openStorage(ALICE, ALICE_PASSWORD);
		openRow("Klasse 7a");
		// A folder listing begins with a headline row ("Ordner" or "Dateien") that rowTexts
		// reports like any entry, so every expected list includes it.
		assertEquals(List.of("Ordner", "Arbeitsblätter"), rowTexts(R.id.textName));
		openRow("Arbeitsblätter");
		assertEquals(List.of("Dateien", "blatt1.txt"), rowTexts(R.id.textName));
		// The home crumb has no text but still counts, as the empty string; each opened level adds
		// one crumb.
		assertEquals(List.of("", "Klasse 7a", "Arbeitsblätter"), crumbs());
		// Crumbs are found by tag, with the group's root at tag 1; tapping it drops the deeper
		// crumb and reloads that level.
		navigation().findViewWithTag(1).performClick();
		assertEquals(List.of("Ordner", "Arbeitsblätter"), rowTexts(R.id.textName));
		assertEquals(List.of("", "Klasse 7a"), crumbs());
		// Back from a space's root returns to the group list, where no breadcrumbs remain.
		storage.onBackPressed();
		assertEquals(List.of("Alice Anders", "Klasse 7a"), rowTexts(R.id.textGroup));
		assertEquals(List.of(), crumbs());
	}

	// J31
	@Test
	public void infoShowsDetailsAndTheButtonsTheRightsAllow() {
		openFolder("Alice Anders", "Unterlagen");
		AlertDialog info = info("vokabeln.txt");
		// The creator field shows the display name, not the login.
		assertEquals("Alice Anders", ((TextView) info.findViewById(R.id.info_dialog_item_login_created)).getText().toString());
		// visibleButtons always reports buttons in its own fixed order, so the expected list
		// follows that order rather than the dialog's layout.
		assertEquals(List.of("open", "download", "move", "edit", "delete", "copy"), visibleButtons(info));
		// The negative button closes the info dialog before the test navigates away.
		info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Two back presses leave the folder and then the space, ending on the group list.
		storage.onBackPressed();
		storage.onBackPressed();
		openRow("Klasse 7a");
		openRow("Arbeitsblätter");
		// alice may write in 7a, but tom's file is not hers
		info = info("blatt1.txt");
		// Move, edit and delete are hidden here, while open, download and copy remain.
		assertEquals(List.of("open", "download", "copy"), visibleButtons(info));
		info.findViewById(R.id.info_dialog_download_button).performClick();
		// Tapping download hands a request to DeviceDownloadManager; the test ends once one has
		// been recorded.
		waitFor("the download", () -> DeviceDownloadManager.last != null);
	}

	// J32
	@Test
	public void optionsOfferTheActionsTheRightsAllow() {
		openFolder("Klasse 7a", "Arbeitsblätter");
		// The expected labels follow the order in which the options dialog lists them.
		assertEquals(List.of("Öffnen", "Herunterladen", "Kopieren"), options("blatt1.txt"));
		// Picking copy keeps the entry for a later paste, which is why the folder's options below
		// begin with "Einfügen".
		pick("Kopieren");
		storage.onBackPressed();
		storage.onBackPressed();
		openRow("Alice Anders");
		// The folder offers no download, move or copy, but the paste option leads because an entry
		// was copied just before.
		assertEquals(List.of("Einfügen", "Öffnen", "Bearbeiten", "Löschen"), options("Unterlagen"));
		// The options dialog stays open after its items are read, so it is dismissed before the
		// row can be tapped.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		openRow("Unterlagen");
		assertEquals(List.of("Öffnen", "Herunterladen", "Verschieben", "Bearbeiten", "Kopieren", "Löschen"), options("vokabeln.txt"));
	}

	// J33
	@Test
	public void opensAFileInAViewer() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		options("vokabeln.txt");
		pick("Öffnen");
		// Opening goes through a download first; its destination is a temp folder under the public
		// downloads.
		DownloadManager.Request request = nextDownload();
		assertTrue(destination(request).endsWith("/Download/temp/vokabeln.txt"));
		// The viewer is started only after the download is reported complete.
		completeDownload(request);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The file reaches the viewer as a content URI of the app's FileProvider authority under
		// the download_temp path, not as a file path.
		assertEquals("content://de.renvino.webweavervhscloud.provider/download_temp/vokabeln.txt", view.getData().toString());
	}

	// J34
	@Test
	public void downloadsAFile() throws Exception {
		openFolder("Klasse 7a", "Arbeitsblätter");
		options("blatt1.txt");
		pick("Herunterladen");
		DownloadManager.Request request = nextDownload();
		// A plain download lands directly in the downloads folder, without the temp subfolder that
		// opening uses.
		assertTrue(destination(request).endsWith("/Download/blatt1.txt"));
		// The notification must stay visible after the download completes.
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
				((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getNotificationVisibility());
		// completeDownload returns the bytes fetched from the request's URL, so this checks that
		// the server served the file's content.
		assertEquals("Arbeitsblatt 1: Begrüßungen\n", new String(completeDownload(request), StandardCharsets.UTF_8));
		// The progress spinner is cleared once the download is reported complete.
		assertNull(storage.spinnerDialog);
	}

	// J35
	@Test
	public void uploadsAFileAndAPhotoIntoTheFolder() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		// Saved before the upload to check later that the file lands in the folder that was open,
		// not at the root.
		String folder = storage.getCurrentFolderId();
		File picked = new File(app.getCacheDir(), "notizen.txt");
		Files.write(picked.toPath(), "Notizen zur Stunde\n".getBytes(StandardCharsets.UTF_8));
		uploadFromDevice(picked);
		waitFor("the uploaded file in the list", () -> rowTexts(R.id.textName).contains("notizen.txt"));
		// The stored entry's _data holds the uploaded bytes, so this compares them byte for byte
		// with the picked file.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), data(stored(ALICE, "notizen.txt")));
		assertEquals(folder, stored(ALICE, "notizen.txt").getString("folder_id"));

		// the camera writes its photo to Pictures/temp/image.jpg and returns no data
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp/image.jpg");
		// chooseOnDevice returns the intent the app launched; the photo is written only after
		// that, as the camera would do while the intent is out.
		Intent camera = chooseOnDevice();
		Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
		// With null result data, the only source for the upload is the fixed photo path.
		shadowOf(storage).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the photo in the list", () -> rowTexts(R.id.textName).contains("image.jpg"));
		// Five bytes were written, so the stored size shows the whole photo was sent.
		assertEquals(5, stored(ALICE, "image.jpg").getLong("size"));
	}

	// J36
	@Test
	public void createsAFolder() throws Exception {
		openStorage(ALICE, ALICE_PASSWORD);
		openRow("Klasse 7a");
		// Entry 0 of the new-entry dialog creates a folder.
		newEntry(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_folder_dialog_folder_name_editText)).setText("Hausaufgaben");
		((EditText) dialog.findViewById(R.id.new_folder_dialog_folder_description_editText)).setText("bis Freitag");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the new folder", () -> rowTexts(R.id.textName).contains("Hausaufgaben"));
		// Folders are stored among the group's files and found by name like them; only their type
		// marks them as folders.
		JSONObject folder = stored(CLASS_7A, "Hausaufgaben");
		assertEquals("folder", folder.getString("type"));
		assertEquals("bis Freitag", folder.getString("description"));
		// Folder id "0" is the space's root, where the folder was created.
		assertEquals("0", folder.getString("folder_id"));
	}

	// J37
	@Test
	public void editsAndMovesAFile() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		String folder = storage.getCurrentFolderId();
		options("vokabeln.txt");
		pick("Bearbeiten");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.new_folder_dialog_folder_name_editText)).setText("woerter.txt");
		((EditText) edit.findViewById(R.id.new_folder_dialog_folder_description_editText)).setText("Lektion 1");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits both for the spinner to close and for the new name on the server, since either may
		// finish first.
		waitFor("the new name", () -> storage.spinnerDialog == null && server.entries("files", ALICE).stream().anyMatch(e -> e.optString("name").equals("woerter.txt")));
		JSONObject file = stored(ALICE, "woerter.txt");
		assertEquals("Lektion 1", file.getString("description"));
		// Editing changes the name and description but keeps the file in its folder.
		assertEquals(folder, file.getString("folder_id"));

		// move it to the space's root
		moveToFirstTarget("woerter.txt");
		waitFor("the file to leave the folder", () -> !rowTexts(R.id.textName).contains("woerter.txt"));
		// The space's root has folder id "0".
		assertEquals("0", stored(ALICE, "woerter.txt").getString("folder_id"));
	}

	// J37
	@Test
	public void movesAFileFromAGroupIntoTheOwnSpace() throws Exception {
		// A member who may write in the class group, so the move below crosses from the group into
		// that member's own space.
		openStorage("bob@portal.example", "bob-pass-1");
		openRow("Klasse 7a");
		File picked = new File(app.getCacheDir(), "bob-bericht.txt");
		Files.write(picked.toPath(), "Bericht von Bob\n".getBytes(StandardCharsets.UTF_8));
		uploadFromDevice(picked);
		waitFor("the uploaded file in the list", () -> rowTexts(R.id.textName).contains("bob-bericht.txt"));

		// move it to the root of bob's own space
		moveToFirstTarget("bob-bericht.txt");
		waitFor("the file to leave the group", () -> !rowTexts(R.id.textName).contains("bob-bericht.txt"));
		// The move must remove the file from the group, not leave a copy there.
		assertFalse(server.entries("files", CLASS_7A).stream().anyMatch(e -> e.optString("name").equals("bob-bericht.txt")));
		// The bytes stored in the own space equal the uploaded ones.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), data(stored("bob@portal.example", "bob-bericht.txt")));
		assertEquals("0", stored("bob@portal.example", "bob-bericht.txt").getString("folder_id"));
		// Back to the group list, then into the member's own space to see the moved file listed.
		storage.onBackPressed();
		openRow("Bob Berger");
		assertTrue(rowTexts(R.id.textName).contains("bob-bericht.txt"));
	}

	// J37
	@Test
	public void copiesPastesAndDeletes() throws Exception {
		openFolder("Klasse 7a", "Arbeitsblätter");
		options("blatt1.txt");
		pick("Kopieren");
		storage.onBackPressed();
		storage.onBackPressed();
		openRow("Alice Anders");
		// Keeps the current adapter's entry object so that the wait below can tell when the list
		// was rebuilt.
		StorageEntry listed = entry("Unterlagen");
		options("Unterlagen");
		pick("Einfügen");
		// the import reloads the list
		waitFor("the pasted copy", () -> entry("Unterlagen") != listed);
		// The pasted copy must sit inside the folder it was pasted on, identified by that folder's
		// server id.
		String unterlagen = stored(ALICE, "Unterlagen").getString("id");
		JSONObject copy = stored(ALICE, "blatt1.txt");
		assertEquals(unterlagen, copy.getString("folder_id"));
		// The copy carries the same bytes as the group's file.
		assertArrayEquals(data(stored(CLASS_7A, "blatt1.txt")), data(copy));

		openRow("Unterlagen");
		options("blatt1.txt");
		pick("Löschen");
		waitFor("the deleted file to go", () -> !rowTexts(R.id.textName).contains("blatt1.txt"));
		// Delete removes the entry on the server as well as from the list.
		assertFalse(server.entries("files", ALICE).stream().anyMatch(e -> e.optString("name").equals("blatt1.txt")));
	}

	// J38
	@Test
	public void uploadsAFileSharedFromAnotherAppAfterLogin() throws Exception {
		// Only logs in to the menu; the share below starts the app again from StartAppActivity.
		loginToMenu(ALICE, ALICE_PASSWORD);
		// The file lies in the public downloads, unlike the app-private file that a later test
		// shares and sees refused.
		File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "rezept.txt");
		shared.getParentFile().mkdirs();
		Files.write(shared.toPath(), "Apfelkuchen\n".getBytes(StandardCharsets.UTF_8));
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		// the folder picker: the group 7a, its root
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView groups = picker.findViewById(R.id.activityDataStorage_listFolder);
		// Item 1 in the picker is the class group, matching the group list's order.
		groups.performItemClick(groups.getAdapter().getView(1, null, groups), 1, 1);
		// The positive button stays disabled until the chosen target's entries have loaded.
		waitFor("the target's entries", () -> picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the shared file on the server", () -> server.entries("files", CLASS_7A).stream().anyMatch(e -> e.optString("name").equals("rezept.txt")));
		assertEquals("Apfelkuchen\n", new String(data(stored(CLASS_7A, "rezept.txt")), StandardCharsets.UTF_8));
		assertEquals("0", stored(CLASS_7A, "rezept.txt").getString("folder_id"));
		// Once the upload is done, the shared data is no longer marked as received.
		assertFalse(SharedData.isDataReceived());
	}

	@Test
	public void uploadOverTheQuotaIsRefused() throws Exception {
		openStorage(ALICE, ALICE_PASSWORD);
		openRow("Klasse 7a");
		// The quota becomes the current usage plus 10 bytes, leaving exactly 10 bytes free for a
		// 10-byte file, so an upload that would fill the space to the byte is refused as well.
		server.group(CLASS_7A).put("quota", usage(CLASS_7A) + 10);
		File picked = new File(app.getCacheDir(), "gross.txt");
		Files.write(picked.toPath(), new byte[10]);
		uploadFromDevice(picked);
		waitFor("the refusal", () -> "Nicht genug freier Speicher für diese Datei.".equals(latestToast()));
		// The refused file never reaches the server.
		assertFalse(server.entries("files", CLASS_7A).stream().anyMatch(e -> e.optString("name").equals("gross.txt")));
	}

	@Test
	public void readOnlyMemberMayOnlyOpenAndDownload() {
		openStorage("carol@portal.example", "carol-pass-1");
		// This login belongs only to the class group, so no own space is listed.
		assertEquals(List.of("Klasse 7a"), rowTexts(R.id.textGroup));
		openRow("Klasse 7a");
		// Without a write right, the toolbar's new button is hidden.
		assertFalse(toolbarItem(R.id.action_new).isVisible());
		// A folder offers only opening.
		assertEquals(List.of("Öffnen"), options("Arbeitsblätter"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		openRow("Arbeitsblätter");
		assertEquals(List.of("Öffnen", "Herunterladen"), options("blatt1.txt"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		List<String> buttons = visibleButtons(info("blatt1.txt"));
		// The failure message is the list of visible buttons, so it shows which write button
		// appeared.
		assertFalse(buttons.toString(), buttons.contains("move") || buttons.contains("edit") || buttons.contains("delete"));
	}

	@Test
	public void shareWithoutAFileIsDropped() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// A share without EXTRA_STREAM carries no file to upload.
		share(new Intent(Intent.ACTION_SEND).setType("image/png"));
		assertEquals("Die Datei liegt nicht auf diesem Gerät.", latestToast());
		assertFalse(SharedData.isDataReceived());
		// The storage still opens on the group list, without a folder picker.
		assertEquals(List.of("Alice Anders", "Klasse 7a"), rowTexts(R.id.textGroup));
	}

	@Test
	public void shareOfAFileFromTheAppsOwnFolderIsDropped() throws Exception {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// A file in the app's private files directory.
		File own = new File(app.getFilesDir(), "eigen.txt");
		Files.write(own.toPath(), "nur für die App\n".getBytes(StandardCharsets.UTF_8));
		// Sharing it is refused with the same message as a share without a file.
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		assertEquals("Die Datei liegt nicht auf diesem Gerät.", latestToast());
		assertFalse(SharedData.isDataReceived());
	}

	@Test
	public void uploadsTheWholeFileFromAStreamThatReportsNothingAvailable() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tabelle.txt");
		picked.getParentFile().mkdirs();
		byte[] bytes = "Zeile 1\nZeile 2\n".getBytes(StandardCharsets.UTF_8);
		Files.write(picked.toPath(), bytes);
		// A content URI from the app's own provider, so the upload reads through the content
		// resolver rather than from a file path.
		Uri uri = FileProvider.getUriForFile(app, "de.renvino.webweavervhscloud.provider", picked);
		// a provider's stream, such as a pipe, that has nothing to give without blocking yet
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int available() {
				return 0;
			}
		});
		// The content URI is delivered as the chooser's answer.
		shadowOf(storage).receiveResult(chooseOnDevice(), Activity.RESULT_OK, new Intent().setData(uri));
		waitFor("the uploaded file in the list", () -> rowTexts(R.id.textName).contains("tabelle.txt"));
		// All 16 bytes (two lines of 8) must arrive, although available() never reported any.
		assertArrayEquals(bytes, data(stored(ALICE, "tabelle.txt")));
	}

	@Test
	public void uploadsTwoFilesOneAfterTheOtherThroughOneHelper() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		// One helper, made for the first login's current folder, serves both uploads, so the
		// second pick must work after the first has finished.
		UploadHelper helper = storage.newUploadHelper(ALICE, storage.getCurrentFolderId());
		for (String name : new String[]{"erste.txt", "zweite.txt"}) {
			File picked = new File(app.getCacheDir(), name);
			Files.write(picked.toPath(), name.getBytes(StandardCharsets.UTF_8));
			// selectUploadFile starts the chooser; fileChooser then returns the started intent so
			// that the result can be delivered to it.
			helper.selectUploadFile();
			shadowOf(storage).receiveResult(fileChooser(storage), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			waitFor(name + " in the list", () -> rowTexts(R.id.textName).contains(name));
		}
	}

	@Test
	public void uploadTheServerRefusesIsNotListed() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		// the server forgets every upload URL it hands out, so it answers the upload with 404
		Object store = field(server, "store");
		Field uploads = store.getClass().getDeclaredField("uploads");
		uploads.setAccessible(true);
		// A map whose put ignores its arguments keeps the uploads map empty, whatever the server
		// adds to it.
		uploads.set(store, new HashMap<String, JSONObject>() {
			@Override
			public JSONObject put(String key, JSONObject value) {
				return null;
			}
		});
		File picked = new File(app.getCacheDir(), "abgelehnt.txt");
		Files.write(picked.toPath(), "abgelehnt\n".getBytes(StandardCharsets.UTF_8));
		uploadFromDevice(picked);
		// The failure shows the upload-failed string as a toast.
		waitFor("the failure", () -> app.getString(R.string.message_upload_failed).equals(latestToast()));
		// The refused file does not appear among the stored files.
		assertFalse(server.entries("files", ALICE).stream().anyMatch(e -> e.optString("name").equals("abgelehnt.txt")));
	}

	@Test
	public void uploadTaskReportsAnErrorStatusAsError() throws Exception {
		File picked = new File(app.getCacheDir(), "brief.txt");
		Files.write(picked.toPath(), "Brief\n".getBytes(StandardCharsets.UTF_8));
		// A hand-built upload request: the source file's path goes in EXTRA_TARGET_PATH and the
		// destination in EXTRA_SERVER_URL, here an upload path the server does not know.
		Intent request = new Intent("ACTION_UPLOAD_FILE").putExtra("EXTRA_TARGET_PATH", picked.getPath())
				.putExtra("EXTRA_SERVER_URL", "https://localhost/upload/unbekannt");
		// A one-element array lets the callback lambda hand the finished intent back to the test
		// thread.
		Intent[] finished = new Intent[1];
		new UploadTask(intent -> finished[0] = intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		waitFor("the upload's end", () -> finished[0] != null);
		// An error status from the server comes back as ERROR in EXTRA_RESULT.
		assertEquals("ERROR", finished[0].getStringExtra("EXTRA_RESULT"));
	}

	@Test
	public void downloadReplacesAPartialFileWhenTheServerSendsTheWholeFile() throws Exception {
		String url = "https://localhost/shared/js/app.json";
		byte[] whole;
		// Fetches the whole file first to know the expected bytes.
		try (InputStream in = new URL(url).openStream()) {
			whole = in.readAllBytes();
		}
		// a page that ignores Range: its answer is the whole file with status 200
		File target = new File(app.getFilesDir(), "download/app.json");
		target.getParentFile().mkdirs();
		// The target starts as the first 10 bytes, as an earlier partial download would leave it.
		Files.write(target.toPath(), Arrays.copyOf(whole, 10));
		Intent request = new Intent("ACTION_DOWNLOAD_FILE").putExtra("EXTRA_TARGET_PATH", target.getPath()).putExtra("EXTRA_SERVER_URL", url);
		Intent[] finished = new Intent[1];
		new DownloadTask(intent -> finished[0] = intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		waitFor("the download's end", () -> finished[0] != null);
		assertEquals("OK", finished[0].getStringExtra("EXTRA_RESULT"));
		// The result is exactly the whole file, not the 10 old bytes followed by the full answer.
		assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aFailedDownloadReleasesTheScreen() {
		openFolder("Klasse 7a", "Arbeitsblätter");
		options("blatt1.txt");
		pick("Herunterladen");
		DownloadManager.Request request = nextDownload();
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Idling delivers the broadcast to the app's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// A failed download must clear the spinner too.
		assertNull(storage.spinnerDialog);
	}

	@Test
	public void aSecondDownloadReleasesTheFirstOnesReceiver() {
		openStorage(ALICE, ALICE_PASSWORD);
		// DownloadFile is used directly on the open activity, without the screen's options.
		DownloadFile download = new DownloadFile(storage);
		download.setFileName("a.txt");
		download.downloadFile(storage, "https://localhost/download/a");
		// A second download on the same object before the first one completed.
		download.downloadFile(storage, "https://localhost/download/b");
		// Counts the receivers whose class name starts with DownloadFile's, which covers its
		// nested and anonymous classes; exactly one may remain registered.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.broadcastReceiver.getClass().getName().startsWith(DownloadFile.class.getName())).count());
	}

	@Test
	public void optionsForAnEntryWithoutRightsOfferNothing() throws Exception {
		openStorage("carol@portal.example", "carol-pass-1");
		openRow("Klasse 7a");
		// An entry built from JSON that carries only id, name and type.
		storage.showOptions(new StorageEntry(new JSONObject().put("id", "99").put("name", "fremd.txt").put("type", "file")));
		AlertDialog dialog = latestDialog();
		// The options dialog still opens but lists no items.
		assertEquals(0, shadowOf(dialog).getItems().length);
	}

	@Test
	public void moveTargetIsTheFolderABreadcrumbWentBackTo() throws Exception {
		openFolder("Alice Anders", "Unterlagen");
		options("vokabeln.txt");
		pick("Verschieben");
		AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = move.findViewById(R.id.activityDataStorage_listFolder);
		ViewGroup crumbs = move.findViewById(R.id.activityDataStorage_navigation);
		// Item 0 is the own space.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor("the space's root", () -> move.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Stays -1 if no row is named "Unterlagen".
		int folder = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Unterlagen".equals(((StorageEntry) list.getAdapter().getItem(i)).getName())) {
				folder = i;
			}
		}
		list.performItemClick(list.getAdapter().getView(folder, null, list), folder, folder);
		// Tag 2 appears in the dialog's breadcrumbs once the folder has opened there.
		waitFor("the folder", () -> crumbs.findViewWithTag(2) != null);
		// back to the space's root, which becomes the target
		crumbs.findViewWithTag(1).performClick();
		// The move goes to the level the crumb returned to, not to the deeper folder opened last.
		move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the file to leave the folder", () -> !rowTexts(R.id.textName).contains("vokabeln.txt"));
		// The file now sits at the space's root, folder id "0".
		assertEquals("0", stored(ALICE, "vokabeln.txt").getString("folder_id"));
	}

	@Test
	public void apiFileKeepsItsUrlsThroughAParcel() throws Exception {
		// An ApiFile built from JSON with both a download and an upload URL.
		ApiFile file = new ApiFile(new JSONObject().put("id", "7").put("name", "a.txt").put("type", "file")
				.put("download_url", "https://localhost/download/a").put("upload_url", "https://localhost/upload/a"));
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(file, 0);
		// A string written after the parcelable must read back intact, which holds only if reading
		// the file consumes exactly what writing produced.
		parcel.writeString("danach");
		// Rewinds the parcel before reading.
		parcel.setDataPosition(0);
		Object read = parcel.readParcelable(ApiFile.class.getClassLoader());
		assertTrue(read.getClass().getName(), read instanceof ApiFile);
		assertEquals("https://localhost/download/a", ((ApiFile) read).getDownloadUrl());
		assertEquals("https://localhost/upload/a", ((ApiFile) read).getUploadUrl());
		assertEquals("danach", parcel.readString());
		// Returns the parcel to its pool.
		parcel.recycle();
	}

	@Test
	public void uploadFileOfAMissingPathFails() {
		File missing = new File(app.getCacheDir(), "fehlt.txt");
		// The constructor throws for a path that does not exist.
		assertThrows(FileNotFoundException.class, () -> new UploadFile(missing.getPath()));
		// It also creates no file along the way.
		assertFalse(missing.exists());
	}

	@Test
	public void aRecycledHeadlineRowLooksLikeTheOthers() {
		EntriesDataStorage headline = new EntriesDataStorage();
		headline.setType("headline");
		headline.setName("Dateien");
		EntriesDataStorage file = new EntriesDataStorage();
		file.setType("folder");
		file.setName("Unterlagen");
		// A headline row at position 0 and a folder row at position 1.
		FilesAndFoldersAdapter adapter = new FilesAndFoldersAdapter(app, new ArrayList<>(List.of(headline, file)));
		ListView parent = new ListView(app);
		View fresh = adapter.getView(1, null, parent);
		// Row 1 is drawn into the view made for the headline row, as a ListView recycles views.
		View recycled = adapter.getView(1, adapter.getView(0, null, parent), parent);
		// A recycled row must not keep the headline's background.
		assertNull(recycled.findViewById(R.id.linearlayout_list_item).getBackground());
		// The name's text size must match a freshly inflated row's, within 0.01.
		assertEquals(((TextView) fresh.findViewById(R.id.list_item_file_name)).getTextSize(),
				((TextView) recycled.findViewById(R.id.list_item_file_name)).getTextSize(), 0.01f);
	}

	// helpers

	/** Logs in, taps the menu's data storage button and waits for the group list. */
	private void openStorage(String login, String password) {
		// Replaces storage, so every later helper works on this activity.
		storage = fromMenu(login, password, "datastorage", DataStorageActivity.class);
	}

	/** Alice's data storage, at the folder in the space of the group. */
	private void openFolder(String group, String folder) {
		openStorage(ALICE, ALICE_PASSWORD);
		openRow(group);
		openRow(folder);
	}

	/** Another app shares into the app: it starts again, logs in with the saved login and opens the storage. */
	private void share(Intent intent) {
		// The incoming intent is redirected to StartAppActivity, so the app's own start path
		// handles it.
		launch(StartAppActivity.class, intent.setClass(app, StartAppActivity.class));
		// The activity that the start leads to becomes the screen under test.
		storage = follow(DataStorageActivity.class);
	}

	private ListView list() {
		return storage.findViewById(R.id.activityDataStorage_listFolder);
	}

	/** The text of one view of every row the list shows. */
	private List<String> rowTexts(int textId) {
		// Runs queued main-thread work first, so the list reflects finished loads.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = list();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is inflated fresh from the adapter rather than taken from the ListView's
			// children, so rows off screen count too; a row without that view yields null.
			TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	private int position(String name) {
		// Group lists show names in textGroup and folder listings (DatastorageEntryAdapter) in
		// textName, so the view is chosen by the adapter's type.
		List<String> names = rowTexts(list().getAdapter() instanceof DatastorageEntryAdapter ? R.id.textName : R.id.textGroup);
		// Fails with the listed names when the name is missing.
		assertTrue(name + " in " + names, names.contains(name));
		// The first row with the name wins.
		return names.indexOf(name);
	}

	private StorageEntry entry(String name) {
		// Valid only while a folder listing is shown, because of the cast.
		return ((DatastorageEntryAdapter) list().getAdapter()).getItem(position(name));
	}

	private View row(String name) {
		// A fresh row view stands in for the clicked child that ListView would pass.
		return list().getAdapter().getView(position(name), null, list());
	}

	/** Taps the row (group or folder) with this name and waits for the folder's entries. */
	private void openRow(String name) {
		// Records the crumb count before the tap.
		int before = crumbs().size(), position = position(name);
		list().performItemClick(row(name), position, position);
		// Opening is complete when a crumb has been added and a folder listing is shown.
		waitFor(name + " to open", () -> crumbs().size() > before && list().getAdapter() instanceof DatastorageEntryAdapter);
	}

	/** Long-presses an entry and returns the options offered. */
	private List<String> options(String name) {
		int position = position(name);
		// Calls the list's long-click listener directly with a fresh row view and its position.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(name), position, position);
		// The options dialog may open only after loading, so the helper waits until one is
		// showing.
		waitFor("the options", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	private void pick(String option) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the item at the index of its label, so the label must match exactly.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList().indexOf(option));
		// Lets the action the item starts run on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog info(String name) {
		// Clicks the info button of a freshly inflated row for the entry.
		row(name).findViewById(R.id.buttonInfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> visibleButtons(AlertDialog info) {
		List<String> visible = new ArrayList<>();
		// ids and names are parallel arrays; a visible button is reported by the name at the same
		// index.
		int[] ids = {R.id.info_dialog_open_button, R.id.info_dialog_download_button, R.id.info_dialog_move_button,
				R.id.info_dialog_edit_button, R.id.info_dialog_delete_button, R.id.info_dialog_copy_button};
		String[] names = {"open", "download", "move", "edit", "delete", "copy"};
		for (int i = 0; i < ids.length; i++) {
			if (info.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				visible.add(names[i]);
			}
		}
		return visible;
	}

	private ViewGroup navigation() {
		return storage.findViewById(R.id.activityDataStorage_navigation);
	}

	/** The breadcrumbs' texts; the home crumb has none. */
	private List<String> crumbs() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < navigation().getChildCount(); i++) {
			View child = navigation().getChildAt(i);
			// Only tagged children are crumbs; untagged children between them are skipped.
			if (child.getTag() != null) {
				texts.add(((TextView) child).getText().toString());
			}
		}
		return texts;
	}

	private android.view.MenuItem toolbarItem(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idles first, so the menu reflects the latest rights.
		return ((Toolbar) storage.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** The toolbar's "new" button, then entry 0 (new folder) or 1 (upload). */
	private void newEntry(int which) {
		// Fails early when the new button is hidden, for example for a read-only member.
		assertTrue(toolbarItem(R.id.action_new).isVisible());
		storage.onOptionsItemSelected(toolbarItem(R.id.action_new));
		// The item index in the new-entry list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Upload, from the device: returns the chooser the app started (file picker or camera). */
	private Intent chooseOnDevice() {
		newEntry(1);
		// The upload dialog's positive button starts the chooser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent the activity started, to which the result is delivered.
		return fileChooser(storage);
	}

	/** The picker hands back a file. */
	private void uploadFromDevice(File picked) {
		// Delivers the picked file's file URI as the chooser's result.
		shadowOf(storage).receiveResult(chooseOnDevice(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	private JSONObject stored(String owner, String name) {
		// The first stored entry with this name for this owner; orElseThrow fails the test when
		// there is none.
		return server.entries("files", owner).stream().filter(e -> e.optString("name").equals(name)).findFirst().orElseThrow();
	}

	private long usage(String owner) {
		// Sums the sizes of all the owner's stored entries; an entry without a size counts as 0.
		return server.entries("files", owner).stream().mapToLong(e -> e.optLong("size")).sum();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static byte[] data(JSONObject entry) {
		// The raw bytes the server kept for the entry, or null when it has none.
		return (byte[]) entry.opt("_data");
	}

	private DownloadManager.Request nextDownload() {
		// DeviceDownloadManager.last holds the latest request handed to the download manager.
		waitFor("the download", () -> DeviceDownloadManager.last != null);
		return DeviceDownloadManager.last;
	}

	private static String destination(DownloadManager.Request request) {
		return ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getDestination().getPath();
	}

	/** Plays the DownloadManager's part: fetches the URL, writes the file, reports the download complete. */
	private byte[] completeDownload(DownloadManager.Request request) throws Exception {
		ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
		byte[] bytes;
		// Fetches from the request's URI, as the download manager would.
		try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
			bytes = in.readAllBytes();
		}
		File file = new File(destination(request));
		// Creates missing parent folders, such as the temp folder used for opening.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		// Marks the request as successful before the broadcast, so the app's receiver finds it
		// finished.
		shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Lets the receiver run before the bytes are returned.
		shadowOf(Looper.getMainLooper()).idle();
		return bytes;
	}

	/** Moves the entry through its options into the first place that the move dialog lists: the own space's root. */
	private void moveToFirstTarget(String name) {
		options(name);
		pick("Verschieben");
		AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
		ListView groups = move.findViewById(R.id.activityDataStorage_listFolder);
		// Item 0 is the own space, whose root is the first target.
		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
		// The positive button becomes enabled once the target's entries have loaded.
		waitFor("the target's entries", () -> move.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Callers wait for the result themselves; this only confirms the move.
		move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
