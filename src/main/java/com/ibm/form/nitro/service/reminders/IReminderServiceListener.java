/*
 * Callback for code that must wait until reminders can be worked out.
 */
package com.ibm.form.nitro.service.reminders;

/**
 * Told when the reminder service has been initialized.
 */
public interface IReminderServiceListener {

	void initialized();
}
