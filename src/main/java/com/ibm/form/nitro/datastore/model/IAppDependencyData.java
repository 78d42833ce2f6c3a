/*
 * Proxy-implemented through JdbcDataStoreFactory.dao; deletion and lookup both take an org and app
 * id rather than a single dependency.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes the dependencies of deployed applications.
 */
public interface IAppDependencyData
{
	void createAppDependency(IAppDependency pDependency);

	void deleteAppDependencyForApp(String pOrgId, String pAppId);

	Iterator<IAppDependency> getAppDependencysById(String pOrgId, String pAppId);
}
