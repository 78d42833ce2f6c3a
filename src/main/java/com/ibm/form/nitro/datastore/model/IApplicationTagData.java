/*
 * Creates application-tag links, and deletes either one link by app and tag id or every link of an
 * app.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes the tags of applications.
 */
public interface IApplicationTagData
{
	void createApplicationTag(IApplicationTag pTag);

	void deleteApplicationTag(String pAppId, String pTagId);

	void deleteApplicationTagByAppID(String pAppId);
}
