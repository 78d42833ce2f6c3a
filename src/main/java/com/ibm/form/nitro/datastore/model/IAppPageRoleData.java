/*
 * Proxy-implemented through JdbcDataStoreFactory.dao; a single grant is looked up by the same four
 * ids that createAppPageRole seeds.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes which roles may see application pages.
 */
public interface IAppPageRoleData
{
	void createAppPageRole(IAppPageRole pAppPageRole);

	void updateAppPageRole(IAppPageRole pAppPageRole);

	IAppPageRole getAppPageRole(String pOrgId, String pAppId, String pAppPageId, String pRoleId);
}
