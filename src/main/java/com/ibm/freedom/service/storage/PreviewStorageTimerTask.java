package com.ibm.freedom.service.storage;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.storage.StorageFileFilter;
import com.ibm.form.nitro.service.user.impl.CleanupAdminUser;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.FileUtilities;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Timer task to periodically clean up the preview storage of every org:
 * 1) Remove preview directories that have not been modified for one week
 * 2) Purge the preview application source belonging to each removed directory
 */

public class PreviewStorageTimerTask implements Runnable {
    
    /**
     * Set through setModelFactory; dispose closes its connection after every org, so it must be
     * set before the first run.
     */
    private volatile IDataStoreFactory mDataStoreFactory;
    private volatile ScheduledExecutorService mExecutorService;
    private FreedomConfig mConfig;
    private String mAppPreviewBase;
    private volatile ScheduledFuture<?> mSchedule;
    /**
     * Period between runs in seconds; 24 * 60 * 60 = 86400, one day.
     */
    private volatile long mDelay = 24 * 60 * 60;

    private volatile IRootModel mRootModel;
    private IApplicationSourceService mAppSourceService;
    
    private static final Log sLog = LogFactory.getLog(PreviewStorageTimerTask.class);

    public void setScheduledExecutorService(ScheduledExecutorService pExecutorService) {
        mExecutorService = pExecutorService;
    }

    /**
     * 
     * @param pDelay period between two runs, in seconds
     */
    public void setDelay(long pDelay) {
        mDelay = pDelay;
    }
    
    public void setPreviewBase(String pPreviewBase) {
        mAppPreviewBase = pPreviewBase;
    }
    
    public void setFreedomConfig(FreedomConfig pConfig) {
        mConfig = pConfig;
    }

    public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
        mDataStoreFactory = pDataStoreFactory;
    }

    public void setApplicationSourceService(IApplicationSourceService pAppSourceService) {
        mAppSourceService = pAppSourceService;
    }
    
    public void setRootModel(IRootModel pRootModel) {
        mRootModel = pRootModel;
    }

    /**
     * Invoked by DSR to notify activation
     * 
     * @param pProperties parameters from configuration
     */
    public void activate(Map<String, Object> pProperties) {
        // Copies the default skip list with one extra slot so CMISContextResolver.target is not
        // written onto this object.
        int defaultLength = PropertyUtils.DEFAULT_SKIP_PROPERTIES.length;
        String[] skipProperties = Arrays.copyOf(PropertyUtils.DEFAULT_SKIP_PROPERTIES,
                defaultLength + 1);
        skipProperties[defaultLength] = "CMISContextResolver.target";
        PropertyUtils.updateProperties(this, pProperties, skipProperties, null);
        // Properties are applied first so a configured delay is in effect; the first run starts
        // 720 seconds (12 minutes) after activation.
        mSchedule = mExecutorService.scheduleAtFixedRate(this, 720,
                mDelay, TimeUnit.SECONDS);
    }

    public void deactivate() {
        if (mSchedule != null) {
            // Passing true interrupts a run that is in progress.
            mSchedule.cancel(true);
        }
    }

    
    /**
     * An exception escaping run would stop all later executions of a fixed-rate task, so each
     * org's failure is caught and logged and the loop goes on to the next org.
     */
    @Override
    public void run() {
        try {
            Iterator<IOrg> orgs = mRootModel.getOrgModel().getOrgs();
            while (orgs.hasNext()) {
                IOrg org = orgs.next();
                try {
                    perform(org);
                } catch (Throwable t) {
                    sLog.error(t.getLocalizedMessage(), t);
                }
            }
        } catch (Throwable t) {
            sLog.error(t.getLocalizedMessage(), t);
        }
    }

    /**
     * Remove the org's preview directories that have not been modified for one week
     * from the file system, and then purge the matching preview application source
     */
    private void perform(IOrg pOrg) {
        // Returns before installing a thread-local user or opening work, so dispose is not called
        // on this path.
        if (StorageFileFactory.getInstance() == null)
            return;

        // Reset to false only by a caught RuntimeException; dispose commits or rolls back on this
        // flag.
        boolean isSuccess = true;
        try{
            // Getting time in the past
            final long timeInPast = new Date().getTime() - 7 * 24 * 60 * 60 * 1000;
           
            // 1) Delete preview artifacts from file system 
            // Creating cleanup admin user
            IUser cleanupAdmin = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
            // Reuses a user already bound to this thread; otherwise a cleanup admin for this org
            // is bound for the storage calls below.
            if (cleanupAdmin == null) {
                cleanupAdmin = new CleanupAdminUser(pOrg);
                ThreadLocalStorage.setThreadLocal("NitroCurrentUser",
                        cleanupAdmin);
            }
            // If preview artifacts modified more than 1 week ago - delete it
            IStorageFile appDir = StorageFileFactory.getInstance().createStorageFile(
                    mConfig.getRepositoryRoot(), 
                    mAppPreviewBase + "/p" + pOrg.getOrgId().replace('-', '_'));
            // List all obsolete previews
            IStorageFile[] files = appDir.listStorageFiles(new StorageFileFilter() {
                // Only entries whose path ends in "_preview" and whose last change is before
                // timeInPast are kept; 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits an
                // int.
                public boolean accept(IStorageFile pPathName) {
                    if (pPathName.getPath().endsWith("_preview")) {
                        return pPathName.lastModified() < timeInPast;
                    }
                    return false;
                }
            });
            // If it's not null
            if (files != null) {
                // Iterating over files
                for (IStorageFile appPreviewDir : files) {
                    // Skips entries removed since the listing was taken.
                    if (appPreviewDir.exists()) {
                        // Remove files
                        FileUtilities.removeRecursive(appPreviewDir, true, false);
                        // Getting app UID and user UID
                        String appPreviewDirName = appPreviewDir.getName();
                        // The name is read as "<userUid>__<appName>_preview"; "u1__a_b_preview"
                        // gives userUid "u1", appName "a_b" and appUid "a-b".
                        String userUid = appPreviewDirName.substring(0,
                                appPreviewDirName.indexOf("__"));
                        String appName = appPreviewDirName.substring(appPreviewDirName.indexOf("__")
                                + 2, appPreviewDirName.indexOf("_preview"));
                        String appUid = appName.replaceAll("_", "-");
                        // Removing link between user app and removed artifacts
                        mAppSourceService.purgePreviewAppSource(pOrg.getOrgId(), appUid, userUid);
                    }
                }
            }
        }catch (RuntimeException ex) {
            // Stops the remaining directories of this org; a directory already removed keeps its
            // app source until a later run that finds it again.
            sLog.error(ex.getLocalizedMessage(), ex);
            isSuccess = false;
        }finally{
        	// Runs on every exit so the connection is closed and request thread-locals are cleared
        	// before the next org uses this thread.
        	dispose(isSuccess);
        }

    }
    
    /**
     * Dispose the resources.
     * 
     * @param pIsSuccess
     */
    private void dispose(boolean pIsSuccess) {
		mDataStoreFactory.closeConnection(pIsSuccess);
		ThreadLocalStorage.clear(ThreadLocalStorage.ON_REQUEST_COMPLETE);
    }
}
