package com.ibm.form.nitro.service.reminders;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * Works out the reminder data of a stage and when a reminder ref is to be checked next.
 */
public interface IReminderService {

	/**
	 * @return the reminder data of the stage in the deployed application; empty when the stage has
	 *         no enabled reminders
	 */
	RemData fetchAndTraverseAppSource(String pOrgId, String pAppId, String pFormId, String pStageId);

	/**
	 * @return next check time, or null if there is no reminder day
	 */
	Instant calculateNextCheckTime(Instant pLastSentOn, LocalDate pToday, LocalDate pDueDay, LocalTime pTimeOfDay, ZoneId pZoneId, IWorkingDays pWorkingDays);
}
