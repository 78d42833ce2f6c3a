/*
 * Proxy-implemented through JdbcDataStoreFactory.dao; the IAppDeployer rows it takes come from
 * createAppDeployer, which sets only appid and kind.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes the locks that keep two compiles or deploys of one application apart.
 */
public interface IAppDeployerData
{
	int countAppDeployerWithUR(String pAppId, String pKind);

	void createAppDeployer(IAppDeployer pDeployer);

	void deleteAppDeployer(IAppDeployer pDeployer);
}
