/*
 * Base class for REST content endpoints. It holds the injected services and a page-content cache
 * for each endpoint, which is emptied whenever the config database timestamp changes.
 * buildResponse checks the content, picks an encoding and ETag, and answers conditional requests
 * straight from the preconditions. When the request carries surrogate capabilities and no CSP is
 * configured, it returns an ESI include tag that points back at the same content; otherwise the
 * content builds its own response. Subclasses override the CSP and same-origin hooks, which all
 * default to false. The setters must run before any request, because buildResponse uses the config
 * and the MIME registry directly.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.endpoints.RESTEnvironmentEnum;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.ITargetOrgHelper;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.form.nitro.service.url.AbstractPageContent;
import com.ibm.form.nitro.service.url.AbstractStaticCachePageContent;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateControl;
import com.ibm.freedom.common.utils.URIUtils;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.ComponentContext;

public abstract class AbstractContentEntryPoint
{
    private static final Log sLog = LogFactory.getLog(AbstractContentEntryPoint.class);

    /**
     * Path prefixes of author-uploaded files; addNoSniffHeaders compares them against the
     * lowercased request path.
     */
    protected static final String[] AUTHOR_FILE_PREFIXES = { //
            "desktop/files/", //
            "desktop/image/", //
            "desktop/styles/", //
    };

    public void setGeneratorManager(IGeneratorManager pGeneratorManager)
    {
        this.mGeneratorManager = pGeneratorManager;
    }

    /**
     * Returns the page content cache that is keyed by URI components specific to the particular
     * entry point. This is invalidated if the nitro.config updates.
     * 
     * @return map
     */
    protected Map<String, PageContent> getCachedPageContent()
    {
        // The cache is stamped with the config timestamp. Because the stamp starts at the epoch,
        // the first call clears the cache, and a null timestamp never equals the stamp, so the
        // cache would then be cleared on every call.
        Date lastUpdated = this.mNitroConfig.getConfigDBLastUpdated();

        if (!this.mConfigDBLastUdated.equals(lastUpdated))
        {
            this.mConfigDBLastUdated = lastUpdated;
            this.clearCachedContent();
        }

        return this.mCachedPageContent;
    }

    /**
     * Clears the cached page content.
     */
    protected void clearCachedContent()
    {
        this.mCachedPageContent.clear();
    }

    /**
     * Capabilities matched against those the surrogate advertises; full ESI is tried before
     * ESI-Include.
     */
    private static final SurrogateCapability.Capability sESIIncludeCap = new SurrogateCapability.Capability(
            "ESI-Include", "1.0");
    private static final SurrogateCapability.Capability sESICap = new SurrogateCapability.Capability(
            "ESI", "1.0");

    protected MimeTypeRegistry mMIMETypeRegistry;
    protected NitroConfig mNitroConfig;

    /**
     * Always reports the desktop environment.
     */
    public static String calculateEnvironment()
    {
        return RESTEnvironmentEnum.DESKTOP.getName();
    }

    /**
     * Local copy of isRunningAsDebug()
     */
    protected final boolean mIsRunningAsDev = EnvUtils.isRunningAsDebug();

    /**
     * Starts at the epoch so the first cache access treats the config as changed.
     */
    private Date mConfigDBLastUdated = new Date(0);
    /**
     * A concurrent map, so request threads can read and fill it while another thread clears it.
     */
    private final ConcurrentMap<String, PageContent> mCachedPageContent = new ConcurrentHashMap<String, PageContent>();

    /**
     * Builds an HTTP Response for the given Page Content and associated information.
     */
    protected Response buildResponse(PageContent pContent, OrderedMap pIdentifyingVariables,
            Map<String, String> pIdentifyingQueryParams, RESTRequest pRequest, RESTHttpHeaders pHttpHeaders,
            UriInfo pUriInfo, UriBuilder pBaseURI, SurrogateCapability pCapabilities, String pEnv, ULocale pRequestedLocale, ULocale pActualLocale,
            Map<String, Object> pExtraHeaders)
    {
        // init a cache control default settings so that conditional requests (ie if-none-match) are
        // used
        CacheControl cacheControl = new CacheControl();
        // A max-age of 0 makes clients and caches revalidate every time, sending If-None-Match
        // with the ETag.
        cacheControl.setMaxAge(0);

        // lets die now if there is a vulnerability that will prevent us from sending a response the
        // browser can understand
        // this should never happen but in that case we want the exception or stack trace in the
        // log file
        pContent.preValidatorCheck(mMIMETypeRegistry, pRequest, pHttpHeaders, pUriInfo);

        // find the best encoding for the client
        RESTEncodingEnum bestEncoding = pContent.getBestEncoding(pHttpHeaders);

        // get an etag for the best encoding
        EntityTag eTag = pContent.getETag(bestEncoding);

        // A null ETag is only logged, with the content class, encoding and every request header,
        // and processing then goes on.
        if (eTag == null)
        { // this should never happen, attempt at cleaning up the error to give better information

            StringBuilder msg = new StringBuilder();
            msg.append("eTag is unexpectedly null" + '\n');
            msg.append("   content class=").append(pContent.getClass().getName()).append('\n');
            msg.append("   best encoding=").append(bestEncoding.name()).append('\n');
            msg.append("   request headers:" + '\n');
            MultivaluedMap<String, String> requestHeaders = pHttpHeaders.getRequestHeaders();

            for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet())
            {
                String key = entry.getKey();
                msg.append("      ").append(key).append('=');
                boolean first = true;

                List<String> valueList = entry.getValue();

                for (String value : valueList)
                {
                    if (!first)
                    {
                        msg.append(", ");
                    }
                    else
                    {
                        first = false;
                    }

                    msg.append(value);
                }
                msg.append('\n');
            }

            // Only static-cache content can add its own debug description to the log.
            if (pContent instanceof AbstractStaticCachePageContent)
            {
                msg.append("   page content:" + '\n').append(((AbstractStaticCachePageContent) pContent).debugString());
            }

            sLog.severe(msg.toString());
        }

        // evaluates pre-conditions of the etag
        Response.ResponseBuilder builder = pRequest.evaluatePreconditions(eTag);

        // if a builder is returned (ie if-none-match)
        if (builder != null)
        { // just return that

            // The precondition response also carries max-age 0 so the client keeps revalidating.
            builder.cacheControl(cacheControl);
            return builder.build();
        }

        // check for a runtime CSP or the regular CSP and disable esi if one exists since CSP prevents
        // esi from working

        String generalCSP = this.mNitroConfig.getCSP();
        String runtimeCSP = this.mNitroConfig.getRuntimeCSP();

        // Any CSP turns off ESI; the runtime CSP counts only when the subclass opts into it with
        // isUseRuntimeCSP.
        boolean hasCSP = StringUtils.isNotBlank(generalCSP)
                || (this.isUseRuntimeCSP() && StringUtils.isNotBlank(runtimeCSP));

        // become ESI aware surrogate if applicable
        if  (pCapabilities != null && !hasCSP)
        { // build URI to pipe included content through

            // Mutates the caller's builder: it steps up one level and then appends each
            // identifying variable in insertion order, skipping orgId. For example, {orgId: o1,
            // appId: a1, path: /index.html} becomes base/../a1/index.html.
            pBaseURI.segment("..");

            OrderedMapIterator mapIterator = pIdentifyingVariables.orderedMapIterator();

            while (mapIterator.hasNext())
            {
                mapIterator.next();

                String key = (String) mapIterator.getKey();
                if ("orgId".equals(key))
                {
                    continue;
                }

                String value = (String) mapIterator.getValue();
                // A leading slash is dropped so the value doesn't carry it into its path segment.
                if (value.startsWith("/")) value = value.substring(1);

                pBaseURI.segment(value);
            }

            if (pIdentifyingQueryParams != null)
            {
                for (Map.Entry<String, String> pair : pIdentifyingQueryParams.entrySet())
                {
                    pBaseURI.queryParam(pair.getKey(), pair.getValue());
                }
            }

            // When a target org is picked, its id goes into the query under the first of the
            // target-org parameter names.
            IOrg targetOrg = OrgUtils.pickTargetOrg();
            if (targetOrg != null)
            {
                String targetOrgId = targetOrg.getOrgId();
                pBaseURI.queryParam(ITargetOrgHelper.sTARGET_ORG_ID_QUERY_PARAMETER_KEYS[0], targetOrgId);
            }

            // build a full ESI URI
            URI fullESI = pBaseURI.build((Object[]) null);

            // create a relative URI between here and there
            URI relativeESI = URIUtils.createRelative(pUriInfo.getBaseUriBuilder().replacePath("").build(
                    (Object[]) null), fullESI);

            // determine if surrogate supports ESI and if so get the farthest device ID from client
            String esiDevice = pCapabilities.getFarthestDeviceByCapability(sESICap,
                    this.mNitroConfig == null ? null : this.mNitroConfig.getFarthestESI());

            // if not surrogate ESI, then determine if ESI include is supported
            String includeDevice = null;
            // ESI-Include is looked up only when no device offers full ESI; both lookups use the
            // configured farthest-ESI hint.
            if (esiDevice == null)
            {
                includeDevice = pCapabilities.getFarthestDeviceByCapability(sESIIncludeCap,
                        this.mNitroConfig == null ? null : this.mNitroConfig.getFarthestESI());
            }

            // if surrogate is ESI and/or ESI include
            if (esiDevice != null || includeDevice != null)
            { // create a response that is essentially an include or ESI tag

                // build surrogate control header
                SurrogateControl surrogateControl = new SurrogateControl();
                // Exactly one capability is set, for whichever device was found.
                List<SurrogateCapability.Capability> capList = new ArrayList<SurrogateCapability.Capability>();

                if (esiDevice != null)
                { // if ESI, then set ESI content

                    SurrogateControl.SurrogateControlInfo deviceInfo = surrogateControl
                            .getOrCreateInfoForDevice(esiDevice);

                    capList.add(sESICap);
                    deviceInfo.setContent(capList);
                }
                else
                { // otherwise set ESI-Include content

                    SurrogateControl.SurrogateControlInfo deviceInfo = surrogateControl
                            .getOrCreateInfoForDevice(includeDevice);

                    capList.add(sESIIncludeCap);
                    deviceInfo.setContent(capList);
                }

                // determine the relative ESI string
                String relativeESIStr = relativeESI.toString();
                StringBuilder sb = new StringBuilder();

                // build a tag using the relative ESI so the content is not double encoded
                sb.append("<esi:include src=\"");

                // Forces the include src to be an absolute path, even when the relative URI has no
                // leading slash.
                if (!relativeESIStr.startsWith("/")) sb.append('/');

                sb.append(relativeESIStr).append("\"/>");

                // create the response using that tag, plus related headers
                Response.ResponseBuilder rb = Response.ok(sb.toString(), MediaType.TEXT_HTML_TYPE).cacheControl(
                        cacheControl).header("Surrogate-Control", surrogateControl).tag(eTag);

                // Content-Location points at the same relative URI that the include tag uses.
                rb.header("Content-Location", relativeESI.toString());

                if (bestEncoding != RESTEncodingEnum.NONE)
                {
                    rb.header("Content-Encoding", bestEncoding.getHeaderName());
                }

                // Adds the CSP and framing headers to the ESI response as well.
                addClickjackingHeaders(rb, pUriInfo);

                if (pExtraHeaders != null)
                {
                    for (Map.Entry<String, Object> pair : pExtraHeaders.entrySet())
                    {
                        rb.header(pair.getKey(), pair.getValue());
                    }
                }

                // Every content language of the underlying content goes into the response's
                // language header.
                List<String> contentLanguages = pContent.getContentLanguages();

                for (String language : contentLanguages)
                {
                    rb.language(language);
                }

                // Without a surrogate that can handle ESI, control falls through to the content's
                // own response building below.
                return rb.build();
            }
        }

        // if no surrogate content then just do default processing
        return pContent.buildResponse(pRequest, mMIMETypeRegistry, pHttpHeaders, pUriInfo, pExtraHeaders);
    }

    /**
     * Returns <code>true</code> if strict CSP, <code>false</code> otherwise
     * 
     * @return boolean
     */
    protected boolean isStrictCSP()
    {
        // Default for all endpoints; subclasses override it. The value is passed into the content
        // objects they build.
        return false;
    }

    /**
     * Returns <code>true</code> if runtime CSP is in use, <code>false</code> otherwise
     * 
     * @return boolean
     */
    protected boolean isUseRuntimeCSP()
    {
        // Decides whether the runtime CSP, rather than only the general CSP, takes part in the ESI
        // check and the headers.
        return false;
    }

    /**
     * Returns true if the endpoint should force same origin embedding, else false. By default,
     * endpoints do not force same origin.
     * 
     * @param pUriInfo to look at
     * @return boolean
     */
    protected boolean forceSameOriginEmbedding(UriInfo pUriInfo)
    {
        // Consulted for every ESI response through addClickjackingHeaders.
        return false;
    }

    /**
     * Adds clickjacking headers to the given response builder
     * 
     * @param pBuilder to which to add the headers
     * @param pUriInfo to use in determining if same-origin should be allowed
     */
    private void addClickjackingHeaders(Response.ResponseBuilder pBuilder, UriInfo pUriInfo)
    {
        // Delegates to AbstractPageContent.addCSPHeader, so ESI responses get the same CSP logic
        // as normal page responses.
        AbstractPageContent.addCSPHeader(pBuilder, this.mNitroConfig, this.forceSameOriginEmbedding(pUriInfo),
                isUseRuntimeCSP());
    }

    /**
     * Adds headers related to stopping mime sniffing attacks.
     * 
     * @param pPath to check
     * @param pExtraHeaders to which to add headers
     */
    protected void addNoSniffHeaders(String pPath, Map<String, Object> pExtraHeaders)
    {
        // The match ignores case, so "Desktop/Files/a.svg" matches "desktop/files/". pExtraHeaders
        // must be non-null and mutable.
        if (Arrays.stream(AUTHOR_FILE_PREFIXES)
                .anyMatch(pPrefix -> pPath.toLowerCase().startsWith(pPrefix)))
        {
            pExtraHeaders.put("X-Content-Type-Options", "nosniff");
        }
    }

    /**
     * Volatile, so a generator manager injected on one thread is seen by request threads.
     */
    protected volatile IGeneratorManager mGeneratorManager;
    protected IEndpointService mEndpointService;
    protected ApplicationUpgrader mApplicationUpgrader;

    protected String mBundleVersion;

    public void activate(ComponentContext pContext)
    {
        // Reads Bundle-Version from the OSGi bundle's manifest headers when the component
        // activates.
        this.mBundleVersion = pContext.getBundleContext().getBundle().getHeaders().get("Bundle-Version");
    }
    
    // Dependency injection methods
    
    public void setMIMETypeRegistry(MimeTypeRegistry pMIMETypeRegistry)
    {
        this.mMIMETypeRegistry = pMIMETypeRegistry;
    }

    public void setEndpointService(IEndpointService pEndpointService)
    {
        this.mEndpointService = pEndpointService;
    }

    public void setNitroConfig(NitroConfig pNitroConfig)
    {
        this.mNitroConfig = pNitroConfig;
    }

    public void setApplicationUpgrader(ApplicationUpgrader pApplicationUpgrader)
    {
        this.mApplicationUpgrader = pApplicationUpgrader;
    }
}
