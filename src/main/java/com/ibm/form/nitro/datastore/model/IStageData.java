/*
 * Stages are created and updated as entities, deleted by their four-part key, and looked up by
 * name or listed per form.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes the stages of forms.
 */
public interface IStageData
{
	void createStage(IStage pStage);

	void updateStage(IStage pStage);

	void deleteStageById(String pOrgId, String pAppId, String pFormId, String pStageId);

	IStage getStageByName(String pOrgId, String pAppId, String pFormId, String pStageName);

	Iterator<IStage> getStagesByFormId(String pOrgId, String pAppId, String pFormId);
}
