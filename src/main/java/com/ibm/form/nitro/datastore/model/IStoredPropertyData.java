/*
 * String key-value store split by namespace. A single value or a whole namespace as a map can be
 * read, and single keys set or deleted.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Map;

/**
 * Reads and writes named values kept by namespace.
 */
public interface IStoredPropertyData
{
	String getValue(String pNamespace, String pKey);

	Map<String, String> getAllValues(String pNamespace);

	void setValue(String pNamespace, String pKey, String pValue);

	void deleteProperty(String pNamespace, String pKey);
}
