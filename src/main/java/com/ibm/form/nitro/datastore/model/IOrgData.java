/*
 * Organizations are found by id, external id or value. They can also be listed by an app uid, a
 * group external id or a user login id.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes organizations.
 */
public interface IOrgData
{
	void createOrg(IOrg pOrg);

	void updateOrg(IOrg pOrg);

	IOrg getOrg(String pOrgId);

	IOrg getOrgByExtId(String pExtId);

	IOrg getOrgByValue(String pValue);

	Iterator<IOrg> getOrgs();

	Iterator<IOrg> findOrgsByAppUid(String pAppUid);

	Iterator<IOrg> findOrgsByGroupExtId(String pExtGroupId);

	Iterator<IOrg> findOrgsByUserLoginId(String pLoginId);
}
