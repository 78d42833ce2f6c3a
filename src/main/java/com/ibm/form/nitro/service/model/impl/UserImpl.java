/*
 * Wraps one stored user record as a service-model user: getters read the record, and each setter
 * changes it and writes it back straight away through the user data store. Application queries are
 * scoped by the effective org from getOrg and by the user id. getOrg gives the target org under
 * SmartCloud multi-tenancy and the user's own org otherwise. The queries return lazy transform
 * iterators or lists of RunningApplicationImpl or DataEntryApplicationImpl wrappers. Tag-filtered
 * searches first fill a temporary tag table on the thread's connection, then register connection
 * cleanup that drains any rows the caller did not read. Role checks read a bit mask set in the
 * constructor or by setRoleBitSet, and the super-admin bit widens several queries to every
 * application in the org.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IApplicationData;
import com.ibm.form.nitro.datastore.model.IApplicationSearchData;
import com.ibm.form.nitro.datastore.model.IApplicationTagData;
import com.ibm.form.nitro.datastore.model.IApplicationWithServices;
import com.ibm.form.nitro.datastore.model.IGroup;
import com.ibm.form.nitro.datastore.model.IGroupData;
import com.ibm.form.nitro.datastore.model.IRoleData;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.datastore.model.ITag;
import com.ibm.form.nitro.datastore.model.ITagData;
import com.ibm.form.nitro.datastore.model.IUserGroupData;
import com.ibm.form.nitro.service.ApplicationHistory;
import com.ibm.form.nitro.service.common.IResultIterator;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.ITargetOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.util.iterators.NitroIteratorUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.OutOfScopeListener;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.iterators.TransformIterator;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class UserImpl implements IUser
{
	/**
	 * Backing datastore record. Every getter reads it, and every setter changes one field and then
	 * passes the whole record to updateUser, so setting three fields costs three updates.
	 */
	private com.ibm.form.nitro.datastore.model.IUser mDbUser;
	/**
	 * Root model handed to every wrapper this class creates and used to resolve orgs.
	 * getUsableApplication casts it to RootModelImpl, so it must be one when that method is
	 * called.
	 */
	private IRootModel mContainer;

	/**
	 * Role mask read by isUserInRole: 0x01 use apps, 0x02 admin, 0x04 edit apps, 0x08 super admin.
	 * It stays null under Domino when the record has no bits, and role checks then throw until
	 * setRoleBitSet is called.
	 */
	private Integer mRoleBitSet = null;

	/**
	 * Under Domino the role bits come from the stored record, and a null there leaves mRoleBitSet
	 * null. Every other configuration gets the fixed value set below.
	 */
	public UserImpl(com.ibm.form.nitro.datastore.model.IUser pDbUser, IRootModel pContainer)
	{
		mDbUser = pDbUser;
		mContainer = pContainer;

		if (RootModelImpl.sConfig.isDomino())
		{
			Integer roleBitSet = pDbUser.getRoleBitSet();

			if (roleBitSet != null)
			{
				mRoleBitSet = roleBitSet;
			}
		}
		else
		{
			// outside Domino, users get the use-apps role only.
			mRoleBitSet = 0x01;
		}

	}

	/**
	 * @return the container that the current object belongs to.
	 */
	public IRootModel getContainer()
	{
		return mContainer;
	}

	public String getDisplayName()
	{
		return mDbUser.getDisplayName();
	}

	public String getEmail()
	{
		return mDbUser.getEmail();
	}

	public Timestamp getLastUpdate()
	{
		return mDbUser.getLastUpdate();
	}

	public String getLoginId()
	{
		return mDbUser.getLoginId();
	}

	@Override
	public IEnhancedOrg getOrg()
	{
		// A picked target org replaces the user's own org only when multi-tenancy is on and the
		// target org is also an IEnhancedOrg. A target org of any other type falls through to the
		// self org.
		if (isOverriddenByTargetOrg())
		{
			ITargetOrg targetOrg = getTargetOrg();

			if (targetOrg != null && targetOrg instanceof IEnhancedOrg)
			{
				return (IEnhancedOrg) targetOrg;
			}
		}

		return getSelfOrg();
	}

	private boolean isOverriddenByTargetOrg()
	{
		// The && means pickTargetOrg is not consulted at all when SmartCloud multi-tenancy is off.
		return OrgUtils.isMultiTenancyForSmartCloud() && getTargetOrg() != null;
	}

	public ITargetOrg getTargetOrg()
	{
		return OrgUtils.pickTargetOrg();
	}

	public IEnhancedOrg getSelfOrg()
	{
		// Resolves the org from the stored org id alone and ignores any target org. equals and
		// hashCode use this so that a user's identity does not change with the thread's target
		// org.
		return mContainer.getUserModel().getOrg(mDbUser.getOrgId());
	}

	public String getSTContactId()
	{
		return mDbUser.getSTContactId();
	}

	public String getUserId()
	{
		return mDbUser.getUserId();
	}

	public String getExternalId()
	{
		return mDbUser.getExternalId();
	}

	@Override
	public boolean isArchived()
	{
		return mDbUser.isArchived();		
	}

	public boolean isVisitor(String pOrgId)
	{
		Boolean visitor = RootModelImpl.sDataStoreFactory.getVisitorData().isVisitor(getUserId(), pOrgId);
		// The visitor lookup may return null, which counts as not a visitor.
		return (visitor != null && visitor);
	}

	public void createVisitor(String pOrgId)
	{
		// The existence check keeps a repeated call from inserting a second visitor row. The third
		// argument is the user's effective org from getOrg, not pOrgId.
		if (!isVisitor(pOrgId))
		{
			RootModelImpl.sDataStoreFactory.getVisitorData().createVisitor(pOrgId, getUserId(), getOrg().getOrgId());
		}
	}

	public void deleteVisitor(String pOrgId)
	{
		// No delete is issued when no visitor row exists, so the call is then a no-op.
		if (isVisitor(pOrgId))
		{
			RootModelImpl.sDataStoreFactory.getVisitorData().deleteVisitorByUserIdAndOrgId(getUserId(), pOrgId);
		}
	}

	public void setArchived(boolean pArchived)
	{
		mDbUser.setArchived(pArchived);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setDisplayName(String pDisplayName)
	{
		mDbUser.setDisplayName(pDisplayName);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setEmail(String pEmail)
	{
		mDbUser.setEmail(pEmail);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setLastUpdate(Timestamp pLastUpdate)
	{
		mDbUser.setLastUpdate(pLastUpdate);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setLoginId(String pLoginId)
	{
		mDbUser.setLoginId(pLoginId);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setExternalId(String pExternalId)
	{
		mDbUser.setExternalId(pExternalId);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setOrg(IOrg pOrg)
	{
		// Only the org id is stored; getSelfOrg resolves the org object afresh on each call.
		mDbUser.setOrgId(pOrg.getOrgId());
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setSTContactId(String pSTContactId)
	{
		mDbUser.setSTContactId(pSTContactId);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	public void setUserId(String pUserId)
	{
		mDbUser.setUserId(pUserId);
		RootModelImpl.sDataStoreFactory.getUserData().updateUser(mDbUser);
	}

	/**
	 * Lowercases the tags and removes duplicates that differ only by case, for example
	 * ["Sales","sales","HR"] gives {"sales","hr"} in no fixed order. An empty list is returned as
	 * the same instance. A null list or a null tag throws NullPointerException.
	 */
	private Collection<String> reduceTags(List<String> pTags)
	{
		if (pTags.isEmpty())
		{
			return pTags;
		}

		HashSet<String> s = new HashSet<String>(pTags.size());

		for (String tag : pTags)
		{
			s.add(tag.toLowerCase());
		}

		return s;
	}

	/**
	 * Maps the sort key to the column code passed to the search queries: "name" gives 1, "updated"
	 * 2 and "status" 3. Any other value, including null, gives 0, because each comparison calls
	 * equals on the constant.
	 */
	private int getAppSortOrder(String pSortBy)
	{
		int pSortOrder = 0;
		if ("name".equals(pSortBy))
		{
			pSortOrder = 1;
		}
		else if ("updated".equals(pSortBy))
		{
			pSortOrder = 2;
		}
		else if ("status".equals(pSortBy))
		{
			pSortOrder = 3;
		}
		return pSortOrder;
	}

	/**
	 * Builds a LIKE pattern for a contains match, for example "Form" gives "%form%". A null filter
	 * stays null.
	 */
	private String getLikeFilter(String pFilter)
	{
		String filter = null;
		if (pFilter != null)
		{
			filter = "%" + pFilter.toLowerCase() + "%";
		}
		return filter;
	}

	/**
	 * The page number and size are not read here; paging is done by the result handler the caller
	 * built from them. Results are always sorted by name ascending.
	 */
	private Iterator<IApplication> getPublishedApplicationsByResultHandler(int pPageNumber, int pPageSize,
			Object pResultHandler)
	{
		IApplicationSearchData data = RootModelImpl.sDataStoreFactory.getApplicationSearchData();
		Object resultHandler = pResultHandler;
		Iterator<IRunningApp> result = data.getPublishedApplicationsSortNameASC(getOrg().getOrgId(), getUserId(),
				resultHandler);

		// TransformIterator wraps each row only when it is read, so rows the caller never reaches
		// are never wrapped.
		return new TransformIterator(result, new Transformer()
		{
			public Object transform(Object pObj)
			{
				return new RunningApplicationImpl((IRunningApp) pObj, mContainer);
			}
		});
	}

	/**
	 * Makes sure a USERTAGVALUES table exists for the current database type, then inserts the
	 * reduced tags into it. It does nothing when pdqData is null. Type 5 relies on "if not
	 * exists". The other types use a thread-local flag to avoid declaring the table twice on the
	 * same thread, and type 3 never declares it.
	 */
	private void handleTagValuesQuery(Data pdqData, int dbType, Collection<String> reducedTags)
	{
		if (pdqData == null)
			return;
		if (dbType == 5)
		{
			pdqData.update("create temp table if not exists usertagvalues(tag varchar(256))");
		}
		else
		{
			Boolean tableExistObj = ThreadLocalStorage.getThreadLocal("USERTAGVALUES_TABLE_EXIST",
					Boolean.class);
			// Example: on the first call on a thread the flag is null, so the table is declared
			// and the cleanup is registered. A later call finds the flag true and skips both
			// steps.
			boolean doCreate = dbType != 3 && (tableExistObj == null || !tableExistObj);
			if (doCreate)
			{
				pdqData.update("declare global temporary table USERTAGVALUES(TAG varchar(256)) NOT LOGGED");
				// When the connection goes out of scope, this resets the flag to false and drops
				// SESSION.USERTAGVALUES, so the next search on the thread declares the table
				// again. A failed drop is rethrown as ServicesPlatformException.
				RootModelImpl.sDataStoreFactory.chainConnectionCleanup(new OutOfScopeListener<Connection>()
				{
					public void outOfScope(Connection pObject, int reason)
					{
						ThreadLocalStorage.setThreadLocal("USERTAGVALUES_TABLE_EXIST", false);
						try
						{
							PreparedStatement p = pObject.prepareStatement("drop table SESSION.USERTAGVALUES");
							p.executeUpdate();
							p.close();
						}
						catch (SQLException ex)
						{
							throw new ServicesPlatformException(ex);
						}
					}
				});
			}
			// The flag is set after the create step, so later calls on this thread treat the table
			// as present.
			ThreadLocalStorage.setThreadLocal("USERTAGVALUES_TABLE_EXIST", true);
		}
		// With no tags, no insert runs.
		if (!reducedTags.isEmpty())
		{
			String sql;

			// The insert target depends on the database type: type 3 uses the FREEDOM schema, type
			// 5 the unqualified temp table, and every other type the SESSION qualifier under which
			// declared global temporary tables are addressed.
			switch (dbType)
			{
			case 3:
				sql = "insert into FREEDOM.USERTAGVALUES (TAG) VALUES (?)";
				break;
			case 5:
				sql = "insert into usertagvalues (tag) values (?)";
				break;
			default:
				sql = "insert into SESSION.USERTAGVALUES (TAG) VALUES (?)";
				break;
			}
			
			// updateMany runs the same insert once for each tag from the iterator.
			pdqData.updateMany(sql, reducedTags.iterator());
		}
	}

	private Iterator<IApplication> getUsableApplicationsByResultHandler(String pSortBy, String pSortOrder,
			List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize, Object pResultHandler)
	{
		IApplicationSearchData data = RootModelImpl.sDataStoreFactory.getApplicationSearchData();
		Object resultHandler = pResultHandler;
		Data localData = RootModelImpl.sDataStoreFactory.getData();
		int dbType = RootModelImpl.sDataStoreFactory.getDbType();
		Iterator<IRunningApp> result = null;
		Collection<String> reducedTags = reduceTags(pTags);
		// Under Bluemix the tag table step is skipped, but the reduced tags are still passed to
		// the query below.
		if(!RootModelImpl.sConfig.isBluemix())
			handleTagValuesQuery(localData, dbType, reducedTags);

		int sortColumn = getAppSortOrder(pSortBy);
		String nameFilter = getLikeFilter(pNameFilter);
		// The sort order is compared case-sensitively and must not be null. Only "asc" sorts
		// ascending; "ASC" or any other value sorts descending.
		if (pSortOrder.equals("asc"))
		{
			result = data.getUseableApplicationsASC(getOrg().getOrgId(), getUserId(), sortColumn, nameFilter,
					reducedTags, resultHandler);
		}
		else
		{
			result = data.getUseableApplicationsDESC(getOrg().getOrgId(), getUserId(), sortColumn, nameFilter,
					reducedTags, resultHandler);
		}
		final Iterator<IRunningApp> resultToClean = result;
		// When the connection goes out of scope, this drains whatever rows the caller left unread
		// from the datastore iterator.
		RootModelImpl.sDataStoreFactory.chainConnectionCleanup(new OutOfScopeListener<Connection>()
		{
			public void outOfScope(Connection pObject, int reason)
			{
				while (resultToClean.hasNext())
				{
					resultToClean.next();
				}
			}
		});
		return new TransformIterator(result, new Transformer()
		{
			public Object transform(Object pObj)
			{
				return new RunningApplicationImpl((IRunningApp) pObj, mContainer);
			}
		});
	}

	public Iterator<IApplication> getPublishedApplications(int pPageNumber, int pPageSize)
	{
		// The page handler built from the page number and size decides which rows come back.
		Object resultHandler = RootModelImpl.sDataStoreFactory.createUsableApplicationPageResultSetHandler(pPageNumber,
				pPageSize);
		return getPublishedApplicationsByResultHandler(pPageNumber, pPageSize, resultHandler);
	}

	public Iterator<IApplication> getPublishedApplicationsWithOneMoreItem(int pPageNumber, int pPageSize)
	{
		// Same as getPublishedApplications, except that it uses the handler variant with the
		// next-result-set check.
		Object resultHandler = RootModelImpl.sDataStoreFactory.createUsableApplicationPageResultSetHandlerWithNextResultSetCheck(
				pPageNumber, pPageSize);
		return getPublishedApplicationsByResultHandler(pPageNumber, pPageSize, resultHandler);
	}

	public Iterator<IApplication> getUsableApplications(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize)
	{
		Object resultHandler = RootModelImpl.sDataStoreFactory.createUsableApplicationPageResultSetHandler(pPageNumber,
				pPageSize);
		return getUsableApplicationsByResultHandler(pSortBy, pSortOrder, pTags, pNameFilter, pPageNumber, pPageSize,
				resultHandler);
	}

	public IRunningApplication getUsableApplication(String pAppId)
	{
		// Stored application IDs are at most 36 characters, so a longer ID cannot match one.
		if (pAppId.length() > 36)
		{
			return null;
		}

		// The lookup goes through the transaction cache, keyed by effective org, application id
		// and user id. A miss returns null instead of throwing.
		IRunningApp application = ((RootModelImpl) mContainer).getTransactionCache().getUsableApplicationById(
				getOrg().getOrgId(), pAppId, getUserId());
		if (application == null)
		{
			return null;
		}

		return new RunningApplicationImpl(application, mContainer);
	}

	public Iterator<IApplication> getUsableApplicationsWithOneMoreItem(String pSortBy, String pSortOrder,
			List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize)
	{
		Object resultHandler = RootModelImpl.sDataStoreFactory.createUsableApplicationPageResultSetHandlerWithNextResultSetCheck(
				pPageNumber, pPageSize);
		return getUsableApplicationsByResultHandler(pSortBy, pSortOrder, pTags, pNameFilter, pPageNumber, pPageSize,
				resultHandler);
	}

	public Iterator<IApplication> getEditableApplications(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize)
	{
		Object resultHandler = RootModelImpl.sDataStoreFactory.createApplicationPageResultSetHandler(pPageNumber,
				pPageSize);
		// Passing a null group id lets the super-admin branch of the helper apply.
		return getEditableApplicationsByResultHandler(pSortBy, pSortOrder, pTags, pNameFilter, null, pPageNumber,
				pPageSize, resultHandler);
	}

	public Iterator<IDataEntryApplication> getApplicationWithExposedServices(String pAppId)
	{
		IApplicationData appData = RootModelImpl.sDataStoreFactory.getApplicationData();
		// This query uses the record's own org id, not the effective org from getOrg, so a target
		// org override does not change its scope.
		Iterator<IApplicationWithServices> resultIterator = appData.getApplicationWithExposedServices(
				mDbUser.getOrgId(), mDbUser.getUserId(), pAppId);
		Transformer transformer = new Transformer()
		{
			public Object transform(Object pObj)
			{
				IApplicationWithServices app = (IApplicationWithServices) pObj;
				return new DataEntryApplicationImpl(app, mContainer);
			}
		};
		// The wrapper is chosen by the runtime type of the datastore result; both wrappers apply
		// the same transformer.
		if (resultIterator instanceof IResultIterator)
		{
			return NitroIteratorUtils.transformingIterator(resultIterator, transformer);
		}
		else
		{
			return new TransformIterator(resultIterator, transformer);
		}
	}

	public Iterator<IDataEntryApplication> getApplicationsWithExposedServices()
	{
		IApplicationData appData = RootModelImpl.sDataStoreFactory.getApplicationData();
		Iterator<IApplicationWithServices> resultIterator;
		// Super admins get every application with exposed services in the record's org; other
		// users get only those the datastore ties to their user id.
		if (isUserInRole(ValidRoles.SUPER_ADMIN_ROLE))
		{
			resultIterator = appData.getApplicationsWithExposedServices(mDbUser.getOrgId());
		}
		else
		{
			resultIterator = appData.getApplicationsWithExposedServices(mDbUser.getOrgId(), mDbUser.getUserId());
		}

		Transformer transformer = new Transformer()
		{
			public Object transform(Object pObj)
			{
				IApplicationWithServices app = (IApplicationWithServices) pObj;
				return new DataEntryApplicationImpl(app, mContainer);
			}
		};
		if (resultIterator instanceof IResultIterator)
		{
			return NitroIteratorUtils.transformingIterator(resultIterator, transformer);
		}
		else
		{
			return new TransformIterator(resultIterator, transformer);
		}
	}

	public Iterator<IApplication> getEditableApplicationsWithOneMoreItem(String pSortBy, String pSortOrder,
			List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize)
	{
		Object resultHandler = RootModelImpl.sDataStoreFactory.createApplicationPageResultSetHandlerWithNextResultSetCheck(
				pPageNumber, pPageSize);

		return getEditableApplicationsByResultHandler(pSortBy, pSortOrder, pTags, pNameFilter, null, pPageNumber,
				pPageSize, resultHandler);
	}

	/**
	 * Chooses the query in three ways. When a group id is given, the user's applications in that
	 * group are returned, even for a super admin. Without a group id, a super admin gets all
	 * applications in the org and other users get their own. The sort order follows the same
	 * case-sensitive "asc" rule as the usable search.
	 */
	private Iterator<IApplication> getEditableApplicationsByResultHandler(String pSortBy, String pSortOrder,
			List<String> pTags, String pNameFilter, String pGroupId, int pPageNumber, int pPageSize,
			Object pResultHandler)
	{
		IApplicationSearchData data = RootModelImpl.sDataStoreFactory.getApplicationSearchData();
		Data localData = RootModelImpl.sDataStoreFactory.getData();
		int dbType = RootModelImpl.sDataStoreFactory.getDbType();
		Iterator<IApp> result = null;
		Collection<String> reducedTags = reduceTags(pTags);
		if(!RootModelImpl.sConfig.isBluemix())
			handleTagValuesQuery(localData, dbType, reducedTags);

		int sortColumn = getAppSortOrder(pSortBy);
		String nameFilter = getLikeFilter(pNameFilter);
		if (pSortOrder.equals("asc"))
		{
			if (pGroupId != null)
			{
				result = data.getMyApplicationsASC(getOrg().getOrgId(), getUserId(), pGroupId, sortColumn, nameFilter,
						reducedTags, pResultHandler);
			}
			else if (isUserInRole(ValidRoles.SUPER_ADMIN_ROLE))
			{
				result = data.getAllApplicationsASC(getOrg().getOrgId(), sortColumn, nameFilter, reducedTags,
						pResultHandler);
			}
			else
			{
				result = data.getMyApplicationsASC(getOrg().getOrgId(), getUserId(), sortColumn, nameFilter,
						reducedTags, pResultHandler);
			}
		}
		else
		{
			if (pGroupId != null)
			{
				result = data.getMyApplicationsDESC(getOrg().getOrgId(), getUserId(), pGroupId, sortColumn,
						nameFilter, reducedTags, pResultHandler);
			}
			else if (isUserInRole(ValidRoles.SUPER_ADMIN_ROLE))
			{
				result = data.getAllApplicationsDESC(getOrg().getOrgId(), sortColumn, nameFilter, reducedTags,
						pResultHandler);
			}
			else
			{
				result = data.getMyApplicationsDESC(getOrg().getOrgId(), getUserId(), sortColumn, nameFilter,
						reducedTags, pResultHandler);
			}
		}
		final Iterator<IApp> resultToClean = result;
		// Drains unread rows when the connection goes out of scope, as in the usable search.
		RootModelImpl.sDataStoreFactory.chainConnectionCleanup(new OutOfScopeListener<Connection>()
		{
			public void outOfScope(Connection pObject, int reason)
			{
				while (resultToClean.hasNext())
				{
					resultToClean.next();
				}
			}
		});
		// Editable results are wrapped as DataEntryApplicationImpl, not RunningApplicationImpl.
		return new TransformIterator(result, new Transformer()
		{
			public Object transform(Object pObj)
			{
				return new DataEntryApplicationImpl((IApp) pObj, mContainer);
			}
		});
	}

	public IApplication createApplication(String pApplicationId)
	{
		IApplicationData appData = RootModelImpl.sDataStoreFactory.getApplicationData();
		// An id that already exists makes the call throw UseUserException before anything is
		// inserted.
		int appCount = appData.countApplicationsByIdWithURElevated(pApplicationId);
		if (appCount > 0)
		{
			throw new UseUserException(Messages.UserImpl_CLFNI0304E_ConcurrentCreateApplication);
		}

		// The new row is a placeholder: fixed title "application", single-space status, label,
		// description and content, the effective org, and this user as owner.
		IApp newApp = RootModelImpl.sDataStoreFactory.createApplication();

		newApp.setOrgId(getOrg().getOrgId());
		newApp.setUuid(pApplicationId);
		newApp.setTitle("application");
		newApp.setCreated(new Timestamp(new Date().getTime()));
		newApp.setUpdated(new Timestamp(new Date().getTime()));
		newApp.setStatus(" ");

		// Example: when the clock reads 12345 ms the name is "DEFAULT_NAME_12345". The uppercase
		// name is the same string, since uppercasing leaves it unchanged.
		String tempName = "DEFAULT_NAME_" + new Date().getTime();
		newApp.setName(tempName);
		newApp.setUppercaseName(tempName);

		newApp.setLabel(" ");
		newApp.setDescription(" ");
		newApp.setContent(" ");
		newApp.setOwnerId(getUserId());

		RootModelImpl.sDataStoreFactory.getApplicationData().createApplication(newApp);

		return new DataEntryApplicationImpl(newApp, mContainer);
	}

	public void deleteApplication(String pApplicationId)
	{
		// Only an application this user can edit can be deleted (a super admin can delete any in
		// the org); otherwise the call answers with HTTP 404.
		IApplication existingApp = getEditableApplication(pApplicationId);
		if (existingApp == null)
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		IApplicationTagData appTagData = null;
		ITagData tagData = null;
		List<ITag> tagList = null;

		if (RootModelImpl.sConfig.getApplicationTagsSupported())
		{
			appTagData = RootModelImpl.sDataStoreFactory.getApplicationTagData();
			tagData = RootModelImpl.sDataStoreFactory.getTagData();
			// The application's tags are collected into a list before the application and its tag
			// links are deleted, so their usage counts can be adjusted afterwards.
			tagList = IteratorUtils.toList(tagData.getTagsByApplicationForUpdate(getOrg().getOrgId(), pApplicationId));
		}

		IApplicationData appData = RootModelImpl.sDataStoreFactory.getApplicationData();
		appData.deleteApplication(getOrg().getOrgId(), pApplicationId);

		// The same flag guards this block, because appTagData, tagData and tagList are set only in
		// the first block.
		if (RootModelImpl.sConfig.getApplicationTagsSupported())
		{
			appTagData.deleteApplicationTagByAppID(pApplicationId);

			for (ITag tag : tagList)
			{
				// Each tag loses one use. For example, a count of 1 drops to 0 and the tag is
				// deleted, while a count of 3 is stored as 2.
				int usageCount = tag.getUsageCount();
				--usageCount;
				if (usageCount <= 0)
				{
					tagData.deleteTag(tag.getTagId());
				}
				else
				{
					tagData.updateUsageCount(getOrg().getOrgId(), tag.getTagId(), usageCount);
				}
			}
		}
		// Clean up local storage entries of this app.
		RootModelImpl.sDataStoreFactory.getLocalStorage().deleteByAppId(getOrg().getOrgId(), pApplicationId);
		
		// Cleanup roles.
		RootModelImpl.sDataStoreFactory.getRoleData().deleteRoleByApplicationId(getOrg().getOrgId(), pApplicationId);
		
		//Log Application delete history
		ApplicationHistory ah = new ApplicationHistory();
		// The history entry records who deleted which application. A failed history insert is
		// rethrown as ServicesPlatformException after the deletes above have already run.
		ah.setAuthor(getLoginId());
		ah.setAuthorDisplayName(getDisplayName());
		ah.setCode("CLFNI0992I");
		ah.setType("DELETE");
		ah.setAppId(pApplicationId);		
		try
		{
			RootModelImpl.sApplicationHistoryService.add(ah);
		}
		catch (SQLException ex)
		{
			throw new ServicesPlatformException(ex);
		}
	}

	public boolean isGuestUser()
	{
		// A user counts as a guest only by exact match of this login id; a null login id gives
		// false.
		return "Anonymous Guest User".equals(getLoginId());
	}

	public IApplication getEditableApplication(String pAppId)
	{
		IApp application = null;

		// Super admins get any application in the effective org by id; other users get it only
		// when the datastore reports it editable by them. Both paths return null on a miss.
		if (isUserInRole(ValidRoles.SUPER_ADMIN_ROLE))
		{
			application = RootModelImpl.sDataStoreFactory.getApplicationData()
					.getApplicationById(getOrg().getOrgId(), pAppId);
		}
		else
		{
			application = RootModelImpl.sDataStoreFactory.getApplicationData()
					.getEditableApplicationById(getOrg().getOrgId(), pAppId, getUserId());
		}

		if (application == null)
		{
			return null;
		}

		return new DataEntryApplicationImpl(application, mContainer);
	}

	public boolean isOwnerOfApplication(String pAppId)
	{
		// Super admins get true without a lookup. For other users the result is the datastore's
		// editability answer for this user, with null treated as false.
		if (isUserInRole(ValidRoles.SUPER_ADMIN_ROLE))
		{
			return true;
		}

		Boolean isEditable = RootModelImpl.sDataStoreFactory.getApplicationData().isApplicationEditable(
				getOrg().getOrgId(), pAppId, getUserId());
		return (isEditable == null) ? false : isEditable;
	}

	@Override
	public boolean equals(Object pObj)
	{
		if (pObj == this)
			return true;

		if (!(pObj instanceof IUser))
			return false;

		IUser	rhs = (IUser) pObj;

		// Two users are equal when their own org ids and user ids match, whatever target org is
		// active. Any IUser implementation can be compared. Each call resolves both orgs through
		// the user model.
		return new EqualsBuilder().	
				append(getSelfOrg().getOrgId(), rhs.getSelfOrg().getOrgId()).
				append(getUserId(), rhs.getUserId()).
				isEquals();
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal users give equal hash codes.
		return new HashCodeBuilder(59, 13).
				append(getSelfOrg().getOrgId()).
				append(getUserId()).
				toHashCode();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getDelayedApplication(String pAppId, Class<T> pAppClass)
	{
		// Class objects are compared exactly, so only IDataEntryApplication and IApplication are
		// accepted, and any other class throws NotImplementedException. No lookup happens here;
		// the delayed object keeps this user, the current effective org id and the application id.
		if (pAppClass.equals(IDataEntryApplication.class))
		{
			return (T)new DelayedDataEntryApplication(this, getOrg().getOrgId(), pAppId);
		}
		else if (pAppClass.equals(IApplication.class))
		{
			return (T)new DelayedApplication(this, getOrg().getOrgId(), pAppId);
		}
		else
		{
			throw new NotImplementedException();
		}
	}

	@Override
	public boolean isUserInRole(ValidRoles pRole)
	{
		// if MockAdmin mode is set and the current user is the Mock Admin User then
		// let them do whatever they want.
		Boolean isBackgroundUpgradeMode =
				ThreadLocalStorage.getThreadLocal("NitroMockAdminMode", Boolean.class);
		// This check comes before the null check on the role bits, so the mock admin is granted
		// every role even when no bits are set.
		if (isBackgroundUpgradeMode != null &&
				isBackgroundUpgradeMode &&
				mDbUser.getLoginId().equals("Mock Admin User"))
			return true;

		if (mRoleBitSet == null)
		{
			throw new IllegalStateException("Role bits not set. Cannot determine role of user " + getLoginId() + ":" +
					getDisplayName());
		}

		// Example: bits 0x05 grant use apps and edit apps but not admin or super admin. The
		// non-Domino default 0x01 grants use apps only.
		switch (pRole)
		{
		case USE_APPS_ROLE :
			return ((mRoleBitSet & 0x01) == 0x01);

		case ADMIN_ROLE :
			return ((mRoleBitSet & 0x02) == 0x02);

		case EDIT_APPS_ROLE :
			return ((mRoleBitSet & 0x04) == 0x04);

		case SUPER_ADMIN_ROLE :
			return ((mRoleBitSet & 0x08) == 0x08);

		default :
			return false;
		}
	}

	/**
	 * Changes the in-memory mask only; the stored record is not updated.
	 */
	public void setRoleBitSet(int pRoleBitSet)
	{
		mRoleBitSet = pRoleBitSet;
	}

	/**
	 * The sort key and order are compared ignoring case. "name" or "NAME" sorts by name and any
	 * other key by last update; "asc" in any case sorts ascending and anything else descending. A
	 * null key or order throws NullPointerException. Results are scoped by group id and user id.
	 */
	private Iterator<IApplication> getDeployedApplicationsByResultHandler(String pSortBy, String pOrder, String groupId,
			Object pResultHandler)
	{
		IApplicationSearchData data = RootModelImpl.sDataStoreFactory.getApplicationSearchData();
		Object resultHandler = pResultHandler;
		Iterator<IRunningApp> result;
		if (pSortBy.equalsIgnoreCase("name"))
		{
			if (pOrder.equalsIgnoreCase("asc"))
			{
				result = data.getDeployedApplicationsSortNameASC(getOrg().getOrgId(), groupId, getUserId(),
						resultHandler);
			}
			else
			{
				result = data.getDeployedApplicationsSortNameDESC(getOrg().getOrgId(), groupId, getUserId(),
						resultHandler);
			}
		}
		else
		{
			if (pOrder.equalsIgnoreCase("asc"))
			{
				result = data.getDeployedApplicationsSortLastUpdatedASC(getOrg().getOrgId(), groupId, getUserId(),
						resultHandler);
			}
			else
			{
				result = data.getDeployedApplicationsSortLastUpdatedDESC(getOrg().getOrgId(), groupId, getUserId(),
						resultHandler);
			}
		}
		return new TransformIterator(result, new Transformer()
		{
			public Object transform(Object pObj)
			{
				return new RunningApplicationImpl((IRunningApp) pObj, mContainer);
			}
		});
	}

	/**
	 * Same selection as the overload above, but the queries are scoped by group type instead of by
	 * this user's id.
	 */
	private Iterator<IApplication> getDeployedApplicationsByResultHandler(String pSortBy, String pOrder, String groupId,
			int groupType, Object pResultHandler)
	{
		IApplicationSearchData data = RootModelImpl.sDataStoreFactory.getApplicationSearchData();
		Object resultHandler = pResultHandler;
		Iterator<IRunningApp> result;
		if (pSortBy.equalsIgnoreCase("name"))
		{
			if (pOrder.equalsIgnoreCase("asc"))
			{
				result = data.getDeployedApplicationsSortNameASC(getOrg().getOrgId(), groupId, groupType, resultHandler);
			}
			else
			{
				result = data.getDeployedApplicationsSortNameDESC(getOrg().getOrgId(), groupId, groupType, resultHandler);
			}
		}
		else
		{
			if (pOrder.equalsIgnoreCase("asc"))
			{
				result = data.getDeployedApplicationsSortLastUpdatedASC(getOrg().getOrgId(), groupId, groupType, resultHandler);
			}
			else
			{
				result = data.getDeployedApplicationsSortLastUpdatedDESC(getOrg().getOrgId(), groupId, groupType, resultHandler);
			}
		}
		return new TransformIterator(result, new Transformer()
		{
			public Object transform(Object pObj)
			{
				return new RunningApplicationImpl((IRunningApp) pObj, mContainer);
			}
		});
	}

	/**
	 * Reads the iterator to its end into a new list, so every row is fetched and wrapped before
	 * the call returns.
	 */
	private <M> List<M> createListFromIterator(Iterator<M> iterator)
	{
		List<M> list = new ArrayList<M>();
		while (iterator.hasNext())
		{
			list.add(iterator.next());
		}
		return list;
	}

	@Override
	public List<IApplication> getDeployedApplicationsByGroupId(String pSortBy, String pOrder, String groupId)
	{
		// The base handler has no page bounds, so the returned list holds every match.
		Object resultHandler = RootModelImpl.sDataStoreFactory.createUsableApplicationBaseResultSetHandler();
		Iterator<IApplication> result = getDeployedApplicationsByResultHandler(pSortBy, pOrder, groupId, resultHandler);
		return createListFromIterator(result);
	}

	@Override
	public List<IApplication> getDeployedApplicationsByGroupIdAndGroupType(String pSortBy, String pOrder, String groupId,
			int groupType)
	{
		Object resultHandler = RootModelImpl.sDataStoreFactory.createUsableApplicationBaseResultSetHandler();
		Iterator<IApplication> result = getDeployedApplicationsByResultHandler(pSortBy, pOrder, groupId, groupType, resultHandler);
		return createListFromIterator(result);
	}

	@Override
	public List<IApplication> getEditableApplicationsByGroupId(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, String pGroupId)
	{
		// Paging is set by the handler, here the unpaged base handler, not by the zero page number
		// and size passed below.
		Object resultHandler = RootModelImpl.sDataStoreFactory.createApplicationBaseResultSetHandler();
		Iterator<IApplication> result = getEditableApplicationsByResultHandler(pSortBy, pSortOrder, pTags, pNameFilter,
				pGroupId, 0, 0, resultHandler);
		return createListFromIterator(result);
	}

	@Override
	public String toString()
	{
		String string = "Display Name = " + mDbUser.getDisplayName() + ", UserId = " + mDbUser.getUserId();
		return (string);
	}

	/**
	 * Wraps each datastore role in RoleImpl and adds it only when the list does not already
	 * contain an equal role, as judged by RoleImpl's equals. For instance creators, bit 1 is ORed
	 * into the runtime state before that duplicate check.
	 */
	private void addRolesToList(List<IRole> pRoleList, Iterator<? extends com.ibm.form.nitro.datastore.model.IRole> pRoleIter,
			boolean pIsInstanceCreator)
	{
		while (pRoleIter.hasNext())
		{
			RoleImpl role = new RoleImpl(getContainer(), pRoleIter.next());
			if (pIsInstanceCreator)
			{
				// mark the role as held by the instance creator
				role.setRuntimeState(role.getRuntimeState() | 1);
			}
			if (!pRoleList.contains(role))
			{
				pRoleList.add(role);
			}
		}
	}

	@Override
	public List<IRole> getRoles(String pAppId, String pFormId, String pRecordId)
	{
		ArrayList<IRole> roles = new ArrayList<IRole>();
		// A null application id yields an empty list and no queries; an empty id still runs the
		// queries.
		if (pAppId == null)
		{
			return roles;
		}

		IRoleData roleData = RootModelImpl.sDataStoreFactory.getRoleData();
		String orgId = getOrg().getOrgId();
		// Order: the user's static roles, then anonymous roles for a guest or authenticated-user
		// roles for anyone else. Record-level roles come after that, but only when application,
		// form and record ids are all non-blank.
		addRolesToList(roles,
				roleData.getUserStaticRolesByApp(orgId, pAppId, getUserId()), false);

		if (isGuestUser())
		{
			addRolesToList(roles, roleData.getAnonymousRolesByApp(orgId, pAppId), false);
		}
		else
		{
			addRolesToList(roles, roleData.getAllAuthenticateRolesByApp(orgId, pAppId), false);
		}

		if (StringUtils.isNotBlank(pAppId) && StringUtils.isNotBlank(pFormId) && StringUtils.isNotBlank(pRecordId))
		{
			// Dynamic roles & instance creators.
			IRunningApplication app = getUsableApplication(pAppId);
			IForm form = app != null && pFormId != null ? app.getFormByName(pFormId) : null;

			if (form != null)
			{
				addRolesToList(roles, roleData.getUserDynamicRolesByRecord(orgId, pAppId, form.getFormId(),
						getUserId(), pRecordId), false);
			}

			// Instance-creator roles are added whether or not the form was found, and each is
			// marked with bit 1.
			addRolesToList(roles, roleData.getInstanceCreatorRolesByApp(orgId, pAppId), true);
		}

		return roles;
	}

	@Override
	public boolean isMemberOfGroup(String pGroupId)
	{
		IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
		IUserGroupData userGroupData = RootModelImpl.sDataStoreFactory.getUserGroupData();
		// pGroupId is looked up as an external id in the record's own org. An unknown group
		// returns false without any membership query.
		IGroup groupObj = groupData.getGroupByExternalId(mDbUser.getOrgId(), pGroupId);
		return groupObj != null && userGroupData.isUserPartOfGroup(mDbUser.getOrgId(), groupObj.getGroupId(), mDbUser.getUserId(), 0);
	}
}
