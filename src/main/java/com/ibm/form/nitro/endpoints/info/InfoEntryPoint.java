/*
 * Serves one daily information page in English, built from text held in memory, plus a second
 * route where the page is named by its path. The daily request fills an ordered map of identifying
 * values and asks the overridden getActualPageContent for content, which uses mDailyInfo as the
 * template text. It then builds the response from the same map. updated takes new configuration,
 * drops cached pages and stamps mDailyInfoTime. Because that stamp is one of the identifying
 * values, later daily requests name a different page.
 */
package com.ibm.form.nitro.endpoints.info;

import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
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

import java.util.Date;
import java.util.Dictionary;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

@Path("info")
public class InfoEntryPoint extends AbstractTemplateEntryPoint implements ManagedService {

    /**
     * Template text of the daily page; getActualPageContent serves a null value as an empty
     * template.
     */
    private String mDailyInfo;

    /**
     * Time of the last configuration update, in milliseconds; it stays 0 until updated runs, so
     * the identifying "time" value is "0" before then.
     */
    private long mDailyInfoTime;

    @GET
    @Path("daily.html")
    public Response getDailyInfo(@Context IOrg pOrg, @QueryParam("nl") String pQueryLocale,
            @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
            @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities, @Context RESTRequest pRequest,
            @Context RESTHttpHeaders pHttpHeaders, @Context UriInfo pUriInfo) {

        // the daily info is always served in English
        ULocale[] calcLocales = { ULocale.ENGLISH, ULocale.ENGLISH };

        // environment verification
        String env = calculateEnvironment();

        // create identifying variables to uniquely identify page from key/value pair
        OrderedMap identifyingVariables = new ListOrderedMap();
        // The map keeps insertion order, so these keys stay in this order. Together they identify
        // the page, so a change to any value, such as time, names a different page.
        identifyingVariables.put("orgId", pOrg.getOrgId());
        identifyingVariables.put("version", mBundleVersion);
        identifyingVariables.put("env", env);
        identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put("time", String.valueOf(mDailyInfoTime));
        identifyingVariables.put("page", "daily.html");

        // English is passed as both the requested and the actual locale, "daily" is the page name,
        // and true forces revalidation.
        PageContent content = getActualPageContent(identifyingVariables, null, calcLocales[0], calcLocales[1],
                "daily", true);
        // Missing content becomes 404 Not Found instead of an empty page.
        if (content == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return buildResponse(content, identifyingVariables, null, pRequest, pHttpHeaders, pUriInfo,
                pUriInfo.getAbsolutePathBuilder(), pCapabilities, env, calcLocales[0], calcLocales[1], null);

    }

    /**
     * Each locale segment is parsed as a language tag, and the other values are forwarded to the
     * shared template handler.
     */
    @GET
    @Path("{version}/{env}/{reqlocale}/{actlocale}/{time}/{page}.html")
    @Produces("text/html")
    public Response getCache(@Context IOrg pOrg, @PathParam("version") String pVersion, @PathParam("env") String pEnv,
            @PathParam("reqlocale") String pRequestedLocale, @PathParam("actlocale") String pActualLocale,
            @PathParam("time") String pTime, @PathParam("page") String pPage, @Context RESTRequest pRequest,
            @Context RESTHttpHeaders pHttpHeaders, @Context UriInfo pUriInfo) {
        // forward onwards
        return getTemplateContentResponse(pOrg, pVersion, pEnv, ULocale.forLanguageTag(pRequestedLocale),
                ULocale.forLanguageTag(pActualLocale), pPage, pRequest, pHttpHeaders, pUriInfo, null);
    }

    /**
     * Keeps the caller's arguments and adds only the daily text as the string template.
     */
    @Override
    protected PageContent getActualPageContent(OrderedMap pIdentifyingVariables,
            Map<String, Object> pTemplateVariables, ULocale pRequestedLocale, ULocale pActualLocale, String pPage,
            boolean pForceRevalidation) {

        // use our info and forward to super.
        return getStringTemplatePageContent(pIdentifyingVariables, pTemplateVariables, pRequestedLocale,
                pActualLocale, (mDailyInfo == null) ? "" : mDailyInfo, pPage, pForceRevalidation);
    }

    public void setDailyInfo(String pDailyInfo) {
        this.mDailyInfo = pDailyInfo;
    }

    /**
     * The order matters: properties are applied first, then cached pages are dropped, and the new
     * stamp gives the next daily request a different time value.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void updated(Dictionary pProperties) throws ConfigurationException {
        PropertyUtils.updateProperties(this, pProperties, null, null);
        clearCachedContent();
        // force a cache refresh by changing the time identifying the page
        mDailyInfoTime = new Date().getTime();
    }
}
