/*
 * Exercises start, login, stored logins, sessions and the main menu against the test server from
 * AppTestCase, plus request and course-check code under failing servers. Tests go through the real
 * screens: they type into LoginActivity, follow the started activities, and inspect LoginStore and
 * the server's accounts. restart() stands in for a new process by clearing static singletons
 * through reflection while keeping shared preferences and files, so what was stored before it is
 * read back by fresh instances. Local HttpServer instances on a free port play a failing or
 * stalled server, and their tests reset CourseletConnector in finally so the host set through
 * hashFrom does not leak into later tests.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.tasks.JsonApiTask;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.json.api.CourseletConnector;
import de.renvino.webweaver.json.interfaces.ApiCourseletHashInterface;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.LoginStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Start, login, stored logins, session and main menu (J01–J11). */
public class LoginTest extends AppTestCase {

	/**
	 * A second account, used to store two logins.
	 */
	private static final String BOB = "bob@portal.example";

	// J01, J07: a personal device logs in by password and registers a trust; "alice" gets the domain
	@Test
	public void logsInWithPasswordIntoMainMenu() throws Exception {
		// Logs in with the bare name; the assertions below check the full login the app keeps.
		loginToMenu("alice", ALICE_PASSWORD);
		LoginStore store = LoginStore.getInstance(app);
		assertEquals(ALICE, LoginStore.getCurrentLoginString());
		assertEquals("https://localhost/jsonrpc.php", LoginStore.getUrlHostRequest());
		// The server records the registered trust under "_trusts"; the token saved on the device
		// must equal the one in the trust.
		JSONObject trust = server.account(ALICE).getJSONArray("_trusts").getJSONObject(0);
		assertEquals(app.getString(R.string.remote_application), trust.getString("application"));
		assertEquals(trust.getString("token"), store.getSavedLogin().token);
		assertEquals(ALICE, store.getStoredLogins().get(0).username);
	}

	// J02: after a restart the stored token logs in by get_nonce and hash, straight into the menu
	@Test
	public void logsInAgainWithStoredTokenAfterRestart() throws Exception {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// Kept so the test can show that the token login opened a different session.
		String firstSession = LoginStore.getInstance(app).getSessionId();
		restart();
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		assertEquals(FunctionOverviewActivity.class.getName(), nextActivity().getComponent().getClassName());
		// A null password shows the login went by the stored token, not by password.
		assertNull(LoginStore.getInstance(app).getCurrentLogin().password);
		assertNotEquals("", LoginStore.getInstance(app).getSessionId());
		assertNotEquals(firstSession, LoginStore.getInstance(app).getSessionId());
	}

	// J02: paused and resumed on the way (a window over it), the start still logs in with the stored token
	@Test
	public void logsInWithStoredTokenAfterPauseAndResume() throws Exception {
		loginToMenu(ALICE, ALICE_PASSWORD);
		restart();
		// The pause and resume happen while the start is still logging in; the test checks this
		// does not stop the token login.
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class)).pause().resume();
		assertEquals(FunctionOverviewActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	// J02 check: when the server can't be reached for the nonce, the start goes on to the login screen
	@Test
	public void startGoesToLoginWhenServerIsUnreachable() throws Exception {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// Stopped before the restart, so the nonce request on start fails.
		server.stop();
		restart();
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	// J03: the select-login dialog lists the stored logins; picking one fills in name and token, and Login uses the token
	@Test
	public void switchesToAStoredLogin() {
		LoginActivity login = logout(loginToMenu(ALICE, ALICE_PASSWORD));
		// Logging in and out with two accounts leaves two stored logins, hence 2 rows in the
		// dialog.
		login = logout(signIn(login, BOB, "bob-pass-1"));
		login.findViewById(R.id.activityLogin_buttonSelectLogin).performClick();
		AlertDialog dialog = latestDialog();
		assertEquals(2, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(ALICE, text(login, R.id.activityLogin_textLogin));
		// Picking a stored login fills the password field with its token, which the Login button
		// then sends.
		assertEquals(LoginStore.getInstance(app).getStoredLogins().get(0).token, text(login, R.id.activityLogin_textPassword));
		login.findViewById(R.id.activityLogin_buttonLogin).performClick();
		follow(FunctionOverviewActivity.class);
		assertEquals(ALICE, LoginStore.getCurrentLoginString());
	}

	// J04: the dialog's edit button deletes a stored login for good
	@Test
	public void deletesAStoredLogin() throws Exception {
		LoginActivity login = logout(loginToMenu(ALICE, ALICE_PASSWORD));
		login.findViewById(R.id.activityLogin_buttonSelectLogin).performClick();
		// The neutral button switches the dialog to editing; clicking an item there deletes that
		// login.
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		assertToast(app.getString(R.string.activity_login_edit_login_confirmation));
		// The restart proves the deletion was written to storage, not only removed from memory.
		restart();
		assertTrue(LoginStore.getInstance(app).getStoredLogins().isEmpty());
		login.findViewById(R.id.activityLogin_buttonSelectLogin).performClick();
		// With no stored logins, the dialog says so in its title.
		assertEquals(app.getString(R.string.dialog_login_list_empty), shadowOf(latestDialog()).getTitle().toString());
	}

	// J05: the register page in the in-app browser ends on the finish URL, which hands the new login back
	@Test
	public void registersInTheInAppBrowser() throws Exception {
		// Written before the login screen opens, as that screen reads its translations from this
		// file.
		storeCourseStructure();
		LoginActivity login = loginScreen(true);
		login.findViewById(R.id.buttonRegister).performClick();
		// Started for a result, which the browser later hands back with the new login.
		Intent start = shadowOf(login).getNextStartedActivityForResult().intent;
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, start).setup().get();
		WebView web = browser.findViewById(R.id.contentWebView);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://localhost/register.html", page);
		// the browser's part: show the form, send it, get sent on to the finish page
		assertTrue(http(page, null).contains("action=\"/register\""));
		// Posting the form answers with a redirect; http() returns its Location, a path, so the
		// host is put in front to make the finish URL.
		String finished = "https://localhost" + http("https://localhost/register", "login=nora&name=Nora+Neu&password=nora-pass-1");
		// True means the browser takes over the finish URL itself and sets its result instead of
		// loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, finished));
		// The two activities are built separately, so the browser's result code and intent are
		// handed to the login screen by hand.
		shadowOf(login).receiveResult(start, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals("nora@portal.example", text(login, R.id.activityLogin_textLogin));
		// The new login's name is filled in and focus goes to the password field.
		assertTrue(login.findViewById(R.id.activityLogin_textPassword).isFocused());
		signIn(login, "nora@portal.example", "nora-pass-1");
		assertEquals("Nora Neu", server.account("nora@portal.example").getString("name"));
	}

	// J06: lost password opens the page in the outside browser
	@Test
	public void opensTheLostPasswordPage() throws Exception {
		storeCourseStructure();
		LoginActivity login = loginScreen(true);
		login.findViewById(R.id.buttonLostPassword).performClick();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(http(view.getDataString(), null).contains("Passwort vergessen"));
	}

	// J07 (and J09 there): a shared device logs in by password only, keeps no login, and an expired session ends at the login
	@Test
	public void sharedDeviceKeepsNoLoginAndSendsExpiredSessionsToLogin() throws Exception {
		// false gives the shared-device mode, in which the select-login button is hidden.
		LoginActivity login = loginScreen(false);
		assertEquals(View.GONE, login.findViewById(R.id.activityLogin_buttonSelectLogin).getVisibility());
		FunctionOverviewActivity menu = signIn(login, ALICE, ALICE_PASSWORD);
		// No trust is registered and nothing is stored on a shared device.
		assertFalse(server.account(ALICE).has("_trusts"));
		assertNull(LoginStore.getInstance(app).getSavedLogin());
		assertTrue(LoginStore.getInstance(app).getStoredLogins().isEmpty());
		// With the session expired and no token to renew it, the next request must end at the
		// login screen.
		server.expireSessions(ALICE);
		popup(menu, R.id.action_browser);
		nextStartedActivity(LoginActivity.class);
		assertToast(app.getString(R.string.error_session_expired));
		// The session id is cleared, not kept.
		assertEquals("", LoginStore.getInstance(app).getSessionId());
	}

	// J08: log out from the menu's popup
	@Test
	public void logsOut() throws Exception {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		String session = LoginStore.getInstance(app).getSessionId();
		logout(menu);
		assertToast(app.getString(R.string.activityLogout_Success_Toast));
		assertEquals("", LoginStore.getInstance(app).getSessionId());
		assertNull(LoginStore.getInstance(app).getSavedLogin());
		// Logging out drops the saved login but keeps it among the stored logins.
		assertEquals(1, LoginStore.getInstance(app).getStoredLogins().size());
		// the server has ended the session
		assertTrue(http("https://localhost/jsonrpc.php", "[{\"jsonrpc\":\"2.0\",\"method\":\"set_session\",\"id\":1,"
				+ "\"params\":{\"session_id\":\"" + session + "\"}}]").contains("\"errno\":105"));
	}

	// J09: an expired session is renewed and the failed request sent again with the new session
	@Test
	public void renewsExpiredSessionAndReplaysRequest() {
		FunctionOverviewActivity menu = loginToMenu(ALICE, ALICE_PASSWORD);
		String session = LoginStore.getInstance(app).getSessionId();
		server.expireSessions(ALICE);
		popup(menu, R.id.action_browser);
		String page = nextPageOpened().getDataString();
		// The renewed session lets the failed request be sent again, which opens the browser page
		// with an autologin token.
		assertTrue(page, page.startsWith("https://localhost/autologin?token="));
		assertNotEquals(session, LoginStore.getInstance(app).getSessionId());
	}

	// J09: a stored login the server no longer takes is dropped, and the start goes to the login screen
	@Test
	public void dropsInvalidStoredLogin() throws Exception {
		loginToMenu(ALICE, ALICE_PASSWORD);
		synchronized (server.lock()) {
			// Removing the trusts makes the stored token unusable on the next start.
			server.account(ALICE).remove("_trusts");
		}
		restart();
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertNull(LoginStore.getInstance(app).getSavedLogin());
	}

	// J10: logins, token, host and session are stored encrypted and read back after a restart
	@Test
	public void keepsLoginsEncryptedAcrossRestart() throws Exception {
		loginToMenu(ALICE, ALICE_PASSWORD);
		LoginStore store = LoginStore.getInstance(app);
		String token = store.getSavedLogin().token;
		// getAll().toString() dumps every key and value, so neither a plain value nor the plain
		// key name may appear in it.
		String stored = app.getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE).getAll().toString();
		for (String plain : new String[]{ALICE, token, store.getSessionId(), "localhost", "KEY_SAVED_LOGIN"}) {
			assertFalse(plain, stored.contains(plain));
		}
		restart();
		store = LoginStore.getInstance(app);
		assertEquals(ALICE, store.getSavedLogin().username);
		assertEquals(token, store.getSavedLogin().token);
		assertEquals(ALICE, store.getStoredLogins().get(0).username);
		assertEquals(ALICE, store.getCurrentUser().getLogin());
		assertEquals("https://localhost/jsonrpc.php", LoginStore.getUrlHostRequest());
	}

	// J11: the menu shows the functions the user's groups grant (carol: her class only), and a button opens its screen
	@Test
	public void mainMenuShowsGrantedFunctions() {
		FunctionOverviewActivity menu = loginToMenu("carol@portal.example", "carol-pass-1");
		// Only the functions the account's groups grant are shown, in this order.
		assertEquals(Arrays.asList("messenger", "messages", "forum", "datastorage"), menuTags(menu));
		menuButton(menu, "forum").performClick();
		nextStartedActivity(ForumActivity.class);
	}

	// J01 checks: empty fields, wrong password and unknown login (error text by code), no network
	@Test
	public void refusesEmptyFieldsWrongPasswordAndOffline() {
		LoginActivity login = loginScreen(true);
		// An empty password gives the same missing-login toast as an empty login.
		type(login, ALICE, "");
		assertToast(app.getString(R.string.activity_login_missing_login));
		type(login, "", ALICE_PASSWORD);
		assertToast(app.getString(R.string.activity_login_missing_login));
		type(login, ALICE, "wrong");
		// The server's answer arrives asynchronously, so the test waits for its error toast.
		waitFor("the wrong password", () -> app.getString(R.string.SOAP_errno108).equals(latestToast()));
		assertNull(LoginStore.getInstance(app).getCurrentLogin());
		type(login, "nobody", "x");
		waitFor("the unknown login", () -> app.getString(R.string.SOAP_errno_notfound).equals(latestToast()));
		// No active network: the app stops before sending anything, so no session id is set.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		type(login, ALICE, ALICE_PASSWORD);
		assertToast(app.getString(R.string.NETWORK_Error));
		assertEquals("", LoginStore.getInstance(app).getSessionId());
	}

	// helpers

	private FunctionOverviewActivity signIn(LoginActivity login, String name, String password) {
		type(login, name, password);
		return follow(FunctionOverviewActivity.class);
	}

	private LoginActivity logout(FunctionOverviewActivity menu) {
		popup(menu, R.id.action_logout);
		return follow(LoginActivity.class);
	}

	private Intent nextActivity() {
		// Accepts any intent, so this returns whatever screen is started next.
		return nextStarted("the next screen", intent -> true);
	}

	/** A new process: the app's singletons and registered receivers are gone, what it stored stays. */
	private static void restart() throws Exception {
		// Clearing the singletons makes the next getInstance() build a fresh store from what was
		// stored.
		setStatic("de.renvino.webweaver.utility.LoginStore", "mInstance", null);
		setStatic("de.renvino.webweaver.utility.LoginStore", "urlHostRequest", null);
		setStatic("de.renvino.webweaver.api.ApiHandler", "mInstance", null);
		// Dropping the broadcast manager's instance also drops every receiver registered before,
		// as a new process would.
		setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
		MessengerDataLoader.setInForeground(false);
	}

	/** The course structure as StructureLoader keeps it after an update; the login screen reads its translations. */
	private void storeCourseStructure() throws Exception {
		Files.write(app.getFileStreamPath(StructureLoader.DEFINITION_FILENAME).toPath(),
				http("https://localhost/shared/js/app.json", null).getBytes(StandardCharsets.UTF_8));
	}

	/** GET, or POST of a form: the page, or where a redirect leads. */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the redirect's target can be returned.
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Any 3xx status counts as a redirect.
		if (c.getResponseCode() / 100 == 3) {
			return c.getHeaderField("Location");
		}
		// HttpURLConnection throws an IOException from getInputStream on an error status, so such
		// an answer fails the test here.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	// J09 check: a RETRY answer while a renewal is under way reaches the caller as an error, not as nothing
	@Test
	public void retryDuringRenewalIsReportedAsError() {
		List<String> results = new ArrayList<>();
		// Collects each result the broadcast carries; the assertion needs exactly one ERROR.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("EXTRA_RESULT"));
			}
		}, new IntentFilter("ACTION_GET_PROFILE"));
		// The static retry count is set before the answer comes in; in that state a RETRY answer
		// must reach the receiver as ERROR.
		ApiHandler.numberOfRetries = 1;
		// The crafted response goes straight to requestFinished, with no network request.
		ApiHandler.getInstance(app).requestFinished(new Intent("ACTION_GET_PROFILE").putExtra("EXTRA_OBJECT", "OBJECT_USER")
				.putExtra("EXTRA_RESPONSE", "[{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"return\":\"RETRY\"}}]"));
		// Running the looper delivers the local broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR"), results);
	}

	// J10 check: the stored user keeps type and rights across a restart also when it has a miniature
	@Test
	public void keepsUserWithMiniatureAcrossRestart() throws Exception {
		User user = new User(new JSONObject().put("login", ALICE).put("name", "Alice Adler").put("type", 1)
				.put("miniature", new JSONObject().put("data", "iVBORw0KGgo=")).put("rights", new JSONArray("[\"messenger\",\"files_write\"]")));
		// Stored before restart() so that the read afterwards comes from storage.
		LoginStore.getInstance(app).setCurrentUser(user);
		restart();
		User stored = LoginStore.getInstance(app).getCurrentUser();
		assertEquals(Arrays.asList("messenger", "files_write"), stored.getRights());
		assertEquals(1, stored.getType());
		assertEquals("iVBORw0KGgo=", stored.getMiniature());
	}

	// an error status without a body (here 503) ends a request and the course check as failed, not as a crashed task
	@Test
	public void errorWithoutBodyEndsRequests() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		busy.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			// A length of -1 tells HttpServer to send the 503 with no body.
			x.sendResponseHeaders(503, -1);
			x.close();
		});
		busy.start();
		String url = "http://localhost:" + busy.getAddress().getPort();
		try {
			// A one-element array, so the callback lambda can set the answer.
			Intent[] answer = new Intent[1];
			new JsonApiTask(intent -> answer[0] = intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Intent("ACTION_GET_PROFILE").putExtra("EXTRA_SERVER_URL", url + "/jsonrpc.php").putExtra("EXTRA_REQUEST", "[]"));
			waitFor("the request's answer", () -> answer[0] != null);
			assertEquals("ERROR", answer[0].getStringExtra("EXTRA_RESULT"));
			assertEquals(503, answer[0].getIntExtra("EXTRA_RESPONSE_CODE", 0));
			// With a patience of 0, the failed course check hands back an empty string.
			assertEquals("", hashFrom(url, 0));
		} finally {
			// Clears the server that hashFrom set, so later tests start without it.
			CourseletConnector.init(null);
			busy.stop(0);
		}
	}

	// a server that takes the course check but never answers ends it after the read timeout, so later checks still run
	@Test
	public void stalledCourseCheckEnds() throws Exception {
		// The handler blocks on this latch until finally, so the server takes the request but
		// never answers.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer stalled = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		stalled.createContext("/", x -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			x.close();
		});
		stalled.start();
		try {
			// The 10000 ms sleep gives the connector's read timeout time to run out before waitFor
			// starts; null is what the timed-out check hands back.
			assertNull(hashFrom("http://localhost:" + stalled.getAddress().getPort(), 10000));
		} finally {
			CourseletConnector.init(null);
			// Releasing the latch lets the blocked handler finish so the server can stop.
			release.countDown();
			stalled.stop(0);
		}
	}

	/** The course check (app.json.md5.txt) against the given server, as StructureLoader starts it: what it hands back. */
	private String hashFrom(String server, long patience) throws InterruptedException {
		// "none" marks that no callback came yet, which tells it apart from null or an empty
		// result.
		String[] hash = {"none"};
		// Set before the connector is built, so it uses this server.
		CourseletConnector.init(server);
		CourseletConnector connector = new CourseletConnector(app);
		connector.setCourseletHashInterface(new ApiCourseletHashInterface() {
			@Override
			public void courseletHashReturned(String result) {
				hash[0] = result;
			}

			@Override
			public void courseletDefinitionReturned(String definition) {
			}
		});
		connector.checkCourseletHash();
		// The sleep comes first, so a slow result such as a read timeout has time to arrive before
		// waitFor starts.
		Thread.sleep(patience);
		waitFor("the course check", () -> !"none".equals(hash[0]));
		return hash[0];
	}
}
