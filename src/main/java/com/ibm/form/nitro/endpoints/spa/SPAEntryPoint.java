/*
 * Serves the launch page of a single-page application under an anon or secure path. A bare request
 * is redirected to index.html, and the index.html handler does the rest. When the user can use the
 * app, it first lets the upgrader take over the response, then detects gzip support and which path
 * family matched. It then picks locales from those the app version provides, loads the page
 * content and builds the response from ordered identifying variables. When the user cannot use the
 * app, it redirects to an unknown-URL or access-denied page.
 */
package com.ibm.form.nitro.endpoints.spa;

import com.ibm.form.nitro.endpoints.AbstractCMISContentEntryPoint;
import com.ibm.form.nitro.platform.AppACLCheckerImp;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncoding;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHeaderName;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.icu.util.LocalePriorityList;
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
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

public class SPAEntryPoint extends AbstractCMISContentEntryPoint
{

	/**
	 * Redirects a request without a page to index.html below the requested path.
	 */
	@GET
	public Response getPathOnlyResponse(@Context final UriInfo pUriInfo)
	{
		// Appends an index.html segment to the request URI, so a request for /anon/abc becomes a
		// temporary redirect to /anon/abc/index.html.
		return Response.temporaryRedirect(pUriInfo.getRequestUriBuilder().segment("index.html").build()).build();
	}
	
	/**
	 * Invoked for /anon/{appId}/index.html or /secure/{appId}/index.html URL.
	 */
	@GET
	@Path("index.html")
	public Response getLaunchIndexResponse(@Context final IOrg pOrg, 
										   @PathParam("appId") final String pAppId, 
										   @QueryParam("form") final String pFormName,
										   @QueryParam("nl") final String pQueryLocale,
										   @Context final IUser pUser,
										   @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages,
										   @HeaderParam("Surrogate-Capability") final SurrogateCapability pCapabilities,
										   @HeaderParam("x-lfn-url-callback") final String pURLCallback,
										   @HeaderParam("x-lfn-namespace") final String pNamespace,
										   @Context final RESTRequest pRequest,
										   @Context final RESTHttpHeaders pHttpHeaders,
										   @Context final UriInfo pUriInfo)
	{
		final String env = calculateEnvironment();
		// A null result means this user cannot use the app, and control falls through to the
		// redirects at the end of the method.
		final IRunningApplication runningApp = pUser.getUsableApplication(pAppId);
		if (runningApp != null)
		{			
			// Any non-null response from the upgrader, such as a status page, replaces the normal
			// page, so content is never served for an app still being upgraded.
			final Response updateAppResponse = mApplicationUpgrader.checkApplicationStatusWithResponsePage(pAppId, pOrg.getOrgId(), pUriInfo, pQueryLocale);
			if (updateAppResponse != null)
			{
				return updateAppResponse;
			}

			final int appVersion = runningApp.getAppVersion();

			//Check whether the client accepts gzip
			boolean supportsGZIP = false;
			// The scan stops at the first GZIP entry, and supportsGZIP stays false when the header
			// lists no gzip encoding.
			final SortedSet<RESTEncoding> preferredEncodings = pHttpHeaders.getAs(RESTHeaderName.ACCEPT_ENCODING, true);
			for (RESTEncoding preferredEncoding : preferredEncodings)
			{
				if (preferredEncoding.getEncodingEnum() == RESTEncodingEnum.GZIP)
				{
					supportsGZIP = true;
					break;
				}
			}

			//Get the tail of match groups and if it starts with secure then it was a secure request (else anon)
			final List<String> matchURIs = pUriInfo.getMatchedURIs();
			// In JAX-RS the last matched URI belongs to the outermost resource, so a match such as
			// "secure/abc/index.html" selects "secure" and any other prefix selects "anon".
			final String matchedURI = matchURIs.get(matchURIs.size() - 1);
			final String secureSegment = (matchedURI.startsWith("secure/") ? "secure" : "anon");
			final String pageName = env + "/root/index.html";
			
			// Restricting the candidates to the locales this app version offers for this page lets
			// calculateLocale return requested, actual and fallback locales in slots 0, 1 and 2.
			final LocalePriorityList actualLocales = ApplicationIDUtils.getValidApplicationLocales(pOrg.getOrgId(), pAppId, appVersion, env, pageName);	
			final ULocale[] locales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages, actualLocales);
			
			final PageContent pageContent = getCMISPageContent(pOrg.getOrgId(), mBundleVersion, pAppId, String.valueOf(appVersion), 
						   									   env, locales[0], 
						   									   locales[1], locales[2], pageName, pURLCallback, pNamespace, null, null, 
						   									   pFormName, null, null, supportsGZIP, false);
			// Missing content for the page becomes a 404 rather than an empty response.
			if (pageContent == null)
			{
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			
			// ListOrderedMap keeps insertion order, so the variables always appear in the order
			// they are put below.
			final OrderedMap identifyingVariables = new ListOrderedMap();

			identifyingVariables.put("orgId", pOrg.getOrgId());
			identifyingVariables.put("version", mBundleVersion);
			identifyingVariables.put("appId", pAppId);
			// Joins the last-update time in milliseconds with the version, so an update time of
			// 1000 and version 3 give "1000-3".
			identifyingVariables.put("appDateAndVersion",  runningApp.getUpdated().getTime() + "-" + String.valueOf(appVersion));
			identifyingVariables.put("env", env);
			identifyingVariables.put("reqlocale", locales[0].toLanguageTag());
			identifyingVariables.put("actlocale", locales[1].toLanguageTag());
			identifyingVariables.put("falllocale", locales[2].toLanguageTag());
			identifyingVariables.put("path", pageName);
	
			// Each parameter is added only when its request header was sent, so a plain request
			// gets an empty map.
			final Map<String, String>identifyingQueryParams = new HashMap<String, String>();
			if (pURLCallback != null)
			{
				identifyingQueryParams.put("baseURL", pURLCallback);
			}
			if (pNamespace != null)
			{
				identifyingQueryParams.put("namespace", pNamespace);
			}
			
			// Builds the base as <base>/secure/org/content/p.txt or <base>/anon/org/content/p.txt,
			// following the path family that matched above.
			final UriBuilder baseURIBuilder = pUriInfo.getBaseUriBuilder().segment(secureSegment).segment("org").segment("content").segment("p.txt");
			
				
			return buildResponse(pageContent, identifyingVariables, identifyingQueryParams, 
													pRequest, pHttpHeaders, pUriInfo, baseURIBuilder, pCapabilities, env, locales[0], locales[1], null);
		}

		//The app exists but is not usable by this user: access denied, otherwise unknown url
		if (pAppId.length() == 0 || pAppId.length() > 36
				|| RootModelImpl.sDataStoreFactory.getRunningAppData().getRunningAppById(pOrg.getOrgId(), pAppId) == null)
		{
			// The length checks run first, so an empty id or one longer than 36 characters skips
			// the datastore lookup. The full request URI travels along as originatingUrl.
			return Response.temporaryRedirect(pUriInfo.getBaseUriBuilder()
											  .path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString())
											  .queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build()).build();
		}
		else 
		{
			// Reached only when a running app with this id exists in the org.
			return Response.temporaryRedirect(pUriInfo.getBaseUriBuilder()
											  .path(AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString())
											  .queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build()).build();
		}	
	}
}
