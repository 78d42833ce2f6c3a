/*
 * Lists the reminder states of one app pending by a given date, and writes back the next-check
 * data of one record.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Date;
import java.util.List;

/**
 * Reads and writes the reminder state of records.
 */
public interface IReminderRefData
{
	List<IReminderRef> getAllPendingReminders(String pOrgId, String pAppId, Date pPendingBy);

	void updateNextCheckData(IReminderRef pRef);
}
