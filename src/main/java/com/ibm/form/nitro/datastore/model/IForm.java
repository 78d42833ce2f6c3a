/*
 * Form entity keyed by app and form id, with an alias, label, display order and default flag; the
 * org id can be set but not read here.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A form of an application, a row of FREEDOM.FORMS.
 */
public interface IForm
{
	String getAppId();

	void setAppId(String pAppId);

	String getFormId();

	void setFormId(String pFormId);

	String getAlias();

	void setAlias(String pAlias);

	String getLabel();

	void setLabel(String pLabel);

	int getFormOrder();

	void setFormOrder(int pFormOrder);

	/**
	 * The getter is named getIsDefault rather than isDefault.
	 */
	boolean getIsDefault();

	void setIsDefault(boolean pIsDefault);

	void setOrgId(String pOrgId);
}
