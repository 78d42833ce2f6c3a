/*
 * Stand-in for the outside platform's database management API (not served by any registry): the
 * program's data source, a DS component built from the settings db.url, db.user and db.password
 * and handed on to the PostgreSQL driver's data source.
 */
package com.ibm.form.platform.service.db.management;

import java.util.Map;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class DatabaseInfo
{
	private DataSource mDataSource;

	public DatabaseInfo()
	{
	}

	public DatabaseInfo(String pUrl, String pUser, String pPassword)
	{
		configure(pUrl, pUser, pPassword);
	}

	public void activate(Map<String, Object> pProperties)
	{
		configure((String) pProperties.get("db.url"), (String) pProperties.get("db.user"), (String) pProperties.get("db.password"));
	}

	private void configure(String pUrl, String pUser, String pPassword)
	{
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(pUrl);
		dataSource.setUser(pUser);
		dataSource.setPassword(pPassword);
		mDataSource = dataSource;
	}

	public DataSource getDataSource()
	{
		return mDataSource;
	}
}
