/*
 * Finds the stored content-map entry for a page of a deployed app and wraps it in CMIS-backed page
 * content. The lookup tries the actual locale first and then the wildcard locale. Among the
 * matches it prefers a gzip copy when the client accepts gzip, otherwise it takes a plain copy.
 * The chosen entry's CMIS version and path, encoding, ETag, content type and length are combined
 * with the request's callback, namespace, detach, form and invite values and the inherited
 * generator manager, config and CSP flags.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.datastore.model.IContentMap;
import com.ibm.form.nitro.datastore.model.IContentMapData;
import com.ibm.form.nitro.endpoints.content.CMISPageContent;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerService;
import com.ibm.form.nitro.service.endpoints.RESTEnvironmentEnum;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.icu.util.ULocale;

import java.util.Iterator;

public class AbstractCMISContentEntryPoint extends AbstractContentEntryPoint
{
    /**
     * Returns null when neither locale has a content map. pAppVersion must parse as an int, or
     * Integer.parseInt throws NumberFormatException.
     */
    protected PageContent getCMISPageContent(String pOrgId, String pVersion, String pAppId, String pAppVersion,
            String pEnv, ULocale pRequestedLocale, ULocale pActualLocale, ULocale pFallbackLocale, String pPath,
            String pURLCallback, String pNamespace, String pDetachContextId, String pDetachId, String pFormName,
            String pRecordUID, String pInviteCode, boolean pGZipSupported, boolean pIsCacheable)
    {
        PageContent result = null;

        // get the content map for this page
        IContentMap foundContentMap = this.lookupContentMap(pOrgId, pAppId, Integer.parseInt(pAppVersion), pPath, pRequestedLocale, pActualLocale, pEnv, pGZipSupported);

        if (foundContentMap == null)
        { // try the wildcard locale

            // The fallback keeps the requested locale but searches under the wildcard locale tag,
            // so one deployed entry can serve any locale.
            foundContentMap = this.lookupContentMap(pOrgId, pAppId, Integer.parseInt(pAppVersion), pPath,
                    pRequestedLocale, ApplicationDeployerService.sWILDCARD_LOCALE, pEnv, pGZipSupported);

            if (foundContentMap != null)
            { // modify the etag to include the locale

                // Tags the ETag with the actual locale so that different locales served from the
                // same wildcard entry get distinct ETags; for example "abc" served for French
                // becomes "abc-fr".
                foundContentMap.setETag(foundContentMap.getETag() + "-" + pActualLocale);
            }
        }

        if (foundContentMap != null)
        {
            String encodingStr = foundContentMap.getEncoding();
            // Surrounding whitespace is trimmed before parsing, and any encoding the enum doesn't
            // recognise is treated as NONE.
            if (encodingStr != null) encodingStr = encodingStr.trim();
            RESTEncodingEnum encodingEnum = RESTEncodingEnum.fromString(encodingStr);
            if (encodingEnum == null) encodingEnum = RESTEncodingEnum.NONE;

            result = new CMISPageContent(foundContentMap.getCmisVersion(), foundContentMap.getCmisPath(),
                    pRequestedLocale, pActualLocale, pFallbackLocale, pURLCallback, pNamespace, pDetachContextId,
                    pDetachId, pFormName, pRecordUID, pInviteCode, encodingEnum, pIsCacheable, foundContentMap.getETag(),
                    foundContentMap.getContentType(), foundContentMap.getContentLength(), mGeneratorManager,
                    mNitroConfig, this.isUseRuntimeCSP(), this.isStrictCSP());
        }

        return result;
    }

    private IContentMap lookupContentMap(String pOrgId, String pAppId, int pAppVersion, String pPath,
            ULocale pRequestedLocale, ULocale pActualLocale, String pEnv, boolean pGZipSupported)
    {
        IContentMapData contentMapData = RootModelImpl.sDataStoreFactory.getContentMapData();

        IContentMap plainCMap = null;
        IContentMap gzipCMap = null;

        // The environment name is turned into the integer code the content-map store is queried
        // with.
        int env = RESTEnvironmentEnum.fromString(pEnv).getIntValue();

        // Entries are matched on the locale's language tag, such as "en-US", and returned
        // regardless of their encoding.
        Iterator<IContentMap> foundContentMaps = contentMapData.getContentMapsIgnoreEncoding(pOrgId, pAppId,
                pAppVersion, pPath, env, pActualLocale.toLanguageTag());

        // Each match overwrites the earlier one of its kind, so with duplicates the last gzip
        // entry and the last plain entry win.
        while (foundContentMaps.hasNext())
        {
            IContentMap currCMap = foundContentMaps.next();

            String encoding = currCMap.getEncoding();
            if (encoding != null) encoding = encoding.trim();

            if (RESTEncodingEnum.GZIP.toString().equals(encoding))
            { // remember the gzipped copy

                gzipCMap = currCMap;
            }
            else
            { // remember the plain copy

                plainCMap = currCMap;
            }
        }

        // When the client can't take gzip, or no gzip copy exists, the plain copy is returned;
        // this is null if only a gzip copy was stored.
        if (pGZipSupported && (gzipCMap != null))
        { // return the gzipped copy

            return gzipCMap;
        }

        return plainCMap;
    }
}
