/*
 * Builds CMIS page content for a user's preview copy of an app by computing its storage path
 * directly rather than looking up a content map. In Domino mode the storage root is prefixed to
 * the path. Paths that contain a parent-directory segment are refused with null.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.endpoints.content.CMISPageContent;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.icu.util.ULocale;

/**
 * Provides preview capabilities for many standard content endpoints
 */
public class AbstractPreviewCMISContentEntryPoint extends AbstractContentEntryPoint
{
    protected PageContent getCMISPageContent(String pOrgId, String pVersion, String pAppId, String pPreviewUserId, String pEnv,
            ULocale pRequestedLocale, ULocale pActualLocale, ULocale pFallbackLocale, String pPath, String pURLCallback,
            String pNamespace, boolean pGZipSupported)
    {
        StringBuilder sb = new StringBuilder();

        if (RootModelImpl.sConfig.isDomino())
        { // prepend root folder name

            String rootPath = StorageFileFactory.getInstance().getRoot().getPath();
            sb.append(rootPath).append("/applications/p");
        }
        else
        {
            sb.append("/local/applications/p");
        }

        // Marks where the request-derived part starts, so only that part is checked for ".." and
        // not the storage root.
        int previewStart = sb.length();

        sb.append(pOrgId.replace('-', '_'));
        sb.append('/');
        // For example, org "o-1", user "u1", app "my-app" and path "index.html" give
        // "/local/applications/po_1/u1__my_app_preview/index.html".
        sb.append(pPreviewUserId).append("__").append(pAppId.replace('-', '_')).append("_preview/").append(pPath);

        if (hasParentSegment(sb.substring(previewStart)))
        {
            return null;
        }

        // Preview content has no CMIS version, no ETag, type or form identifiers, zero length and
        // no encoding, and is never cacheable.
        return new CMISPageContent(null, sb.toString(), pRequestedLocale, pActualLocale,
                pFallbackLocale, pURLCallback, pNamespace, null, null, null, null, null, RESTEncodingEnum.NONE, false,
                null, null, 0, this.mGeneratorManager, this.mNitroConfig, this.isUseRuntimeCSP(),this.isStrictCSP());
    }

    private static boolean hasParentSegment(String pPath)
    {
        // Splits on both forward and back slashes, and trims each segment, so "a\..\b" and "a/ ..
        // /b" are both refused.
        for (String segment : pPath.split("[/\\\\]"))
        {
            if ("..".equals(segment.trim()))
            {
                return true;
            }
        }
        return false;
    }
}
