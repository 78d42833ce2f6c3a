/*
 * Serves content under open/{version}/{base}/{path}. The three path parameters are checked first.
 * An endpoint is then looked up by base name and version, that endpoint resolves the remaining
 * path, and the resulting PageContent builds the HTTP response. EndpointService and
 * MimeTypeRegistry arrive only through setters and must be set before any request is served. A
 * missing endpoint or missing content both end as a 404.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.builder.verification.builder.IPathVerifierBuilder;
import com.ibm.form.nitro.service.url.IKnownEndpoint;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.RESTUtils;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.Map;

@Path("open")
public class OpenEntryPoint implements StandardVerifiers {

    /**
     * Base must be non-empty and is restricted by RESTUtils.ALLOWED_SEGMENT, since the {base}
     * template matches a single segment.
     */
    private static final IVerifier
        sBasePathVerifier = ((IPathVerifierBuilder) ((IPathVerifierBuilder) Verification.newVerifierBuilder().
            setPathParam("base").
            setNotEmpty()).
            addRestrictedCharacters(RESTUtils.ALLOWED_SEGMENT, true)).
            toVerifier();
    /**
     * Path is only required to be non-empty, because it may contain slashes.
     */
    private static final IVerifier
        sPathPathVerifier = ((IPathVerifierBuilder) Verification.newVerifierBuilder().
            setPathParam("path").
            setNotEmpty()).
            toVerifier();

    private EndpointService mEndpointService;
    private MimeTypeRegistry mMIMETypeRegistry;

    /**
     * The {path:.+} template lets path span several segments. For example,
     * open/1.0/forms/css/main.css gives version 1.0, base forms and path css/main.css.
     */
    @GET
    @Path("{version}/{base}/{path:.+}")
    public Response getOpenContent(@PathParam("base") String pBase,
                                   @PathParam("version") String pVersion,
                                   @PathParam("path") String pPath,
                                   @Context RESTRequest pRequest,
                                   @Context RESTHttpHeaders pHttpHeaders,
                                   @Context UriInfo pUriInfo,
                                   @CookieParam("nitro.debug") String debugCookie) {
        // sVersionPathVerifier is not declared here; it reaches this class through the
        // StandardVerifiers interface it implements. All three inputs are checked before any
        // endpoint lookup happens.
        Verification.inputVerification(
            sBasePathVerifier,
            pBase,
            sVersionPathVerifier,
            pVersion,
            sPathPathVerifier,
            pPath);

        // Debug is on only when the nitro.debug cookie equals true in any letter case; a missing
        // cookie leaves it off.
        boolean debug = debugCookie != null && debugCookie.toLowerCase().equals("true");

        // Endpoint
        IKnownEndpoint endpoint = mEndpointService.getEndpoint(pBase, pVersion);
        // There is no fallback to another version or base: an unknown pair goes straight to 404.
        if (endpoint == null) {
            // Not found
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        // Resolve
        PageContent result = endpoint.resolve(pPath, debug);
        if (result == null) {
            // Not found
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        // Build response
        Map<String, Object> extraHeaders = null;
        return result.buildResponse(pRequest, mMIMETypeRegistry, pHttpHeaders, pUriInfo, extraHeaders);
    }

    public void setEndpointService(EndpointService pEndpointService) {
        mEndpointService = pEndpointService;
    }

    public void setMIMETypeRegistry(MimeTypeRegistry pMIMETypeRegistry) {
        mMIMETypeRegistry = pMIMETypeRegistry;
    }

}
