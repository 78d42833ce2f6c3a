/*
 * Wraps any given connection in a JdbcData, unlike JdbcDataStoreFactory.getData, which always uses
 * the thread's shared connection.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Connection;

import com.ibm.form.nitro.datastore.jdbc.JdbcData;

/**
 * Creates the SQL runner of a connection.
 */
public class DataFactory
{
	public static Data getData(Connection pConnection)
	{
		return new JdbcData(pConnection);
	}
}
