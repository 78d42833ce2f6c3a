/*
 * Runs one admin-mode pass over reminders pending through the end of today, measured in the zone
 * of the settings clock. Each reminder goes to the inherited processSendMail, and one handler map
 * is shared across the pass. The pass stops early if the thread is interrupted, or once failures
 * exceed a fixed threshold.
 */
package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IReminderRef;
import com.ibm.form.nitro.datastore.model.IReminderRefData;
import com.ibm.form.nitro.service.config.IRemindersSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.config.TemporalUtil;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.reminders.IReminderService;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReminderTaskAdminMode extends AbstractReminderTask {
 
  /**
   * Reminder task for admin-mode
   */
  public ReminderTaskAdminMode(IApplicationHandlerLocator pAppLocator, IDataStoreFactory pDataStoreFactory, IReminderService pReminderService, IRemindersSettings pSettings, NitroConfig pNitroConfig) {
    super(pAppLocator, pDataStoreFactory, pReminderService, pSettings, pNitroConfig);
  }

  private static Log sLog = LogFactory.getLog(ReminderTaskAdminMode.class);
  /**
   * The check is failureCount > threshold, so the eleventh negative status ends the pass.
   */
  private static final int sADM_FAILURE_THRESHOLD = 10;

  @Override
  public void execute() {
    int failureCount = 0;
    IReminderRefData remRefData = mDataStoreFactory.getReminderRefData();
    // Get the reminders pending through the end of today, which is for admin-mode
    ZoneId zone = mSettings.clock().getZone();
    // The cutoff is the end of today, so reminders due later today are included. Author mode
    // instead uses the current instant.
    List<IReminderRef> allPendingReminders = remRefData.getAllPendingReminders("1", null, Date.from(TemporalUtil.getEndOfTodayInstant(mSettings.clock(), zone)));
    // One map instance is passed to every processSendMail call in this pass and dropped when
    // execute returns.
    Map<String, IApplicationHandler> appHandlerMap = new HashMap<String, IApplicationHandler>(); 
    for (IReminderRef remRef : allPendingReminders) {
      // Checked before each reminder. isInterrupted leaves the flag set, so the caller can still
      // see it.
      if (Thread.currentThread().isInterrupted()) {
        sLog.info("Reminder Email Task has been interrupted. Processing of the remaining reminders are skipped.");
        return;
      }
      int status = processSendMail(remRef, appHandlerMap);
      // Only a negative status counts as a failure. Zero or positive results continue silently.
      if(status < 0) {
        failureCount++;
        sLog.error(Messages.ReminderService_NON_CLF_PROCESS_EMAIL_FAILED, new String[]{remRef.getAppId(),
            remRef.getFormId(), remRef.getCurrentStage(), remRef.getRecordUUID()});
        if(failureCount > sADM_FAILURE_THRESHOLD) {
          sLog.error(String.format("Failure count of reminder email processing reached the threshold (%1$s). Remaining reminders for this iteraton are skipped.", sADM_FAILURE_THRESHOLD));
          return;
        }
      }
    }
  }
  
}
