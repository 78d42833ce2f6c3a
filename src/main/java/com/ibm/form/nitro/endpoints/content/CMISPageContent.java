/*
 * Serves one stored file as page content with cache headers, ETags and an optional
 * Content-Security-Policy. The constructor either takes known metadata (ETag, length, type) and
 * marks the content validated, or leaves the metadata for loadContent, which fetches the bytes,
 * hashes them for the ETag and sets cache control. getEntityInternal reads the file from storage
 * and lets the generator manager inject content. injectToBuilder adds an override header and the
 * runtime CSP, whose nonce is created once per instance in the constructor.
 */
package com.ibm.form.nitro.endpoints.content;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.url.AbstractStaticCachePageContent;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class CMISPageContent extends AbstractStaticCachePageContent {

  // input fields
  private String mPath;
  /**
   * The encoding the content is requested in. For GZIP, loadContent strips this encoding's file
   * extension from mPath before the MIME lookup.
   */
  private RESTEncodingEnum mEncoding;
  /**
   * Chooses between long-lived caching and no caching at all, both in the constructor and in
   * loadContent.
   */
  private boolean mIsCachable;
  /**
   * Set only in the constructor, and stays null unless runtime CSP is both enabled and strict.
   * getRuntimeCSP puts it in place of "{nonce}".
   */
  protected volatile String mCSPNonce = null;

  public CMISPageContent(String pVersion,
                          String pPath,
                          ULocale pRequestedLocale,
                          ULocale pActualLocale,
                          ULocale pFallbackLocale,
                          String pURLCallback,
                          String pNamespace,
                          String pDetachContextId,
                          String pDetachId,
                          String pFormName,
                          String pRecordUID,
                          String pInviteCode,
                          RESTEncodingEnum pEncoding,
                          boolean pIsCachable,
                          String pETag,
                          String pContentType,
                          int pContentLength,
                          IGeneratorManager pGeneratorManager,
                          NitroConfig pNitroConfig,
                          boolean pUseRuntimeCSP,
                          boolean pIsStrictCSP) {
    super(pRequestedLocale, pActualLocale, pFallbackLocale, pURLCallback, pNamespace, pDetachContextId, pDetachId, pFormName, pRecordUID, pInviteCode, pGeneratorManager, pNitroConfig);
    mPath = pPath;
    mEncoding = pEncoding;
    mIsCachable = pIsCachable;
    mUseRuntimeCSP = pUseRuntimeCSP;

    // With a known ETag, the ETag and length are recorded only under pEncoding, and the file is
    // not read to build them.
    if(pETag != null) {
      // metadata already known, so the content is treated as validated
      mETagByEncoding.put(pEncoding, new EntityTag(pETag));
      mContentLengthByEncoding.put(pEncoding, pContentLength);
      mAvailable = true;
      mPreValidatorCheckComplete = true;
      mContentType = pContentType;
      mCacheControl = new CacheControl();
      if (mIsCachable) {
        mCacheControl.setMaxAge(604800); //  7 days
        mCacheControl.setSMaxAge( 86400); // 24 hours
      } else {
        mCacheControl.setNoCache(true);
        mCacheControl.setNoStore(true);
        mCacheControl.setPrivate(true);
        mCacheControl.setMaxAge(0);
        mCacheControl.setSMaxAge( 0);
      }

      // When the inherited mForceRevalidation flag is set, must-revalidate is added on top of
      // either caching policy.
      if (mForceRevalidation) {
        mCacheControl.setMustRevalidate(true);
      }
    }

    if(pUseRuntimeCSP && pIsStrictCSP) {
      // Twenty-four random bytes encode with unchunked Base64 (line length 0) to a 32-character
      // nonce with no padding, since 24 is a multiple of 3.
      SecureRandom random = new SecureRandom();
      byte[] bytes = new byte[24];
      random.nextBytes(bytes);
      Base64 encoder = new Base64(0);
      mCSPNonce = encoder.encodeToString(bytes);
      // The same nonce is also stored in the inherited variable map under this key, so the page
      // variables and the CSP header share one value.
      mVariableMap.put("#!#cspNonce!#!", mCSPNonce);
    }
  }

  protected void loadContent(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest, RESTHttpHeaders pHeaders, UriInfo pUriInfo) {
    try {
      byte[] bytes = getEntity(pRequest, pHeaders, mEncoding, pUriInfo);
      // A null entity marks the content unavailable and leaves the ETag, length and cache control
      // unset.
      if (bytes == null) {
        mAvailable = false;
        return;
      }

      // For a GZIP request the MIME type comes from the uncompressed name. If the extension were
      // ".gz", "app/index.html.gz" would be looked up as "app/index.html". A null lookup keeps the
      // earlier content type.
      String mimeTypePath = (mEncoding == RESTEncodingEnum.GZIP) ?
              mPath.substring(0, mPath.length() - mEncoding.getFileExtension().length()) :
              mPath;

      String mimeType = pMIMETypeRegistry.lookupMimeType(mimeTypePath.toLowerCase());
      if (mimeType != null) {
        mContentType = mimeType;
      }

      // SHA-1 yields 20 bytes, which Base64 turns into a 28-character ETag, so identical bytes
      // always produce the same tag.
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] digestBytes = digest.digest(bytes);

      EntityTag normalETag = new EntityTag(new String(Base64.encodeBase64(digestBytes), "UTF-8"));
      int normalContentLength = bytes.length;
      RESTEncodingEnum encoding = RESTEncodingEnum.NONE;
      // The map key comes from mPath's suffix, not from mEncoding, so a path without the GZIP
      // extension is stored under NONE.
      if (mPath.endsWith(RESTEncodingEnum.GZIP.getFileExtension())) {
        encoding = RESTEncodingEnum.GZIP;
      }
      mETagByEncoding.put(encoding, normalETag);
      mContentLengthByEncoding.put(encoding, normalContentLength);


      mAvailable = true;
      mCacheControl = new CacheControl();
      if (mIsCachable) {
        mCacheControl.setMaxAge(604800); //  7 days
        mCacheControl.setSMaxAge( 86400); // 24 hours
      } else {
        mCacheControl.setNoCache(true);
        mCacheControl.setNoStore(true);
        mCacheControl.setPrivate(true);
        mCacheControl.setMaxAge(0);
        mCacheControl.setSMaxAge( 0);
      }

      if (mForceRevalidation) {
        mCacheControl.setMustRevalidate(true);
      }
    } catch (IOException ex) {
      throw new ServicesPlatformException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new ServicesPlatformException(ex);
    }
  }

  @Override
  protected void injectToBuilder(Response.ResponseBuilder pBuilder, RESTRequest pRequest, UriInfo pUriInfo) {
    super.injectToBuilder(pBuilder, pRequest, pUriInfo);

    // Set after super so this header sits alongside whatever the parent added. The CSP header is
    // added last.
    pBuilder.header("X-Nitro-Override-Cache-Control", "true");

    addRuntimeCSPHeaders(pBuilder, pUriInfo);
  }

  protected byte[] getEntityInternal(RESTRequest pRequest, RESTHttpHeaders pHeaders, RESTEncodingEnum pEncoding, UriInfo pUriInfo) {
    try {
      IStorageFile artifact = StorageFileFactory.getInstance().createStorageFile((RootModelImpl.sConfig.isDomino()? "" : "cmis+db://") + mPath);

      // A missing file or a directory returns null, so it is treated as absent content rather than
      // an error.
      if (!artifact.exists() || artifact.isDirectory()) {
        return null;
      }

      InputStream is = StorageFileFactory.getInstance().createStorageFileInputStream(artifact);
      byte[] content;
      try {
        content = IOUtils.toByteArray(is);
      } finally {
        is.close();
      }

      // When a generator manager is present it may rewrite the bytes, given this page, the path
      // and the encoding. Otherwise the stored bytes are returned unchanged.
      if (mGeneratorManager != null) {
        content = mGeneratorManager.injectPageContent(this, mPath, null, content, pEncoding);
      }

      return content;
    } catch (IOException ex) {
      throw new ServicesPlatformException(ex);
    }
  }

  /**
   * Returns null when runtime CSP is off. Otherwise it takes the configured policy, replaces every
   * "{nonce}" when a nonce exists, and trims a non-blank result.
   */
  private String getRuntimeCSP() {
    if(!mUseRuntimeCSP) {
      return null;
    }
    String runtimeCSP = mNitroConfig.getRuntimeCSP();
    if(mCSPNonce != null && runtimeCSP.contains("{nonce}")) {
      runtimeCSP = runtimeCSP.replace("{nonce}", mCSPNonce);
    }
    if(StringUtils.isNotBlank(runtimeCSP)) {
      runtimeCSP = runtimeCSP.trim();
    }
    return runtimeCSP;
  }

  private void addRuntimeCSPHeaders(Response.ResponseBuilder pBuilder, UriInfo pUriInfo) {
    String csp = getRuntimeCSP();
    // A null or blank policy adds no header at all.
    if(StringUtils.isNotBlank(csp)) {
      pBuilder.header("Content-Security-Policy", csp);
    }
  }
}
