/*
 * Acts as a JAX-RS sub-resource locator under secure/{orgId}: for secure/{orgId}/{service} it
 * checks the caller, makes the principal's user the current user for the request, and returns the
 * object registered under that service name to handle the rest of the path. Services are added and
 * removed through addService and removeService in a concurrent map keyed by their service.name
 * parameter. In a debug environment a development authentication check runs first.
 */
package com.ibm.form.nitro.endpoints.secure;

import com.ibm.form.nitro.platform.AuthDevUtils;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;

/**
 * provides paths to services exposed along secure/{orgId} that require an authenticated user to get into
 */
@Path("secure/{orgId}")
public class SecureEntryPoint
{
    /** Services hooked up to here */
    private final Map<String, Object> mServices = new ConcurrentHashMap<>();

    /** Whether we are running in development mode **/
    private final boolean mIsDev = EnvUtils.isRunningInDebugEnvironment();

    /**
     * Needed by getService for the logged-in user lookup; injected through setRootModel.
     */
    private IRootModel mRootModel;

	/**
	 * A plain GET on secure/{orgId} is limited to the admin role and returns this resource itself.
	 */
	@GET
	@RolesAllowed("admin")
	public SecureEntryPoint getSelf()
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
        // In a debug environment AuthDevUtils decides; on failure the response it filled into rb
        // is thrown, ending the request.
        if(mIsDev)
        {
            Response.ResponseBuilder rb = Response.ok();
            boolean isAuthenticated =  AuthDevUtils.checkDevAuthentication(orgValue, pRequest, null, rb);
            if(!isAuthenticated)
            {
                throw new WebApplicationException(rb.build());
            }
        }

        // only a real logged-in principal may become the current user
        final Principal principal = pSecurity.getUserPrincipal();
        // A null principal or one named Anonymous, in any letter case, is rejected with
        // ServicesPlatformException.
        if (principal != null && !"Anonymous".equalsIgnoreCase(principal.getName()))
        {
            // The user is looked up by the org id that establishOrg resolves, not by the raw path
            // value.
            IOrg org = OrgUtils.establishOrg(principal.getName(), orgValue);
            IUser user = mRootModel.getUserModel().getLoggedInUserByLoginId(org.getOrgId(), principal.getName(), pRequest);
            // The user stays in thread-local storage until the request completes, so it remains
            // available while the returned service handles the request.
            ThreadLocalStorage.setThreadLocal("NitroCurrentUser", user, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
        }
        else
        {
            throw new ServicesPlatformException(Messages.SecureEntryPoint_NULL_USER_PRINCIPLE);
        }


		// An unregistered name yields null from the map, and that null is returned as is.
		return mServices.get(service);
    }

    public void addService(Object service, Map<String, Object> parameters)
    {
		// ConcurrentHashMap rejects null keys, so a missing service.name makes put throw
		// NullPointerException.
		String serviceName = (String)parameters.get("service.name");
		mServices.put(serviceName, service);
	}

	public void removeService(Object service, Map<String, Object> parameters)
    {
		// Removal goes by name only: the service object is not compared, so whatever is registered
		// under that name is dropped.
		String serviceName = (String)parameters.get("service.name");
		mServices.remove(serviceName);
	}

    public void setRootModel(IRootModel pRootModel)
    {
        mRootModel = pRootModel;
    }
}
