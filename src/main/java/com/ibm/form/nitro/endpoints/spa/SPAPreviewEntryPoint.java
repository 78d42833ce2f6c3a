/*
 * Serves the preview launch page of an application for the current user. Every {page}.html request
 * under the preview path returns the same root index.html, whatever page is named. Unlike the
 * launch page, locales are computed without an app-specific list, and the fallback locale reuses
 * the actual one. The environment can be forced with the env query parameter, and the user id
 * becomes part of the content lookup and of the identifying variables.
 */
package com.ibm.form.nitro.endpoints.spa;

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

public class SPAPreviewEntryPoint extends AbstractPreviewCMISContentEntryPoint
{
	/**
	 * Route for {page}.html in preview. Always serves the root index.html of the
	 * previewed application for the current user.
	 */
	@GET
	@Path("{page}.html")
	public Response getRootIndexResponse(@Context final IOrg pOrg,
										 @PathParam("appId") final String pAppId,
										 @PathParam("page") final String pPageName,
										 @QueryParam("appPage") final String pAppPageName,
										 @QueryParam("nl") final String pQueryLocale,
										 @QueryParam("env") final String pEnvironment,
				   						 @Context final IUser pUser,
				   						 @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages,
				   						 @HeaderParam("Surrogate-Capability") final SurrogateCapability pCapabilities,
				   						 @HeaderParam("x-lfn-url-callback") final String pURLCallback,
				   						 @HeaderParam("x-lfn-namespace") final String pNamespace,
				   						 @Context final RESTRequest pRequest,
				   						 @Context final RESTHttpHeaders pHttpHeaders,
				   						 @Context final UriInfo pUriInfo)
	{
		
		// Only the first two locales are used: slot 0 is the requested locale and slot 1 the
		// actual one.
		final ULocale[] locales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);

		// An env query parameter takes precedence, and the computed environment is used only when
		// it is absent.
		String environment = pEnvironment;
		if (environment == null)
		{
			environment = calculateEnvironment();
		}
		
		// With environment E the page is always E/root/index.html, so the page path parameter does
		// not change what is served.
		final String pageName = environment + "/root/index.html";

		// Preview content is looked up by the current user's id, and the actual locale is passed
		// twice, once as the actual locale and once as the fallback.
		final PageContent pageContent = getCMISPageContent(pOrg.getOrgId(), mBundleVersion, pAppId, pUser.getUserId(), 
														   environment, locales[0], 
														   locales[1], locales[1], 
														   pageName, pURLCallback, pNamespace, false);

		if (pageContent == null)
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		final OrderedMap identifyingVariables = new ListOrderedMap();
		identifyingVariables.put("orgId", pOrg.getOrgId());
		identifyingVariables.put("version", mBundleVersion);
		identifyingVariables.put("appId", pAppId);
		// Including the user id makes the variables for two users previewing the same app differ.
		identifyingVariables.put("previewUserId", pUser.getUserId());
		identifyingVariables.put("env", environment);
		identifyingVariables.put("reqlocale", locales[0].toLanguageTag());
		identifyingVariables.put("actlocale", locales[1].toLanguageTag());
		identifyingVariables.put("falllocale", locales[1].toLanguageTag()); //same as actual locale
		identifyingVariables.put("path", pageName);
		
		// Each parameter is added only when its header is present.
		final Map<String, String>identifyingQueryParams = new HashMap<String, String>();
		if (pURLCallback != null)
		{
			identifyingQueryParams.put("baseURL", pURLCallback);
		}
		if (pNamespace != null)
		{
			identifyingQueryParams.put("namespace", pNamespace);
		}
		
		// The base is always under the secure family, <base>/secure/org/preview/p.txt, since
		// preview has no anon variant here.
		final UriBuilder baseURIBuilder = pUriInfo.getBaseUriBuilder().segment("secure").segment("org").segment("preview").segment("p.txt");
			
		return buildResponse(pageContent, identifyingVariables, identifyingQueryParams, 
												pRequest, pHttpHeaders, pUriInfo, baseURIBuilder, pCapabilities, 
												environment, locales[0], locales[1], null);
	}
}
