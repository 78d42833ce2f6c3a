/*
 * Contract of the reminders service settings: readiness with listeners, scheduling values, shared
 * formatters, and change detection. detectChangeAction compares saved settings with the current
 * ones and answers with an Action that says how much work the change needs.
 */
package com.ibm.form.nitro.service.config;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings of the reminders background service.
 */
public interface IRemindersSettings
{
	/** The format of a time of day, for example "09:30". */
	DateTimeFormatter RMD_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

	/** The format of a calendar date, for example "2024-05-31". */
	DateTimeFormatter RMD_CAL_DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;

	/** The format of a due date with its time zone. */
	DateTimeFormatter DUEDATEWITHTZ = DateTimeFormatter.ISO_ZONED_DATE_TIME;

	/**
	 * Where the time of day and time zone of reminders come from.
	 */
	enum Mode
	{
		TIMEOFDAY_FROM_APPSOURCE, TIMEOFDAY_FROM_CONFIGSETTINGS
	}

	/**
	 * What a change of the settings requires: nothing, saving them, or also recalculating the
	 * pending reminders of every application.
	 */
	enum Action
	{
		NONE, UPDATEONLY, REFRESH
	}

	void addListener(IReminderSettingsListener pListener);

	boolean isInitialized();

	Mode mode();

	Clock clock();

	LocalTime timeOfDay();

	ZoneId timeZone();

	/**
	 * @return the days before the due day on which reminders are sent
	 */
	List<Integer> cadence();

	Set<DayOfWeek> nonBusinessDays();

	/**
	 * @return the server that runs the background tasks, or blank for any
	 */
	String serverName();

	Duration taskDelay();

	Duration intialDelay();

	/**
	 * @return the settings as set, by name
	 */
	Map<String, String> getRawProperties();

	/**
	 * @param pLastSaved the settings as saved before
	 * @return what the change from pLastSaved to the current settings requires
	 */
	Action detectChangeAction(Map<String, String> pLastSaved);
}
