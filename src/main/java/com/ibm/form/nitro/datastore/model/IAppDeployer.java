package com.ibm.form.nitro.datastore.model;

/**
 * A compile or deploy lock of an application, a row of FREEDOM.APP_DEPLOYER.
 */
public interface IAppDeployer
{
}
