/*
 * Serves as the JAX-RS subresource locator for anonymous requests under anon/{orgId}. getService
 * decides whether an unauthenticated caller may reach the named service and, if not, hands back a
 * registered redirect or block handler. Otherwise it establishes the organization, binds its guest
 * user to the request thread and returns the service registered under that name. Services live in
 * a concurrent map that addService and removeService fill and empty by their "service.name"
 * parameter. The NitroConfig and root model must be set through their setters before any request,
 * because getService dereferences both.
 */
package com.ibm.form.nitro.endpoints.anon;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.rest.jaxrs.RESTUtils;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;

@Path("anon/{orgId}")
public class AnonEntryPoint
    implements StandardVerifiers
{
    /**
     * Checks the service path segment: it must be non-empty and limited to the characters in
     * RESTUtils.ALLOWED_SEGMENT. It runs only after the access checks, so the raw name is compared
     * to literals before it is verified.
     */
    private static final IVerifier sServicePathVerifier = Verification.newVerifierBuilder().
                                                                      setPathParam("service").
                                                                      setNotEmpty().
                                                                      addRestrictedCharacters(RESTUtils.ALLOWED_SEGMENT,
                                                                                              true).
                                                                      toVerifier();

    /**
     * Keyed by each service's "service.name" parameter, so registration can change while requests
     * read it. ConcurrentHashMap rejects null keys, so registering without that parameter throws a
     * NullPointerException.
     */
    private final Map<String, Object> mServices = new ConcurrentHashMap<String, Object>();
    private IRootModel                mRootModel;
    private NitroConfig               mNitroConfig;

    public void setNitroConfig(NitroConfig pNitroConfig)
    {
        mNitroConfig = pNitroConfig;
    }

    /**
     * A GET on anon/{orgId} itself, limited to the admin role, returns this locator object.
     */
    @GET
    @RolesAllowed("admin")
    public AnonEntryPoint getSelf()
    {
        return this;
    }

    @Path("{service}")
    public Object getService(@PathParam("orgId") String orgValue,
                             @PathParam("service") String service,
                             @Context Request pFSPRequest,
                             @Context UriInfo pUriInfo,
                             @Context SecurityContext pSecurity,
                             @Context HttpServletRequest pRequest)
    {
        //
        // Anonymous access is not allowed to all services.
        // Allowed ones are preview, content, contentload, notify/info pages,
        // ping and allowed file types.
        //

        //
        // Check if the request path is about an allowed type.
        //
        String path = pUriInfo.getPath();
        // Takes the text after the last dot anywhere in the path, or null when there is none; for
        // example anon/o1/content/img/logo.png gives png, which the file lookup handler then
        // judges.
        String extension = path.indexOf('.') == -1 ? null : path.substring(path.lastIndexOf('.') + 1);

        //
        // restricted anon access is allowed only on content access for above
        // mentioned prefixes
        //
        boolean isContentAccess = service.equals("preview") || service.equals("content") ||
                                  service.equals("contentload");
        // check if the page is on allowed access type
        boolean isInfoHTML = (service.equals("notify") || service.equals("info")) && path.endsWith(".html");
        boolean isAllowedType = mNitroConfig.getFileLookupHandler().isAllowedAnonAccessType(extension);
        boolean isPing = service.equals("ping");

        boolean isAllowedAnonConent = isInfoHTML || isContentAccess || isAllowedType || isPing;

        // A request outside the allowed set goes to the redirect service under cloud multi-tenancy
        // or visitor mode. Otherwise it is refused only when block-anon access is "enabled" in any
        // case, and if neither applies it falls through and is served like an allowed one.
        if (!isAllowedAnonConent)
        {
            if (OrgUtils.isMultiTenancyForSmartCloud() || OrgUtils.isVisitorMode())
            {
                return mServices.get("redirect_anon_to_secure");

            }
            // non saas application
            else
            {

                if ("enabled".equalsIgnoreCase(mNitroConfig.getBlockAnonAccess()))
                {
                    return mServices.get("block_anon");
                }

            }

        }

        // On Domino, any principal not named Anonymous (any case) is redirected to the secure
        // endpoint, even for allowed content.
        if (mNitroConfig.isDomino())
        {
            Principal principal = ThreadLocalStorage.getThreadLocal("userPrincipal", Principal.class);
            if ("Anonymous".equalsIgnoreCase(principal.getName()))
            {
                // Continue to service

            }
            else
            {
                // Not anonymous, redirect to the secure endpoint
                return mServices.get("redirect_anon_to_secure");
            }
        }

        //
        // Establish the organization context
        //
        IOrg org = OrgUtils.establishOrg("Anonymous Guest User", orgValue);
        Verification.inputVerification(sOrgVerifier, org, sServicePathVerifier, service);

        //
        // Attach the user to the request.
        //
        IUser user = mRootModel.getUserModel().getGuestUser(org.getOrgId());
        // The guest user is kept for the rest of the request and dropped on completion; the result
        // is null if no service is registered under that name.
        ThreadLocalStorage.setThreadLocal("NitroCurrentUser", user, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
        return mServices.get(service);
    }

    public void addService(Object service,
                           Map<String, Object> parameters)
    {
        String serviceName = (String) parameters.get("service.name");
        mServices.put(serviceName, service);
    }

    public void removeService(Object service,
                              Map<String, Object> parameters)
    {
        // Removal is by name only, so whatever object is mapped to that name is dropped, not
        // necessarily the one passed in.
        String serviceName = (String) parameters.get("service.name");
        mServices.remove(serviceName);
    }

    public void setRootModel(IRootModel pRootModel)
    {
        mRootModel = pRootModel;
    }
}
