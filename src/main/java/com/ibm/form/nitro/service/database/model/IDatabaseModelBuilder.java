/*
 * Declares how database models are made: parsed from a model stream, or read through a live
 * connection for the forms of an application source.
 */
package com.ibm.form.nitro.service.database.model;

import java.io.InputStream;
import java.sql.Connection;

import com.ibm.form.nitro.source.application.ApplicationSource;

/**
 * Builds database models: from a model file (application.dbm) written at compile time, or from the
 * tables that the database holds for the forms of an application.
 */
public interface IDatabaseModelBuilder
{
	IDatabaseModel parse(InputStream pModel);

	IDatabaseModel createFromDatabase(Connection pConnection, String pSchema, ApplicationSource pSource, boolean pRecordTablesOnly, String pAppId,
			String pOrgId);

	/**
	 * This overload receives the schema the tables used to live in as well as the new one.
	 */
	IDatabaseModel createFromDatabase(Connection pConnection, String pOldSchema, String pNewSchema, ApplicationSource pSource,
			boolean pRecordTablesOnly, String pAppId, String pOrgId);
}
