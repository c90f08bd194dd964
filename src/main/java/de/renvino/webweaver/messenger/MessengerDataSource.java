/*
 * Reads and deletes messenger rows in a local SQLite database through one connection held
 * statically for all instances. The first construction creates the helper from the application
 * context and opens the writable database with write-ahead logging; later instances reuse it, and
 * open and close do nothing, so the connection stays open. Queries turn rows into MessagesSOAP
 * objects via cursorToMessage, filling the message plus nested partner and group-sender users.
 * Login strings are embedded in SQL with single quotes doubled.
 */
package de.renvino.webweaver.messenger;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.renvino.webweaver.SOAP.MessagesSOAP;
import de.renvino.webweaver.SOAP.UsersSOAP;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Klasse liest aus der Datenbank
 */
public class MessengerDataSource {
	// Database fields
	private static SQLiteDatabase database;
	private static MessengerSQLiteHelper dbHelper;
	/**
	 * The id must stay first: cursorToMessage reads it at position 0 and every other column by
	 * name.
	 */
	private String[] allColumns = {MessengerSQLiteHelper.COLUMN_ID,
			MessengerSQLiteHelper.COLUMN_USER,
			MessengerSQLiteHelper.COLUMN_MSG_ID,
			MessengerSQLiteHelper.COLUMN_GROUP_SENDER,
			MessengerSQLiteHelper.COLUMN_LOGIN,
			MessengerSQLiteHelper.COLUMN_NAME,
			MessengerSQLiteHelper.COLUMN_TEXT,
			MessengerSQLiteHelper.COLUMN_TIMESTAMP,
			MessengerSQLiteHelper.COLUMN_ISDELIVERED,
			MessengerSQLiteHelper.COLUMN_ISNEW,
			MessengerSQLiteHelper.COLUMN_IS_HISTORY,
			MessengerSQLiteHelper.COLUMN_ISSELF,
			MessengerSQLiteHelper.COLUMN_TYPE,
			MessengerSQLiteHelper.COLUMN_FILEID,
			MessengerSQLiteHelper.COLUMN_FILENAME,
			MessengerSQLiteHelper.COLUMN_FILESIZE,
			MessengerSQLiteHelper.COLUMN_LOCALFILEURL,
			MessengerSQLiteHelper.COLUMN_ERROR,
			MessengerSQLiteHelper.COLUMN_FLAGS};

	public MessengerDataSource(Context context) {
		// The application context keeps the static helper from holding a shorter-lived context.
		if (dbHelper == null)
			dbHelper = new MessengerSQLiteHelper(context.getApplicationContext());
		if (database == null) {
			database = dbHelper.getWritableDatabase();
			// Runs once, on the connection the first instance opens; write-ahead logging lets
			// readers proceed while a writer holds a transaction.
			database.enableWriteAheadLogging();
		}
	}

	public void open() throws SQLException {

	}

	public void close() {
	}

	public void beginTransaction() {
		// Non-exclusive, so under write-ahead logging other connections can still read.
		if (database != null)
			database.beginTransactionNonExclusive();
	}

	public void removeContent() {
		// Clears both tables for every login, not only the current user.
		database.delete(MessengerSQLiteHelper.TABLE_MESSAGES, null, null);
		database.delete(MessengerSQLiteHelper.TABLE_USERS, null, null);
	}

	public void deleteMessage(MessagesSOAP message) {
		long id = message.getId();
		// Matches the local row id, not the server id kept in COLUMN_MSG_ID.
		database.delete(MessengerSQLiteHelper.TABLE_MESSAGES, MessengerSQLiteHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public int getNumberOfUnreadMessages(UsersSOAP partner) {
		// Counts rows of the current login marked new, without checking the self flag; e.g. a
		// partner login a'b is quoted as 'a''b'.
		String query = "SELECT Count(" + MessengerSQLiteHelper.COLUMN_ID + ") AS anzahl FROM "
		+ MessengerSQLiteHelper.TABLE_MESSAGES + " WHERE " + MessengerSQLiteHelper.COLUMN_USER
		+ " = '" + LoginStore.getCurrentLoginEscaped() + "'" + " AND "
		+ MessengerSQLiteHelper.COLUMN_ISNEW + " = 1";

		// With a null partner the count spans all partners, which the no-argument overload relies
		// on.
		if (partner != null)
			query += " AND " + MessengerSQLiteHelper.COLUMN_LOGIN + " = '"
		+ String.valueOf(partner.getLogin()).replace("'", "''") + "'";

		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		// Returns -1 only when the query yields no row, distinct from a real count of 0.
		if (cursor.isAfterLast()) {
			cursor.close();
			return -1;
		}

		int anzahl = cursor.getInt(0);
		cursor.close();



		return anzahl;
	}

	public int getNumberOfUnreadMessages() {
		return getNumberOfUnreadMessages(null);
	}

	public List<MessagesSOAP> getAllMessages(int offset, int limit) {
		List<MessagesSOAP> messages = new ArrayList<>();

		try {
			// sortiert nach Timestamp, damit die zuletzt empfangene
			// Nachricht oben steht
			StringBuilder orderBy = new StringBuilder();
			orderBy.append(MessengerSQLiteHelper.COLUMN_TIMESTAMP + " DESC");
			// LIMIT is appended to the ORDER BY text; e.g. offset 20, limit 10 skips the 20 newest
			// and returns the next 10, while a limit of 0 or less returns every row.
			if (limit > 0) orderBy.append(" LIMIT ").append(offset).append(", ").append(limit);

			// No selection is given, so rows of all logins are returned.
			Cursor cursor = database.query(MessengerSQLiteHelper.TABLE_MESSAGES,
			                               allColumns, null, null, null, null, orderBy.toString());

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MessagesSOAP message = cursorToMessage(cursor);
				messages.add(message);
				cursor.moveToNext();
			}
			// am Ende muss der Cursor geschlossen werden,
			// sonst knallt es
			cursor.close();
		} catch (Exception e) {
			// Failures are only printed; the messages read so far, possibly none, are returned.
			e.printStackTrace();
		}
		return messages;
	}

	private MessagesSOAP cursorToMessage(Cursor cursor) {
		// Integer flag columns become true only when they hold exactly 1; any other value reads as
		// false.
		MessagesSOAP message = new MessagesSOAP();

		// ID
		// Nachricht in der Datenbank
		message.setId(cursor.getLong(0));

		// Eigener Benutzername ...
		message.setUser(cursor.getString(cursor
		                                 .getColumnIndex(MessengerSQLiteHelper.COLUMN_USER)));

		// Nachricht dieses Benutzers/dieses Benutzers an mich
		message.setText(cursor.getString(cursor
		                                 .getColumnIndex(MessengerSQLiteHelper.COLUMN_TEXT)));

		// ID der Nachricht auf dem Server
		message.setServerId(cursor.getLong(cursor
		                                   .getColumnIndex(MessengerSQLiteHelper.COLUMN_MSG_ID)));

		// Nutzer, von dem ich diese Nachricht (indirekt) empfangen habe
		UsersSOAP groupSender = new UsersSOAP();
		// Only the name is stored for the group sender, so its other fields keep their defaults.
		groupSender.setName(cursor.getString(cursor
		                                     .getColumnIndex(MessengerSQLiteHelper.COLUMN_GROUP_SENDER)));
		message.setGroupSender(groupSender);

		// Gesprächspartner der Nachricht
		UsersSOAP partner = new UsersSOAP();
		partner.setLogin(cursor.getString(cursor
		                                  .getColumnIndex(MessengerSQLiteHelper.COLUMN_LOGIN)));
		partner.setName(cursor.getString(cursor
		                                 .getColumnIndex(MessengerSQLiteHelper.COLUMN_NAME)));
		// The type column is set on the partner user, not on the message.
		partner.setType(cursor.getInt(cursor
		                              .getColumnIndex(MessengerSQLiteHelper.COLUMN_TYPE)));
		message.setPartner(partner);

		// Nachricht ist noch neu und wurde nicht gelesen
		message.setIsNew(cursor.getInt(cursor
		                               .getColumnIndex(MessengerSQLiteHelper.COLUMN_ISNEW)) == 1);

		// Nachricht ist schon zugestellt worden
		message.setIsDelivered(cursor.getInt(cursor
		                                     .getColumnIndex(MessengerSQLiteHelper.COLUMN_ISDELIVERED)) == 1);

		// ist ein Nachrichten-Backlog
		message.setIsHistory(cursor.getInt(cursor
		                                   .getColumnIndex(MessengerSQLiteHelper.COLUMN_IS_HISTORY)) == 1);

		// ist eine selbst gesendete Nachricht
		message.setIsSelf(cursor.getInt(cursor
		                                .getColumnIndex(MessengerSQLiteHelper.COLUMN_ISSELF)) == 1);

		message.setFlags(cursor.getString(cursor.getColumnIndex(MessengerSQLiteHelper.COLUMN_FLAGS)));

		// Timestamp
		message.setTimestamp(cursor.getLong(cursor
		                                    .getColumnIndex(MessengerSQLiteHelper.COLUMN_TIMESTAMP)));

		// Dateiname
		message.setFileName(cursor.getString(cursor
		                                     .getColumnIndex(MessengerSQLiteHelper.COLUMN_FILENAME)));

		// Dateiurl
		message.setLocalFileUrl(cursor.getString(cursor
		                                         .getColumnIndex(MessengerSQLiteHelper.COLUMN_LOCALFILEURL)));

		// Datei-ID
		message.setFileId(cursor.getString(cursor
		                                   .getColumnIndex(MessengerSQLiteHelper.COLUMN_FILEID)));

		// errormsg
		message.setErrorText(cursor.getString(cursor
		                                   .getColumnIndex(MessengerSQLiteHelper.COLUMN_ERROR)));

		// filesize
		message.setFileSize(cursor.getLong(cursor
		                                   .getColumnIndex(MessengerSQLiteHelper.COLUMN_FILESIZE)));


		return message;
	}

}
