/*
 * Answers GET requests on resources/{orgId}/{appIndicator}/{form} with a 301 permanent redirect to
 * secure/{orgId}/data/{appId}/{form} under the base URI, converting the indicator into an app id.
 */
package com.ibm.form.nitro.endpoints.redirects.beta2;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;

@Path("resources/{orgId}/{appIndicator}/{form}")
public class FeedRedirect
{
	@GET
	public Response redirectViewData(@PathParam("form") String pFormName,
									 @PathParam("orgId")String pOrgId,
									 @PathParam("appIndicator")String pAppIndicator,
									 @Context UriInfo pUriInfo)
	{
		//turn the "_app_name" indicator into an "app-name" id
		String appId = pAppIndicator.substring(1).replace('_', '-');
		// Starting from the base URI rather than the request path keeps the target independent of
		// where this resource is matched.
		UriBuilder builder = pUriInfo.getBaseUriBuilder()
													 .segment("secure")
													 .segment(pOrgId)
													 .segment("data");
		builder.segment(appId).segment(pFormName);
		URI redirectURI = builder.build((Object[])null);
		return Response.status(Response.Status.MOVED_PERMANENTLY).location(redirectURI).build();
	}
}
