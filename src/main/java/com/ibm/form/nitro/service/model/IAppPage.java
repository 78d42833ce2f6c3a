/*
 * Page metadata is changed through the setters and persisted by save. isUserAuthorized answers,
 * per user, whether the page is accessible.
 */
package com.ibm.form.nitro.service.model;

/**
 * A page of a deployed application.
 */
public interface IAppPage
{
	String getId();

	String getAlias();

	void setAlias(String pAlias);

	String getLabel();

	void setLabel(String pLabel);

	void setOrder(int pOrder);

	boolean isDefault();

	void setDefault(boolean pIsDefault);

	boolean isUserAuthorized(IUser pUser);

	void setAutoCommit(boolean pAutoCommit);

	void save();
}
