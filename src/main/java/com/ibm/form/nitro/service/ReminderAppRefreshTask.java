package com.ibm.form.nitro.service;

import com.ibm.form.nitro.util.thread.ThreadUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.function.Consumer;

/**
 * This class does the actual execution on the queue instance variables in the {@link ReminderAppRefreshQueue} instance.
 *
 */

public class ReminderAppRefreshTask implements Runnable {
	private static Log sLog = LogFactory.getLog(ReminderAppRefreshTask.class);
	
	// Reminder Refresh Queue
	private IReminderAppRefreshQueue mRemRefreshQueue;
	private IReminderAppRefreshProcessor mProcessor;

	// Callback consumer objects for pre & post processing of applications. 
	private final Consumer<String> mAppPreProcessingCallback;
	private final Consumer<String> mAppPostProcessingCallback;
	

	ReminderAppRefreshTask(IReminderAppRefreshQueue pRemRefreshQueue,IReminderAppRefreshProcessor pProcessor
			,Consumer<String> pAppPreProcessingCallback,Consumer<String> pAppPostProcessingCallback)
	{
		this.mRemRefreshQueue=pRemRefreshQueue;
		this.mProcessor =   pProcessor ;
		this.mAppPreProcessingCallback = pAppPreProcessingCallback;
		this.mAppPostProcessingCallback= pAppPostProcessingCallback;
		sLog.trace("RARQ ReminderAppRefreshTask Created ");
	}

	@Override
	public void run() 
	{
		sLog.info("Reminder App Refresh Task started");
		try {
			ThreadUtils.initThread();
			execute();
		} catch (Throwable th) {
			sLog.error(th.getMessage(), th);
		} finally {
			ThreadUtils.termThread();
		}
		sLog.info("Reminder App Refresh Task ended");
	}
	public void execute()
	{
		String appId=null;
		// Refresh operation is run on each applications that is present in Redeploy/Refresh queue.
		while ((appId = mRemRefreshQueue.peekForProcessing()) != null) 
		{
			_preProcessCallback(appId);	
			mProcessor.refreshRemindersByAppId(appId);
			// Reached only if the refresh succeeds. If it throws, the app stays at the head and is
			// retried on the next scheduled run.
			mRemRefreshQueue.pollAfterProcessed();
			_postProcessCallback(appId);		
			// Interruption is checked only between apps, never during one.
			if (Thread.currentThread().isInterrupted())
			{
				// Stop processing once the executor has been shut down.
				return;
			}
		}
	}
	
	private void refreshRemindersByAppId(String pAppId) 
	{
	}
	
	private void _postProcessCallback(String pAppId) 
	{
		if(mAppPostProcessingCallback!=null)
			mAppPostProcessingCallback.accept(pAppId);
	}
	
	private void _preProcessCallback(String pAppId) 
	{
		if(mAppPreProcessingCallback!=null)
			mAppPreProcessingCallback.accept(pAppId);
	}
}
