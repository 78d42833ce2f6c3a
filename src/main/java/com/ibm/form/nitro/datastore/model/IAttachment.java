/*
 * Attachment entity with mutable placement (application, form, item), an in-use flag, file
 * metadata and content. Id and uuid have no setters here; the uuid can be given to
 * IDataStoreFactory.createAttachment.
 */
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

	/**
	 * The in-use flag is a short, not a boolean. IAttachmentData changes it in the store with
	 * markAttachmentAsInUse and markAttachmentsAsNotInUse.
	 */
	short getInUse();

	void setInUse(short pInUse);

	String getFileName();

	void setFileName(String pFileName);

	String getContentType();

	void setContentType(String pContentType);

	byte[] getContent();

	void setContent(byte[] pContent);

	/** The folder that holds the content, a file named by the uuid, when the database holds none. */
	String getFileSystemPath();

	void setFileSystemPath(String pFileSystemPath);

	/**
	 * Creation time can be set but not read through this interface.
	 */
	void setCreationTime(Timestamp pCreationTime);
}
