package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;

import de.renvino.webweaver.api.ApiService;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.UploadHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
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
	protected static final String CLASS_7A = "7a@groups.portal.example";

	protected StandInServer server;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// done by FirebaseInitProvider on a device
		if (FirebaseApp.getApps(app).isEmpty()) {
			FirebaseApp.initializeApp(app);
		}
		// done by PicassoProvider on a device
		Robolectric.setupContentProvider(PicassoProvider.class);
		resetStatics();
		// Robolectric roots external storage (external-cache) apart from its public folders (external-files); a device has one
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
				android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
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
	public void tearDownApp() throws Exception {
		if (server != null) {
			server.stop();
		}
		// the app's background tasks end first: one that ran on into the next test would rebuild its singletons from null
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 20000; (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		// the Application of the next test, also of one that is no AppTestCase, starts with fresh singletons
		resetStatics();
	}

	/** The app keeps singletons in static fields, which outlive one test in Robolectric's class loader. */
	private static void resetStatics() throws Exception {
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
		setStatic("de.renvino.webweaver.messenger.MessengerDataSource", "database", null);
		setStatic("de.renvino.webweaver.messenger.MessengerDataSource", "dbHelper", null);
		// its receivers are the screens of earlier tests, which would answer this test's broadcasts too
		setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
		setStatic("de.renvino.webweaver.WebWeaverApplication", "textToSpeechOn", true);
		setStatic("de.renvino.webweaver.utility.DebugHelper", "isActive", false);
		DeviceDownloadManager.last = null;
	}

	protected static void setStatic(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Runs the main looper, with the app's background tasks, until the condition holds (20 s at most). Runs too the
	 * requests that screens in the foreground hand to ApiService, as Android would (Robolectric only records them).
	 */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
				if (ApiService.class.getName().equals(service.getComponent().getClassName())) {
					Robolectric.buildService(ApiService.class, service).create().startCommand(0, 1);
				}
			}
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

	/** Runs the app until the screen's spinner is gone: the request it stands for has been answered. */
	protected void settle(MasterActivity screen) {
		waitFor("the answer", () -> screen.spinnerDialog == null);
	}

	/** Waits until the app has started an activity of the given class, and starts it as Android would. */
	protected <T extends Activity> T follow(Class<T> activityClass) {
		Intent intent = nextStartedActivity(activityClass);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Waits for the next activity the app starts, skipping others, and returns its intent. */
	protected Intent nextStartedActivity(Class<? extends Activity> activityClass) {
		return nextStarted(activityClass.getSimpleName() + " to be started",
				next -> next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName()));
	}

	/** Waits for the next activity the app starts that matches, skipping others, and returns its intent. */
	protected Intent nextStarted(String what, Predicate<Intent> matches) {
		final Intent[] found = new Intent[1];
		waitFor(what, () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (matches.test(next)) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The page the app hands to a browser (ACTION_VIEW). */
	protected Intent nextPageOpened() {
		return nextStarted("a page to be opened", intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
	}

	protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** StartAppActivity, the device question answered (personal or shared), the login screen. */
	protected LoginActivity loginScreen(boolean personal) {
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		waitFor("the device question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(personal ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
		return follow(LoginActivity.class);
	}

	/** Types login and password into the login screen and taps Login. */
	protected static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.activityLogin_textLogin)).setText(name);
		((EditText) login.findViewById(R.id.activityLogin_textPassword)).setText(password);
		login.findViewById(R.id.activityLogin_buttonLogin).performClick();
	}

	/** From the app's start: the device question, the login screen, then the user's login into the main menu. */
	protected FunctionOverviewActivity loginToMenu(String login, String password) {
		type(loginScreen(true), login, password);
		FunctionOverviewActivity menu = follow(FunctionOverviewActivity.class);
		assertNotNull(menu);
		// the menu loads the course structure, and with it the texts the screens show
		waitFor("the course texts", () -> Translator.translations != null);
		return menu;
	}

	/** Waits for the menu's button with the tag, taps it and follows the screen it opens. */
	protected <T extends Activity> T tapMenuButton(Activity menu, String tag, Class<T> screen) {
		waitFor("the " + tag + " button", () -> menu.findViewById(R.id.gridMenu).findViewWithTag(tag) != null);
		menu.findViewById(R.id.gridMenu).findViewWithTag(tag).performClick();
		return follow(screen);
	}

	/** Logs in, taps the menu button with the tag and returns the screen it opens, once its first request is answered. */
	protected <T extends MasterActivity> T fromMenu(String login, String password, String tag, Class<T> screen) {
		T opened = tapMenuButton(loginToMenu(login, password), tag, screen);
		settle(opened);
		return opened;
	}

	/** Opens the overflow popup of a screen and returns its content. */
	protected View popup(MasterActivity screen) {
		waitFor("the toolbar menu", () -> screen.overflowMenuItem != null);
		screen.overflowMenuItem.performClick();
		assertTrue(screen.popupWindow.isShowing());
		return screen.popupMenu;
	}

	/** Opens the overflow popup of a screen and taps an item. */
	protected void popup(MasterActivity screen, int item) {
		popup(screen).findViewById(item).performClick();
	}

	/** Whether the toolbar shows the menu item; taps it when it does and tap is set. */
	protected static boolean menuItem(MasterActivity screen, int id, boolean tap) {
		shadowOf(Looper.getMainLooper()).idle();
		boolean visible = screen.toolbar.getMenu().findItem(id).isVisible();
		if (visible && tap) {
			screen.toolbar.getMenu().performIdentifierAction(id, 0);
		}
		return visible;
	}

	/** The tags of the menu's buttons, in their order. */
	protected static List<Object> menuTags(Activity menu) {
		GridView grid = menu.findViewById(R.id.gridMenu);
		List<Object> tags = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			tags.add(grid.getAdapter().getView(i, null, grid).getTag());
		}
		return tags;
	}

	protected static View menuButton(Activity menu, String tag) {
		GridView grid = menu.findViewById(R.id.gridMenu);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View button = grid.getAdapter().getView(i, null, grid);
			if (tag.equals(button.getTag())) {
				return button;
			}
		}
		return null;
	}

	/** The file chooser (UploadHelper's) the screen has started for a result. */
	protected static Intent fileChooser(Activity screen) {
		ShadowActivity.IntentForResult chooser;
		do {
			chooser = shadowOf(screen).getNextStartedActivityForResult();
		} while (chooser.requestCode != UploadHelper.FILE_CHOSEN);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		return chooser.intent;
	}

	protected static AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static void assertToast(String expected) {
		assertEquals(expected, latestToast());
	}

	/** The device's DownloadManager: answers isAfterLast, which Robolectric's cursor leaves out; keeps the latest request. */
	@Implements(DownloadManager.class)
	public static class DeviceDownloadManager extends ShadowDownloadManager {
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
}
