/*
 * Single entry point to persistence. It hands out one data-access object per table family, factory
 * methods for new entities, and the thread's connection with commit, rollback and release.
 * Entities built by the create methods are passed to the matching data object's create or update
 * call to be stored. The Object values from the create...ResultSetHandler methods are the last
 * argument of the IApplicationSearchData searches. When the work is finished, call closeConnection
 * rather than commit alone, because closeConnection both ends the transaction and releases the
 * connection.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Connection;
import java.sql.Timestamp;

import com.ibm.form.platform.service.framework.util.OutOfScopeListener;

/**
 * The data store: the connection of the current thread, its transaction, the data access objects
 * and new, not yet stored entities. The connection stays open until the request (or the
 * background job, through closeConnection) ends.
 */
public interface IDataStoreFactory
{
	/** @return the java.sql.Connection of this thread, or null when no database is configured */
	Object getConnection();

	Data getData();

	/** @return 5 for PostgreSQL */
	int getDbType();

	/**
	 * Commits the current transaction. closeConnection(true) also commits, and in addition
	 * releases the connection.
	 */
	void commit();

	void rollback();

	/** Commits when pSuccess, else rolls back, and releases the connection of this thread. */
	void closeConnection(boolean pSuccess);

	/** Calls the listener when the connection of this thread is released. */
	void chainConnectionCleanup(OutOfScopeListener<Connection> pListener);

	IActiveNotifyData getActiveNotifyData();

	IAppDependencyData getAppDependencyData();

	IAppDeployerData getAppDeployerData();

	IAppPageData getAppPageData();

	IAppPageRoleData getAppPageRoleData();

	IAppStatsData getAppStatsData();

	IAppUpgradeData getAppUpgradeData();

	IApplicationAccessData getApplicationAccessData();

	IApplicationData getApplicationData();

	IApplicationSearchData getApplicationSearchData();

	IApplicationTagData getApplicationTagData();

	IAttachmentData getAttachmentData();

	IContentMapData getContentMapData();

	IFormData getFormData();

	IGroupData getGroupData();

	/**
	 * The getter is named getLocalStorage, not getLocalStorageData, though it returns
	 * ILocalStorageData.
	 */
	ILocalStorageData getLocalStorage();

	IOrgData getOrgData();

	IPermissionsData getPermissionsData();

	IRecordGroupRoleData getRecordGroupRoleData();

	IRecordUserRoleData getRecordUserRoleData();

	IReminderRefData getReminderRefData();

	IRoleData getRoleData();

	IRunningAppData getRunningAppData();

	IStageData getStageData();

	IStageRoleData getStageRoleData();

	IStoredPropertyData getStoredPropertyData();

	ITagData getTagData();

	IUserData getUserData();

	IUserGroupData getUserGroupData();

	IVisitorData getVisitorData();

	/**
	 * The no-argument create methods return entities whose fields are then set through their
	 * setters before being stored.
	 */
	IApp createApplication();

	IApplicationAccess createApplicationAccess();

	IRole createRole();

	IRunningApp createRunningApp();

	IActiveNotify createActiveNotify();

	IAppDependency createAppDependency();

	IContentMap createContentMap();

	IAppUpgrade createAppUpgrade();

	IOrg createOrg();

	IUser createUser();

	IGroup createGroup();

	/**
	 * Takes every IGroup field in order; pGroupType is the int later read by IGroup.getGroupType.
	 */
	IGroup createGroup(String pGroupId, String pOrgId, String pExtGroupId, String pGroupName, Timestamp pLastUpdate, int pGroupType, String pUnused);

	IUserGroup createUserGroup(String pUserId, String pGroupId, String pOrgId, int pType);

	IAppDeployer createAppDeployer(String pAppId, String pKind);

	IAppPage createAppPage(String pOrgId, String pAppId, String pAppPageId, String pAlias, String pLabel, int pOrder);

	IAppPageRole createAppPageRole(String pOrgId, String pAppId, String pAppPageId, String pRoleId, boolean pDisplayPerm);

	IApplicationTag createApplicationTag(String pAppId, String pTagId);

	IAttachment createAttachment();

	/**
	 * Builds an attachment from content and metadata with a caller-chosen uuid. When content is
	 * kept on disk, IAttachment.getFileSystemPath says the file is named by that uuid.
	 */
	IAttachment createAttachment(byte[] pContent, String pFileName, String pContentType, String pAppId, String pUuid);

	IForm createForm();

	IForm createForm(String pOrgId, String pAppId, String pFormId, String pAlias, String pLabel, boolean pIsDefault, int pOrder);

	ILocalStorage createLocalStorage();

	/**
	 * pId is an int here, though ILocalStorage.getId returns long.
	 */
	ILocalStorage createLocalStorage(int pId, Timestamp pCreationTime, String pAuthorName, String pAppUid, byte[] pContent, String pFileName,
			String pContentType, String pFileId);

	IRecordUserRole createRecordUserRole(String pAppId, String pFormId, String pRecordId, String pUserId, String pRoleId, String pOrgId);

	IRecordGroupRole createRecordGroupRole(String pAppId, String pFormId, String pRecordId, String pGroupId, String pRoleId, String pOrgId);

	/**
	 * Sets the stage's flags, whether it is the start stage and whether it is read-only, at
	 * creation.
	 */
	IStage createStage(String pOrgId, String pAppId, String pFormId, String pStageId, boolean pIsStart, boolean pIsReadOnly, String pStageName);

	/**
	 * The five permission flags follow the order of IStageRole's setters: create, read, update,
	 * delete, limited read.
	 */
	IStageRole createStageRole(String pAppId, String pFormId, String pStageId, String pRoleId, String pOrgId, boolean pCreatePerm, boolean pReadPerm,
			boolean pUpdatePerm, boolean pDeletePerm, boolean pLimitedReadPerm);

	/**
	 * pUsageCount gives the starting value of ITag.getUsageCount.
	 */
	ITag createTag(String pTagId, String pOrgId, String pTag, int pUsageCount);

	/** Result handlers: which rows of a search come back (all, or one page of pSize rows, page 1 first). */
	Object createApplicationBaseResultSetHandler();

	Object createUsableApplicationBaseResultSetHandler();

	/**
	 * Example: pPage 2 with pSize 20 asks for rows 21 to 40, since page 1 comes first.
	 */
	Object createApplicationPageResultSetHandler(int pPage, int pSize);

	Object createApplicationPageResultSetHandlerWithNextResultSetCheck(int pPage, int pSize);

	Object createUsableApplicationPageResultSetHandler(int pPage, int pSize);

	Object createUsableApplicationPageResultSetHandlerWithNextResultSetCheck(int pPage, int pSize);
}
