/*
 * Renders an in-memory Groovy string template into a page whose bytes, length, ETag, cache headers
 * and content language are kept in the state inherited from AbstractStaticCachePageContent.
 * getEntityInternal builds the binding map from the locale support, the context root with its
 * leading slashes removed, the endpoint map for the request URI and any caller-supplied variables.
 * It then renders the template to UTF-8 bytes and passes them through the generator manager when
 * one is set. loadContent takes the unencoded entity from getEntity and derives the length, a
 * SHA-1 ETag, Cache-Control and Content-Language from those bytes.
 */
package com.ibm.form.nitro.endpoints.login;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.url.AbstractStaticCachePageContent;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.freedom.util.GroovyUtils;
import com.ibm.freedom.util.i18n.WebPageLocaleSupport;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.MapUtils;

public class GroovyStringTemplatePageContent extends AbstractStaticCachePageContent {

  private final WebPageLocaleSupport mLocaleSupport;

  private final IEndpointService mEndpointService;

  private final Collection<TemplateVariables> mTemplateVariables;

  private final String mTemplate;

  private final String mContextRoot;

  private final ULocale mLocale;

  public GroovyStringTemplatePageContent(WebPageLocaleSupport pLocaleSupport, IEndpointService pEndpointService,
      Collection<TemplateVariables> pTemplateVariables, String pTemplate, String pContextRoot, ULocale pRequestedLocale, ULocale pActualLocale,
      boolean pForceRevalidation, IGeneratorManager pGeneratorManager, NitroConfig pNitroConfig) {
    // The actual locale is passed twice, so it also serves as the fallback locale.
    super(pRequestedLocale, pActualLocale, pActualLocale, pGeneratorManager, pNitroConfig);
    mLocaleSupport = pLocaleSupport;
    mEndpointService = pEndpointService;
    mTemplateVariables = pTemplateVariables;
    mTemplate = pTemplate;
    mContextRoot = pContextRoot;
    // Read by loadContent to choose between an immediate-revalidation max-age and the long cache
    // lifetimes.
    mForceRevalidation = pForceRevalidation;
    mLocale = pActualLocale;
    mCacheEntity = true;
  }

  protected byte[] getEntityInternal(RESTRequest pRequest, RESTHttpHeaders pHeaders, RESTEncodingEnum pEncoding, UriInfo pUriInfo) {
    Map<String, Object> bindingMap = new HashMap<String, Object>();
    if (mLocaleSupport != null) {
      bindingMap.put("i18n", mLocaleSupport);
    }
    String contextRoot = mContextRoot;
    // Removes every leading slash, so "//forms" is bound as "forms"; a null context root fails
    // here with a NullPointerException.
    while (contextRoot.startsWith("/")) {
      contextRoot = contextRoot.substring(1);
    }
    bindingMap.put("contextRoot", contextRoot);
    bindingMap.put("endpoint", mEndpointService.getEndpointMap(pUriInfo.getRequestUri(), null));
    // Caller variables are added after the built-in bindings, so a matching key replaces them, and
    // a later collection entry wins over an earlier one.
    if (mTemplateVariables != null) {
      for (TemplateVariables tv : mTemplateVariables) {
        bindingMap.putAll(tv.getVariables());
      }
    }
    // unknown template variables resolve to an empty string
    bindingMap = MapUtils.lazyMap(bindingMap, FactoryUtils.constantFactory(""));
    String resultString = null;
    try {
      resultString = GroovyUtils.getStringTemplateResults(mTemplate, bindingMap);
      // The UTF-8 getBytes call declares UnsupportedEncodingException, an IOException, which is
      // why the catch below wraps it in ServicesPlatformException.
      byte[] content = resultString.getBytes("UTF-8");
      if (mGeneratorManager != null) {
        // No template path exists for a string template, so null is passed where the file-based
        // variant passes its template location.
        content = mGeneratorManager.injectPageContent(this, null, bindingMap, content, pEncoding);
      }
      return content;
    } catch (IOException ex) {
      throw new ServicesPlatformException(ex);
    }
  }

  protected void loadContent(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest, RESTHttpHeaders pHeaders, UriInfo pUriInfo) {
    // Only the unencoded entity is measured and hashed, so length and ETag are recorded under NONE
    // alone.
    byte[] bytes = getEntity(pRequest, pHeaders, RESTEncodingEnum.NONE, pUriInfo);
    mAvailable = true;
    mContentLengthByEncoding.put(RESTEncodingEnum.NONE, bytes.length);
    try {
      // The 20-byte SHA-1 digest encodes to a 28-character Base64 tag, so identical rendered bytes
      // always produce the same ETag.
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] digestBytes = digest.digest(bytes);
      mETagByEncoding.put(RESTEncodingEnum.NONE, new EntityTag(new String(Base64.encodeBase64(digestBytes), "UTF-8")));
      mCacheControl = new CacheControl();
      // With forced revalidation only max-age 0 is set and s-maxage stays unset; otherwise private
      // caches keep 604800 seconds and shared caches 86400.
      if (mForceRevalidation) {
        mCacheControl.setMaxAge(0);
      } else {
        // 7 days
        mCacheControl.setMaxAge(604800);
        // 1 day
        mCacheControl.setSMaxAge(86400);
      }
      // Content-Language is replaced by the single tag of the actual locale; with a null locale
      // the inherited list is left as it was.
      if (mLocale != null) {
        mContentLanguages.clear();
        mContentLanguages.add(mLocale.toLanguageTag());
      }
    } catch (IOException ex) {
      throw new ServicesPlatformException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new ServicesPlatformException(ex);
    }
  }
}
