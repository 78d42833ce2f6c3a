/*
 * Stand-in for the outside platform's database management API (not served by any registry): the
 * service that the table manager publishes, with the property groupName, once a table group is
 * current.
 */
package com.ibm.form.platform.service.db.management;

import javax.sql.DataSource;

public class DataSourceAndOverrides
{
	private final DataSource mDataSource;

	public DataSourceAndOverrides(DataSource pDataSource)
	{
		mDataSource = pDataSource;
	}

	public DataSource getDataSource()
	{
		return mDataSource;
	}
}
