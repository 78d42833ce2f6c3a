/*
 * Proxy-implemented through JdbcDataStoreFactory.dao, one cached proxy serving every thread. Most
 * lookups take the org id first; countApplicationsByIdWithURElevated and getReducedAppById take
 * only an app id.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes designed applications.
 */
public interface IApplicationData
{
	int countAllApplications(String pOrgId);

	int countAllApplicationsByStatusLike(String pOrgId, String pStatusLike);

	int countApplicationsByIdWithURElevated(String pAppId);

	void createApplication(IApp pApp);

	void updateApplication(IApp pApp);

	void deleteApplication(String pOrgId, String pAppId);

	IApp getApplicationById(String pOrgId, String pAppId);

	IApp getApplicationByIdElevated(String pOrgId, String pAppId);

	IApp getApplicationByIdWithUR(String pOrgId, String pAppId);

	IApp getEditableApplicationById(String pOrgId, String pAppId, String pUserId);

	/**
	 * Returns a boxed Boolean, so a caller that unboxes it must allow for null.
	 */
	Boolean isApplicationEditable(String pOrgId, String pAppId, String pUserId);

	IApp getReducedAppById(String pAppId);

	Iterator<IApp> getAllApplications(String pOrgId);

	Iterator<IApplicationWithServices> getApplicationsWithExposedServices(String pOrgId);

	Iterator<IApplicationWithServices> getApplicationsWithExposedServices(String pOrgId, String pUserId);

	/**
	 * Takes one app id yet still returns an iterator, like the two overloads above.
	 */
	Iterator<IApplicationWithServices> getApplicationWithExposedServices(String pOrgId, String pUserId, String pAppId);

	/**
	 * Yields strings rather than IApp entities.
	 */
	Iterator<String> getUndeployedApplicationsByContentMatch(String pContentLike);
}
