/*
 * Runs one author-mode pass over reminders pending up to the current instant of the settings
 * clock, handing each to the inherited processSendMail. A single app handler map is shared by all
 * calls in the pass. Processing stops on thread interruption, or after failures exceed a fixed
 * threshold.
 */
package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IReminderRef;
import com.ibm.form.nitro.datastore.model.IReminderRefData;
import com.ibm.form.nitro.service.config.IRemindersSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.reminders.IReminderService;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReminderTaskAuthorMode extends AbstractReminderTask {

  public ReminderTaskAuthorMode(IApplicationHandlerLocator pAppLocator, IDataStoreFactory pDataStoreFactory, IReminderService pReminderService, IRemindersSettings pSettings, NitroConfig pNitroConfig) {
    super(pAppLocator, pDataStoreFactory, pReminderService, pSettings, pNitroConfig);
  }

  private static Log sLog = LogFactory.getLog(ReminderTaskAuthorMode.class);
  /**
   * Because the comparison below is failureCount > threshold, processing halts on the eleventh
   * failure, not the tenth.
   */
  private static final int sATH_FAILURE_THRESHOLD = 10;
  
  @Override
  public void execute() {
    IReminderRefData remRefData = mDataStoreFactory.getReminderRefData();
    // Set the target pendingBy time
    Instant pendingByInstant = ZonedDateTime.now(mSettings.clock()).toInstant();
    // Only reminders pending by the current moment are returned, unlike admin mode's end-of-day
    // cutoff.
    List<IReminderRef> allPendingReminders = remRefData.getAllPendingReminders("1", null, Date.from(pendingByInstant));
    // Created fresh for each execute, then passed to every processSendMail call in the loop.
    Map<String, IApplicationHandler> appHandlerMap = new HashMap<String, IApplicationHandler>();
    
    int failureCount = 0;
    for (IReminderRef remRef : allPendingReminders) {
      // Checked per reminder, so an interrupt skips everything not yet processed but does not
      // abort the current send.
      if (Thread.currentThread().isInterrupted()) {
        sLog.info("Reminder Email Task has been interrupted. Processing of the remaining reminders are skipped.");
        return;
      }
      int status = processSendMail(remRef, appHandlerMap);
      // A negative status is logged with the app, form, stage and record, and counts toward the
      // threshold.
      if (status < 0) {
        failureCount++;
        sLog.error(Messages.ReminderService_NON_CLF_PROCESS_EMAIL_FAILED, new String[]{remRef.getAppId(),
            remRef.getFormId(), remRef.getCurrentStage(), remRef.getRecordUUID()});
        if(failureCount > sATH_FAILURE_THRESHOLD) {
          sLog.error(String.format("Failure count of reminder email processing reached the threshold (%1$s). Remaining reminders for this iteraton are skipped.", sATH_FAILURE_THRESHOLD));
          return;
        }
      }
    }
  }
}
