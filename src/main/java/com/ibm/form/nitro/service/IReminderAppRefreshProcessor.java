package com.ibm.form.nitro.service;

/**
 * Callers get no failure signal, so errors stay within the implementation.
 */
public interface IReminderAppRefreshProcessor {
    /**
     * Executes a single reminder application refresh process. This method must not throw exceptions -- they should be handled and logged.
     * @param pAppId The nitro application id for which to trigger an update for.
     */
    public void refreshRemindersByAppId(String pAppId);
}
