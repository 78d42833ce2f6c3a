/*
 * Serves an organisation's login pages over JAX-RS. The live route either redirects or renders a
 * page, and two cache routes replay a page from a versioned URL. getWelcome verifies its inputs
 * and may redirect to the canonical bad-login or index page, or once per session to the manager
 * page. Otherwise it derives the locales, the environment and an optional running app from the
 * original URL, then renders the template through getActualPageContent and buildResponse. A
 * "login-redirected" session attribute carries state between successive requests and is removed
 * once a request gets past the redirect decisions. The cache routes rebuild the same ordered
 * identifying variables from their path segments.
 */
package com.ibm.form.nitro.endpoints.login;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.datastore.model.IRunningAppData;
import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.endpoints.OverrideUriInfo;
import com.ibm.form.nitro.service.common.IServerEnvironment;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.freedom.service.login.LoginPageLocaleSupport;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * The JAX-RS endpoint that serves the login pages.
 *
 */
@Path("login/{orgId}")
public class LoginEntryPoint extends AbstractTemplateEntryPoint implements StandardVerifiers
{
    
    /**
     * Applies to the "page" path parameter: it must be non-empty and is checked against the
     * restricted-value list of the three login page names. It is shared by all three routes, so a
     * new login page name must be added here as well as to the locale support map.
     */
    private static final IVerifier<Object> sLoginPageVerifier = Verification.newVerifierBuilder().setPathParam("page").setNotEmpty().addRestrictedValues ("timeout-login", "index", "badlogin").toVerifier();
    
    /**
     * Template root handed to the superclass constructor; getActualPageContent reads it back
     * through mTemplatePath.
     */
    private static final String sPATH = "com/ibm/freedom/service/login/templates/";
    /**
     * Headers added only to responses from the live getWelcome route, not the cache routes; it is
     * filled once by the static block and never changed afterwards.
     */
    private static final Map<String, Object> sEXTRA_HEADERS = new HashMap<String, Object>();

    /**
     * Injected through setServerEnvironment and may still be null; the redirect logic checks for
     * null before asking for the container type.
     */
    private IServerEnvironment mServerEnvironment;
    
    /**
     * Create a new instance of the entry point.
     */
    public LoginEntryPoint()
    {
        super(sPATH);
    }

    static {
        sEXTRA_HEADERS.put("X-Login-Page", "true");
    }
    
    public void setServerEnvironment(IServerEnvironment pServerEnvironment)
    {
        mServerEnvironment = pServerEnvironment;
    }

    /**
     * super.activate runs first, and then locale support for index and badlogin is registered,
     * each built from mBundleVersion parsed as an OSGi Version. timeout-login is not registered
     * here, so getActualPageContent finds no locale support for it in this class.
     */
    @Override
    public void activate (ComponentContext pContext)
    {
        super.activate (pContext);
        mLocaleSupportMap.put ("index", new LoginPageLocaleSupport (new Version (mBundleVersion)));
        mLocaleSupportMap.put("badlogin", new LoginPageLocaleSupport (new Version (mBundleVersion)));
    }
    
    /**
     * Live route for login/{orgId}/{page}.html. It always validates its inputs first. Then it
     * returns one of these: a 301 or 307 redirect, a redirect to the caller's URL after logout, an
     * access-denied message for proxied requests, or the rendered template.
     */
    @GET
    @Path("{page}.html")
    @Produces("text/html")
    public Response getWelcome (@Context final IOrg pOrg,
                                    @PathParam("page") final String pPage,
                                    @QueryParam("nl") String pQueryLocale,
                                    @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages,
                                    @HeaderParam("Surrogate-Capability") final SurrogateCapability pCapabilities,
                                    @Context final RESTRequest pRequest,
                                    @Context final RESTHttpHeaders pHttpHeaders,
                                    @Context final UriInfo pUriInfo,
                                    @CookieParam("WASReqURL") String pWASOriginalURL,
                                    @QueryParam("redirect") String pOriginalURLParam,
                                    @Context final HttpServletRequest pServletRequest)
    {
    	
    	/* If the WASReqURL cookie is just "http" or "https", ignore it
    		
    		see "WebContainer.getOriginalRequestURLStr(HttpServletRequest request, boolean heavyAssertion)" in WAS
    	*/
    	if (
    			pWASOriginalURL != null && 
    			(pWASOriginalURL.equals("http") || pWASOriginalURL.equals("https"))
    		) {
    		// Clearing the cookie here makes a bare scheme behave exactly like an absent cookie in
    		// every later check, including the redirect decision and the app lookup.
    		pWASOriginalURL = null;
    	}
    	
        // Verifiers and values are given as alternating pairs. The nl/Accept-Language verifier
        // receives both values together as one nested array, so it can check them against each
        // other.
        Verification.inputVerification (new Object[] {
            sOrgVerifier, pOrg,
            sLoginPageVerifier, pPage,
            sNLQueryVerifier, pQueryLocale,
            sNLOrAcceptLanguageVerifier, new Object[] {pQueryLocale, pAcceptLanguages},
            
        
            /*
             * Make sure when the WAS login page gets invoked the WASReqURL is always valid.
            */
            sWASReqURLVerifier, pWASOriginalURL,
            
            /**
             * Check whether redirectURL is valid.
             */
            sRedirectURLVerifier, pOriginalURLParam
        });
        
        // pathTranslated makes a translated path using the servletPath and the pathInfo
    	String pathTranslated = pServletRequest.getPathTranslated();
    	
    	// Only want to push users towards the index page if they're not hitting a logged out or login failed page
    	if( !pPage.equals("timeout-login") && pWASOriginalURL == null && pOriginalURLParam == null )
    	{
    		// We go to forward url only if it's not heading to bad login after failure to login caused by "j_security_check" posting 
    		if( pPage.equals("badlogin") ) 
    		{
    			// A bad-login page reached through j_security_check gets a permanent redirect to
    			// the canonical bad-login URL, and the client's nl choice is kept. For example,
    			// context "/ctx" and nl=fr give "/ctx/login/org/badlogin.html?nl=fr". Any other
    			// badlogin request falls through to the redirect decision below, which never
    			// redirects it.
    			if( pathTranslated != null && pathTranslated.contains("j_security_check") )
				{
	    			try
					{
						String uriString = "/login/org/badlogin.html";
			    		
			    		if(null != pQueryLocale)
			    		{
			    			uriString += "?nl=" + pQueryLocale;
			    		}
			    		
						// The context path is put in front so the Location is absolute within the
						// server. Unlike the index redirect, this one is permanent (301) and sets
						// no session flag.
						return Response.status( Response.Status.MOVED_PERMANENTLY ).location( new URI( pServletRequest.getContextPath() + uriString ) ).build();
					}
					catch (URISyntaxException ex)
					{
						// A URISyntaxException, for example from the raw nl text appended above,
						// surfaces as ServicesPlatformException.
						throw new ServicesPlatformException( ex );
					}
				}
    		}
    		else if ( (pathTranslated != null) && !(  pathTranslated.contains( "login\\org\\index.html" ) || pathTranslated.contains( "login/org/index.html") ))
    		{
    			try
				{
    				// Reached when the translated path names some page other than index; both
    				// backslash and forward-slash separators are accepted as already being on
    				// index.
    				String uriString = "/login/org/index.html";
    				
    				if(null != pQueryLocale)
    				{
    					uriString += "?nl=" + pQueryLocale;
    				}
    				
    				// getSession(false) never creates a session. The flag is set only if one
    				// already exists, so that the coming index request skips the manager redirect
    				// below.
    				if( pServletRequest.getSession(false) != null )
    				{
    					pServletRequest.getSession(false).setAttribute("login-redirected" , Boolean.TRUE);
    				}
    				// This redirect is temporary (307), unlike the permanent bad-login one.
    				return Response.temporaryRedirect( new URI( pServletRequest.getContextPath() + uriString ) ).build();
				}
				catch( URISyntaxException ex )
				{
					// A failure to build the index URI is wrapped the same way.
					throw new ServicesPlatformException( ex );
				}
    		}
    	
        
	    	/**
	    	 * Redirect only once per session: the "login-redirected" flag marks the second pass
	    	 * through this endpoint. Without a session, WAS gets no redirect.
	    	 */ 
    		boolean doRedirect = true;
	    	// With a session, the first pass sets the flag and redirects to the manager, and the
	    	// next pass finds the flag and renders. Trace: the flag is absent, so it is set and
	    	// the request is redirected; on the second request the flag is present, doRedirect
	    	// becomes false, and the page renders and the flag is removed below.
	    	if( pServletRequest.getSession(false) != null )
	    	{
	    		if( pServletRequest.getSession(false).getAttribute("login-redirected") == null )
	    		{
	    			pServletRequest.getSession(false).setAttribute("login-redirected" , Boolean.TRUE);
	    		}
	    		else
	    		{
	    			doRedirect = false;
	    		}
	    	}
    		else if ( mServerEnvironment != null && mServerEnvironment.getServerContainerType().equals("WAS") )
    		{
    			doRedirect = false;
    		}
	    	
	    	/**
	    	 * if the page specified is for a failed login, disregard the redirect
	    	 */
	    	if( pPage.equals("badlogin") )
			{
	    		doRedirect = false;
			}
	    	
	    	if( doRedirect )
	    	{
		        try {
		        	// Unlike the redirects above, this URI is relative and no context path is put
		        	// in front of it; nl is forwarded when present.
		        	String uriString = "../../secure/org/ide/manager.html";
		        	
		        	if(null != pQueryLocale)
		        	{
		        		uriString += "?nl=" + pQueryLocale; 
		        	}
		        	
		        	return Response.temporaryRedirect(new URI( uriString )).build();
		        } catch (URISyntaxException ex) {
		            throw new ServicesPlatformException (ex);
		        }        
	    	}
    	}
    	
    	
    	// Every request that gets past the redirect decisions removes the flag, so the next login
    	// visit in the same session starts the once-per-session logic afresh.
    	if(pServletRequest.getSession(false) != null)
    	{
    		pServletRequest.getSession(false).removeAttribute("login-redirected");
    	}
        
	    // A logout page with a non-empty redirect parameter sends the client straight back to that
	    // URL. Going through URL and then toURI means that text which is not a URL, or not a valid
	    // URI, ends as ServicesPlatformException rather than a response.
	    if( pathTranslated != null && pathTranslated.contains( "logout" ) && (pOriginalURLParam != null && !pOriginalURLParam.isEmpty()) )
        {
            try {
                return Response.temporaryRedirect(new URL( pOriginalURLParam ).toURI()).build();
            } catch (URISyntaxException ex) {
                throw new ServicesPlatformException( ex );
            } catch (MalformedURLException ex) {
                throw new ServicesPlatformException( ex );
            }
        }
        
        /**
         * Work out the locale from the "nl" parameter of the original URL.
         */
        String queryParms = null;
        // Here the redirect parameter takes precedence over the cookie when both are present.
        if( null != pWASOriginalURL || null != pOriginalURLParam)
        {
            try {
                URL url = new URL ( null == pOriginalURLParam ? pWASOriginalURL : pOriginalURLParam );
                queryParms = url.getQuery();
            } catch (MalformedURLException ex) {
                throw new ServicesPlatformException (ex);
            }
            
            if( null == pQueryLocale &&  null != queryParms )
            {
                String [] parts = queryParms.split ("&");
                for(String part: parts)
                {
                    String [] query = part.split ("=");
                    if( "nl".equals(query[0]) )
                    {
                        pQueryLocale = query[1];
                        break;
                    }
                }
            }
        }        
            
        // Element 0 is used as the requested locale and element 1 as the actual locale throughout
        // the rest of the method and in the cache URL variables.
        ULocale[] calcLocales = LocaleUtils.calculateLocale (pQueryLocale, pAcceptLanguages);

        String env = calculateEnvironment();
        
		// Requests coming through the proxy get an access denied prompt instead of the login page
		String lfnCallbackURL = pServletRequest.getHeader ("x-lfn-url-callback");
		// A callback header containing "proxy/http" short-circuits rendering with a localized
		// prompt. The X-Nitro-Access-Denied header is "loginrequired" when there is no session and
		// "accessdenied" when there is one.
		if (lfnCallbackURL != null && lfnCallbackURL.contains( "proxy/http") )
		{
			String message = Messages.AccessDeniedErrorPageLocaleSupport_NON_CLF_prompt.toString(calcLocales[1].toLocale());
			
			Response.ResponseBuilder builder = Response.ok().entity( message ).type("text/html");

			if (pServletRequest.getSession(false) == null) 
			{
				builder.header( "X-Nitro-Access-Denied", "loginrequired");
			}
			else
			{
				builder.header( "X-Nitro-Access-Denied", "accessdenied");
			}
			
			return builder.build();		
		}

        String appId = null;
        String appVersion = null;
        long modifedDate = 0;
        String appName = null;
        
        if( null != pWASOriginalURL || null != pOriginalURLParam)
        {
            // Unlike the locale lookup above, the cookie takes precedence over the redirect
            // parameter here.
            String redirectURL = pWASOriginalURL == null ? pOriginalURLParam : pWASOriginalURL;

            // "/app/" is five characters, so the id starts at appOffset + 5. The search for the
            // closing '/' starts one character later, so the id always has at least one character.
            // Trace: in ".../app/abc/page", the id runs from the 'a' after "/app/" up to the next
            // '/' and gives "abc".
            int appOffset = redirectURL.indexOf ("/app/");
            if( appOffset != -1)
            {
                int appIdOffset = redirectURL.indexOf ('/', appOffset + (6));
                
                if( appIdOffset != -1)
                {
                    appId = redirectURL.substring (appOffset + 5, appIdOffset);
                    final IRunningAppData runningAppData = RootModelImpl.sDataStoreFactory.getRunningAppData();
                    final IRunningApp runningApp = runningAppData.getRunningAppById(pOrg.getOrgId(), appId);
                    
                    // An id with no running app in this org is dropped, and the page then renders
                    // with no app variables.
                    if (runningApp == null) {
                        appId = null;
                    } else {
                        appVersion = String.valueOf(runningApp.getAppVersion());
                        modifedDate = runningApp.getUpdated().getTime();
                        appName = runningApp.getName();
                    }
                }
            }
        }
        

        // build the variables to look up the template
        final Map<String , Object> templateVariables = new HashMap<String, Object>();
        
        // Insertion order is preserved, and the keys are added in the same order as the segments
        // of the cache routes: version, optional app/appId/date-appVersion, env, reqlocale,
        // actlocale, page.
        final OrderedMap identifyingVariables = new ListOrderedMap();
        identifyingVariables.put ("orgId", pOrg.getOrgId());

        identifyingVariables.put ("version", mBundleVersion);
        
        if (appId != null) {
            identifyingVariables.put ("app", "app");
            identifyingVariables.put ("appId", appId);
            // Combines the last-updated time in milliseconds and the app version into one segment.
            // For example, 1234 and version 2 give "1234-2", which the app cache route splits
            // again into {date} and {appVersion}.
            identifyingVariables.put ("appDateAndVersion", modifedDate + "-" + appVersion);
            templateVariables.put ("template_name", appName);
        }
  
        identifyingVariables.put ("env", env);
        identifyingVariables.put ("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put ("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put ("page", pPage + ".html");
        // The live route passes true for pForceRevalidation; both cache routes pass false.
        PageContent content = getActualPageContent (identifyingVariables, templateVariables, calcLocales[0], calcLocales[1], pPage, true);
        if(content == null)
        {
            // A null page content becomes a 404.
            throw new WebApplicationException (Response.Status.NOT_FOUND);
        }
        
        // Passes the absolute path builder of this request and the X-Login-Page header map; the
        // cache routes do not add that header.
        return buildResponse (content, identifyingVariables, null, pRequest, pHttpHeaders,  pUriInfo, pUriInfo.getAbsolutePathBuilder(), pCapabilities, env, calcLocales[0], calcLocales[1], sEXTRA_HEADERS);
    }
    
    /**
     * Get the welcome files from the cache
     *
     * @param pRequestedLocale
     * @return The response that has been built
     */
    @GET
    @Path("{version}/{env}/{reqlocale}/{actlocale}/{page}.html")
    @Produces("text/html")
    public Response getCache (@Context final IOrg pOrg,
                                    @PathParam("version") final String pVersion,
                                    @PathParam("env") final String pEnv,
                                    @PathParam("reqlocale") final String pRequestedLocale,
                                    @PathParam("actlocale") final String pActualLocale,
                                    @PathParam("page") final String pPage,
                                    @Context final RESTRequest pRequest,
                                    @Context final RESTHttpHeaders pHttpHeaders,
                                    @Context final UriInfo pUriInfo)
    {
        // Each path segment of the cache URL is checked by its own verifier before the language
        // tags are parsed.
        Verification.inputVerification (new Object[] {
            sOrgVerifier, pOrg,
            sVersionPathVerifier, pVersion,
            sEnvPathVerifier, pEnv,
            sRequestedLocalePathVerifier, pRequestedLocale,
            sActualLocalePathVerifier, pActualLocale,
            sLoginPageVerifier, pPage
        });
        // The requested and actual locales come straight from the path as language tags instead of
        // being recalculated from nl or Accept-Language.
        return getTemplateContentResponse (pOrg, pVersion, pEnv, ULocale.forLanguageTag (pRequestedLocale), ULocale.forLanguageTag (pActualLocale), pPage, pRequest, pHttpHeaders, pUriInfo, null);
    }
    
    @GET
    @Path("{version}/app/{appId}/{date}-{appVersion}/{env}/{reqlocale}/{actlocale}/{page}.html")
    @Produces("text/html")
    public Response getAppCache (@PathParam("version") final String pVersion,
                                       @Context final IOrg pOrg,
                                       @PathParam("appId") final String pAppId,
                                       @PathParam("appVersion") final String pAppVersion,
                                       @PathParam("date") final String pDate,
                                       @PathParam("env") final String pEnv,
                                       @PathParam("reqlocale") final String pRequestedLocale,
                                       @PathParam("actlocale") final String pActualLocale,
                                       @PathParam("page") final String pPage,
                                       @Context final RESTRequest pRequest,
                                       @Context final RESTHttpHeaders pHttpHeaders,
                                       @Context final UriInfo pUriInfo)
    {
        // Checks every segment of the app cache URL, including the app id and app version, in one
        // call.
        Verification.inputVerification (new Object[] {
           sVersionPathVerifier, pVersion,
           sOrgVerifier, pOrg,
           sAppIdPathVerifier, pAppId,
           sAppVersionPathVerifier, pAppVersion,
           sEnvPathVerifier, pEnv,
           sRequestedLocalePathVerifier, pRequestedLocale,
           sActualLocalePathVerifier, pActualLocale,
           sLoginPageVerifier, pPage
        });
        // Get the page content from the cache
        final OrderedMap identifyingVariables = new ListOrderedMap();
        // Uses the same key order as getWelcome so that the identifying variables match, although
        // the "app" marker key is not added here.
        identifyingVariables.put ("orgId", pOrg.getOrgId());
        identifyingVariables.put ("version", pVersion);
        identifyingVariables.put ("appId", pAppId);
        identifyingVariables.put ("appDateAndVersion", pDate + "-" + pAppVersion);
        identifyingVariables.put ("env", pEnv);
        identifyingVariables.put ("reqlocale", pRequestedLocale);
        identifyingVariables.put ("actlocale", pActualLocale);
        identifyingVariables.put ("page", pPage + ".html");
        // build the variables to look up the template
        final Map<String , Object> templateVariables = new HashMap<String, Object>();
        final IRunningAppData runningAppData = RootModelImpl.sDataStoreFactory.getRunningAppData();
        final IRunningApp runningApp = runningAppData.getRunningAppById(pOrg.getOrgId(), pAppId);
        // The template name is read from the running app of this org and id, as in the live route.
        templateVariables.put ("template_name", runningApp.getName());
        final PageContent content = getActualPageContent (identifyingVariables, templateVariables, ULocale.forLanguageTag (pRequestedLocale), ULocale.forLanguageTag (pActualLocale), pPage, false);
        if(content == null)
        {
            throw new WebApplicationException (Response.Status.NOT_FOUND);
        }
        // Resolve back to the URI of the uncached page
        URI originalUri = pUriInfo.getRequestUri().resolve ("../../../../../../../" + pPage + ".html");
        // Wraps UriInfo so the response is built as if for the uncached page URI rather than the
        // versioned cache URI.
        return content.buildResponse (pRequest, mMIMETypeRegistry, pHttpHeaders, new OverrideUriInfo (pUriInfo, originalUri), null);
    }

    @Override
    protected PageContent getActualPageContent (final OrderedMap pIdentifyingVariables,
                                               final Map<String, Object> pTemplateVariables,
                                               final ULocale pRequestedLocale,
                                               final ULocale pActualLocale,
                                               final String pPage,
                                               final boolean pForceRevalidation)
    {
        // Resolves the page against this class's template root; both the live route and the cache
        // routes go through this method.
        return getTemplatePageContent (pIdentifyingVariables, pTemplateVariables, pRequestedLocale, pActualLocale, pPage, mTemplatePath, pForceRevalidation);
    }

    @Override
    protected Map<String, Object> getTemplateVariables ()
    {
        final Map<String , Object> templateVariables = new HashMap<String, Object>();
        // The boolean is turned into the text "true" or "false" before it is stored.
        templateVariables.put( "useXhtmlDocType", "" + mNitroConfig.isXhtmlDocType());        
        return templateVariables;
    }
}
