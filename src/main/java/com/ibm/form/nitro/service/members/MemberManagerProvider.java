/*
 * Finds the IMemberManager to use, lazily, and caches it. A manager set directly or found earlier
 * is returned at once. Otherwise the type comes from configuration, or, if that gives none, from
 * the server container type. The OSGi registry is then searched for a member manager service whose
 * service.pid matches that type. The config and environment setters must run before the first
 * lookup, and activate must run first or no registry search happens. If a lookup finds no service,
 * it throws, and the next call tries again.
 */
package com.ibm.form.nitro.service.members;

import com.ibm.form.nitro.service.common.IServerEnvironment;
import com.ibm.form.nitro.service.common.MemberManagerType;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.model.members.IMemberManagerProvider;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.Collection;
import java.util.Iterator;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class MemberManagerProvider implements IMemberManagerProvider {

	/**
	 * Logged under the interface's class, not this class.
	 */
	private static final Log sLog = LogFactory.getLog(IMemberManagerProvider.class);
	
	private IMemberManager mMemberManager;

	private NitroConfig mNitroConfig;
	private IServerEnvironment mServerEnvironment;
	
	/**
	 * Null until activate runs; while it is null the registry is not searched and the lookup
	 * fails.
	 */
	ComponentContext sComponentContext;
	/**
	 * Replaced on every lookup; only used inside getMemberManager.
	 */
	private Collection<ServiceReference<IMemberManager>> registeredMemberManagers;

	
	public void activate(ComponentContext pCtx) {
		sComponentContext = pCtx;
	}
	
	public void setMemberManager(IMemberManager pMemberManager) {
		this.mMemberManager = pMemberManager;
	}
	
	@Override
	public IMemberManager getMemberManager() {

		// Once set or found, the manager is returned without reading the configuration again.
		if (mMemberManager != null) {
			return mMemberManager;
		}
		
		// A null result is treated as "not configured" and falls back to the container type.
		MemberManagerType memberManagerType = MemberManagerType.valueFrom(mNitroConfig.getMemberManagerType());
		
		if (null == memberManagerType) {
			// No member manager configured, use the default for the server container type.
			switch (mServerEnvironment.getServerContainerType()) {
				case "WAS":
					memberManagerType = MemberManagerType.WAS_VMM;
					break;
				case "WASLiberty":
					memberManagerType = MemberManagerType.LIBERTY_USER_REGISTRY;
					break;
				case "Eclipse":
					memberManagerType = MemberManagerType.DEV_SIMPLE;
					break;
			}
		}
		/**
		 * Iterate the member manager services and find the service registered with the pid for the member manager type...
		 */
		if (null == memberManagerType) { 
			// Both the log entry and the exception carry the raw configured value.
			sLog.error(Messages.MemberManagerProvider_MemberManagerType_Invalid,
					new String[] { mNitroConfig.getMemberManagerType() });
			throw new ServicesPlatformException(Messages.MemberManagerProvider_MemberManagerType_Invalid, 
					new String[] { mNitroConfig.getMemberManagerType() });
		}
		
		if (sComponentContext != null) {
			try {
			// A null filter asks for every registered IMemberManager service.
			registeredMemberManagers =
			    sComponentContext.getBundleContext().getServiceReferences(IMemberManager.class, null);
			} catch (InvalidSyntaxException ise) {
				 // ignore filter string arg is null
				sLog.finest("Ignoring InvalidSyntaxException " + ise.getClass().getName() + ": " + ise.getLocalizedMessage());
			}
			
			for (Iterator<ServiceReference<IMemberManager>> memberManagerIter = registeredMemberManagers.iterator(); memberManagerIter.hasNext(); ) {
				ServiceReference<IMemberManager> memberManager = memberManagerIter.next();
				// Each registered manager must carry a service.pid property.
				String pid = memberManager.getProperty("service.pid").toString();
				// The first service whose pid matches wins, and it is cached for later calls.
				if (memberManagerType != null && pid.equals(getMemberPidForType(memberManagerType))) {
					// The service is obtained through the bundle that registered it.
					mMemberManager = memberManager.getBundle().getBundleContext().getService(memberManager);
					break;
				}
			}
		}
		
		// Also reached when no context is set or no registered pid matches.
		if (mMemberManager == null) {
			sLog.error("Member Manager Provider may not be fully activated yet.");
			throw new ServicesPlatformException(Messages.MemberManagerProvider_MemberManager_Invalid);
		}
		
		return mMemberManager;
	}

	/**
	 * Maps each type to its service pid; MS_AZURE_AD is reached only through configuration, since
	 * no container default picks it.
	 */
	private String getMemberPidForType(MemberManagerType pMemberManagerType) {
		String pid = null;
		if (pMemberManagerType != null) {
			switch (pMemberManagerType) {

				case DEV_SIMPLE:
					pid = "ibm.SimpleMemberManager";
					break;
				case MS_AZURE_AD:
					pid = "hcl.leap.GraphApiMemberManager";
					break;
				case WAS_VMM:
					pid = "ibm.was.MemberManager";
					break;
				case LIBERTY_USER_REGISTRY:
					pid = "ibm.nitro.liberty.MemberManager";
					break;
			}
		}
		return pid;
	}
	
	public void setNitroConfig(NitroConfig pNitroConfig) {
		this.mNitroConfig = pNitroConfig;
	}
	
	public void setServerEnvironment(IServerEnvironment pServerEnvironment) {
		this.mServerEnvironment = pServerEnvironment;
	}
}
