package com.ibm.form.nitro.service.org.impl;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.tenancy.OrgUtils;

/**
 * A context aware implementation of an Org, it delegates every call to the
 * current Org returned by OrgUtils.
 * 
 * 
 */
public class ContextAwareOrg implements IOrg {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pOrg)
	{
		// Every call resolves the current org afresh, so this wrapper holds no state and always
		// reflects whichever org is current when the call is made.
		return OrgUtils.internalGetOrg().equals(pOrg);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOrgValue()
	{
		return OrgUtils.internalGetOrg().getOrgValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOrgValue(String orgValue)
	{
		// Setters write through to the current org object, not to this wrapper.
		OrgUtils.internalGetOrg().setOrgValue(orgValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOrgId()
	{
		return OrgUtils.internalGetOrg().getOrgId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOrgId(String orgId)
	{
		OrgUtils.internalGetOrg().setOrgId(orgId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtId()
	{
		return OrgUtils.internalGetOrg().getExtId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExtId(String extId)
	{
		OrgUtils.internalGetOrg().setExtId(extId);
	}
}
