package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * An uploaded file of a record, a row of FREEDOM.ATTACHMENTS.
 */
public interface IAttachment
{
	String getId();

	String getUuid();

	String getApplicationId();

	void setApplicationId(String pApplicationId);

	String getFormId();

	void setFormId(String pFormId);

	String getItemId();

	void setItemId(String pItemId);

	short getInUse();

	void setInUse(short pInUse);

	String getFileName();

	void setFileName(String pFileName);

	String getContentType();

	void setContentType(String pContentType);

	byte[] getContent();

	void setContent(byte[] pContent);

	String getFileSystemPath();

	void setCreationTime(Timestamp pCreationTime);
}
