/*
 * Day arithmetic for reminder due dates, where each implementation decides whether the given
 * non-work days are skipped.
 */
package com.ibm.form.nitro.service.reminders;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Set;

/**
 * Counts days for reminders, either as calendar days or skipping the non-work days.
 */
public interface IWorkingDays {

	/**
	 * @return the string form used in the application source and in the reminder meta data
	 */
	String value();

	/**
	 * Moves forward by pNoOfDays in this implementation's kind of day; minusDays is its mirror.
	 */
	LocalDate plusDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays);

	LocalDate minusDays(LocalDate pStartDay, long pNoOfDays, Set<DayOfWeek> pNonWorkDays);

	/**
	 * @return the number of days from pStartDay to pEndDay; negative if the start day is after the end day
	 */
	long between(LocalDate pStartDay, LocalDate pEndDay, Set<DayOfWeek> pNonWorkDays);
}
