/*
 * Application role keyed by org, app and role id, with a name and four flags: design permission,
 * exposed read, exposed write and open.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A role of an application, a row of FREEDOM.ROLES.
 */
public interface IRole
{
	String getOrgId();

	void setOrgId(String pOrgId);

	String getAppId();

	void setAppId(String pAppId);

	String getRoleId();

	void setRoleId(String pRoleId);

	String getRoleName();

	void setRoleName(String pRoleName);

	boolean isDesignPerm();

	void setDesignPerm(boolean pDesignPerm);

	/**
	 * The expose flags have the same names as on IApplicationWithServices.
	 */
	boolean isExposeRead();

	void setExposeRead(boolean pExposeRead);

	boolean isExposeWrite();

	void setExposeWrite(boolean pExposeWrite);

	boolean isRoleOpen();

	void setRoleOpen(boolean pRoleOpen);
}
