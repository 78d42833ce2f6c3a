/*
 * Declares a single schema change that runs against a JDBC connection the caller supplies.
 */
package com.ibm.form.nitro.service.database.model;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One change of the record tables; toString gives its SQL.
 */
public interface ISQLCommand
{
	void execute(Connection pConnection) throws SQLException;
}
