/*
 * Serves three GET checks on an application's records, each answering in plain text. Every handler
 * wraps the injected org, user, headers and URI info in an IHttpHelper and derives an application
 * indicator from the app id. It then asks the IApplicationHandler from the locator, built with a
 * user-level row security filter, for the answer. The locator must be set through
 * setApplicationHandlerLocator before any request, because each handler dereferences it. The
 * existence check rethrows handler failures as ServicesPlatformException, while the two permission
 * checks turn them into a 500 response.
 */
package com.ibm.form.nitro.endpoints.status;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.endpoints.data.RESTHttpHelperWrapper;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.FreedomException;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.List;

/**
 * RESTful endpoint for checking existence of records in forms based on User Id
 * 
 */

public class StatusEntryPoint implements StandardVerifiers {

	/**
	 * Assigned only by the setter and read by every handler on each request; while unset, a
	 * request fails with a NullPointerException.
	 */
	private IApplicationHandlerLocator mApplicationHandlerLocator;

	public void setApplicationHandlerLocator(
			IApplicationHandlerLocator pApplicationHandlerLocator) {
		mApplicationHandlerLocator = pApplicationHandlerLocator;
	}

	/**
	 * <p/>
	 * Get call to check if the current user has created a record in this
	 * application and form.
	 * 
	 * */
	@GET
	@Path("{appId}/{formName}/CREATOR/exists")
	public Response recordExists(@Context IOrg pOrg,
			@PathParam("appId") String pAppId, @PathParam("formName") String pFormName,
			@Context IUser pUser, @Context RESTHttpHeaders pHttpHeaders,
			@Context UriInfo pUriInfo) {

		Response.ResponseBuilder builder = Response.ok();
		// Default answer, kept unless the handler reports a record for the current user.
		String result = "FALSE";
		try {
			// The secure flag is fixed to true here, whereas the permission checks derive it from
			// the matched URI.
			IHttpHelper httpHelperWrapper = new RESTHttpHelperWrapper(pOrg, pUser,
					true, pHttpHeaders, pUriInfo);
			// Lowercases the app id, turns hyphens into underscores and prefixes an underscore, so
			// "My-App" becomes "_my_app".
			String appIndicator = "_"
					+ pAppId.toLowerCase().replace('-', '_');
			IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(),
					appIndicator, new UserLevelRowSecurityFilterBase(
							httpHelperWrapper), httpHelperWrapper);
			builder.type(MediaType.TEXT_PLAIN_TYPE);
			if (appHandler.isRecordExistsForCurrentUser(httpHelperWrapper, pFormName)) {
			    result = "TRUE";
			}
		} catch (FreedomException ex) {
			// Unlike the permission checks, this failure propagates as an exception instead of
			// producing a 500 response.
			throw new ServicesPlatformException(ex);
		}

		builder.entity(result);
		// Max-age 0 with no-cache, no-store and private keeps this per-user answer out of browser
		// and shared caches.
		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		builder.cacheControl(cacheControl);

		return builder.build();
	}
	
    /**
     * Get call to see if a current record can be accessed with the requested permissions. Note: this does not
     * return the errors on why the record cannot be accessed
     * 
     */
    @GET
    @Path("{appId}/{formName}/{recordId}/CRUD")
    public Response checkForUpdatePermission(@Context IOrg pOrg, @PathParam("appId") String pAppId,
            @PathParam("formName") String pFormName, @PathParam("recordId") String pRecordId,
            @QueryParam("permissions") String pPermissions, 
            @QueryParam("invitecode") Long pInviteCode,
            @HeaderParam("x-lfn-url-callback") String pURLCallback,
            @Context IUser pUser, @Context RESTHttpHeaders pHttpHeaders,  @Context UriInfo pUriInfo) {

        // Checks org, app id, form name and record id with the standard verifiers before any URI
        // inspection or handler lookup.
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier,
                pFormName, sRecordIdPathVerifier, pRecordId);

        List<String> matchedURIs = pUriInfo.getMatchedURIs();
        // JAX-RS lists matched URIs with the current resource first, so the last entry is the
        // outermost match; a request under "secure/" sets the secure flag.
        String firstMatch = matchedURIs.get(matchedURIs.size() - 1);
        boolean secureURL;
        if (firstMatch.startsWith("secure/")) {
            secureURL = true;
        } else {
            secureURL = false;
        }
        
        // The secure flag from the matched path is the third argument, controlling how the wrapper
        // treats this request.
        IHttpHelper httpHelperWrapper = new RESTHttpHelperWrapper(pOrg, pUser, secureURL, pHttpHeaders,  pUriInfo);
        String appIndicator = "_" + pAppId.toLowerCase().replace('-', '_');

        Response.ResponseBuilder builder = Response.ok();

        try {
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(),
                    appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);          
            
            builder.type(MediaType.TEXT_PLAIN_TYPE);
            // A null invite code is passed as null rather than "null", and the permissions query
            // string is passed unchanged; the handler's result becomes the body as is.
            builder.entity(appHandler.hasCRUDAccess(httpHelperWrapper, pFormName, pRecordId, 
            		(pInviteCode == null) ? null : pInviteCode.toString(), pPermissions));

            CacheControl cacheControl = new CacheControl();
            cacheControl.setMaxAge(0);
            cacheControl.setNoCache(true);
            cacheControl.setNoStore(true);
            cacheControl.setPrivate(true);
            builder.cacheControl(cacheControl);
        } catch (FreedomException e) {
            // The content type may already be text/plain, but no entity or cache headers are added
            // on this path.
            builder.status(Response.Status.INTERNAL_SERVER_ERROR);
        }

        return builder.build();
    }
    
    /**
     * Get call to see if a current record can be created and returns TRUE or FALSE
     * Note: this does not return the errors on why the record cannot be created
     * 
     */
    @GET
    @Path("{appId}/{formName}/CREATE")
    public Response checkForCreatePermission(@Context IOrg pOrg, @PathParam("appId") String pAppId,
            @PathParam("formName") String pFormName,
            @Context IUser pUser, @Context RESTHttpHeaders pHttpHeaders,  @Context UriInfo pUriInfo) {

        // Same verification as the CRUD check, minus the record id, which this path does not
        // carry.
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName);

        List<String> matchedURIs = pUriInfo.getMatchedURIs();
        String firstMatch = matchedURIs.get(matchedURIs.size() - 1);
        boolean secureURL;
        if (firstMatch.startsWith("secure/")) {
            secureURL = true;
        } else {
            secureURL = false;
        }
        IHttpHelper httpHelperWrapper = new RESTHttpHelperWrapper(pOrg, pUser, secureURL, pHttpHeaders,  pUriInfo);
        String appIndicator = "_" + pAppId.toLowerCase().replace('-', '_');

        Response.ResponseBuilder builder = Response.ok();

        try {
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(),
                    appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
                      
            builder.type(MediaType.TEXT_PLAIN_TYPE);
            // Maps the boolean to the same "TRUE"/"FALSE" text that recordExists returns.
            builder.entity(appHandler.hasCreateAccess(httpHelperWrapper, pFormName) ? "TRUE" : "FALSE");

            CacheControl cacheControl = new CacheControl();
            cacheControl.setMaxAge(0);
            cacheControl.setNoCache(true);
            cacheControl.setNoStore(true);
            cacheControl.setPrivate(true);
            builder.cacheControl(cacheControl);
        } catch (FreedomException e) {
            // A lookup or access failure yields an empty 500 instead of "FALSE", so callers can
            // tell an error from a denial.
            builder.status(Response.Status.INTERNAL_SERVER_ERROR);
        }

        return builder.build();
    }
    

}
