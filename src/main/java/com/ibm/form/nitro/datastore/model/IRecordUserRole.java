package com.ibm.form.nitro.datastore.model;

/**
 * A role a user holds on one record, a row of FREEDOM.RECORDS_USERS_ROLES.
 */
public interface IRecordUserRole
{
}
