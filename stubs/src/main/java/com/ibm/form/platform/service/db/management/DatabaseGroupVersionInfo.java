/*
 * Stand-in for the outside platform's database management API (not served by any registry): a table
 * group, a DS component whose properties name the group (groupName), the version its tables must
 * have (groupVersion), the database types it serves (databaseTypes) and its upgrade steps
 * (upgrades, each "startVersion=script resource"; a step ends where the next one starts, the last
 * at the group version).
 */
package com.ibm.form.platform.service.db.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

public class DatabaseGroupVersionInfo
{
	private String mGroupName;

	private Version mGroupVersion;

	private DatabaseType[] mDatabaseTypes;

	private final List<DatabaseGroupUpgrade> mUpgrades = new ArrayList<DatabaseGroupUpgrade>();

	public void activate(Map<String, Object> pProperties)
	{
		mGroupName = (String) pProperties.get("groupName");
		mGroupVersion = Version.parseVersion((String) pProperties.get("groupVersion"));
		String[] types = toArray(pProperties.get("databaseTypes"));
		mDatabaseTypes = new DatabaseType[types.length];
		for (int i = 0; i < types.length; i++)
		{
			mDatabaseTypes[i] = DatabaseType.valueOf(types[i].trim());
		}
		String[] upgrades = toArray(pProperties.get("upgrades"));
		for (int i = 0; i < upgrades.length; i++)
		{
			String[] step = upgrades[i].split("=", 2);
			Version end = i + 1 < upgrades.length ? Version.parseVersion(upgrades[i + 1].split("=", 2)[0]) : mGroupVersion;
			mUpgrades.add(new DatabaseGroupUpgrade(Version.parseVersion(step[0]), end, step[1].trim()));
		}
	}

	private static String[] toArray(Object pValue)
	{
		return pValue instanceof String[] ? (String[]) pValue : ((String) pValue).split(",");
	}

	public String getGroupName()
	{
		return mGroupName;
	}

	public Version getGroupVersion()
	{
		return mGroupVersion;
	}

	public DatabaseType[] getAllAssociatedDatabaseTypes()
	{
		return mDatabaseTypes;
	}

	/** @return the upgrade steps in ascending order of their start versions */
	public List<DatabaseGroupUpgrade> getUpgrades()
	{
		return mUpgrades;
	}
}
