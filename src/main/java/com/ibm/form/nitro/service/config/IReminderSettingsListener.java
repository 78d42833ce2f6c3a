/*
 * Callback with a single no-argument call for when the reminders settings are ready.
 */
package com.ibm.form.nitro.service.config;

/**
 * Told when the reminders settings are ready.
 */
public interface IReminderSettingsListener
{
	void initialized();
}
