/*
 * Interface for adding, removing and checking a user's membership in a group of an organization.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes group memberships.
 */
public interface IUserGroupData
{
	void createUserGroup(IUserGroup pUserGroup);

	void deleteUserGroup(IUserGroup pUserGroup);

	boolean isUserPartOfGroup(String pOrgId, String pGroupId, String pUserId, int pType);
}
