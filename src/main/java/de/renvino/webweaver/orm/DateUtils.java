/*
 * Parses timestamp strings into Dates, choosing the pattern by string length, and formats Dates
 * for display in the default locale. getTimestampFromDate uses the same seconds conversion that
 * DataSource.save applies to Date fields.
 */
package de.renvino.webweaver.orm;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String DATE_FORMAT_MEDIUM = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT_SHORT = "yyyy-MM-dd'T'HH:mm";

	public static Date getDateFromString(String nvAssignmentAt)
	{
		Date nvDateObject = null;
		try
		{
			String format = DATE_FORMAT;
			// A 16-character string uses the minute pattern and a 19-character one the seconds
			// pattern; any other length tries the millisecond pattern. Text that fails to parse
			// returns null.
			if (nvAssignmentAt.length() == 16)
				format = DATE_FORMAT_SHORT;
			else if (nvAssignmentAt.length() == 19)
				format = DATE_FORMAT_MEDIUM;

			nvDateObject = new SimpleDateFormat(format, Locale.getDefault()).parse(nvAssignmentAt);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return nvDateObject;
	}

	public static String formatDate(Context context, Date date)
	{
		if (date == null)
			return "";
		else
			return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
	}

	public static String formatDateTime(Context context, Date date)
	{
		if (date == null)
			return "";
		else
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	public static String formatDateTimeLong(Context context, Date date)
	{
		if (date == null)
			return "";
		else
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(date);
	}

	public static long getTimestampFromDate(Date date)
	{
		long time = date.getTime();
		// Integer division truncates, so 1999 ms becomes 1 second.
		time = time / 1000L;

		return time;
	}

	public static String getStringFromDate(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		return sdf.format(date);
	}

}
