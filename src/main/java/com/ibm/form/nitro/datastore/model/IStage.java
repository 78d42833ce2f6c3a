/*
 * Stage of a form keyed by org, app, form and stage id; only the name is settable.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A stage of a form, a row of FREEDOM.STAGES.
 */
public interface IStage
{
	String getOrgId();

	String getAppId();

	String getFormId();

	String getStageId();

	String getStageName();

	void setStageName(String pStageName);
}
