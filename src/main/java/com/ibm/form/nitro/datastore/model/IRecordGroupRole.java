package com.ibm.form.nitro.datastore.model;

/**
 * A role a group holds on one record, a row of FREEDOM.RECORDS_GROUPS_ROLES.
 */
public interface IRecordGroupRole
{
}
