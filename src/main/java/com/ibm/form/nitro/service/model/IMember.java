package com.ibm.form.nitro.service.model;

/**
 * A member of an organization: a user or a group.
 */
public interface IMember
{
}
