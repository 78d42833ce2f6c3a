/*
 * Organization with an internal id, a value string and an external id, all settable.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A row of FREEDOM.ORGS.
 */
public interface IOrg
{
	String getOrgId();

	void setOrgId(String pOrgId);

	String getOrgValue();

	void setOrgValue(String pOrgValue);

	String getExtId();

	void setExtId(String pExtId);
}
