/*
 * Maps application page URLs under applications/p{orgId}/{appIndicator} to landing/org/app/{appId}
 * launch or view-data pages with 301 redirects, copying the form and invite code query values
 * across. For launch links that carry a record id, it swaps that id for the record's UID, looked
 * up through an application handler from the injected locator while the org's guest user is set as
 * current user. setRootModel and setAppLocator must have run before a launch request with an id
 * arrives; view-data requests use neither.
 */
package com.ibm.form.nitro.endpoints.redirects.beta2;

import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.FreedomException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;

/**
 * The literal p prefix is consumed by matching, so a segment p42 gives orgId 42.
 */
@Path("applications/p{orgId}/{appIndicator}")
public class LaunchAndViewDataRedirect
{
    /**
     * Used only for the guest user lookup in calculateRecordId.
     */
    private IRootModel mRootModel;
    private IApplicationHandlerLocator mAppLocator;

    public LaunchAndViewDataRedirect()
    {
    }

    public void setRootModel(IRootModel pRootModel)
    {
        mRootModel = pRootModel;
    }

    public void setAppLocator(IApplicationHandlerLocator pAppLocator)
    {
        mAppLocator = pAppLocator;
    }

    /**
     * Launch pages end in -item.html; the pageAppIndicator value is matched but never read.
     */
    @GET
    @Path("{pageAppIndicator}-item.html")
    public Response redirectLaunch(@QueryParam("form") String pFormName,
                                    @QueryParam("id") String pId,
                                    @QueryParam("invitecode") String pInviteCode,
                                    @PathParam("orgId")String pOrgId,
                                    @PathParam("appIndicator")String pAppIndicator,
                                    @Context UriInfo pUriInfo)
    {
        // Drops the first character and turns underscores into hyphens, so _expense_report gives
        // expense-report.
        String appId = pAppIndicator.substring(1).replace('_', '-');
        UriBuilder builder = pUriInfo.getBaseUriBuilder()
                                     .segment("landing")
                                     .segment("org")
                                     .segment("app");
        builder.segment(appId).segment("launch").segment("index.html");

        if (pFormName != null)
        {
            builder.queryParam("form", pFormName);
        }
        if (pInviteCode != null)
        {
            builder.queryParam("invitecode", pInviteCode);
        }
        // A failed lookup propagates as ServicesPlatformException, so no redirect is returned in
        // that case.
        if (pId != null)
        {
            //the old record id is mapped to the record's UID
            builder.queryParam("id", calculateRecordId(pOrgId, appId, pFormName, pId));
        }
        URI redirectURI = builder.build((Object[])null);
        return Response.status(Response.Status.MOVED_PERMANENTLY).location(redirectURI).build();
    }

	/**
	 * For a name like x-item.html both templates match; JAX-RS prefers the one with more literal
	 * characters, so this method gets the other .html pages.
	 */
	@GET
	@Path("{pageAppIndicator}.html")
	public Response redirectViewData(@QueryParam("form") String pFormName,
									  @PathParam("orgId") String pOrgId,
									  @PathParam("appIndicator") String pAppIndicator,
									  @Context UriInfo pUriInfo)
	{
		String appId = pAppIndicator.substring(1).replace('_', '-');
		UriBuilder builder = pUriInfo.getBaseUriBuilder()
									 .segment("landing")
									 .segment("org")
									 .segment("app");
		builder.segment(appId).segment("viewdata").segment("index.html");

		if (pFormName != null)
		{
			builder.queryParam("form", pFormName);
		}
		URI redirectURI = builder.build((Object[])null);
		return Response.status(Response.Status.MOVED_PERMANENTLY).location(redirectURI).build();
	}

    private String calculateRecordId(String pOrgId, String pAppId, String pFormName,  String pId)
    {
        // The org's guest user is stored as current user until the request completes, ahead of the
        // handler lookup.
        IUser user = mRootModel.getUserModel().getGuestUser(pOrgId);
		ThreadLocalStorage.setThreadLocal("NitroCurrentUser", user, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);

        // Reverses the conversion made by the caller and lowercases: expense-report becomes
        // _expense_report.
        String appIndicator = "_" + pAppId.toLowerCase().replace('-', '_');
        try
        {
            IApplicationHandler appHandler = mAppLocator.getApplicationHandler(pOrgId, appIndicator);
            return appHandler.getRecordUIDForRecordId(pFormName,  pId);
        }
        catch(FreedomException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }
}
