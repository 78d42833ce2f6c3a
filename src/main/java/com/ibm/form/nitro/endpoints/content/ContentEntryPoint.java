/*
 * Serves stored application files under the content path, addressed by app, version, environment
 * and three locales in the URL. getContent checks whether the client accepts gzip and looks up the
 * page content for the caller's org. It retries with the path's org id when that differs, and
 * answers 404 if neither lookup finds it. The inherited buildResponse turns the found content into
 * the response, with extra headers.
 */
package com.ibm.form.nitro.endpoints.content;

import com.ibm.form.nitro.endpoints.AbstractCMISContentEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncoding;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHeaderName;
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
import java.util.SortedSet;

@Path("content")
public class ContentEntryPoint extends AbstractCMISContentEntryPoint {

  /**
   * The ".+" pattern captures everything after the fallback locale segment, slashes included, as
   * path.
   */
  @GET
  @Path("{version}/{appId}/{date}-{appVersion}/{env}/{reqlocale}/{actlocale}/{falllocale}/{path:.+}")
  public Response getContent(
          @Context IOrg pOrg,
          @PathParam("orgId") String pOrgId,
          @PathParam("version") String pVersion,
          @PathParam("appId") String pAppId,
          @PathParam("appVersion") String pAppVersion,
          @PathParam("env") String pEnv,
          @PathParam("reqlocale") String pRequestedLocale,
          @PathParam("actlocale") String pActualLocale,
          @PathParam("falllocale") String pFallbackLocale,
          @PathParam("path") String pPath,
          @QueryParam("baseURL") String pBaseURL,
          @QueryParam("namespace") String pNamespace,
          @QueryParam("detachContextId") String pDetachContextId,
          @QueryParam("detachId") String pDetachId,
          @QueryParam("form") String pFormName,
          @QueryParam("id") String pRecordUID,
          @QueryParam("invitecode") String pInviteCode,
          @Context RESTRequest pRequest,
          @Context RESTHttpHeaders pHttpHeaders,
          @Context UriInfo pUriInfo) {

    // Gzip counts as supported as soon as any Accept-Encoding entry maps to GZIP, and the loop
    // stops there.
    SortedSet<RESTEncoding> encodingList =  pHttpHeaders.getAs(RESTHeaderName.ACCEPT_ENCODING, true);
    boolean gzipSupported = false;
    for (RESTEncoding encodingItem : encodingList) {
      if (encodingItem.getEncodingEnum() == RESTEncodingEnum.GZIP) {
        gzipSupported = true;
        break;
      }
    }
    // Locale segments are BCP 47 tags such as "en-US", parsed by ULocale.forLanguageTag.
    ULocale requestedLocale = ULocale.forLanguageTag(pRequestedLocale);
    ULocale actualLocale = ULocale.forLanguageTag(pActualLocale);
    PageContent content = getCMISPageContent(pOrg.getOrgId(), pVersion, pAppId, pAppVersion, pEnv, requestedLocale, actualLocale, ULocale.forLanguageTag(pFallbackLocale), pPath, pBaseURL, pNamespace, pDetachContextId, pDetachId, pFormName, pRecordUID, pInviteCode, gzipSupported, true);

    // The second lookup runs only when the first found nothing and the path's org id is present
    // and different, so one org is never queried twice.
    if (content == null && 
        pOrgId != null && 
        !(pOrgId.equals(pOrg.getOrgId()))) {
        content = getCMISPageContent(pOrgId, pVersion, pAppId, pAppVersion, pEnv, requestedLocale, actualLocale, ULocale.forLanguageTag(pFallbackLocale), pPath, pBaseURL, pNamespace, pDetachContextId, pDetachId, pFormName, pRecordUID, pInviteCode, gzipSupported, true);
    }
    
    if (content == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    Map<String, Object> extraHeaders = new HashMap<String, Object>();
    // addNoSniffHeaders fills extraHeaders based on the path, and buildResponse receives them
    // along with the environment and locales.
    addNoSniffHeaders(pPath, extraHeaders);
    return buildResponse(content, null, null, pRequest, pHttpHeaders, pUriInfo, null, null, pEnv, requestedLocale, actualLocale, extraHeaders);
  }
}
