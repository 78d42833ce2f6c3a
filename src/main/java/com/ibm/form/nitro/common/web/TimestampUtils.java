/*
 * Converts timestamps between instants and the GMT wall-clock form kept in the database, for one
 * value, a parameter list, a row or a stream of rows, and reads the client's time zone for the
 * current request. The row and iterator forms build on the single-value converters, so only
 * Timestamp values ever change and every other value passes through untouched. The time zone
 * helpers read a thread-local value that is set elsewhere for the request, so they give the
 * request's zone only on that request's own thread.
 */
package com.ibm.form.nitro.common.web;

import com.ibm.form.nitro.service.common.IClosableIterator;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The database keeps timestamps as GMT wall-clock values. Timestamps are turned into that form on
 * their way into a query and back into instants on their way out. The client's time zone, when
 * the request names one, is kept in thread-local storage under "ClientTimezoneID".
 */
public final class TimestampUtils
{

    private TimestampUtils()
    {
    }

    /**
     * A timestamp becomes its GMT wall-clock value; any other value is returned as it is.
     */
    public static Object adjustDateForInboundToPureQuery(Object pValue)
    {
        if (!(pValue instanceof Timestamp))
            return pValue;
        // The instant's UTC fields are rebuilt as a Timestamp in the JVM's default zone. With the
        // JVM at UTC+2, 12:00 local (10:00Z) becomes a Timestamp that shows 10:00.
        return Timestamp.valueOf(LocalDateTime.ofInstant(((Timestamp) pValue).toInstant(), ZoneOffset.UTC));
    }

    /**
     * A timestamp read as a GMT wall-clock value becomes the instant it stands for; any other
     * value is returned as it is.
     */
    public static Object adjustDateForOutboundFromPureQuery(Object pValue)
    {
        if (!(pValue instanceof Timestamp))
            return pValue;
        // Reverses the inbound step by reading the wall-clock fields as UTC. A stored 10:00 comes
        // back as 10:00Z, which shows as 12:00 in a UTC+2 JVM.
        return Timestamp.from(((Timestamp) pValue).toLocalDateTime().toInstant(ZoneOffset.UTC));
    }

    /**
     * Keeps the order and size of the input, so the result lines up position by position with
     * pValues.
     */
    public static List<Object> adjustDatesForInboundToPureQuery(Collection<? extends Object> pValues)
    {
        List<Object> result = new ArrayList<Object>(pValues.size());
        for (Object value : pValues)
            result.add(adjustDateForInboundToPureQuery(value));
        return result;
    }

    /**
     * Returns a copy of the row with its timestamps adjusted, or null for no row.
     */
    public static Map<String, Object> adjustDatesForOutboundFromPureQuery(Map<String, Object> pRow)
    {
        if (pRow == null)
            return null;
        // A LinkedHashMap keeps the input row's column order, and the input map itself is left
        // unchanged.
        Map<String, Object> result = new LinkedHashMap<String, Object>(pRow.size());
        for (Map.Entry<String, Object> entry : pRow.entrySet())
            result.put(entry.getKey(), adjustDateForOutboundFromPureQuery(entry.getValue()));
        return result;
    }

    /**
     * Adjusts each row as it is read. Closing the result closes pRows when it can be closed.
     */
    public static IClosableIterator<Map<String, Object>> adjustDatesForOutboundFromPureQuery(
            final Iterator<Map<String, Object>> pRows)
    {
        // The wrapper reads lazily: each row is copied and adjusted only when next is called, and
        // hasNext defers to pRows.
        return new IClosableIterator<Map<String, Object>>()
        {
            @Override
            public boolean hasNext()
            {
                return pRows.hasNext();
            }

            @Override
            public Map<String, Object> next()
            {
                return adjustDatesForOutboundFromPureQuery(pRows.next());
            }

            @Override
            public void close()
            {
                // A plain iterator holds nothing to release, so close does nothing then.
                if (pRows instanceof IClosableIterator)
                    ((IClosableIterator<?>) pRows).close();
            }
        };
    }

    /**
     * A calendar in the client's time zone, or in GMT when the request names none.
     */
    public static Calendar getJavaCalendarForRequest()
    {
        return Calendar.getInstance(getRequestTimeZone());
    }

    /**
     * The offset of the client's time zone at this moment, such as "GMT+01:00", or "GMT".
     */
    public static String getTimeZoneSuffixForRequest()
    {
        // getOffset includes daylight saving at the current moment. Dividing milliseconds by 60000
        // gives whole minutes, so -19800000 ms gives -330.
        int offsetMinutes = getRequestTimeZone().getOffset(System.currentTimeMillis()) / 60000;
        if (offsetMinutes == 0)
            return "GMT";
        // Sign and magnitude are formatted apart so that negative offsets keep two-digit fields:
        // -330 minutes gives 5 hours and 30, that is "GMT-05:30".
        return String.format("GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60,
                Math.abs(offsetMinutes) % 60);
    }

    private static TimeZone getRequestTimeZone()
    {
        // Null when nothing was stored under this key on the current thread.
        String tzID = ThreadLocalStorage.getThreadLocal("ClientTimezoneID", String.class);
        // A blank id falls back to GMT, and TimeZone.getTimeZone also gives GMT for an id it does
        // not recognise.
        return tzID == null || tzID.trim().length() == 0 ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone(tzID);
    }
}
