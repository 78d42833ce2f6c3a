/*
 * Lets components reach the ITargetOrgHelper, which resolves the organization a request names.
 */
package com.ibm.form.nitro.service.model;

/**
 * Provides the helper that finds the target organization of requests.
 */
public interface ITargetOrgHelperProvider
{
	ITargetOrgHelper getTargetOrgHelper();
}
