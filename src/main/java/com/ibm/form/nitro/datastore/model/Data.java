/*
 * Declares the SQL calls made on one connection; both DataFactory.getData and
 * JdbcDataStoreFactory.getData answer it with a JdbcData. Through the factory the connection is
 * the thread's shared proxy, so it works within the request's transaction, while DataFactory wraps
 * whatever connection it is handed.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs SQL on one JDBC connection. Rows come back as maps keyed by the lower-case column labels.
 * Failures are thrown as unchecked exceptions whose cause is the SQLException.
 */
public interface Data
{
	Connection getConnection();

	/** @return the first row, or null when there is none */
	Map<String, Object> queryFirst(String pSql, Object... pParameters);

	Iterator<Map<String, Object>> queryIterator(String pSql, Object... pParameters);

	/** @return the first column of every row */
	<T> T[] queryArray(String pSql, Class<T> pType, Object... pParameters);

	int update(String pSql, Object... pParameters);

	/** @return the first generated column named in pGeneratedColumns, or null */
	<T> T update(String pSql, Class<T> pType, String[] pGeneratedColumns, Object... pParameters);

	/** Runs the statement once for each value, which is its only parameter. */
	int[] updateMany(String pSql, Iterator<?> pParameters);

	void rollback();
}
