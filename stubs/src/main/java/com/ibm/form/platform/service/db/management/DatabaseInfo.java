/*
 * Stand-in for the outside platform's database management API (not served by any registry): the
 * program's data source, a DS component built from the settings nitro.db.url, nitro.db.user and
 * nitro.db.password (framework properties) and handed on to the PostgreSQL driver's data source.
 */
package com.ibm.form.platform.service.db.management;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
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

	protected void activate(ComponentContext pContext)
	{
		BundleContext context = pContext.getBundleContext();
		configure(context.getProperty("nitro.db.url"), context.getProperty("nitro.db.user"), context.getProperty("nitro.db.password"));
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
