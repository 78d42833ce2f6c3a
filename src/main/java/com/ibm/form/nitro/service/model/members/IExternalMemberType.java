/*
 * Tells users from groups, for member types and typed searches.
 */
package com.ibm.form.nitro.service.model.members;

/**
 * The kinds of directory members.
 */
public enum IExternalMemberType
{
	USER, GROUP
}
