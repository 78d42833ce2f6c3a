/*
 * Content-map rows are created one at a time and deleted per app or per app version. Lookups go by
 * CMIS path (latest version) or by the key fields.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes where the deployed files of applications are kept.
 */
public interface IContentMapData
{
	void createContentMap(IContentMap pContentMap);

	void deleteContentMapByAppId(String pOrgId, String pAppId);

	void deleteContentMapByAppIdAndVersion(String pOrgId, String pAppId, int pAppVersion);

	IContentMap getContentMapByCMISPathByLatestVersion(String pOrgId, String pCmisPath);

	/**
	 * Matches the key fields but not encoding, so it may return several rows for callers to choose
	 * from.
	 */
	Iterator<IContentMap> getContentMapsIgnoreEncoding(String pOrgId, String pAppId, int pAppVersion, String pPath, int pEnv, String pLocale);

	/**
	 * Lists the locales for one path, env and version, which is the same key without the locale.
	 */
	Iterator<String> getLocalesForContentMap(String pOrgId, String pAppId, int pAppVersion, String pPath, int pEnv);
}
