/*
 * Given a user's external id, returns one sorted page of directory groups, with its next-page
 * token, that grant the user further access.
 */
package com.ibm.form.nitro.service.model;

import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalGroup;

/**
 * Provides further groups that give a user access.
 */
public interface IAccessGroupProvider
{
	ExternalResultSet<IExternalGroup> getGroups(String pExternalUserId);
}
