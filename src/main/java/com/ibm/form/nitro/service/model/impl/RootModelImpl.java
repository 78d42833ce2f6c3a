/*
 * Wires the service models, source parser and data access factories together and makes them
 * reachable from model objects. Each setter stores one dependency, and the user, org and
 * application setters hand this instance back through setContainer so those models can reach the
 * others. Several dependencies sit in static fields that RoleImpl and other classes read directly,
 * so the last value set is seen by every instance. activate registers a create-on-demand callback
 * with ThreadLocalStorage for per-request values: the transaction cache, the client time zone, the
 * database type and the run mode.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IApplicationModel;
import com.ibm.form.nitro.service.model.IOrgModel;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUserModel;
import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.model.members.IMemberManagerProvider;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.platform.service.framework.util.CreateOnDemandCallback;
import com.ibm.form.platform.service.framework.util.ElementInfo;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

public class RootModelImpl
implements IRootModel
{
	private static final String sTRANSACTION_CACHE = "TransactionCache";
	/**
	 * Passed to addGlobalCreateOnDemand in activate together with the callback that builds a value
	 * for each of these keys.
	 */
	private final static String[] sCREATE_ON_DEMAND_KEYS = { sTRANSACTION_CACHE, "ClientTimezoneID", "DatabaseType", "nitroRunMode" };

	/**
	 * Static and public because RoleImpl reads it directly, so it must be set through
	 * setModelFactory before any role is used.
	 */
	public static IDataStoreFactory sDataStoreFactory;
	protected static ApplicationHistoryService sApplicationHistoryService;
	private IUserModel mUserModel;
	/**
	 * Static, unlike the user and application models, so setOrgModel on any instance replaces the
	 * org model for all of them.
	 */
	public static IOrgModel sOrgModel;
	private IApplicationModel mApplicationModel;
	private ISourceParser mSourceParser;
	private IMemberManagerProvider mMemberManagerProvider;

	/**
	 * Read by the DatabaseType branch of the callback in activate, so it must be set before that
	 * key is first requested.
	 */
	private IFreedomConnectionFactory sConnectionFactory;
	public static NitroConfig sConfig;
	public static MimeTypeRegistry sMimeTypeRegistry;

	@Override
	public IMemberManager getMemberManager()
	{
		// The member manager is fetched from the provider on every call rather than stored; the
		// call fails if setMemberManagerProvider was never called.
		return mMemberManagerProvider.getMemberManager();
	}

	public void setMemberManagerProvider(IMemberManagerProvider pMemberManagerProvider)
	{
		mMemberManagerProvider = pMemberManagerProvider;
	}


	@Override
	public IUserModel getUserModel()
	{
		return mUserModel;
	}

	public void setUserModel(IUserModel pUserModel)
	{
		mUserModel = pUserModel;
		// The back-link lets the user model reach the root model; a null argument makes this line
		// throw.
		mUserModel.setContainer(this);
	}

	@Override
	public IOrgModel getOrgModel()
	{
		return sOrgModel;
	}

	public void setOrgModel(IOrgModel pOrgModel)
	{
		sOrgModel = pOrgModel;
		sOrgModel.setContainer(this);
	}

	@Override
	public ISourceParser getSourceParser()
	{
		return mSourceParser;
	}

	public void setSourceParser(ISourceParser pSourceParser)
	{
		mSourceParser = pSourceParser;
	}

	@Override
	public IApplicationModel getApplicationModel()
	{
		return mApplicationModel;
	}

	public void setApplicationModel(IApplicationModel pApplicationModel)
	{
		mApplicationModel = pApplicationModel;
		mApplicationModel.setContainer(this);
	}

	public void setModelFactory(IDataStoreFactory pDataStoreFactory)
	{
		sDataStoreFactory = pDataStoreFactory;
	}

	public void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory)
	{
		sConnectionFactory = pConnectionFactory;
	}

	public void setApplicationHistoryService(ApplicationHistoryService pHistoryService)
	{
		sApplicationHistoryService = pHistoryService;
	}

	/**
	 * Returns a TransactionCache that is related to the current http request
	 */
	public TransactionCache getTransactionCache()
	{
		// Looks up the same key that activate registers for on-demand creation, and the callback
		// there marks the cache for cleanup when the request completes.
		return ThreadLocalStorage.getThreadLocal(sTRANSACTION_CACHE, TransactionCache.class);
	}


	public void setNitroConfig(NitroConfig pConfig)
	{
		sConfig = pConfig;
	}

	public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry)
	{
		sMimeTypeRegistry = pMimeTypeRegistry;
	}


	public void activate()
	{
		CreateOnDemandCallback callback = new CreateOnDemandCallback()
		{
			public ElementInfo<?> create(String pKey, Object pData)
			{
				if (pKey.equals(sTRANSACTION_CACHE))
				{
					ElementInfo<TransactionCache> info = new ElementInfo<TransactionCache>();
					info.object = new TransactionCache();
					// Cleanup on request completion means each request gets its own cache instead
					// of one left over from an earlier request.
					info.whenToCleanup = new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE };

					return info;
				}
				else if (pKey.equals("ClientTimezoneID"))
				{
					ElementInfo<String> info = new ElementInfo<String>();

					// Any missing piece makes the callback return null instead of a value: no
					// UriInfo, no query parameters, or a blank tzID. A request with ?tzID=UTC
					// stores "UTC".
					UriInfo uriInfo = ThreadLocalStorage.getThreadLocal("JAXRSUriInfo", UriInfo.class);
					if (uriInfo == null)
					{
						return null;
					}

					MultivaluedMap<String,String> parameters = uriInfo.getQueryParameters();
					if (parameters == null)
					{
						return null;
					}

					String tzID = parameters.getFirst("tzID");
					if (StringUtils.isBlank(tzID))
					{
						return null;
					}

					// Add the time zone id to the thread local storage
					info.object = tzID;
					info.whenToCleanup = new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE };

					return info;
				}
				else if (pKey.equals("nitroRunMode"))
				{
					ElementInfo<String> info = new ElementInfo<String>();

					// Same lookup as the time zone branch, but reading the runMode query
					// parameter.
					UriInfo uriInfo = ThreadLocalStorage.getThreadLocal("JAXRSUriInfo", UriInfo.class);
					if (uriInfo == null)
					{
						return null;
					}

					MultivaluedMap<String,String> parameters = uriInfo.getQueryParameters();
					if (parameters == null)
					{
						return null;
					}

					String runMode = parameters.getFirst("runMode");
					if (StringUtils.isBlank(runMode))
					{
						return null;
					}

					// Add the run mode to the thread local storage
					info.object = runMode;
					info.whenToCleanup = new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE };

					return info;
				}
				else if (pKey.equals("DatabaseType"))
				{
					ElementInfo<String> info = new ElementInfo<String>();

					// Unlike the two query-based branches, this one has no null check of its own:
					// it stores whatever getDbType returns.
					String dbType = sConnectionFactory.getDbType();
					
					// Add the dbType to the thread local storage
					info.object = dbType;
					info.whenToCleanup = new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE };

					return info;
				}

				// Keys not handled above give null.
				return null;
			}
		};

		// The callback is registered globally with a null data argument; until activate runs, no
		// callback exists for these keys.
		ThreadLocalStorage.addGlobalCreateOnDemand(callback, sCREATE_ON_DEMAND_KEYS, null);
	}

}
