/*
 * Turns numbers, currency amounts, dates, times and timestamps into locale-specific display
 * strings using ICU formatters, and passes rich text through a plain-text extractor. Each public
 * method has a short overload that takes the locale from LocaleUtils.getRequestLocale() and
 * forwards to a full overload with an explicit Locale. Date, time and timestamp inputs are Date
 * objects or strings in fixed patterns (yyyy-MM-dd, HH:mm, yyyy-MM-dd'T'HH:mm:ss'Z').
 * convertDateTimeStyle maps style names to ICU constants, and short date styles go through
 * resultWith4DigitalYear so the year prints in full. Parse failures are rethrown wrapped in
 * ServicesPlatformException, and every formatter is a local created per call, so no state is kept
 * between calls.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.CurrencyAmount;
import com.ibm.icu.util.TimeZone;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class FormatHelper {

    public static String formatLong(long pValue)
    {
        return FormatHelper.formatLong(pValue, LocaleUtils.getRequestLocale());
    }
    public static String formatLong(long pValue, Locale pLocale)
    {
        // The integer instance applies the locale's grouping, e.g. 1234567 in Locale.US prints as
        // 1,234,567.
        NumberFormat conv = NumberFormat.getIntegerInstance(pLocale);
        return conv.format(pValue);
    }
    public static String formatLong(BigDecimal pValue)
    {
        return FormatHelper.formatLong(pValue, LocaleUtils.getRequestLocale());
    }
    public static String formatLong(BigDecimal pValue, Locale pLocale)
    {
        // longValueExact throws ArithmeticException when the value has a nonzero fraction or lies
        // outside the long range, e.g. 12.5 fails while 12.00 passes as 12.
        long value = pValue.longValueExact();
        return formatLong(value, pLocale);
    }


    public static String formatDouble(double pValue, int pPlaces)
    {
        return FormatHelper.formatDouble(pValue, pPlaces, LocaleUtils.getRequestLocale());
    }
    public static String formatDouble(double pValue, int pPlaces, Locale pLocale)
    {
        NumberFormat conv = NumberFormat.getNumberInstance(pLocale);
        // Only the maximum is set, so shorter fractions are not padded: 2.5 with pPlaces 2 prints
        // 2.5, while 2.345 is rounded by the format's rounding mode.
        conv.setMaximumFractionDigits(pPlaces);
        return conv.format(pValue);
    }


    public static String formatCurrency(double pValue, String pCode)
    {
        return FormatHelper.formatCurrency(pValue, pCode, LocaleUtils.getRequestLocale());
    }

    public static String formatCurrency(double pValue, String pCode, Locale pLocale)
    {
        // The currency comes from the ISO code in pCode, not from the locale; the locale only
        // decides the symbol, its placement and the separators.
        NumberFormat cInstance = NumberFormat.getCurrencyInstance(pLocale);
        CurrencyAmount amt = new CurrencyAmount(pValue, Currency.getInstance(pCode));
        return cInstance.format(amt);
    }

    public static String formatDate(Object pValue, String pStyle)
    {
        return FormatHelper.formatDate(pValue, pStyle, LocaleUtils.getRequestLocale());
    }

    public static String formatDate(Object pValue, String pStyle, Locale pLocale)
    {
        // Null, or any value whose toString is empty, returns an empty string before any parsing
        // is tried.
        if(null == pValue || "".equals(pValue.toString()))
        {
            return "";
        }
        // String input must begin with yyyy-MM-dd; SimpleDateFormat parses leniently in the JVM
        // default time zone and ignores trailing text.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        try {
            final Date dateObj = (pValue instanceof Date) ? (Date)pValue : parser.parse(pValue.toString());
            // The numeric style ignores the locale and prints the compact form, e.g. 2011-08-19
            // becomes 20110819.
            if ("numeric".equals(pStyle)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                return formatter.format(dateObj);
            }
            // Null or unrecognised style names fall back to the medium (DEFAULT) style.
            final DateFormat conv = DateFormat.getDateInstance(convertDateTimeStyle(pStyle), pLocale);
            // Short patterns can print a two-digit year, so the short case rewrites the year field
            // to its full value.
            if (DateFormat.SHORT == convertDateTimeStyle(pStyle)) {
                return resultWith4DigitalYear(conv, dateObj);
            } else {
                return conv.format(dateObj);
            }
        } catch (ParseException ex) {
            // An unparseable string surfaces as an unchecked ServicesPlatformException wrapping
            // the ParseException.
            throw new ServicesPlatformException(ex);
        }
    }

    public static String formatTime(String pValue, String pStyle)
    {
        return FormatHelper.formatTime(pValue, pStyle, LocaleUtils.getRequestLocale());
    }

    public static String formatTime(String pValue, String pStyle, Locale pLocale)
    {
        if(null == pValue || "".equals(pValue.toString()))
        {
            return "";
        }
        // Input is 24-hour HH:mm, e.g. 14:05; only hour and minute are read, and the date part
        // falls on the epoch day.
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm");
        try {
            final Date dateObj = parser.parse(pValue);
            DateFormat conv = DateFormat.getTimeInstance(convertDateTimeStyle(pStyle), pLocale);
            return conv.format(dateObj);
        } catch (ParseException ex) {
            throw new ServicesPlatformException(ex);
        }
    }
    public static String formatTimeStampCore(Object pValue, String pDateStyle, String pTimeStyle, TimeZone targetTimeZone, Locale pLocale)
    {
        if(null == pValue || "".equals(pValue.toString()))
        {
            return "";
        }
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // example: 2010-08-09T05:34:26Z
        // The 'Z' is a quoted literal, not a zone pattern, so the parser must be set to UTC
        // explicitly or the text would be read as local time.
        SimpleTimeZone utc = new SimpleTimeZone(0, "UTC");
        parser.setTimeZone(utc);
        try {
            final Date dateObj = (pValue instanceof Date) ? (Date)pValue : parser.parse(pValue.toString());
            DateFormat conv = DateFormat.getDateTimeInstance(convertDateTimeStyle(pDateStyle), convertDateTimeStyle(pTimeStyle), pLocale);
            // With no target zone, the formatter keeps its default zone.
            if (null != targetTimeZone) {
                conv.setTimeZone(targetTimeZone);
            }
            String result = conv.format(dateObj);
            // The format might be numeric like 20110114
            if ("numeric".equals(pDateStyle)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                if (null != targetTimeZone) {
                    // SimpleDateFormat needs a java.util.TimeZone, so the ICU zone is looked up
                    // again by ID so that the same calendar day is printed.
                    formatter.setTimeZone(java.util.TimeZone.getTimeZone(targetTimeZone.getID()));
                }
                String replacementDate = formatter.format(dateObj); // example: 20110819
                // get standard date
                DateFormat dateConv = DateFormat.getDateInstance(convertDateTimeStyle(pDateStyle), pLocale); // use standard date format
                // dateConv must share conv's zone so its text matches the date inside result;
                // numeric maps to short here, so this reproduces the short date conv already
                // printed.
                dateConv.setTimeZone(conv.getTimeZone());
                String replacedDate = dateConv.format(dateObj); // example: 2011/08/19
                // Swaps the locale's short date for the compact form, e.g. 2011/08/19 10:00
                // becomes 20110819 10:00; if that text is not found verbatim, result stays as
                // formatted.
                result = result.replace(replacedDate, replacementDate);
            } else if (DateFormat.SHORT == convertDateTimeStyle(pDateStyle)) {
                // This discards the earlier result and reformats the whole date-time with a full
                // year.
                result = resultWith4DigitalYear(conv, dateObj);
            }
            return result;
        } catch (ParseException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Formats once while recording where the year field lands, then overwrites that span with the
     * calendar year, e.g. a short result 8/19/11 becomes 8/19/2011.
     */
    private static String resultWith4DigitalYear(DateFormat conv, final Date dateObj) {
        final String result;
        // The calendar uses conv's zone so the year matches the printed date when the instant sits
        // near a year boundary.
        Calendar cal = Calendar.getInstance(conv.getTimeZone());
        cal.setTime(dateObj);
        String yearIn4Digital = String.valueOf(cal.get(Calendar.YEAR));
        StringBuffer buffers = new StringBuffer();
        FieldPosition yearPosition = new FieldPosition(DateFormat.YEAR_FIELD);
        StringBuffer resultBuffer = conv.format(dateObj, buffers, yearPosition);
        resultBuffer.replace(yearPosition.getBeginIndex(), yearPosition.getEndIndex(), yearIn4Digital);
        result = resultBuffer.toString();
        return result;
    }
    /*
     * relative date formats: numeric, short, medium, long, full
     * Maps formats:   SHORT, MEDIUM, LONG, FULL
     * Unknown styles map to:  DEFAULT (MEDIUM)
     */
    private static int convertDateTimeStyle(String pStyleStr)
    {
        // Matching is case-insensitive; a null style skips every check and gets the default.
        if(pStyleStr != null)
        {
            if ("short".compareToIgnoreCase(pStyleStr)==0)
                return DateFormat.SHORT;
            if ("medium".compareToIgnoreCase(pStyleStr)==0)
                return DateFormat.DEFAULT;
            if ("long".compareToIgnoreCase(pStyleStr)==0)
                return DateFormat.LONG;
            if ("full".compareToIgnoreCase(pStyleStr)==0)
                return DateFormat.FULL;
            // numeric treated as short
            if ("numeric".compareToIgnoreCase(pStyleStr)==0)
                return DateFormat.SHORT;
        }
        //default to medium
        return DateFormat.DEFAULT;
    }
    public static String formatTimeStamp(Object pValue, String pDateStyle, String pTimeStyle) {
        return formatTimeStamp(pValue,pDateStyle,pTimeStyle, LocaleUtils.getRequestLocale());
    }
    public static String formatTimeStamp(Object pValue, String pDateStyle, String pTimeStyle, Locale pLocale) {
        // Passing no target zone leaves output in the formatter's default zone.
        return formatTimeStampCore(pValue,pDateStyle,pTimeStyle,null, pLocale);
    }
    public static String formatTimeStampBusinessObject(Object pValue, String pDateStyle, String pTimeStyle, String pTimeZoneID) {
        return formatTimeStampBusinessObject(pValue, pDateStyle, pTimeStyle, pTimeZoneID, LocaleUtils.getRequestLocale());
    }
    public static String formatTimeStampBusinessObject(Object pValue, String pDateStyle, String pTimeStyle, String pTimeZoneID, Locale pLocale)
    {
        // A null ID means no target zone; otherwise ICU resolves the ID.
        TimeZone targetTimeZone = (pTimeZoneID != null) ? TimeZone.getTimeZone(pTimeZoneID): null;
        return formatTimeStampCore(pValue, pDateStyle, pTimeStyle, targetTimeZone, pLocale);
    }

    public static String getTextFromHtmlFragment(String pValue)
    {
        // Null or empty input returns empty text without calling the rich-text utility.
        if(null == pValue || "".equals(pValue.toString()))
        {
            return "";
        }
        return RichTextSecurityUtils.getTextFromHtmlFragment(pValue);
    }

}
