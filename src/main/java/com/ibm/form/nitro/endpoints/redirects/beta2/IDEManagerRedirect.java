/*
 * Redirects GET requests on ide/manager.html with a 301 to secure/org/ide/manager.html under the
 * base URI, where the literal org fills the secure/{orgId} position.
 */
package com.ibm.form.nitro.endpoints.redirects.beta2;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;

@Path("ide/manager.html")
public class IDEManagerRedirect
{
    public IDEManagerRedirect()
    {
    }

    @GET
    public Response redirect(@Context UriInfo pUriInfo)
    {
        UriBuilder builder = pUriInfo.getBaseUriBuilder()
                                     .segment("secure")
                                     .segment("org")
                                     .segment("ide")
                                     .segment("manager.html");
        // No template values are supplied, since every segment is a fixed string.
        URI redirectURI = builder.build((Object[])null);
        return Response.status(Response.Status.MOVED_PERMANENTLY).location(redirectURI).build();
    }
}
