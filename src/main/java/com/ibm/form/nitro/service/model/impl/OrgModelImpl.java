/*
 * Resolves organizations from the datastore and wraps each row in an OrgImpl bound to the root
 * model. Lookups by external id, id or value read through the per-request transaction cache. When
 * the caller allows it, a missing org is created through createOrg, followed by an anonymous guest
 * user for that org. Listing and the findOrgByUnique methods query the org data store directly and
 * skip the cache. setContainer and setModelFactory must both be called before any lookup, because
 * getRootModel and getModelFactory throw while their field is still null.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IOrgModel;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrgModelImpl
implements IOrgModel
{
	/**
	 * Root model that owns this model; it is set by the root model's setOrgModel and is needed for
	 * the transaction cache, the user model and each OrgImpl.
	 */
	private IRootModel mContainer;
	private IDataStoreFactory mDataStoreFactory;

	@Override
	public IRootModel getContainer()
	{
		return mContainer;
	}

	@Override
	public void setContainer(IRootModel pContainer)
	{
		mContainer = pContainer;
	}

	public void activate(Map<String, Object> pParameters)
	{
	}

	@Override
	public IOrg getOrgByExtId(String pExtId, boolean pCreateIfMissing)
	{
		// The cast requires the container to be a RootModelImpl, since the transaction cache is
		// reached through that class.
		com.ibm.form.nitro.datastore.model.IOrg dbOrg = ((RootModelImpl) getRootModel()).getTransactionCache().getOrgByExtId(pExtId);

		if (dbOrg == null)
		{
			if (!pCreateIfMissing)
			{
				return null;
			}

			// An org missing by external id is created with a fresh UUID as its id and no org
			// value.
			dbOrg = createOrg(UuidUtilities.getUuid(), null, pExtId);
			
			//Create anonymous user which is used for permissions
			getRootModel().getUserModel().getUserByLoginId(dbOrg.getOrgId(), "Anonymous Guest User", true);
		}

		return new OrgImpl(dbOrg, getRootModel());
	}

	@Override
	public IOrg getOrgById(String pOrgId, boolean pCreateIfMissing)
	{
		// Null or empty ids return null before the cache is consulted, even when pCreateIfMissing
		// is true.
		if (pOrgId == null || "".equals(pOrgId))
			return null;

		com.ibm.form.nitro.datastore.model.IOrg dbOrg = ((RootModelImpl) getRootModel()).getTransactionCache().getOrgById(pOrgId);

		if (dbOrg == null)
		{
			if (!pCreateIfMissing)
			{
				return null;
			}
			
			String orgValue = null;
			
			// Id "1" (compared ignoring case) gets the org value "org", which pairs with
			// getOrgByValue mapping value "org" back to id "1"; any other id is created with a
			// null value.
			if("1".equalsIgnoreCase(pOrgId))
			{
				orgValue = "org";
			}
			
			dbOrg = createOrg(pOrgId, orgValue, null);
			
			//Create anonymous user which is used for permissions
			getRootModel().getUserModel().getUserByLoginId(dbOrg.getOrgId(), "Anonymous Guest User", true);
		}

		return new OrgImpl(dbOrg, getRootModel());
	}
	
	public IOrg getOrgByValue(String pOrgValue, boolean pCreateIfMissing)
	{
		if (pOrgValue == null || "".equals(pOrgValue))
			return null;

		com.ibm.form.nitro.datastore.model.IOrg dbOrg = ((RootModelImpl) getRootModel()).getTransactionCache().getOrgByValue(pOrgValue);

		if (dbOrg == null)
		{
			if (!pCreateIfMissing)
			{
				return null;
			}
			
			String orgId = null;
			
			// This is the inverse of the mapping in getOrgById: "org", "ORG" or "Org" give id "1",
			// and any other value gets a new UUID.
			if("org".equalsIgnoreCase(pOrgValue))
			{
				orgId = "1";
			}
			else
			{
				orgId = UuidUtilities.getUuid();
			}
			
			dbOrg = createOrg(orgId, pOrgValue, null);
			
			//Create anonymous user which is used for permissions
			getRootModel().getUserModel().getUserByLoginId(dbOrg.getOrgId(), "Anonymous Guest User", true);
		}

		return new OrgImpl(dbOrg, getRootModel());
	}

	private com.ibm.form.nitro.datastore.model.IOrg createOrg(String orgId, String orgValue, String orgExtId)
	{
		// Only id "1" may be created; any other id raises the not-supported error before anything
		// is written.
		if(! "1".equals(orgId))
		{
			throw new ServicesPlatformException(Messages.OrgUtils_CLFNI0323E_CreatingOrgsNotSupported);
		}
		
		com.ibm.form.nitro.datastore.model.IOrg dbOrg = getModelFactory().createOrg();
		
		dbOrg.setExtId(orgExtId);
		dbOrg.setOrgValue(orgValue);
		dbOrg.setOrgId(orgId);

		try
		{
			getModelFactory().getOrgData().createOrg(dbOrg);
		}
		catch (RuntimeException ex)
		{
			// Only a RuntimeException wrapping an SQLException with the unique-constraint state is
			// absorbed; anything else, including an exception with no cause, is rethrown
			// unchanged.
			Throwable cause = ex.getCause();

			if (cause == null)
			{
				throw ex;
			}

			if (!(cause instanceof SQLException))
			{
				throw ex;
			}

			String sqlState = ((SQLException) cause).getSQLState();

			/*
			 * check to see if this was a unique constraint violation; if so, then the org is already defined and we can continue
			 */
			if ("23505".equals(sqlState) /* DERBY/DB2: Violation of unique constraint */)
			{
				// On a duplicate, the existing row is re-read by external id and returned in place
				// of the one that failed to insert.
				dbOrg = getModelFactory().getOrgData().getOrgByExtId(orgExtId);

				if (dbOrg == null)
				{
					throw new IllegalStateException(); // not sure this will happen, maybe the admin is deleting rows from database while this call was executing
				}
			}
			else
			{
				throw ex;
			}
		}
		
		return dbOrg;

	}

	@Override
	public Iterator<IOrg> getOrgs()
	{

		// Reads every org from the data store rather than the transaction cache and copies them
		// into a list, so the returned iterator yields OrgImpl wrappers.
		Iterator<com.ibm.form.nitro.datastore.model.IOrg> dbOrgs = getModelFactory().getOrgData().getOrgs();

		List<IOrg> orgs = new ArrayList<IOrg>();

		while (dbOrgs.hasNext())
		{
			com.ibm.form.nitro.datastore.model.IOrg dbOrg = dbOrgs.next();
			orgs.add(new OrgImpl(dbOrg, getRootModel()));
		}

		return orgs.iterator();
	}

	private IOrg filterUniqueOrg(Iterator<com.ibm.form.nitro.datastore.model.IOrg> orgs)
	{
		// Yields an org only when the iterator holds exactly one row; zero rows or two or more
		// rows both give null, so a login id found in two orgs gives the caller null.
		if (orgs.hasNext())
		{
			com.ibm.form.nitro.datastore.model.IOrg dbOrg = orgs.next();

			if (!orgs.hasNext())
				return new OrgImpl(dbOrg, getRootModel());
		}

		return null;
	}

	public IOrg findOrgByUniqueUserLoginId(String userLoginId)
	{
		Iterator<com.ibm.form.nitro.datastore.model.IOrg> orgs = getModelFactory().getOrgData().findOrgsByUserLoginId(userLoginId);

		return filterUniqueOrg(orgs);
	}

	public IOrg findOrgByUniqueGroupExtId(String groupExtId)
	{
		Iterator<com.ibm.form.nitro.datastore.model.IOrg> orgs = getModelFactory().getOrgData().findOrgsByGroupExtId(groupExtId);

		return filterUniqueOrg(orgs);
	}

	public IOrg findOrgByUniqueAppUid(String appUid)
	{
		Iterator<com.ibm.form.nitro.datastore.model.IOrg> orgs = getModelFactory().getOrgData().findOrgsByAppUid(appUid);

		return filterUniqueOrg(orgs);
	}

	private IRootModel getRootModel()
	{

		if (mContainer == null)
		{
			throw new ServicesPlatformException(Messages.SetupAll_CLFNI0281E_RootModelNotSet);
		}

		return mContainer;
	}

	public void setModelFactory(IDataStoreFactory pDataStoreFactory)
	{
		mDataStoreFactory = pDataStoreFactory;
	}

	private IDataStoreFactory getModelFactory()
	{

		if (mDataStoreFactory == null)
		{
			throw new ServicesPlatformException(Messages.SetupAll_CLFNI0282E_ModelFactoryNotSet);
		}

		return mDataStoreFactory;
	}

}
