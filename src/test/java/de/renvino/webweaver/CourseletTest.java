/*
 * Exercises the courselet part of the app against the test server. Helpers log in, open the
 * courselet menu, answer its first-run offer and move through lessons, units and courselet pages
 * by tapping rows inside fragments found by tag. The courselet page is driven by passing JSON
 * requests to its WebViewClient, the way the page itself sends them, and the tests then read the
 * JavaScript callback it evaluates. Work done on another device is simulated by posting JSON-RPC
 * batches straight to the server; the tests then let the app sync and check both the local result
 * tables and the server's stored progress. Downloads count as done once they open as readable zip
 * files in the app's courselets folder.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.api.requests.CourseletRequest;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The courselets (jobs J69–J84): course menu, lessons, the courselet page and its bridge, status, results and tutor. */
public class CourseletTest extends AppTestCase {

	/**
	 * Owner logins of the two courselet sets used here: the course's own courselets, and the pool
	 * whose courselets can be assigned.
	 */
	private static final String KURS = "kurs@portal.example", POOL = "pool@portal.example";

	/** The first-run offer. */
	private static final String OFFER = "Die erste Lektion jetzt herunterladen?";

	/**
	 * One running id shared by request and call; the page's callback echoes the id of the request,
	 * so tests compare the callback with calls right after each request.
	 */
	private int calls;

	// J69: browse sections, units and courselets
	@Test
	public void browsesLessonsAndOpensTheFirstCourseletOfAUnit() {
		CourseletListActivity lessons = lessons();
		assertEquals("Lektion 1: Hallo!", text(row(fragment(lessons, "Sections"), 0), R.id.textTitle));
		// Tapping the section row replaces the section list with that section's units in the Units
		// fragment.
		row(fragment(lessons, "Sections"), 0).performClick();
		assertEquals("Begrüßen und zählen", text(row(fragment(lessons, "Units"), 0), R.id.textTitle));
		assertEquals("Test zur Lektion 1", text(row(fragment(lessons, "Units"), 1), R.id.textCenter));
		row(fragment(lessons, "Units"), 0).performClick();
		CourseletBrowserActivity page = follow(CourseletBrowserActivity.class);
		// Unit 0's first courselet is 1001, passed to the page in its intent.
		assertEquals("1001", page.getIntent().getStringExtra(CourseletBrowserActivity.KEY_COURSELET));
		String url = shadowOf(page.contentWebView).getLastLoadedUrl();
		// The page loads the unpacked runtime's index.html from the current folder, with the
		// courselet id prefixed by P- as a query parameter and further parameters after the &.
		assertTrue(url, url.startsWith("file://" + courselets() + "current/index.html?courselet_vhs_id=P-1001&"));
		// The written index.html must contain this text, and courselet.js must be present beside
		// it, which shows the runtime was unpacked into current.
		assertTrue(FileUtility.readFromFilePath(courselets() + "current/index.html").contains("{app: 0,app:1}"));
		assertTrue(new File(courselets() + "current/courselet.js").exists());
	}

	// J70 on mobile data: asked first, then downloaded
	@Test
	public void downloadsASectionOnMobileDataAfterAsking() {
		// Answering yes to the mobile-data question starts the download. All three courselets of
		// section 0 must be complete zips, and then the row's icon turns into the delete icon.
		CourseletListActivity lessons = downloadOnMobileData(AlertDialog.BUTTON_POSITIVE);
		waitFor("the section's courselets", () -> zipped("1001", "1002", "1003"));
		waitFor("the delete icon", () -> icon(row(fragment(lessons, "Sections"), 0), R.id.imageDownload) == R.drawable.filestorage_icondelete);
	}

	// J71 (after a download over Wi-Fi, which starts without asking)
	@Test
	public void deletesADownloadedSection() {
		CourseletListActivity lessons = lessons();
		// With Wi-Fi on, the download starts at once, and the null check shows that the
		// mobile-data question was never asked.
		row(fragment(lessons, "Sections"), 0).findViewById(R.id.imageDownload).performClick();
		waitFor("the section's courselets", () -> zipped("1001", "1002", "1003")
				&& icon(row(fragment(lessons, "Sections"), 0), R.id.imageDownload) == R.drawable.filestorage_icondelete);
		assertNull(dialog("Ohne WLAN herunterladen?"));
		row(fragment(lessons, "Sections"), 0).findViewById(R.id.imageDownload).performClick();
		// A second tap on the same icon now offers deletion; confirming removes all three zips and
		// brings back the download icon.
		answer("Die heruntergeladene Lektion löschen?", AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(zip("1001")).exists() || new File(zip("1002")).exists() || new File(zip("1003")).exists());
		assertEquals(R.drawable.filestorage_icondownload, icon(row(fragment(lessons, "Sections"), 0), R.id.imageDownload));
	}

	// J72
	@Test
	public void showsSectionAndUnitInfo() {
		CourseletListActivity lessons = lessons();
		// The section's info icon shows its learning goals in the Units fragment; the overview
		// button then returns to the unit list, so the unit's own info can be opened next.
		row(fragment(lessons, "Sections"), 0).findViewById(R.id.imageInfo).performClick();
		View info = fragment(lessons, "Units");
		assertEquals("Lernziele", text(info, R.id.textTitle));
		assertTrue(text(info, R.id.textDetail).contains("sich begrüßen"));
		info.findViewById(R.id.buttonOverview).performClick();
		row(fragment(lessons, "Units"), 0).findViewById(R.id.imageInfo).performClick();
		ViewGroup rows = fragment(lessons, "Units").findViewById(R.id.layoutCourselets);
		// Unit 0 holds two courselets, and both still show the undone status icon.
		assertEquals(2, rows.getChildCount());
		assertEquals("Begrüßen", text(rows.getChildAt(0), R.id.textTitle));
		assertEquals("Zahlen", text(rows.getChildAt(1), R.id.textTitle));
		assertEquals(R.drawable.ex_undone, icon(rows.getChildAt(0), R.id.imageStatus));
	}

	// J73: the page's bridge requests, the sync after a commit, and on to the next courselet
	@Test
	public void worksThroughACourseletAndSyncsItsResult() throws Exception {
		CourseletBrowserActivity page = openUnit(lessons(), 0);
		// Before anything is saved, the suspend data comes back as an empty string in a callback
		// with the same id as the request.
		request(page, "get_suspend_data", new JSONObject());
		assertEquals("courselet_external_callback(" + calls + ", {'suspend_data':''});", shadowOf(page.contentWebView).getLastEvaluatedJavascript());
		// A pageload event records the page as the last page of the local result at once, before
		// any sync.
		request(page, "event", json("event", "pageload", "page_id", "p1"));
		assertEquals("p1", CourseletResult.findByCourseletIdAndLogin(KURS, "1001").getLastPageId());
		request(page, "add_result", json("page_id", "p1", "score", 1, "score_max", 1, "time", 4, "exists", true, "attempts", 1));
		request(page, "set_suspend_data", json("suspend_data", "0"));
		request(page, "commit", new JSONObject());
		// commit answers with a callback that carries no data.
		assertEquals("courselet_external_callback(" + calls + ");", shadowOf(page.contentWebView).getLastEvaluatedJavascript());
		// Advances the looper by three seconds of fake time, so work posted with a delay after the
		// commit runs before the test waits for the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor("the result on the server", () -> "0".equals(onServer(KURS, "1001", "connection").optString("suspend_data"))
				&& onServer(KURS, "1001", "_pages").has("p1"));
		assertEquals(1, onServer(KURS, "1001", "_pages").getJSONObject("p1").getInt("score"));
		// After the sync the page result's transfer state is 2; the pending results saved
		// elsewhere in this class use 1.
		assertEquals(2, (int) CourseletDetailResult.getResultDetails(KURS, "1001").get(0).getTransferState());
		// beforenextpageload with wraparound opens the next courselet, 1002, and finishes the
		// current page.
		request(page, "event", json("event", "beforenextpageload", "wraparound", true));
		assertEquals("1002", follow(CourseletBrowserActivity.class).getIntent().getStringExtra(CourseletBrowserActivity.KEY_COURSELET));
		assertTrue(page.isFinishing());
	}

	// J74
	@Test
	public void continueLearningStartsWithTheFirstCourselet() {
		// Continue goes through WaitingActivity, which starts the first courselet of unit 0 and
		// then finishes itself.
		menu().findViewById(R.id.textContinue).performClick();
		WaitingActivity waiting = follow(WaitingActivity.class);
		Intent page = nextStartedActivity(CourseletBrowserActivity.class);
		assertEquals("1001", page.getStringExtra(CourseletBrowserActivity.KEY_COURSELET));
		assertEquals(0, page.getIntExtra(CourseletBrowserActivity.KEY_UNIT, -1));
		assertTrue(waiting.isFinishing());
	}

	// J75
	@Test
	public void bookmarksACourseletAndRemovesTheBookmark() throws Exception {
		CourseletBrowserActivity page = openUnit(lessons(), 0);
		// The bookmark item toggles: the first click sets the flag on the server and locally, the
		// second click clears it.
		shadowOf(page).clickMenuItem(R.id.action_bookmark);
		waitFor("the bookmark", () -> page.currentResult.getBookmarked());
		assertTrue(onServer(KURS, "1001", "connection").getBoolean("is_bookmarked"));
		assertTrue(CourseletResult.findByCourseletIdAndLogin(KURS, "1001").getBookmarked());
		shadowOf(page).clickMenuItem(R.id.action_bookmark);
		waitFor("the bookmark to go", () -> !page.currentResult.getBookmarked());
		assertFalse(onServer(KURS, "1001", "connection").getBoolean("is_bookmarked"));
	}

	// J76
	@Test
	public void opensTheContextHelpOfACourseletPage() throws Exception {
		CourseletBrowserActivity page = openUnit(lessons(), 0);
		// The help item is visible on this page; it opens the help courselet 1009 with the current
		// page id as meta help, while the original page stays open.
		shadowOf(page).clickMenuItem(R.id.action_contextmenu);
		View item = page.popupContext.findViewById(R.id.action_context_help);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		CourseletBrowserActivity help = follow(CourseletBrowserActivity.class);
		assertEquals("1009", help.getIntent().getStringExtra(CourseletBrowserActivity.KEY_COURSELET));
		assertEquals("p1", help.getIntent().getStringExtra(CourseletBrowserActivity.KEY_META_HELP));
		assertTrue(shadowOf(help.contentWebView).getLastLoadedUrl().startsWith("file://" + courselets() + "contexthelp/index.html?"));
		assertFalse(page.isFinishing());
		// Once the help page reports its page load, metaHelp is cleared.
		request(help, "event", json("event", "pageload", "page_id", "p1"));
		assertEquals(null, help.metaHelp);
	}

	// J77: results and suspend data made on another device come down with the sync
	@Test
	public void syncPullsProgressAndPageResults() throws Exception {
		CourseletMenuActivity menu = menu();
		// Two page results for the test 1003 and suspend data for 1002 are stored as if they came
		// from another device; opening the status screen triggers the sync that brings them down.
		otherDevice(KURS, call("add_result", "id", "1003", "page_id", "p1", "score", 1, "time", 9),
				call("add_result", "id", "1003", "page_id", "p2", "score", 0, "time", 7), call("set_suspend_data", "id", "1002", "suspend_data", "1"));
		tapMenuButton(menu, "exercise", CourseletStatusActivity.class);
		waitFor("the page results", () -> CourseletDetailResult.getResultDetails(KURS, "1003").size() == 2);
		assertEquals(1, (int) CourseletDetailResult.findByCourseletIdLoginAndPage(KURS, "1003", "p1").getScore());
		assertEquals(0, (int) CourseletDetailResult.findByCourseletIdLoginAndPage(KURS, "1003", "p2").getScore());
		assertEquals("1", CourseletSuspendData.findByCourseletLoginAndId(KURS, "1002").getSuspendData());
		// After the pull, a progress timestamp is kept in the CourseletLoader preferences under
		// progress_since followed by the user's login.
		assertTrue(app.getSharedPreferences("CourseletLoader", Context.MODE_PRIVATE).getLong("progress_since" + ALICE, 0) > 0);
	}

	// J78: the status lists the courselets assigned from the pool, and opens them
	@Test
	public void statusListsAssignedCourselets() throws Exception {
		CourseletMenuActivity menu = menu();
		// Suspend data on pool courselet 2001 makes it one of the user's assigned courselets, and
		// it is listed at position 1.
		otherDevice(POOL, call("set_suspend_data", "id", "2001", "suspend_data", "0"));
		CourseletStatusActivity status = tapMenuButton(menu, "exercise", CourseletStatusActivity.class);
		ListView list = status.findViewById(R.id.listAssigned);
		waitFor("the assigned courselet", () -> "Farben".equals(text(list.getAdapter().getView(1, null, list), R.id.textTitle)));
		assertEquals("Zusatzübungen", text(list.getAdapter().getView(1, null, list), R.id.textSection));
		// Clicking position 1 opens that assigned courselet.
		list.performItemClick(null, 1, 1);
		assertEquals("2001", nextStartedActivity(CourseletBrowserActivity.class).getStringExtra(CourseletBrowserActivity.KEY_COURSELET));
	}

	// J79: results and badges, and deleting a test's result; offline the delete is refused
	@Test
	public void showsResultsAndBadgesAndDeletesATestResult() throws Exception {
		CourseletMenuActivity menu = menu();
		// One of the two pages right gives the test 1003 its 50 % score and the wrong-result mark;
		// 1001 gets a result as well.
		otherDevice(KURS, call("add_result", "id", "1003", "page_id", "p1", "score", 1, "time", 9),
				call("add_result", "id", "1003", "page_id", "p2", "score", 0, "time", 7), call("add_result", "id", "1001", "page_id", "p1", "score", 1, "time", 5));
		CourseletStatusActivity status = tapMenuButton(menu, "exercise", CourseletStatusActivity.class);
		status.findViewById(R.id.buttonResults).performClick();
		View results = fragment(status, "Results");
		waitFor("the test's score", () -> "50 %".equals(text(results, R.id.textProgress)));
		assertEquals(R.drawable.badge_completed, icon(results.findViewById(R.id.layoutResults), R.id.imageView));
		assertEquals(R.drawable.ex_wrong, icon(results, R.id.imageFinished));
		// 1001 and the test 1003 (one page right) done, of the three courselets counting for the lesson's progress
		assertEquals(66, ((ProgressBar) results.findViewById(R.id.progressBar)).getProgress());

		// Keeps the current network so it can be restored after the offline step.
		NetworkInfo online = connectivity().getActiveNetworkInfo();
		// With no active network the delete is refused with the no-connection dialog, and both
		// page results stay on the server.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		results.findViewById(R.id.imageDelete).performClick();
		assertNotNull(dialog("Keine Verbindung zum Internet."));
		assertEquals(2, onServer(KURS, "1003", "_pages").length());

		shadowOf(connectivity()).setActiveNetworkInfo(online);
		// Back online, the delete asks first; confirming removes the pages on the server and the
		// local page results.
		results.findViewById(R.id.imageDelete).performClick();
		answer("Dieses Ergebnis löschen?", AlertDialog.BUTTON_POSITIVE);
		waitFor("the result deleted on the server", () -> onServer(KURS, "1003", "_pages").length() == 0);
		assertTrue(CourseletDetailResult.getResultDetails(KURS, "1003").isEmpty());
	}

	// J80: my courses (bookmarked) and the finished pool courselets
	@Test
	public void myCoursesShowBookmarksAndFinishedCourselets() throws Exception {
		CourseletMenuActivity menu = menu();
		// A bookmark on 1002 and a result on pool courselet 2001 come from another device; waiting
		// for 2001 to have a completed date makes sure the sync has run before the training view
		// opens.
		otherDevice(KURS, call("add_bookmark", "id", "1002"));
		otherDevice(POOL, call("add_result", "id", "2001", "page_id", "p1", "score", 1, "time", 3));
		CourseletStatusActivity status = tapMenuButton(menu, "exercise", CourseletStatusActivity.class);
		waitFor("the sync", () -> CourseletResult.findByCourseletIdAndLogin(POOL, "2001").getCompleted() != null);
		status.findViewById(R.id.buttonTraining).performClick();
		View courses = fragment(status, "Results");
		StickyListHeadersListView list = courses.findViewById(R.id.courseList);
		// The sticky-header list's adapter builds rows against the wrapped ListView, so that list
		// is passed as the parent.
		assertEquals("Zahlen", text(list.getAdapter().getView(0, null, list.getWrappedList()), R.id.textTitle));
		// The finished label is shown because a pool courselet is completed; tapping it lists that
		// courselet.
		TextView finished = courses.findViewById(R.id.labelStatusActualAssigned);
		assertEquals(View.VISIBLE, finished.getVisibility());
		finished.performClick();
		ListView done = fragment(status, "Results").findViewById(R.id.listAssigned);
		assertEquals("Farben", text(done.getAdapter().getView(0, null, done), R.id.textTitle));
	}

	// J81 and the unknown course code (110)
	@Test
	public void showsTheTutorMailsAndChangesTutorByCourseCode() throws Exception {
		TutorActivity tutor = tapMenuButton(menu(), "tutor", TutorActivity.class);
		assertEquals("Tom Tutor", ((TextView) tutor.findViewById(R.id.textTutor)).getText().toString());
		tutor.findViewById(R.id.buttonViewTutor).performClick();
		// The tutor's profile is shown in a fragment tagged Units.
		waitFor("the tutor's profile", () -> tutor.getFragmentManager().findFragmentByTag("Units") != null);
		View profile = tutor.getFragmentManager().findFragmentByTag("Units").getView();
		assertEquals("Volkshochschule Beispielstadt", text(profile, R.id.textCompany));
		assertEquals("Deutsch", text(profile, R.id.textFirstLanguage));
		// Back closes the profile so the tutor screen's own buttons are used next.
		tutor.onBackPressed();

		tutor.findViewById(R.id.buttonEmail).performClick();
		EmailActivity mail = follow(EmailActivity.class);
		assertNotNull(mail.fragmentEmailCompose);

		((EditText) tutor.findViewById(R.id.editTutorCode)).setText("kurs99");
		tutor.findViewById(R.id.buttonChangeTutor).performClick();
		waitFor("the error", () -> dialog("Kurs nicht gefunden.") != null);

		((EditText) tutor.findViewById(R.id.editTutorCode)).setText("kurs42");
		tutor.findViewById(R.id.buttonChangeTutor).performClick();
		waitFor("the new tutor", () -> "Tina Trainer".equals(((TextView) tutor.findViewById(R.id.textTutor)).getText().toString()));
		assertNotNull(dialog("Kursleitung geändert"));
		assertTrue(server.group("kurs42@groups.portal.example").getJSONObject("members").has(ALICE));
		assertEquals("tina@portal.example", server.account(ALICE).getString("moderator"));
	}

	// J82: help from the menu, the sound table from the lessons' context menu; info, vocabulary and phrasebook
	// have no entry in any menu, so they are started directly
	@Test
	public void opensHelpInfoSoundTableVocabularyAndPhrasebook() {
		CourseletMenuActivity menu = menu();
		HelpActivity help = tapMenuButton(menu, "help", HelpActivity.class);
		// Help only starts the help courselet 1006 with sub folder help, and then finishes itself.
		assertOpens("1006", "help");
		assertTrue(help.isFinishing());

		CourseletListActivity lessons = tapMenuButton(menu, "lektionen", CourseletListActivity.class);
		shadowOf(lessons).clickMenuItem(R.id.action_contextmenu);
		// The sound table is reached through the lessons' context popup and in turn opens its own
		// courselet.
		lessons.popupContext.findViewById(R.id.action_sound_table).performClick();
		follow(SoundTableActivity.class);
		assertOpens("1008", "soundtable");

		launch(CourseletInfoActivity.class, new Intent(app, CourseletInfoActivity.class));
		assertOpens("1007", "info");
		// Both trainers use VocabularyActivity's section list; tapping section 0 opens 1004 for
		// the vocabulary and 1005 for the phrasebook, both without a sub folder, so the page lives
		// in current.
		for (Class<? extends VocabularyActivity> trainer : List.of(VocabularyActivity.class, PhrasebookActivity.class)) {
			VocabularyActivity screen = launch(trainer, new Intent(app, trainer)).get();
			ListView sections = screen.findViewById(R.id.listSections);
			sections.performItemClick(sections.getAdapter().getView(0, null, sections), 0, 0);
			assertOpens(trainer == VocabularyActivity.class ? "1004" : "1005", null);
		}
	}

	// J83: the courselet menu and its one-time offer to download the first lesson
	@Test
	public void courseletMenuOffersTheFirstLessonOnce() {
		CourseletMenuActivity menu = courseletMenu();
		// The menu's buttons are checked by their tags, in order.
		assertEquals(List.of("lektionen", "exercise", "tutor", "mail", "browser", "help"), menuTags(menu));
		AlertDialog offer = dialog(OFFER);
		// Accepting the offer downloads the first lesson's three courselets plus help and info.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the first lesson, help and info", () -> zipped("1001", "1002", "1003", "1006", "1007"));
		// Starting the menu again shows no new offer: the newest dialog with that text is still
		// the one already answered.
		launch(CourseletMenuActivity.class, new Intent(app, CourseletMenuActivity.class));
		assertSame(offer, dialog(OFFER));
	}

	// J84: a changed course and runtime are fetched on the next start of the courselet menu
	@Test
	public void updatesTheCourseStructureAndRuntime() throws Exception {
		courseletMenu();
		// The structure file in the files folder holds the served course, and its runtime version
		// hash equals the hash saved in the settings.
		String served = FileUtility.readFromFilePath(new File(app.getFilesDir(), StructureLoader.DEFINITION_FILENAME).getPath());
		assertTrue(served.contains("\"Lektion 1: Hallo!\""));
		String runtime = runtimeHash();
		assertEquals(new JSONObject(served).getJSONObject("courselets").getJSONObject("runtime").getString("version_hash"), runtime);
		// editCourse replaces text in the served course; changing both the title and the runtime
		// hash makes the next menu start fetch the new structure and runtime.
		server.editCourse("Lektion 1: Hallo!", "Lektion 1: Guten Tag!");
		server.editCourse(runtime, "runtime-2");
		launch(CourseletMenuActivity.class, new Intent(app, CourseletMenuActivity.class));
		waitFor("the new runtime", () -> "runtime-2".equals(runtimeHash()));
		assertEquals("Lektion 1: Guten Tag!", StructureLoader.getInstance().getSections().get(0).getTitle());
	}

	// checks

	@Test
	public void anEmptyUnitCannotBeOpened() {
		CourseletListActivity lessons = lessons();
		row(fragment(lessons, "Sections"), 0).performClick();
		// Unit 2 of the first section has no courselets, so tapping it only shows a toast.
		row(fragment(lessons, "Units"), 2).performClick();
		assertToast("Diese Einheit ist leer.");
	}

	@Test
	public void downloadRefusedOnMobileDataLoadsNothing() {
		// Refusing the mobile-data question leaves no zip behind and keeps the download icon.
		CourseletListActivity lessons = downloadOnMobileData(AlertDialog.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(zip("1001")).exists() || new File(zip("1002")).exists() || new File(zip("1003")).exists());
		assertEquals(R.drawable.filestorage_icondownload, icon(row(fragment(lessons, "Sections"), 0), R.id.imageDownload));
	}

	@Test
	public void theOverviewOfASectionsInfoOpensThatSection() {
		// two sections of level A2 ahead of the lesson, which the lessons list (level A1) shows alone
		String a2 = "{\"login\": \"kurs@portal.example\", \"title\": \"Lektion %s\", \"lernstufe\": {\"ident\": \"A2\"}, \"ident\": \"L%s\", "
				+ "\"image\": {\"png\": \"section_default.png\"}, \"einheiten\": [{\"title\": \"Bald\", \"type\": \"UEBUNG\", \"ident\": \"L%sE1\", \"courselets\": []}]}, ";
		// The two A2 sections are inserted in front of the lesson by replacing its opening text
		// with themselves plus that same text, so the lesson is no longer first in the full course
		// and the overview has to open it as that section.
		server.editCourse("{\"login\": \"kurs@portal.example\", \"title\": \"Lektion 1: Hallo!\"",
				String.format(a2, 2, 2, 2) + String.format(a2, 3, 3, 3) + "{\"login\": \"kurs@portal.example\", \"title\": \"Lektion 1: Hallo!\"");
		CourseletListActivity lessons = lessons();
		row(fragment(lessons, "Sections"), 0).findViewById(R.id.imageInfo).performClick();
		fragment(lessons, "Units").findViewById(R.id.buttonOverview).performClick();
		assertEquals("Begrüßen und zählen", text(row(fragment(lessons, "Units"), 0), R.id.textTitle));
	}

	@Test
	public void suspendDataWithALineBreakAndABackslashReachesThePage() throws Exception {
		CourseletBrowserActivity page = openUnit(lessons(), 0);
		// The line break and the backslash must come back escaped inside the JavaScript string:
		// the line break as backslash-n, and one backslash as two.
		request(page, "set_suspend_data", json("suspend_data", "Zeile 1\nC:\\kurs"));
		request(page, "get_suspend_data", new JSONObject());
		assertEquals("courselet_external_callback(" + calls + ", {'suspend_data':'Zeile 1\\nC:\\\\kurs'});",
				shadowOf(page.contentWebView).getLastEvaluatedJavascript());
	}

	@Test
	public void theStatusRecreatedKeepsOneCopyOfItsScreens() {
		menu();
		// Extra action 2 opens the status screen directly. After it is recreated there must still
		// be one back-stack entry and one Status fragment, not a second copy.
		ActivityController<CourseletStatusActivity> status = launch(CourseletStatusActivity.class,
				new Intent(app, CourseletStatusActivity.class).putExtra("EXTRA_NOTIFICATION_ACTION", 2));
		shadowOf(Looper.getMainLooper()).idle();
		status.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, status.get().getFragmentManager().getBackStackEntryCount());
		assertEquals(1, status.get().getFragmentManager().getFragments().stream().filter(shown -> "Status".equals(shown.getTag())).count());
	}

	@Test
	public void theNewestOfTwoPendingResultsIsFound() {
		menu();
		// Two pending results for the same courselet get timestamps 100 and 200; the lookup must
		// return the one with 200, whose last page is p2.
		for (int page = 1; page <= 2; page++) {
			CourseletResult pending = new CourseletResult();
			pending.setLogin(KURS);
			pending.setCourseletId("1001");
			pending.setTransferState(1);
			pending.setUpdateTimestamp(100L * page);
			pending.setLastPageId("p" + page);
			pending.save();
		}
		assertEquals("p2", CourseletResult.findByCourseletIdAndLogin(KURS, "1001").getLastPageId());
	}

	@Test
	public void aResultNeverScoredHasNoPercent() {
		// A result with nothing set reports 0 percent.
		assertEquals(0, new CourseletDetailResult().getPercent(), 0);
	}

	@Test
	public void resultsWithoutLoginAreSentWithTheirCourseletsLogin() {
		// Result 1001 is saved without a login and 1002 with the course's login; after the batch
		// is sent, 1001 is found under its courselet's login.
		menu();
		List<CourseletDetailResult> pending = new ArrayList<>();
		for (String id : new String[]{"1001", "1002"}) {
			CourseletDetailResult result = new CourseletDetailResult();
			result.setLogin(id.equals("1002") ? KURS : null);
			result.setCourseletId(id);
			result.setPageId("p1");
			result.update();
			pending.add(result);
		}
		CourseletRequest.addResultRequest(pending);
		assertEquals(1, CourseletDetailResult.getResultDetails(KURS, "1001").size());
	}

	@Test
	public void aCourseletWithANullTitleKeepsItsOtherFields() throws Exception {
		// A JSON null title must not stop the reader from taking the fields that follow it.
		Courselet courselet = new Courselet(new JsonReader(new StringReader("{\"id\": \"1001\", \"title\": null, \"login\": \"kurs@portal.example\"}")));
		assertEquals("1001", courselet.getId());
		assertEquals(KURS, courselet.getLogin());
	}

	// helpers

	/** Logs in and opens the courselet menu (the app has no entry to it but the courselet settings' Back), until the course and its runtime are in. */
	private CourseletMenuActivity courseletMenu() {
		// Logs in through the main menu first, since that is where the course and runtime load.
		loginToMenu(ALICE, ALICE_PASSWORD);
		// loaded by the main menu
		waitFor("the course and its runtime", () -> !runtimeHash().isEmpty());
		return launch(CourseletMenuActivity.class, new Intent(app, CourseletMenuActivity.class)).get();
	}

	/** The courselet menu with its first-run offer declined. */
	private CourseletMenuActivity menu() {
		CourseletMenuActivity menu = courseletMenu();
		// Declining the offer means nothing is downloaded when each test starts.
		answer(OFFER, AlertDialog.BUTTON_NEGATIVE);
		return menu;
	}

	private CourseletListActivity lessons() {
		return tapMenuButton(menu(), "lektionen", CourseletListActivity.class);
	}

	/** The lessons on mobile data: the first lesson's download tapped and its question answered with the button. */
	private CourseletListActivity downloadOnMobileData(int button) {
		CourseletListActivity lessons = lessons();
		// With Wi-Fi off, the download asks before using mobile data.
		wifi(false);
		row(fragment(lessons, "Sections"), 0).findViewById(R.id.imageDownload).performClick();
		answer("Ohne WLAN herunterladen?", button);
		return lessons;
	}

	/** Opens the first lesson and taps a unit; its first courselet opens in the courselet page. */
	private CourseletBrowserActivity openUnit(CourseletListActivity lessons, int unit) {
		row(fragment(lessons, "Sections"), 0).performClick();
		row(fragment(lessons, "Units"), unit).performClick();
		return follow(CourseletBrowserActivity.class);
	}

	/** Waits for the courselet page the screen opens and checks its courselet and folder. */
	private void assertOpens(String courselet, String folder) {
		Intent page = nextStartedActivity(CourseletBrowserActivity.class);
		assertEquals(courselet, page.getStringExtra(CourseletBrowserActivity.KEY_COURSELET));
		assertEquals(folder, page.getStringExtra(CourseletBrowserActivity.KEY_SUB_FOLDER));
		assertTrue(new File(courselets() + (folder == null ? "current" : folder) + "/index.html").exists());
	}

	/** What the courselet's page sends: a request to external/<JSON>, through the page's WebViewClient. */
	private void request(CourseletBrowserActivity page, String method, JSONObject params) throws Exception {
		// Each request takes the next id, and the message is URL-encoded into an external/ path
		// inside the current folder, which the WebViewClient intercepts instead of loading.
		String message = json("id", ++calls, "method", method, "params", params).toString();
		shadowOf(page.contentWebView).getWebViewClient().shouldInterceptRequest(page.contentWebView,
				"file://" + courselets() + "current/external/" + URLEncoder.encode(message, "UTF-8"));
		// Idles the looper so the page's callback has been evaluated before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A batch from the user's other device: login, focus on the courselets of owner, then the calls. */
	private void otherDevice(String owner, JSONObject... courseletCalls) throws Exception {
		// Every batch logs in first and sets the focus to the owner's courselets, because the
		// courselet calls act on that focus.
		JSONArray batch = new JSONArray().put(call("login", "login", ALICE, "password", ALICE_PASSWORD))
				.put(call("set_focus", "object", "courselets", "login", owner));
		for (JSONObject c : courseletCalls) {
			batch.put(c);
		}
		// Posts straight to the test server's JSON-RPC endpoint over HTTPS, without going through
		// the app.
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost/jsonrpc.php").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Any ERROR in the answer fails the test, with the whole answer as the message.
		assertFalse(answer, answer.contains("ERROR"));
	}

	/** What the server keeps of the user's work on the owner's courselet: its "connection" or its "_pages". */
	private JSONObject onServer(String owner, String id, String part) {
		// Only a missing progress item gives an empty object; a missing part of an existing item
		// gives null from optJSONObject.
		JSONObject item = server.progress(ALICE, owner, id);
		return item == null ? new JSONObject() : item.optJSONObject(part);
	}

	private JSONObject call(String method, Object... params) throws Exception {
		// A JSON-RPC 2.0 call whose params come from the remaining key/value pairs; its id comes
		// from the same counter as request.
		return json("jsonrpc", "2.0", "id", ++calls, "method", method, "params", json(params));
	}

	private static JSONObject json(Object... keysAndValues) throws org.json.JSONException {
		JSONObject o = new JSONObject();
		// Arguments alternate key and value, so keys sit at even positions and must be Strings.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static View fragment(Activity screen, String tag) {
		// Idles first so pending fragment transactions are committed before the fragment is looked
		// up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getFragmentManager().findFragmentByTag(tag).getView();
	}

	private static View row(View fragment, int position) {
		// The section and unit fragments both list their rows in a ListView with the id
		// listSections.
		ListView list = fragment.findViewById(R.id.listSections);
		return list.getAdapter().getView(position, null, list);
	}

	private static int icon(View view, int id) {
		Drawable icon = ((ImageView) view.findViewById(id)).getDrawable();
		// Robolectric records which resource a drawable was created from; 0 stands for a view with
		// no image.
		return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
	}

	/** The newest dialog shown with this message or title. */
	private static AlertDialog dialog(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first, so when a dialog with the same text was shown more than once, the
		// latest one is returned; either its message or its title may match.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	private static void answer(String dialog, int button) {
		assertNotNull(dialog, dialog(dialog));
		// The dialog is looked up again for the click, and the looper is idled afterwards so the
		// button's handler runs before the test goes on.
		dialog(dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String courselets() {
		return app.getFilesDir() + "/courselets/";
	}

	private String zip(String id) {
		return courselets() + id + ".zip";
	}

	private boolean zipped(String... ids) {
		for (String id : ids) {
			// Opening as a ZipFile fails on a missing file or one whose download has not finished
			// writing, so a successful open counts as a complete download.
			try (ZipFile complete = new ZipFile(zip(id))) {
				complete.size();
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	private String runtimeHash() {
		// Empty until the course's runtime has been loaded.
		return app.getSharedPreferences("WWC_SETTINGS", Context.MODE_PRIVATE).getString("KEY_RUNTIME_HASH", "");
	}

	/**
	 * Switches Wi-Fi through the system service; with it off, downloadOnMobileData gets the
	 * mobile-data question.
	 */
	private void wifi(boolean on) {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
