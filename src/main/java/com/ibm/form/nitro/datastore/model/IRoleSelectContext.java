/*
 * IRecordUserRoleData and IRecordGroupRoleData fill this through getRecordUserRoles and
 * getRecordGroupRoles. Any step may throw FreedomException.
 */
package com.ibm.form.nitro.datastore.model;

import com.ibm.freedom.FreedomException;

/**
 * Receives the roles that members hold on single records, one result at a time between start and
 * finished.
 */
public interface IRoleSelectContext
{
	/** The kind of member a result names; its name is the attribute the member id is written to. */
	enum RoleMemberType
	{
		userId, groupId, ownerId
	}

	void start() throws FreedomException;

	/**
	 * pType says which kind of member pMemberId is: user, group or owner.
	 */
	void addResult(String pRecordId, String pRoleId, String pMemberId, RoleMemberType pType) throws FreedomException;

	void finished() throws FreedomException;
}
