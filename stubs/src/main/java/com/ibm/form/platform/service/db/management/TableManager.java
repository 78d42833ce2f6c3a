/*
 * Stand-in for the outside platform's database management API (not served by any registry): keeps
 * the program's system tables in step with the table groups (DatabaseGroupVersionInfo services).
 * The version of each group is kept in FREEDOM.TABLE_GROUP_VERSIONS; performUpdate runs the
 * group's upgrade scripts from the stored version to the required one, and scanForProcessing
 * publishes a DataSourceAndOverrides service (property groupName) for every group that is current.
 */
package com.ibm.form.platform.service.db.management;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

public class TableManager
{
	private static final Log sLog = LogFactory.getLog(TableManager.class);

	private static final String VERSION_TABLE = "FREEDOM.TABLE_GROUP_VERSIONS";

	private DatabaseInfo mDatabaseInfo;

	private BundleContext mBundleContext;

	private final List<DatabaseGroupVersionInfo> mGroups = new CopyOnWriteArrayList<DatabaseGroupVersionInfo>();

	private final Map<String, ServiceRegistration<?>> mPublished = new ConcurrentHashMap<String, ServiceRegistration<?>>();

	public void setDatabaseInfo(DatabaseInfo pDatabaseInfo)
	{
		mDatabaseInfo = pDatabaseInfo;
	}

	public void addDatabaseGroupVersionInfo(DatabaseGroupVersionInfo pInfo)
	{
		mGroups.add(pInfo);
	}

	public void removeDatabaseGroupVersionInfo(DatabaseGroupVersionInfo pInfo)
	{
		mGroups.remove(pInfo);
	}

	protected void activate(ComponentContext pContext)
	{
		mBundleContext = pContext.getBundleContext();
		try
		{
			scanForProcessing();
		}
		catch (RuntimeException e)
		{
			sLog.error("The table groups could not be checked", e);
		}
	}

	protected void deactivate(ComponentContext pContext)
	{
		for (ServiceRegistration<?> registration : mPublished.values())
		{
			registration.unregister();
		}
		mPublished.clear();
		mBundleContext = null;
	}

	public boolean checkGroupVersionTableExists(DatabaseInfo pDatabaseInfo) throws SQLException
	{
		try (Connection connection = pDatabaseInfo.getDataSource().getConnection();
				ResultSet tables = connection.getMetaData().getTables(null, "freedom", "table_group_versions", null))
		{
			return tables.next();
		}
	}

	public DatabaseProductInfo getDatabaseProductInfo(DatabaseInfo pDatabaseInfo)
	{
		try (Connection connection = pDatabaseInfo.getDataSource().getConnection())
		{
			return new DatabaseProductInfo(DatabaseType.fromName(connection.getMetaData().getDatabaseProductName()));
		}
		catch (SQLException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	/**
	 * @return the version stored for the group, 0.0.0 when the group or the version table is missing
	 */
	public Version getActualGroupVersion(DatabaseInfo pDatabaseInfo, DatabaseProductInfo pProductInfo, String pGroupName)
	{
		try (Connection connection = pDatabaseInfo.getDataSource().getConnection())
		{
			return readVersion(connection, pGroupName);
		}
		catch (SQLException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	private Version readVersion(Connection pConnection, String pGroupName) throws SQLException
	{
		try (ResultSet tables = pConnection.getMetaData().getTables(null, "freedom", "table_group_versions", null))
		{
			if (!tables.next())
			{
				return Version.emptyVersion;
			}
		}
		try (PreparedStatement statement = pConnection.prepareStatement("SELECT VERSION FROM " + VERSION_TABLE + " WHERE GROUP_NAME = ?"))
		{
			statement.setString(1, pGroupName);
			ResultSet result = statement.executeQuery();
			return result.next() ? Version.parseVersion(result.getString(1)) : Version.emptyVersion;
		}
	}

	/**
	 * @return the steps that take the group from pFrom to pTo, in the order they must run
	 */
	public Collection<DatabaseGroupUpgrade> determineUpgradePath(DatabaseInfo pDatabaseInfo, String pGroupName, Version pFrom, Version pTo)
	{
		List<DatabaseGroupUpgrade> path = new ArrayList<DatabaseGroupUpgrade>();
		DatabaseGroupVersionInfo group = findGroup(pGroupName);
		if (group != null)
		{
			for (DatabaseGroupUpgrade upgrade : group.getUpgrades())
			{
				if (upgrade.getStartVersion().compareTo(pFrom) >= 0 && upgrade.getEndVersion().compareTo(pTo) <= 0)
				{
					path.add(upgrade);
				}
			}
		}
		return path;
	}

	private DatabaseGroupVersionInfo findGroup(String pGroupName)
	{
		for (DatabaseGroupVersionInfo group : mGroups)
		{
			if (group.getGroupName().equals(pGroupName))
			{
				return group;
			}
		}
		return null;
	}

	/**
	 * Creates the version table when missing and runs, for every group of this database's type,
	 * each upgrade step from the stored version to the group version, one transaction a step.
	 */
	public synchronized void performUpdate()
	{
		try (Connection connection = mDatabaseInfo.getDataSource().getConnection())
		{
			DatabaseType type = DatabaseType.fromName(connection.getMetaData().getDatabaseProductName());
			connection.setAutoCommit(false);
			try (Statement statement = connection.createStatement())
			{
				statement.execute("CREATE SCHEMA IF NOT EXISTS FREEDOM");
				statement.execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (GROUP_NAME VARCHAR(100) NOT NULL PRIMARY KEY, VERSION VARCHAR(40) NOT NULL)");
			}
			connection.commit();
			for (DatabaseGroupVersionInfo group : mGroups)
			{
				if (!Arrays.asList(group.getAllAssociatedDatabaseTypes()).contains(type))
				{
					continue;
				}
				Version actual = readVersion(connection, group.getGroupName());
				for (DatabaseGroupUpgrade upgrade : determineUpgradePath(mDatabaseInfo, group.getGroupName(), actual, group.getGroupVersion()))
				{
					runStep(connection, group.getGroupName(), upgrade);
				}
			}
		}
		catch (SQLException | IOException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	private void runStep(Connection pConnection, String pGroupName, DatabaseGroupUpgrade pUpgrade) throws SQLException, IOException
	{
		String script;
		try (InputStream in = TableManager.class.getClassLoader().getResourceAsStream(pUpgrade.getScript()))
		{
			if (in == null)
			{
				throw new IOException("Missing table script " + pUpgrade.getScript());
			}
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement statement = pConnection.createStatement())
		{
			for (String sql : script.split(";\\s*(\\r?\\n|$)"))
			{
				if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty())
				{
					statement.execute(sql);
				}
			}
			try (PreparedStatement delete = pConnection.prepareStatement("DELETE FROM " + VERSION_TABLE + " WHERE GROUP_NAME = ?");
					PreparedStatement insert = pConnection.prepareStatement("INSERT INTO " + VERSION_TABLE + " (GROUP_NAME, VERSION) VALUES (?, ?)"))
			{
				delete.setString(1, pGroupName);
				delete.executeUpdate();
				insert.setString(1, pGroupName);
				insert.setString(2, pUpgrade.getEndVersion().toString());
				insert.executeUpdate();
			}
			pConnection.commit();
			sLog.info("Table group " + pGroupName + " is now at version " + pUpgrade.getEndVersion());
		}
		catch (SQLException e)
		{
			pConnection.rollback();
			throw e;
		}
	}

	/**
	 * Publishes a DataSourceAndOverrides service for each group whose tables are current.
	 */
	public synchronized void scanForProcessing()
	{
		BundleContext context = mBundleContext;
		for (DatabaseGroupVersionInfo group : mGroups)
		{
			String name = group.getGroupName();
			if (context == null || mPublished.containsKey(name)
					|| getActualGroupVersion(mDatabaseInfo, null, name).compareTo(group.getGroupVersion()) != 0)
			{
				continue;
			}
			Dictionary<String, Object> properties = new Hashtable<String, Object>();
			properties.put("groupName", name);
			mPublished.put(name, context.registerService(DataSourceAndOverrides.class, new DataSourceAndOverrides(mDatabaseInfo.getDataSource()), properties));
		}
	}
}
