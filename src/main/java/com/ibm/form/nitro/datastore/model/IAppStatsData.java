/*
 * Proxy-implemented through JdbcDataStoreFactory.dao; statistics are refreshed for all
 * applications or for one, and read back as an iterator per org or a list per app.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;
import java.util.List;

/**
 * Reads and computes application statistics.
 */
public interface IAppStatsData
{
	void updateAllAppStats();

	void updateStatsForApp(String pOrgId, String pAppId);

	Iterator<IAppStats> getAllAppsAndStats(String pOrgId, boolean pIncludeForms);

	List<IAppStats> getAppStatsByAppId(String pOrgId, String pAppId);

	int deleteAppStatsByAppId(String pOrgId, String pAppId);
}
