/*
 * Serves localized HTML notification pages, such as access denied, no license or upgrade pending,
 * from templates through two GET routes. getManager takes a bare page name and works out requested
 * and actual locales from the nl query parameter and the Accept-Language header. It then builds
 * ordered identifying variables, loads the page with forced revalidation and builds the response.
 * getCache takes the version, environment and both locales as path segments and hands them to the
 * superclass's template response. Both routes verify their inputs first, and page content is
 * loaded through the getActualPageContent override, which reads from the inherited template path.
 */
package com.ibm.form.nitro.endpoints.anon;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.freedom.service.userinteraction.AccessDeniedErrorPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.AppNotActivePageLocaleSupport;
import com.ibm.freedom.service.userinteraction.ChartGuestSelectionPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.CloudSignOutPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.GuestAccessErrorPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.GuestSelectionPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.InvalidInvitedCodePageLocaleSupport;
import com.ibm.freedom.service.userinteraction.NoDatabaseConnectionLocaleSupport;
import com.ibm.freedom.service.userinteraction.NoLicensePageLocaleSupport;
import com.ibm.freedom.service.userinteraction.NonexistentRecordPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.PromptLogoutPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.UnknownURLErrorPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.UpgradeFailedPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.UpgradePendingPageLocaleSupport;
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

@Path("notify")
public class NotifyEntryPoint
    extends AbstractTemplateEntryPoint
    implements StandardVerifiers
{
    /**
     * Accepts only these 14 page names, and each has a matching locale-support entry added in the
     * constructor. A new page therefore needs an entry both here and there; any other name is not
     * accepted by this verifier, so it never reaches a template lookup.
     */
    private static IVerifier sPagePathVerifier = Verification.newVerifierBuilder().setPathParam("page").setNotEmpty().addRestrictedValues("accessdenied",
                                                                                                                                        "appnotactive",
                                                                                                                                        "guestaccessdenied",
                                                                                                                                        "guestselection",
                                                                                                                                        "chartguestselection",
                                                                                                                                        "invalidinvitedcode",
                                                                                                                                        "nodbconnection",
                                                                                                                                        "nonexistentrecord",
                                                                                                                                        "unknownurl",
                                                                                                                                        "upgradepending",
                                                                                                                                        "upgradefailed",
                                                                                                                                        "cloudsignout",
                                                                                                                                        "promptlogout",
                                                                                                                                        "nolicense").toVerifier();

    /**
     * Classpath-style template directory passed to the superclass constructor.
     */
    private static final String    sPATH         = "com/ibm/freedom/service/userinteraction/templates/";

    public NotifyEntryPoint()
    {
        super(sPATH);
        // Registers one locale-support object per page name, keyed by exactly the strings
        // sPagePathVerifier accepts.
        mLocaleSupportMap.put("accessdenied", new AccessDeniedErrorPageLocaleSupport());
        mLocaleSupportMap.put("appnotactive", new AppNotActivePageLocaleSupport());
        mLocaleSupportMap.put("guestaccessdenied", new GuestAccessErrorPageLocaleSupport());
        mLocaleSupportMap.put("guestselection", new GuestSelectionPageLocaleSupport());
        mLocaleSupportMap.put("chartguestselection", new ChartGuestSelectionPageLocaleSupport());
        mLocaleSupportMap.put("invalidinvitedcode", new InvalidInvitedCodePageLocaleSupport());
        mLocaleSupportMap.put("nodbconnection", new NoDatabaseConnectionLocaleSupport());
        mLocaleSupportMap.put("nonexistentrecord", new NonexistentRecordPageLocaleSupport());
        mLocaleSupportMap.put("unknownurl", new UnknownURLErrorPageLocaleSupport());
        mLocaleSupportMap.put("upgradepending", new UpgradePendingPageLocaleSupport());
        mLocaleSupportMap.put("upgradefailed", new UpgradeFailedPageLocaleSupport());
        mLocaleSupportMap.put("cloudsignout", new CloudSignOutPageLocaleSupport());
        mLocaleSupportMap.put("nolicense", new NoLicensePageLocaleSupport());
        mLocaleSupportMap.put("promptlogout", new PromptLogoutPageLocaleSupport());
    }

    /**
     * Handles notify/{page}.html; the {page} parameter excludes the .html suffix, so a request for
     * notify/accessdenied.html gives pPage accessdenied.
     */
    @GET
    @Path("{page}.html")
    @Produces("text/html")
    public Response getManager(@Context IOrg pOrg,
                               @PathParam("page") String pPage,
                               @QueryParam("nl") String pQueryLocale,
                               @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
                               @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
                               @Context RESTRequest pRequest,
                               @Context RESTHttpHeaders pHttpHeaders,
                               @Context UriInfo pUriInfo)
    {

        // All inputs are checked before any locale or content work: the org, the page name, the nl
        // query value, and a combined check given both the query locale and the Accept-Language
        // set.
        Verification.inputVerification(sOrgVerifier,
                                       pOrg,
                                       sPagePathVerifier,
                                       pPage,
                                       sNLQueryVerifier,
                                       pQueryLocale,
                                       sNLOrAcceptLanguageVerifier,
                                       new Object[] { pQueryLocale, pAcceptLanguages });
        // Index 0 is used as the requested locale and index 1 as the actual locale throughout the
        // rest of the method.
        ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);

        // The environment is computed once and reused both as an identifying variable and when
        // building the response.
        String env = calculateEnvironment();

        // A ListOrderedMap keeps insertion order, and the entries after orgId follow the same
        // order as the segments of getCache's path template: version, env, reqlocale, actlocale,
        // page. Locales go in as language tags such as en-US, which getCache turns back into
        // ULocale with forLanguageTag.
        OrderedMap identifyingVariables = new ListOrderedMap();
        identifyingVariables.put("orgId", pOrg.getOrgId());
        identifyingVariables.put("version", mBundleVersion);
        identifyingVariables.put("env", env);
        identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
        // The page key puts back the .html suffix that the path template strips, so page nolicense
        // becomes nolicense.html.
        identifyingVariables.put("page", pPage + ".html");

        //
        // Try to get the content.
        //
        PageContent content = getActualPageContent(identifyingVariables,
                                                   null,
                                                   calcLocales[0],
                                                   calcLocales[1],
                                                   pPage,
                                                   true);
        // A page name that passed verification but yields no content gives 404 rather than a null
        // body.
        if (content == null)
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        else
        {
            Map<String, Object> extraHeaders = null;
            // Only the nolicense page gets the extra X-Nitro-License-Error header set to true;
            // every other page passes null extra headers.
            if ("nolicense".equalsIgnoreCase(pPage))
            {
                extraHeaders = new HashMap<String, Object>();
                extraHeaders.put("X-Nitro-License-Error", true);
            }

            // The current request's absolute path builder is passed along with both locales and
            // the computed environment for building the response.
            return buildResponse(content,
                                 identifyingVariables,
                                 null,
                                 pRequest,
                                 pHttpHeaders,
                                 pUriInfo,
                                 pUriInfo.getAbsolutePathBuilder(),
                                 pCapabilities,
                                 env,
                                 calcLocales[0],
                                 calcLocales[1],
                                 extraHeaders);
        }
    }

    /**
     * Handles the fully qualified form whose segments carry version, environment and both locales
     * instead of computing them from the request.
     */
    @GET
    @Path("{version}/{env}/{reqlocale}/{actlocale}/{page}.html")
    @Produces("text/html")
    public Response getCache(@Context IOrg pOrg,
                             @PathParam("version") String pVersion,
                             @PathParam("env") String pEnv,
                             @PathParam("reqlocale") String pReqLocale,
                             @PathParam("actlocale") String pActLocale,
                             @PathParam("page") String pPage,
                             @Context RESTRequest pRequest,
                             @Context RESTHttpHeaders pHttpHeaders,
                             @Context UriInfo pUriInfo)
    {
        // Each path segment has its own verifier, and the page name uses the same restricted list
        // as getManager. Locales here come only from the path, with no nl query or Accept-Language
        // input.
        Verification.inputVerification(sOrgVerifier,
                                       pOrg,
                                       sVersionPathVerifier,
                                       pVersion,
                                       sEnvPathVerifier,
                                       pEnv,
                                       sRequestedLocalePathVerifier,
                                       pReqLocale,
                                       sActualLocalePathVerifier,
                                       pActLocale,
                                       sPagePathVerifier,
                                       pPage);
        // The locale segments are parsed back from language tags with ULocale.forLanguageTag
        // before delegating to the superclass.
        return getTemplateContentResponse(pOrg,
                                          pVersion,
                                          pEnv,
                                          ULocale.forLanguageTag(pReqLocale),
                                          ULocale.forLanguageTag(pActLocale),
                                          pPage,
                                          pRequest,
                                          pHttpHeaders,
                                          pUriInfo,
                                          null);
    }

    /**
     * Overrides the superclass hook by delegating to getTemplatePageContent with the inherited
     * mTemplatePath, passing every argument through unchanged.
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

}
