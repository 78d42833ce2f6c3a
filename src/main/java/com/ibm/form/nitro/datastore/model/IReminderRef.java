/*
 * Reminder state of one record identified by org, app, form and record uuid. It holds current and
 * previous stage, when the stage changed, when a reminder last went out and when to check next,
 * plus due-date metadata. The identity fields are read-only.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Date;

/**
 * The reminder state of a record, a row of FREEDOM.REMINDER_REFS.
 */
public interface IReminderRef
{
	String getOrgId();

	String getAppId();

	String getFormId();

	String getRecordUUID();

	String getCurrentStage();

	void setCurrentStage(String pCurrentStage);

	String getPreviousStage();

	void setPreviousStage(String pPreviousStage);

	Date getStageUpdatedTime();

	void setStageUpdatedTime(Date pStageUpdatedTime);

	Date getLastReminderTime();

	void setLastReminderTime(Date pLastReminderTime);

	Date getNextCheckTime();

	void setNextCheckTime(Date pNextCheckTime);

	/**
	 * Due date, its type, field name and working days are all strings, so any parsing is left to
	 * the code that reads them.
	 */
	String getMetaDueDate();

	void setMetaDueDate(String pMetaDueDate);

	String getMetaDueDateType();

	void setMetaDueDateType(String pMetaDueDateType);

	String getMetaFieldName();

	void setMetaFieldName(String pMetaFieldName);

	String getMetaWorkingDays();

	void setMetaWorkingDays(String pMetaWorkingDays);

	/**
	 * Returns an IReminderRef, so a caller can change the result without touching this one.
	 */
	IReminderRef copy();
}
