/*
 * Stage-role rows are created, updated and deleted as entities and fetched by org, app, form,
 * stage and role id.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes the permissions of roles on stages.
 */
public interface IStageRoleData
{
	void createStageRole(IStageRole pStageRole);

	void updateStageRole(IStageRole pStageRole);

	void deleteStageRole(IStageRole pStageRole);

	IStageRole getStageRoleById(String pOrgId, String pAppId, String pFormId, String pStageId, String pRoleId);
}
