package com.ibm.form.nitro.endpoints.setup;

import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.annotation.security.RolesAllowed;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Serves the org setup page. Admins get the sorted problem list and the manager link, everyone
 * else the non admin page. The action endpoints below are limited to the admin role.
 */
public class SetupPhase2EntryPoint extends AbstractTemplateEntryPoint
{	
	//Where we find the HTML for our setup pages
	private final static String sPATH = "com/ibm/form/nitro/endpoints/setup/";
	
	private SetupLogic mSetupLogic;

	
	/**
	 *  Constructor, set up base class with our template path (relative to resources),
	 *  and setup our special "actual" locale supports for this entry point.
	 */
	public SetupPhase2EntryPoint()
	{
		super(sPATH);
		
		// These keys must match the page names chosen in setup(), "setup" and "setupNonAdmin", or
		// no locale support is registered for that page.
		mLocaleSupportMap.put("setup", new SetupPageLocaleSupport());
		mLocaleSupportMap.put("setupNonAdmin", new SetupNonAdminPageLocaleSupport());
	}
	
	/**
	 * Sets the setup logic.
	 * 
	 * @param pSetupLogic Setup logic behavior object.
	 */
	public void setSetupLogic(final SetupLogic pSetupLogic)
	{
		mSetupLogic = pSetupLogic;
	}
	
	/**
	 * Setup page for the org. Admins get the list of setup problems and a
	 * link to the manager page; everyone else gets the non admin page.
	 */
	@GET
	@Produces("text/html")
	public Response setup(@Context final IOrg pOrg, @QueryParam("nl") final String pQueryLocale,
						  @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages,
						  @Context final RESTRequest pRequest, @Context final RESTHttpHeaders pHttpHeaders,
						  @Context final UriInfo pUriInfo, @Context final SecurityContext pSecurityContext)
	{
		// Index 0 is the requested locale and index 1 the actual locale. Both are used in that
		// order for the template lookup and the response.
		final ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
		final String env = calculateEnvironment();
		
		//the ordered map will be used both by the template (as "template_problems"), and 
		//later to determine the return response page.
		final OrderedMap identifyingVariables = new ListOrderedMap();
		// ListOrderedMap keeps insertion order, so these entries always come out in the same order
		// for the same request.
		identifyingVariables.put("orgId", pOrg.getOrgId());
		identifyingVariables.put("version", mBundleVersion);
		identifyingVariables.put("env", env);
		identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
		identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
		final String page;
		// No @RolesAllowed here, so a non admin is not refused. The role only decides which page
		// is rendered.
		if (!pSecurityContext.isUserInRole("admin"))
		{
			page = "setupNonAdmin";
		}
		else
		{
			// TreeMap keeps the problems sorted by key, so the template lists them in a stable
			// order.
			SortedMap<String,SetupLogic.SetupIssue> problems = new TreeMap<String,SetupLogic.SetupIssue>();
			mSetupLogic.evaluateAnonymousSetup(problems);
			mSetupLogic.evaluateSecureSetup(pOrg, problems);
			
			page = "setup";
			identifyingVariables.put("template_problems", problems);
			
			//Calculate url to the manager page
			UriBuilder secureManagerURLBuilder = pUriInfo.getBaseUriBuilder()
												    .segment("secure")
												    .segment("org")
												    .segment("ide")
												    .segment("manager.html");
	
			// The locale query is carried over only when it was given. Otherwise the manager URL
			// has no nl parameter.
			if (null != pQueryLocale)
			{
				secureManagerURLBuilder.queryParam("nl", pQueryLocale);
			}
			URI secureManagerURL = secureManagerURLBuilder.build();
			identifyingVariables.put("template_urlToManager", secureManagerURL.toString());
			// Set only in the admin branch, true when the problems are not limited to ok or
			// warning results.
			identifyingVariables.put("template_hasErrors", !mSetupLogic.isOkOrWarnings(problems));
		}
		// Both branches reach this line, so "page" is always set. Only this entry gets the ".html"
		// suffix.
		identifyingVariables.put("page", page + ".html");

		final PageContent pageContent = getActualPageContent(identifyingVariables, null, calcLocales[0], calcLocales[1], page, true);
		if (pageContent == null)
		{
			// A page with no template yields 404 rather than an empty body.
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		
		// Uses the no-cache headers from phase 1, so the setup state is never served from a cache.
		return buildResponse(pageContent, identifyingVariables, null, pRequest, pHttpHeaders, pUriInfo, pUriInfo.getAbsolutePathBuilder(), 
							 null, env, calcLocales[0], calcLocales[1], SetupPhase1EntryPoint.sNOCACHE_HEADERS);
	}	

	/*
	 * Always serves the page from the setup templates, forcing revalidation.
	 */
	@Override
	protected PageContent getActualPageContent(OrderedMap pIdentifyingVariables,
											   Map<String, Object> pTemplateVariables,
											   ULocale pRequestedLocale,
											   ULocale pActualLocale,
											   String pPage,
											   boolean pForceRevalidation)
	{
		// The passed revalidation flag is ignored. Setup templates are always read with
		// revalidation forced.
		return getTemplatePageContent(pIdentifyingVariables, pTemplateVariables, pRequestedLocale, pActualLocale, pPage, mTemplatePath, true);
	}
	
	/**
	 * Used to start a task to upgrade applications.
	 * 
	 * @param pOrg the org
	 * @param pRequest the request
	 * @param pUriInfo the URL info
	 * @return a HTTP 200 response if ok
	 */
	@GET
	@Path("startAppUpgrade")
	@RolesAllowed("admin")	
	public Response updateApplication(@Context final IOrg pOrg, @Context final RESTRequest pRequest, @Context final UriInfo pUriInfo) 
	{
		String contextRoot = pRequest.getFSPRequest().getContextPath();
		// The upgrade gets the context path and the scheme, host and port of the incoming request.
		mSetupLogic.upgradeAllApplications(pOrg, contextRoot, pRequest.getFSPRequest().getSchemeHostPort());
		
		// With max-age 0, no-cache, no-store and private, a repeated GET always reaches the server
		// again instead of a cached reply.
		final CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		return Response.ok().entity("Upgrade started").cacheControl(cacheControl).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
	
	/**
	 * Used to install an application.
	 * 
	 * @param pOrg the org
	 * @param pAppId the application to install
	 * @param pRequest the request
	 * @param pUriInfo the URL info
	 * @param pUser the user
	 * @return a HTTP 200 response if ok
	 */
	@GET
	@Path("installInternalApp")
	@RolesAllowed("admin")	
	public Response installInternalApplication(@Context final IOrg pOrg, @QueryParam("appId") final String pAppId, 
											   @Context final RESTRequest pRequest, @Context final UriInfo pUriInfo,
											   @Context final IUser pUser) 
	{
		String contextRoot = pRequest.getFSPRequest().getContextPath();
		// The reply is sent only after the install call returns. An exception from it propagates
		// instead of "Install complete".
		mSetupLogic.installInternalApplication(pUser, pOrg, pAppId, contextRoot, pUriInfo);
		
		final CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		return Response.ok().entity("Install complete").cacheControl(cacheControl).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
	
	/**
	 * Used to skip failed applications upgrades.
	 * 
	 * @return a HTTP 200 response if ok
	 */
	@GET
	@Path("skipFailedApps")
	@RolesAllowed("admin")	
	public Response skipFailedApps() 
	{
		// Same uncached plain text reply pattern as the other admin actions.
		mSetupLogic.skipEntryPoint();
		
		final CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		return Response.ok().entity("Skip complete").cacheControl(cacheControl).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
}
