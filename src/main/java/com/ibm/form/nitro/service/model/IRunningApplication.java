/*
 * Manages deployed forms in the same way as IDataEntryApplication, and adds isActive and the
 * message shown while the application is inactive.
 */
package com.ibm.form.nitro.service.model;

import java.util.List;

/**
 * A deployed application as it runs, with its active window.
 */
public interface IRunningApplication extends IApplication<IDataEntryApplicationAccess>
{
	IForm addDeployedForm(IForm pAfterForm, String pFormId);

	void removeDeployedForm(IForm pForm);

	List<IForm> getDeployedForms();

	IForm getForm(String pFormId);

	IForm getFormByName(String pFormName);

	boolean isActive();

	String getInactiveMessage();
}
