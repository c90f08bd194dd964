/*
 * Creates and migrates the local SQLite file messages.db, which holds a messages table and a users
 * table; the column names are public constants so other code can build queries against them. On a
 * fresh install onCreate runs both CREATE statements. When the stored version is lower than
 * DATABASE_VERSION, onUpgrade runs, in the order written, each step whose range covers the jump,
 * then logs the move. The column-adding steps swallow exceptions, so a column that already exists
 * does not abort the remaining steps.
 */
package de.renvino.webweaver.messenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessengerSQLiteHelper extends SQLiteOpenHelper
{
	public static final String TABLE_MESSAGES = "messages";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MSG_ID = "serverId";
	public static final String COLUMN_TEXT = "msgtext";
	public static final String COLUMN_USER = "user";
	public static final String COLUMN_ISNEW = "isnew";
	public static final String COLUMN_ISSELF = "isself";
	public static final String COLUMN_IS_HISTORY = "isHistory";
	public static final String COLUMN_ISDELIVERED = "isdelivered";
	public static final String COLUMN_ISONLINE = "isonline";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_FILEID = "fileid";
	public static final String COLUMN_FILESIZE = "filesize";
	public static final String COLUMN_FILENAME = "filename";
	public static final String COLUMN_LOCALFILEURL = "fileurl";
	public static final String COLUMN_LOGIN = "login";
	public static final String COLUMN_NAME = "username";
	public static final String COLUMN_MINIATURE = "miniature";
	public static final String COLUMN_FLAGS = "flags";
	public static final String COLUMN_ERROR = "errormsg";
	public static final String COLUMN_GROUP_SENDER = "groupSender";

	public static final String TABLE_USERS = "users";

	private static final String DATABASE_NAME = "messages.db";
	/**
	 * Raising this number makes the next open call onUpgrade with the stored and new versions, so
	 * each new column needs both an upgrade step there and an entry in the CREATE statement for
	 * fresh installs.
	 */
	private static final int DATABASE_VERSION = 12;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_MESSAGES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TEXT + " text, " + COLUMN_USER + " varchar, " + COLUMN_MSG_ID + " integer, " + COLUMN_GROUP_SENDER + " varchar, " + COLUMN_TYPE + " varchar" + ", " + COLUMN_FILESIZE + " integer, " + COLUMN_FILENAME + " varchar" + ", " + COLUMN_LOCALFILEURL + " varchar" + ", " + COLUMN_FILEID + " varchar" + ", " + COLUMN_ISNEW + " integer, " + COLUMN_ISSELF + " integer, " + COLUMN_IS_HISTORY + " integer, " + COLUMN_ISDELIVERED + " integer" + ", " + COLUMN_TIMESTAMP + " timestamp" + ", " + COLUMN_LOGIN + " varchar" + ", " + COLUMN_NAME + " varchar" + ", " + COLUMN_FLAGS + " varchar" + ", " + COLUMN_ERROR + " varchar);";
	/**
	 * Besides _id, this table shares user, timestamp, login, username, type and flags with the
	 * messages table, and adds the presence and miniature columns that messages lacks.
	 */
	private static final String DATABASE_CREATE_USERS = "CREATE TABLE " + TABLE_USERS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_USER + " varchar, " + COLUMN_ISONLINE + " integer" + ", " + COLUMN_TIMESTAMP + " timestamp" + ", " + COLUMN_LOGIN + " varchar" + ", " + COLUMN_NAME + " varchar" + ", " + COLUMN_TYPE + " varchar" + ", " + COLUMN_MINIATURE + " varchar" + ", " + COLUMN_FLAGS + " varchar);";



	public MessengerSQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE_USERS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version 1 database has no users table, so one is created here; the next step still
		// drops and recreates it, so an upgrade from 1 to 12 ends with an empty users table.
		if(oldVersion == 1 && newVersion >= 2)
		{
			// add new users table
			db.execSQL(DATABASE_CREATE_USERS);
		}

		if(oldVersion < 9 && newVersion >= 9)
		{
			// Every database older than 9 loses its stored users, because the table is dropped
			// rather than altered; DROP TABLE without IF EXISTS needs the table to exist, which
			// the step above provides for version 1.
			db.execSQL("DROP TABLE " + TABLE_USERS);
			db.execSQL(DATABASE_CREATE_USERS);
		}

		if(oldVersion < 8 && newVersion >= 8)
		{
			try
			{
				// add new errormsg field
				db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_ERROR + " varchar");
			}
			catch(Exception ex)
			{
				// if upgrade fails (already exists) then doesn't matter
			}
		}

		if(oldVersion < 10 && newVersion >= 10)
		{
			// add new serverId and groupName field
			try
			{
				// Both statements share one try, so if adding serverId throws, groupName is never
				// attempted.
				db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_MSG_ID + " integer");
				db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + "groupName varchar");
			}
			catch(Exception ex)
			{
				// if upgrade fails (already exists) then doesn't matter
			}
		}

		if(oldVersion < 11 && newVersion >= 11)
		{
			try
			{
				// add new groupSender field
				db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_GROUP_SENDER + " varchar");
			}
			catch(Exception ex)
			{
				// if upgrade fails (already exists) then doesn't matter
			}
		}

		if(oldVersion < 12 && newVersion >= 12)
		{
			// add new isHistory field
			try
			{
				db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_IS_HISTORY + " varchar");
			}
			catch(Exception ex)
			{
				// if upgrade fails (already exists) then doesn't matter
			}
		}

		// Reached only if no unguarded step threw; the table steps for versions 2 and 9 have no
		// try around them.
		Log.w(MessengerSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

	}

}
