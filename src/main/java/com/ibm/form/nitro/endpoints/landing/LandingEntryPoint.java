/*
 * Turns landing links for an org's applications into temporary redirects, or into a small HTML
 * page for the main-index and reentry routes. Most routes first call establishContext, which
 * records the current user in thread-local storage and looks up the running application, returning
 * a ready redirect when the id is bad or unknown. The handlers then read datastore permissions to
 * choose the "anon" or "secure" site path, a chooser or logout-prompt page, or the unknown or
 * access-denied page. Most final targets are made relative to the request's absolute path with
 * URIUtils.createRelative and keep the request's query parameters through forwardQueryParams.
 * canReadIncludingRecordOwner reduces stage-level permissions to one anonymous/logged-in pair that
 * the launch and charts flows share.
 */
package com.ibm.form.nitro.endpoints.landing;

import com.ibm.form.nitro.datastore.model.IPermissionsData;
import com.ibm.form.nitro.datastore.model.IStage;
import com.ibm.form.nitro.platform.AppACLCheckerImp;
import com.ibm.form.nitro.service.common.IResultIterator;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerConfig;
import com.ibm.form.nitro.service.endpoints.RESTEnvironmentEnum;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.rest.jaxrs.UserAgentInfo;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.common.utils.URIUtils;
import com.ibm.freedom.util.GroovyUtils;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

@Path("landing/{orgId}")
public class LandingEntryPoint
{
	/**
	 * Result of establishContext. A non-null mResponse means the lookup failed, and callers must
	 * return it unchanged; in that case mApplication is null but mUser is still set.
	 */
	private class AppContext
	{
		IRunningApplication mApplication;
		IUser               mUser;
		Response            mResponse;
	}
	
	/**
	 * Pair of read flags built by canReadIncludingRecordOwner, one for anonymous users and one for
	 * logged-in users; both start false.
	 */
	private class AnonAuthAllowed
	{
		private boolean         mIsAnonAllowed  = false;
		private boolean         mIsAuthAllowed = false;
	}
	
	/**
	 * Used by establishContext for application lookups and by establishIUser for user lookups.
	 * These four fields are filled only through the setters below, and no method checks them for
	 * null, so all four must be set before any request is served.
	 */
	private IRootModel mRootModel;
	private IApplicationHandlerLocator mAppLocator;
	/**
	 * Supplies the block-anonymous-access setting and the isDomino() switch that the launch and
	 * charts flows branch on.
	 */
	private NitroConfig                mNitroConfig;
	/**
	 * Used only in getLaunchIndexResponseInternal to find the application's base directory for the
	 * mobile check.
	 */
	private ApplicationDeployerConfig  mDeployerConfig;

	public void setNitroConfig (NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}

	public void setDeployerConfig (ApplicationDeployerConfig pDeployerConfig)
	{
		mDeployerConfig = pDeployerConfig;
	}
	
	public void setRootModel (IRootModel pRootModel)
	{
		mRootModel = pRootModel;
	}
	
	public void setAppLocator (IApplicationHandlerLocator pAppLocator)
	{
		mAppLocator = pAppLocator;
	}
	
	/**
	 * @return This entry point
	 */
	@GET
	@RolesAllowed(value="admin")
	public LandingEntryPoint getSelf ()
	{
		return this;
	}
	
	/**
	 * Friendly form landing page; not implemented.
	 */
	@GET
	@Path("f/{name}.html")
	public Response getFriendlyResponse()
	{
		throw new NotImplementedException();
	}
	
	/**
	 * Default launch route. An explicit form parameter always wins. Otherwise a non-blank default
	 * launch id is compared with the deployed form aliases: a match launches that form, and no
	 * match treats the id as an app page alias. For example, a default id "home" with forms
	 * "order" and "invoice" goes to getSPAIndexResponseInternal with "home". A blank default id
	 * falls back to the first deployed form. The context built here is passed on so the callee
	 * does not look the application and user up a second time.
	 */
	@GET
	@Path("app/{appId}")
	public Response getRootLaunchResponse (@Context IOrg pOrg,
										   @HeaderParam("User-Agent") UserAgentInfo pUserAgent,
										   @PathParam("appId") String pAppId,
										   @QueryParam("form") String pFormName,
										   @QueryParam("id") String pRecordUID,
										   @QueryParam("draft") String pDraft,
										   @QueryParam("invitecode") String pInviteCode,
										   @QueryParam("nl") String pQueryLocale,
										   @QueryParam("detachId") String pDetachId,
										   @QueryParam("detachContextId") String pDetachContextId,
										   @QueryParam("prefSecMode") @DefaultValue("any") String pPrefSecMode,
										   @Context UriInfo pUriInfo,
										   @Context SecurityContext pSecurityContext,
										   @Context HttpServletRequest pHttpRequest)
	{
		//
		// Look up the application and establish the current user
		//
		AppContext appContext = establishContext (pAppId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, pOrg);
		
		// Unknown application or invalid id: return the redirect that establishContext already
		// built.
		if (appContext.mResponse != null)
		{
			return appContext.mResponse;
		}
		
		IRunningApplication application = appContext.mApplication;

		// Initialize the launch id and deployed forms.
		String defaultId = application.getDeployedDefaultLaunchId();
		// The list order matters, because when there is no default launch id, element 0 becomes
		// the launched form.
		List<IForm> forms = application.getDeployedForms();
		
		boolean isFormDefault = false;
		// The form name is not checked against deployed forms here; getLaunchIndexResponseInternal
		// resolves it and falls back to the application's first form when the alias is unknown.
		if (StringUtils.isNotBlank(pFormName))
		{
			isFormDefault = true;
			defaultId = pFormName;
		}
		else if (!StringUtils.isBlank(defaultId))
		{
			for (IForm form : forms)
			{
				// The match is case-sensitive, and getAlias() is dereferenced, so every deployed
				// form needs a non-null alias.
				if (form.getAlias().equals(defaultId))
				{
					isFormDefault = true;
					break;
				}
			}
		}
		else
		{
			// No default launch id: use the first deployed form
			if (forms.isEmpty())
			{
				// No deployed forms: redirect to the unknown-URL page. That URL is built absolute
				// from the base URI, with nl when a locale was given and originatingUrl set to the
				// full request URI.
				UriBuilder builder = pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION);
				if(null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
				return Response.temporaryRedirect(builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null)).build();
			}
			isFormDefault = true;
			// From here isFormDefault is false only when a non-blank default id matched no
			// deployed form alias; only that case takes the app-page route below.
			defaultId = forms.get(0).getAlias();
		}
		
		// SPA vs SFDC case... we need to either route to 'launch/index' or 'main/index'
		// depending on whether we're SPA or not
		//
		if (!isFormDefault)
		{
			// SPA case:
			return getSPAIndexResponseInternal(pOrg, pAppId, defaultId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, appContext);
		}
		else
		{
			// SFDC (or singleform application) case:
			return getLaunchIndexResponseInternal(pOrg, pUserAgent, pAppId, "index", defaultId, pRecordUID, pDraft, pInviteCode, pQueryLocale,
					 								pDetachId, pDetachContextId, pPrefSecMode, pUriInfo, pSecurityContext, pHttpRequest, appContext);
		}
	}

	/**
	 * Same behaviour as the viewdata/index.html route; it only adds a shorter path.
	 */
	@GET
	@Path("app/{appId}/viewdata")
	public Response getViewDataResponse (@Context IOrg pOrg,
			   							 @PathParam("appId") String pAppId,
			   							 @QueryParam("form") String pFormName,
			   							 @QueryParam("nl") String pQueryLocale,
			   							 @Context UriInfo pUriInfo,
			   							 @Context SecurityContext pSecurityContext,
			   							 @Context HttpServletRequest pHttpRequest)
	{
		return getViewDataIndexResponse (pOrg, pAppId, pFormName, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest);
	}

	
	/**
	 * Sends a fixed HTML stub with no access check; the appId, locale and security parameters are
	 * not used. The browser never sends the URL fragment, so a script in the stub reads it.
	 * Relative to app/{appId}/main/index.html, the script's '../spa/' target resolves to
	 * app/{appId}/spa/{artifactId}, which getSPASniffedResponse serves. For example,
	 * main/index.html#orders leads to spa/orders.
	 */
	@GET
	@Path("app/{appId}/main/index.html")
	public Response getSPAIndexResponse (@Context IOrg pOrg,
			   							 @PathParam("appId") String pAppId,
			   							 @QueryParam("nl") String pQueryLocale,
			   							 @Context UriInfo pUriInfo,
			   							 @Context SecurityContext pSecurityContext,
			   							 @Context HttpServletRequest pHttpRequest)
	{
		Response.ResponseBuilder response = Response.ok();
		response.header("Content-Type", "text/html");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>").append("\n");
		sb.append("<html>").append("\n");
		sb.append("<head>").append("\n");
		sb.append("    <script>").append("\n");
		// With no fragment the id becomes 'unspecified', which getSPASniffedResponse refuses.
		sb.append("        var artifactId = window.location.hash ? window.location.hash.split('#')[1] : 'unspecified';").append("\n");
		// The && guard skips the store in browsers without sessionStorage and still goes on to the
		// redirect.
		sb.append("        sessionStorage && sessionStorage.setItem('targetArtifactId', artifactId);").append("\n");
		sb.append("        window.location.href = '../spa/' + artifactId;").append("\n");
		sb.append("    </script>").append("\n");
		sb.append("</head>").append("\n");
		sb.append("<body>").append("\n");
		sb.append("</body>").append("\n");
		sb.append("</html>").append("\n");
		response.entity(sb.toString());
		
		// Applies the helper's no-cache settings to this stub response.
		ResponseBuilderUtils.setNoCache(response);

		return response.build();
	}

	/**
	 * Entry point for the stub's script. It passes a null context, so getSPAIndexResponseInternal
	 * calls establishContext itself.
	 */
	@GET
	@Path("app/{appId}/spa/{artifactId}")
	public Response getSPASniffedResponse (@Context IOrg pOrg,
			   							   @PathParam("appId") String pAppId,
			   							   @PathParam("artifactId") String artifactId,
			   							   @QueryParam("nl") String pQueryLocale,
			   							   @Context UriInfo pUriInfo,
			   							   @Context SecurityContext pSecurityContext,
			   							   @Context HttpServletRequest pHttpRequest)
	{
		// 'unspecified' is the stub's placeholder for a missing fragment; this case throws instead
		// of redirecting.
		if ("unspecified".equals(artifactId))
		{
			throw new NotImplementedException("must supply #artifactID hash in URL");
		}
		return getSPAIndexResponseInternal(pOrg, pAppId, artifactId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, null);
	}

	/**
	 * Resolves an app page alias and sends the user to the main index on a chosen site. Current
	 * user may view the page: guests go to anon, logged-in users to secure. Guest who may not
	 * view: secure if logged-in users may view it, otherwise access denied. Logged-in user who may
	 * not view: secure if logged-in users may, the logout prompt if only anonymous users may,
	 * otherwise denied. The unchecked warning comes from passing the raw Collections.EMPTY_LIST.
	 */
	@SuppressWarnings("unchecked")
	private Response getSPAIndexResponseInternal (IOrg pOrg, 
											      String pAppId, 
											      String pAppPageName,
											      String pQueryLocale,
											      UriInfo pUriInfo,
											      SecurityContext pSecurityContext,
											      HttpServletRequest pHttpRequest,
											      AppContext pAppContext)
	{
		// getSPASniffedResponse passes null; getRootLaunchResponse passes the context it already
		// built.
		if (pAppContext == null)
		{
			// This is a one-stop shop to check access and establish our current user:
			//
			pAppContext = establishContext (pAppId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, pOrg);
		}
		
		if (pAppContext.mResponse != null)
		{
			return pAppContext.mResponse;
		}
		
		IUser user = pAppContext.mUser;
		
		// Ok.  So we want to first validate that we have a valid artifact id for this application
		//
		String appPageUid   = null;
		

		// The first deployed page whose alias matches, case-sensitively, supplies the page uid.
		// The permission checks below need that uid, not the alias.
		Collection<IAppPage> appPages = pAppContext.mApplication.getDeployedAppPages();
		for (IAppPage appPage : appPages)
		{
			if (appPage.getAlias().equals(pAppPageName))
			{
				appPageUid = appPage.getId();
				break;
			}
		}

		// Unknown alias: send an absolute unknown-page redirect. Unlike the final redirect of this
		// method, it is not made relative.
		if (appPageUid == null)
		{
			UriBuilder redirectBuilder = pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION);
			if(null != pQueryLocale) redirectBuilder.queryParam("nl", pQueryLocale);
			URI redirectURI = (redirectBuilder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null));
			return Response.temporaryRedirect(redirectURI).build();
		}

		// Permissions come from the static datastore factory on RootModelImpl, not from the
		// injected mRootModel.
		IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();
		
		// This check is for this user id. The two page-level checks below are made only when it
		// fails.
		boolean currentUserCanView = permissionsData.isAppPageViewable(pOrg.getOrgId(), user.getUserId(), pAppId, appPageUid);
		String securityPath = "";
		boolean accessDenied = false;
		
		// Pick the secure or anon site the user may view the page on; otherwise
		// redirect to somewhere showing an error
		//
		if (currentUserCanView)
		{
			// A viewable page keeps the user on the site that matches how they are signed in.
			securityPath = user.isGuestUser() ? "anon" : "secure";
		}
		else
		{
			// Both flags are computed together, but anonCanView is read only in the logged-in
			// branch.
			boolean authCanView         = permissionsData.isAppPageMoreThanGuestViewable(pOrg.getOrgId(), pAppId, appPageUid);
			boolean anonCanView         = permissionsData.isAppPageAnonymousViewable(pOrg.getOrgId(), pAppId, appPageUid);

			if (user.isGuestUser())
			{
				// A guest is sent to the secure path only when the page is open to logged-in
				// users.
				if (authCanView)
				{
					securityPath = "secure";
				}
				else
				{
					accessDenied = true;
				}
			}
			else
			{
				if (authCanView)
				{
					securityPath = "secure";
				}
				else if (anonCanView)
				{
					// Route the user to the log-out prompt page instead of fast-forwarding to the non-authorized page
					
					UriBuilder uriBuilder = pUriInfo.getBaseUriBuilder()
												    .segment("anon")
												    .segment("org")
												    .segment("notify")
												    .segment("promptlogout.html");
					
					// The logout prompt URL is made relative to the request path. It then gets a
					// "guest" query parameter that leads back to this application's main index on
					// the anon site, with the page alias after "#".
					URI absolutePath = pUriInfo.getAbsolutePath();
					URI redirectPath = uriBuilder.build((Object[]) null);
					URI relativePath = URIUtils.createRelative(absolutePath, redirectPath);
					
					UriBuilder relativePathBuilder = UriBuilder.fromUri(relativePath);
					
					// The "{0}" segment is a template slot. build("anon") fills it below, so one
					// builder describes both sites.
					uriBuilder = pUriInfo.getBaseUriBuilder()
				   						 .segment("{0}")
				   						 .segment("org")
				   						 .segment("app")
				   						 .segment(pAppId)
				   						 .segment("main")
				   						 .segment("index.html");
					forwardQueryParams (pUriInfo, uriBuilder, Collections.EMPTY_LIST);
					
					// TODO: Make sure this hash actually works properly
					URI relativeGuestPath = URIUtils.createRelative(redirectPath, uriBuilder.build("anon"));
					// The guest link is relative to the prompt page's path, not to the request
					// path. The "#" and alias are added as text inside the query value, not as the
					// URI's own fragment.
					relativePathBuilder.queryParam("guest",
												   relativeGuestPath.toString() + "#" + pAppPageName);
					
					relativePath = relativePathBuilder.build((Object[]) null);
					
					return Response.temporaryRedirect(relativePath).build();
				}
				else
				{
					accessDenied = true;
				}
			}
		}
		
		// Set only by the two branches that found no site the page is viewable on. securityPath is
		// non-empty on every path that reaches the final redirect.
		if (accessDenied)
		{
			UriBuilder redirectBuilder = pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION);
			if(null != pQueryLocale) redirectBuilder.queryParam("nl", pQueryLocale);
			URI redirectURI = (redirectBuilder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null));
			return Response.temporaryRedirect(redirectURI).build();
		}

		// Final target, for example a secure user, app A1, alias orders and request ?nl=fr giving
		// secure/org/app/A1/main/index.html?nl=fr#orders.
		UriBuilder uriBuilder = pUriInfo.getBaseUriBuilder()
									    .segment(securityPath)
									    .segment("org")
									    .segment("app")
									    .segment(pAppId)
									    .segment("main")
									    .segment("index.html");
		forwardQueryParams (pUriInfo, uriBuilder, Collections.EMPTY_LIST);
		
		uriBuilder.fragment(pAppPageName);

		//
		// Redirect relative to the requested path
		//
		URI absolutePath = pUriInfo.getAbsolutePath();
		URI redirectPath = uriBuilder.build((Object[]) null);
		// The Location header is relative to the request's absolute path, which excludes its query
		// string.
		URI relativePath = URIUtils.createRelative(absolutePath, redirectPath);

		return Response.temporaryRedirect(relativePath).build();
	}

	/**
	 * Apart from the application lookup in establishContext, this method makes no permission check
	 * and always sends the user to the secure view-data page. The form and nl values reach that
	 * page only because forwardQueryParams copies every query parameter.
	 */
	@GET
	@Path("app/{appId}/viewdata/index.html")
	public Response getViewDataIndexResponse (@Context IOrg pOrg,
											  @PathParam("appId") String pAppId,
											  @QueryParam("form") String pFormName,
											  @QueryParam("nl") String pQueryLocale,
											  @Context UriInfo pUriInfo,
											  @Context SecurityContext pSecurityContext,
											  @Context HttpServletRequest pHttpRequest)
	{
		// This is a one-stop shop to check access and establish our current user:
		//
		AppContext appContext = establishContext (pAppId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, pOrg);
		if (appContext.mResponse != null)
		{
			return appContext.mResponse;
		}

		// All view data requests are routed to the "secure" view data page;
		// the servlet there figures out what it's hitting.
		UriBuilder uriBuilder = pUriInfo.getBaseUriBuilder()
									    .segment("secure")
									    .segment("org")
									    .segment("app")
									    .segment(pAppId)
									    .segment("viewdata")
									    .segment("index.html");					
		forwardQueryParams (pUriInfo, uriBuilder, Collections.EMPTY_LIST);

		URI absolutePath = pUriInfo.getAbsolutePath();
		URI redirectPath = uriBuilder.build((Object[]) null);
		URI relativePath = URIUtils.createRelative(absolutePath, redirectPath);
		return Response.temporaryRedirect(relativePath).build();
	}

	@GET
	@Path("app/{appId}/launch")
	public Response getLaunchResponse (@Context IOrg pOrg,
									   @HeaderParam("User-Agent") UserAgentInfo pUserAgent,
									   @PathParam("appId") String pAppId,
									   @QueryParam("form") String pFormName,
									   @QueryParam("id") String pRecordUID,
									   @QueryParam("draft") String pDraft,
									   @QueryParam("invitecode") String pInviteCode,
									   @QueryParam("nl") String pQueryLocale,
									   @QueryParam("detachId") String pDetachId,
									   @QueryParam("detachContextId") String pDetachContextId,
									   @QueryParam("prefSecMode") @DefaultValue("any") String pPrefSecMode,
									   @Context UriInfo pUriInfo,
									   @Context SecurityContext pSecurityContext,
									   @Context HttpServletRequest pHttpRequest)
	{
		// Same as the {page}.html route with the page fixed to "index".
		return getLaunchIndexResponseInternal (pOrg, pUserAgent, pAppId, "index", pFormName, pRecordUID, pDraft, pInviteCode, pQueryLocale,
											   pDetachId, pDetachContextId, pPrefSecMode, 
											   pUriInfo, pSecurityContext, pHttpRequest, null);
	}
	
	/**
	 * Renders reentry.tmpl with the code, state, error and error_description query values; an
	 * absent parameter stays null in the bindings.
	 */
	@GET
	@Path("reentry.html")
	public Response getReentryResponse (@QueryParam("code") String pOAuthCode,
									    @QueryParam("state") String pStateString,
									    @QueryParam("error") String pErrorCode,
									    @QueryParam("error_description") String pErrorDescription)
	{
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("code", pOAuthCode);
		bindings.put("stateString", pStateString);
		bindings.put("errorCode", pErrorCode);
		String errorDescNoNewline = null;
		if (pErrorDescription != null)
		{
			// Compress runs of whitespace to 1 space:
			errorDescNoNewline = pErrorDescription.replaceAll("\\s{2,}", " ");
		}
		bindings.put("errorDescription", errorDescNoNewline);
		
		String templateResult = "";
		try
		{
			// The template is loaded from the given package folder. Any failure is wrapped in
			// ServicesPlatformException so the REST layer turns it into an error response.
			templateResult = GroovyUtils.getTemplateResults("reentry.tmpl", 
														 bindings, 
														 "com/ibm/form/nitro/endpoints/landing/templates/");
			
		}
		catch (Exception ex)
		{
			// Throw ServicePlatformException to convert to REST exception:
			//
			throw new ServicesPlatformException(ex);
		}

		Response.ResponseBuilder response = Response.ok();
		
		response.header("Content-Type", "text/html");
		response.entity(templateResult);
		
		return response.build();
	}


	/**
	 * {page} is carried into the target as {page}.html on the chosen site.
	 */
	@GET
	@Path("app/{appId}/launch/{page}.html")
	public Response getLaunchIndexResponse (@Context IOrg pOrg,
											@HeaderParam("User-Agent") UserAgentInfo pUserAgent,
										    @PathParam("appId") String pAppId,
										    @PathParam("page") String pPage,
										    @QueryParam("form") String pFormName,
										    @QueryParam("id") String pRecordUID,
										    @QueryParam("draft") String pDraft,
										    @QueryParam("invitecode") String pInviteCode,
										    @QueryParam("nl") String pQueryLocale,
										    @QueryParam("detachId") String pDetachId,
										    @QueryParam("detachContextId") String pDetachContextId,
										    @QueryParam("prefSecMode") @DefaultValue("any") String pPrefSecMode, 
										    @Context UriInfo pUriInfo,
								            @Context SecurityContext pSecurityContext,
								            @Context HttpServletRequest pHttpRequest)
	{
			return getLaunchIndexResponseInternal (pOrg, pUserAgent, pAppId, pPage, pFormName, pRecordUID, pDraft, pInviteCode, pQueryLocale, 
												   pDetachId, pDetachContextId, pPrefSecMode,
										           pUriInfo, pSecurityContext, pHttpRequest, null);
	}
	
	/**
	 * Works in three steps. It resolves the form and computes anonymous, invited and logged-in
	 * permission flags. It turns them, with configuration and prefSecMode, into "anon", "secure"
	 * or "either", or denies access. It then builds the redirect, wrapping it in a chooser or
	 * logout-prompt page when needed, and adds mobile environment parameters. The unchecked
	 * warning comes from the raw list handling in forwardQueryParams.
	 */
	@SuppressWarnings("unchecked")
	public Response getLaunchIndexResponseInternal (IOrg pOrg,
			                                		UserAgentInfo pUserAgent,
    										    	String pAppId,
    										    	String pPage,
    										    	String pFormName,
    										    	String pRecordUID,
    										    	String pDraft,
    										    	String pInviteCode,
    										    	String pQueryLocale,
    										    	String pDetachId,
    										    	String pDetachContextId,
    										    	String pPrefSecMode,
    										    	UriInfo pUriInfo,
    										    	SecurityContext pSecurityContext,
    										    	HttpServletRequest pHttpRequest,
    										    	AppContext pAppContext)
    {
		// The three public launch routes pass null; getRootLaunchResponse passes its own context.
		if (pAppContext == null)
		{
			// This is a one-stop shop to check access and establish our current user:
			//
			pAppContext = establishContext (pAppId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, pOrg);
		}
		
		if (pAppContext.mResponse != null)
		{
			return pAppContext.mResponse;
		}
		
		IUser user = pAppContext.mUser;
    	IRunningApplication application = pAppContext.mApplication;
    	    	
		// Step 1.  Validate:
		// If the link has id parameter, we have to query the database to figure out if the user
		// has read permission on it.
    	// If the user does not have permission to read the record, then we check what the anonymous
		// and logged-in sides could read at all.
		
		// Check each of these in a moment:
		boolean isAnonAllowed = false;
		// Set only when an invite code is present and the invited-user read check succeeds.
		boolean isInvitedAllowed = false;
		boolean isAuthAllowed = false;
		
		IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();
		
		String formId = null;
		// This resolved name may be replaced by the first form's alias below, while pFormName
		// keeps the caller's value, which is the value checked when appending "form" at the end.
		String formName = pFormName;
		
		//Assign formId based on the pFormName as the selected form.
		if (StringUtils.isNotBlank(pFormName))
		{
			// This is the datastore form type, written with its full name because the imported
			// IForm is the service model type.
			com.ibm.form.nitro.datastore.model.IForm form = RootModelImpl.sDataStoreFactory.getFormData().getFormByAlias(pAppId, pFormName);
			
			if (form != null)
			{
				formId = form.getFormId();
			}
		}
		
		//In case pFormName is blank or isn't a valid form
		if (formId == null)
		{
			//Get the formId for the first form that could possibly be filled out.
			Iterator<com.ibm.form.nitro.datastore.model.IForm> formsByApp = RootModelImpl.sDataStoreFactory.getFormData().getFormsByApp(pAppId);
			
			// An application with no forms goes to the absolute unknown-page redirect.
			if (!formsByApp.hasNext())
			{
				UriBuilder builder = (pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString()));
				if(null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
				return Response.temporaryRedirect(builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null)).build();
			}

			// Only the first form is needed, so a result iterator is closed early instead of being
			// read to the end.
			com.ibm.form.nitro.datastore.model.IForm form = formsByApp.next();
			if (formsByApp instanceof IResultIterator)
			{
				((IResultIterator)formsByApp).close();
			}
			
			formId = form.getFormId();
			// For example, a blank form name, or the name "nosuch" with no matching form, launches
			// the first form of the application, and its alias becomes formName.
			formName = form.getAlias();
		}
    	
    	// Check in case there is a record on the queryString that I have access to:
		if(pRecordUID != null && pRecordUID.length() > 0)
		{
			// Handler key derived from the application id; for example "My-App-01" becomes
			// "_my_app_01".
			String appIndicator = "_" + pAppId.toLowerCase().replace('-', '_');
			
			//
			// Normal "working" modes- we go through the application handler.
			//
			IApplicationHandler handler = null;
			try
			{
				// A lookup failure becomes ServicesPlatformException, which aborts the request
				// instead of redirecting.
				handler = mAppLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator);
			}
			catch (FreedomException ex)
			{
				throw new ServicesPlatformException(ex);
			}
			
			// Only the exact string "true" counts. For drafts with a record id all three flags
			// stay false, but step 2 sends every draft to secure before the flags are read.
			boolean isDraft = "true".equals(pDraft);
			
			if(!isDraft)
			{
				// The resolved formName is used here, so a fallback first form is checked rather
				// than the requested alias.
				boolean isAccessible = handler.isRecordAccessibleToCurrentUser(formName, pRecordUID, false, null);
									
				if(isAccessible)
				{
					String stageId = handler.getStageIdForBusinessObject(formName, pRecordUID);
					
					// A record with no stage yet is treated as being at the start stage, whose id
					// is looked up by the name ST_Start. getStageByName must find that stage,
					// because its result is dereferenced.
					boolean isStart = (stageId == null);
					
					if(isStart)
					{
					    stageId = RootModelImpl.sDataStoreFactory.getStageData().getStageByName(pOrg.getOrgId(), pAppId, formId, "ST_Start").getStageId();
					}
					
					// At this point, we have the stage Id and form Id that we can use to retrieve the read permissions for the record
					if(pInviteCode != null && pInviteCode.length() > 0)
					{
						// Only the presence of an invite code matters here, not its value. In this
						// branch the anonymous flag stays false, and null results count as false
						// through Boolean.TRUE.equals.
						Boolean value = permissionsData.isInvitedUserReadable(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
						if (Boolean.TRUE.equals(value)) isInvitedAllowed = true;
						
						value = permissionsData.isMoreThanGuestReadAuthorized(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
						if (Boolean.TRUE.equals(value)) isAuthAllowed = true;
					}
					else
					{
						// Stage-level fallback computed ahead of the record checks. A side that
						// may create records and whose owners may read at this stage counts as
						// able to read.
						AnonAuthAllowed canReadIncludesRecordOwner = canReadIncludingRecordOwner(pOrg, pAppId, formId, stageId);
						
						// A record-specific anonymous read permission wins; the stage-level
						// fallback is used only when it is not granted.
						Boolean value = permissionsData.isAnonymousUserReadable(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
						if (Boolean.TRUE.equals(value))
						{
							isAnonAllowed = true;
						}
						else if (canReadIncludesRecordOwner.mIsAnonAllowed)
						{
							isAnonAllowed = canReadIncludesRecordOwner.mIsAnonAllowed;
						}
						
						// At the start stage the logged-in side needs create rights; at later
						// stages it needs read rights.
						if(isStart)
						{
							value = permissionsData.isMoreThanGuestCreateAuthorized(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
						}
						else
						{
							value = permissionsData.isMoreThanGuestReadAuthorized(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
						}
						
						if (Boolean.TRUE.equals(value))
						{
							isAuthAllowed = true;
						}
						else if (canReadIncludesRecordOwner.mIsAuthAllowed)
						{
							isAuthAllowed = canReadIncludesRecordOwner.mIsAuthAllowed;
						}
					}
				}
				else
				{
					// access denied record access
					// Means that there was no record with the given UID that is accessible.  The question now is
					// if they go to the anonymous or the logged in end, what can they do?
					AnonAuthAllowed canReadAnyRecords = canReadIncludingRecordOwner(pOrg, pAppId, formId, null);
					// The record is not accessible: the flags fall back to form-wide readability
					// over every stage except the start stage, since a null stage id means no
					// filter.
					isAnonAllowed = canReadAnyRecords.mIsAnonAllowed;
					isAuthAllowed = canReadAnyRecords.mIsAuthAllowed;
				}
			}
		}
		else
		{
			//Retrieve the permissions for the create access when no record is accessed
			
			String stageId = RootModelImpl.sDataStoreFactory.getStageData().getStageByName(pOrg.getOrgId(), pAppId, formId, "ST_Start").getStageId();
			
			// With no record id, create rights on the ST_Start stage decide both flags. pRecordUID
			// here is null or empty.
			Boolean value = permissionsData.isAnonymousUserCreatable(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
			if (Boolean.TRUE.equals(value)) isAnonAllowed = true;
			value = permissionsData.isMoreThanGuestCreateAuthorized(pOrg.getOrgId(), pAppId, formId, stageId, pRecordUID);
			if (Boolean.TRUE.equals(value)) isAuthAllowed = true;
		}

		// Step 2.  Check our blockAnonymous flag and our cases:
		String security = "either";
		
		// Handle the block anonymous access flag:
		if (!"disabled".equalsIgnoreCase(mNitroConfig.getBlockAnonAccess()))
		{
			// Any value other than "disabled", ignoring case, and including null, forces the
			// secure site before any flag is read.
			security = "secure";
		}
		// Check draft case:
		else if ("true".equals(pDraft))
		{
			security = "secure";
		}
		else
		{
			// Decision table: logged-in plus anonymous or invited access lets prefSecMode pick
			// "anon" or "secure", and any other value, including the default "any", keeps
			// "either". Logged-in access alone gives "secure", anonymous or invited access alone
			// gives "anon", and no access redirects to the access-denied page.
			if (isAuthAllowed)
			{
				if (isAnonAllowed || isInvitedAllowed)
				{
					if ("anon".equals(pPrefSecMode))
					{
						security = "anon";
					}
					else if ("secure".equals(pPrefSecMode))
					{
						security = "secure";
					}
				}
				else
				{
					security = "secure";
				}
			}
			else
			{
				if (isAnonAllowed || isInvitedAllowed)
				{
					security =  "anon";
				}
				else
				{
					UriBuilder builder = (pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString()));
					if(null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
					// The access-denied redirect is absolute, carries nl when a locale was given,
					// and carries the full request URI as originatingUrl.
					return Response.temporaryRedirect(builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null)).build();
				}
			}
		}
		
		// Domino case: resolve 'either' from whether the current user is a guest
		if (security.equals("either") && mNitroConfig.isDomino())
		{
			// With isDomino() true, "either" is settled by guest status, so the guest-selection
			// page below is never used in that mode.
			security = user.isGuestUser() ? "anon" : "secure";
		}

		// The third step is to redirect depending on logged-ness:
		//
		boolean isChoicePage = false;
		
		// Set below either to a chooser or prompt page, which isChoicePage marks, or to the direct
		// launch target.
		UriBuilder uriBuilder = null;
		
		if (security.equals("either"))
		{
			// redirect to the guestSelection page to pick a way forward
			uriBuilder = pUriInfo.getBaseUriBuilder()
					   			 .segment("anon")
					   			 .segment("org")
					   			 .segment("notify")
					   			 .segment("guestselection.html");
			isChoicePage = true;
		}
		else if (mNitroConfig.isDomino() && security.equals("anon") && !user.isGuestUser())
		{
			boolean isOwner = false;
			if (!isOwner)
			{
				uriBuilder = pUriInfo.getBaseUriBuilder()
					   	 			 .segment("anon")
					   	 			 .segment("org")
					   	 			 .segment("notify")
					   	 			 .segment("promptlogout.html");
				isChoicePage = true;
			}
		}
		
		// The direct launch target is {security}/org/app/{appId}/launch/{page}.html with every
		// query parameter except prefSecMode forwarded.
		if (!isChoicePage)
		{
			uriBuilder = pUriInfo.getBaseUriBuilder()
					   			 .segment(security)
					   			 .segment("org")
					   			 .segment("app")
					   			 .segment(pAppId)
					   			 .segment("launch")
					   			 .segment(pPage + ".html");
			forwardQueryParams (pUriInfo, uriBuilder, Arrays.asList("prefSecMode"));
			// "form" is added only when the request had none, because a form parameter in the
			// request was already forwarded. A fallback first form is not added, because pFormName
			// is blank in that case.
			if (StringUtils.isNotBlank(pFormName) && !pUriInfo.getQueryParameters().containsKey("form"))
				uriBuilder.queryParam("form", pFormName);
		}

		//
		// Redirect relative to the requested path
		//
		URI absolutePath = pUriInfo.getAbsolutePath();
		URI redirectPath = uriBuilder.build((Object[]) null);
		// For chooser pages this relative path is the page itself; its parameters are added next.
		URI relativePath = URIUtils.createRelative(absolutePath, redirectPath);
		
		// was this created by the choice page redirector?
		if (isChoicePage)
		{
			// The chooser page gets user, guest and originatingUrl query parameters. Each one is
			// made relative to the chooser page's path rather than to the request.
			UriBuilder relativePathBuilder = UriBuilder.fromUri(relativePath);
			
			// redo the security option:
			UriBuilder redirectUriBuilder = pUriInfo.getBaseUriBuilder()
					.segment("{0}")
					.segment("org")
					.segment("app")
					.segment(pAppId)
					.segment("launch")
					.segment(pPage + ".html");
			
			forwardQueryParams (pUriInfo, redirectUriBuilder, Arrays.asList("prefSecMode"));
			if (StringUtils.isNotBlank(pFormName)  && !pUriInfo.getQueryParameters().containsKey("form"))
				redirectUriBuilder.queryParam("form", pFormName);
			
			// build fills the "{0}" segment with the site name, giving the two launch links,
			// secure and anon, that differ only in that segment.
			URI relativeUserPath = URIUtils.createRelative(redirectPath, redirectUriBuilder.build("secure"));
			URI relativeGuestPath = URIUtils.createRelative(redirectPath, redirectUriBuilder.build("anon"));
			URI relativeOriginalPath = URIUtils.createRelative(redirectPath, pUriInfo.getRequestUri());
			
			relativePathBuilder.queryParam("user", relativeUserPath.toString());
			relativePathBuilder.queryParam("guest", relativeGuestPath.toString());
			relativePathBuilder.queryParam("originatingUrl", relativeOriginalPath.toString());
			
			relativePath = relativePathBuilder.build((Object[]) null);
		}
		
		// The env parameter is added only when the application has a mobile directory; otherwise
		// the redirect carries no env or presentation parameters.
		RESTEnvironmentEnum environment = RESTEnvironmentEnum.DESKTOP;

		//Check if the application supports mobile export by checking whether the mobile directory within the application base directory exists
		
		IStorageFile mobileBase = StorageFileFactory.getInstance().createStorageFile(mDeployerConfig.getApplicationBase ((IApplication) application), RESTEnvironmentEnum.MOBILE.toString());
		
		// The mobile directory is looked up under the application's base directory, which requires
		// the running application to be castable to IApplication.
		if(mobileBase.exists())
		{
			UserAgentInfo.Platform platform =  pUserAgent.getPlatform();
			// Android phones and pads and the listed Apple devices get MOBILE; every other
			// platform keeps DESKTOP, whose name is still sent as env.
			if (platform == UserAgentInfo.Platform.Android_Phone || platform == UserAgentInfo.Platform.Android_Pad || platform == UserAgentInfo.Platform.iPod || platform == UserAgentInfo.Platform.iPad || platform == UserAgentInfo.Platform.iPhone) environment = RESTEnvironmentEnum.MOBILE;
		
			UriBuilder relativePathBuilder = UriBuilder.fromUri(relativePath);
			relativePathBuilder.queryParam("env", environment.getName());
		
			//Android Phone, iPod and iPhone platforms use the carousel presentation.
			if (platform == UserAgentInfo.Platform.Android_Phone || platform == UserAgentInfo.Platform.iPod || platform == UserAgentInfo.Platform.iPhone)
			{
				// Only the phone-sized platforms get carousel mode; pads get the mobile
				// environment without it.
				relativePathBuilder.queryParam("presentationMode", "carousel");
			}					
			relativePath = relativePathBuilder.build((Object[]) null);
		}
		
		// Every outcome of this method is a temporary (307) redirect; it never renders content.
		return Response.temporaryRedirect(relativePath).build();
    }
		    	
	/**
	 * Establishes the user first, so the thread-local user is set even when the application turns
	 * out to be unknown. An id is looked up only when it is 1 to 36 characters long: a
	 * 36-character UUID string is looked up, while a 37-character or empty id goes straight to the
	 * unknown page.
	 */
	private AppContext establishContext (String pAppId,
										 String pQueryLocale,
										 UriInfo pUriInfo,
										 SecurityContext pSecurityContext,
										 HttpServletRequest pHttpRequest,
										 IOrg pOrg)
	{
		IUser user = establishIUser (pSecurityContext, pHttpRequest, pOrg.getOrgId());
		
		AppContext appContext = new AppContext();
		
		// Look up the running application for a plausible application id
		boolean pAppIdValid = (pAppId.length() != 0 && pAppId.length() <= 36);
		
		IRunningApplication application = null;
		
		if (pAppIdValid)
		{
			application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);
		}
		
		if (!pAppIdValid || (application == null))
		{
			// Unknown application: redirect to unknown page
			String redirectUrl = AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION;
			
			UriBuilder redirectBuilder = pUriInfo.getBaseUriBuilder().path(redirectUrl);
			if(null != pQueryLocale) redirectBuilder.queryParam("nl", pQueryLocale);
			// This failure redirect is absolute, not relative, and carries nl when given plus
			// originatingUrl set to the full request URI.
			appContext.mResponse =  Response.temporaryRedirect(redirectBuilder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null)).build();
		}

		// Both fields are set even on failure, so callers must test mResponse before using
		// mApplication.
		appContext.mApplication = application;
		appContext.mUser = user;		
		return appContext;
	}
	
	// Copies the request's query parameters onto the builder, skipping the excluded names.
	//
	private  void forwardQueryParams (UriInfo pUriInfo, UriBuilder uriBuilder , List excludeList)
	{
		// Copies the request's decoded query values onto the builder, which encodes them again. A
		// name with several values is added once per value. For example
		// ?nl=fr&prefSecMode=anon&x=1&x=2, excluding prefSecMode, adds nl=fr, x=1 and x=2.
		MultivaluedMap<String, String> queryParams = pUriInfo.getQueryParameters();
		for(Map.Entry<String, List<String>> entry : queryParams.entrySet())
		{
			String queryParamName = entry.getKey();
			// The exclusion list is compared by exact, case-sensitive parameter name; the raw
			// Collections.EMPTY_LIST excludes nothing.
			if(excludeList.contains(queryParamName))
			{
				continue;
			}
			List<String> queryVals = entry.getValue();
			if(queryVals != null)
			{
				for (String queryVal : queryVals)
				{
					uriBuilder.queryParam(queryParamName, queryVal);
				}
			}
		}
	}
	
	/**
	 * Same as the {page}.html charts route with the page fixed to "index".
	 */
	@GET
    @Path("app/{appId}/results")
    public Response getChartsResponse (@Context IOrg pOrg,
                                       @PathParam("appId") String pAppId,
                                       @QueryParam("form") String pFormName,
                                       @QueryParam("nl") String pQueryLocale,
                                       @QueryParam("prefSecMode") @DefaultValue("any") String pPrefSecMode,
                                       @Context SecurityContext pSecurityContext,
                                       @Context UriInfo pUriInfo,
                                       @Context HttpServletRequest pHttpRequest)
    {
		return getChartsIndexResponse(pOrg, pAppId, "index", pFormName, pQueryLocale, pPrefSecMode, pSecurityContext, pUriInfo, pHttpRequest);
    }
	
	/**
	 * Resolves the form, then redirects to {0}/org/app/{appId}/results/{page}.html with "secure"
	 * or "anon" filled in, or to a chooser or logout-prompt page. Unlike the launch flow, an
	 * unknown form alias here is an error rather than a fallback, and every redirect, including
	 * the unknown and denied pages, is made relative to the request path.
	 */
	@GET
    @Path("app/{appId}/results/{page}.html")
    public Response getChartsIndexResponse (@Context IOrg pOrg,
                                            @PathParam("appId") String pAppId,
                                            @PathParam("page") String pPage,
                                            @QueryParam("form") String pFormName,
                                            @QueryParam("nl") String pQueryLocale,
                                            @QueryParam("prefSecMode") @DefaultValue("any") String pPrefSecMode,
                                            @Context SecurityContext pSecurityContext,
                                            @Context UriInfo pUriInfo,
                                            @Context HttpServletRequest pHttpRequest)
    {
		AppContext appContext = establishContext (pAppId, pQueryLocale, pUriInfo, pSecurityContext, pHttpRequest, pOrg);
		if (appContext.mResponse != null)
		{
			return appContext.mResponse;
		}
		
		IUser user = appContext.mUser;
		
		String formName = null;
		String formId = null;
		
		//Assign formId based on the pFormName as the selected form.
		if (pFormName != null)
		{
			// Any non-null form name, even an empty one, is looked up as given, with no fallback.
			// An alias that matches no form goes to the unknown page.
			com.ibm.form.nitro.datastore.model.IForm form = RootModelImpl.sDataStoreFactory.getFormData().getFormByAlias(pAppId, pFormName);
			if (form == null)
			{
				UriBuilder builder = (pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString()));
				if(null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
				URI redirectPath = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null);
				URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
				return Response.temporaryRedirect(relativePath).build();
			}
			formId = form.getFormId();
		}
		else
		{
			//Get the formName for the first form that could possibly be filled out.
			Iterator<com.ibm.form.nitro.datastore.model.IForm> formsByApp = RootModelImpl.sDataStoreFactory.getFormData().getFormsByApp(pAppId);
			
			if (!formsByApp.hasNext())
			{
				UriBuilder builder = (pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString()));
				if(null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
				URI redirectPath = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build((Object[]) null);
				URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
				return Response.temporaryRedirect(relativePath).build();
			}

			com.ibm.form.nitro.datastore.model.IForm form = formsByApp.next();
			if (formsByApp instanceof IResultIterator)
			{
				((IResultIterator)formsByApp).close();
			}
			
			formId = form.getFormId();
			formName = form.getAlias();
		}

		// The "{0}" slot lets the same builder produce both the secure and the anon chart URI
		// below.
		UriBuilder chartUriBuilder = pUriInfo.getBaseUriBuilder()
											 .segment("{0}")
											 .segment("org")
											 .segment("app")
											 .segment(pAppId)
											 .segment("results")
											 .segment(pPage + ".html");
		forwardQueryParams (pUriInfo, chartUriBuilder, Arrays.asList("prefSecMode"));

		// A form name is added only in the fallback case; a requested form is already among the
		// forwarded parameters.
		if (pFormName == null && formName != null)
		{
			chartUriBuilder.queryParam("form", formName);
		}
		
		// Charts page specific security case
		if ("disabled".equalsIgnoreCase(mNitroConfig.getBlockAnonAccess()) && !pPrefSecMode.equalsIgnoreCase("secure"))
		{
			// if security query param equals anon transfer to anon site
			if (pPrefSecMode.equalsIgnoreCase("anon"))
			{
				// prefSecMode "anon" goes to the anon site without any read check.
				URI redirectPath = chartUriBuilder.build("anon");
				URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
				return Response.temporaryRedirect(relativePath).build();
			}
			else
			{
				// check users read access
				AnonAuthAllowed allowedResult = canReadIncludingRecordOwner (pOrg, pAppId, formId, null);
				
				boolean isAnonAllowedRead = allowedResult.mIsAnonAllowed;
				boolean isLoginUserAllowedRead = allowedResult.mIsAuthAllowed;
				
				// Both URIs are absolute. The chooser pages below receive them as they are, unlike
				// the launch flow, which passes relative links.
				URI secureChartUri = chartUriBuilder.build("secure");
				URI anonChartUri = chartUriBuilder.build("anon");
				
				if (isAnonAllowedRead && isLoginUserAllowedRead)
				{
					// isDomino() or prefSecMode "auto" picks the site from guest status; any other
					// value, including the default "any", shows the chart chooser page.
					if (mNitroConfig.isDomino() || pPrefSecMode.equalsIgnoreCase("auto"))
					{
						if (!user.isGuestUser())
						{
							URI redirectPath = chartUriBuilder.build("secure");
							URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
							return Response.temporaryRedirect(relativePath).build();
						}
						else
						{
							// request page via anon site
							URI redirectPath = chartUriBuilder.build("anon");
							URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
							return Response.temporaryRedirect(relativePath).build();
						}
					}
					else
					{
						// let the user choose between the secure and anon sites
						UriBuilder interimUriBuilder = pUriInfo.getBaseUriBuilder()
																.segment("anon")
																.segment("org")
																.segment("notify")
																.segment("chartguestselection.html");
						
						interimUriBuilder.queryParam("user", secureChartUri.toString());
						interimUriBuilder.queryParam("guest", anonChartUri.toString());
						interimUriBuilder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString());
						
						URI redirectPath = interimUriBuilder.build((Object[]) null);
						URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
						return Response.temporaryRedirect(relativePath).build();
					}
				}
				else
				{
					// Only logged-in users may read, so the redirect goes to secure whether or not
					// the current user is a guest.
					if (!isAnonAllowedRead && isLoginUserAllowedRead)
					{
						URI redirectPath = chartUriBuilder.build("secure");
						URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
						return Response.temporaryRedirect(relativePath).build();
					}
					else if (isAnonAllowedRead && !isLoginUserAllowedRead)
					{
						// Only anonymous users may read. A logged-in user is sent to the logout
						// prompt with both chart links, while a guest goes straight to the anon
						// charts.
						if (!user.isGuestUser())
						{
							// request page via prompt logout
							UriBuilder interimUriBuilder = pUriInfo.getBaseUriBuilder()
																	.segment("anon")
																	.segment("org")
																	.segment("notify")
																	.segment("promptlogout.html");
							
							interimUriBuilder.queryParam("user", secureChartUri.toString());
							interimUriBuilder.queryParam("guest", anonChartUri.toString());
							interimUriBuilder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString());
							
							URI redirectPath = interimUriBuilder.build((Object[]) null);
							URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
							
							return Response.temporaryRedirect(relativePath).build();
						}
						else
						{
							// request page via anon site
							URI redirectPath = chartUriBuilder.build("anon");
							URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
							return Response.temporaryRedirect(relativePath).build();
						}
					}
					else
					{
						// Access denied, send user to access denied page.
						UriBuilder builder = (pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString()));
						if(null != pQueryLocale) builder.queryParam("nl", pQueryLocale);
						builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString());
						
						URI redirectPath = builder.build((Object[]) null);
						URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
						return Response.temporaryRedirect(relativePath).build();
					}
				}
			}
		}
		else // anonymous access blocked, or secure mode requested
		{
			URI redirectPath = chartUriBuilder.build("secure");
			URI relativePath = URIUtils.createRelative(pUriInfo.getAbsolutePath(), redirectPath);
			return Response.temporaryRedirect(relativePath).build();
		}
    }
	
	/**
	 * A missing principal, or one named "Anonymous" in any case, gets the org's guest user; any
	 * other name is looked up as a logged-in user in the org. The result is stored under
	 * "NitroCurrentUser" in thread-local storage with the ON_REQUEST_COMPLETE flag, and is also
	 * returned.
	 */
	private IUser establishIUser (SecurityContext pSecurityContext,
								  HttpServletRequest pHttpRequest,
								  String pOrgId)
	{
		IUser user = null;
		Principal principal = pSecurityContext.getUserPrincipal();
		
		if (principal != null && !"Anonymous".equalsIgnoreCase(principal.getName()))
		{
			user = mRootModel.getUserModel().getLoggedInUserByLoginId(pOrgId, principal.getName(), pHttpRequest);
		}
		else
		{
			user = mRootModel.getUserModel().getGuestUser(pOrgId);
		}
		
		ThreadLocalStorage.setThreadLocal("NitroCurrentUser", user, null, new Integer[]{ThreadLocalStorage.ON_REQUEST_COMPLETE});
		return user;
	}
	
	/**
	 * Computes form-level read access for the anonymous and logged-in sides. The first pass finds
	 * create rights at the ST_Start stage; the second pass, which depends on those create flags,
	 * checks read rights on the other stages. Record-owner readability counts as read access only
	 * for a side that may create records. For example, if anonymous users can create at ST_Start
	 * and a "Review" stage is owner-readable, the anonymous side can read even without a direct
	 * read permission there.
	 */
	private AnonAuthAllowed canReadIncludingRecordOwner (IOrg pOrg, String pAppId, String pFormId, String pStageId)
	{
		boolean isAnonAllowedRead = false;
		boolean isAnonAllowedCreate = false;
		boolean isLoginUserAllowedRead = false;
		boolean isLoginUserAllowedCreate = false;

		IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();

		// A form can have several stages, each with its own permissions
		Iterator<IStage> stagesIter = RootModelImpl.sDataStoreFactory.getStageData().getStagesByFormId(pOrg.getOrgId(), pAppId, pFormId);
		// The stages are copied into a list because the iterator allows only one pass and they are
		// scanned twice.
		List<IStage> stages = new ArrayList<IStage>();
		while (stagesIter.hasNext())
		{
			IStage stage = stagesIter.next();
			stages.add(stage);
		}
		
		// first check our create access:
		for(IStage stage : stages)
		{
			String stageName = stage.getStageName();
			String stageId = stage.getStageId();
			String orgId = pOrg.getOrgId();
			
			// The start stage is matched by name ignoring case; a form with no such stage leaves
			// both create flags false.
			if (stageName.equalsIgnoreCase("ST_Start"))
			{
				Boolean anonCanCreate = permissionsData.isAnonymousUserCreatable(orgId, pAppId, pFormId, stageId, null);
				if (Boolean.TRUE.equals(anonCanCreate)) isAnonAllowedCreate = true;
				Boolean authCanCreate = permissionsData.isMoreThanGuestCreateAuthorized(orgId, pAppId, pFormId, stageId, null);
				if (Boolean.TRUE.equals(authCanCreate)) isLoginUserAllowedCreate = true;
			}
		}
		// then check our read access:
		for(IStage stage : stages)
		{

			String stageName = stage.getStageName();
			String stageId = stage.getStageId();
			String orgId = pOrg.getOrgId();
			
			// only check stages other than 'ST_Start' that match the given stageId (or all of them if none is given)
			if (!(stageName.equalsIgnoreCase("ST_Start")) && (pStageId == null || stage.getStageId().equals(pStageId)))
			{
				// The boolean arguments select the datastore's record-owner reading of this check;
				// the result only matters when combined with create rights below.
				Boolean recordOwnerCanRead = permissionsData.isReadable (orgId, pAppId, pFormId, stageId, null, true, false, null);
				Boolean anonCanRead = permissionsData.isAnonymousUserReadable(orgId, pAppId, pFormId, stageId, null);
				if (Boolean.TRUE.equals(anonCanRead))
				{
					isAnonAllowedRead = true;
				}
				if (isAnonAllowedCreate && Boolean.TRUE.equals(recordOwnerCanRead))
				{
					isAnonAllowedRead = true;
				}
				
				Boolean authCanRead = permissionsData.isMoreThanGuestReadAuthorized(orgId, pAppId, pFormId, stageId, null);
				if (Boolean.TRUE.equals(authCanRead))
				{
					isLoginUserAllowedRead = true;
				}
				if (isLoginUserAllowedCreate && Boolean.TRUE.equals(recordOwnerCanRead))
				{
					isLoginUserAllowedRead = true;
				}
			}
			
			// The scan stops once both sides can read, since neither flag can become false again.
			if (isAnonAllowedRead && isLoginUserAllowedRead) break;

		}
		AnonAuthAllowed result = new AnonAuthAllowed();
		result.mIsAnonAllowed = isAnonAllowedRead;
		result.mIsAuthAllowed = isLoginUserAllowedRead;
		
		return result;
	}
}
