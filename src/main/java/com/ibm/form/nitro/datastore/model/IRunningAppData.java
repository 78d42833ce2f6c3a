/*
 * Deployed apps are stored, updated and removed by org and app id. Lookups return one app, the one
 * usable by a given user, every app of an org, or the invalid ones of an org.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes deployed applications.
 */
public interface IRunningAppData
{
	void createRunningApp(IRunningApp pApp);

	void updateRunningApp(IRunningApp pApp);

	void deleteRunningAppById(String pOrgId, String pAppId);

	IRunningApp getRunningAppById(String pOrgId, String pAppId);

	IRunningApp getUsableApplicationById(String pOrgId, String pAppId, String pUserId);

	Iterator<IRunningApp> getAllRunningApps(String pOrgId);

	Iterator<IRunningApp> getInvalidRunningApps(String pOrgId);

	/**
	 * Takes no org, so the count is not limited to one organization.
	 */
	int countRunningApps();
}
