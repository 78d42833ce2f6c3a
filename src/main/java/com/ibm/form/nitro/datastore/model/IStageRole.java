/*
 * Permission flags of one role on one stage. Only setters are declared: create, read, update,
 * delete and limited read.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * The permissions of a role on a stage, a row of FREEDOM.STAGE_TO_ROLE.
 */
public interface IStageRole
{
	void setCreatePerm(boolean pCreatePerm);

	void setReadPerm(boolean pReadPerm);

	void setUpdatePerm(boolean pUpdatePerm);

	void setDeletePerm(boolean pDeletePerm);

	void setLimitedReadPerm(boolean pLimitedReadPerm);
}
