package com.ibm.form.nitro.service.database.model;

import java.util.List;

/**
 * The record tables of an application: as the database holds them, or as a deployment needs them.
 */
public interface IDatabaseModel
{
	/** Marks the tables of this model in pSchema as belonging to application pAppId. */
	void addAppId(String pSchema, String pAppId);

	/** @return the commands that change the tables of this model into those of pTarget */
	List<ISQLCommand> generateSQL(IDatabaseModel pTarget);

	/** @return the commands that drop the tables of this model */
	List<ISQLCommand> generateDropTablesSQL();
}
