package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IReminderRef;
import com.ibm.form.nitro.datastore.model.IStoredPropertyData;
import com.ibm.form.nitro.service.IReminderAppRefreshQueue;
import com.ibm.form.nitro.service.config.IReminderSettingsListener;
import com.ibm.form.nitro.service.config.IRemindersSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.config.ServiceStatus;
import com.ibm.form.nitro.service.config.TemporalUtil;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.reminders.DueDateType;
import com.ibm.form.nitro.service.reminders.IReminderService;
import com.ibm.form.nitro.service.reminders.IReminderServiceListener;
import com.ibm.form.nitro.service.reminders.IWorkingDays;
import com.ibm.form.nitro.service.reminders.RemData;
import com.ibm.form.nitro.service.reminders.ReminderScenario;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.RemindersDueContentType;
import com.ibm.form.nitro.source.application.RemindersDueDateType;
import com.ibm.form.nitro.source.application.RemindersPastDueContentType;
import com.ibm.form.nitro.source.application.RemindersType;
import com.ibm.form.nitro.source.application.ServiceStateType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.ComponentContext;

/**
 * @see ReminderTaskAdminMode
 * @see ReminderTaskAuthorMode
 */
public class ReminderService implements IReminderService, IReminderSettingsListener {

	private static Log sLog = LogFactory.getLog(ReminderService.class);
	/**
	 * Moves from INIT to STARTREQUESTED to STARTED. It is changed only while holding
	 * mSRV_START_SYNC.
	 */
	private ServiceStatus status = ServiceStatus.INIT;
	private final ReadWriteLock mRW_LOCK = new ReentrantReadWriteLock();
	private final Lock mSRV_START_SYNC = mRW_LOCK.writeLock();
	private IApplicationSourceService mAppSourceService = null;
	private IDataStoreFactory mDataStoreFactory;
	/**
	 * This zero-core pool stands in until start0 replaces it with a one-thread pool. stop() only
	 * shuts it down when the status is STARTED.
	 */
	private ScheduledExecutorService mSEService = Executors.newScheduledThreadPool(0);
	private IRemindersSettings mSettings = null;
	private IApplicationHandlerLocator mAppLocator = null;
	private IReminderAppRefreshQueue mAppRefreshQueue;
	private NitroConfig mNitroConfig;
	private List<IReminderServiceListener> mListeners = new ArrayList<IReminderServiceListener>();
	/** Whether the listeners were told of the initialization. */
	private boolean mInitialized;
	private String mServerName = null;
	/**
	 * Returns null until a supplier is set.
	 */
	private Supplier<String> mServerNameSupplier = () -> null;

	/**
	 * Returns a copy of the reminder ref updated for the given scenario (stage updated time, due day meta data and
	 * next check time), or the original ref when it has to stay untouched.
	 */
	public IReminderRef getUpdatedReminderRef(IReminderRef pRemRef, IBusinessObjectHandler pBoHandler, Map<String, Object> pBo, ReminderScenario pScenario) {
		// Changes go to a copy so that the untouched original can still be returned in the
		// REDEPLOY and REFRESH branches below.
		IReminderRef remRef = pRemRef.copy();
		try {
			String stageId = (String) pBo.get("flow_state");
			remRef.setCurrentStage(stageId);

			// Branch order matters. A new stage entry under NEW or UPDATE restarts the stage clock
			// before the field-value case is tried. NEW without a stage change matches no branch
			// and returns the copy with only the current stage set.
			if ((pScenario == ReminderScenario.NEW || pScenario == ReminderScenario.UPDATE) && isNewStageEntry(remRef.getPreviousStage(), remRef.getCurrentStage())) {
				updateReminderRef(remRef, "1", pBo, pBoHandler, true, pScenario);
			} else if (pScenario == ReminderScenario.UPDATE && isUpdateForFieldValueDueDateType(remRef)) {
				updateReminderRefForFieldValueDueDateType(remRef, pBo, pBoHandler);
			} else if (pScenario == ReminderScenario.REDEPLOY && remRef.getPreviousStage() == null) {
				updateReminderRef(remRef, "1", pBo, pBoHandler, true, pScenario);
			} else if (pScenario == ReminderScenario.REDEPLOY && !isNewStageEntry(remRef.getPreviousStage(), remRef.getCurrentStage())) {
				updateReminderRef(remRef, "1", pBo, pBoHandler, false, pScenario);
			} else if (pScenario == ReminderScenario.REDEPLOY && remRef.getPreviousStage() != null && !remRef.getPreviousStage().equals(stageId)) {
				/* The record is in a different stage than the previous one; leave the original ref untouched. */
				return pRemRef;
			} else if (pScenario == ReminderScenario.REFRESH && !isNewStageEntry(remRef.getPreviousStage(), remRef.getCurrentStage())) {
				updateReminderRef(remRef, "1", pBo, pBoHandler, false, pScenario);
			} else if (pScenario == ReminderScenario.REFRESH) {
				return pRemRef;  //use original ref for REFRESH
			}

		} catch (ServicesPlatformException sfe) {
			// Platform exceptions pass through unchanged. Anything else, including a
			// ClassCastException from the field value, is wrapped.
			throw sfe;
		} catch (Throwable th) {
			throw new ServicesPlatformException(th);
		}
		return remRef;
	}
	/**
	 * Check whether due date type is field value
	 */
	private boolean isUpdateForFieldValueDueDateType(IReminderRef pRemRef) {
		return DueDateType.valueFrom(pRemRef.getMetaDueDateType()) == DueDateType.FIELD_VALUE;
	}
	/**
	 * This method used to update due date for due date type FIELD_VALUE
	 */
	private void updateReminderRefForFieldValueDueDateType(IReminderRef pRemRef, Map<String, Object> pBo, IBusinessObjectHandler pBoHandler) {
		String fieldName = pRemRef.getMetaFieldName();
		IWorkingDays workDayType = WorkingDays.from(pRemRef.getMetaWorkingDays());
		ZonedDateTime zdt = ReminderUtil.getDueDateTime(pRemRef.getMetaDueDate());
		ZoneId zoneId = zdt.getZone();
		LocalDate oldDueDay = zdt.toLocalDate();

		LocalDate newDueDay = obtainDueDate(DueDateType.FIELD_VALUE, fieldName, zoneId, workDayType, TemporalUtil.nullableDateToInstant(pRemRef.getStageUpdatedTime()), pBo, pBoHandler);
		// Nothing changes when the due day is unchanged. A due day that can no longer be computed
		// clears the next check time so that no reminder is checked.
		if (newDueDay == null || !oldDueDay.isEqual(newDueDay)) {
			if (newDueDay != null) {

				// set new due day and recalculate the checktime
				ReminderUtil.putDueDate(pRemRef, newDueDay, zdt.toLocalTime(), zoneId);

				Instant lastRemTime = TemporalUtil.nullableDateToInstant(pRemRef.getLastReminderTime());

				Instant nextCheckTime = calculateNextCheckTime(lastRemTime, TemporalUtil.getToday(mSettings.clock(), zoneId), newDueDay, zdt.toLocalTime(), zoneId, workDayType);
				pRemRef.setNextCheckTime(TemporalUtil.nullableInstantToDate(nextCheckTime));

			} else {
				// clear the next check time as the due day cannot be calculated.
				pRemRef.setNextCheckTime(null);
			}
		}
	}

	/**
	 * Recalculates the stage updated time, due day meta data and next check time of the reminder ref.
	 */
	private void updateReminderRef(IReminderRef pRemRef, String pOrgId, Map<String, Object> pBo, IBusinessObjectHandler pBoHandler, boolean pIsNew, ReminderScenario pScenario) {
		Instant stageUpdatedTime = null;
		String appId = pRemRef.getAppId();
		String formId = pRemRef.getFormId();
		String curStage = pRemRef.getCurrentStage();
		// A new entry stamps the stage time with now. Otherwise the stored stage time is kept,
		// with now as the fallback when it is missing.
		if (pIsNew) {
			stageUpdatedTime = mSettings.clock().instant();
		} else {
			if (pRemRef.getStageUpdatedTime() == null) {
				stageUpdatedTime = mSettings.clock().instant();
				sLog.debug("StageUpdatedTime should not be empty in this case. Setting it to current timestamp.");
			} else {
				stageUpdatedTime = pRemRef.getStageUpdatedTime().toInstant();
			}
		}
		RemData remData = fetchAndTraverseAppSource(pOrgId, appId, formId, curStage);

		Instant nextCheckTime = null;

		// An empty remData, or a null due day below, leaves nextCheckTime null, and that null is
		// written to the ref at the end.
		if (!remData.isEmpty()) { // calculate due date

			// Entering a stage restarts the reminder cycle: the stage time is stamped, the last
			// reminder time is cleared and the previous stage catches up with the current one.
			// None of this happens when the stage has no enabled reminders.
			if (pIsNew) {
				pRemRef.setStageUpdatedTime(TemporalUtil.nullableInstantToDate(stageUpdatedTime));
				pRemRef.setLastReminderTime(null);
				pRemRef.setPreviousStage(pRemRef.getCurrentStage());
			}

			// calculate due day for the reminder. 
			LocalDate ldDueDate = calculateDueDay(stageUpdatedTime, remData.getZoneId(), remData.getDueDateType(), remData.getDueDateRaw(), remData.getWorkingDays(), pBo, pBoHandler);
			remData.setDueDay(ldDueDate);

			if (remData.getDueDay() != null) {
				ReminderUtil.fillMetaData(remData, pRemRef); // set meta data in the reminder for subsequent reminder check

				Instant lastRemTime = TemporalUtil.nullableDateToInstant(pRemRef.getLastReminderTime());
				nextCheckTime = calculateNextCheckTime(lastRemTime, TemporalUtil.getToday(mSettings.clock(), remData.getZoneId()), remData.getDueDay(), remData.getTimeOfDay(), remData.getZoneId(), remData.getWorkingDays());
			}
		}
		
		// When the first check time falls within a day of now, it is fed back in as if a reminder
		// had been sent then, with its own day as today, so the stored time moves to the reminder
		// day after it. A null result clears the check time. Redeploy and refresh keep the first
		// result.
		if (pScenario != ReminderScenario.REDEPLOY  && pScenario != ReminderScenario.REFRESH &&
			nextCheckTime != null && nextCheckTime.isBefore(mSettings.clock().instant().plus(1, ChronoUnit.DAYS))) { // check time falls within the next day
			// need further checking after calculating next check date for the same due day. Not done for redeploy and refresh.
			nextCheckTime = calculateNextCheckTime(nextCheckTime, nextCheckTime.atZone(remData.getZoneId()).toLocalDate(), remData.getDueDay(), remData.getTimeOfDay(), remData.getZoneId(), remData.getWorkingDays());
		}

		pRemRef.setNextCheckTime(TemporalUtil.nullableInstantToDate(nextCheckTime));
	}

	@Override
	public RemData fetchAndTraverseAppSource(String pOrgId, String pAppId, String pFormId, String pStageId) {
		ApplicationSource deployedSource = getDeployedSource(pOrgId, pAppId);
		return createRemData(deployedSource, pAppId, pFormId, pStageId);
	}

	protected ApplicationSource getDeployedSource(String pDefaultOrgId, String pAppId) {
		ApplicationSource deployedSource = mAppSourceService.getDeployedSource(pDefaultOrgId, pAppId);
		if (deployedSource == null) {
			sLog.error(Messages.ReminderService_NON_CLF_APPSRC_NOT_FOUND, new String[] { pAppId });
			throw new ServicesPlatformException(Messages.ReminderService_NON_CLF_APPSRC_NOT_FOUND, new Object[] { pAppId });
		}
		return deployedSource;
	}

	protected ServiceType getServiceType(ApplicationSource pDeployedSource, String pFormId) {
		ApplicationType.Services services = pDeployedSource.getServices();
		List<ServiceType> serviceLst = services.getService();
		// When several services share the uid, any one of them may be returned. Null when none
		// matches.
		return serviceLst.stream().filter(st -> st.getUid().equals(pFormId)).findAny().orElse(null);
	}

	public RemindersType getEnabledReminderType(ApplicationSource pDeployedSource, String pAppId, String pFormId, String pStageId) {
		ServiceType serviceType = getServiceType(pDeployedSource, pFormId);
		if (serviceType != null) {
			ServiceType.States states = serviceType.getStates();
			List<ServiceStateType> stateLst = states.getState();
			for (ServiceStateType sst : stateLst) {
				// pStageId must not be null.
				if (pStageId.equals(sst.getId())) {
					// only the first state with a matching id is considered
					if (sst.getReminders() != null && sst.getReminders().isEnabled()) {
						return sst.getReminders();
					}
					break;
				}
			}
		}
		return null;
	}

	private RemData createRemData(ApplicationSource pDeployedSource, String pAppId, String pFormId, String pStageId) {
		RemData remData = new RemData();
		RemindersType reminder = getEnabledReminderType(pDeployedSource, pAppId, pFormId, pStageId);
		if (reminder != null) {
			RemindersDueDateType dueDate = reminder.getDueDate();
			DueDateType ddType = DueDateType.valueFrom(dueDate.getType());
			LocalTime timeOfDay = obtainTimeOfTheDay(reminder.getTimeOfDay());
			ZoneId zoneId = obtainTimezone(reminder.getTimeZone());
			IWorkingDays workingDays = WorkingDays.from(reminder.getWorkingDays());
	
			remData.setDueDateType(ddType);
			remData.setWorkingDays(workingDays);
			remData.setDueDateRaw(dueDate.getValue());
			remData.setTimeOfDay(timeOfDay);
			remData.setZoneId(zoneId);
	
			// null check is performed for these two as they are template values and may be absent.
			remData.setDueContent(getDueContent(reminder.getDueContent()));
			remData.setPastDueContent(getPastDueContent(reminder.getPastDueContent()));
		}
		return remData;
	}

	private RemData.Content getDueContent(RemindersDueContentType pDueContent) {
		RemData.Content content = null;
		if (pDueContent != null) {
			content = new RemData.Content(pDueContent.getTo(), pDueContent.getSubject(), pDueContent.getBody());
		}
		return content;
	}

	private RemData.Content getPastDueContent(RemindersPastDueContentType pPastDueContent) {
		RemData.Content content = null;
		// Past-due content is used only when it is enabled. Due content is used whenever it is
		// present.
		if (pPastDueContent != null && pPastDueContent.isEnabled()) {
			content = new RemData.Content(pPastDueContent.getTo(), pPastDueContent.getSubject(), pPastDueContent.getBody());
		}
		return content;
	}

	/**
	 * User has the option to use the time zone from service configuration.
	 */
	private ZoneId obtainTimezone(final String pTimeZone) {
		// In config-settings mode the configured zone overrides the app source. Otherwise a zone
		// that cannot be resolved falls back to the clock's zone.
		if (mSettings.mode() == IRemindersSettings.Mode.TIMEOFDAY_FROM_CONFIGSETTINGS)
			return mSettings.timeZone();
		return TemporalUtil.getZoneIdFrom(pTimeZone, mSettings.clock().getZone());
	}

	private LocalDate obtainDueDate(DueDateType pDueDateType, String ddRawValue, ZoneId pZoneId, IWorkingDays pWorkingDays, Instant pStageUpdatedTime, Map<String, Object> pBo, IBusinessObjectHandler pBoHandler) {
		LocalDate ldDueDate = null;
		if (DueDateType.IDLE_VALUE == pDueDateType) {
			ldDueDate = obtainDueDateWithIdleValue(ddRawValue, pZoneId, pWorkingDays, pStageUpdatedTime);
		} else if (DueDateType.CALENDAR_DATE == pDueDateType) {
			ldDueDate = obtainLocalDate(ddRawValue);
		} else if (DueDateType.FIELD_VALUE == pDueDateType) {
			// For FIELD_VALUE the raw due date value is the column name in the record. A missing
			// value gives a null due day.
			Object fcValue = pBo.get(ddRawValue);
			if (fcValue == null) {
				sLog.error("No value for the due date column :" + ddRawValue + ". Ignoring reminder.");
				return null;
			}
			// A timestamp is an instant, so its day depends on the reminder zone. For example,
			// 23:30 UTC is already the next day in a zone at UTC+2.
			if (fcValue instanceof java.sql.Timestamp) {
				java.sql.Timestamp timeStamp = (java.sql.Timestamp) fcValue;
				java.time.Instant fcInstVal = timeStamp.toInstant();
				ldDueDate = TemporalUtil.nullableInstantToLocalDate(fcInstVal, pZoneId);
			} else if (fcValue instanceof java.sql.Date) { // field type date may be returned as java.sql.Date
				// A SQL date carries no zone and is used as it is.
				ldDueDate = ((java.sql.Date) fcValue).toLocalDate();
			} else { // otherwise the value is a String for data type date or dateTime.
				// Any value that is not a Timestamp, SQL Date or String fails here with a
				// ClassCastException.
				String ddValue = (String) fcValue;

				IDBTypeHandler fieldHandler = pBoHandler.getFieldHandler(ddRawValue);
				String type = fieldHandler.getDataType();
				sLog.trace("FIELD_VALUE data type:" + type);

				// Data types other than "date" and "dateTime" leave the due day null.
				if ("date".equals(type)) {
					ldDueDate = obtainLocalDate(ddValue);
				} else if ("dateTime".equals(type)) {
					ldDueDate = obtainLocalDateFromISODateTime(ddValue, pZoneId);
				}

			}
		}

		return ldDueDate;
	}

	private LocalDate obtainDueDateWithIdleValue(String pValue, ZoneId pTimeZone, IWorkingDays pWorkingDays, Instant pStageUpdatedTime) {
		LocalDate ldDueDate = null;

		// due day is the given number of days after the day the stage was entered
		int days = obtainDays(pValue);
		LocalDate stageEnteredDay = TemporalUtil.nullableInstantToLocalDate(pStageUpdatedTime, pTimeZone);
		// The due day is the given number of days after the day the stage was entered, counted by
		// the working days rule with the configured non-business days. A non-numeric value throws.
		ldDueDate = pWorkingDays.plusDays(stageEnteredDay, days, mSettings.nonBusinessDays());

		return ldDueDate;
	}

	/**
	 * Parses <code>pValue</code> with the reminder calendar date format.
	 * Returns null when the value is missing or invalid.
	 */
	private LocalDate obtainLocalDate(String pValue) {
		LocalDate dueDay = null;
		try {
			dueDay = LocalDate.parse(pValue, IRemindersSettings.RMD_CAL_DATE_FORMAT);
		} catch (NullPointerException | DateTimeException dte) {
			sLog.error("Invalid due date, so ignoring reminder for the record. Date:" + pValue);
		}
		return dueDay;
	}

	private LocalDate obtainLocalDateFromISODateTime(String pValue, ZoneId pZoneId) {
		LocalDate dueDay = null;
		try {
			// The text must carry an offset. Its date is taken after converting it to the reminder
			// zone.
			dueDay = ZonedDateTime.parse(pValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME).withZoneSameInstant(pZoneId).toLocalDate();
		} catch (NullPointerException | DateTimeException dte) {
			sLog.error("Invalid due date time, so ignoring reminder for the record. Date:" + pValue);
		}
		return dueDay;
	}

	/**
	 * Calculates due day for the reminder.
	 */
	private LocalDate calculateDueDay(Instant pStageUpdatedTime, ZoneId pZoneId, DueDateType pDueDateType, String pRawDueDate, IWorkingDays pWorkingDays, Map<String, Object> pBo, IBusinessObjectHandler pBoHandler) {
		return obtainDueDate(pDueDateType, pRawDueDate, pZoneId, pWorkingDays, pStageUpdatedTime, pBo, pBoHandler);
	}

	/**
	 * Calculates next check time based on the reminder day found for the configured cadence and non business days.
	 * 
	 * @param pLastSentOn
	 *            last reminder time.
	 * @param pToday
	 *            date of checking whether to send reminder or not.
	 * @param pDueDay
	 *            due day of the reminder task
	 * @param pTimeOfDay
	 *            time to send the reminders.
	 * @param pZoneId
	 *            time zone of the reminder.
	 * @param pWorkingDays
	 *            working days to use while calculating next check time.
	 * @return next check time, or null if there is no reminder day.
	 */
	@Override
	public Instant calculateNextCheckTime(Instant pLastSentOn, LocalDate pToday, LocalDate pDueDay, LocalTime pTimeOfDay, ZoneId pZoneId, IWorkingDays pWorkingDays) {
		Instant nextCheckTime = null;
		LocalDate lastSentDay = TemporalUtil.nullableInstantToLocalDate(pLastSentOn, pZoneId);
		LocalDate dueDay = pDueDay;
		IWorkingDays workDayType = pWorkingDays;
		LocalDate reminderDay = null;
		reminderDay = ReminderUtil.findReminderDay(lastSentDay, pToday, dueDay, workDayType, mSettings.nonBusinessDays(), mSettings.cadence());

		if (reminderDay != null) {
			// For a time of day that falls in a daylight saving gap, ZonedDateTime.of moves the
			// time forward. In an overlap it uses the earlier offset.
			nextCheckTime = ZonedDateTime.of(reminderDay, pTimeOfDay, pZoneId).toInstant();
		}
		return nextCheckTime;
	}

	private boolean isNewStageEntry(String pPrevStage, String pCurStage) {
		return pPrevStage == null || !pPrevStage.equals(pCurStage);
	}

	private int obtainDays(String pValue) {
		try {
			// parseInt also throws NumberFormatException for null, so a missing value is reported
			// as invalid idle days too.
			return Integer.parseInt(pValue);
		} catch (NumberFormatException nfe) {
			throw new ServicesPlatformException(Messages.ReminderService_NON_CLF_APPSRC_DUEDATE_INVALID_IDLEDAYS, new Object[] { pValue }, nfe);
		}
	}

	/**
	 * Time of day comes from the config settings or from the app source, depending on the mode.
	 */
	private LocalTime obtainTimeOfTheDay(final String pTimeOfDay) {
		if (mSettings.mode() == IRemindersSettings.Mode.TIMEOFDAY_FROM_CONFIGSETTINGS) {
			return mSettings.timeOfDay();
		}
		// A malformed or missing time of day is not caught here and propagates to the caller.
		return LocalTime.parse(pTimeOfDay, IRemindersSettings.RMD_TIME_FORMAT);
	}

	public void activate(ComponentContext ctx) {
		// Registering as listener before start() lets initialized() finish a start left as
		// STARTREQUESTED.
		mSettings.addListener(this);
		start();
	}

	public void deactivate(ComponentContext ctx) {
		stop();
	}

	public void start() {
		try {
			mSRV_START_SYNC.lock();
			if (status != ServiceStatus.STARTED) {
				// Before the settings are initialized, only the request is recorded. initialized()
				// then calls start0 under the same lock.
				if (mSettings.isInitialized()) {
					start0();
				} else {
					// settings are not initialized yet; the service is started once they are.
					status = ServiceStatus.STARTREQUESTED;
				}
			}
		} finally {
			mSRV_START_SYNC.unlock();
		}
	}
	
	/**
	 * This method will verify if the current server is allowed to run background tasks<br/>
	 * 
	 * On Domino, the config property serverName makes sure that only that specific server runs background tasks;
	 * a blank value allows any server.<br/>
	 * On every other platform false is returned.
	 * 
	 * @return boolean indicating whether to start background service for reminders or not.  
	 */
	public boolean isCurrentServerAllowedToRunBackgroundTasks() {
		boolean isAllowed = false;
		// Outside Domino this always returns false, so start0 never schedules the task there.
		if(mNitroConfig.isDomino()){
			if(StringUtils.isBlank(mSettings.serverName())){
				isAllowed = true;
				sLog.warn(Messages.ReminderService_CLFNI0353W_SRVRNAME_NOTSET, new String[] { "reminders", "serverName" });
			}else if (mSettings.serverName().equals(mServerName)){
				sLog.info(Messages.ReminderService_CLFNI0354I_SRVRNAME_MATCHED, new String[] { mServerName, mSettings.serverName() });
				isAllowed = true;
			}else{
				sLog.info(Messages.ReminderService_CLFNI0355I_SRVRNAME_NOTMATCHED, new String[] { mServerName, mSettings.serverName() });
			}
		}
		return isAllowed;
	}
	

	private boolean preConditionsSatisfied() {
		if(! isCurrentServerAllowedToRunBackgroundTasks()){
			return false;
		}
		if (mNitroConfig.getServerURI() == null) {
			sLog.error(Messages.ReminderService_NON_CLF_SERVERURI_EMPTY);
			return false;
		}

		return true;
	}

	private void start0() {
		if(!preConditionsSatisfied()){
			// The status is left unchanged, so a later initialized() call still sees
			// STARTREQUESTED and tries again.
			return; // Background tasks are not allowed to run due to pre condition failures. status not set to started.
		}
		// The status is set before scheduling, so a repeated start() under the lock does not
		// schedule a second task.
		status = ServiceStatus.STARTED;
		mSEService = Executors.newScheduledThreadPool(1);
		
		AbstractReminderTask task = null;
		long taskDelay = mSettings.taskDelay().getSeconds();
		long initialDelay, timeToWaitForDependencies = mSettings.intialDelay().getSeconds();

		if (mSettings.mode() == IRemindersSettings.Mode.TIMEOFDAY_FROM_APPSOURCE) {
			task = new ReminderTaskAuthorMode(mAppLocator, mDataStoreFactory, this, mSettings, mNitroConfig);
			initialDelay = timeToWaitForDependencies;
		} else {
			task = new ReminderTaskAdminMode(mAppLocator, mDataStoreFactory, this, mSettings, mNitroConfig);
			initialDelay = getInitialDelayForAdminTask(timeToWaitForDependencies);
			sLog.info(Messages.ReminderService_CLFNI0356I_TIME_TILL_TASK_START, new String[] { java.time.Duration.ofSeconds(initialDelay).toString() });
		}
		// With a fixed delay, each run starts taskDelay seconds after the previous run ends.
		mSEService.scheduleWithFixedDelay(task, initialDelay, taskDelay, TimeUnit.SECONDS);
	}
	/**
	 * Seconds until the configured time of day, but not less than the given minimum.
	 * 
	 * @param pTimeToWaitForDependencies
	 */
	private long getInitialDelayForAdminTask(long pTimeToWaitForDependencies) {
		ZonedDateTime zdtNow = ZonedDateTime.ofInstant(mSettings.clock().instant(), mSettings.clock().getZone());
		// The send time is today's time of day in the reminder zone, moved to tomorrow if it is
		// already past. For example, at 22:00 with a time of day of 06:00 the delay is 8 hours
		// (28800 s). If the time of day is only 30 s away and the minimum is 60 s, the task waits
		// 60 s.
		ZonedDateTime zdtSendAt = zdtNow.withZoneSameInstant(mSettings.timeZone()).with(mSettings.timeOfDay());
		if (zdtSendAt.isBefore(zdtNow)) {
			zdtSendAt = zdtSendAt.plusDays(1);
		}
		java.time.Duration durTillSendAt = java.time.Duration.between(zdtNow, zdtSendAt);
		long timeTillSendAt = durTillSendAt.getSeconds();
		sLog.trace("Reminder Service Admin mode: Time till send at:" + durTillSendAt);
		long initDly = timeTillSendAt;
		if (initDly < pTimeToWaitForDependencies) {
			initDly = pTimeToWaitForDependencies;
		}
		return initDly;
	}

	public void stop() {
		try {
			mSRV_START_SYNC.lock();
			if (status == ServiceStatus.STARTED) {
				sLog.trace("Reminder Service schedulers shutdown invoked....");
				// shutdownNow interrupts a task run that is in progress and drops any pending run.
				mSEService.shutdownNow();
			}
		} catch (Throwable th) {
			sLog.error(Messages.ReminderService_NON_CLF_APPSRC_REM_SERV_SHUTDOWN_ERR);
			throw new ServicesPlatformException(th);
		} finally {
			mSRV_START_SYNC.unlock();
		}
	}
	
	
	/**
	 * On Domino only: compares the last saved settings with the current ones, saves them in SPD and
	 * queues the applications for refresh when required.
	 */
	private void processWithStoredPropertyData() {
		if(!mNitroConfig.isDomino()){
			return;
		}
		IStoredPropertyData spd = mDataStoreFactory.getStoredPropertyData();
		Map<String, String> lastSvdSetngs = spd.getAllValues("reminders");
		sLog.trace("Last Saved Settings :" + lastSvdSetngs);

		Map<String, String> rawProps = mSettings.getRawProperties();

		IRemindersSettings.Action action = IRemindersSettings.Action.UPDATEONLY;
		// When nothing has been stored yet, the settings are saved without queuing a refresh.
		if (!lastSvdSetngs.isEmpty()) {
			action = mSettings.detectChangeAction(lastSvdSetngs);
		}
		updateInStoredPropertyData(rawProps, action);

		commitForLeap();
	}

	/** Commits the data store changes when not running on Domino. **/
	private void commitForLeap() {
		if (!mNitroConfig.isDomino()) {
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
	}
	private void updateInStoredPropertyData(Map<String, String> rawProps, IRemindersSettings.Action pAction) {
		if (pAction != IRemindersSettings.Action.NONE) {
			sLog.trace("Saving the current reminder settings in SPD");
			saveRefinedRawProps(rawProps);

			// Only a REFRESH action queues every application. UPDATEONLY just saves the settings.
			if (pAction == IRemindersSettings.Action.REFRESH) {
				sLog.trace("Adding appIds to REFRESH queue");
				List<String> allApplicationIds = getAllApplicationIds();
				mAppRefreshQueue.addToRefreshQueue(allApplicationIds);
				if (sLog.isTraceEnabled()) {
					List<String> applicationIdsInQueue = mAppRefreshQueue.getApplicationIdsInQueue(false);
					sLog.trace("REFRESH : added app ids:" + allApplicationIds);
					sLog.trace("REFRESH : get app ids:" + applicationIdsInQueue);
				}
			} else {
				sLog.trace("REFRESH action is not required.");
			}
		}
	}

	private void saveRefinedRawProps(Map<String, String> pRawProps) {
		IStoredPropertyData spd = mDataStoreFactory.getStoredPropertyData();
		// check whether we need to delete scheduledTimeOfDay
		if (!pRawProps.containsKey("scheduledTimeOfDay")) {
			spd.deleteProperty("reminders", "scheduledTimeOfDay");
		}

		for (Map.Entry<String, String> entry : pRawProps.entrySet()) {
			spd.setValue("reminders", entry.getKey(), entry.getValue());
		}
	}

	private List<String> getAllApplicationIds() {
		List<String> allAppIds = new ArrayList<String>();
		mDataStoreFactory.getApplicationData().getAllApplications("1").forEachRemaining(app -> allAppIds.add(app.getUuid()));
		return allAppIds;
	}

	private void notifyInitialization() {
		mInitialized = true;
		mListeners.forEach(e -> e.initialized());
	}

	public void initialized() {
		sLog.debug("Reminder Service: initializing...");
		// The settings are compared and saved, and a refresh is queued, before the background task
		// can start.
		processWithStoredPropertyData();

		// This must be read before start0, which compares it with the configured server name.
		mServerName = mServerNameSupplier.get();

		try {
			mSRV_START_SYNC.lock();
			if (status == ServiceStatus.STARTREQUESTED) {
				start0();
			}
		} finally {
			mSRV_START_SYNC.unlock();
		}
		sLog.debug("Reminder Service: background service started.");

		// Listeners are notified whether or not the task was actually scheduled.
		notifyInitialization();
	}

	public void setSettings(IRemindersSettings pSettings) {
		mSettings = pSettings;
	}

	public void setReminderAppRefreshQueue(IReminderAppRefreshQueue pAppRefreshQueue) {
		mAppRefreshQueue = pAppRefreshQueue;
	}

	public void setApplicationSourceService(IApplicationSourceService pAppSourceService) {
		mAppSourceService = pAppSourceService;
	}

	public void setDataStoreFactory(IDataStoreFactory pDataStoreFactory) {
		mDataStoreFactory = pDataStoreFactory;
	}

	public void setApplicationLocator(IApplicationHandlerLocator pAppLocator) {
		mAppLocator = pAppLocator;
	}

	public void setConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}

	public void addListener(IReminderServiceListener pReminderListener) {
		mListeners.add(pReminderListener);
		// initialized before this listener came: it is told at once
		if (mInitialized) {
			pReminderListener.initialized();
		}
	}

	public void setServerNameSupplier(Supplier<String> pServerNameSupplier) {
		mServerNameSupplier = pServerNameSupplier;
	}
}
