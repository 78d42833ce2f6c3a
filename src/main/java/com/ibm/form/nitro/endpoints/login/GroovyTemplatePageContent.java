/*
 * Renders a Groovy template file into a cacheable page and fills its binding map with product
 * branding and many configuration values for the template. getEntityInternal gathers the locale
 * support, the context root with its leading slashes removed, the endpoint map, the branding
 * strings, configuration flags, the reminder time, the sample apps, the custom themes and the
 * runtime resources. Caller-supplied variables are added last, and the result is wrapped so
 * unknown names render empty. It then renders the file from the template path as UTF-8 and lets
 * the generator manager inject content, keyed by the joined path. loadContent derives the length,
 * SHA-1 ETag, Cache-Control and Content-Language from the unencoded bytes into the state inherited
 * from AbstractStaticCachePageContent.
 */
package com.ibm.form.nitro.endpoints.login;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.config.IRemindersSettings;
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
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.MapUtils;

public class GroovyTemplatePageContent extends AbstractStaticCachePageContent {

  private final WebPageLocaleSupport mLocaleSupport;

  private final IEndpointService mEndpointService;

  private final Collection<TemplateVariables> mTemplateVariables;

  private final String mTemplateFile;

  private final String mTemplatePath;

  private final String mContextRoot;

  private final ULocale mLocale;

  public GroovyTemplatePageContent(WebPageLocaleSupport pLocaleSupport, IEndpointService pEndpointService,
      Collection<TemplateVariables> pTemplateVariables, String pTemplatePath, String pTemplateFile, String pContextRoot, ULocale pRequestedLocale,
      ULocale pActualLocale, boolean pForceRevalidation, IGeneratorManager pGeneratorManager, NitroConfig pNitroConfig) {
    // The actual locale is passed twice, so it also becomes the fallback locale; mLocale keeps it
    // for the Content-Language header.
    super(pRequestedLocale, pActualLocale, pActualLocale, pGeneratorManager, pNitroConfig);
    mLocaleSupport = pLocaleSupport;
    mEndpointService = pEndpointService;
    mTemplateVariables = pTemplateVariables;
    mTemplatePath = pTemplatePath;
    mTemplateFile = pTemplateFile;
    mContextRoot = pContextRoot;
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
    // Every leading slash is removed, so "/forms" binds as "forms"; a null context root throws a
    // NullPointerException.
    while (contextRoot.startsWith("/")) {
      contextRoot = contextRoot.substring(1);
    }
    bindingMap.put("contextRoot", contextRoot);
    bindingMap.put("endpoint", mEndpointService.getEndpointMap(pUriInfo.getRequestUri(), null));
    bindingMap.put("productBranding", Globals.getBranding().getJSONString());
    bindingMap.put("fullProductName", Globals.getBranding().getFullProductName());
    bindingMap.put("productName", Globals.getBranding().getName());
    // The icon value is the branding model string directly followed by the brand name, with no
    // separator.
    bindingMap.put("productIcon", Globals.getBranding().getModel() + Globals.getBranding().getName());

    bindingMap.put("detectBrowser", mNitroConfig.getDetectBrowser());
    bindingMap.put("hideLogout", mNitroConfig.hideLogout());
    // The comparison is made on the string constant, so a null setting yields true; anonymous
    // access counts as disallowed unless the value is "disabled" in any letter case.
    bindingMap.put("disallowAnonymous", !"disabled".equalsIgnoreCase(mNitroConfig.getBlockAnonAccess()));
    bindingMap.put("hasGroupLookup", mNitroConfig.hasGroupLookup());
    bindingMap.put("hasUserLookup", mNitroConfig.hasUserLookup());
    bindingMap.put("hasUserGroups", mNitroConfig.hasUserGroups());
    bindingMap.put("hasUserEmailLookup", mNitroConfig.hasUserEmailLookup());
    bindingMap.put("loginIdIsEmail", mNitroConfig.getLoginIdIsEmail());
    bindingMap.put("isDemoMode", mNitroConfig.isDemoMode());
    bindingMap.put("disableUseTab", mNitroConfig.getDisableUseTab());
    bindingMap.put("isIEMediaUseHTML5", mNitroConfig.isIEMediaUseHTML5());
    bindingMap.put("reauthInNewWindow", mNitroConfig.isReauthInNewWindow());
    bindingMap.put("reauthOnFailedRequest", mNitroConfig.isReauthOnFailedRequest());
    bindingMap.put("isCloud", mNitroConfig.isCloud());
    bindingMap.put("isDomino", mNitroConfig.isDomino());
    // The template receives "dleap" as a class name on Domino and an empty string otherwise.
    bindingMap.put("isDominoClass", (mNitroConfig.isDomino() ? "dleap" : ""));
    bindingMap.put("docsBaseUrl", mNitroConfig.getDocBaseUrl());
    bindingMap.put("febAdminUrl", mNitroConfig.getFebAdminUrl());
    bindingMap.put("instrumentation", mNitroConfig.getInstrumentationObj());
    bindingMap.put("maxApps", mNitroConfig.getMaxApps());
    bindingMap.put("allowImportFromInternet", mNitroConfig.getAllowImportFromInternet());
    bindingMap.put("realmID", mNitroConfig.getRealmID());
    bindingMap.put("realmDisplayName", mNitroConfig.getRealmDisplayName());
    bindingMap.put("showFederatedUsers", mNitroConfig.showFederatedUsers());

    LocalTime timeOfDay = mNitroConfig.getRemindersSettings().timeOfDay();
    // A missing reminder time binds as an empty string rather than null, so the template never
    // sees a null time.
    String scheduledTimeOfDay = Optional.ofNullable(timeOfDay).map(tod -> tod.format(IRemindersSettings.RMD_TIME_FORMAT)).orElse("");
    bindingMap.put("reminderScheduledTimeOfDay", scheduledTimeOfDay);

    List<Map<String, String>> checkedSampleApps = new ArrayList<>();
    // Null entries in the configured sample apps are dropped, so the template can iterate without
    // null checks.
    for (Map<String, String> sampleApp : mNitroConfig.getSampleApps()) {
      if (sampleApp != null) {
        checkedSampleApps.add(sampleApp);
      }
    }
    bindingMap.put("sampleApps", checkedSampleApps);

    List<Map<String, Object>> customThemeList = new ArrayList<>();
    // Each theme becomes a plain map; "isDefault" is bound as the string "true" or "false", while
    // "hasNL" is a real Boolean.
    for (NitroConfig.CustomTheme customTheme : mNitroConfig.getCustomThemesList()) {
      Map<String, Object> ct = new HashMap<>();
      ct.put("id", customTheme.getId());
      ct.put("displayName", customTheme.getDisplayName());
      ct.put("isDefault", Boolean.toString(customTheme.isDefault()));
      ct.put("location", customTheme.getLocation());
      Map<String, String> themeNL = customTheme.getNL();
      if (themeNL != null) {
        ct.put("hasNL", true);
        List<Map<String, String>> locales = new ArrayList<>();
        // The theme's single NL map is wrapped in a one-element list, so templates iterate
        // "nlLocales" the same way whatever it holds.
        locales.add(themeNL);
        ct.put("nlLocales", locales);
      } else {
        ct.put("hasNL", false);
      }
      customThemeList.add(ct);
    }
    bindingMap.put("configCustomThemes", customThemeList);

    bindingMap.put("runtimeResources", mNitroConfig.getRuntimeResources());
    // These variables are added after every built-in binding, so a matching key overrides
    // configuration values, and later collection entries win over earlier ones.
    if (mTemplateVariables != null) {
      for (TemplateVariables tv : mTemplateVariables) {
        bindingMap.putAll(tv.getVariables());
      }
    }
    // unknown template variables resolve to an empty string
    bindingMap = MapUtils.lazyMap(bindingMap, FactoryUtils.constantFactory(""));
    String resultString = null;
    try {
      resultString = GroovyUtils.getTemplateResults(mTemplateFile, bindingMap, mTemplatePath);
      // The declared UnsupportedEncodingException from UTF-8 encoding is an IOException, which is
      // why the catch below wraps it in ServicesPlatformException.
      byte[] content = resultString.getBytes("UTF-8");
      if (mGeneratorManager != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(mTemplatePath);
        // The path and file are joined with exactly one slash, so "/tpl" and "/tpl/" with
        // "login.html" both give "/tpl/login.html".
        if (!mTemplatePath.endsWith("/")) {
          sb.append('/');
        }
        sb.append(mTemplateFile);
        content = mGeneratorManager.injectPageContent(this, sb.toString(), bindingMap, content, pEncoding);
      }
      return content;
    } catch (IOException ex) {
      throw new ServicesPlatformException(ex);
    }
  }

  protected void loadContent(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest, RESTHttpHeaders pHeaders, UriInfo pUriInfo) {
    // Only the NONE-encoded bytes are measured and hashed, so length and ETag are recorded for
    // that encoding alone.
    byte[] bytes = getEntity(pRequest, pHeaders, RESTEncodingEnum.NONE, pUriInfo);
    mAvailable = true;
    mContentLengthByEncoding.put(RESTEncodingEnum.NONE, bytes.length);
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] digestBytes = digest.digest(bytes);
      // The SHA-1 digest of the rendered bytes is Base64-encoded into a 28-character tag, so
      // unchanged output keeps its ETag.
      mETagByEncoding.put(RESTEncodingEnum.NONE, new EntityTag(new String(Base64.encodeBase64(digestBytes), "UTF-8")));
      mCacheControl = new CacheControl();
      // Forced revalidation sets only max-age 0 and leaves s-maxage unset; otherwise browsers may
      // keep the page 604800 seconds and shared caches 86400.
      if (mForceRevalidation) {
        mCacheControl.setMaxAge(0);
      } else {
        // 7 days
        mCacheControl.setMaxAge(604800);
        // 1 day
        mCacheControl.setSMaxAge(86400);
      }
      // The content language is reset to the single actual-locale tag, or left untouched when no
      // locale is set.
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
