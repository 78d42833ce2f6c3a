/*
 * Roles are created and updated as entities and deleted by id or per app. Lookups return one role
 * by id or list the roles of an app in several groupings.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes application roles.
 */
public interface IRoleData
{
	void createRole(IRole pRole);

	void updateRole(IRole pRole);

	void deleteRoleById(String pOrgId, String pAppId, String pRoleId);

	void deleteRoleByApplicationId(String pOrgId, String pAppId);

	IRole getRoleById(String pOrgId, String pAppId, String pRoleId);

	Iterator<IRole> getRolesByApp(String pOrgId, String pAppId);

	Iterator<IRole> getDesignRolesByApp(String pOrgId, String pAppId);

	/**
	 * Anonymous, all-authenticated and instance-creator roles are separate per-app lookups with no
	 * user argument.
	 */
	Iterator<IRole> getAnonymousRolesByApp(String pOrgId, String pAppId);

	Iterator<IRole> getAllAuthenticateRolesByApp(String pOrgId, String pAppId);

	Iterator<IRole> getInstanceCreatorRolesByApp(String pOrgId, String pAppId);

	/**
	 * Static roles need app and user. Dynamic roles also need form and record, so they are
	 * resolved per record.
	 */
	Iterator<IRole> getUserStaticRolesByApp(String pOrgId, String pAppId, String pUserId);

	Iterator<IRole> getUserDynamicRolesByRecord(String pOrgId, String pAppId, String pFormId, String pUserId, String pRecordId);
}
