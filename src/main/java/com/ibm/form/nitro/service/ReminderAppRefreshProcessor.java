package com.ibm.form.nitro.service;

/**
 * Processor for refreshing the reminder application of a nitro application.
 * This implementation performs no work.
 */
public class ReminderAppRefreshProcessor implements IReminderAppRefreshProcessor {
    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshRemindersByAppId(String pAppId) {
        // No refresh is performed.
    }
}
