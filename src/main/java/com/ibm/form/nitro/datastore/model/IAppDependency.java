/*
 * Bean view built empty by createAppDependency; org, app and app version are write-only here,
 * while the endpoint and its version can be read back.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A dependency of a deployed application, a row of FREEDOM.APP_DEPENDENCIES.
 */
public interface IAppDependency
{
	void setOrgId(String pOrgId);

	void setAppId(String pAppId);

	void setAppVersion(int pAppVersion);

	String getEndpoint();

	void setEndpoint(String pEndpoint);

	String getEndpointVersion();

	void setEndpointVersion(String pEndpointVersion);
}
