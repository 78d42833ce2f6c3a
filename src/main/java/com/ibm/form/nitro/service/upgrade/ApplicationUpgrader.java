/*
 * Finds running applications whose recorded endpoint dependency versions differ from the versions
 * currently registered, and upgrades them by recompiling and redeploying each one from its stored
 * application.xml. One org-wide and one all-orgs method each write one job record per out-of-date
 * app to the data store, commit, and submit a single BackgroundUpgrader task that shares a
 * BackgroundUpgraderState with this class. Status checks answer first from a cached up-to-date
 * flag, then from a cached set of failed app ids, and otherwise from each app's job record while
 * the task runs. All setters must be called before use, because the fields are dereferenced
 * without null checks.
 */
package com.ibm.form.nitro.service.upgrade;

import com.ibm.form.nitro.datastore.model.IAppDependency;
import com.ibm.form.nitro.datastore.model.IAppDependencyData;
import com.ibm.form.nitro.datastore.model.IAppUpgrade;
import com.ibm.form.nitro.datastore.model.IAppUpgradeData;
import com.ibm.form.nitro.platform.AppACLCheckerImp;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.compiler.IExtendedApplicationCompilerService;
import com.ibm.form.nitro.service.dependency.ApplicationDependencyService;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerConfig;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerService;
import com.ibm.form.nitro.service.exception.AppAdminUserException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IOrgModel;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Upgrades applications whenever base application dependencies change.
 */
public class ApplicationUpgrader {

    /**
     * Result of checkApplicationStatus; uptodate is also returned for an app with no job record
     * while the background task runs.
     */
    public enum UpgradeStatus {uptodate, pending, failed};
	
    private static final Log sLog = LogFactory.getLog(ApplicationUpgrader.class);
    //this indicate that app is pending for background upgrade
    public static final String UPGRADE_STATUS_NEEDS_TO_BE_UPGRADED = "N";
	//this indicate that app is being upgraded by background upgrader
	public static final String UPGRADE_STATUS_IN_PROGRESS = "P";
	//this indicate that app failed to be upgraded by background upgrader
	public static final String UPGRADE_STATUS_FAILED = "F";
    
    /**
     * Application attribute name that stores the context root of the application.
     */
    public static final String UPGRADE_CONTEXT_ROOT = "UpgradeContextRoot";

    /**
     * The constructor assigns this, so it holds the most recently constructed instance.
     */
    public static ApplicationUpgrader sInstance; //Singleton instance
    private IRootModel mRootModel;
    private ApplicationDependencyService mApplicationDependencyService;
    private ApplicationCompilerService mCompilerService;
    private ApplicationDeployerService mDeployerService;
    private ApplicationDeployerConfig mDeployerConfig;
    private ISourceParser mParser;
    private ScheduledExecutorService mExecutorService;
    private List<IExtendedApplicationCompilerService> mExtendedCompilerService;

    /**
     * Static, so it is shared by every instance. It is non-null once startUpgrade has submitted a
     * task, and nothing in this class sets it back to null, so the running-upgrade guards keep
     * returning early even after that task is done.
     */
    private static Future<?> sBackgroundUpgrade; //only allow one background upgrade. 
    /**
     * Replaced on every startUpgrade. checkApplicationStatus calls scheduleNext on it to move a
     * requested app forward in the running task.
     */
    private BackgroundUpgraderState mUpgradeState;
    /**
     * Filled only when no task is running or the task is done. Once non-null,
     * checkApplicationStatus answers from this set alone and no longer reads job records.
     */
    private HashSet<String> mFailedApps; //list of apps that failed to be upgraded by background upgrader
	
    /**
     * Only the constructor sets this to false. Once a scan finds nothing out of date, every query
     * and upgrade method returns at once.
     */
    public boolean mAllAppsAreUpToDate;
	
    public ApplicationUpgrader() {
        sInstance = this;
        mAllAppsAreUpToDate = false;
        mExtendedCompilerService = new ArrayList<IExtendedApplicationCompilerService>();
    }

    public void setRootModel(IRootModel pRootModel){
        mRootModel = pRootModel;
    }
    
    public void setApplicationDependencyService(ApplicationDependencyService pApplicationDependencyService) {
    	mApplicationDependencyService = pApplicationDependencyService;
    }
    
    public void setCompilerService(ApplicationCompilerService pService){
    	mCompilerService = pService;
    }
    
    public void setDeployerService(ApplicationDeployerService pService){
    	mDeployerService = pService;
    }
    
    public void setDeployerConfig(ApplicationDeployerConfig pDeployerConfig){
    	mDeployerConfig = pDeployerConfig;
    }
    
    public void setParser(ISourceParser pParser){
    	mParser = pParser;
    }

    public void setScheduledExecutorService(ScheduledExecutorService pExecutorService) {
    	mExecutorService = pExecutorService;
    }

    /**
     * Extended compilers run in the order they were added. remove drops the first equal entry.
     */
    public void addExtendedApplicationCompilerService(IExtendedApplicationCompilerService pExtendedCompilerService) {
        mExtendedCompilerService.add(pExtendedCompilerService);
    }

    public void removeExtendedApplicationCompilerService(IExtendedApplicationCompilerService pExtendedCompilerService) {
        mExtendedCompilerService.remove(pExtendedCompilerService);
    }

    
    /**
     * Returns the org's out-of-date apps for the caller to handle. The result is empty when
     * everything is current, or when a background upgrade is running or has just been resumed.
     * Synchronized so two callers cannot both start a task.
     */
    public synchronized List<IApplication> getAppsThatNeedToBeUpgraded(IOrg pOrg) {
        if (mAllAppsAreUpToDate)
        	return Collections.emptyList();
        
        List<IApplication> outOfDateApps = findOutOfDateApps(pOrg);
        
        // An empty scan caches the up-to-date flag, so later calls skip the scan entirely.
        if (outOfDateApps.isEmpty()) {
            mAllAppsAreUpToDate = true;
            return Collections.emptyList();
        }

        //checks if apps are already scheduled to be upgraded
        if (checkAndStartBackgroundUpgrade(pOrg, outOfDateApps)) {
        	// A task already running, or pending job records for the current target version, means
        	// the background upgrade owns these apps.
        	return Collections.emptyList();
        }
        
    	return outOfDateApps;
    }
    
    
    /**
     * Queues every out-of-date app of one org as a job record, then starts the background task.
     * Returns without action if everything is current or a task was ever submitted.
     */
    public synchronized void upgradeAllApplications(IOrg pOrg, String pContextRoot, String pHostAndPort) {
        if (mAllAppsAreUpToDate || ApplicationUpgrader.sBackgroundUpgrade != null) //upgrade is already running
        	return;
        
        List<IApplication> outOfDateApps = findOutOfDateApps(pOrg);
        if (outOfDateApps.isEmpty()) {
            mAllAppsAreUpToDate = true;
            return;
        }
        
        // The admin id comes from the request thread's current user. This requires a user to be
        // set on the thread, since getUserId is called without a null check.
        IUser currentUser = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
        
        //delete any previous jobs...
        IAppUpgradeData appUpgradeData = RootModelImpl.sDataStoreFactory.getAppUpgradeData();
        // Clears earlier job records before the new ones are written.
        appUpgradeData.clear();
	
        //setup job
        IAppUpgrade appUpgrade = RootModelImpl.sDataStoreFactory.createAppUpgrade();
        
        appUpgrade.setAdminId(currentUser.getUserId());
        appUpgrade.setOrgId(pOrg.getOrgId());
        appUpgrade.setStatus(UPGRADE_STATUS_NEEDS_TO_BE_UPGRADED);
        appUpgrade.setTargetVersion(getTargetVersion());
        appUpgrade.setBaseURI(pHostAndPort);
        appUpgrade.setContextRoot(pContextRoot);
        
        // The same job object is reused for every app. Only the app id changes between
        // createAppUpgrade calls; org, admin, status, target version and URIs stay the same.
        for (IApplication app : outOfDateApps) {
	        //setup job	
	        appUpgrade.setAppId(app.getUid());
	        appUpgradeData.createAppUpgrade(appUpgrade);
       }
        
        // Commits the job records before the task is submitted, so they exist when the background
        // work begins.
        RootModelImpl.sDataStoreFactory.commit();

       	//background upgrade
        startUpgrade(outOfDateApps);
    }
    
    /**
     * Schedules a background upgrade of the out of date applications of all orgs.
     */
	public synchronized void upgradeAllApplicationsForAllOrg(String pContextRoot, String pHostAndPort) {
		// Like upgradeAllApplications, but it scans every org and records a per-org admin for each
		// job.
		if (mAllAppsAreUpToDate || ApplicationUpgrader.sBackgroundUpgrade != null)
			return;// upgrade is already running

		List<IApplication> outOfDateApps = null;
		List<IApplication> outOfDateAppsForAllOrg = null;

		// Go through all org(s) and find out of date app(s) for each org
		IOrgModel orgModel = mRootModel.getOrgModel();
		Iterator<IOrg> iter = orgModel.getOrgs();
		while (iter.hasNext()) {
			IOrg org = iter.next();
			String orgId = org.getOrgId();
			sLog.debug("Start checking outOfDate Apps for org(" + orgId + ")... ");
			outOfDateApps = findOutOfDateApps(org);
			if (!outOfDateApps.isEmpty()) {
				// The first non-empty org list becomes the accumulator, and later lists are
				// appended to it.
				if (outOfDateAppsForAllOrg == null)
					outOfDateAppsForAllOrg = outOfDateApps;
				else
					outOfDateAppsForAllOrg.addAll(outOfDateApps);
			}
			sLog.debug("OutOfDateApps.size()=" + outOfDateApps.size());
		}

		// The null check covers the case where no org had out-of-date apps, including when there
		// are no orgs at all.
		if (outOfDateAppsForAllOrg == null || outOfDateAppsForAllOrg.isEmpty()) {
			// none of the apps need to be upgraded
			mAllAppsAreUpToDate = true;
			return;
		}

		sLog.info("OutOfDate Apps For All Org =" + outOfDateAppsForAllOrg.size());
		// delete any previous jobs...
		IAppUpgradeData appUpgradeData = RootModelImpl.sDataStoreFactory.getAppUpgradeData();
		appUpgradeData.clear();

		// setup job
		IAppUpgrade appUpgrade = RootModelImpl.sDataStoreFactory.createAppUpgrade();

		appUpgrade.setStatus(UPGRADE_STATUS_NEEDS_TO_BE_UPGRADED);
		appUpgrade.setTargetVersion(getTargetVersion());
		appUpgrade.setBaseURI(pHostAndPort);
		appUpgrade.setContextRoot(pContextRoot);
		
		for (IApplication app : outOfDateAppsForAllOrg) {
			// get admin user of the org of each app
			String orgId=app.getOrg().getOrgId();
		    // Each job's admin is looked up per app by its org id and a fixed login id. Unlike
		    // upgradeAllApplications, this does not read the thread's current user.
		    IUser user = this.mRootModel.getUserModel().getUserByLoginId(orgId, "Mock Admin User", true);

			appUpgrade.setAdminId(user.getUserId());
			// setup job
			appUpgrade.setAppId(app.getUid());
			// Org id and admin are set per app here, because the apps in this list can belong to
			// different orgs.
			appUpgrade.setOrgId(orgId);
			appUpgradeData.createAppUpgrade(appUpgrade);
		}

		RootModelImpl.sDataStoreFactory.commit();

		// background upgrade
		startUpgrade(outOfDateAppsForAllOrg);
	}
    
    
    
    /**
     * If application is already upgraded then it returns null. 
     * If application is still being upgraded or failed to upgrade then a redirect to a status page is returned.
     */    
    public Response checkApplicationStatusWithResponsePage(String pAppId, String pOrgId, UriInfo pUriInfo, String pQueryLocale){
        // Passing null as the status to throw on has no effect here, because throwing is disabled.
        UpgradeStatus checkApplicationStatus = checkApplicationStatus(pAppId, pOrgId, false, null);
        
    	if (checkApplicationStatus != UpgradeStatus.pending && checkApplicationStatus != UpgradeStatus.failed)
    		return null; //means app is upgraded and can be accessed normally

        UriBuilder builder;
        // Pending requests go to the upgrade-pending page, and failed ones to the upgrade-failed
        // page, both resolved against the application's base URI.
        builder = pUriInfo.getBaseUriBuilder().path(checkApplicationStatus == UpgradeStatus.pending ? 
            AppACLCheckerImp.sUPGRADE_PENDING_PAGE_LOCATION.toString() : AppACLCheckerImp.sUPGRADE_FAILED_PAGE_LOCATION.toString());

        // The caller's locale is passed to the status page as the nl query parameter.
        if (null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
        // The full request URI is passed as originatingUrl, so the status page can send the user
        // back. The response is a temporary redirect.
        return Response.temporaryRedirect(builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[])null)).build();
    }
    
    public UpgradeStatus checkApplicationStatus(String pAppId, String pOrgId, boolean pThrowIfOutOfdate) {
    	return checkApplicationStatus(pAppId, pOrgId, pThrowIfOutOfdate, null);
    }

    /**
     * Decides the status of one app in this order: the cached up-to-date flag, then the cached
     * failed set, then a fresh scan when no task is active, and otherwise the app's job record.
     * When pThrowIfOutOfdate is true, it throws for a failed or pending result if pStatusToThrowOn
     * is null or matches that result.
     */
    public UpgradeStatus checkApplicationStatus(String pAppId, String pOrgId, boolean pThrowIfOutOfdate, UpgradeStatus pStatusToThrowOn) {
			if (mAllAppsAreUpToDate)
				//if all applications are already upgraded then nothing to do
				return UpgradeStatus.uptodate;
			
			// For example, when the set holds only "a1", a query for "a2" returns uptodate, and a
			// query for "a1" returns failed or throws.
			if (mFailedApps != null) {
				//upgrade failed for some apps
				if (!mFailedApps.contains(pAppId))
					return UpgradeStatus.uptodate;
				
				if (pThrowIfOutOfdate && (pStatusToThrowOn == null || pStatusToThrowOn == UpgradeStatus.failed))
					throw new UseUserException(Messages.ApplicationUpgrader_NON_CLF_ApplicationFailedToUpgrade);//App Upgrade failed
				
				return UpgradeStatus.failed;
			}
			
			// With no task running, any app still out of date is treated as failed, since no
			// background work will change it.
			if (sBackgroundUpgrade == null || sBackgroundUpgrade.isDone()) {
				//check with database to determine upgrade status
				IOrg org = mRootModel.getOrgModel().getOrgById(pOrgId, false);
				List<IApplication> failedApps = findOutOfDateApps(org);
				if (failedApps.size() == 0) {
					//no failed app, so nothing to be upgradeed
					mAllAppsAreUpToDate = true;
					return UpgradeStatus.uptodate;
				} 
				else {
					//save list of failed applications
					HashSet<String> tempFailed = new HashSet<String>();
					for (IApplication app : failedApps)
						tempFailed.add(app.getUid());
					// The set is assigned before the recursive call, so that call takes the
					// failed-set branch above and recurses at most once.
					mFailedApps = tempFailed;
					//check status again....
					return checkApplicationStatus(pAppId, pOrgId, pThrowIfOutOfdate, pStatusToThrowOn);
				}
			} else {
				//App upgrader is currently running..
				
				//retrieve upgrade job for this application....
				IAppUpgradeData appUpgradeData = RootModelImpl.sDataStoreFactory.getAppUpgradeData();
				// No record means the app is reported up to date. Status F means failed. Otherwise
				// the app is pending, and if its status is still N it is first moved forward in
				// the running task through scheduleNext.
				IAppUpgrade appUpgrade = appUpgradeData.getAppUpgradeWithUR(pAppId, pOrgId);
				//make sure that issuing app is not deleted...
				if (appUpgrade == null) {
					//means user app is deleted....
					return UpgradeStatus.uptodate;
				}
				else if (UPGRADE_STATUS_FAILED.equals(appUpgrade.getStatus())) {
					//means user app failed to be upgraded....
					if (pThrowIfOutOfdate && (pStatusToThrowOn == null || pStatusToThrowOn == UpgradeStatus.failed))
						throw new UseUserException(Messages.ApplicationUpgrader_NON_CLF_ApplicationFailedToUpgrade);
					else
						return UpgradeStatus.failed;
				}
				
				//means that results cache is not updated yet....
				if (mUpgradeState == null)
					throw new UseUserException(Messages.ApplicationUpgrader_NON_CLF_ApplicationFailedToUpgrade);
	
				//okay schedule upgrade for this application
				if (UPGRADE_STATUS_NEEDS_TO_BE_UPGRADED.equals(appUpgrade.getStatus())) 
					mUpgradeState.scheduleNext(pAppId);
				
				// When this point is reached, the app has a job record that is neither failed nor
				// missing, so it is reported as in progress.
				if (pThrowIfOutOfdate && (pStatusToThrowOn == null || pStatusToThrowOn == UpgradeStatus.pending))
					throw new UseUserException(Messages.ApplicationUpgrader_NON_CLF_ApplicationUpgradeInProgress);
				return UpgradeStatus.pending;
				
			}
    }
	
    /**
     * Returns true if a task was already submitted. Also returns true, after starting a new task,
     * when the data store still has an upgradable job for this org at the current target version.
     */
    private boolean checkAndStartBackgroundUpgrade(IOrg pOrg, List<IApplication> pOutOfDateApps) {
        if (sBackgroundUpgrade != null) {
	        return true; //upgrade already started so nothing to do here...
	    }

        String targetVersion = getTargetVersion();
        IAppUpgradeData appUpgradeData = RootModelImpl.sDataStoreFactory.getAppUpgradeData();
        // The lookup is keyed by the target version, so job records written for other dependency
        // versions do not restart the upgrade.
        IAppUpgrade appUpgrade = appUpgradeData.findUpgradableApp(pOrg.getOrgId(), targetVersion);
        
        if (appUpgrade != null) {
	        startUpgrade(pOutOfDateApps);
	        return true; // already upgrading
	    }
        
        return false;
    }
    
    /**
     * Replaces the shared state and the static future. The executor must have been set, or submit
     * fails.
     */
    private void startUpgrade(List<IApplication> pAppsToBeUpgraded) {
    	mUpgradeState = new BackgroundUpgraderState(pAppsToBeUpgraded);
        Runnable backgroundUpgrade = new BackgroundUpgrader(mUpgradeState, mRootModel, this);
        ApplicationUpgrader.sBackgroundUpgrade = mExecutorService.submit(backgroundUpgrade);
    }
    
    /**
     * Joins the registered dependency versions, ordered by endpoint name, with "::". For example,
     * {b=2, a=1} sorts to a, b and gives "1::2". An empty map gives "".
     */
    private String getTargetVersion() {
        Map<String, String> registeredAppDependencies = mApplicationDependencyService.getDependencies();
        TreeMap<String, String> orderedMap = new TreeMap<String, String>(registeredAppDependencies);
        StringBuilder result = new StringBuilder();
        for (String version : orderedMap.values()) {
            if (result.length() > 0) result.append("::");
            result.append(version);
        }
        return result.toString();
    }
    
    /**
     * An app is out of date when its stored endpoint-to-version map is not equal to the registered
     * map as a whole. A missing endpoint, an extra endpoint or a different version each count as
     * out of date.
     */
    private List<IApplication> findOutOfDateApps(IOrg pOrg){
        List<IApplication> outOfDateApps = new ArrayList<IApplication>();
        
        Map<String, String> registeredAppDependencies = mApplicationDependencyService.getDependencies();
        
        for (Iterator<IApplication<?>> allRunningApps = mRootModel.getApplicationModel().listAllRunningApplications(pOrg); allRunningApps.hasNext();) {
        	IApplication app = allRunningApps.next();
        	
            IAppDependencyData appDepData = RootModelImpl.sDataStoreFactory.getAppDependencyData();
            // Dependencies are read per app, keyed by the app's own org id and uid.
            Iterator<IAppDependency> appDependencies = appDepData.getAppDependencysById(app.getOrg().getOrgId(), app.getUid());
                        
            Map<String, String> appDependenciesMap = new HashMap<String, String>();

            while (appDependencies.hasNext()) {
                IAppDependency appDep = appDependencies.next();
                // If an endpoint appears twice, the later record's version replaces the earlier
                // one before the comparison.
                appDependenciesMap.put(appDep.getEndpoint(), appDep.getEndpointVersion());
            }
            
			EqualsBuilder builder = new EqualsBuilder();
            builder.append(registeredAppDependencies, appDependenciesMap);
            // Appending two maps makes EqualsBuilder compare them with Map.equals, which matches
            // keys and values regardless of order.
            if (!builder.isEquals()) 
            	outOfDateApps.add(app);
        }
        return outOfDateApps;
    }
    
    /**
     * Upgrades a single out of date application.
     */
    public void upgradeOutOfDateApp(IApplication pApp, String pContextRoot, URI pBaseURI) {
        // Runs every step synchronously in the caller's thread and reports any compile or deploy
        // failure as an AppAdminUserException.
        if (sLog.isDebugEnabled())
            sLog.debug(Messages.ApplicationUpgrader_CLFNI0093I_ApplicationUpgrading, new String[] {pApp.getName(), pApp.getUid()});
        
        URI appBaseURI = UriBuilder.fromUri(pBaseURI).segment("secure").segment(pApp.getOrg().getOrgValue()).segment("app").path("/").build((Object[])null);

        //need to get application directly form model
        IApplication realApp = mRootModel.getApplicationModel().getApplicationById(pApp.getOrg(), pApp.getUid());
        // The app passed in is used only for its org and uid. Everything after this point works on
        // the model's own record.
        if (realApp == null)
            throw new ServicesPlatformException(Messages.ApplicationUpgrader_CLFNI0264E_MissingApplicationRecord);
        
        //get application.xml from application container
        IStorageFile deployedAppDir =  mDeployerConfig.getApplicationBase(realApp);
        IStorageFile appXMLFile = StorageFileFactory.getInstance().createStorageFile(deployedAppDir, "application.xml");
        
        // The deployed application.xml is preferred. The compiler output directory is the
        // fallback.
        if (!appXMLFile.exists()){
            //could be because application was never deployed
            IStorageFile compiledAppDir = mCompilerService.getCompilerConfig().getAppDestDir(realApp);
            appXMLFile = StorageFileFactory.getInstance().createStorageFile(compiledAppDir, "application.xml");
        }

        // If neither copy exists, the path is reset to the deployed location so the error names
        // that file.
        if (!appXMLFile.exists()){
            //could be because application cannot be found
            appXMLFile = StorageFileFactory.getInstance().createStorageFile(deployedAppDir, "application.xml");//append file name back
            throw new ServicesPlatformException(Messages.ApplicationUpgrader_CLFNI0322E_MissingApplicationFile, new String[]{appXMLFile.getPath()});
        }
        
        InputStream inStream = null;
        String appContent;
        ApplicationSource applicationSource;
        try {
        	// At debug level, the file is read once just to print it to standard output. The
        	// stream is closed and nulled so the finally block does not close it twice.
        	if (sLog.isDebugEnabled()) {
				try {
					//this is just to display content of application.xml file...
					inStream = StorageFileFactory.getInstance().createStorageFileInputStream(appXMLFile);
					System.out.println(IOUtils.toString(inStream, "UTF-8"));
					inStream.close();
					inStream = null;
				} 
				catch (IOException ex) {throw new ServicesPlatformException(ex);}
			}

            inStream = StorageFileFactory.getInstance().createStorageFileInputStream(appXMLFile);
        	// Parsing and then serializing yields appContent, the normalized XML string that every
        	// compiler receives and that is parsed again before deploy.
        	applicationSource = mParser.parse(inStream, ApplicationSource.class, null);
            StringWriter writer = new StringWriter();
            mParser.serialize(applicationSource, writer);
    		appContent = writer.toString();
        } catch (FileNotFoundException fnfe) {
            throw new ServicesPlatformException(fnfe);
        } 
        finally {
	        // Close errors are swallowed here, so they cannot hide a parse failure.
	        if(inStream != null){
	            try { inStream.close();} 
	            catch(IOException ioe){/*Ignore*/}
	        }
        }
        
        boolean compileSuccessful = true;
        try {        
            IDeploySettings depSettings = realApp.getDeploySettings();
            // The parsed source is kept in thread-local storage until the request completes,
            // alongside the recompile.
            ThreadLocalStorage.setThreadLocal("applicationSource", applicationSource, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
            // The main compiler always runs first, and its result seeds the overall success flag.
            compileSuccessful = mCompilerService.recompileApplication(realApp, appContent, pContextRoot, pBaseURI, appBaseURI, depSettings.isStarted());

            List<String> compilerServiceList = depSettings.getCompilerServiceNameList();
            // An extended compiler runs only if its name is in the app's deploy-settings list. The
            // non-short-circuit &= means every listed compiler still runs after an earlier one
            // fails.
            for ( IExtendedApplicationCompilerService compilerService : mExtendedCompilerService) {
                if (compilerServiceList.contains(compilerService.getCompilerServiceName())) {
                    compileSuccessful &= compilerService.recompileApplication(realApp, appContent, pContextRoot, pBaseURI, appBaseURI, depSettings.isStarted());
                }
            }

            // A failed compile throws here so the catch below reports it in the same way as a
            // deploy error.
            if (!compileSuccessful){
                throw new ServicesPlatformException();
            }
            
            // The normalized string is parsed again into a fresh source object for deployment.
            ApplicationSource appSource = mParser.parse(appContent, ApplicationSource.class, null);
            mDeployerService.deployToLatest(realApp, appSource, depSettings, false, true);
        }
        catch (Exception ex) {
            // Design users' display names are joined with ", ", for example "A, B", and reported
            // with the app label and the cause's message.
            Collection<IUser> designUsers = realApp.getDesignUsers();
            StringBuilder sb = new StringBuilder();
            boolean doneFirst = false;
            for (IUser user : designUsers) {
            	if (!doneFirst) doneFirst = true; else sb.append(", ");
            	sb.append(user.getDisplayName());
            }
            throw new AppAdminUserException(Messages.ApplicationUpgrader_CLFNI0092E_Unable_To_Upgrade, new Object[]{realApp.getLabel(), sb.toString(), ex.getMessage()}, ex);
        }
    }
}
