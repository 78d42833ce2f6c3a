/*
 * Periodically deletes stored attachments older than a configured age in hours, through the data
 * store factory. activate applies component properties and schedules run at a fixed rate: first
 * after 600 seconds, then every mDelay seconds. deactivate cancels that schedule. updated merges
 * environment properties for the cleanup service and clamps the age to 1 to 336 hours, using 48
 * when it is 0. Every run closes the factory connection and reports whether deletion succeeded.
 */
package com.ibm.freedom.service.storage;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.config.ConfigUtils;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 *
 * Timer task to clean up old content
 */
public class ContentStorageTimerTask implements Runnable, ManagedService
{
  private static final Log sLog = LogFactory.getLog(ContentStorageTimerTask.class);
 
  public void setModelFactory(IDataStoreFactory pDataStoreFactory)
  {
    mDataStoreFactory = pDataStoreFactory;
  }

  public void setScheduledExecutorService(ScheduledExecutorService pExecutorService)
  {
    mExecutorService = pExecutorService;
  }

  public void setDelay(long pDelay)
  {
    this.mDelay = pDelay;
  }

  public void activate(Map<String, Object> pProperties)
  {
    // Properties are applied before scheduling so that a configured delay is used. The period is
    // read only here, so later changes to it need a new activation.
    PropertyUtils.updateProperties(this, pProperties, PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);
    mSchedule = mExecutorService.scheduleAtFixedRate(this, 600, mDelay, TimeUnit.SECONDS);
  }

  public void deactivate()
  {
    // Covers a deactivate without a successful activate. The executor itself is left running.
    if (mSchedule != null)
    {
      mSchedule.cancel(true);
    }
  }

  @Override
  public void run()
  {
    boolean isSuccess = true;

    try
    {
      // Determine the oldest allowable attachment
      long timeInPast = new Date().getTime() - (mUnusedAttachmentMaxAge * 60 * 60 * 1000);
      // The age in hours is multiplied into milliseconds using int arithmetic. For example, 48
      // gives 172,800,000 ms before now. The clamped maximum of 336 gives 1,209,600,000 ms, which
      // still fits in an int.
      Timestamp ts = new Timestamp(timeInPast);

      // Get a connection and delete
      int deletedRows = mDataStoreFactory.getAttachmentData().deleteExpiredAttachments(ts);

      // The log arguments are built only when debug logging is on.
      if (sLog.isDebugEnabled())
      {
        String logParms[] =
        { String.valueOf(deletedRows), ts.toString() };
        sLog.debug(Messages.ContentStorageTimerTask_CLFNI0063I_ContentCleanup, logParms);
      }
    }
    catch (RuntimeException ex)
    {
      sLog.error(ex.getLocalizedMessage(), ex);
      // The exception is logged, not rethrown. A task that throws would stop the fixed-rate
      // schedule, so this keeps it running. The flag makes the finally block report failure.
      isSuccess = false;
    }
    finally
    {
      // Runs on every outcome, passing closeConnection whether the deletion succeeded.
      mDataStoreFactory.closeConnection(isSuccess);
    }
  }

  @Override
  public void updated(Dictionary pProperties) throws ConfigurationException
  {
    // Environment values for the cleanup service are merged in before the properties are applied
    // to the fields.
    pProperties = ConfigUtils.mergeEnvProps(pProperties, "hcl.CleanupService"); //$NON-NLS-1$

    PropertyUtils.updateProperties(this, pProperties, null, null);

    // For example, 0 becomes 48, 500 becomes 336 and -5 becomes 1.
    if (mUnusedAttachmentMaxAge == 0)
    {
      mUnusedAttachmentMaxAge = ContentStorageTimerTask.DEFAULT_OLD_ATTACHMENTS;
    }
    else if (mUnusedAttachmentMaxAge > ContentStorageTimerTask.MAX_OLD_ATTACHMENTS)
    {
      mUnusedAttachmentMaxAge = ContentStorageTimerTask.MAX_OLD_ATTACHMENTS;
    }
    else if (mUnusedAttachmentMaxAge < ContentStorageTimerTask.MIN_OLD_ATTACHMENTS)
    {
      mUnusedAttachmentMaxAge = ContentStorageTimerTask.MIN_OLD_ATTACHMENTS;
    }
  }

  public int getUnusedAttachmentMaxAge()
  {
    return mUnusedAttachmentMaxAge;
  }

  /**
   * Does no clamping. Only updated enforces the 1 to 336 range.
   */
  public void setUnusedAttachmentMaxAge(int pUnusedAttachmentMaxAge)
  {
    mUnusedAttachmentMaxAge = pUnusedAttachmentMaxAge;
  }

  /**
   * Period in seconds, 3600 by default. It must be changed before activate to take effect.
   */
  private volatile long mDelay = 3600;
  private volatile IDataStoreFactory mDataStoreFactory;
  private volatile ScheduledExecutorService mExecutorService;
  private volatile ScheduledFuture<?> mSchedule;

  /**
   * Age in hours. It stays 0 until updated or the setter assigns it.
   */
  private int mUnusedAttachmentMaxAge;

  private static final int MAX_OLD_ATTACHMENTS = 336;
  private static final int MIN_OLD_ATTACHMENTS = 1;
  private static final int DEFAULT_OLD_ATTACHMENTS = 48;
}
