package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IReminderRef;
import com.ibm.form.nitro.datastore.model.IReminderRefData;
import com.ibm.form.nitro.service.config.IRemindersSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.config.TemporalUtil;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.reminders.IReminderService;
import com.ibm.form.nitro.service.reminders.IWorkingDays;
import com.ibm.form.nitro.service.reminders.RemData;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.util.FunctionUtils;
import com.ibm.form.nitro.util.thread.ThreadUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.ApplicationHandlerBase;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * An abstract reminder task. It is responsible for initialising and
 * terminating the thread it runs on around the execution of the task.
 */
public abstract class AbstractReminderTask implements Runnable
{
	private static Log sLog = LogFactory.getLog(AbstractReminderTask.class);

	/**
	 * The data store factory used to get data needed for the task.
	 */
	protected IDataStoreFactory mDataStoreFactory;
	/**
	 * The ApplicationHandler locator is used to get application specific data
	 */
	protected IApplicationHandlerLocator mAppLocator;
	/**
	 * The reminder service is used execute remindes and check if a record is
	 * open or not
	 */
	protected IReminderService mReminderService;
	/**
	 * The reminders settings.
	 */
	protected IRemindersSettings mSettings;
	/**
	 * The nitro configuration.
	 */
	protected NitroConfig mNitroConfig;

	/**
	 * Reminder task constructor.
	 * 
	 * @param pAppLocator The app handler locator.
	 * @param pDataStoreFactory The data store factory.
	 * @param pReminderService The reminder service.
	 * @param pSettings The reminder settings.
	 * @param pNitroConfig The nitro configuration.
	 */
	public AbstractReminderTask(IApplicationHandlerLocator pAppLocator, IDataStoreFactory pDataStoreFactory,
			IReminderService pReminderService, IRemindersSettings pSettings, NitroConfig pNitroConfig)
	{
		mAppLocator = pAppLocator;
		mDataStoreFactory = pDataStoreFactory;
		mReminderService = pReminderService;
		mSettings = pSettings;
		mNitroConfig = pNitroConfig;
	}

	@Override
	public void run()
	{
		sLog.trace("Reminder Task started");
		// termThread runs in finally even when initThread or execute fails. Catching Throwable
		// means no failure leaves run(); it is only logged.
		try
		{
			ThreadUtils.initThread();
			execute();
		}
		catch (Throwable th)
		{
			sLog.error(th.getMessage(), th);
		}
		finally
		{
			ThreadUtils.termThread();
		}
		sLog.trace("Reminder Task ended");
	}

	/**
	 * Function to check the app ref used to get Business Data object. If they
	 * already exist in the cache
	 * <ul>
	 * <li>Yes: fetch the BO VO from the cache</li>
	 * <li>No: Create a new BO VO and put it to the cache</li>
	 * </ul>
	 * 
	 * @param pRemRef
	 * @param pAppHandlerCache used to cache the appHandler
	 * @return BOHandlersVO which refers to the application handler, business
	 *         object handler and business object.
	 */
	protected BOHandlersVO getBusinessObjectAndHandlers(IReminderRef pRemRef,
			Map<String, IApplicationHandler> pAppHandlerCache)
	{
		// The cache is keyed by app id. On a hit only the business object is fetched again; the
		// handler is reused.
		IApplicationHandler iApplicationHandler = pAppHandlerCache.get(pRemRef.getAppId());
		BOHandlersVO boVO = null;
		if (iApplicationHandler == null)
		{
			// On a miss the full lookup runs, and the handler is cached only when the business
			// object was found, so a failed lookup is repeated for the next ref of that app.
			boVO = getBusinessObjectAndHandlers(pRemRef);
			if (boVO != null)
			{
				iApplicationHandler = boVO.getAppHandler();
				pAppHandlerCache.put(pRemRef.getAppId(), iApplicationHandler);
			}
		}
		else
		{
			Map<String, Object> bo = getBusinessObject(iApplicationHandler, pRemRef.getFormId(),
					pRemRef.getRecordUUID());
			// A null business object drops the cached handler, so the next ref for this app
			// rebuilds it; this call still returns null.
			if (bo != null)
			{
				boVO = new BOHandlersVO(iApplicationHandler, getBOHandler(iApplicationHandler, pRemRef.getFormId()), bo);
			}
			else
			{
				pAppHandlerCache.remove(pRemRef.getAppId()); // remove invalid cache
			}
		}
		return boVO;
	}

	/**
	 * Function to return BOHandlersVO which refers to the application handler,
	 * business object handler and business object.
	 * 
	 * @param pRemRef The reminder ref
	 * @return BOHandlersVO which refers to the application handler, business
	 *         object handler and business object.
	 */
	protected BOHandlersVO getBusinessObjectAndHandlers(IReminderRef pRemRef)
	{
		BOHandlersVO boVO = null;
		try
		{
			// The UID is first mapped to an app indicator, then the handler is looked up by the
			// ref's org and that indicator.
			String appIndicator = mAppLocator.getApplicationIndicatorFromApplicationUID(pRemRef.getAppId());
			IApplicationHandler iApplicationHandler = getApplicationHandler(pRemRef, appIndicator);
			if (iApplicationHandler != null)
			{

				String formName = iApplicationHandler.getFormNameFromUID(pRemRef.getFormId());
				// Assumes the handler is an ApplicationHandlerBase; only FreedomException is
				// caught below, so a failed cast propagates. The BO handler is null when the form
				// name has no entry in the list.
				IBusinessObjectHandler boHandler = ((ApplicationHandlerBase) iApplicationHandler)
						.getBoList().get(formName);

				Map<String, Object> bo = iApplicationHandler.selectAsBusinessObject(formName, pRemRef.getRecordUUID(),
						null);
				if (bo != null)
				{
					boVO = new BOHandlersVO(iApplicationHandler, boHandler, bo);
				}
			}
		}
		catch (FreedomException ex)
		{
			// A FreedomException yields null, the same result as a missing record.
			sLog.error(ex.getMessage(), ex);
		}
		return boVO;
	}

	/**
	 * Function to return ApplicationHandler object
	 * 
	 * @param pRemRef The reminder ref
	 * @param pAppIndicator The application indicator
	 * @return iApplicationHandler The application handler
	 * @throws FreedomException
	 */
	private IApplicationHandler getApplicationHandler(IReminderRef pRemRef, String pAppIndicator)
			throws FreedomException
	{
		IApplicationHandler appHandler = null;
		try
		{
			// A NullPointerException from the locator is logged and treated as no handler, giving
			// null.
			appHandler = mAppLocator.getApplicationHandler(pRemRef.getOrgId(), pAppIndicator);
		}
		catch (NullPointerException npe)
		{
			sLog.error(npe.getMessage(), npe);
		}
		return appHandler;
	}

	/**
	 * Function to return Business Handler object
	 * 
	 * @param pAppHandler The application handler
	 * @param pFormId The form id (formUID)
	 * @return iBusinessObjectHandler
	 */
	protected IBusinessObjectHandler getBOHandler(IApplicationHandler pAppHandler, String pFormId)
	{
		String formName = pAppHandler.getFormNameFromUID(pFormId);
		return ((ApplicationHandlerBase) pAppHandler)
				.getBoList().get(formName);
	}

	/**
	 * Function to return Business object
	 * 
	 * @param pAppHandler The application handler
	 * @param pFormId The form id (formUID)
	 * @param pRecordUUID The record UUID
	 * @return Business object
	 */
	protected Map<String, Object> getBusinessObject(IApplicationHandler pAppHandler, String pFormId,
			String pRecordUUID)
	{
		// Returns null when the record is missing or a FreedomException is thrown.
		Map<String, Object> bo = null;
		try
		{
			String formName = pAppHandler.getFormNameFromUID(pFormId);
			bo = pAppHandler.selectAsBusinessObject(formName, pRecordUUID, null);
		}
		catch (FreedomException ex)
		{
			sLog.error(ex.getMessage(), ex);
		}
		return bo;
	}

	/**
	 * Function to process the Reminder Email. This function will call Email
	 * Sender which will send Reminder Email to Task Creator or Users
	 * 
	 * @param pRemRef The reminder ref
	 * @param pAppHandlerCache used to cache the appHandler
	 * @return the attempts left after sending, 0 if the business object could
	 *         not be fetched, -1 if the server URI is not configured
	 */
	protected int processSendMail(IReminderRef pRemRef, Map<String, IApplicationHandler> pAppHandlerCache)
	{
		URI serverURI = mNitroConfig.getServerURI();
		// Checked before any fetch, so on -1 nothing is read or updated.
		if (serverURI == null)
		{
			sLog.error(Messages.ReminderService_NON_CLF_SERVERURI_EMPTY_EXITING);
			return -1;
		}
		String appId = pRemRef.getAppId();
		String formId = pRemRef.getFormId();
		String stageId = pRemRef.getCurrentStage();
		String recordId = pRemRef.getRecordUUID();
		BOHandlersVO bohVO = getBusinessObjectAndHandlers(pRemRef, pAppHandlerCache);
		if (bohVO == null)
		{
			sLog.warn(
					String.format(
							"Could not fetch business object for the reminder-ref with appId=%1$s, formId=%2$s, recordUUID=%3$s. Reasons could be that business object or application has been deleted via other threads. Reminder Email for this object is skipped.",
							appId, formId, recordId));
			// Returns before the ref's times are updated, so its stored next check time stays as
			// it was.
			return 0;
		}
		RemData remData = getReminderData(appId, formId, stageId);
		// The meta due date carries the due day, the zone and the time of day to send, which are
		// split apart here.
		ZonedDateTime dueDaySendAtTime = ReminderUtil.getDueDateTime(pRemRef.getMetaDueDate());
		LocalDate dueDay = dueDaySendAtTime.toLocalDate();
		ZoneId remZone = dueDaySendAtTime.getZone();
		LocalTime sendAtTime = dueDaySendAtTime.toLocalTime();

		IWorkingDays workDay = WorkingDays.from(pRemRef.getMetaWorkingDays());

		// Add the due date for the reminder email
		ZonedDateTime dueDateTime = dueDaySendAtTime.with(LocalTime.MAX);
		Map<String, Object> businessObject = bohVO.getBusinessObject();
		// The business object map is changed in place; dueDate, daysUntilDue and viewUrl are added
		// for the mail.
		businessObject.put("dueDate", dueDateTime);

		// daysUntilDue
		long daysUntilDue = workDay.between(TemporalUtil.getToday(mSettings.clock(), remZone), dueDay,
				mSettings.nonBusinessDays());

		if (sLog.isTraceEnabled())
		{
			sLog.trace(String.format(
					"Days Until Due for the record with appId '%1$s', form '%2$s', stage '%3$s', recordId '%4$s' is %5$s.",
					appId, formId, stageId, recordId, daysUntilDue));
		}

		businessObject.put("daysUntilDue", daysUntilDue);

		// the send mail action
		int attemptsLeft = FunctionUtils.tryRunning(
				() -> sendReminderMail(pRemRef, businessObject, bohVO.getAppHandler(), remData, serverURI), 2,
				String.format("SendReminderEmail[app='%1$s', form='%2$s', stage='%3$s', record='%4$s']", appId, formId,
						stageId, recordId));

		// store last reminder time and for next check time calculation
		Instant lastRemSent = mSettings.clock().instant();
		pRemRef.setLastReminderTime(TemporalUtil.nullableInstantToDate(lastRemSent));

		// next check time calculation
		Instant nct = mReminderService.calculateNextCheckTime(lastRemSent,
				TemporalUtil.getToday(mSettings.clock(), remZone), dueDay, sendAtTime, remZone, workDay);
		pRemRef.setNextCheckTime(TemporalUtil.nullableInstantToDate(nct));

		// save updates to data store
		IReminderRefData remRefData = mDataStoreFactory.getReminderRefData();
		// The stored ref is updated only on this path.
		remRefData.updateNextCheckData(pRemRef);
		return attemptsLeft;
	}

	/**
	 * Function to get the reminder Data
	 * 
	 * @param pAppId The application id
	 * @param pFormId The form id
	 * @param pStageId The stage id
	 * @return The reminder data.
	 */
	protected RemData getReminderData(String pAppId, String pFormId, String pStageId)
	{
		// The fetch always uses the fixed user id "1", not a per-reminder user.
		String pUserId = "1";
		return mReminderService.fetchAndTraverseAppSource(pUserId, pAppId, pFormId, pStageId);
	}

	/**
	 * Executes the work of the task, called from {@link #run()}.
	 */
	public abstract void execute();

	/**
	 * Function to call Email Sender which will send Reminder Email to Task
	 * Creator or Users
	 * 
	 * @param remRef The reminder ref.
	 * @param businessObject The business object
	 * @param iApplicationHandler The application handler
	 * @param pRemData The reminder data.
	 * @param pServerURI The server URI
	 */
	private void sendReminderMail(IReminderRef remRef, Map<String, Object> businessObject,
			IApplicationHandler iApplicationHandler, RemData pRemData, URI pServerURI)
	{
		if (sLog.isTraceEnabled())
		{
			sLog.trace(String.format("ID, BO : ( %1$s, %2$s )  %n", remRef.getRecordUUID(), businessObject));
		}

		// Requires the reminder service to be a ReminderService and the handler an
		// ApplicationHandlerBase; otherwise the casts throw.
		ApplicationSource appObj = ((ReminderService) mReminderService).getDeployedSource(remRef.getOrgId(), remRef
				.getAppId());

		ApplicationHandlerBase applicationHandlerBase = (ApplicationHandlerBase) iApplicationHandler;

		String formNameFromUID = applicationHandlerBase.getFormNameFromUID(remRef.getFormId());
		String link = applicationHandlerBase.getViewUrl(formNameFromUID, remRef.getRecordUUID(), remRef.getOrgId(),
				pServerURI);
		// Added to the business object before sending, and the same link is also passed to the
		// sender directly.
		businessObject.put("viewUrl", link);
		IRunningApplication runningApplication = applicationHandlerBase.getRunningApplication();

		ReminderEmailUtilities.sendReminderMail(appObj, runningApplication, remRef, pRemData, businessObject,
				formNameFromUID, link);
	}
}
