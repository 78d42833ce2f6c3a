/*
 * Reports the signed-in user's display name, e-mail, realm and group ids as the sign-in supplied
 * them.
 */
package com.ibm.form.nitro.service.model;

/**
 * Tells what the sign-in knows of the current user.
 */
public interface ICurrentUserInfoProvider
{
	String getDisplayName();

	String getEmailAddress();

	String getRealmName();

	String[] getGroupIds();
}
