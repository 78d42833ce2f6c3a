/*
 * Single access point that callers ask for the directory's IMemberManager.
 */
package com.ibm.form.nitro.service.model.members;

/**
 * Provides the member manager of the configured directory.
 */
public interface IMemberManagerProvider
{
	IMemberManager getMemberManager();
}
