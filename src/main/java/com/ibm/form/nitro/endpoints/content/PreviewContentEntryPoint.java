/*
 * Serves an application's preview content from the CMIS content store for a path that carries
 * version, application, preview user, environment, three locales and a content path. The org id
 * and the path segments go to the inherited getCMISPageContent. A missing result becomes a 404.
 * Otherwise the found content builds its own response, using the inherited MIME type registry and
 * extra headers chosen from the path.
 */
package com.ibm.form.nitro.endpoints.content;

import com.ibm.form.nitro.endpoints.AbstractPreviewCMISContentEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * This class serves preview content for an application from the CMIS content store.
 * If the requested content does not exist, a not found error is returned.
 * 
 */
public class PreviewContentEntryPoint extends AbstractPreviewCMISContentEntryPoint
{
   /**
    * The template ends in {path:.+}, so the content path may span several segments while the seven
    * earlier segments each match exactly one, e.g. v1/app/u/dev/fr/fr/en/css/site.css gives
    * css/site.css as pPath.
    */
   @GET
   @Path("{version}/{appId}/{previewUserId}/{env}/{reqlocale}/{actlocale}/{falllocale}/{path:.+}")
   public Response getContent( @Context IOrg pOrg,
                               @PathParam("version") String pVersion,
                               @PathParam("appId") String pAppId,
                               @PathParam("previewUserId") String pPreviewUserId,
                               @PathParam("env") String pEnv,
                               @PathParam("reqlocale") String pRequestedLocale,
                               @PathParam("actlocale") String pActualLocale,
                               @PathParam("falllocale") String pFallbackLocale,
                               @PathParam("path") String pPath,
                               @QueryParam("baseURL") String pBaseURL,
                               @QueryParam("namespace") String pNamespace,
                               @Context RESTRequest pRequest,
                               @Context RESTHttpHeaders pHttpHeaders,
                               @Context UriInfo pUriInfo)
   {
      // The three locale segments are parsed as language tags such as fr-CA before the lookup, and
      // the org comes from the request context rather than the path.
      PageContent l_Content = getCMISPageContent( pOrg.getOrgId(), 
                                                  pVersion,
                                                  pAppId,
                                                  pPreviewUserId,
                                                  pEnv, 
                                                  ULocale.forLanguageTag(pRequestedLocale), 
                                                  ULocale.forLanguageTag(pActualLocale), 
                                                  ULocale.forLanguageTag(pFallbackLocale),
                                                  pPath,
                                                  pBaseURL,
                                                  pNamespace,
                                                  false);
      
      // A null lookup result is the only not-found case here, and it ends the request with HTTP
      // 404 instead of building a response.
      if ( l_Content == null )
      {
         throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
      
      // The map starts empty and is filled by addNoSniffHeaders from the requested path, then
      // handed to buildResponse as extra headers.
      Map<String,Object> l_ExtraHeaders = new HashMap<String,Object>();
      addNoSniffHeaders(pPath, l_ExtraHeaders);
      
      return l_Content.buildResponse( pRequest, 
                                      mMIMETypeRegistry, 
                                      pHttpHeaders, 
                                      pUriInfo, 
                                      l_ExtraHeaders);
   }
}
