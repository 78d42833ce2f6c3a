/*
 * Describes a stored deployed file by org, app, app version, path, environment and locale, plus
 * its CMIS path and version, encoding, ETag, length and content type. Of the key fields, only the
 * app version can be read back.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Where a deployed file of an application is kept, a row of FREEDOM.CONTENT_MAP.
 */
public interface IContentMap
{
	void setOrgId(String pOrgId);

	void setAppId(String pAppId);

	int getAppVersion();

	void setAppVersion(int pAppVersion);

	void setPath(String pPath);

	/**
	 * pEnv is an int code whose values this interface does not define.
	 */
	void setEnv(int pEnv);

	void setLocale(String pLocale);

	String getEncoding();

	void setEncoding(String pEncoding);

	String getCmisPath();

	void setCmisPath(String pCmisPath);

	String getCmisVersion();

	void setCmisVersion(String pCmisVersion);

	String getETag();

	void setETag(String pETag);

	int getContentLength();

	void setContentLength(int pContentLength);

	String getContentType();

	void setContentType(String pContentType);
}
