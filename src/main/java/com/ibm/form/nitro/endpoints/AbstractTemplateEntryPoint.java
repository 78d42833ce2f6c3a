/*
 * Builds page content for template-backed endpoints and turns it into an HTTP response.
 * getTemplateContentResponse collects the identifying values in a fixed order and asks the
 * subclass's getActualPageContent for content, which can be built with getTemplatePageContent (a
 * named template file) or getStringTemplatePageContent (template text). Both helpers stack
 * variables from several sources: registered TemplateVariables, the map from getTemplateVariables,
 * localized strings for the page, and the per-call map. Outside dev mode they cache the built
 * content under a key made from the identifying values and the revalidation flag. Both read the
 * current Request from the "request" thread-local for its context path.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.endpoints.login.GroovyStringTemplatePageContent;
import com.ibm.form.nitro.endpoints.login.GroovyTemplatePageContent;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.groovy.TemplateVariablesHolder;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;

public abstract class AbstractTemplateEntryPoint extends AbstractContentEntryPoint
{

  /**
   * Objects added through addTemplateVariables and removed through removeTemplateVariables.
   * Because the list is copy-on-write, a request can copy it while another thread registers or
   * removes entries.
   */
  protected final Collection<TemplateVariables> mTemplateVariables = new CopyOnWriteArrayList<TemplateVariables>();

  /**
   * Map used to store locale support for different pages.
   * Currently we only support one locale Map per page
   */
  protected final Map<String, LocalizedMapFactory> mLocaleSupportMap = new HashMap<String, LocalizedMapFactory>();

  protected final String mTemplatePath;



  /**
   * Creates abstract template entry point.
   * 
   * @param pTemplatePath the template path.
   */
  public AbstractTemplateEntryPoint(final String pTemplatePath)
  {
    mTemplatePath = pTemplatePath;
  }

  /**
   * Creates the abstract template entry point without a template path.
   */
  public AbstractTemplateEntryPoint() {
    mTemplatePath = null;
  }

  /**
   * return the actual page content.
   * 
   * @param pIdentifyingVariables the identifying variables.
   * @param pRequestedLocale the requested locale.
   * @param pActualLocale the actual locale.
   * @param pTemplate the template.
   * 
   * @return the actual page content.
   */
  protected abstract PageContent getActualPageContent(final OrderedMap pIdentifyingVariables,
      final Map<String, Object> pTemplateVariables,  final ULocale pRequestedLocale, final ULocale pActualLocale,
      final String pTemplate, boolean pForceRevalidation);

  /**
   * return the template page content.
   * 
   * @param pIdentifyingVariables the identifying variables.
   * @param pTemplateVariables an additional map of template variables
   * @param pRequestedLocale the requested locale.
   * @param pActualLocale the actual locale.
   * @param pTemplateName the template name.
   * @param pTemplatePath the template path.
   * 
   * @return the template page content.
   */
  protected PageContent getTemplatePageContent(final OrderedMap pIdentifyingVariables,
      final Map<String, Object> pTemplateVariables, final ULocale pRequestedLocale, final ULocale pActualLocale,
      final String pTemplateName, final String pTemplatePath, boolean pForceRevalidation)
  {
    // getCurrentTemplateVariables returns a new list on each call, so the adds below do not change
    // mTemplateVariables.
    final Collection<TemplateVariables> variables = getCurrentTemplateVariables();
    if ( pTemplateName != null )
    {
      final LocalizedMapFactory localizedMapFactory = mLocaleSupportMap.get(pTemplateName);
      if ( localizedMapFactory != null )
      {
        variables.add(localizedMapFactory.getTemplateVariables(pRequestedLocale, pActualLocale));
      }
    }
    // The raw OrderedMap is viewed as a String map. IdentifyingTemplateVariables passes on only
    // the entries whose key starts with "template_", with that prefix removed, so "template_title"
    // becomes "title".
    final Map<String, String> variableMap = pIdentifyingVariables;
    final TemplateVariables identifyingTemplateVariables = new IdentifyingTemplateVariables(variableMap);
    variables.add(identifyingTemplateVariables);

    if (pTemplateVariables != null)
      variables.add(new TemplateVariablesHolder(pTemplateVariables));

    // In dev mode a new content object is built on every call and nothing is read from or written
    // to the cache.
    if (mIsRunningAsDev)
    {
      // Relies on the current Request having been stored under "request" in thread-local storage;
      // its context path goes into the content.
      final Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
      return new GroovyTemplatePageContent(null, mEndpointService, variables, pTemplatePath, pTemplateName + ".tmpl",
          request.getContextPath(), pRequestedLocale, pActualLocale, pForceRevalidation, mGeneratorManager, mNitroConfig);
    }
    else
    {
      // The cache key uses only the values, in the map's insertion order, each followed by '/',
      // then the flag. For example, 42, 1.0, prod, en, en, home.html with false gives
      // "42/1.0/prod/en/en/home.html/false".
      final StringBuilder sb = new StringBuilder();
      final OrderedMapIterator i = pIdentifyingVariables.orderedMapIterator();
      while (i.hasNext())
      {
        i.next();
        sb.append(i.getValue());
        sb.append('/');
      }
      
      sb.append(pForceRevalidation);

      // The lookup and the store are separate calls. Two threads that miss at the same time can
      // each build content, and the later put replaces the earlier entry.
      PageContent result = getCachedPageContent().get(sb.toString());
      if ( result == null )
      {
        final Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
        result = new GroovyTemplatePageContent(null, mEndpointService, variables, pTemplatePath, pTemplateName + ".tmpl",
            request.getContextPath(), pRequestedLocale, pActualLocale, pForceRevalidation, mGeneratorManager, mNitroConfig);
        getCachedPageContent().put(sb.toString(), result);
      }

      return result;
    }
  }

  /**
   * Works like getTemplatePageContent but takes the template text itself. The localized strings
   * are chosen by pLocalePageName, and the identifying variables serve only as the cache key; they
   * are not added as template variables.
   */
  protected PageContent getStringTemplatePageContent(final OrderedMap pIdentifyingVariables,
      final Map<String, Object> pTemplateVariables, final ULocale pRequestedLocale, final ULocale pActualLocale,
      final String pTemplate, final String pLocalePageName, boolean pForceRevalidation)
  {
    final Collection<TemplateVariables> variables = getCurrentTemplateVariables();
    if( pLocalePageName != null )
    {
      final LocalizedMapFactory localizedMapFactory = mLocaleSupportMap.get(pLocalePageName);
      if ( localizedMapFactory != null )
      {
        variables.add(localizedMapFactory.getTemplateVariables(pRequestedLocale, pActualLocale));
      }
    }
    if (pTemplateVariables != null)
      variables.add(new TemplateVariablesHolder(pTemplateVariables));

    if (mIsRunningAsDev)
    {
      final Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
      return new GroovyStringTemplatePageContent(null, mEndpointService, variables, pTemplate, 
          request.getContextPath(), pRequestedLocale, pActualLocale, pForceRevalidation, mGeneratorManager, mNitroConfig);
    }
    else
    {
      final StringBuilder sb = new StringBuilder();
      final OrderedMapIterator i = pIdentifyingVariables.orderedMapIterator();
      while (i.hasNext())
      {
        i.next();
        sb.append(i.getValue());
        sb.append('/');
      }
      
      sb.append(pForceRevalidation);

      PageContent result = getCachedPageContent().get(sb.toString());
      if ( result == null )
      {
        final Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
        result = new GroovyStringTemplatePageContent(null, mEndpointService, variables, pTemplate, 
            request.getContextPath(), pRequestedLocale, pActualLocale, pForceRevalidation, mGeneratorManager, mNitroConfig);
        getCachedPageContent().put(sb.toString(), result);
      }

      return result;
    }
  }

  /**
   * Builds the identifying values for one page request and asks the subclass for the content. A
   * null result becomes a 404. Otherwise the response is built with a URI rewritten to point at
   * the page's .html name.
   */
  @SuppressWarnings("unchecked")
  protected Response getTemplateContentResponse(final IOrg pOrg, final String pVersion, final String pEnv,
      final ULocale pRequestedLocale, final ULocale pActualLocale, final String pPage, final RESTRequest pRequest,
      final RESTHttpHeaders pHttpHeaders, final UriInfo pUriInfo, Map<String, Object> pExtraHeaders)
  {
    // ListOrderedMap keeps insertion order, and the cache key in the helpers depends on that
    // order.
    final OrderedMap identifyingVariables = new ListOrderedMap();
    identifyingVariables.put("orgId", pOrg.getOrgId());
    identifyingVariables.put("version", pVersion);
    identifyingVariables.put("env", pEnv);
    // Locales are stored as BCP 47 tags such as "en-US", so different locales produce different
    // cache keys.
    identifyingVariables.put("reqlocale", pRequestedLocale.toLanguageTag());
    identifyingVariables.put("actlocale", pActualLocale.toLanguageTag());
    identifyingVariables.put("page", pPage + ".html");

    // No per-call variable map and no forced revalidation on this path.
    final PageContent content = getActualPageContent(identifyingVariables, null, pRequestedLocale, pActualLocale, pPage, false);

    if (content == null)
    {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    else
    {
      // Resolves four levels up from the request URI and appends the page name. For example,
      // /a/b/c/d/e/f with page "home" resolves to /a/home.html.
      final URI originalUri = pUriInfo.getRequestUri().resolve("../../../../" + pPage + ".html");

      // The response is built against pUriInfo wrapped together with the resolved URI.
      return content.buildResponse(pRequest, mMIMETypeRegistry, pHttpHeaders, new OverrideUriInfo(pUriInfo,
          originalUri), pExtraHeaders);
    }
  }

  /**
   * Registered variables are included in every later call to getCurrentTemplateVariables, ahead of
   * the code-supplied map.
   */
  public void addTemplateVariables(final TemplateVariables pTemplateVariables)
  {
    mTemplateVariables.add(pTemplateVariables);
  }

  public void removeTemplateVariables(final TemplateVariables pTemplateVariables)
  {
    // Removal matches by equals. Removing an object that was never added leaves the list
    // unchanged.
    mTemplateVariables.remove(pTemplateVariables);
  }

  /**
   * @return a new list of the variables added through addTemplateVariables, followed by the map
   *         from getTemplateVariables
   */
  protected Collection<TemplateVariables> getCurrentTemplateVariables() 
  {
    // The registered variables come first and the holder for the getTemplateVariables map comes
    // last; callers then append page-specific variables after both.
    final Collection<TemplateVariables> variables = new ArrayList<TemplateVariables>(mTemplateVariables);

    // map supplied in code 
    final Map<String,Object> templateVariables = getTemplateVariables();

    if ( templateVariables != null )
    {
      variables.add(new TemplateVariablesHolder(templateVariables));
    }
    
    return variables;
  }  

  /**
   * Overridable method to allow for template variables to be supplied in code.
   *
   * @return template variables
   */ 
  protected Map<String, Object> getTemplateVariables()
  {
    // The default of null means getCurrentTemplateVariables adds no holder for code-supplied
    // variables.
    return null;
  }
}
