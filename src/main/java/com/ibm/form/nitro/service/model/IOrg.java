/*
 * An organization is identified three ways, by internal id, external id and value, each readable
 * and settable.
 */
package com.ibm.form.nitro.service.model;

/**
 * An organization (tenant) of the model.
 */
public interface IOrg
{
	String getOrgId();

	void setOrgId(String orgId);

	String getExtId();

	void setExtId(String extId);

	String getOrgValue();

	void setOrgValue(String orgValue);
}
