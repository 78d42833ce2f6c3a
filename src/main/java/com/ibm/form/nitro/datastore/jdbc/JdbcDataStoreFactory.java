/*
 * Supplies the platform's data store over JDBC. DAO interfaces are answered by dynamic proxies
 * cached per interface, and entities are built from key and value pairs. Every SQL call of a
 * thread shares one connection that threadConnection opens lazily and registers with
 * ThreadLocalStorage; callers only ever see a proxy of it. When the request completes, or
 * closeConnection is called, release runs the chained cleanup listeners, then commits or rolls
 * back, then closes the real connection. commit and rollback in between end a transaction but keep
 * the connection.
 */
package com.ibm.form.nitro.datastore.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import com.ibm.form.nitro.datastore.model.*;
import com.ibm.form.platform.service.db.management.DatabaseInfo;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.OutOfScopeListener;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

/**
 * The data store over JDBC, a DS component that takes its data source from the DatabaseInfo
 * service. Each thread gets one connection with auto-commit off, opened on first use; its close()
 * does nothing, so that callers that close it keep the request's transaction. The connection is
 * committed and closed when the request ends (ThreadLocalStorage scope ON_REQUEST_COMPLETE), or
 * rolled back when the request failed (answered with a status of 500 or more), or ended through
 * closeConnection(boolean) in background work.
 */
public class JdbcDataStoreFactory implements IDataStoreFactory
{
	private static final Log sLog = LogFactory.getLog(JdbcDataStoreFactory.class);

	/**
	 * Key under which the thread's ThreadConnection is registered in ThreadLocalStorage, so that
	 * request completion reaches its outOfScope.
	 */
	private static final String THREAD_CONNECTION = "NitroDataStoreConnection";

	/**
	 * The current thread's connection for this factory instance; empty before first use and again
	 * after release.
	 */
	private final ThreadLocal<ThreadConnection> mConnection = new ThreadLocal<ThreadConnection>();

	/**
	 * One proxy per DAO interface, shared by all threads; read and written only inside the
	 * synchronized dao method.
	 */
	private final Map<Class<?>, Object> mDaos = new HashMap<Class<?>, Object>();

	/**
	 * Volatile because it is bound and unbound apart from the threads that read it; while it is
	 * null, threadConnection returns null instead of opening a connection.
	 */
	private volatile DatabaseInfo mDatabaseInfo;

	public void setDatabaseInfo(DatabaseInfo pDatabaseInfo)
	{
		mDatabaseInfo = pDatabaseInfo;
	}

	/**
	 * The argument is ignored: any unbind clears the reference, and connections already open on a
	 * thread stay in use until released.
	 */
	public void unsetDatabaseInfo(DatabaseInfo pDatabaseInfo)
	{
		mDatabaseInfo = null;
	}

	/** The connection of one thread and the listeners to tell when it is released. */
	private final class ThreadConnection implements OutOfScopeListener<Object>, InvocationHandler
	{
		/**
		 * Has auto-commit off; release, commit and rollback here call it directly rather than
		 * through the proxy.
		 */
		final Connection mReal;

		/**
		 * A Connection proxy with this object as handler, so a caller's close leaves the
		 * transaction open for the rest of the request.
		 */
		final Connection mProxy;

		/**
		 * Filled by chainConnectionCleanup and run by release in insertion order before the commit
		 * or rollback; a listener added twice runs twice.
		 */
		final List<OutOfScopeListener<Connection>> mListeners = new ArrayList<OutOfScopeListener<Connection>>();

		/** The response of the request the connection serves, or null outside a request. */
		final HttpServletResponse mResponse;

		/**
		 * Must run on the thread serving the request, because the response comes from that
		 * thread's ThreadLocalStorage entry under the key request; without one, mResponse stays
		 * null, so outOfScope always commits and release only logs failures.
		 */
		ThreadConnection(Connection pReal)
		{
			mReal = pReal;
			Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
			mResponse = request == null ? null : (HttpServletResponse) request.getRawResponse();
			mProxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, this);
		}

		@Override
		public Object invoke(Object pProxy, java.lang.reflect.Method pMethod, Object[] pArgs) throws Throwable
		{
			// Matched by name only, so every close returns null without reaching the real
			// connection, while all other methods, including commit, rollback, equals and
			// hashCode, go to it.
			if (pMethod.getName().equals("close"))
			{
				return null;
			}
			try
			{
				return pMethod.invoke(mReal, pArgs);
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				// Rethrows the real connection's own exception; an escaping
				// InvocationTargetException would reach callers as an
				// UndeclaredThrowableException, since Connection methods do not declare it.
				throw e.getCause();
			}
		}

		@Override
		public void outOfScope(Object pObject, int pReason)
		{
			// The status is read here, not at construction, so the final outcome decides: 200 or
			// 404 commits, 500 or 503 rolls back.
			release(this, mResponse == null || mResponse.getStatus() < 500, pReason);
		}
	}

	/**
	 * Returns the existing connection even after the database info is unset, and null when there
	 * is none and no database is bound.
	 */
	private ThreadConnection threadConnection()
	{
		ThreadConnection connection = mConnection.get();
		// Read once into a local so a concurrent unset cannot clear the field between the check
		// and getDataSource.
		DatabaseInfo databaseInfo = mDatabaseInfo;
		if (connection == null && databaseInfo != null)
		{
			try
			{
				Connection real = databaseInfo.getDataSource().getConnection();
				// With auto-commit off, every statement of the thread belongs to one transaction
				// until release, commit or rollback ends it.
				real.setAutoCommit(false);
				connection = new ThreadConnection(real);
			}
			catch (SQLException e)
			{
				// Nothing is stored when opening fails, so the next call tries again.
				throw new ServicesPlatformException(e);
			}
			mConnection.set(connection);
			// The ThreadConnection is both the stored value and its own out-of-scope listener, so
			// request completion ends it through outOfScope and release.
			ThreadLocalStorage.setThreadLocal(THREAD_CONNECTION, connection, connection, ThreadLocalStorage.ON_REQUEST_COMPLETE);
		}
		return connection;
	}

	/**
	 * Acts only while pConnection is still this thread's current connection, so a second release,
	 * such as request completion after closeConnection, returns at once.
	 */
	private void release(ThreadConnection pConnection, boolean pCommit, int pReason)
	{
		if (mConnection.get() != pConnection)
		{
			return;
		}
		mConnection.remove();
		try
		{
			// Listeners get the proxy, so their close does nothing, and they run before the commit
			// so their work is part of it. A listener that throws skips the remaining listeners
			// and the commit or rollback.
			for (OutOfScopeListener<Connection> listener : pConnection.mListeners)
			{
				listener.outOfScope(pConnection.mProxy, pReason);
			}
			if (pCommit)
			{
				pConnection.mReal.commit();
			}
			else
			{
				pConnection.mReal.rollback();
			}
		}
		catch (SQLException | RuntimeException e)
		{
			sLog.error("The connection could not be ended cleanly", e);
			// A request fails with it; background work, which ends its connection in a finally
			// block, only logs it.
			if (pConnection.mResponse != null)
			{
				throw new ServicesPlatformException(e);
			}
		}
		finally
		{
			try
			{
				// Runs on every path, also after a failed commit; a close failure is only logged
				// so it never hides the exception thrown above.
				pConnection.mReal.close();
			}
			catch (SQLException e)
			{
				sLog.error("The connection could not be closed", e);
			}
		}
	}

	/** @return the connection of this thread; it fails when no database is configured */
	Connection getSqlConnection()
	{
		ThreadConnection connection = threadConnection();
		if (connection == null)
		{
			throw new ServicesPlatformException("No database is configured");
		}
		return connection.mProxy;
	}

	@Override
	public Object getConnection()
	{
		// Returns null when no database is bound, so callers must check; the first call still
		// opens the connection.
		ThreadConnection connection = threadConnection();
		return connection == null ? null : connection.mProxy;
	}

	@Override
	public Data getData()
	{
		// The JdbcData works on the thread's shared proxy, so its statements join the request
		// transaction and any close it makes on the connection is ignored.
		return new JdbcData(getSqlConnection());
	}

	@Override
	public int getDbType()
	{
		return 5;
	}

	@Override
	public void commit()
	{
		// Uses the current connection without opening one, so it does nothing before the first SQL
		// call; afterwards the connection stays open and registered for a new transaction.
		ThreadConnection connection = mConnection.get();
		try
		{
			if (connection != null)
			{
				connection.mReal.commit();
			}
		}
		catch (SQLException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	@Override
	public void rollback()
	{
		// Like commit, acts only on an already open connection and keeps it open.
		ThreadConnection connection = mConnection.get();
		try
		{
			if (connection != null)
			{
				connection.mReal.rollback();
			}
		}
		catch (SQLException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	@Override
	public void closeConnection(boolean pSuccess)
	{
		// For work outside a request: commits when pSuccess is true, otherwise rolls back, then
		// closes. Listeners get ON_REQUEST_COMPLETE as the reason, and a later outOfScope for the
		// same connection finds it gone and does nothing.
		ThreadConnection connection = mConnection.get();
		if (connection != null)
		{
			release(connection, pSuccess, ThreadLocalStorage.ON_REQUEST_COMPLETE);
		}
	}

	@Override
	public void chainConnectionCleanup(OutOfScopeListener<Connection> pListener)
	{
		// Opens the connection if needed so the listener has one to follow; with no database bound
		// the listener is dropped without notice.
		ThreadConnection connection = threadConnection();
		if (connection != null)
		{
			connection.mListeners.add(pListener);
		}
	}

	/**
	 * Synchronized because mDaos is a HashMap shared by all threads. Each proxy is built once with
	 * its own DaoHandler and CustomQueries, both given this factory rather than a connection, and
	 * reused for every later call.
	 */
	private synchronized <T> T dao(Class<T> pType)
	{
		Object dao = mDaos.get(pType);
		if (dao == null)
		{
			dao = Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] { pType }, new DaoHandler(this, new CustomQueries(this)));
			mDaos.put(pType, dao);
		}
		return pType.cast(dao);
	}

	private <T> T entity(Class<T> pType, Object... pKeysAndValues)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		// Reads the arguments as key and value pairs: "appid", "a1", "kind", "k" gives {appid=a1,
		// kind=k}. An odd count throws ArrayIndexOutOfBoundsException, a key that is not a String
		// throws ClassCastException, a repeated key keeps its last value, and no arguments give an
		// empty map.
		for (int i = 0; i < pKeysAndValues.length; i += 2)
		{
			values.put((String) pKeysAndValues[i], pKeysAndValues[i + 1]);
		}
		return Entity.create(pType, this, values);
	}

	// @formatter:off
	@Override public IActiveNotifyData getActiveNotifyData() { return dao(IActiveNotifyData.class); }
	/**
	 * Each getter returns the same cached proxy on every call.
	 */
	@Override public IAppDependencyData getAppDependencyData() { return dao(IAppDependencyData.class); }
	@Override public IAppDeployerData getAppDeployerData() { return dao(IAppDeployerData.class); }
	@Override public IAppPageData getAppPageData() { return dao(IAppPageData.class); }
	@Override public IAppPageRoleData getAppPageRoleData() { return dao(IAppPageRoleData.class); }
	@Override public IAppStatsData getAppStatsData() { return dao(IAppStatsData.class); }
	@Override public IAppUpgradeData getAppUpgradeData() { return dao(IAppUpgradeData.class); }
	@Override public IApplicationAccessData getApplicationAccessData() { return dao(IApplicationAccessData.class); }
	@Override public IApplicationData getApplicationData() { return dao(IApplicationData.class); }
	@Override public IApplicationSearchData getApplicationSearchData() { return dao(IApplicationSearchData.class); }
	@Override public IApplicationTagData getApplicationTagData() { return dao(IApplicationTagData.class); }
	@Override public IAttachmentData getAttachmentData() { return dao(IAttachmentData.class); }
	@Override public IContentMapData getContentMapData() { return dao(IContentMapData.class); }
	@Override public IFormData getFormData() { return dao(IFormData.class); }
	@Override public IGroupData getGroupData() { return dao(IGroupData.class); }
	@Override public ILocalStorageData getLocalStorage() { return dao(ILocalStorageData.class); }
	@Override public IOrgData getOrgData() { return dao(IOrgData.class); }
	@Override public IPermissionsData getPermissionsData() { return dao(IPermissionsData.class); }
	@Override public IRecordGroupRoleData getRecordGroupRoleData() { return dao(IRecordGroupRoleData.class); }
	@Override public IRecordUserRoleData getRecordUserRoleData() { return dao(IRecordUserRoleData.class); }
	@Override public IReminderRefData getReminderRefData() { return dao(IReminderRefData.class); }
	@Override public IRoleData getRoleData() { return dao(IRoleData.class); }
	@Override public IRunningAppData getRunningAppData() { return dao(IRunningAppData.class); }
	@Override public IStageData getStageData() { return dao(IStageData.class); }
	@Override public IStageRoleData getStageRoleData() { return dao(IStageRoleData.class); }
	@Override public IStoredPropertyData getStoredPropertyData() { return dao(IStoredPropertyData.class); }
	@Override public ITagData getTagData() { return dao(ITagData.class); }
	@Override public IUserData getUserData() { return dao(IUserData.class); }
	@Override public IUserGroupData getUserGroupData() { return dao(IUserGroupData.class); }
	@Override public IVisitorData getVisitorData() { return dao(IVisitorData.class); }

	@Override public IApp createApplication() { return entity(IApp.class); }
	@Override public IApplicationAccess createApplicationAccess() { return entity(IApplicationAccess.class); }
	@Override public IRole createRole() { return entity(IRole.class); }
	@Override public IRunningApp createRunningApp() { return entity(IRunningApp.class); }
	@Override public IActiveNotify createActiveNotify() { return entity(IActiveNotify.class); }
	@Override public IAppDependency createAppDependency() { return entity(IAppDependency.class); }
	@Override public IContentMap createContentMap() { return entity(IContentMap.class); }
	@Override public IAppUpgrade createAppUpgrade() { return entity(IAppUpgrade.class); }
	@Override public IOrg createOrg() { return entity(IOrg.class); }
	@Override public IUser createUser() { return entity(IUser.class); }
	@Override public IGroup createGroup() { return entity(IGroup.class); }
	@Override public IAttachment createAttachment() { return entity(IAttachment.class); }
	@Override public IForm createForm() { return entity(IForm.class); }
	@Override public ILocalStorage createLocalStorage() { return entity(ILocalStorage.class); }
	// @formatter:on

	@Override
	public IGroup createGroup(String pGroupId, String pOrgId, String pExtGroupId, String pGroupName, Timestamp pLastUpdate, int pGroupType, String pUnused)
	{
		// pExtGroupId is stored under both extgroupid and extid.
		return entity(IGroup.class, "groupid", pGroupId, "orgid", pOrgId, "extgroupid", pExtGroupId, "extid", pExtGroupId, "groupname", pGroupName,
				"lastupdate", pLastUpdate, "grouptype", pGroupType);
	}

	@Override
	public IUserGroup createUserGroup(String pUserId, String pGroupId, String pOrgId, int pType)
	{
		return entity(IUserGroup.class, "userid", pUserId, "groupid", pGroupId, "orgid", pOrgId, "type", pType);
	}

	@Override
	public IAppDeployer createAppDeployer(String pAppId, String pKind)
	{
		return entity(IAppDeployer.class, "appid", pAppId, "kind", pKind);
	}

	@Override
	public IAppPage createAppPage(String pOrgId, String pAppId, String pAppPageId, String pAlias, String pLabel, int pOrder)
	{
		// The page order goes in under order, while createForm stores its order under formorder.
		return entity(IAppPage.class, "orgid", pOrgId, "appid", pAppId, "apppageid", pAppPageId, "alias", pAlias, "label", pLabel, "order", pOrder);
	}

	@Override
	public IAppPageRole createAppPageRole(String pOrgId, String pAppId, String pAppPageId, String pRoleId, boolean pDisplayPerm)
	{
		return entity(IAppPageRole.class, "orgid", pOrgId, "appid", pAppId, "apppageid", pAppPageId, "roleid", pRoleId, "displayperm", pDisplayPerm);
	}

	@Override
	public IApplicationTag createApplicationTag(String pAppId, String pTagId)
	{
		return entity(IApplicationTag.class, "appid", pAppId, "tagid", pTagId);
	}

	@Override
	public IAttachment createAttachment(byte[] pContent, String pFileName, String pContentType, String pAppId, String pUuid)
	{
		return entity(IAttachment.class, "content", pContent, "filename", pFileName, "contenttype", pContentType, "applicationid", pAppId, "uuid", pUuid);
	}

	@Override
	public IForm createForm(String pOrgId, String pAppId, String pFormId, String pAlias, String pLabel, boolean pIsDefault, int pOrder)
	{
		return entity(IForm.class, "orgid", pOrgId, "appid", pAppId, "formid", pFormId, "alias", pAlias, "label", pLabel, "isdefault", pIsDefault,
				"formorder", pOrder);
	}

	@Override
	public ILocalStorage createLocalStorage(int pId, Timestamp pCreationTime, String pAuthorName, String pAppUid, byte[] pContent, String pFileName,
			String pContentType, String pFileId)
	{
		// pAppUid is stored under applicationid, the key createAttachment uses for its app id.
		return entity(ILocalStorage.class, "id", pId, "creationtime", pCreationTime, "authorname", pAuthorName, "applicationid", pAppUid, "content",
				pContent, "filename", pFileName, "contenttype", pContentType, "fileid", pFileId);
	}

	@Override
	public IRecordUserRole createRecordUserRole(String pAppId, String pFormId, String pRecordId, String pUserId, String pRoleId, String pOrgId)
	{
		return entity(IRecordUserRole.class, "appid", pAppId, "formid", pFormId, "recordid", pRecordId, "userid", pUserId, "roleid", pRoleId, "orgid", pOrgId);
	}

	@Override
	public IRecordGroupRole createRecordGroupRole(String pAppId, String pFormId, String pRecordId, String pGroupId, String pRoleId, String pOrgId)
	{
		return entity(IRecordGroupRole.class, "appid", pAppId, "formid", pFormId, "recordid", pRecordId, "groupid", pGroupId, "roleid", pRoleId, "orgid",
				pOrgId);
	}

	@Override
	public IStage createStage(String pOrgId, String pAppId, String pFormId, String pStageId, boolean pIsStart, boolean pIsReadOnly, String pStageName)
	{
		return entity(IStage.class, "orgid", pOrgId, "appid", pAppId, "formid", pFormId, "stageid", pStageId, "isstart", pIsStart, "isreadonly",
				pIsReadOnly, "stagename", pStageName);
	}

	@Override
	public IStageRole createStageRole(String pAppId, String pFormId, String pStageId, String pRoleId, String pOrgId, boolean pCreatePerm,
			boolean pReadPerm, boolean pUpdatePerm, boolean pDeletePerm, boolean pLimitedReadPerm)
	{
		return entity(IStageRole.class, "appid", pAppId, "formid", pFormId, "stageid", pStageId, "roleid", pRoleId, "orgid", pOrgId, "createperm",
				pCreatePerm, "readperm", pReadPerm, "updateperm", pUpdatePerm, "deleteperm", pDeletePerm, "limitedreadperm", pLimitedReadPerm);
	}

	@Override
	public ITag createTag(String pTagId, String pOrgId, String pTag, int pUsageCount)
	{
		return entity(ITag.class, "tagid", pTagId, "orgid", pOrgId, "tag", pTag, "usagecount", pUsageCount);
	}

	@Override
	public Object createApplicationBaseResultSetHandler()
	{
		// Both base handlers are the same Paging, page 1 with size 0 and no next-page check; each
		// call returns a new object.
		return new DaoHandler.Paging(1, 0, false);
	}

	@Override
	public Object createUsableApplicationBaseResultSetHandler()
	{
		return new DaoHandler.Paging(1, 0, false);
	}

	@Override
	public Object createApplicationPageResultSetHandler(int pPage, int pSize)
	{
		// Page and size pass through unchecked; only the WithNextResultSetCheck variants set the
		// third argument to true.
		return new DaoHandler.Paging(pPage, pSize, false);
	}

	@Override
	public Object createApplicationPageResultSetHandlerWithNextResultSetCheck(int pPage, int pSize)
	{
		return new DaoHandler.Paging(pPage, pSize, true);
	}

	@Override
	public Object createUsableApplicationPageResultSetHandler(int pPage, int pSize)
	{
		return new DaoHandler.Paging(pPage, pSize, false);
	}

	@Override
	public Object createUsableApplicationPageResultSetHandlerWithNextResultSetCheck(int pPage, int pSize)
	{
		return new DaoHandler.Paging(pPage, pSize, true);
	}
}
