/*
 * Proxy-implemented through JdbcDataStoreFactory.dao; pages are deleted by app and page id but
 * listed only per application.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes application pages.
 */
public interface IAppPageData
{
	void createAppPage(IAppPage pAppPage);

	void updateAppPage(IAppPage pAppPage);

	void deleteAppPage(String pAppId, String pAppPageId);

	Iterator<IAppPage> getAppPagesByApp(String pAppId);
}
