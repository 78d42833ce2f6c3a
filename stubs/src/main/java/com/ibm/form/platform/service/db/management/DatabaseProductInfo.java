/*
 * Stand-in for the outside platform's database management API (not served by any registry): the
 * product of the database behind a data source.
 */
package com.ibm.form.platform.service.db.management;

public class DatabaseProductInfo
{
	private final DatabaseType mDatabaseType;

	public DatabaseProductInfo(DatabaseType pDatabaseType)
	{
		mDatabaseType = pDatabaseType;
	}

	public DatabaseType getDatabaseType()
	{
		return mDatabaseType;
	}
}
