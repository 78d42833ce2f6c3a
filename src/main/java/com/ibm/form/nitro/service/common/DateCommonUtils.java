/*
 * Converts dates to and from the fixed UTC texts of the services. Each call builds a new
 * SimpleDateFormat, because that class is not thread-safe and so no instance is shared.
 */
package com.ibm.form.nitro.service.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats and parses dates in the formats of the services, in UTC: date "yyyy-MM-dd", time
 * "HH:mm:ss", date and time "yyyy-MM-dd'T'HH:mm:ss'Z'". A null date gives a null text.
 */
public final class DateCommonUtils
{
	private DateCommonUtils()
	{
	}

	private static String format(String pPattern, Date pDate)
	{
		if (pDate == null)
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pPattern);
		// The 'Z' in the pattern is a literal, so the zone must really be UTC; otherwise the
		// server's own zone would shift the text.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(pDate);
	}

	public static String formatDate(Date pDate)
	{
		return format("yyyy-MM-dd", pDate);
	}

	public static String formatTime(Date pDate)
	{
		return format("HH:mm:ss", pDate);
	}

	public static String formatDateTime(Date pDate)
	{
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'", pDate);
	}

	/**
	 * @return the date of a "yyyy-MM-dd'T'HH:mm:ss'Z'" text, or null for a null text
	 * @throws IllegalArgumentException when the text has another form
	 */
	public static Date parseDateTime(String pDate)
	{
		if (pDate == null)
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return format.parse(pDate);
		}
		catch (ParseException ex)
		{
			// A ParseException becomes an unchecked exception whose message is the rejected text.
			throw new IllegalArgumentException(pDate, ex);
		}
	}
}
