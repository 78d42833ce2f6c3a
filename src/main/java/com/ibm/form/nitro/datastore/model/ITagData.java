/*
 * Tags are created, updated and deleted as entities or by id. They are looked up by value or per
 * app, each with a ForUpdate variant, or as a tag cloud per org.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes tags.
 */
public interface ITagData
{
	void createTag(ITag pTag);

	void updateTag(ITag pTag);

	void deleteTag(ITag pTag);

	void deleteTag(String pTagId);

	ITag getTagByValueForUpdate(String pOrgId, String pTag);

	Iterator<ITag> getTagsByApplication(String pOrgId, String pAppId);

	Iterator<ITag> getTagsByApplicationForUpdate(String pOrgId, String pAppId);

	Iterator<ITag> getTagCloud(String pOrgId, int pMax);

	/**
	 * Changes a tag's count by org and tag id without loading an ITag.
	 */
	void updateUsageCount(String pOrgId, String pTagId, int pCount);
}
