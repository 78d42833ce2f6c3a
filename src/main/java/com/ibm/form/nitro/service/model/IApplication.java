/*
 * Exposes an application's stored fields, its organization, its container and its access object.
 * The access type is the parameter TApplicationAccess, so deployed subtypes can return a richer
 * access type. Changes are made through the setters and persisted by save. The static
 * uidFromIndicator converts an indicator into a uid.
 */
package com.ibm.form.nitro.service.model;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * An application of an organization, as designed.
 *
 * @param <TApplicationAccess> the access (roles and ownership) type of the application
 */
public interface IApplication<TApplicationAccess extends IApplicationAccess>
{
	/**
	 * @param pAppIndicator an application indicator, such as "_my_app"
	 * @return the application's uid, such as "my-app"
	 */
	static String uidFromIndicator(String pAppIndicator)
	{
		// Every underscore becomes a hyphen, then the first character is dropped: "_my_app"
		// becomes "-my-app" and then "my-app". replaceAll treats "_" as a regex, which matches
		// only the literal underscore. An empty indicator makes substring(1) throw
		// StringIndexOutOfBoundsException, and a null indicator throws NullPointerException.
		return pAppIndicator.replaceAll("_", "-").substring(1);
	}

	/**
	 * The root model, through which the user, org and application models are reached.
	 */
	IRootModel getContainer();

	TApplicationAccess getApplicationAccess();

	void setAutoCommit(boolean pValue);

	void save();

	String getContent();

	void setContent(String pContent);

	Timestamp getCreated();

	void setCreated(Timestamp pCreated);

	String getDescription();

	void setDescription(String pDescription);

	String getLabel();

	void setLabel(String pLabel);

	String getName();

	void setName(String pName);

	IEnhancedOrg getOrg();

	void setOrg(IEnhancedOrg pOrg);

	String getStatus();

	void setStatus(String pStatus);

	String getTags();

	String getUid();

	Timestamp getUpdated();

	void setUpdated(Timestamp pUpdated);

	String getUppercaseName();

	void setUppercaseName(String pUppercaseName);

	int getSourceVersion();

	void setSourceVersion(int pVersion);

	int getAppVersion();

	IDeploySettings getDeploySettings();

	Collection<IUser> getDesignUsers();

	Collection<IGroup> getDesignGroups();

	String getDisplayName();

	Collection<IAppPage> getDeployedAppPages();

	String getDeployedDefaultLaunchId();

	IUser getCreatedBy();

	IUser getLastModifiedBy();
}
