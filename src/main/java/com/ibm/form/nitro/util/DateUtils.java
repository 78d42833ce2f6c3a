package com.ibm.form.nitro.util;

import com.ibm.form.nitro.service.common.DateCommonUtils;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The common date methods for NITRO.
 * 
 * @deprecated Use {@link com.ibm.form.nitro.service.common.DateCommonUtils} instead.
 */
@Deprecated
public class DateUtils
{

	/**
	 * The date format
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * The time format
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * The date/time format
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * @param pDate
	 * @return String with text representation of Date.
	 */
	public static String formatDate(Date pDate)
	{
		// Every method here passes straight through, so null handling, time zone and the pattern
		// actually used are those of DateCommonUtils.
		return DateCommonUtils.formatDate(pDate);
	}

	/**
	 * @param pDate
	 * @return String with text representation of Time.
	 */
	public static String formatTime(Date pDate)
	{
		return DateCommonUtils.formatTime(pDate);
	}

	/**
	 * @param pDate
	 * @return String with text representation of DateTime.
	 */
	public static String formatDateTime(Date pDate)
	{
		return DateCommonUtils.formatDateTime(pDate);
	}

	/**
	 * @param pTimeStamp
	 * @return String with dateTime from a java.sql.Timestamp.
	 */
	public static String formatDateTime(Timestamp pTimeStamp)
	{
		// The overload is chosen at compile time, so a Timestamp held in a Date variable goes to
		// the Date version.
		return DateCommonUtils.formatDateTime(pTimeStamp);
	}

	/**
	 * Parse out a datetime string in the default string format, yyyy-MM-ddTHH:mm:ssZ
	 * 
	 * @param pDate String representing date/time in default format to parse.
	 * @return java.util.Date representing date/time parsed from string.
	 */
	public static Date parseDateTime(String pDate)
	{
		// Parsing, and any failure on malformed input, are left entirely to DateCommonUtils.
		return DateCommonUtils.parseDateTime(pDate);
	}

}
