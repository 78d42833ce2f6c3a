/*
 * Stand-in for the outside platform's database management API (not served by any registry): one
 * step of a table group's upgrade path, a SQL script that takes the group from its start version to
 * its end version.
 */
package com.ibm.form.platform.service.db.management;

import org.osgi.framework.Version;

public class DatabaseGroupUpgrade
{
	private final Version mStartVersion;

	private final Version mEndVersion;

	private final String mScript;

	public DatabaseGroupUpgrade(Version pStartVersion, Version pEndVersion, String pScript)
	{
		mStartVersion = pStartVersion;
		mEndVersion = pEndVersion;
		mScript = pScript;
	}

	public Version getStartVersion()
	{
		return mStartVersion;
	}

	public Version getEndVersion()
	{
		return mEndVersion;
	}

	/** @return the class path resource holding the step's SQL statements */
	public String getScript()
	{
		return mScript;
	}
}
