/*
 * Permanently redirects GET requests on login/welcome to secure/org/ide/manager.html under the
 * base URI, the same target the ide/manager.html redirect uses.
 */
package com.ibm.form.nitro.endpoints.redirects.beta2;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;

@Path("login/welcome")
public class LoginRedirect
{
    public LoginRedirect()
    {
    }

    @GET
    public Response redirectWelcome(@Context UriInfo pUriInfo)
    {
        UriBuilder builder = pUriInfo.getBaseUriBuilder()
                                     .segment("secure")
                                     .segment("org")
                                     .segment("ide")
                                     .segment("manager.html");
        // Nothing in the request besides its base URI affects the target, so every caller receives
        // the same location.
        URI redirectURI = builder.build((Object[])null);
        return Response.status(Response.Status.MOVED_PERMANENTLY).location(redirectURI).build();
    }
}
