/*
 * Exposes the reminders settings as typed values, reading the "reminders."-prefixed names through
 * NitroConfig.getString on each call, so admin changes appear at once. As a component it is built
 * with the no-argument constructor, given its config through setNitroConfig, then activated, which
 * tells registered listeners. NitroConfig can also build it directly, ready at once.
 * detectChangeAction compares a snapshot taken by getRawProperties with the current values to
 * decide between a refresh, an update only or nothing.
 */
package com.ibm.form.nitro.service.config;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reminders settings, read from the server settings under the names "reminders.&lt;name&gt;".
 * As a component it is ready once its NitroConfig is bound and it is activated.
 */
public class RemindersSettings implements IRemindersSettings
{
	/** The settings whose change moves the due days or reminder days of pending reminders. */
	private static final List<String> sREFRESH_KEYS = Arrays.asList("mode", "timeOfDay", "timeZone", "cadence",
			"nonBusinessDays");

	/**
	 * Defines both what getRawProperties snapshots and what detectChangeAction compares; a key
	 * left out here is never noticed as changed.
	 */
	private static final List<String> sKEYS = Arrays.asList("mode", "timeOfDay", "timeZone", "cadence", "nonBusinessDays",
			"serverName", "taskDelay", "initialDelay");

	/**
	 * Must be set before any getter runs, since get dereferences it.
	 */
	private NitroConfig mNitroConfig;

	private volatile boolean mInitialized;

	/**
	 * A copy-on-write list lets activate iterate while another thread calls addListener, without a
	 * ConcurrentModificationException.
	 */
	private final List<IReminderSettingsListener> mListeners = new CopyOnWriteArrayList<IReminderSettingsListener>();

	public RemindersSettings()
	{
	}

	RemindersSettings(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
		mInitialized = true;
	}

	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}

	public void activate()
	{
		// The flag is set before listeners are told, so a listener that checks isInitialized
		// during its callback sees true.
		mInitialized = true;
		for (IReminderSettingsListener listener : mListeners)
		{
			listener.initialized();
		}
	}

	public void deactivate()
	{
		// Listeners are not told of deactivation and stay registered.
		mInitialized = false;
	}

	private String get(String pName, String pDefault)
	{
		return mNitroConfig.getString("reminders." + pName, pDefault);
	}

	@Override
	public void addListener(IReminderSettingsListener pListener)
	{
		mListeners.add(pListener);
		// the settings were ready before the listener came: it is told at once
		if (mInitialized)
		{
			pListener.initialized();
		}
	}

	@Override
	public boolean isInitialized()
	{
		return mInitialized;
	}

	@Override
	public Mode mode()
	{
		// Any value other than "configsettings" in any case, including an unset one, selects the
		// application-source mode.
		return "configsettings".equalsIgnoreCase(get("mode", "appsource")) ? Mode.TIMEOFDAY_FROM_CONFIGSETTINGS
				: Mode.TIMEOFDAY_FROM_APPSOURCE;
	}

	@Override
	public Clock clock()
	{
		return Clock.system(timeZone());
	}

	@Override
	public LocalTime timeOfDay()
	{
		String value = get("timeOfDay", "08:00");
		// A blank value gives null; any other value must match RMD_TIME_FORMAT or parsing throws
		// DateTimeParseException.
		return value.trim().isEmpty() ? null : LocalTime.parse(value.trim(), RMD_TIME_FORMAT);
	}

	@Override
	public ZoneId timeZone()
	{
		// A blank or unknown zone id falls back to the system default zone.
		return TemporalUtil.getZoneIdFrom(get("timeZone", null), ZoneId.systemDefault());
	}

	@Override
	public List<Integer> cadence()
	{
		List<Integer> days = new ArrayList<Integer>();
		// "1, 3,7" gives [1, 3, 7]; blank entries are skipped, and a non-numeric entry throws
		// NumberFormatException.
		for (String day : get("cadence", "1").split(","))
		{
			if (!day.trim().isEmpty())
			{
				days.add(Integer.valueOf(day.trim()));
			}
		}
		return days;
	}

	@Override
	public Set<DayOfWeek> nonBusinessDays()
	{
		Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		for (String day : get("nonBusinessDays", "SATURDAY,SUNDAY").split(","))
		{
			if (!day.trim().isEmpty())
			{
				// Day names are matched ignoring case, so "saturday, Sunday" gives {SATURDAY,
				// SUNDAY}; an unknown name throws IllegalArgumentException, and a blank value
				// gives an empty set.
				days.add(DayOfWeek.valueOf(day.trim().toUpperCase(Locale.ROOT)));
			}
		}
		return days;
	}

	@Override
	public String serverName()
	{
		return get("serverName", "");
	}

	@Override
	public Duration taskDelay()
	{
		// The value is in seconds, so the default 3600 is one hour; there is no blank check, so an
		// empty value throws NumberFormatException.
		return Duration.ofSeconds(Long.parseLong(get("taskDelay", "3600")));
	}

	@Override
	public Duration intialDelay()
	{
		return Duration.ofSeconds(Long.parseLong(get("initialDelay", "120")));
	}

	@Override
	public Map<String, String> getRawProperties()
	{
		// Unset keys are left out, so the snapshot tells an unset key apart from an empty one.
		Map<String, String> properties = new HashMap<String, String>();
		for (String key : sKEYS)
		{
			String value = get(key, null);
			if (value != null)
			{
				properties.put(key, value);
			}
		}
		return properties;
	}

	@Override
	public Action detectChangeAction(Map<String, String> pLastSaved)
	{
		Map<String, String> current = getRawProperties();
		Action action = Action.NONE;
		for (String key : sKEYS)
		{
			// Objects.equals treats a key missing on both sides as unchanged. Example: only
			// serverName differs, so the result is UPDATEONLY; if timeZone differs, REFRESH is
			// returned at once.
			if (!Objects.equals(current.get(key), pLastSaved.get(key)))
			{
				if (sREFRESH_KEYS.contains(key))
				{
					return Action.REFRESH;
				}
				action = Action.UPDATEONLY;
			}
		}
		return action;
	}
}
