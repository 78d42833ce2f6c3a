/*
 * Bean view of an access document, built empty by createApplicationAccess; only the content can be
 * read back, every other property is write-only through this interface.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * The access document of an application, a row of FREEDOM.APPLICATIONACCESS.
 */
public interface IApplicationAccess
{
	void setUuid(String pUuid);

	void setApplicationUid(String pApplicationUid);

	void setAppAccess(String pAppAccess);

	void setTitle(String pTitle);

	String getContent();

	void setContent(String pContent);

	void setAuthorName(String pAuthorName);

	void setAuthorEmail(String pAuthorEmail);

	void setAuthorUri(String pAuthorUri);

	void setUpdated(Timestamp pUpdated);
}
