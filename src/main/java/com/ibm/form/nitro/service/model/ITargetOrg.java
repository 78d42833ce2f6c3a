package com.ibm.form.nitro.service.model;

/**
 * An organization that a request targets, in place of the user's own organization.
 */
public interface ITargetOrg extends IOrg
{
}
