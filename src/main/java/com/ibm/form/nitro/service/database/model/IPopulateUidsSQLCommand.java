/*
 * Extends the SQL command with a deployment-failed flag that can be set from outside.
 */
package com.ibm.form.nitro.service.database.model;

/**
 * Gives the records that lack one a "UID"; it does nothing once the deployment has failed.
 */
public interface IPopulateUidsSQLCommand extends ISQLCommand
{
	void setDeploymentFailed(boolean pDeploymentFailed);
}
