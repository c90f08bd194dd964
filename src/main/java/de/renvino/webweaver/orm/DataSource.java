/*
 * Holds one writable database behind static helpers that build SQL strings, run them, and turn
 * rows into model objects. Reads go through objectForCursor, which looks up the model class for a
 * table in DataBaseHelper, builds an instance with its no-argument constructor and fills it
 * through FieldDefinition setters. save goes the other way: it collects getter values into
 * ContentValues, then inserts or updates depending on the id. Query errors are printed and turned
 * into null, empty or default results instead of being thrown.
 */
package de.renvino.webweaver.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataSource
{

	private DataBaseHelper										dataBaseHelper;
	private SQLiteDatabase										database;

	private Context												context;
	private static DataSource									mInstance									= null;

	/**
	 * Only this path gives the instance a Context, and only if no instance exists yet, so call it
	 * before anything reaches getInstance.
	 */
	public static void init(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new DataSource();
			mInstance.context = context;
			mInstance.open();
		}
	}

	/**
	 * Every static helper goes through here; an instance created here without init has no Context
	 * for DataBaseHelper.
	 */
	public static DataSource getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new DataSource();
			mInstance.open();
		}
		return mInstance;
	}

	public void open()
	{
		if (dataBaseHelper == null)
			dataBaseHelper = new DataBaseHelper(context);
		database = dataBaseHelper.getWritableDatabase();
	}

	public void close()
	{
		if (dataBaseHelper != null)
			dataBaseHelper.close();
	}

	public static void beginTransaction()
	{
		getInstance().database.beginTransaction();
	}

	/**
	 * Every transaction is marked successful, so it always commits; the finally still ends it if
	 * setTransactionSuccessful throws.
	 */
	public static void endTransaction()
	{

		try
		{
			getInstance().database.setTransactionSuccessful();
		}
		finally
		{
			getInstance().database.endTransaction();
		}
	}

	public static void exec(String sql)
	{
		try
		{
			getInstance().database.execSQL(sql.toString());
		}
		catch (Exception c)
		{
			c.printStackTrace();
		}
	}

	public static AbstractModelObject read(String tablename, long id)
	{
		// Builds a clause such as "_id = 42"; only the first matching row is mapped.
		return read(tablename, "_id = " + String.valueOf(id));
	}

	public static AbstractModelObject read(String tablename, String whereStatement)
	{
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT * FROM ").append(tablename).append(" WHERE ").append(whereStatement);

		Cursor c = null;
		try
		{
			c = getInstance().database.rawQuery(queryBuilder.toString(), null);
		}
		catch (SQLiteException s)
		{
			s.printStackTrace();
		}

		AbstractModelObject result = null;

		if (c != null)
		{
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				// Can still be null if the table has no known model class or reflection fails.
				result = objectForCursor(tablename, c);
				c.close();
			}
			else
				c.close();
		}
		return result;
	}

	public static ArrayList<AbstractModelObject> readList(String tablename, String whereField, String value)
	{
		// Single quotes are doubled for SQL, so the value O'Neil becomes name = 'O''Neil'.
		String whereStatement = whereField + " = '" + value.replace("'", "''") + "'";
		return readList(tablename, whereStatement);
	}

	public static ArrayList<AbstractModelObject> readList(String tablename, String whereStatement)
	{
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT * FROM ").append(tablename);

		// A null clause selects every row of the table.
		if (whereStatement != null)
			queryBuilder.append(" WHERE ").append(whereStatement);

		Cursor c = null;
		try
		{
			c = getInstance().database.rawQuery(queryBuilder.toString(), null);
		}
		catch (SQLiteException s)
		{
			s.printStackTrace();
		}

		ArrayList<AbstractModelObject> result = new ArrayList<AbstractModelObject>();

		if (c != null)
		{
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				result.add(objectForCursor(tablename, c));
			c.close();
		}
		return result;
	}

	public static int getCount(String tablename, String whereStatement)
	{
		return getCount(tablename, whereStatement, "_id");
	}

	/**
	 * Count(column) skips NULL values in that column; a failed query gives 0.
	 */
	public static int getCount(String tablename, String whereStatement, String rowName)
	{
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT Count(").append(rowName).append(") FROM ").append(tablename);

		if (whereStatement != null)
			queryBuilder.append(" WHERE ").append(whereStatement);

		Cursor c = null;
		try
		{
			c = getInstance().database.rawQuery(queryBuilder.toString(), null);
		}
		catch (SQLiteException s)
		{
			s.printStackTrace();
		}

		int result = 0;

		if (c != null)
		{
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				result = c.getInt(0);
				c.close();
			}
			else
				c.close();
		}
		return result;
	}

	public static long getMin(String tablename, String column, String whereStatement)
	{
		return getFunction("MIN", tablename, column, whereStatement);
	}

	public static long getMax(String tablename, String column, String whereStatement)
	{
		return getFunction("MAX", tablename, column, whereStatement);
	}

	public static long getFunction(String function, String tablename, String column, String whereStatement)
	{
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT ").append(function).append("(").append(column).append(") FROM ").append(tablename);

		if (whereStatement != null)
			queryBuilder.append(" WHERE ").append(whereStatement);

		Cursor c = null;
		try
		{
			c = getInstance().database.rawQuery(queryBuilder.toString(), null);
		}
		catch (SQLiteException s)
		{
			s.printStackTrace();
		}

		// Stays -1 only when the query failed; an empty table still yields one row from MIN or
		// MAX.
		long result = -1;

		if (c != null)
		{
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				result = c.getLong(0);
				c.close();
			}
			else
				c.close();
		}
		return result;
	}

	public static int getRowCount(String query)
	{
		Cursor c = null;
		try
		{
			c = getInstance().database.rawQuery(query, null);
		}
		catch (SQLiteException s)
		{
			s.printStackTrace();
		}

		int count = 0;

		if (c != null)
		{
			c.moveToFirst();
			// Counts by stepping through every row, so large results cost one move per row.
			while (!c.isAfterLast())
			{
				count++;
				c.moveToNext();
			}
			c.close();
		}
		return count;
	}

	public static AbstractModelObject objectForCursor(String tablename, Cursor c)
	{
		Class<?> clazz = DataBaseHelper.classForTablename(tablename);
		if (clazz == null)
			return null;
		Constructor<?> ctor;
		try
		{
			// getConstructor finds only a public no-argument constructor; without one,
			// NoSuchMethodException leads to null.
			ctor = clazz.getConstructor();
			try
			{
				AbstractModelObject result = (AbstractModelObject) ctor.newInstance();
				ArrayList<FieldDefinition> definitions = FieldDefinition.getDefinitionForObject(result);
				// The id is read from _id before any field, so the table must have that column.
				result.setId(c.getLong(c.getColumnIndex("_id")));
				for (FieldDefinition def : definitions)
				{
					Object value = def.getObjectFromCursor(c);
					// A null value skips the setter and leaves the field at its constructor
					// default.
					if (value != null)
						runSetter(def, result, value);
				}
				return result;
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (CursorIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

		// Couldn't be instantiated
		return null;
	}

	public static Object getValue(AbstractModelObject model, String key)
	{
		ArrayList<FieldDefinition> defs = FieldDefinition.getDefinitionForObject(model);
		for (FieldDefinition def : defs)
			if (def.getGetter() != null && def.getName().equals(key))
				return runGetter(def, model);
		return null;
	}

	public static void save(AbstractModelObject abstracModelObject)
	{
		if (abstracModelObject == null)
			return;
		ArrayList<FieldDefinition> definitions = FieldDefinition.getDefinitionForObject(abstracModelObject);
		ContentValues values = new ContentValues();
		for (FieldDefinition definition : definitions)
			if (definition.getGetter() != null)
			{
				Object value = runGetter(definition, abstracModelObject);
				// A getter that returns null, or throws inside runGetter, writes SQL NULL.
				if (value == null)
				{
					values.putNull(definition.getName());
				}
				else
				{
					if (definition.getType().toLowerCase(Locale.getDefault()).equals("boolean"))
					{
						// Boolean fields are stored as 1 or 0, and runSetter turns them back into
						// true or false.
						value = (Boolean) value ? 1 : 0;
						values.put(definition.getName(), (Integer) value);
					}
					else if (definition.getType().equals("Date"))
					{
						long time = ((Date) value).getTime();
						// Stored as whole seconds, so 1700000000999 ms becomes "1700000000" and
						// the milliseconds are dropped.
						time = time / 1000L;
						values.put(definition.getName(), String.valueOf(time));
					}
					else
						values.put(definition.getName(), value.toString());
				}
			}

		// An id of 0 inserts and takes the new row id; any other id updates that row. Nothing is
		// written when no field has a getter.
		if (values.size() > 0)
			if (abstracModelObject.getId() == 0)
				abstracModelObject.setId(getInstance().database.insert(abstracModelObject.getClass().getSimpleName(), "_id", values));
			else
				getInstance().database.update(abstracModelObject.getClass().getSimpleName(), values, "_id = ?", new String[] { String.valueOf(abstracModelObject.getId()) });
	}

	public static void delete(AbstractModelObject object)
	{
		// An unsaved object with id 0 has no row, so there is nothing to delete.
		if (object == null || object.getId() == 0)
		{
			return;
		}

		// Let object prepare for deletion
		object.prepareForDeletion();

		getInstance().database.delete(object.getClass().getSimpleName(), "_id = ?", new String[] { String.valueOf(object.getId()) });
	}

	public static void delete(String tablename, String whereBedingung)
	{
		// A null clause deletes every row of the table.
		getInstance().database.delete(tablename, whereBedingung, null);
	}

	public static Object runGetter(FieldDefinition def, AbstractModelObject target)
	{
		if (def.getGetter() != null)
			try
			{
				// Reflection failures are swallowed, so the caller gets null.
				return def.getGetter().invoke(target);
			}
			catch (IllegalAccessException | InvocationTargetException e)
			{
			}
		return null;
	}

	public static void runSetter(FieldDefinition def, AbstractModelObject target, Object parameter)
	{
		if (def.getSetter() != null)
		{
			if (def.getType().toLowerCase(Locale.getDefault()).equals("boolean"))
			{
				// Only an Integer 1 or Boolean true becomes true; any other value, such as a Long
				// 1 or the string "1", becomes false.
				if (parameter.equals(1) || parameter.equals(true))
				{
					parameter = true;
				}
				else
				{
					parameter = false;
				}
			}

			try
			{
				def.getSetter().invoke(target, parameter);
			}
			catch (IllegalAccessException | InvocationTargetException e)
			{
			}
		}
	}
}
