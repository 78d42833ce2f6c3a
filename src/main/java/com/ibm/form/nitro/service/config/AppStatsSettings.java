/*
 * Holds the statistics refresh schedule. The constructor parses the day list once, and the getters
 * hand out the parsed values.
 */
package com.ibm.form.nitro.service.config;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * When the application statistics are refreshed: on which days, at which hour of the day.
 */
public class AppStatsSettings
{
	private final boolean mEnabled;

	private final List<DayOfWeek> mRefreshDays = new ArrayList<DayOfWeek>();

	private final int mRefreshHour;

	/**
	 * @param pEnabled whether the statistics are refreshed at all
	 * @param pRefreshDays the days, a comma-separated list such as "MONDAY,THURSDAY"
	 * @param pRefreshHour the hour of the day, 0 to 23
	 */
	public AppStatsSettings(boolean pEnabled, String pRefreshDays, int pRefreshHour)
	{
		mEnabled = pEnabled;
		// Days are trimmed and upper-cased, and blank entries skipped, so " monday,,Thursday"
		// gives MONDAY and THURSDAY. An unknown name makes valueOf throw IllegalArgumentException,
		// and duplicates are kept.
		for (String day : pRefreshDays.split(","))
		{
			if (!day.trim().isEmpty())
			{
				mRefreshDays.add(DayOfWeek.valueOf(day.trim().toUpperCase(Locale.ROOT)));
			}
		}
		mRefreshHour = pRefreshHour;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public List<DayOfWeek> getRefreshDaysList()
	{
		// Returns the list these settings hold, not a copy.
		return mRefreshDays;
	}

	public int getRefreshHourInt()
	{
		return mRefreshHour;
	}
}
