/*
 * Serves the preview launch page of an app. A GET on "{page}.html" maps the page name to one of
 * two secure launch HTML paths under an environment prefix. It fetches that page through the CMIS
 * page-content lookup of the base class and passes it to buildResponse, together with the ordered
 * values that identify the page and the optional callback and namespace query values. Any other
 * page name, or a lookup that returns null, ends in a 404. Strict CSP follows the runtime
 * configuration, and the runtime CSP is always on.
 */
package com.ibm.form.nitro.endpoints.launch;

import com.ibm.form.nitro.endpoints.AbstractPreviewCMISContentEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

public class PreviewLaunchEntryPoint extends AbstractPreviewCMISContentEntryPoint {

  @GET
  @Path("{page}.html")
  public Response getLaunchIndexResponse(@Context IOrg pOrg, @PathParam("appId") String pAppId, @PathParam("page") String pPage,
      @QueryParam("form") String pFormName, @QueryParam("nl") String pQueryLocale, @QueryParam("env") String pEnv,
      @Context IUser pUser, @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
      @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities, @HeaderParam("x-lfn-url-callback") String pURLCallback,
      @HeaderParam("x-lfn-namespace") String pNamespace, @Context RESTRequest pRequest, @Context RESTHttpHeaders pHttpHeaders,
      @Context UriInfo pUriInfo) {
    // Index 0 of the result is used as the requested locale, and index 1 as both the actual and
    // the fallback locale, both here and in the identifying variables below.
    ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
    // The environment becomes the path prefix and an identifying variable, so an explicit env
    // query value wins over the computed one; with env "E" and page "index" the path is
    // "E/launch/index-secure.html".
    if (pEnv == null) {
      pEnv = calculateEnvironment();
    }
    String path;
    // Only "index" and "index-embedded" are served; any other name is rejected before any content
    // lookup.
    if (pPage.equals("index")) {
      path = pEnv + "/launch/index-secure.html";
    } else if (pPage.equals("index-embedded")) {
      path = pEnv + "/launch/index-secure-embedded.html";
    } else {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    // The org and user context values are dereferenced without a null check, so both must be
    // injected.
    PageContent pageContent = this.getCMISPageContent(pOrg.getOrgId(), mBundleVersion, pAppId, pUser.getUserId(), pEnv, calcLocales[0],
        calcLocales[1], calcLocales[1], path, pURLCallback, pNamespace, false);
    if (pageContent == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    // ListOrderedMap keeps insertion order, so these identifying values always reach buildResponse
    // in this fixed sequence; "falllocale" repeats the actual locale, as the lookup call above
    // does.
    OrderedMap identifyingVariables = new ListOrderedMap();
    identifyingVariables.put("orgId", pOrg.getOrgId());
    identifyingVariables.put("version", mBundleVersion);
    identifyingVariables.put("appId", pAppId);
    identifyingVariables.put("previewUserId", pUser.getUserId());
    identifyingVariables.put("env", pEnv);
    identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
    identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
    identifyingVariables.put("falllocale", calcLocales[1].toLanguageTag());
    identifyingVariables.put("path", path);
    // Each query value is added only when its header was sent, so a request without those headers
    // passes an empty map.
    Map<String, String> identifyingQueryParams = new HashMap<String, String>();
    if (pURLCallback != null) {
      identifyingQueryParams.put("baseURL", pURLCallback);
    }
    if (pNamespace != null) {
      identifyingQueryParams.put("namespace", pNamespace);
    }
    // Appends the segments secure/org/preview/p.txt to the application base URI before handing the
    // builder to buildResponse.
    UriBuilder baseURIBuilder = pUriInfo.getBaseUriBuilder().segment("secure").segment("org").segment("preview").segment("p.txt");
    return buildResponse(pageContent, identifyingVariables, identifyingQueryParams, pRequest, pHttpHeaders, pUriInfo, baseURIBuilder,
        pCapabilities, pEnv, calcLocales[0], calcLocales[1], null);
  }

  @Override
  protected boolean isStrictCSP() {
    return mNitroConfig.isRuntimeStrictCSP();
  }

  @Override
  protected boolean isUseRuntimeCSP() {
    return true;
  }
}
