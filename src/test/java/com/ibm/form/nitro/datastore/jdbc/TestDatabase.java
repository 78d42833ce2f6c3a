/*
 * Prepares the shared test database for the data store tests. Connection details come from
 * environment variables. reset drops both schemas the program uses and, when asked, has the table
 * manager build the core group's tables from its SQL script. Tests call it during setup so each
 * one starts from the same empty state.
 */
package com.ibm.form.nitro.datastore.jdbc;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.ibm.form.platform.service.db.management.DatabaseGroupVersionInfo;
import com.ibm.form.platform.service.db.management.DatabaseInfo;
import com.ibm.form.platform.service.db.management.TableManager;

/**
 * The test database named by NITRO_DB_URL, NITRO_DB_USER and NITRO_DB_PASSWORD (.ci/run starts
 * one), emptied and given the "Nitro Core" tables by the table manager.
 */
public final class TestDatabase
{
	public static DatabaseInfo databaseInfo()
	{
		String url = System.getenv("NITRO_DB_URL");
		// Without a URL there is no database to use, so the test fails at once with this message.
		// User and password are passed as found, which is null when they are unset.
		if (url == null)
		{
			throw new IllegalStateException("NITRO_DB_URL names no test database");
		}
		return new DatabaseInfo(url, System.getenv("NITRO_DB_USER"), System.getenv("NITRO_DB_PASSWORD"));
	}

	public static DatabaseGroupVersionInfo coreGroup()
	{
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("groupName", "Nitro Core");
		properties.put("groupVersion", "1.0.0");
		properties.put("databaseTypes", "POSTGRESQL");
		properties.put("upgrades", "0.0.0=sql/nitro-core-1.0.0.sql");
		DatabaseGroupVersionInfo group = new DatabaseGroupVersionInfo();
		group.activate(properties);
		return group;
	}

	/** Drops all tables; with pCreate, creates the system tables again. */
	public static DatabaseInfo reset(boolean pCreate) throws Exception
	{
		DatabaseInfo info = databaseInfo();
		try (Connection connection = info.getDataSource().getConnection(); Statement statement = connection.createStatement())
		{
			// CASCADE removes every object in the schema along with it, and IF EXISTS lets a reset
			// succeed on a database that has neither schema yet.
			statement.execute("DROP SCHEMA IF EXISTS FREEDOM CASCADE");
			statement.execute("DROP SCHEMA IF EXISTS APP_DATA CASCADE");
		}
		if (pCreate)
		{
			TableManager manager = new TableManager();
			manager.setDatabaseInfo(info);
			manager.addDatabaseGroupVersionInfo(coreGroup());
			manager.performUpdate();
		}
		return info;
	}
}
