package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import de.renvino.webweaver.orm.DataSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Base of the app's tests: a fresh stand-in server on localhost:443 and fresh app singletons for each test, and
 * helpers that follow the app from screen to screen the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String ALICE = "alice@portal.example";
	protected static final String ALICE_PASSWORD = "alice-pass-1";

	protected StandInServer server;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// done by FirebaseInitProvider on a device
		if (FirebaseApp.getApps(app).isEmpty()) {
			FirebaseApp.initializeApp(app);
		}
		// the app keeps singletons in static fields, which outlive one test in Robolectric's class loader
		for (String singleton : new String[]{"orm.DataSource", "utility.LoginStore", "api.ApiHandler", "utility.DebugHelper",
				"courselets.StructureLoader", "courselets.CourseletLoader", "courselets.json.CourseletJsonReader"}) {
			setStatic("de.renvino.webweaver." + singleton, "mInstance", null);
		}
		setStatic("de.renvino.webweaver.utility.LoginStore", "urlHostRequest", null);
		setStatic("de.renvino.webweaver.api.ApiHandler", "numberOfRetries", 0);
		setStatic("de.renvino.webweaver.api.ApiHandler", "runningBackground", false);
		setStatic("de.renvino.webweaver.utility.Translator", "translations", null);
		setStatic("de.renvino.webweaver.utility.Translator", "selectedLanguage", null);
		setStatic("de.renvino.webweaver.utility.Translator", "currentLanguage", null);
		setStatic("de.renvino.webweaver.utility.SharedData", "sharedDataList", null);
		setStatic("de.renvino.webweaver.utility.SharedData", "dataReceived", false);
		setStatic("de.renvino.webweaver.utility.SharedData", "notificationAction", 0);
		setStatic("de.renvino.webweaver.messenger.MessengerDataLoader", "messengerOpen", false);
		setStatic("de.renvino.webweaver.messenger.MessengerDataLoader", "inForeground", false);
		setStatic("de.renvino.webweaver.messenger.MessengerDataLoader", "lastAction", 0L);
		setStatic("de.renvino.webweaver.messenger.MessengerDataLoader", "importing", false);
		setStatic("de.renvino.webweaver.messenger.MessengerDataLoader", "updateInterval", 4);
		// FileProvider keeps the file roots (storage folders) of the test that first used it
		setStatic("androidx.core.content.FileProvider", "sCache", new java.util.HashMap<>());
		// Robolectric roots external storage (external-cache) apart from its public folders (external-files); a device has one
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
				android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		setStatic("de.renvino.webweaver.messenger.MessengerDataSource", "database", null);
		setStatic("de.renvino.webweaver.messenger.MessengerDataSource", "dbHelper", null);
		// its receivers are the screens of earlier tests, which would answer this test's broadcasts too
		setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
		setStatic("de.renvino.webweaver.WebWeaverApplication", "textToSpeechOn", true);
		setStatic("de.renvino.webweaver.utility.DebugHelper", "isActive", false);
		// a device with German, English and Turkish voices, so setting the language asks for no install
		for (String language : new String[]{"de", "en", "tr"}) {
			ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale(language));
		}
		DataSource.init(app);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		server = new StandInServer(443);
		server.start();
	}

	@After
	public void tearDownServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static void setStatic(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, with the app's background tasks, until the condition holds (20 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the app has started an activity of the given class, and starts it as Android would. */
	protected <T extends Activity> T follow(Class<T> activityClass) {
		Intent intent = nextStartedActivity(activityClass);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Waits for the next activity the app starts, skipping others, and returns its intent. */
	protected Intent nextStartedActivity(Class<? extends Activity> activityClass) {
		final Intent[] found = new Intent[1];
		waitFor(activityClass.getSimpleName() + " to be started", () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** From the app's start: the device question, the login screen, then the user's login into the main menu. */
	protected FunctionOverviewActivity loginToMenu(String login, String password) {
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		waitFor("the device question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity loginActivity = follow(LoginActivity.class);
		((EditText) loginActivity.findViewById(R.id.activityLogin_textLogin)).setText(login);
		((EditText) loginActivity.findViewById(R.id.activityLogin_textPassword)).setText(password);
		loginActivity.findViewById(R.id.activityLogin_buttonLogin).performClick();
		FunctionOverviewActivity menu = follow(FunctionOverviewActivity.class);
		assertNotNull(menu);
		return menu;
	}

	protected static void assertToast(String expected) {
		assertEquals(expected, latestToast());
	}
}
