/*
 * Serves chart result pages for an application. A bare request is redirected to index.html. A
 * {page}.html request is checked for access and upgrade state, resolved to a stored page under the
 * environment's results folder, and rendered through the inherited buildResponse. Along the way
 * the handler gathers gzip support, the secure or anonymous entry path and the negotiated locales,
 * then keys the content by an ordered set of identifying variables. It relies on the inherited
 * mApplicationUpgrader, mBundleVersion and mNitroConfig.
 */
package com.ibm.form.nitro.endpoints.viewdata;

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

public class ViewChartsEntryPoint extends AbstractCMISContentEntryPoint {

	@GET
	public Response getLaunchResponse(@Context UriInfo pUriInfo) {
		// Sends a request for X to X/index.html with a temporary redirect.
		return Response.temporaryRedirect(pUriInfo.getRequestUriBuilder().segment("index.html").build((Object[]) null)).build();
	}

	@GET
	@Path("{page}.html")
	public Response getLaunchIndexResponse(@Context IOrg pOrg, @PathParam("appId") String pAppId,
			@PathParam("page") String pPage, @QueryParam("form") String pFormName,
			@QueryParam("nl") String pQueryLocale, @Context IUser pUser,
			@HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
			@HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
			@HeaderParam("x-lfn-url-callback") String pURLCallback, @HeaderParam("x-lfn-namespace") String pNamespace,
			@Context RESTRequest pRequest, @Context RESTHttpHeaders pHttpHeaders, @Context UriInfo pUriInfo) {

		String env = calculateEnvironment();

		// Null means the user cannot use this application; the branches below tell an existing app
		// from an unknown one.
		IRunningApplication application = pUser.getUsableApplication(pAppId);
		if (application == null) {
			// Ids that are empty or longer than 36 characters skip the store lookup and go
			// straight to the unknown-URL page, while an id found in the org's running-app store
			// leads to the access-denied page; both redirects carry the request URI as
			// originatingUrl.
			if ((pAppId.length() != 0) && (pAppId.length() <= 36)
				&& (RootModelImpl.sDataStoreFactory.getRunningAppData().getRunningAppById(pOrg.getOrgId(), pAppId) != null)) {
				return Response.temporaryRedirect(
					pUriInfo.getBaseUriBuilder()
						.path(AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString())
						.queryParam("originatingUrl", pUriInfo.getRequestUri().toString())
						.build((Object[]) null))
					.build();
			}
			else {
				return Response.temporaryRedirect(
					pUriInfo.getBaseUriBuilder()
						.path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString())
						.queryParam("originatingUrl", pUriInfo.getRequestUri().toString())
						.build((Object[]) null))
					.build();
			}
		}

		// A non-null response from the upgrader replaces normal rendering and is returned as is.
		Response upgradeResponse = mApplicationUpgrader.checkApplicationStatusWithResponsePage(pAppId, pOrg.getOrgId(),
			pUriInfo, pQueryLocale);
		if (upgradeResponse != null) {
			return upgradeResponse;
		}

		int appVersion = application.getAppVersion();
		// Scans Accept-Encoding for a gzip entry; the flag only tells the content lookup whether a
		// gzipped form may be returned.
		SortedSet<RESTEncoding> encodingList = pHttpHeaders.getAs(RESTHeaderName.ACCEPT_ENCODING,
			true);
		boolean gzipSupported = false;
		for (RESTEncoding encodingItem : encodingList) {
			if (encodingItem.getEncodingEnum() == RESTEncodingEnum.GZIP) {
				gzipSupported = true;
				break;
			}
		}

		List<String> matchedURIs = pUriInfo.getMatchedURIs();
		// The last string in the list should be the first one that gets matched.
		// Because the matching happens before we get into this method
		String firstMatch = matchedURIs.get(matchedURIs.size() - 1);
		String security;
		// Requests not entering through a secure/ path are anonymous and get their own page
		// variant: page summary becomes summary-anon and is read from
		// env/results/summary-anon.html.
		if (firstMatch.startsWith("secure/")) {
			security = "secure";
		}
		else {
			security = "anon";
		}

		if (security.equals("anon")) {
			pPage = pPage + "-" + security;
		}

		String path = env + "/results/" + pPage + ".html";
		// Locales are negotiated from the nl query parameter, Accept-Language and the locales the
		// application has for this exact path; indices 0, 1 and 2 serve as requested, actual and
		// fallback locale below.
		LocalePriorityList availLocale = ApplicationIDUtils.getValidApplicationLocales(pOrg.getOrgId(), pAppId,
			appVersion, env, path);
		ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages, availLocale);

		PageContent pageContent = getCMISPageContent(pOrg.getOrgId(), mBundleVersion, pAppId,
			String.valueOf(appVersion), env, calcLocales[0], calcLocales[1], calcLocales[2], path, pURLCallback,
			pNamespace, null, null, pFormName, null, null, gzipSupported, false);
		// No stored content for the resolved path and locales answers 404.
		if (pageContent == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		// ListOrderedMap keeps insertion order, so these variables reach buildResponse in this
		// fixed order; appDateAndVersion joins the update time in milliseconds with the app
		// version, e.g. 1500 and 3 give "1500-3", so a change to either gives a new value.
		OrderedMap identifyingVariables = new ListOrderedMap();
		identifyingVariables.put("orgId", pOrg.getOrgId());
		identifyingVariables.put("version", mBundleVersion);
		identifyingVariables.put("appId", pAppId);
		identifyingVariables.put("appDateAndVersion", application.getUpdated().getTime() + "-" + String.valueOf(appVersion));
		identifyingVariables.put("env", env);
		identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
		identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
		identifyingVariables.put("falllocale", calcLocales[2].toLanguageTag());
		identifyingVariables.put("path", path);

		// Header values enter the query params only when present; an absent header adds no key.
		Map<String, String> identifyingQueryParams = new HashMap<String, String>();
		if (pURLCallback != null) {
			identifyingQueryParams.put("baseURL", pURLCallback);
		}
		if (pNamespace != null) {
			identifyingQueryParams.put("namespace", pNamespace);
		}

		String segSecure;
		// Unless anonymous-access blocking is exactly "disabled" (ignoring case), the content base
		// uses the secure segment even for anonymous page requests.
		if ("disabled".equalsIgnoreCase(mNitroConfig.getBlockAnonAccess())) {
			segSecure = security;
		}
		else {
			segSecure = "secure";
		}
		// Base URI for content links: the app base followed by segSecure/org/content/p.txt.
		UriBuilder baseURIBuilder = pUriInfo.getBaseUriBuilder()
			.segment(segSecure)
			.segment("org")
			.segment("content")
			.segment("p.txt");
		// Only the requested and actual locales are passed on; the fallback locale feeds just the
		// content lookup and the identifying variables.
		return buildResponse(pageContent, identifyingVariables, identifyingQueryParams, pRequest, pHttpHeaders, pUriInfo,
			baseURIBuilder, pCapabilities, env, calcLocales[0], calcLocales[1], null);
	}

}
