/*
 * Stored file of an application: file id, name, content type, author, bytes and creation time. The
 * numeric id is read-only and the application id write-only.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * A file of an application, a row of FREEDOM.LOCAL_STORAGE.
 */
public interface ILocalStorage
{
	/**
	 * A long here, while IDataStoreFactory.createLocalStorage takes the id as an int.
	 */
	long getId();

	String getFileId();

	void setFileId(String pFileId);

	String getFileName();

	void setFileName(String pFileName);

	String getContentType();

	void setContentType(String pContentType);

	String getAuthorName();

	void setAuthorName(String pAuthorName);

	byte[] getContent();

	void setContent(byte[] pContent);

	Timestamp getCreationTime();

	void setCreationTime(Timestamp pCreationTime);

	void setApplicationId(String pApplicationId);
}
