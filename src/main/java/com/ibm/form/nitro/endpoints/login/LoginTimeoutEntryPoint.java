/*
 * Serves the timeout-login page through the same template machinery as the other login pages: one
 * live route that calculates locales and the environment, and one cache route that replays the
 * page from a versioned URL. The live route builds the ordered identifying variables with the page
 * fixed to timeout-login. It then has getActualPageContent resolve the template under the shared
 * template root and buildResponse produce the reply. The locale support for timeout-login is
 * registered in the constructor, so it exists before any request arrives.
 */
package com.ibm.form.nitro.endpoints.login;

import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.freedom.service.login.TimeoutLoginPageLocaleSupport;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.CookieParam;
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

import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * The JAX-RS endpoint that serves the timeout login page.
 *
 */
public class LoginTimeoutEntryPoint extends AbstractTemplateEntryPoint
{
    /**
     * This is the same template root as the other login pages use, so every login template is
     * resolved from one place.
     */
    private static final String sPATH = "com/ibm/freedom/service/login/templates/";
    
    /**
     * Create a new instance of the entry point.
     */
    public LoginTimeoutEntryPoint()
    {
        super(sPATH);
        // Registered at construction rather than in an activate step, and its locale support is
        // built without a bundle version.
        mLocaleSupportMap.put ("timeout-login", new TimeoutLoginPageLocaleSupport ());
    }
    
    /**
     * This route does not verify its inputs. The cookie and redirect parameters are accepted but
     * never read, so the original URL does not affect the locale and no running app is looked up.
     */
    @GET
    @Path("timeout-login.html")
    @Produces("text/html")
    public Response getWelcome (@Context final IOrg pOrg,
                                    @QueryParam("nl") String pQueryLocale,
                                    @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages,
                                    @HeaderParam("Surrogate-Capability") final SurrogateCapability pCapabilities,
                                    @Context final RESTRequest pRequest,
                                    @Context final RESTHttpHeaders pHttpHeaders,
                                    @Context final UriInfo pUriInfo,
                                    @CookieParam("WASReqURL") String pWASOriginalURL,
                                    @QueryParam("redirect") String pOriginalURLParam)
    {
        // Element 0 is used as the requested locale and element 1 as the actual locale, matching
        // the reqlocale and actlocale path segments of getCache.
        ULocale[] calcLocales = LocaleUtils.calculateLocale (pQueryLocale, pAcceptLanguages);

        String env = calculateEnvironment();

        String appId = null;
        String appVersion = null;
        
        // Insertion order is preserved and matches the getCache path segments (version, env,
        // reqlocale, actlocale, page), with no app segments.
        final OrderedMap identifyingVariables = new ListOrderedMap();
        identifyingVariables.put ("orgId", pOrg.getOrgId());
        identifyingVariables.put ("version", mBundleVersion);
        identifyingVariables.put ("env", env);
        identifyingVariables.put ("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put ("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put ("page", "timeout-login.html");
        // The template variables are passed as null and the page name is fixed, so the path never
        // chooses the page on the live route.
        PageContent content = getActualPageContent (identifyingVariables, null, calcLocales[0], calcLocales[1], "timeout-login", true);
        if(content == null)
        {
            // A missing template becomes a 404.
            throw new WebApplicationException (Response.Status.NOT_FOUND);
        }
        
        // No extra headers are passed, so these responses never carry the X-Login-Page header.
        return buildResponse (content, identifyingVariables, null, pRequest, pHttpHeaders,  pUriInfo, pUriInfo.getAbsolutePathBuilder(), pCapabilities, env, calcLocales[0], calcLocales[1], null);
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
        // Path segments are used without verification, and the locales are parsed directly from
        // their language tags.
        return getTemplateContentResponse (pOrg, pVersion, pEnv, ULocale.forLanguageTag (pRequestedLocale), ULocale.forLanguageTag (pActualLocale), pPage, pRequest, pHttpHeaders, pUriInfo, null);
    }

    @Override
    protected PageContent getActualPageContent (final OrderedMap pIdentifyingVariables,
                                               final Map<String, Object> pTemplateVariables,
                                               final ULocale pRequestedLocale,
                                               final ULocale pActualLocale,
                                               final String pPage,
                                               final boolean pForceRevalidation)
    {
        // Resolves against this class's template root. The live route forces revalidation and
        // getTemplateContentResponse handles the cache route.
        return getTemplatePageContent (pIdentifyingVariables, pTemplateVariables, pRequestedLocale, pActualLocale, pPage, mTemplatePath, pForceRevalidation);
    }

}
