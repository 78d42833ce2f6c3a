/*
 * Upgrades applications drawn from a shared BackgroundUpgraderState until getNext returns null,
 * recording each outcome in the upgrade data store. getNext is synchronized, so several upgraders
 * can draw from one state. For each app it claims the upgrade record by writing status P, sets
 * thread-local user, admin-mode, context-root and app-id values, calls ApplicationUpgrader, then
 * deletes the record. A failure rolls back the data store, marks the record F with the exception
 * text, and the loop moves on.
 */
package com.ibm.form.nitro.service.upgrade;

import com.ibm.form.nitro.datastore.model.IAppUpgrade;
import com.ibm.form.nitro.datastore.model.IAppUpgradeData;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.core.UriBuilder;

import java.net.URI;

public class BackgroundUpgrader implements Runnable {
	
	private static final Log sLog = LogFactory.getLog(BackgroundUpgrader.class);
	
	/**
	 * Progress is logged each time the ordered-list offset reaches the next multiple of this step;
	 * with 120 apps, messages appear at offsets 50 and 100.
	 */
	private static final int LOG_INTERVAL = 50;
	private BackgroundUpgraderState mState;
	private IRootModel mRootModel;
	private ApplicationUpgrader mUpgrader;
	
	public BackgroundUpgrader(BackgroundUpgraderState pState, IRootModel pRootModel, ApplicationUpgrader pUpgrader) {
		mState = pState;
		mRootModel = pRootModel;
		mUpgrader = pUpgrader;
	}
	
	@Override
	public void run() {
		IAppUpgradeData appUpgradeData = null;
		IAppUpgrade upgrade;
		// Snapshot of the ordered-list size, used in log messages; apps queued through
		// scheduleNext do not add to it.
		int numberOfAppsToUpgrade = mState.getCount();
		int nextLogEntry = LOG_INTERVAL;
		
		int runningCount = RootModelImpl.sDataStoreFactory.getRunningAppData().countRunningApps();
		sLog.info(Messages.BackgroundUpgrader_CLFNI0272I_NumberOfRunningApps,
				new String[]{String.valueOf(runningCount)});
		sLog.info(Messages.BackgroundUpgrader_CLFNI0273I_NumberOfRequiredUpgrades,
				new String[]{String.valueOf(numberOfAppsToUpgrade)});
		
		for (IApplication app = mState.getNext(); app != null; app = mState.getNext()) {
			sLog.debug("Begin of backGroundUpgrader for app: "+ app.getUid());
			int offset = mState.getOffset();
			if (offset >= nextLogEntry) {
				nextLogEntry += LOG_INTERVAL;
				sLog.info(Messages.BackgroundUpgrader_CLFNI0262I_UpgradeStatus,
						new String[]{Integer.toString(offset), Integer.toString(numberOfAppsToUpgrade)});
			}
			// Reset for each app so the catch block cannot mark the previous app's record failed
			// when the lookup itself throws.
			upgrade = null;
			try {
				appUpgradeData = RootModelImpl.sDataStoreFactory.getAppUpgradeData();

				// A scheduled app also stays in the ordered list, so it can come up twice; on the
				// second pass its record is either gone or no longer in status N, and the app is
				// skipped.
				upgrade = appUpgradeData.getAppUpgradeWithUR(app.getUid(), app.getOrg().getOrgId());

				// check if this app has been upgraded
				if (upgrade == null) {
					sLog.debug("This app has already been upgraded, just move on");
					continue;
				} 

				//check if this app needs to be upgraded
				if (!"N".equals(upgrade.getStatus())) {
					// check if some other service started upgrading this app
					sLog.debug("Somebody else has started upgrading this app already, just move on");
					continue;
				}

				// change status to pending
				upgrade.setStatus("P");
				// Writing P claims the record; a zero row count is treated as the record having
				// been removed by another worker, so the app is skipped.
				int count = appUpgradeData.updateStatus(upgrade);
				if (count == 0) {
					// check if this entry disappeared
					sLog.debug("This entry disappeared on us. Looks like someone else upgraded this application.");
					continue;
				}

				// set up the contexts
				IUser adminUser = mRootModel.getUserModel().getUserByUserId(app.getOrg().getOrgId(), upgrade.getAdminId());
				// All four thread-local values are registered under ON_REQUEST_COMPLETE, so one
				// clear call on either the success or the failure path removes them before the
				// next app.
				ThreadLocalStorage.setThreadLocal("NitroCurrentUser", adminUser, null,
						new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});
				ThreadLocalStorage.setThreadLocal("NitroMockAdminMode", Boolean.TRUE, null,
						new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});

				// construct base uri for creating relative links
				String uriAndRoot = upgrade.getBaseURI()+upgrade.getContextRoot();
				// The null array cast supplies no template values; the URI is built from the
				// concatenated base URI and context root.
				URI baseURI = UriBuilder.fromUri(uriAndRoot).build((Object[])null);
				ThreadLocalStorage.setThreadLocal("UpgradeContextRoot", uriAndRoot, null,
						new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});
				
				//Add Application id to thread local storage
				ThreadLocalStorage.setThreadLocal("applicationUpgradeId", app.getUid(), null,
						new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});
				
				sLog.debug("Start upgrade OutOfDate App: "+ app.getUid());

				// upgrade
				mUpgrader.upgradeOutOfDateApp(app, upgrade.getContextRoot(), baseURI);
				
				//Delete the application upgrade data
				appUpgradeData.deleteAppUpgrade(app.getUid(), app.getOrg().getOrgId());
				
				sLog.debug("End of upgrade OutOfDate App: "+ app.getUid());
				ThreadLocalStorage.clear(ThreadLocalStorage.ON_REQUEST_COMPLETE);
			} catch (Throwable ex) {
				sLog.error(Messages.BackgroundUpgrader_CLFNI0260E_AppUpgradeFailed,
						new String[]{app.getName()}, ex);
				try {
					// rollback failed upgrade
					RootModelImpl.sDataStoreFactory.rollback();

					// set status of upgrade to failed
					if (upgrade != null) {
						upgrade.setStatus("F");
						sLog.info("Fail to upgrade app: "+ app.getUid());
						upgrade.setUpgradeException(ex.toString());
						appUpgradeData.updateStatus(upgrade);
					}
				} catch (Throwable ex2) {
					sLog.error(Messages.BackgroundUpgrader_CLFNI0261E_DBStatusUpgradeFailed,
							new String[]{app.getName()}, ex2);
				} finally {
					ThreadLocalStorage.clear(ThreadLocalStorage.ON_REQUEST_COMPLETE);
					sLog.debug("End of backGroundUpgrader for app:" + app.getUid());
				}
				// Keep on upgrading
			}
		}
		// The closing message uses the store's count of F records rather than a counter kept by
		// this loop.
		int count = RootModelImpl.sDataStoreFactory.getAppUpgradeData().countByStatus("F");
		if (count == 0) {
			sLog.info(Messages.BackgroundUpgrader_CLFNI0263I_FinishedUpgrading);
		} else {
			sLog.info(Messages.BackgroundUpgrader_CLFNI0271I_FinishedUpgradingWithErrors, 
					new String[] {String.valueOf(count)});
		}
	}
}
