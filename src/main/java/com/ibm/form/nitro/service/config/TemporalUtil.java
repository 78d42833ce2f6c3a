/*
 * Static helpers that convert between Date, Instant and LocalDate, passing null through unchanged,
 * and that derive the current day and its last instant from a Clock in a given zone. getZoneIdFrom
 * turns a setting text into a zone and falls back to a default instead of throwing.
 */
package com.ibm.form.nitro.service.config;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between dates, instants and local dates, where a null stays null.
 */
public final class TemporalUtil
{
	private TemporalUtil()
	{
	}

	public static Instant nullableDateToInstant(Date pDate)
	{
		return pDate == null ? null : pDate.toInstant();
	}

	public static Date nullableInstantToDate(Instant pInstant)
	{
		return pInstant == null ? null : Date.from(pInstant);
	}

	public static LocalDate nullableInstantToLocalDate(Instant pInstant, ZoneId pZoneId)
	{
		return pInstant == null ? null : pInstant.atZone(pZoneId).toLocalDate();
	}

	/**
	 * @return the day that the clock shows in the zone
	 */
	public static LocalDate getToday(Clock pClock, ZoneId pZoneId)
	{
		// The clock is moved into the zone first, so the date is the one in pZoneId, not in the
		// clock's own zone.
		return LocalDate.now(pClock.withZone(pZoneId));
	}

	/**
	 * @return the last instant of the day that the clock shows in the zone
	 */
	public static Instant getEndOfTodayInstant(Clock pClock, ZoneId pZoneId)
	{
		// The start of tomorrow minus one millisecond, so the day ends at 23:59:59.999;
		// atStartOfDay also handles days whose midnight falls in a daylight-saving gap.
		return getToday(pClock, pZoneId).plusDays(1).atStartOfDay(pZoneId).toInstant().minusMillis(1);
	}

	/**
	 * @return the zone of the id, or pDefault when the id is blank or names no zone
	 */
	public static ZoneId getZoneIdFrom(String pZoneId, ZoneId pDefault)
	{
		if (pZoneId == null || pZoneId.trim().isEmpty())
		{
			return pDefault;
		}
		try
		{
			// Unknown zone ids throw a DateTimeException subtype, which the catch below turns into
			// the default.
			return ZoneId.of(pZoneId.trim());
		}
		catch (DateTimeException ex)
		{
			return pDefault;
		}
	}
}
