/*
 * Bean view of an upgrade row, built empty by createAppUpgrade; org, app, target version and
 * upgrade exception are write-only here, while the status, admin, base URI and context root can be
 * read back.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * An application waiting for or going through an upgrade, a row of FREEDOM.APP_UPGRADE.
 */
public interface IAppUpgrade
{
	void setOrgId(String pOrgId);

	void setAppId(String pAppId);

	String getAdminId();

	void setAdminId(String pAdminId);

	String getBaseURI();

	void setBaseURI(String pBaseURI);

	String getContextRoot();

	void setContextRoot(String pContextRoot);

	void setTargetVersion(String pTargetVersion);

	String getStatus();

	void setStatus(String pStatus);

	void setUpgradeException(String pUpgradeException);
}
