/*
 * Bean view of an application row, built empty by createApplication. Properties with only a
 * getter, such as the author fields, tags, app version, deployed launch id and everyone access,
 * can be read but not set through this interface. The creating and last modifying users come back
 * as IUser entities rather than ids.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * A designed application, a row of FREEDOM.APPLICATIONS with its author, tags and deployed version.
 */
public interface IApp
{
	String getUuid();

	void setUuid(String pUuid);

	String getOrgId();

	void setOrgId(String pOrgId);

	String getName();

	void setName(String pName);

	/**
	 * A separate property with its own setter; nothing in this interface derives it from setName.
	 */
	String getUppercaseName();

	void setUppercaseName(String pUppercaseName);

	String getLabel();

	void setLabel(String pLabel);

	String getTitle();

	void setTitle(String pTitle);

	String getDescription();

	void setDescription(String pDescription);

	String getStatus();

	void setStatus(String pStatus);

	String getContent();

	void setContent(String pContent);

	Timestamp getCreated();

	void setCreated(Timestamp pCreated);

	Timestamp getUpdated();

	void setUpdated(Timestamp pUpdated);

	int getSourceVersion();

	void setSourceVersion(int pSourceVersion);

	String getOwnerId();

	void setOwnerId(String pOwnerId);

	String getAuthorName();

	String getAuthorEmail();

	String getTags();

	int getAppVersion();

	String getDeployedDefaultLaunchId();

	boolean isEveryoneAccess();

	IUser getCreatedBy();

	IUser getLastModifiedBy();
}
