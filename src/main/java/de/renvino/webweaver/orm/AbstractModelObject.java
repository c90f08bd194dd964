/*
 * Base class for persisted models: DataSource reads and writes subclasses by reflection, using the
 * simple class name as the table name, and the id stays 0 until the first save inserts a row.
 */
package de.renvino.webweaver.orm;

import android.content.ContentValues;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.json.JSONObject;

public class AbstractModelObject
{

	private long			ID;

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public AbstractModelObject()
	{
	}

	public AbstractModelObject(JSONObject object)
	{

	}

	public static AbstractModelObject getInstance(long id)
	{
		return DataSource.read("Inspection", id);
	}

	public void save()
	{
		DataSource.save(this);
	}

	public long getId()
	{
		return ID;
	}

	public void setId(long id)
	{
		ID = id;
	}

	public ContentValues getContentValues()
	{
		return null;
	}

	/**
	 * DataSource.delete calls this just before it removes the row.
	 */
	public void prepareForDeletion()
	{
	}

	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Ignore
	{
	}
}
