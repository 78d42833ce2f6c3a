/*
 * Serves the IDE's HTML pages (manager, embedded composer and style viewer iframe) by rendering
 * templates from a fixed folder through the AbstractTemplateEntryPoint superclass. Each page
 * request resolves a requested and an actual locale, builds an ordered set of identifying
 * variables (org, version, environment, both locales, page) and hands them to the superclass to
 * fetch content and build the response. A second path carries version, environment, locales and
 * page as segments so a versioned page can be fetched directly through getCache. Template
 * variables come from configuration fields and the compiler service, which must be injected
 * through setCompilerService before pages render.
 */
package com.ibm.form.nitro.endpoints.secure;

import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.compiler.IApplicationCompilerService;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.freedom.service.ide.EmbeddedComposerLocaleSupport;
import com.ibm.freedom.service.ide.ManagerLocaleSupport;
import com.ibm.freedom.service.ide.StyleViewerIframeLocaleSupport;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

@Path("ide")
public class IDEEntryPoint extends AbstractTemplateEntryPoint
{
    private static final String sPATH = "com/ibm/freedom/service/ide/templates/";
    private IApplicationCompilerService mCompilerService;

    public IDEEntryPoint()
    {
        // The folder is handed to the superclass, and getActualPageContent later passes
        // mTemplatePath to the template lookup.
        super(sPATH);
        // Keys equal the pPage values the page methods pass, so each page name finds its locale
        // support object here.
        mLocaleSupportMap.put("manager", new ManagerLocaleSupport());
        mLocaleSupportMap.put("embeddedComposer", new EmbeddedComposerLocaleSupport());
        mLocaleSupportMap.put("styleViewerIframe", new StyleViewerIframeLocaleSupport());
    }

    @GET
	@Path("manager.html")
	@Produces("text/html")
	public Response getManager(@Context IOrg pOrg,
                                @QueryParam("nl") String pQueryLocale,
                                @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        						@HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
        						@Context RESTRequest pRequest,
        						@Context RESTHttpHeaders pHttpHeaders,
        						@Context UriInfo pUriInfo)
    {
        // pPageName is the file name stored in the identifying variables; pPage is the short name
        // passed to getActualPageContent and matching the mLocaleSupportMap keys.
        return getManagerOrEmbeddedComposer(pOrg, pQueryLocale, pAcceptLanguages,
                        pCapabilities, pRequest, pHttpHeaders, pUriInfo, "manager.html", "manager");
    }

    @GET
    @Path("styleViewerIframe.html")
    @Produces("text/html")
    public Response getStyleViewerIframe(@Context IOrg pOrg,
                                @QueryParam("nl") String pQueryLocale,
                                @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
                                @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
                                @Context RESTRequest pRequest,
                                @Context RESTHttpHeaders pHttpHeaders,
                                @Context UriInfo pUriInfo)
    {
        return getManagerOrEmbeddedComposer(pOrg, pQueryLocale, pAcceptLanguages,
                        pCapabilities, pRequest, pHttpHeaders, pUriInfo, "styleViewerIframe.html", "styleViewerIframe");
    }

    @Override
    protected boolean forceSameOriginEmbedding(UriInfo pUriInfo)
    {
	    // Only the style viewer iframe path returns true; manager and embedded composer requests
	    // return false.
	    return pUriInfo.getPath().endsWith("styleViewerIframe.html");
    }

    @GET
	@Path("embeddedComposer.html")
	@Produces("text/html")
	public Response getEmbeddedComposerManager(@Context IOrg pOrg,
                                				@QueryParam("nl") String pQueryLocale,
                                				@HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
                    							@HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
                    							@Context RESTRequest pRequest,
                    							@Context RESTHttpHeaders pHttpHeaders,
                    							@Context UriInfo pUriInfo)
    {
        return getManagerOrEmbeddedComposer(pOrg, pQueryLocale, pAcceptLanguages,
                        pCapabilities, pRequest, pHttpHeaders, pUriInfo, "embeddedComposer.html", "embeddedComposer");
    }

    private Response getManagerOrEmbeddedComposer(IOrg pOrg,
                                                  String pQueryLocale,
                                                  SortedSet<RESTLanguageType> pAcceptLanguages,
                    							  SurrogateCapability pCapabilities,
                    							  RESTRequest pRequest,
                    							  RESTHttpHeaders pHttpHeaders,
                    							  UriInfo pUriInfo,
                    							  String pPageName,
                    							  String pPage)
    {
        // The code relies on a result of at least two entries: index 0 is the requested locale and
        // index 1 the actual locale.
        ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
        String env = calculateEnvironment();
        // ListOrderedMap keeps insertion order, so orgId comes first, followed by version, env,
        // reqlocale, actlocale and page, the same order as getCache's path segments.
        OrderedMap identifyingVariables = new ListOrderedMap();
        identifyingVariables.put("orgId", pOrg.getOrgId());
        identifyingVariables.put("version", mBundleVersion);
        identifyingVariables.put("env", env);
        // Locales are stored as language tags, e.g. en-US, which getCache turns back into ULocale
        // with forLanguageTag.
        identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put("page", pPageName);

        // No template variables are passed and revalidation is forced with true.
        PageContent content = getActualPageContent(identifyingVariables, null,
																 calcLocales[0], calcLocales[1], pPage, true);
        // A missing template yields 404 rather than an empty page.
        if (content == null)
        {
	        throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // The same identifying variables and locales are reused so the response describes the
        // content looked up above, with this request's absolute path as the URI base.
        return buildResponse(content, identifyingVariables, null, pRequest, pHttpHeaders, pUriInfo,
                           pUriInfo.getAbsolutePathBuilder(), pCapabilities, env, calcLocales[0], calcLocales[1], null);
    }

	@GET
	@Path("{version}/{env}/{reqlocale}/{actlocale}/{page}.html")
	@Produces("text/html")
	public Response getCache(@Context IOrg pOrg,
                             	@PathParam("version") String pVersion,
                             	@PathParam("env") String pEnv,
                             	@PathParam("reqlocale") String pRequestedLocale,
                             	@PathParam("actlocale") String pActualLocale,
                             	@PathParam("page") String pPage,
                             	@Context RESTRequest pRequest,
                             	@Context RESTHttpHeaders pHttpHeaders,
                             	@Context UriInfo pUriInfo)
	{
        // Segments are passed as text except the two locales, which are parsed from their language
        // tags; unlike the page methods, this method does no 404 check of its own.
        return getTemplateContentResponse(pOrg,
        								  pVersion,
								    	  pEnv,
								    	  ULocale.forLanguageTag(pRequestedLocale),
								    	  ULocale.forLanguageTag(pActualLocale),
								    	  pPage,
								    	  pRequest,
								    	  pHttpHeaders,
                                          pUriInfo,
                                          null);
	}

    /**
     * Delegates to getTemplatePageContent with mTemplatePath added, so every lookup resolves
     * within the IDE template folder.
     */
    @Override
    protected PageContent getActualPageContent(OrderedMap pIdentifyingVariables,
												  Map<String, Object> pTemplateVariables,
												  ULocale pRequestedLocale,
												  ULocale pActualLocale,
												  String pPage,
												  boolean pForceRevalidation)
	{
		return getTemplatePageContent(pIdentifyingVariables,
									  pTemplateVariables,
									  pRequestedLocale,
									  pActualLocale,
									  pPage,
									  mTemplatePath,
									  pForceRevalidation);
	}

	@Override
	protected Map<String, Object> getTemplateVariables()
	{
		Map<String, Object> templateVariables = new HashMap<>();
		// Settings are stored as strings by concatenation, e.g. a true flag becomes "true";
		// isSecureJS is stored as whatever getSecureJS returns.
		templateVariables.put("useXhtmlDocType", ""+mNitroConfig.isXhtmlDocType());
        templateVariables.put("productVersion", mBundleVersion);
        // Dereferences mCompilerService, so setCompilerService must have run before templates are
        // rendered.
        templateVariables.put("isSecureJS", mCompilerService.getSecureJS());
        templateVariables.put("applicationTagsSupported", ""+mNitroConfig.getApplicationTagsSupported());
	    templateVariables.put("enableUsableAppTags", ""+mNitroConfig.getEnableUsableAppTags());
	    templateVariables.put("historySupported", ""+mNitroConfig.getHistorySupported());
		return templateVariables;
	}

    public void setCompilerService(IApplicationCompilerService pCompilerService)
    {
        mCompilerService = pCompilerService;
    }
}
