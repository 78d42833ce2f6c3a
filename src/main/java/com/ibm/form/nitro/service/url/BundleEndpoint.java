/*
 * Serves static files packed in an OSGi bundle as one known endpoint. activate reads the component
 * properties once and fixes the name, version, accepted version range, priority and folder, and
 * the getters only return those values. resolve turns a request path into a bundle resource under
 * that folder and wraps a hit in ResourcePageContent. That content reads the file's bytes through
 * a URL stream and, in loadContent, fills in its type, ETag, length and caching headers. activate
 * must run before resolve, since mBundle and mDir are set only there.
 */
package com.ibm.form.nitro.service.url;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * An endpoint whose files are the resources of this bundle under a folder. Component properties:
 * endpointName, dir (the folder), and optionally endpointVersion (default: the bundle's version),
 * endpointVersionRange (default: every version) and priority (default 0).
 */
public class BundleEndpoint implements IKnownEndpoint
{

    private String       mName;

    private Version      mVersion;

    private VersionRange mVersionRange;

    private int          mPriority;

    private String       mDir;

    /**
     * Set in activate; resolve reads every file through this bundle.
     */
    private Bundle       mBundle;

    protected void activate(ComponentContext pContext)
    {
        Dictionary<String, Object> properties = pContext.getProperties();
        // The component's own bundle, so files are looked up in the bundle that declares this
        // component.
        mBundle = pContext.getBundleContext().getBundle();
        mName = (String) properties.get("endpointName");
        String dir = (String) properties.get("dir");
        // Ending the folder with "/" lets resolve join it to a path by plain concatenation: dir
        // "web" and path "js/app.js" give "web/js/app.js".
        mDir = dir.endsWith("/") ? dir : dir + "/";
        Object version = properties.get("endpointVersion");
        // The text is parsed as an OSGi version, so a malformed endpointVersion makes activation
        // fail with an IllegalArgumentException.
        mVersion = version != null ? new Version(version.toString()) : mBundle.getVersion();
        Object range = properties.get("endpointVersionRange");
        // An OSGi range written as a single version means that version or any later one, so
        // "0.0.0" accepts every version.
        mVersionRange = new VersionRange(range != null ? range.toString() : "0.0.0");
        Object priority = properties.get("priority");
        // A non-numeric priority makes Integer.parseInt throw NumberFormatException, and
        // activation fails.
        mPriority = priority != null ? Integer.parseInt(priority.toString()) : 0;
    }

    @Override
    public String getEndpointName()
    {
        return mName;
    }

    @Override
    public Version getEndpointVersion()
    {
        return mVersion;
    }

    @Override
    public VersionRange getEndpointVersionRange()
    {
        return mVersionRange;
    }

    @Override
    public int getPriority()
    {
        return mPriority;
    }

    /**
     * Paths that climb out of the folder ("..") find nothing.
     */
    @Override
    public PageContent resolve(String pPath, boolean pDebug)
    {
        // One leading slash is dropped, so "/a.js" and "a.js" name the same resource under mDir.
        String path = pPath.startsWith("/") ? pPath.substring(1) : pPath;
        // Wrapping the path in slashes lets one test catch ".." as the first, a middle or the last
        // segment: "../x" becomes "/../x/" and is refused, while "..x" becomes "/..x/" and passes.
        // Any backslash is refused as well.
        if (("/" + path + "/").contains("/../") || path.contains("\\"))
            return null;
        // Bundle.getResource gives null for a missing entry, and resolve passes that on as "no
        // file".
        URL resource = mBundle.getResource(mDir + path);
        return resource == null ? null : new ResourcePageContent(resource, path);
    }

    /**
     * One file of the endpoint; its ETag is the Base64 SHA-1 of its bytes.
     */
    static class ResourcePageContent extends AbstractStaticCachePageContent
    {

        private final URL    mResource;

        private final String mPath;

        ResourcePageContent(URL pResource, String pPath)
        {
            super(null, null, null, null, null);
            mResource = pResource;
            mPath = pPath;
            mCacheEntity = true;
        }

        @Override
        protected void loadContent(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest, RESTHttpHeaders pHeaders,
                UriInfo pUriInfo)
        {
            // The registry is asked with the lower-cased path, so "LOGO.PNG" and "logo.png" get
            // the same type; with no registry or no match the type is application/octet-stream.
            String mimeType = pMIMETypeRegistry == null ? null : pMIMETypeRegistry.lookupMimeType(mPath.toLowerCase());
            mContentType = mimeType != null ? mimeType : "application/octet-stream";
            // The whole file is read into memory once, so the digest and the length both come from
            // the same bytes.
            byte[] bytes = getEntity(pRequest, pHeaders, RESTEncodingEnum.NONE, pUriInfo);
            try
            {
                // Every Java platform must provide SHA-1, so the catch below is not expected to
                // run.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
                // Only the unencoded variant gets an ETag and a length, matching
                // getEntityInternal, which serves no other encoding.
                mETagByEncoding.put(RESTEncodingEnum.NONE, new EntityTag(Base64.encodeBase64String(digest)));
            }
            catch (NoSuchAlgorithmException ex)
            {
                throw new ServicesPlatformException(ex);
            }
            mContentLengthByEncoding.put(RESTEncodingEnum.NONE, bytes.length);
            mCacheControl = new CacheControl();
            // 604800 seconds is seven days.
            mCacheControl.setMaxAge(604800);
            mAvailable = true;
        }

        @Override
        protected byte[] getEntityInternal(RESTRequest pRequest, RESTHttpHeaders pHeaders, RESTEncodingEnum pEncoding,
                UriInfo pUriInfo)
        {
            // Only the unencoded bytes exist; a null for gzip or any other encoding means this
            // content has no such variant.
            if (pEncoding != RESTEncodingEnum.NONE)
                return null;
            try
            {
                // The stream is closed in finally, so a read failure does not leave it open; the
                // IOException is then rethrown wrapped.
                InputStream in = mResource.openStream();
                try
                {
                    return IOUtils.toByteArray(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException ex)
            {
                throw new ServicesPlatformException(ex);
            }
        }
    }
}
