/*
 * Proxy-implemented through JdbcDataStoreFactory.dao. Mind the argument order: deleteAppUpgrade
 * and getAppUpgradeWithUR take the app id first, while findUpgradableApp takes the org id first.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes the applications to upgrade.
 */
public interface IAppUpgradeData
{
	void clear();

	void createAppUpgrade(IAppUpgrade pUpgrade);

	void deleteAppUpgrade(String pAppId, String pOrgId);

	int updateStatus(IAppUpgrade pUpgrade);

	int countByStatus(String pStatus);

	IAppUpgrade findUpgradableApp(String pOrgId, String pTargetVersion);

	IAppUpgrade getAppUpgradeWithUR(String pAppId, String pOrgId);
}
