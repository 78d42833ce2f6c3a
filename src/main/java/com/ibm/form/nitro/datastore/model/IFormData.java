/*
 * Forms are created, updated and deleted as whole entities and looked up by id, alias or app.
 * These lookups take an app id but no org.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes the forms of applications.
 */
public interface IFormData
{
	void createForm(IForm pForm);

	void updateForm(IForm pForm);

	void deleteForm(IForm pForm);

	IForm getForm(String pAppId, String pFormId);

	IForm getFormByAlias(String pAppId, String pAlias);

	Iterator<IForm> getFormsByApp(String pAppId);

	Iterator<IForm> getFormsByAppWithUR(String pAppId);

	/**
	 * Searches by form id alone, across applications.
	 */
	Iterator<IForm> getExistFormsByFormIdWithUR(String pFormId);
}
