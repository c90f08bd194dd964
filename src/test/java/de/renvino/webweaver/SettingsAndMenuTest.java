/*
 * Tests the main menu's overflow popup, the pages and screens it opens, and both settings screens,
 * each starting from a fresh login through loginToMenu. Taps go through popup or
 * ActionbarUtility.startIntentById, and the started activity is picked up with follow,
 * nextStartedActivity or nextPageOpened. Work that finishes asynchronously (message polls, the
 * course structure, server replies) is awaited with waitFor before asserting. Results are checked
 * in three places: view state, values kept in SavedData or Translator, and the server's account
 * JSON. Pages meant for a browser are fetched with browse to confirm the server answers for the
 * logged-in user.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.BadgeDrawable;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The overflow menu, the pages it opens, and both settings screens (jobs J12–J28). */
public class SettingsAndMenuTest extends AppTestCase {

	// menu helpers

	/** Plays the browser: loads the URL, following a redirect with the cookie it sets. */
	private static String browse(String url) throws IOException {
		// Redirects are not followed automatically so the Set-Cookie header of the redirect
		// response can be read and sent on to its target.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		// Integer division picks any 3xx code, for example 302 / 100 = 3; a 200 gives 2 and the
		// first response body is read directly.
		if (c.getResponseCode() / 100 == 3) {
			String cookie = c.getHeaderField("Set-Cookie");
			c = (HttpURLConnection) new URL(new URL(url), c.getHeaderField("Location")).openConnection();
			// Removing everything from the first semicolon keeps only name=value and drops
			// attributes such as Path.
			c.setRequestProperty("Cookie", cookie.replaceAll(";.*", ""));
		}
		// getInputStream throws IOException on an error status, which fails the calling test.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads what Robolectric recorded as the WebView's last loadUrl; nothing is fetched.
	 */
	private static String loadedUrl(Activity screen, int webViewId) {
		return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
	}

	/**
	 * String.valueOf turns a null message into "null", so a dialog without a message fails the
	 * comparison instead of throwing.
	 */
	private static void assertDialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
	}

	/** Waits, running requests, until the latest dialog tells the message. */
	private void awaitDialog(String message) {
		// The null check comes first because no dialog may have been shown yet when waiting
		// starts.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertDialog(message);
	}

	// settings helpers

	/** Waits for the course structure that the main menu loads: countries, languages, translations. */
	private void loadStructure() {
		// A null list and an empty list both keep the wait going.
		waitFor("the course structure", () -> StructureLoader.getInstance().getCountries() != null
				&& !StructureLoader.getInstance().getCountries().isEmpty());
	}

	/**
	 * Opens the screen through the overflow item, so the menu's own launch path is exercised, and
	 * returns the activity that tap started.
	 */
	private CourseletSettingsActivity courseletSettings(MasterActivity menu) {
		popup(menu, R.id.action_settings_courselets);
		return follow(CourseletSettingsActivity.class);
	}

	/**
	 * The password form and the profile form are both shown under the tag "Units"; the wait covers
	 * the fragment transaction, which runs after the click rather than during it.
	 */
	private View openFragment(CourseletSettingsActivity settings, int button) {
		settings.findViewById(button).performClick();
		waitFor("the form", () -> settings.getFragmentManager().findFragmentByTag("Units") != null
				&& settings.getFragmentManager().findFragmentByTag("Units").getView() != null);
		return settings.getFragmentManager().findFragmentByTag("Units").getView();
	}

	/**
	 * All three fields are set on every call, so a reused form never keeps values from the
	 * previous attempt.
	 */
	private static void changePassword(View form, String old, String password, String repeat) {
		((EditText) form.findViewById(R.id.editOldPass)).setText(old);
		((EditText) form.findViewById(R.id.editNewPass)).setText(password);
		((EditText) form.findViewById(R.id.editNewPassRepeat)).setText(repeat);
		form.findViewById(R.id.buttonSave).performClick();
	}

	// J12–J21: the overflow menu and its pages

	@Test
	public void overflowMenuShowsItemsByRightsWithMessengerBadge() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		// the poll the message job runs
		MessengerDataLoader.checkActions(app);
		// The poll answers asynchronously; waiting for the count of 2 makes both badges below
		// deterministic.
		waitFor("new messages", () -> MessengerDataLoader.getTotalMessageCount() == 2);
		View items = popup(menu);
		for (int visible : new int[]{R.id.action_datastorage, R.id.action_messenger, R.id.action_forum, R.id.action_wall,
				R.id.action_messages, R.id.action_notes, R.id.action_browser, R.id.action_settings}) {
			assertEquals(View.VISIBLE, items.findViewById(visible).getVisibility());
		}
		// These stay hidden for Alice as logged in here; debugLogIsSentFromMenu shows the debug
		// item once DebugHelper.isActive is set.
		for (int hidden : new int[]{R.id.action_tasks, R.id.action_materials, R.id.action_debug_send_data}) {
			assertEquals(View.GONE, items.findViewById(hidden).getVisibility());
		}
		assertEquals("2", text(items.findViewById(R.id.action_messenger), R.id.textBadge));
		// The same count appears on the overflow button itself, not only on the messenger entry
		// inside the popup.
		assertEquals("2", text(menu.overflowMenuItem, R.id.textBadge));
	}

	// a user who holds the tasks right finds tasks in the menu
	@Test
	public void overflowMenuShowsTasksToUserWithTheRight() throws Exception {
		// The right is added before login so the rights the app receives at login already include
		// it.
		synchronized (server.lock()) {
			server.account(ALICE).getJSONArray("rights").put("tasks");
		}
		assertEquals(View.VISIBLE, popup(loginToMenu(ALICE, ALICE_PASSWORD)).findViewById(R.id.action_tasks).getVisibility());
	}

	// a badge made without text takes its text later and draws it
	@Test
	public void badgeMadeWithoutTextDrawsTextGivenLater() {
		// Built with the no-argument constructor so the text arrives only after construction.
		BadgeDrawable badge = new BadgeDrawable();
		badge.setBadgeText("3");
		badge.setBounds(0, 0, 60, 60);
		// There is no assertion: the test passes if draw does not throw on a 60 by 60 bitmap.
		badge.draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void overflowMenuLeadsToMailAndCourseSettingsAndFromThereToCourseletMenu() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		popup(menu, R.id.action_mail);
		nextStartedActivity(EmailActivity.class);
		popup(menu, R.id.action_settings_courselets);
		// Going back from course settings must start the courselet menu rather than just close the
		// screen.
		follow(CourseletSettingsActivity.class).onBackPressed();
		nextStartedActivity(CourseletMenuActivity.class);
	}

	@Test
	public void overflowMenuHidesWhatGroupsDoNotGrant() {
		// carol has mail only; her class grants board, forum, files and messenger
		View items = popup(loginToMenu("carol@portal.example", "carol-pass-1"));
		assertEquals(View.GONE, items.findViewById(R.id.action_wall).getVisibility());
		assertEquals(View.GONE, items.findViewById(R.id.action_notes).getVisibility());
		assertEquals(View.VISIBLE, items.findViewById(R.id.action_forum).getVisibility());
	}

	@Test
	public void portalOpensLoggedInThroughAutologin() throws IOException {
		popup(loginToMenu(ALICE, ALICE_PASSWORD), R.id.action_browser);
		// The started intent's data is the autologin URL; following its redirect with the cookie
		// yields the portal page for Alice.
		String page = browse(nextPageOpened().getDataString());
		assertTrue(page, page.contains("Seite /</p>") && page.contains("Angemeldet als Alice Anders"));
	}

	@Test
	public void wallOpensLoggedIn() throws IOException {
		popup(loginToMenu(ALICE, ALICE_PASSWORD), R.id.action_wall);
		String page = browse(nextPageOpened().getDataString());
		assertTrue(page, page.contains("Seite /55.php") && page.contains("Angemeldet als Alice Anders"));
	}

	@Test
	public void confirmationPageOpensInAppBrowser() throws IOException {
		new ActionbarUtility().startIntentById(R.id.action_confirmation, loginToMenu(ALICE, ALICE_PASSWORD));
		WebBrowserActivity browser = follow(WebBrowserActivity.class);
		assertEquals("MENU_CONFIRMATION_REQUEST", browser.title);
		assertTrue(browser.closeApp);
		// The WebView is handed the autologin URL; browse fetches that URL itself to check the
		// logged-in page.
		String page = browse(loadedUrl(browser, R.id.contentWebView));
		assertTrue(page, page.contains("Seite /bestaetigung-app.php") && page.contains("Angemeldet als Alice Anders"));
	}

	@Test
	public void newsShowsNewsPage() throws IOException {
		popup(loginToMenu(ALICE, ALICE_PASSWORD), R.id.action_news);
		NewsActivity news = follow(NewsActivity.class);
		assertEquals("https://localhost/news.html", loadedUrl(news, R.id.activity_information_webview));
		assertTrue(browse(loadedUrl(news, R.id.activity_information_webview)).contains("Neuer Kurs"));
	}

	@Test
	public void informationShowsAssetPage() throws IOException {
		popup(loginToMenu(ALICE, ALICE_PASSWORD), R.id.action_information);
		InformationActivity information = follow(InformationActivity.class);
		assertEquals("file:///android_asset/information.html", loadedUrl(information, R.id.activity_information_webview));
		// open throws when the asset is missing, so this line proves the page loaded above ships
		// with the app.
		assertNotNull(app.getAssets().open("information.html"));
	}

	@Test
	public void dataProtectionOpensInBrowser() throws IOException {
		new ActionbarUtility().startIntentById(R.id.action_datenschutz, loginToMenu(ALICE, ALICE_PASSWORD));
		assertTrue(browse(nextPageOpened().getDataString()).contains("<h1>Datenschutz</h1>"));
	}

	@Test
	public void dataprotectActivityShowsItsPage() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// Started directly with an Intent, not from the menu; get() returns the activity from the
		// controller.
		DataprotectActivity screen = launch(DataprotectActivity.class, new Intent(app, DataprotectActivity.class)).get();
		assertEquals("https://www.app-vendor.example/dse_app.php", loadedUrl(screen, R.id.activity_information_webview));
		// The toolbar title is filled in later, so it is awaited.
		waitFor("the title", () -> "Datenschutz".equals(text(screen, R.id.textToolbarTitle)));
	}

	@Test
	public void debugLogIsSentFromMenu() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		DebugHelper.isActive = true;
		popup(menu, R.id.action_browser);
		nextPageOpened();
		View items = popup(menu);
		assertEquals(View.VISIBLE, items.findViewById(R.id.action_debug_send_data).getVisibility());
		items.findViewById(R.id.action_debug_send_data).performClick();
		// The debug item starts a chooser; the actual share intent with the log text sits in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"get_url_for_autologin\""));
	}

	@Test
	public void togglesBetweenGermanAndSelectedLanguage() {
		// Stored before login so the app starts in Turkish.
		new SavedData(app).setSelectedLanguage("tr");
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		// The toggle needs the course structure, which carries the translations.
		loadStructure();
		assertEquals("tr", Translator.getCurrentLanguage());
		// The first toggle switches to German and stores the German flag; the second returns to
		// the saved language and clears it.
		new ActionbarUtility().startIntentById(R.id.action_deutsch, menu);
		assertEquals("de", Translator.getCurrentLanguage());
		assertTrue(new SavedData(app).getSelectedDeutsch());
		new ActionbarUtility().startIntentById(R.id.action_deutsch, menu);
		assertEquals("tr", Translator.getCurrentLanguage());
		assertFalse(new SavedData(app).getSelectedDeutsch());
		// the speech follows the language
		assertEquals(new Locale("tr"), shadowOf(WebWeaverApplication.textToSpeech).getCurrentLanguage());
	}

	@Test
	public void longPressReadsMenuLabelAloud() throws Exception {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		ShadowTextToSpeech speech = shadowOf(WebWeaverApplication.textToSpeech);
		// the engine reports it is ready: the speech takes the app's language
		setStatic("de.renvino.webweaver.utility.Translator", "currentLanguage", "en");
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(new Locale("en"), speech.getCurrentLanguage());
		// The label is spoken in German even though the speech language is en, so the long press
		// reads the label text shown.
		popup(menu).findViewById(R.id.action_settings).performLongClick();
		assertEquals("Einstellungen", speech.getLastSpokenText());
	}

	// a missing voice: back from the speech settings the dialog opened, the speech takes the app's language
	@Test
	public void speechLanguageIsReloadedAfterSpeechSettings() throws Exception {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		// The receiver is called directly with the install broadcast instead of sending the
		// broadcast.
		menu.mSpeechLanguageNeededReceiver.onReceive(menu, new Intent(WebWeaverApplication.INSTALL_TTS_BROADCAST));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the dialog hands the click on through the main looper
		latestDialog();
		ShadowActivity.IntentForResult speechSettings;
		// Other activities started for a result are skipped until the text-to-speech settings
		// intent is found.
		do {
			speechSettings = shadowOf(menu).getNextStartedActivityForResult();
		} while (!"com.android.settings.TTS_SETTINGS".equals(speechSettings.intent.getAction()));
		// The language changes while the settings screen is open, so a reload must pick tr rather
		// than the language active before.
		setStatic("de.renvino.webweaver.utility.Translator", "currentLanguage", "tr");
		// A cancelled result still reloads the speech language; the result code does not matter.
		shadowOf(menu).receiveResult(speechSettings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(new Locale("tr"), shadowOf(WebWeaverApplication.textToSpeech).getCurrentLanguage());
	}

	// J22–J23: SettingsActivity

	@Test
	public void pushAndProSwitchesAreStored() {
		popup(loginToMenu(ALICE, ALICE_PASSWORD), R.id.action_settings);
		SettingsActivity settings = follow(SettingsActivity.class);
		CompoundButton push = settings.findViewById(R.id.activity_settings_switch_push);
		assertEquals(View.VISIBLE, push.getVisibility());
		// Push starts on for a personal device; the click stores the new value at once.
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(new SavedData(app).getBoolean("pushEnabled"));
		((CompoundButton) settings.findViewById(R.id.activity_settings_switch_pro_version)).performClick();
		assertTrue(new SavedData(app).getBoolean("isProVersion"));
		// on a shared device there is no push switch
		new SavedData(app).setBoolean("ownDevice", false);
		SettingsActivity shared = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get();
		assertEquals(View.GONE, shared.findViewById(R.id.activity_settings_switch_push).getVisibility());
	}

	// J24–J28: CourseletSettingsActivity

	@Test
	public void changesPassword() {
		CourseletSettingsActivity settings = courseletSettings(loginToMenu(ALICE, ALICE_PASSWORD));
		changePassword(openFragment(settings, R.id.buttonChangePassword), ALICE_PASSWORD, "neues-passwort", "neues-passwort");
		awaitDialog("Das Passwort wurde geändert.");
		// The server account holds the new password, proving the change was sent and applied.
		assertEquals("neues-passwort", server.account(ALICE).optString("password"));
	}

	@Test
	public void passwordChecksBeforeSending() {
		CourseletSettingsActivity settings = courseletSettings(loginToMenu(ALICE, ALICE_PASSWORD));
		View form = openFragment(settings, R.id.buttonChangePassword);
		// Mismatched repeats are rejected with a dialog at once, without waiting for a server
		// reply.
		changePassword(form, ALICE_PASSWORD, "neues-passwort", "neues-passwort2");
		assertDialog("Die Passwörter stimmen nicht überein.");
		// "kurz123" has 7 characters, one fewer than the minimum of 8.
		changePassword(form, ALICE_PASSWORD, "kurz123", "kurz123");
		assertDialog("Das Passwort braucht mindestens 8 Zeichen.");
		// The unchanged server password shows neither rejected attempt reached the server.
		assertEquals(ALICE_PASSWORD, server.account(ALICE).optString("password"));
	}

	@Test
	public void withoutNetworkNothingIsSent() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		CourseletSettingsActivity settings = courseletSettings(menu);
		// The network is dropped only after the settings screen is open, so the check happens when
		// the button is tapped.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.buttonChangePassword).performClick();
		assertToast("Keine Verbindung zum Internet.");
		// No form fragment is added when offline.
		assertNull(settings.getFragmentManager().findFragmentByTag("Units"));
		popup(menu, R.id.action_browser);
		// Offline, the menu's browser item answers with a dialog, while the settings button used a
		// toast.
		assertDialog("Keine Verbindung zum Internet.");
	}

	@Test
	public void opensLessonsLearningPathAndEditsProfileFromTheMenuOnAFreshInstall() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		loadStructure();
		popup(menu, R.id.action_lektionen);
		CourseletListActivity lessons = follow(CourseletListActivity.class);
		ListView sections = lessons.getFragmentManager().findFragmentByTag("Sections").getView().findViewById(R.id.listSections);
		// The row view is built straight from the adapter, so no layout pass is needed.
		assertEquals("Lektion 1: Hallo!", text(sections.getAdapter().getView(0, null, sections), R.id.textTitle));
		popup(menu, R.id.action_lernweg);
		ListView path = follow(CourseletStatusActivity.class).findViewById(R.id.listAssigned);
		assertEquals("Lektion 1: Hallo!", text(path.getAdapter().getView(1, null, path), R.id.textSection));
		CourseletSettingsActivity settings = courseletSettings(menu);
		View form = openFragment(settings, R.id.buttonChangeRegistration);
		// The profile fields fill in only after the server replies.
		waitFor("the profile", () -> "Alice".equals(text(form, R.id.editFirstname)));
		Spinner language = form.findViewById(R.id.spinnerFirstLanguage), country = form.findViewById(R.id.spinnerCountry);
		assertEquals("Englisch", language.getSelectedItem().toString());
		assertEquals(3, country.getCount());
		((EditText) form.findViewById(R.id.editDisplayname)).setText("Alice A.");
		// The country is chosen by its label, not by a fixed position in the spinner.
		for (int i = 0; i < country.getCount(); i++) {
			if (country.getItemAtPosition(i).toString().equals("Türkei")) {
				country.setSelection(i);
			}
		}
		form.findViewById(R.id.buttonSave).performClick();
		awaitDialog("Das Profil wurde geändert.");
		assertEquals("Alice A.", server.account(ALICE).optString("name"));
		// The chosen label "Türkei" reaches the server as the code TR, while the untouched first
		// language stays en.
		assertEquals("TR", server.account(ALICE).optString("livingcountry"));
		assertEquals("en", server.account(ALICE).optString("firstlanguage"));
		// The settings screen shows the new display name after saving.
		assertEquals("Alice A.", text(settings, R.id.textDisplayname));
	}

	@Test
	public void changesAppLanguage() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		loadStructure();
		new ActionbarUtility().startIntentById(R.id.action_settings_courselets, menu);
		// Launched through a controller built from the started intent, so the test can later drive
		// pause, stop and destroy.
		ActivityController<CourseletSettingsActivity> screen = launch(CourseletSettingsActivity.class,
				nextStartedActivity(CourseletSettingsActivity.class));
		Spinner languages = screen.get().findViewById(R.id.spinnerLanguage);
		assertEquals(3, languages.getCount());
		// Position 2 of the three languages is the one that makes Translator switch to tr, as the
		// wait below checks.
		languages.setSelection(2);
		waitFor("the language", () -> "tr".equals(Translator.getCurrentLanguage()));
		assertEquals("tr", new SavedData(app).getSelectedLanguage());
		// A one-element array lets the anonymous receiver set a flag the lambda below can read.
		boolean[] told = new boolean[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told[0] = true;
			}
		}, new android.content.IntentFilter("language-changed"));
		// The receiver is registered only after the choice, so the flag proves a broadcast sent
		// while the screen is paused, stopped or destroyed.
		screen.pause().stop().destroy();
		waitFor("the other screens to be told", () -> told[0]);
	}

	@Test
	public void marksDeviceSharedInSettings() {
		CourseletSettingsActivity settings = courseletSettings(loginToMenu(ALICE, ALICE_PASSWORD));
		assertEquals(ALICE, text(settings, R.id.textMyAccess));
		assertEquals("Alice Anders", text(settings, R.id.textDisplayname));
		CompoundButton personal = settings.findViewById(R.id.checkboxPersonalDevice);
		assertTrue(personal.isChecked());
		// Unchecking stores at once that the device is not personal.
		personal.performClick();
		assertFalse(new SavedData(app).getBoolean("ownDevice"));
	}

	@Test
	public void textToSpeechSwitchSilencesSpeech() {
		CourseletSettingsActivity settings = courseletSettings(loginToMenu(ALICE, ALICE_PASSWORD));
		CompoundButton speech = settings.findViewById(R.id.checkboxTextToSpeech);
		assertTrue(speech.isChecked());
		speech.performClick();
		// The static switch is read app-wide, so the long press on the next line must speak
		// nothing.
		assertFalse(WebWeaverApplication.textToSpeechOn);
		popup(settings).findViewById(R.id.action_settings).performLongClick();
		assertNull(shadowOf(WebWeaverApplication.textToSpeech).getLastSpokenText());
	}

	// TestActivity

	@Test
	public void testActivityLogsInWithFirstStoredLogin() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// The session id from the menu login is kept to tell it apart from the one TestActivity
		// obtains.
		String session = LoginStore.getStaticSessionId();
		assertFalse(LoginStore.getInstance(app).getStoredLogins().isEmpty());
		launch(TestActivity.class, new Intent(app, TestActivity.class));
		// Requires a non-empty id that differs from the earlier one, so only a new login by
		// TestActivity ends the wait.
		waitFor("a new session", () -> !LoginStore.getStaticSessionId().isEmpty() && !session.equals(LoginStore.getStaticSessionId()));
		// The new login used the first stored login, Alice's.
		assertEquals(ALICE, KeyValueStorage.getStringSetting(app, "KEY_USER_LOGIN"));
	}
}
