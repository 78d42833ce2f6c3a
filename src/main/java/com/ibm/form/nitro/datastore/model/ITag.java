/*
 * Tag with an id and text; its usage count is the only settable field.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A tag of an organization, a row of FREEDOM.TAGS.
 */
public interface ITag
{
	String getTagId();

	String getTag();

	int getUsageCount();

	void setUsageCount(int pUsageCount);
}
