/*
 * Serves the HTML pages of the basic credentials provider, rendered from templates stored beside
 * this package and localized through BasicPageLocaleSupport, which the constructor registers.
 * getPage answers a bare page name: it works out the locales from the nl query parameter and
 * Accept-Language, records the identifying values in insertion order, forces revalidation and
 * builds the response. getCache answers a path that already carries version, environment and both
 * locales, and leaves the work to the inherited getTemplateContentResponse. Templates are found
 * through the getActualPageContent override, which points the inherited lookup at this class's
 * template path.
 */
package com.ibm.form.nitro.endpoints.credentials;

import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * This class implements the service portion of a basic credentials provider
 */
public class BasicCredentialsProviderEntryPoint extends AbstractTemplateEntryPoint
{
   /**
    * The path is derived from the package name, so it reads
    * com/ibm/form/nitro/endpoints/credentials/templates/ and still follows the class if the
    * package is renamed.
    */
   protected static final String TEMPLATE_PATH = BasicCredentialsProviderEntryPoint.class.getPackage().getName().replace('.', '/') + "/templates/";

   public BasicCredentialsProviderEntryPoint()
   {
      super(TEMPLATE_PATH);
      
      // Locale support is registered under the key basic, and BasicPageLocaleSupport supplies the
      // title, message, username, password, authenticate and cancel strings.
      mLocaleSupportMap.put("basic", new BasicPageLocaleSupport());
   }

   
   /**
    * This method is used to get a credentials provider page from the content store
    * or cache.  The response is built using pUriInfo.getAbsolutePathBuilder() for
    * the current call.
    */
   @GET
   @Path("{page}.html")
   @Produces("text/html")
   public Response getPage(
         @Context IOrg pOrg,
         @PathParam("page") String pPage,
         @QueryParam("nl") String pQueryLocale,
         @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages, 
         @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
         @Context RESTRequest pRequest,
         @Context RESTHttpHeaders pHttpHeaders,
         @Context UriInfo pUriInfo)
   {      
      // Element 0 is the requested locale and element 1 the actual locale, and both are used below
      // for the identifying values and for the lookup.
      ULocale[] l_Locales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
      String l_Environment = calculateEnvironment();

      // ListOrderedMap keeps insertion order, so the keys stay orgId, version, env, reqlocale,
      // actlocale, page, which apart from orgId is the order of the segments in getCache's path.
      OrderedMap l_IdentifyingVariables = new ListOrderedMap();
      l_IdentifyingVariables.put("orgId", pOrg.getOrgId());
      l_IdentifyingVariables.put("version", mBundleVersion);
      l_IdentifyingVariables.put("env", l_Environment);
      // The locales are stored as language tags such as en-US, the same form that getCache parses
      // with ULocale.forLanguageTag.
      l_IdentifyingVariables.put("reqlocale", l_Locales[0].toLanguageTag());
      l_IdentifyingVariables.put("actlocale", l_Locales[1].toLanguageTag());
      // The suffix is added back because the path template strips it, e.g. a request for
      // login.html gives pPage login and stores login.html.
      l_IdentifyingVariables.put("page", pPage + ".html");
      
      // This means that we are going to be validating the page every time
      PageContent l_Content = getActualPageContent(l_IdentifyingVariables, null, l_Locales[0], l_Locales[1], pPage, true);
      
      // A null lookup result ends the request with HTTP 404 rather than an empty page.
      if ( l_Content == null )
      {
         throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
      
      // No template variables are supplied here, matching the null passed to the lookup above, and
      // the final argument is also null.
      return buildResponse( l_Content,
                            l_IdentifyingVariables,
                            null,
                            pRequest,
                            pHttpHeaders,
                            pUriInfo,
                            pUriInfo.getAbsolutePathBuilder(),
                            pCapabilities,
                            l_Environment,
                            l_Locales[0],
                            l_Locales[1],
                            null);
   }

   /**
    * This method is used to get a credentials provider page from the content store
    * or cache.  
    */
   @GET
   @Path("{version}/{env}/{reqlocale}/{actlocale}/{page}.html")
   @Produces("text/html")
   public Response getCache(
         @Context IOrg pOrg,
         @PathParam("version") String pVersion,
         @PathParam("env") String pEnv,
         @PathParam("reqlocale") String pRequestedLocale,
         @PathParam("actlocale") String pActualLocale,
         @PathParam("page") String pPage,
         @Context RESTRequest pRequest,
         @Context RESTHttpHeaders pHttpHeaders,
         @Context UriInfo pUriInfo)
   {
      // The locale segments are parsed from their language-tag form and everything else is passed
      // through, so unlike getPage this route does no locale negotiation and has no not-found
      // check of its own.
      return getTemplateContentResponse( pOrg,
                                         pVersion,
                                         pEnv,
                                         ULocale.forLanguageTag(pRequestedLocale),
                                         ULocale.forLanguageTag(pActualLocale),
                                         pPage,
                                         pRequest,
                                         pHttpHeaders,
                                         pUriInfo,
                                         null);
   }
   
   /**
    * Finds the actual page content
    */
   @Override
   protected PageContent getActualPageContent( OrderedMap pIdentifyingVariables,
                                               Map<String,Object> pTemplateVariables,
                                               ULocale pRequestedLocale,
                                               ULocale pActualLocale,
                                               String pPage,
                                               boolean pForceRevalidation)
   {
      // The lookup is delegated with mTemplatePath, the inherited template location, so both
      // routes resolve pages against the same template directory.
      return getTemplatePageContent( pIdentifyingVariables, 
                                     pTemplateVariables, 
                                     pRequestedLocale, 
                                     pActualLocale, 
                                     pPage,
                                     mTemplatePath,
                                     pForceRevalidation);
   }
}
