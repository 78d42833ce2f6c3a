/*
 * Drives unattended setup as an OSGi managed service. A configuration update with setupStatus
 * start turns on auto setup in SetupLogic and, only once, schedules this object to run every DELAY
 * seconds on the injected executor. Each run waits until both data sources are injected, asking
 * SetupLogic to update tables in the meantime. It then retries the application upgrade until
 * SetupLogic reports ok or warnings, and on the following run cancels the schedule. The progress
 * flags are static, so every instance in the class loader shares them, and once setup has finished
 * later runs return at once.
 */
package com.ibm.form.nitro.endpoints.setup;

import com.ibm.form.nitro.service.config.ConfigUtils;
import com.ibm.form.platform.service.db.management.DataSourceAndOverrides;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.Dictionary;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;

/**
 * Run the complete setup: waits for the data sources, upgrades the tables and then the applications.
 * 
 * @see SetupLogic
 */
public class SetupAll implements ManagedService, Runnable {

    private SetupLogic mSetupLogic;
    
    private DataSourceAndOverrides mNitroCoreSource;
    private DataSourceAndOverrides mNitroCMISSource;
    
    /**
     * Set on the first run that sees both data sources. Once true it stays true: it stops
     * setupPrereqs from running again and ends the table-update branch.
     */
    private static boolean sIsDBUpgraded = false;
    /**
     * Set only by upgradeApps when the upgrade result is ok or warnings; the next scheduled run
     * then logs completion and stops.
     */
    private static boolean sAreAppsUpgraded = false;
               
    // static so the setup only runs once
    private static boolean sIsFinished = false;


    private static final Log sLog = LogFactory.getLog(SetupAll.class);
    /**
     * Filled by setupPrereqs, and replaced with a fresh map on every upgrade attempt so that
     * issues from earlier attempts are not re-examined.
     */
    private SortedMap<String, SetupLogic.SetupIssue> mProblems = new TreeMap<String, SetupLogic.SetupIssue>();
    /**
     * Handle of the repeating job. A non-null value means polling was already scheduled, so a
     * repeated start configuration does not add a second job.
     */
    private volatile ScheduledFuture<?> mCheckSchedule;
    private volatile ScheduledExecutorService mExecutorService;
    private volatile AtomicInteger mScheduleCount = new AtomicInteger();


    /**
     * The give-up check is count > 50, so it fires on run 51, which the error message reports as
     * 51*20 = 1020 seconds.
     */
    private static final int MAX_RUNCOUNT = 50;// i.e.  50*DELAY seconds

    /**
     * Seconds before the first run, and also between the end of one run and the start of the next,
     * because the job is scheduled with a fixed delay.
     */
    private static final int DELAY = 20;
    
    /* GETTERS AND SETTERS */

    public SetupAll()
    {
        mScheduleCount = new AtomicInteger();
    }
    
    public void setSetupLogic(SetupLogic pSetupLogic)
    {
        this.mSetupLogic = pSetupLogic;
    }

    public void setScheduledExecutorService(ScheduledExecutorService pService)
    {
       this.mExecutorService = pService;
    }
    
    public void setNitroCoreSource(DataSourceAndOverrides pSource)
    {
        this.mNitroCoreSource = pSource;
    }
    
    public void setNitroCMISSource(DataSourceAndOverrides pSource)
    {
        this.mNitroCMISSource = pSource;
    }
    
    /**
     * Get SetupLogic to check prereqs, and schedule a job every DELAY seconds that waits for the data sources
     * and then upgrades the applications.
     */
    private void setupPrereqs(){
        // Once the database has been marked upgraded, a repeated start configuration neither
        // re-evaluates the phases nor reschedules.
        if(sIsDBUpgraded){
            return;
        }
        sLog.debug("Evaluate anonymous setup, this = " + this);
        // Get the current phase as an anonymous user
        // We are interested only in anonymous setup phases
        mSetupLogic.evaluateAnonymousSetup(mProblems);
        
        // This will update the mProblems map so evaluateAnonymousSetup maps to setup.html
        sLog.debug("Set secured setup status for anonymous, this = " + this);
        mSetupLogic.setSecuredSetupStatusForAnonymous(mProblems);
        
        if(sLog.isDebugEnabled()){
            sLog.debug("SetupAll checked the pre-requs and detected the following: ");
            for (SetupLogic.SetupIssue issue: mProblems.values()) {
               sLog.debug(issue.mDescription);
            }
        }

        // We are going to schedule our threads, but only if there was no previous run of this.
        if (null == mCheckSchedule) {
            sLog.info(Messages.SetupAll_CLFNI0286I_StartingToWait);
            mScheduleCount.set(0);
            // mExecutorService is dereferenced here, so it must be injected before a start
            // configuration arrives. The count is reset first so the run limit is measured from
            // this schedule.
            mCheckSchedule = mExecutorService.scheduleWithFixedDelay(this, DELAY, DELAY, TimeUnit.SECONDS);
        }
    }   

    /**
     * Need to try to upgrade the application
     */   
    private void upgradeApps(){
        // Returns without touching mProblems or the flags when no upgrader is available yet; the
        // scheduled job simply tries again on its next run.
        if(!mSetupLogic.hasApplicationUpgrader()){
            sLog.debug(mSetupLogic + " was not ready to upgrade applications yet.");
            return;
        }
        
        //Clear the local problems
        mProblems = new TreeMap<String, SetupLogic.SetupIssue>();
        sLog.debug("Upgrading applications, mSetupLogic = " + mSetupLogic);
        mSetupLogic.evaluateAndUpgradeAll(mProblems);
        if(this.mSetupLogic.isOkOrWarnings(mProblems)) {
           sAreAppsUpgraded = true;
           // skipEntryPoint is reached only after an upgrade that reported ok or warnings.
           mSetupLogic.skipEntryPoint();  
        } else {
           sLog.warning(Messages.SetupAll_CLFNI0278W_SetupError);
           if (sLog.isInfoEnabled()) {
               for (SetupLogic.SetupIssue val : mProblems.values()) {
                   // Only issues with error status are listed, and only when info logging is on;
                   // warnings stay silent.
                   if(val.mStatus == SetupLogic.SetupStatus.error){
                       sLog.info(val.mDescription);
                   }
               }
           }
        }
    }   

    @Override
    public void updated(Dictionary properties) throws ConfigurationException
    {
        //this method updates the configuration when a global notification is received. 
        //If a configuration is deleted, or just does not exist, the ConfigAdmin object will pass in a null value. 
      
        properties = ConfigUtils.mergeEnvProps(properties, "ibm.nitro.SetupAll");
       
        // A null dictionary, or any setupStatus other than start after trimming (the comparison is
        // case-sensitive), leaves setup untouched.
        if (null != properties) {
            Object status = properties.get("setupStatus");
            if(null != status && status.toString().trim().equals("start")){
                sLog.info(Messages.SetupAll_CLFNI0285I_StartingAutoSetup);
                mSetupLogic.setAutoSetup();
                // Evaluates the anonymous phases and schedules the polling job, unless the
                // database is already marked upgraded.
                this.setupPrereqs();
            }
        }
    }

    @Override
    public void run()
    {
        if(sIsFinished){
            //Do nothing if the config job was cancelled or already completed.
            return;
        }
        try {
            //The job has been scheduled and the thread is running.

            int count = mScheduleCount.incrementAndGet();

            if(sLog.isDebugEnabled()){
                sLog.debug("SetupAll is polling for setup status,  run count = " + count);
            }
           
            //Wait for datasources to be non null
            if(null != this.mNitroCoreSource   &&    null != this.mNitroCMISSource || sIsDBUpgraded){
                sIsDBUpgraded = true;
                // Completion is detected one run after a successful upgrade. Run N upgrades and
                // sets the flag; run N+1 logs completion, cancels the schedule and sets
                // sIsFinished.
                if(sAreAppsUpgraded){
                    //Both DB and apps are ready - we can cancel the schedule & set variables accordingly.
                    sLog.info(Messages.SetupAll_CLFNI0317I_SetupComplete, new String[]{String.valueOf(count)});
                    if (mCheckSchedule != null){
                        // cancel(false) lets a run already in progress finish, and the sIsFinished
                        // check at the top turns any run that still starts into a no-op.
                        mCheckSchedule.cancel(false); 
                    }
                    sIsFinished = true;
                    return;
                }
                sLog.info(Messages.SetupAll_CLFNI0283I_StartingAppUpgrade, new String[]{String.valueOf(count)});
                // attempt SetupLogic.evaluateAndUpgradeAll
                this.upgradeApps();
                // the next run cancels the schedule if the upgrade was successful
            } else {
                // Still waiting for DB to be ready, try again.
                sLog.info(Messages.SetupAll_CLFNI0284I_StartingTableUpgrade, new String[] { String.valueOf(count) });
                // While either data source is missing, every run asks SetupLogic to update the
                // tables again.
                mSetupLogic.updateTables();
            }
            // If we've run over MAX_RUNCOUNT, then something is amiss.
            if(count > MAX_RUNCOUNT) {
                if (mCheckSchedule != null){
                    mCheckSchedule.cancel(false); 
                }
                // Example: on run 51 the message reports 51*20 = 1020 seconds.
                String time = String.valueOf(count*DELAY);
                throw new ServicesPlatformException(LocalizedStringFormat.bindAsApp(Messages.SetupAll_CLFNI0280E_WaitError, time));
            }
        }
        catch(Exception e) {
            // Every failure is only logged, including the timeout exception above. Catching here
            // stops an exception from escaping run, which would make the executor suppress all
            // later runs of the fixed-delay schedule.
            sLog.error(Messages.SetupAll_CLFNI0279E_AppUpgradeError.toStringAsApp(), e);
        }
    }

    /**
     * Cancels polling when the component is deactivated. The static flags are not reset, so a
     * later instance in the same class loader inherits their state.
     */
    protected void deactivate(ComponentContext pContext)
    {
        if (mCheckSchedule != null){
            mCheckSchedule.cancel(false); 
        }
    }
   
}
