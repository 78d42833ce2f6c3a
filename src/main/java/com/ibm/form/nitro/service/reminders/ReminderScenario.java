package com.ibm.form.nitro.service.reminders;

/**
 * Why a reminder ref is being updated.
 */
public enum ReminderScenario {
    /** A record was created */
    NEW,
    /** A record was updated */
    UPDATE,
    /** The application was deployed again */
    REDEPLOY,
    /** The reminders of an application are refreshed */
    REFRESH
}
