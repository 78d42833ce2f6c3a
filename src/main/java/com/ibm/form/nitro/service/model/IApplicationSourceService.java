/*
 * Keeps parsed ApplicationSource objects per org and application. Deploying registers a source and
 * purging drops it. Preview purges also take a user id, so they act on one user's preview.
 */
package com.ibm.form.nitro.service.model;

import com.ibm.form.nitro.source.application.ApplicationSource;

/**
 * Reads and caches the source of applications, as designed and as deployed.
 */
public interface IApplicationSourceService
{
	ApplicationSource getLatestSource(String pOrgId, String pAppId);

	ApplicationSource getDeployedSource(String pOrgId, String pAppId);

	void registerDeployedAppSource(String pOrgId, String pAppId, ApplicationSource pAppSource);

	void purgeDeployedAppSource(String pOrgId, String pAppId);

	void purgePreviewAppSource(String pOrgId, String pAppId, String pUserId);
}
