/*
 * Turns a request under this endpoint into a redirect from an "/anon/" path to the matching
 * "/secure/" path. The JAX-RS method gets the request path relative to the base URI and rewrites
 * it with the static redirect helpers. It then rebuilds the URL on the configured server URI, or
 * on the request base if none is set, and adds the target org id when one is picked. When the
 * servlet request carries a true "stacking_invoke" attribute it answers 200 instead of
 * redirecting; otherwise it sends a temporary redirect.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.ITargetOrgHelper;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.URIUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

public class RedirectAnonToSecureEntryPoint
{

    private static final Log sLog = LogFactory.getLog(RedirectAnonToSecureEntryPoint.class);

    /**
     * Supplies the server URI used by getActualBaseUriBuilder; it must be set before any request
     * is handled, as that method reads it without a null check.
     */
    private NitroConfig mNitroConfig;

    public void setNitroConfig(NitroConfig pNitroConfig)
    {
        mNitroConfig = pNitroConfig;
    }

    @GET
    public Response _redirect(@Context
    UriInfo pUriInfo, @Context
    Request pRequest)
    {
        return redirect(pUriInfo, pRequest);
    }

    @GET
    @Path("{path:.+}")
    public Response redirect(@Context
    UriInfo pUriInfo, @Context
    Request pRequest)
    {
        // Keeps only the part after the endpoint base, with its query, so redirect(URI) sees paths
        // such as "anon/forms/x".
        URI relativeUri = URIUtils.createRelative(pUriInfo.getBaseUri(), pUriInfo.getRequestUri());
        relativeUri = redirect(relativeUri);

        UriBuilder uriBuilder = getActualBaseUriBuilder(pUriInfo).path(relativeUri.getPath());

        // The original raw query is carried over before the target org parameter is appended to
        // it.
        uriBuilder.replaceQuery(relativeUri.getRawQuery());

        IOrg targetOrg = OrgUtils.pickTargetOrg();
        if(targetOrg != null)
        {
            String targetOrgId = targetOrg.getOrgId();
            // Only the first of the accepted parameter keys is written.
            uriBuilder.queryParam(ITargetOrgHelper.sTARGET_ORG_ID_QUERY_PARAMETER_KEYS[0], targetOrgId);
        }

        URI uri = uriBuilder.build((Object[])null);

        if(sLog.isDebugEnabled())
        {
            sLog.debug(Messages.RedirectAnonToSecureEntryPoint_NON_CLF_GotRedirectURI, uri.toString());
        }

        Object rawRequest = pRequest.getRawRequest();
        if(rawRequest instanceof HttpServletRequest)
        {
            Object stackingInvoke = ((HttpServletRequest)rawRequest).getAttribute("stacking_invoke");

            // Any attribute value other than Boolean true, including a missing one, falls through
            // to the redirect.
            if(stackingInvoke != null && stackingInvoke instanceof Boolean && ((Boolean)stackingInvoke).booleanValue())
            {
                if(sLog.isDebugEnabled())
                {
                    sLog.debug(Messages.RedirectAnonToSecureEntryPoint_NON_CLF_StackingInvokeURI, uri.toString());
                }

                stackingInvoke(uri);
                return Response.ok().build();
            }
        }
        // The Location sent back is relative to the request's absolute path, not a full URL.
        uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);

        if(sLog.isDebugEnabled())
        {
            sLog.debug(Messages.RedirectAnonToSecureEntryPoint_NON_CLF_TempRedirectToURI, uri.toString());
        }

        /*
         * Use a temporary redirect.
         */
        return Response.temporaryRedirect(uri).build();
    }

    /**
     * Round-trips through the string form; if the rewritten string is not a valid URI the input
     * URI is returned unchanged.
     */
    public static URI redirect(URI uri)
    {
        String path = uri.toString();

        path = redirect(path);

        try
        {
            return new URI(path);
        }
        catch(URISyntaxException e)
        {
            return uri;
        }
    }

    /**
     * Adds a leading slash, then swaps a leading "/anon/" for "/secure/": "anon/forms/x" becomes
     * "/secure/forms/x", while "/anon/org/info/abc" is returned as "/anon/org/info/abc".
     */
    public static String redirect(String path)
    {
        if(sLog.isDebugEnabled())
        {
            sLog.debug("starting redirect path = " + path);
        }

        if(path != null && !path.startsWith("/"))
        {
            path = "/" + path;
        }

        if(path.startsWith("/anon/org/info/"))
        {
            return path;
        }

        if(path.startsWith("/anon/"))
        {
            path = "/secure/" + path.substring("/anon/".length());
        }

        if(sLog.isDebugEnabled())
        {
            sLog.debug("ending redirect path = " + path);
        }

        return path;
    }

    private void stackingInvoke(URI requestUri)
    {
        if(sLog.isDebugEnabled())
        {
            sLog.debug("starting stackingInvoke requestUri = " + requestUri);
        }

        Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
    }

    private UriBuilder getActualBaseUriBuilder(UriInfo pUriInfo)
    {
        // A configured server URI takes precedence, so redirects target that host rather than the
        // one the request arrived on.
        URI serverURI = mNitroConfig.getServerURI();
        if(serverURI == null)
        {
            return pUriInfo.getBaseUriBuilder();
        }
        return UriBuilder.fromUri(serverURI);
    }

}
