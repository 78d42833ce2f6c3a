/*
 * Users are created and updated as entities and found by id, by login id (with or without an org),
 * or by external id. They can also be counted per org and listed by design permission, by role or
 * per record. Role membership is changed by ids alone.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes users and their application roles.
 */
public interface IUserData
{
	void createUser(IUser pUser);

	void updateUser(IUser pUser);

	IUser getUser(String pUserId);

	IUser getUserByLoginId(String pOrgId, String pLoginId);

	/**
	 * List form of getUserByLoginId, for when the same org and login id can match more than one
	 * user.
	 */
	List<IUser> getUsersByLoginId(String pOrgId, String pLoginId);

	IUser getUserByOnlyLoginId(String pLoginId);

	/**
	 * Returns IMember, the supertype of IUser and IGroup, so callers must check which kind came
	 * back.
	 */
	IMember getMemberByExternalId(String pExternalId);

	int countAllUsers(String pOrgId);

	/**
	 * Returns a List, like IGroupData.getDesignGroupsByAppID.
	 */
	List<IUser> getDesignUsersByAppId(String pOrgId, String pAppId);

	Iterator<IUser> getUsersByRoleId(String pOrgId, String pAppId, String pRoleId);

	/**
	 * Dynamic users are resolved per record and need form, role and record ids.
	 */
	Iterator<IUser> getDynamicUsers(String pOrgId, String pAppId, String pFormId, String pRoleId, String pRecordId);

	void addUserToRole(String pOrgId, String pUserId, String pAppId, String pRoleId);

	void removeUserFromRole(String pOrgId, String pUserId, String pAppId, String pRoleId);
}
