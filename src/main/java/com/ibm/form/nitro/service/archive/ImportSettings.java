/*
 * Holds three independent import flags, for auto-deploy, data import and id cleaning, each false
 * until its setter is called.
 */
package com.ibm.form.nitro.service.archive;

public class ImportSettings
{
	private boolean mAutoDeploy = false;
	private boolean mImportData = false;
	private boolean mCleanIds = false;

	public boolean isAutoDeploy()
	{
		return mAutoDeploy;
	}

	public void setAutoDeploy(boolean pAutoDeploy)
	{
		mAutoDeploy = pAutoDeploy;
	}

	public boolean isImportData()
	{
		return mImportData;
	}

	public void setImportData(boolean pImportData)
	{
		mImportData = pImportData;
	}

	public boolean isCleanIds()
	{
		return mCleanIds;
	}

	public void setCleanIds(boolean pCleanIds)
	{
		mCleanIds = pCleanIds;
	}
}
