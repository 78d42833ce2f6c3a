package com.ibm.form.nitro.service;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IStoredPropertyData;
import com.ibm.form.nitro.service.config.ServiceStatus;
import com.ibm.form.nitro.service.reminders.IReminderServiceListener;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class ReminderAppRefreshQueue implements IReminderAppRefreshQueue,IReminderServiceListener
{
	private static final Log sLog = LogFactory.getLog(ReminderAppRefreshQueue.class);
	
	// Applications which have modified reminders will be eventually be added to REFRESH queue
	// after redeploy submissions are processed by IReminderAppRefreshProcessor in async manner.
	public final static String sQUEUE_SPNAMESPACE="LeapReminderRefreshQueue";
	public final static String sQUEUE_SPKEY_REFRESH="Refresh";
	public final static String sQUEUE_SPKEY_REDEPLOY="Redeploy";
	public final static String sQUEUE_DELIM=",";
	
	// Scheduled Executor service to handle Reminder Refresh Queue processing
	private ScheduledExecutorService mSEService = Executors.newScheduledThreadPool(2);
	
	private ServiceStatus status = ServiceStatus.INIT;
	private boolean mRminderServiceInitialized=false;
	
	// mRW_START_LOCK:: Initial Sync lock.
	// mRW_QUEUE_LOCK:: Queues sync lock. Most operations on queues require sync.
	// mSRV_START_SYNC:: The write lock for Initial Sync operations
	// mQUEUE_SYNC:: The write lock for Queue operations.
	private final ReadWriteLock mRW_START_LOCK = new ReentrantReadWriteLock();
	private final ReadWriteLock mRW_QUEUE_LOCK = new ReentrantReadWriteLock();
	private final Lock mSRV_START_SYNC = mRW_START_LOCK.writeLock();
	private final Lock mQUEUE_SYNC = mRW_QUEUE_LOCK.writeLock();
	
	// The non concurrent collection following queue instance variables are always accessed 
	// and modified while holding mQUEUE_SYNC.
	private final LinkedList<String> mRefreshQueue = new LinkedList<>();
	private final LinkedList<String> mRedeployQueue = new LinkedList<>();
	// Application being processed currently by Refresh task. 
	private String mCurrentProcessingAppId = null;
	
	private IDataStoreFactory mDataStoreFactory;
	private IReminderAppRefreshProcessor mProcessor;
	private ScheduledFuture<?> mVerifyScheduledFuture ;
	
	// Callback consumers for pre & post processing of applications. 
	private Consumer<String> mAppPreProcessingCallback;
	private Consumer<String> mAppPostProcessingCallback;
	
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms.
	 */
	private long mDelay=20L * 60L * 1000L; //20 Minutes
	/**
	 * 30 × 1000 = 30,000 ms.
	 */
	private long mInitialDelay=30L * 1000L; //30 seconds
	
	public ReminderAppRefreshQueue(){}
	
	public void activate() 
	{
	}
	public void componentModified()
	{
	}
	public void deactivate()
	{
		this.stop();
	}
	/**
	 * Starts the refresh task, or defers the start until the Reminder Service is initialized.
	 */
	@Override
	public void start()
	{
		try{
		mSRV_START_SYNC.lock(); 
		sLog.trace("ReminderAppRefreshQueue start requested");
		// Holding the start lock makes this check atomic with initialized(), so a start requested
		// before initialization is carried out exactly once.
		if(this.status != ServiceStatus.STARTED){
			if(mRminderServiceInitialized)
				start0();
			else
				this.status=ServiceStatus.STARTREQUESTED;
		}
		}finally{
			mSRV_START_SYNC.unlock();
		}
	}
	
	/**
	 * Schedules the refresh task with a fixed delay.
	 */
	private void start0(){
		// Set before scheduling so repeated start() calls never schedule a second task.
		this.status=ServiceStatus.STARTED;
		// A refresh task is executed every time delay expires. Even if there are no entries
		// available to process, a small price is paid for overall design.
		mVerifyScheduledFuture = mSEService.scheduleWithFixedDelay(
				new ReminderAppRefreshTask(this,mProcessor, mAppPreProcessingCallback, mAppPostProcessingCallback),
				mInitialDelay, mDelay, TimeUnit.MILLISECONDS);
		sLog.trace("RARQ  Completable Future invoked.");
	}
	
	@Override
	public void stop() 
	{
		try {
			mSRV_START_SYNC.lock();
			System.out.println("Lock Acquied to shutdown Reminder App Refresh Queue");
			if (this.status == ServiceStatus.STARTED) {
				sLog.trace("Reminde REDEPLOY/REFRESH schedulers shutdown invoked....");
				// Interrupts the running task, which stops after its current app. The executor is
				// never replaced, so it accepts no new tasks afterwards.
				List<Runnable> runnables = mSEService.shutdownNow();
				System.out.println(runnables);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			sLog.error(Messages.ReminderService_NON_CLF_APPSRC_REM_SERV_SHUTDOWN_ERR);
			throw new ServicesPlatformException(th);
		} finally {
			mSRV_START_SYNC.unlock();
		}
	}
	
	@Override
	public void addToRedeployQueue(String pAppId) 
	{
		if (StringUtils.isNotBlank(pAppId)) {
			try {
				mQUEUE_SYNC.lock();
				int lastIndx = mRedeployQueue.lastIndexOf(pAppId);
				// An id already waiting is not added again, since the pending entry will read the
				// latest definition when it runs. It is re-added only when it is the head and
				// currently being processed.
				if (lastIndx > -1) {
					// If peeking for the process it will be removed only after it completes.
					// So the validation of whether its currently being processed is required.
					if (pAppId.equals(mCurrentProcessingAppId) && lastIndx == 0) {
						// If the entry is currently being refreshed, then add this to end of queue so latest
						// definition will be used to refresh the reminders.
						mRedeployQueue.add(pAppId);
						synchronizeQueue(mRedeployQueue, sQUEUE_SPKEY_REDEPLOY);
					}
				} else {
					// Remove from Refresh queue if the redeploy queue does not contain it already
					// and if its not being currently processed. That is the latest redeploy
					// definition will be used for refresh also.
					if (mRefreshQueue.contains(pAppId) && !pAppId.equals(mCurrentProcessingAppId)) {
						// The app being processed stays in the refresh queue, because
						// pollAfterProcessed removes whatever is at the head; removing it here
						// would make that poll drop the next, unprocessed app.
						mRefreshQueue.remove(pAppId);
						synchronizeQueue(mRefreshQueue, sQUEUE_SPKEY_REFRESH);
					}
					mRedeployQueue.add(pAppId);
					synchronizeQueue(mRedeployQueue, sQUEUE_SPKEY_REDEPLOY);
				}
			} finally {
				mQUEUE_SYNC.unlock();
			}
		}
	}
	@Override
	public void addToRefreshQueue(List<String> pAppIdList) 
	{
		if(pAppIdList!=null&&!pAppIdList.isEmpty()){
			try{
				mQUEUE_SYNC.lock();
				for(String appId:pAppIdList){
					// Skips ids already pending in either queue; an app waiting for redeploy is
					// not also queued for refresh.
					if(!mRedeployQueue.contains(appId)&&!mRefreshQueue.contains(appId))
						mRefreshQueue.add(appId);
				}
				
				// Persists even when nothing new was added.
				synchronizeQueue(mRefreshQueue, sQUEUE_SPKEY_REFRESH);
			}finally{
				mQUEUE_SYNC.unlock();
			}
		}
	}
	
	/**
	 * Synchronize the passed in input queue with Leap queue storage.
	 * 
	 * Variable is declared of Queue type as element access is only valid at either ends of the queue.
	 * @param pQueue List to be used to set values into Leap storage.
	 * @param pSpdKey Either one of sQUEUE_SPKEY_REFRESH/sQUEUE_SPKEY_REDEPLOY
	 */
	private void synchronizeQueue(Queue<String> pQueue,String pSpdKey)
	{
		// Stored as one comma-joined string, e.g. [a, b] becomes "a,b". Ids must not contain the
		// delimiter or they split into separate entries on load.
		String strQueue = pQueue.stream().collect(Collectors.joining(sQUEUE_DELIM));
		IStoredPropertyData spd = mDataStoreFactory.getStoredPropertyData();
		spd.setValue(sQUEUE_SPNAMESPACE, pSpdKey, strQueue);
		// Indicates that the method is dealing with Leap framework API.
		commitForLeap();
	}
	
	private void commitForLeap()
	{
		// A failed commit is logged and rolled back, not rethrown, so the in-memory queue can hold
		// changes the stored value lacks.
		try {
			mDataStoreFactory.commit();
		} catch (Exception expcmt) {
			sLog.error(Messages.ThreadUtils_NON_CLF_COMMIT_FAILED, null, expcmt);
			try {
				mDataStoreFactory.rollback();
			} catch (Exception exprlbk) {
				sLog.error(Messages.ThreadUtils_NON_CLF_ROLLBACK_FAILED, null, exprlbk);
			}
		}
	}
	
	/**
	 * Giving priority to Refresh Queue to first process the applications in it.
	 * Redeploy queue will be picked up only when refresh queue is processed fully.
	 */
	@Override
	public String peekForProcessing() 
	{
		String head=null;
		try{
			mQUEUE_SYNC.lock();
			// Returns the head without removing it; it is removed by pollAfterProcessed after
			// processing. Null when both queues are empty.
			if(!mRefreshQueue.isEmpty()){
				head = mRefreshQueue.peek();
			}else{
				head = mRedeployQueue.peek();
			}
			mCurrentProcessingAppId=head;
		}finally{
			mQUEUE_SYNC.unlock();
		}
		return head;
	}
	@Override
	public String pollAfterProcessed() 
	{
		String head=null;
		try{
			mQUEUE_SYNC.lock();
			String processing=mCurrentProcessingAppId;
			// Cleared before polling so no id is reported as in progress once its entry is gone.
			mCurrentProcessingAppId=null;
			// Picks the queue whose head is the id that was handed out, so refresh ids added
			// meanwhile are not removed in place of a redeploy head.
			if(!mRefreshQueue.isEmpty()&&(processing==null||processing.equals(mRefreshQueue.peek()))){
				head= mRefreshQueue.poll();				
				synchronizeQueue(mRefreshQueue, sQUEUE_SPKEY_REFRESH);
			}else{
				head = mRedeployQueue.poll();
				synchronizeQueue(mRedeployQueue, sQUEUE_SPKEY_REDEPLOY);
			}
		}finally{
			mQUEUE_SYNC.unlock();
		}
		return head;
	}
	
	/**
	 * Not implemented; always returns an empty list.
	 */
	@Override
	public List<String> getApplicationIdsInQueue(boolean pUseRedeploymentQueue)
	{
		return new ArrayList<>();
	}

	/**
	 * Called by Reminder Service when it initialized. 
	 */
	@Override
	public void initialized() 
	{
		try{
			mSRV_START_SYNC.lock();
			this.mRminderServiceInitialized=true;
			sLog.trace("Reminder Service Initialized. ReminderAppRefreshQueue can be started now.");
			if(this.status==ServiceStatus.STARTREQUESTED)
				start0();
		}finally{
			mSRV_START_SYNC.unlock();
		}
	}
	/**
	 * Appends stored entries to whatever the queues already hold, so it is meant to run once,
	 * before the task starts.
	 */
	private void loadQueues(){
		try{
			mQUEUE_SYNC.lock();
			IStoredPropertyData spd = mDataStoreFactory.getStoredPropertyData();
			Map<String,String> queues = spd.getAllValues(sQUEUE_SPNAMESPACE);
			addToList(queues.get(sQUEUE_SPKEY_REFRESH),mRefreshQueue,sQUEUE_DELIM);
			addToList(queues.get(sQUEUE_SPKEY_REDEPLOY),mRedeployQueue,sQUEUE_DELIM);
		}finally{
			mQUEUE_SYNC.unlock();
		}
	}
	
	/**
	 *  Trims the entries in the array and adds it to list.
	 */
	private void addToList(String pStrLst,Queue<String> pList,String pDelim)
	{
		if(StringUtils.isNotBlank(pStrLst)){
			// Entries are trimmed, so "a, b" loads as [a, b]. A missing key (null) adds nothing.
			String[] split = pStrLst.split(pDelim);
			Arrays.stream(split)
			.map(String:: trim)
			.forEach(pList::add);
		}
	}
	
	@Override
	public String getAppIdCurrentlyBeingProcessed() 
	{
		try{
			mQUEUE_SYNC.lock();
			// Read under the queue lock so callers see the value last set by the worker thread.
			return mCurrentProcessingAppId;			
		}finally{
			mQUEUE_SYNC.unlock();
		}
	}
	
	// Unsupported Methods
	@Override
	public void removeFromQueue(String pAppId, Boolean pInterruptCurrent) {
		throw new NotImplementedException();
		
	}
	@Override
	public void removeFromQueue(List<String> pAppIdList,Boolean pInterruptCurrent)
	{
		throw new NotImplementedException();
		
	}
	public void setDataStoreFactory(IDataStoreFactory pDataStoreFactory) 
	{
		this.mDataStoreFactory = pDataStoreFactory;
	}
	public IDataStoreFactory getDataStoreFactory()
	{
		return this.mDataStoreFactory;
	}
	public void setProcessor(IReminderAppRefreshProcessor pProcessor) 
	{		
		this.mProcessor = pProcessor;
	}
	/**
	 * Loads persisted queues first so the first run sees entries saved before a restart.
	 */
	public void loadAndStart()
	{
		loadQueues();
		start();
	}
	public ScheduledFuture<?> getScheduledFuture() 
	{
		return mVerifyScheduledFuture;
	}
	public ScheduledExecutorService getExecutor() 
	{
		return mSEService;
	}
	public void setAppPreProcessingCallback(Consumer<String> pAppPreProcessingCallback) 
	{
		this.mAppPreProcessingCallback = pAppPreProcessingCallback;
	}

	public void setAppPostProcessingCallback(Consumer<String> pAppPostProcessingCallback)
	{
		this.mAppPostProcessingCallback = pAppPostProcessingCallback;
	}
	public void setInitialDelay(long pInitialDelayInMillis) 
	{
		this.mInitialDelay = pInitialDelayInMillis;
	}
	public void setDelay(long pDelayInMillis) 
	{
		this.mDelay = pDelayInMillis;
	}
}
