/*
 * User with internal id, org, login id, display name, email, external id, an ST contact id, a
 * last-update stamp and an archived flag; it is an IMember. The role bit set is read-only and an
 * Integer, so the type allows null and unboxing it needs a check.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * A row of FREEDOM.USERS.
 */
public interface IUser extends IMember
{
	String getUserId();

	void setUserId(String pUserId);

	String getOrgId();

	void setOrgId(String pOrgId);

	String getLoginId();

	void setLoginId(String pLoginId);

	String getDisplayName();

	void setDisplayName(String pDisplayName);

	String getEmail();

	void setEmail(String pEmail);

	/**
	 * getExternalId is declared separately from IMember.getExtId.
	 */
	String getExternalId();

	void setExternalId(String pExternalId);

	String getSTContactId();

	void setSTContactId(String pSTContactId);

	Timestamp getLastUpdate();

	void setLastUpdate(Timestamp pLastUpdate);

	boolean isArchived();

	void setArchived(boolean pArchived);

	Integer getRoleBitSet();
}
