/*
 * Robolectric tests for push handling, the message job and the move of old app data to new
 * storage. Push tests build a RemoteMessage bundle, hand it to MyFirebaseMessagingService and find
 * the posted notification. Tapping one replays its saved intent into StartAppActivity, and the
 * test checks which screen is opened next. Migration tests seed old SavedData prefs and the
 * messages.db table, run StartAppActivity and MigrateDataActivity, and check the login store, the
 * Message table and the stored migrate version. The last tests check that the ORM maps a primitive
 * int field and ignores unmapped tables.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import de.renvino.webweaver.api.ApiJobService;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.messenger.MessengerSQLiteHelper;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.orm.FieldDefinition;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.MyFirebaseMessagingService;
import de.renvino.webweaver.utility.SavedData;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushAndMigrationTest extends AppTestCase {

	/**
	 * The Message model's table name for DataSource count queries, which here is "Message".
	 */
	private static final String MESSAGE = Message.class.getSimpleName();

	// J85: a messenger push opens StartApp, which logs in with the saved login and goes on to the messenger
	@Test
	public void pushOpensMessenger() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// The ww payload names the messenger object with a count of 2, and that count becomes the
		// notification's number.
		Notification n = push("{\"object\":\"messenger\",\"type\":13,\"count\":2}", 1600000000000L);
		assertEquals("Tom: Hallo", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, n.number);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MyFirebaseMessagingService.NOTIFICATION_MESSENGER, open.getIntExtra(MyFirebaseMessagingService.EXTRA_NOTIFICATION_ACTION, 0));
		tap(n);
		// StartApp passes from_login on to the messenger it opens after logging in.
		assertTrue(nextStartedActivity(MessengerActivity.class).getBooleanExtra("from_login", false));
	}

	// no type and no object: the notification opens the main menu only; the badge subtracts the numbers shown
	@Test
	public void pushWithoutTypeOpensMenu() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		push("{\"object\":\"messenger\",\"count\":2}", 1600000000000L);
		Notification n = push("{\"count\":5}", 1600000001000L);
		// The earlier messenger push showed 2, so this count of 5 gives 5 - 2 = 3.
		assertEquals(3, n.number);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertFalse(open.hasExtra(MyFirebaseMessagingService.EXTRA_NOTIFICATION_ACTION));
		tap(n);
		assertTrue(nextStartedActivity(FunctionOverviewActivity.class).getBooleanExtra("from_login", false));
		// Drains every remaining started activity to prove the messenger was never opened.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertFalse(next.getComponent().getClassName().equals(MessengerActivity.class.getName()));
		}
	}

	// J86: a refreshed token is kept and goes to the server with the next login
	@Test
	public void newTokenIsRegisteredAtNextLogin() throws Exception {
		// The token arrives before any login and is only sent to the server when the next login
		// happens.
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
		loginToMenu(ALICE, ALICE_PASSWORD);
		JSONArray services = server.account(ALICE).getJSONArray("_services");
		assertEquals(1, services.length());
		assertEquals("fcm-token-1", services.getJSONObject(0).getString("token"));
		assertEquals(app.getPackageName(), services.getJSONObject(0).getString("application"));
	}

	// J87: a quick message fetched while the messenger is closed shows a local notification that opens the messenger
	@Test
	public void newMessengerMessageNotifies() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		// the scheduled message job, as the host runs it
		Robolectric.setupService(ApiJobService.class).onStartJob(null);
		waitFor("a notification", () -> !notifications().isEmpty());
		Notification n = notifications().get(0);
		assertEquals("Morgen fällt der Kurs aus.", n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MyFirebaseMessagingService.NOTIFICATION_MESSENGER, open.getIntExtra(MyFirebaseMessagingService.EXTRA_NOTIFICATION_ACTION, 0));
	}

	// J88: the old app's logins (prefs) and messages (messages.db) move to the login store and the Message table
	@Test
	public void migratesOldLoginsAndMessages() {
		SavedData old = new SavedData(app);
		old.saveLoginData("bob@portal.example", "bob-pass-1");
		old.saveLoginData(ALICE, ALICE_PASSWORD);
		old.saveStdLoginData(ALICE, ALICE_PASSWORD);
		SQLiteDatabase db = new MessengerSQLiteHelper(app).getWritableDatabase();
		db.insert("messages", null, oldMessage("Hallo Tom", 1, 0));
		db.insert("messages", null, oldMessage("Hallo Alice", 0, 1));
		db.close();

		// both finish in onCreate/onStart, so Android takes them no further
		assertTrue(Robolectric.buildActivity(StartAppActivity.class, new Intent(app, StartAppActivity.class)).create().get().isFinishing());
		Robolectric.buildActivity(MigrateDataActivity.class, nextStartedActivity(MigrateDataActivity.class)).create().start();
		// Migration ends by restarting StartApp, and this intent is replayed at the end of the
		// test.
		Intent restart = nextStartedActivity(StartAppActivity.class);

		assertEquals(2, KeyValueStorage.getIntSetting(app, KeyValueStorage.KEY_MIGRATE_VERSION, 0));
		SharedPreferences prefs = app.getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE);
		// The old prefs keys are all removed once moved.
		assertFalse(prefs.contains("savedLogin") || prefs.contains("savedStdLogin") || prefs.contains("globalSettings"));
		LoginStore store = LoginStore.getInstance(app);
		// Logins keep the order they were saved in: bob first, then alice.
		assertEquals("[bob@portal.example, alice@portal.example]", store.getStoredLogins().toString());
		assertEquals(ALICE, store.getSavedLogin().username);
		assertEquals(ALICE_PASSWORD, store.getSavedLogin().token);
		db = new MessengerSQLiteHelper(app).getReadableDatabase();
		// Old rows are deleted from messages.db after they are copied.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "messages"));
		db.close();
		// Old columns map across: isself 1 becomes fromMe 1, isdelivered 0 becomes delivered 0,
		// and login becomes partnerLogin.
		assertEquals(1, DataSource.getCount(MESSAGE, "text = 'Hallo Tom' AND fromMe = 1 AND delivered = 0 AND partnerLogin = 'tom@portal.example'"));
		assertEquals(1, DataSource.getCount(MESSAGE, "text = 'Hallo Alice' AND fromMe = 0 AND user = '" + ALICE + "'"));
		// the restart logs in with the migrated login
		launch(StartAppActivity.class, restart);
		nextStartedActivity(FunctionOverviewActivity.class);
	}

	// the old login list takes a new password with a bracket as plain text
	@Test
	public void oldLoginListTakesPasswordWithBracket() {
		SavedData old = new SavedData(app);
		old.saveLoginData(ALICE, ALICE_PASSWORD);
		old.saveLoginData(ALICE, "neu(1");
		// The old list is read back as "login,password"; the bracket in the password is kept as
		// plain text.
		assertEquals(ALICE + ",neu(1", old.getSavedLogin());
	}

	// a login typed in other case is the same login in the old list: its new password replaces the old one
	@Test
	public void oldLoginListTakesNewPasswordOfLoginInOtherCase() {
		SavedData old = new SavedData(app);
		old.saveLoginData(ALICE, ALICE_PASSWORD);
		old.saveLoginData("Alice@portal.example", "neues-passwort");
		// The stored login keeps its first spelling; only the password is replaced.
		assertEquals(ALICE + ",neues-passwort", old.getSavedLogin());
	}

	// without old data StartApp stores version 2 and goes on to the login
	@Test
	public void startWithoutOldDataSkipsMigration() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		assertEquals(2, KeyValueStorage.getIntSetting(app, KeyValueStorage.KEY_MIGRATE_VERSION, 0));
	}

	// J89: after the update from version 1 one's own error-free messages count as delivered
	@Test
	public void updateMarksOwnSentMessagesDelivered() {
		// Version 1 makes StartApp run only the update from 1 to 2.
		KeyValueStorage.storeIntSetting(app, KeyValueStorage.KEY_MIGRATE_VERSION, 1);
		// Of three unsent messages, only an own one with an empty error text should become
		// delivered, so the failed and received ones stay at 0.
		sent("sent", true, "");
		sent("failed", true, "Fehler");
		sent("received", false, "");
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		assertEquals(1, DataSource.getCount(MESSAGE, "delivered = 1"));
		assertEquals(1, DataSource.getCount(MESSAGE, "delivered = 1 AND text = 'sent'"));
		assertEquals(2, KeyValueStorage.getIntSetting(app, KeyValueStorage.KEY_MIGRATE_VERSION, 0));
	}

	/** Hands a push message to the messaging service as the host would, and returns the notification it posted. */
	private Notification push(String ww, long sentTime) {
		Bundle data = new Bundle();
		// The bundle keys follow Firebase's RemoteMessage data, and the "message" value becomes
		// the notification text asserted in pushOpensMessenger.
		data.putString("from", "123456789012");
		data.putLong("google.sent_time", sentTime);
		data.putString("message", "Tom: Hallo");
		data.putString("ww", ww);
		int before = notifications().size();
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
		// Exactly one new notification must be posted per push.
		assertEquals(before + 1, notifications().size());
		// Looks the notification up under an id derived from the sent time, so each push in one
		// test needs a distinct sentTime.
		return shadowOf(nm()).getNotification((int) (sentTime - 1500000000));
	}

	/** Opens the notification: StartApp logs in with the saved login and opens the next screen. */
	private void tap(Notification n) {
		StartAppActivity start = launch(StartAppActivity.class, shadowOf(n.contentIntent).getSavedIntent()).get();
		// StartApp finishes only after it logs in and starts the next screen, so callers can read
		// the next started activity right away.
		waitFor("the login", start::isFinishing);
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Notification> notifications() {
		return shadowOf(nm()).getAllNotifications();
	}

	/**
	 * self sets both serverId and timestamp, so the two rows differ; isNew and self are 0 or 1.
	 */
	private static ContentValues oldMessage(String text, int self, int isNew) {
		ContentValues v = new ContentValues();
		v.put("msgtext", text);
		v.put("user", ALICE);
		v.put("serverId", 7 + self);
		v.put("groupSender", "");
		v.put("type", 1);
		v.put("filesize", 0);
		v.put("isnew", isNew);
		v.put("isself", self);
		v.put("isHistory", 0);
		v.put("isdelivered", 0);
		v.put("timestamp", 1500000000 + self);
		v.put("login", "tom@portal.example");
		v.put("username", "Tom Tutor");
		v.put("flags", "0");
		v.put("errormsg", "");
		return v;
	}

	private static void sent(String text, boolean fromMe, String errorText) {
		Message m = new Message();
		m.setText(text);
		m.setFromMe(fromMe);
		// Every message starts undelivered so the update alone decides which become delivered.
		m.setDelivered(false);
		m.setErrorText(errorText);
		m.setUser(ALICE);
		m.setPartnerLogin("tom@portal.example");
		m.save();
	}

	// J87 check: a finished message job stops listening, so a later quick-message read schedules no extra run
	@Test
	public void finishedMessageJobSchedulesNoExtraRun() {
		loginToMenu(ALICE, ALICE_PASSWORD);
		ApiJobService job = Robolectric.setupService(ApiJobService.class);
		job.onStartJob(null);
		// Waits until the job has reported finished and no import is still running, so no late
		// callback can schedule again.
		waitFor("the job", () -> shadowOf(job).getIsJobFinished() && !MessengerDataLoader.isImporting());
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		// Clears everything scheduled so far, so any pending job found afterwards could only come
		// from the later read.
		scheduler.cancelAll();
		// a read of the app's own, as the open messenger polls
		MessengerDataLoader.startActions(app);
		waitFor("the read", () -> !MessengerDataLoader.isImporting());
		assertTrue(scheduler.getAllPendingJobs().isEmpty());
	}

	// a model field of primitive int type gets a column and is read back
	@Test
	public void intFieldOfAModelIsKept() {
		FieldDefinition count = FieldDefinition.getDefinitionFor(Tally.class.getName()).get(0);
		assertEquals("count", count.getName());
		assertEquals("INTEGER", count.getDatabaseType());
		MatrixCursor row = new MatrixCursor(new String[]{"count"});
		row.addRow(new Object[]{7});
		row.moveToFirst();
		// assertEquals(int, Object) boxes 7 to an Integer, so the cursor must return an Integer,
		// not a Long.
		assertEquals(7, count.getObjectFromCursor(row));
	}

	// a table no model maps (as one left by an older version) reads as nothing
	@Test
	public void tableWithoutModelReadsAsNull() {
		// Written with raw SQL so that no model class exists for this table.
		DataSource.exec("CREATE TABLE OldNote (_id integer primary key autoincrement, text TEXT)");
		DataSource.exec("INSERT INTO OldNote (text) VALUES ('alt')");
		assertNull(DataSource.read("OldNote", "text = 'alt'"));
	}

	/** A model with a field of primitive int type. */
	public static class Tally extends AbstractModelObject {
		/**
		 * The only field of the class, which is why index 0 of its definitions is count.
		 */
		private int count;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}
}
