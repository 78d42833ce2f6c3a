/*
 * Finds organizations by internal id, external id or value, creating a missing one when
 * pCreateIfMissing is set. It also finds the single organization that owns a given user login,
 * group external id or app uid.
 */
package com.ibm.form.nitro.service.model;

import java.util.Iterator;

/**
 * Finds the organizations.
 */
public interface IOrgModel
{
	IRootModel getContainer();

	void setContainer(IRootModel pContainer);

	IOrg getOrgByExtId(String pExtId, boolean pCreateIfMissing);

	IOrg getOrgById(String pOrgId, boolean pCreateIfMissing);

	IOrg getOrgByValue(String pOrgValue, boolean pCreateIfMissing);

	Iterator<IOrg> getOrgs();

	IOrg findOrgByUniqueUserLoginId(String userLoginId);

	IOrg findOrgByUniqueGroupExtId(String groupExtId);

	IOrg findOrgByUniqueAppUid(String appUid);
}
