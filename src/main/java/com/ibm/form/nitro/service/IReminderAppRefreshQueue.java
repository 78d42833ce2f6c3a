package com.ibm.form.nitro.service;

import java.util.List;

/**
 * One queue holds ids for both redeploy and refresh. Processing reads the head with
 * peekForProcessing and removes it only after the work ends, with pollAfterProcessed. An id
 * therefore stays queued until it has been handled. Calling pollAfterProcessed without a preceding
 * peek removes an id that was never processed.
 */
public interface IReminderAppRefreshQueue {
    /**
     * Starts processing the queue in the background. 
     */
    public void start();
    
    /**
     * Stops the background processing of the queue. 
     */
    public void stop();
    
    /**
     * Adds an application id to the queue for redeployment.
     * @param pAppId The nitro application id for which to trigger an update for.
     */
    public void addToRedeployQueue(String pAppId);

    
    /**
     * Adds a set of application ids to the queue for a refresh.
     * @param pAppIds The list of applications to be added to the refresh queue.
     */
    public void addToRefreshQueue(List<String> pAppIds);

    /**
     * Removes an application id from the queue.
     * @param pAppId The id to remove from the queue.
     * @param removeFromBeingProcessed Whether to also stop the processing of the application id if it is currently being processed.
     */
    public void removeFromQueue(String pAppId, Boolean removeFromBeingProcessed);

    /**
     * Remove a set of application IDs from the queue.  
     * @param pAppIds The application IDs to remove from the queue.
     * @param removeFromBeingProcessed Whether to also stop the processing of an application that is currently being processed.
     */
    public void removeFromQueue(List<String> pAppIds, Boolean removeFromBeingProcessed);
    
    /**
     * Gets the list of application IDs currently queued up for processing.
     * @param includeBeingProcessed Whether to include the application ID currently being processed in this list.
     * @return A list of application IDs.
     */
    public List<String> getApplicationIdsInQueue(boolean includeBeingProcessed);

    /**
     * Returns the application ID being currently processed.
     * @return The application ID currently being processed, NULL if no application is currently being processed.
     */
    public String getAppIdCurrentlyBeingProcessed();

    /**
     * Returns the next available application id to be processed without removing it.
     * @return The next application ID to be processed. Null if no application IDs are in the queue.
     */
    public String peekForProcessing();
    
    /**
     * Removes the next application id from the refresh/redeploy queue. This call works in conjunction with <code>peekForProcessing()</code>
     * @return The next application ID to be processed. Null if no application IDs are in the queue.
     */
    public String pollAfterProcessed();
}
