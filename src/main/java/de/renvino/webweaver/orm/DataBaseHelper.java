package de.renvino.webweaver.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds its schema from model classes found by reflection, not from fixed SQL.
 */
public class DataBaseHelper extends SQLiteOpenHelper
{

	private static String[]								MODEL_PACKAGES						= new String[] {};

	private static HashMap<String, Class<?>>			classMap;

	private static String								DATABASE_NAME						= "";
	private static int									DATABASE_VERSION					= 1;

	private static String[]								TABLE_NAMES							= new String[] {};

	/**
	 * Must run before the first constructor call. The constructor passes these statics to
	 * SQLiteOpenHelper and uses them to fill the static class map.
	 */
	public static void init(String _name, int _version, String[] _modelPackages, String[] _tableNames)
	{
		DATABASE_NAME = _name;
		DATABASE_VERSION = _version;
		MODEL_PACKAGES = _modelPackages;
		TABLE_NAMES = _tableNames;
	}

	public DataBaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// classMap is static, so it is built once per process and later init calls do not refresh
		// it.
		if (classMap == null)
			loadClassMap();
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		createTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			// An upgrade only creates missing tables and adds missing columns. Existing columns
			// are never dropped or changed, and any failure is swallowed.
			createTables(db);
		}
		catch (Exception exc)
		{
		}
		Log.w(DataBaseHelper.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
	}

	public static Class<?> classForTablename(String tablename)
	{
		if (classMap.containsKey(tablename))
			return classMap.get(tablename);
		return null;
	}

	/**
	 * Every table name is tried in every package. A name found in several packages keeps the last
	 * match, and names with no class are skipped silently.
	 */
	public void loadClassMap()
	{
		classMap = new HashMap<>();
		for (String tableName : TABLE_NAMES)
			for (String pckg : MODEL_PACKAGES)
			{
				String name = pckg + "." + tableName;
				try
				{
					Class<?> newClazz = Class.forName(name);
					classMap.put(tableName, newClazz);
				}
				catch (ClassNotFoundException e)
				{
				}
			}
	}

	public void createTables(SQLiteDatabase db)
	{

		if (classMap == null)
			loadClassMap();

		for (Map.Entry<String, Class<?>> entry : classMap.entrySet())
		{
			Class<?> clazz = entry.getValue();
			ArrayList<FieldDefinition> fieldDefinitions = FieldDefinition.getDefinitionFor(clazz.getName());
			ArrayList<FieldDefinition> acitionFields = new ArrayList<FieldDefinition>();
			String tablename = clazz.getSimpleName();
			// Created with only _id. The column comparison below adds every other field, so new
			// and old tables go through one path.
			String query = "CREATE TABLE IF NOT EXISTS " + tablename + " (_id integer primary key autoincrement)";
			try
			{
				db.execSQL(query);
			}
			catch (Exception c)
			{
				c.printStackTrace();
			}

			// A table with no rows still reports its column names.
			Cursor c = db.query(tablename, null, null, null, null, null, null);
			if (c != null)
			{
				// Retrieve column -names from query
				String[] Columns = c.getColumnNames();
				c.close();
				for (int i = 0; i < fieldDefinitions.size(); i++)
				{
					int count = 0;
					// Compare attribute with each column
					for (String column : Columns)
					{
						if (column.equals(fieldDefinitions.get(i).getName()))
							count++;
					}
					// Attributes without a matching column still have to be added
					if (count == 0)
						acitionFields.add(fieldDefinitions.get(i));
				}

			}

			for (FieldDefinition field : acitionFields)
			{
				String type = field.getDatabaseType();
				// Fields with no database type get no column.
				if (type != null)
				{
					String alterquery = "ALTER TABLE " + tablename + " ADD " + field.getName() + " " + type;
					db.execSQL(alterquery);
				}
			}
		}

	}

	/**
	 * Always returns two entries. Index 0 holds the result cursor, or null when there are no rows
	 * or an error occurs. Index 1 holds a one-column cursor with "Success" or the error message.
	 */
	public ArrayList<Cursor> getData(String Query)
	{
		// get writable database
		SQLiteDatabase sqlDB = this.getWritableDatabase();
		String[] columns = new String[] { "mesage" };
		// a Cursor and an Exception object .
		ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
		MatrixCursor Cursor2 = new MatrixCursor(columns);
		// add the objects to the ArrayList instance
		alc.add(null);
		alc.add(null);

		try
		{
			// execute the string expression of Query
			String maxQuery = Query;
			// execute the query result to Cursor
			Cursor c = sqlDB.rawQuery(maxQuery, null);
			// add value to Cursor2
			Cursor2.addRow(new Object[] { "Success" });
			// add the cursor at 1st position from the ArrayList
			alc.set(1, Cursor2);
			if (c != null && c.getCount() > 0)
			{
				// add the cursor at 0 position of the ArrayList
				alc.set(0, c);
				c.moveToFirst();
			}
			return alc;
			// if any exceptions are found during the execution of our query
		}
		catch (SQLException sqlEx)
		{
			Log.d("printing exception", sqlEx.getMessage());
			// store the exception message in the message cursor
			Cursor2.addRow(new Object[] { "" + sqlEx.getMessage() });
			alc.set(1, Cursor2);
			return (alc);
			// if any other exceptions are found
		}
		catch (Exception ex)
		{
			Log.d("printing exception", ex.getMessage());
			// store the exception message in the message cursor
			Cursor2.addRow(new Object[] { "" + ex.getMessage() });
			alc.set(1, Cursor2);
			return (alc);
		}
	}
}
