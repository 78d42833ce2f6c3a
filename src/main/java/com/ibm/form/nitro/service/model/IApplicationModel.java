/*
 * Looks up the applications of an organization, both as designed and as running. Running
 * applications can be fetched by an org id string or by an IOrg. The listing methods return
 * IClosableIterator rather than a plain Iterator; the exception is the group lookup, which returns
 * Iterator.
 */
package com.ibm.form.nitro.service.model;

import com.ibm.form.nitro.service.common.IClosableIterator;

import java.util.Iterator;

/**
 * Finds the applications of the organizations.
 */
public interface IApplicationModel
{
	IRootModel getContainer();

	void setContainer(IRootModel pContainer);

	IClosableIterator<IApplication<?>> listAllApplications(IOrg pOrg);

	IApplication<?> getApplicationById(IOrg pOrg, String pApplicationId);

	IApplication<?> getApplicationByIdElevated(IOrg pOrg, String pApplicationId);

	IRunningApplication getRunningApplicationById(String pOrgId, String pApplicationId);

	IRunningApplication getRunningApplicationById(IOrg pOrg, String pApplicationId);

	IClosableIterator<IApplication<?>> listAllRunningApplications(IOrg pOrg);

	IClosableIterator<IApplication<?>> listInvalidRunningApplications(IOrg pOrg);

	Iterator<IApplication> listAllApplicationsByGroupId(String pOrgId, String pGroupId);
}
