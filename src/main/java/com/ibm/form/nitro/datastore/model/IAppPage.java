/*
 * Bean view of a page built by createAppPage, which seeds orgid, appid, apppageid, alias, label
 * and order; the page id has no setter.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A page of an application, a row of FREEDOM.APP_PAGES.
 */
public interface IAppPage
{
	String getAppPageId();

	String getAlias();

	void setAlias(String pAlias);

	String getLabel();

	void setLabel(String pLabel);

	boolean getIsDefault();

	void setIsDefault(boolean pIsDefault);

	void setOrder(int pOrder);
}
