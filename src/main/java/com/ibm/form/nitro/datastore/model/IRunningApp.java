/*
 * Deployed application with its name and a separately set uppercase name, description, created and
 * updated stamps, app and source versions and a short type. It also has an active window with an
 * inactive message and notify settings, and a default launch id. Tags, creator and last modifier
 * can only be read.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A deployed application, a row of FREEDOM.RUNNING_APPS.
 */
public interface IRunningApp
{
	String getOrgId();

	void setOrgId(String pOrgId);

	String getAppId();

	void setAppId(String pAppId);

	String getName();

	void setName(String pName);

	String getUppercaseName();

	void setUppercaseName(String pUppercaseName);

	String getDescription();

	void setDescription(String pDescription);

	Timestamp getCreated();

	void setCreated(Timestamp pCreated);

	Timestamp getUpdated();

	/**
	 * The setter takes java.util.Date while the getter returns Timestamp; a Timestamp is a Date,
	 * so either can be passed.
	 */
	void setUpdated(java.util.Date pUpdated);

	int getAppVersion();

	void setAppVersion(int pAppVersion);

	int getSourceVersion();

	void setSourceVersion(int pSourceVersion);

	/**
	 * Type is a short whose values this interface does not define.
	 */
	short getType();

	void setType(short pType);

	Timestamp getActiveStartDate();

	void setActiveStartDate(Timestamp pActiveStartDate);

	Timestamp getActiveEndDate();

	void setActiveEndDate(Timestamp pActiveEndDate);

	String getInactiveMessage();

	void setInactiveMessage(String pInactiveMessage);

	String getOnActiveNotify();

	void setOnActiveNotify(String pOnActiveNotify);

	String getOnDeactivateNotify();

	void setOnDeactivateNotify(String pOnDeactivateNotify);

	String getDeployedDefaultLaunchId();

	void setDeployedDefaultLaunchId(String pDeployedDefaultLaunchId);

	/**
	 * Tags come back as one String, not a collection.
	 */
	String getTags();

	IUser getCreatedBy();

	IUser getLastModifiedBy();
}
