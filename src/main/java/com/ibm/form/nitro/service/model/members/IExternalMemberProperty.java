/*
 * Shared property names, mapped per directory by IMemberManager.getSpecificPropertyId.
 */
package com.ibm.form.nitro.service.model.members;

/**
 * The member properties every directory offers, whatever it calls them.
 */
public enum IExternalMemberProperty
{
	id, loginName, displayName, email, extOrgId
}
