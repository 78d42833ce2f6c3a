/*
 * Serves the anonymous phase 1 setup page at setupPhase1, plus two helper calls for the table
 * upgrade. setup evaluates the anonymous phases into a problem map and resolves the requested and
 * actual locales. It then collects ordered identifying variables (version, environment, locales,
 * page name, problems, URLs and a licensing flag), which the inherited template machinery renders
 * into an HTML response sent with no-cache headers. When the anonymous phases report ok or
 * warnings, the page also receives an absolute URL to the secure phase 2 setup. updateTables
 * starts the table update, and statusUpdateTables reports its status as uncacheable plain text.
 */
package com.ibm.form.nitro.endpoints.setup;

import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.common.IServerEnvironment;
import com.ibm.form.nitro.service.licensing.ILicensingManager;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Serves up a setup page to walk you through what's set up and not set up to
 * accomplish before an administrator can log in.
 */

@Path("setupPhase1")
public class SetupPhase1EntryPoint extends AbstractTemplateEntryPoint {
    
    //needed for cache control header settings
    public static final Map<String, Object> sNOCACHE_HEADERS = new HashMap<String, Object>();
    
    static {
        // Passed to buildResponse as extra headers so the setup page, which reflects the current
        // server state, is fetched fresh on every visit.
        sNOCACHE_HEADERS.put("Cache-Control", "no-cache, no-store");
    }
    
    private static final String sPATH = "com/ibm/form/nitro/endpoints/setup/";
    private SetupLogic mSetupLogic;
    private IServerEnvironment mServerEnvironment;
    private ILicensingManager mLicensingManager;

    public SetupPhase1EntryPoint() {
        // The base class receives this template package path; templates are later loaded through
        // the inherited mTemplatePath.
        super(sPATH);
        // Registered under setup, the same page name that setup() later passes to
        // getActualPageContent.
        mLocaleSupportMap.put("setup", new SetupPageLocaleSupport());
    }

    /*
     * GETTERS AND SETTERS
     */

    public void setSetupLogic(SetupLogic pSetupLogic) {
        this.mSetupLogic = pSetupLogic;
    }

    public void setServerEnvironment(IServerEnvironment pServerEnvironment) {
        this.mServerEnvironment = pServerEnvironment;
    }
    
    public void setLicensingManager(ILicensingManager pLicensingManager) {
        this.mLicensingManager = pLicensingManager;
    }

    /**
     * Retrieves the setup page.
     * 
     * @param pQueryLocale
     *            the user's requested language ID
     * @param pAcceptLanguages
     *            the user's browser's language preferences
     * @param pRequest
     * @param pHttpHeaders
     * @param pUriInfo
     * 
     * @return an unauthenticated response with HTML content
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response setup(@QueryParam("nl") String pQueryLocale, @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @Context RESTRequest pRequest, @Context RESTHttpHeaders pHttpHeaders, @Context UriInfo pUriInfo)
    {
        // A fresh map is built per request, so each page view reflects the server state at that
        // moment.
        SortedMap<String, SetupLogic.SetupIssue> problems = new TreeMap<String, SetupLogic.SetupIssue>();
        // We are interested only in anonymous setup phases
        mSetupLogic.evaluateAnonymousSetup(problems);
        
        // This will update the problems map so evaluateAnonymousSetup maps to setup.html
        mSetupLogic.setSecuredSetupStatusForAnonymous(problems);
        
        // Two locales come back: index 0 is used as the requested locale and index 1 as the actual
        // one, for reqlocale, actlocale and the page content.
        ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
        String env = calculateEnvironment();

        // ListOrderedMap keeps insertion order, so the variables stay in the order they are put
        // here.
        OrderedMap identifyingVariables = new ListOrderedMap();

        // identifying variables that will be automatically injected in every page
        identifyingVariables.put("version", mBundleVersion);
        identifyingVariables.put("env", env);
        identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put("page", "setup.html");

        // standard template variables - these could be overridden in the map if you need a different value for the one
        // common-macros.html provides
        // template-based servlets are responsible for populating all of them
        identifyingVariables.put("template_problems", problems);
        identifyingVariables.put("template_server_env", mServerEnvironment.getServerContainerType());
        // Without nl the page links carry no query, so the actual locale is chosen at runtime.
        // With nl=fr they become setupPhase1?nl=fr and setup?nl=fr, and the value is appended
        // exactly as given.
        if (pQueryLocale == null) {
            // request did not specify query locale so we'll let this url generator use the actual locale at runtime
            identifyingVariables.put("template_adminSetupPhase1Url", "setupPhase1");
            identifyingVariables.put("template_nonAdminSetupPhase1Url", "setup");
        }
        else {
            identifyingVariables.put("template_adminSetupPhase1Url", "setupPhase1?nl=" + pQueryLocale);
            identifyingVariables.put("template_nonAdminSetupPhase1Url", "setup?nl=" + pQueryLocale);
        }
        
        if(mSetupLogic.isOkOrWarnings(problems)) {
            // then make sure we have the phase 2 url available
            UriBuilder uriBuilder = pUriInfo.getBaseUriBuilder();
            uriBuilder.segment("secure").segment("org").segment("setup");

            // Grab the language from a query param if it exists
            // This allows the language to get threaded through to the setup initial page
            
            if ( null != pQueryLocale ) {
                uriBuilder.queryParam("nl", pQueryLocale);
            }

            String location = uriBuilder.build((Object[]) null).toString();
            identifyingVariables.put("template_urlToPhase2", location);
        }        
        
        // True whenever a licensing manager has been injected, false when the setter was never
        // called or was given null.
        identifyingVariables.put("template_isLicRequired", mLicensingManager != null);

        PageContent pageContent = getActualPageContent(identifyingVariables, null, calcLocales[0], calcLocales[1], "setup", true);

        // A missing setup template yields 404 instead of an empty page.
        if (pageContent == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return buildResponse(pageContent, identifyingVariables, null, pRequest, pHttpHeaders, 
                pUriInfo, pUriInfo.getAbsolutePathBuilder(), null, env, calcLocales[0], calcLocales[1], sNOCACHE_HEADERS);
    }
    
    @Override
    protected PageContent getActualPageContent(OrderedMap pIdentifyingVariables, Map<String, Object> pTemplateVariables,
        ULocale pRequestedLocale, ULocale pActualLocale, String pPage, boolean pForceRevalidation)
    {
        // pForceRevalidation is ignored and true is always passed on; templates come from
        // mTemplatePath.
        return getTemplatePageContent(pIdentifyingVariables, pTemplateVariables, pRequestedLocale, pActualLocale, pPage, mTemplatePath, true);
    }
    
    /**
     * Calls db updater, which will initialize the process of updating db tables for forms and its apps.
     * 
     * @return an 200 OK response with no entity
     */
    @GET
    @Path("updateTables")
    public Response updateTables(@Context UriInfo pUriInfo)
    {
        // call the dbUpdater to start the update tables
        mSetupLogic.updateTables();
        
        // Returns 200 as soon as SetupLogic.updateTables returns. Any progress is read separately
        // through statusUpdateTables.
        return Response.ok().build();
    }

    /**
     * Get status of table upgrades.
     * 
     * @param pStartVersion The version that we want to query on.
     * @return the table update status as plain text.
     */

    @GET
    @Path("statusUpdateTables")
    public Response getUpdateTablesStatus(@QueryParam("startVersion") String pStartVersion)
    {
        // pStartVersion is passed to SetupLogic as received, and is null when the startVersion
        // query parameter is absent.
        String result =  mSetupLogic.getUpdateTableStatus(pStartVersion);      
        CacheControl cacheControl = new CacheControl();
        // Together, max-age 0, no-cache, no-store and private keep browsers and proxies from
        // reusing an old status while a client polls repeatedly.
        cacheControl.setMaxAge(0);
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        cacheControl.setPrivate(true);
        
        return Response.ok().entity(result).cacheControl(cacheControl).type(MediaType.TEXT_PLAIN_TYPE).build();
    }

}
