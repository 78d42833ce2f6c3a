/*
 * Holds the upgrade options, all false by default. upgradeApplication reads three of them: compile
 * runs when compile or deploy is set, deploy runs only after a successful compile, and submitted
 * data is replaced only as part of a deploy.
 */
package com.ibm.form.nitro.service.archive;

public class UpgradeSettings
{
	private boolean mReplaceEmbeddedData;
	private boolean mReplaceSubmittedData;
	private boolean mDeployAfterUpgrade;
	private boolean mCompileAfterUpgrade;

	public boolean isReplaceEmbeddedData()
	{
		return mReplaceEmbeddedData;
	}

	public void setReplaceEmbeddedData(boolean pReplaceEmbeddedData)
	{
		mReplaceEmbeddedData = pReplaceEmbeddedData;
	}

	public boolean isReplaceSubmittedData()
	{
		return mReplaceSubmittedData;
	}

	public void setReplaceSubmittedData(boolean pReplaceSubmittedData)
	{
		mReplaceSubmittedData = pReplaceSubmittedData;
	}

	public boolean isDeployAfterUpgrade()
	{
		return mDeployAfterUpgrade;
	}

	public void setDeployAfterUpgrade(boolean pDeployAfterUpgrade)
	{
		mDeployAfterUpgrade = pDeployAfterUpgrade;
	}

	public boolean isCompileAfterUpgrade()
	{
		return mCompileAfterUpgrade;
	}

	public void setCompileAfterUpgrade(boolean pCompileAfterUpgrade)
	{
		mCompileAfterUpgrade = pCompileAfterUpgrade;
	}
}
