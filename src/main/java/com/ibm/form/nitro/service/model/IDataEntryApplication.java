/*
 * Adds deployed forms and pages to an application. Forms are inserted after a given form, found by
 * id or by name, and removed. Pages are added with a uid, alias, label and order. The access type
 * is IDataEntryApplicationAccess, which adds record permission checks.
 */
package com.ibm.form.nitro.service.model;

import java.util.List;

/**
 * A deployed application, with its forms and pages.
 */
public interface IDataEntryApplication extends IApplication<IDataEntryApplicationAccess>
{
	IDataEntryAppDeployedInfo getDeployedInfo();

	IForm addDeployedForm(IForm pAfterForm, String pFormId);

	void removeDeployedForm(IForm pForm);

	List<IForm> getDeployedForms();

	IForm getForm(String pFormId);

	IForm getFormByName(String pFormName);

	boolean isExposeServicesDataAvailable();

	boolean isExposeRead();

	boolean isExposeWrite();

	IAppPage addDeployedAppPage(String pAppPageUid, String pAlias, String pLabel, int pOrder);

	void removeDeployedAppPage(IAppPage pDeployedAppPage);
}
