package com.ibm.form.nitro.datastore.model;

/**
 * The membership of a user in a group, a row of FREEDOM.USER_GROUPS.
 */
public interface IUserGroup
{
}
