/*
 * Serves the API description at swagger.json by handing the request's URI info and the injected
 * config to SwaggerApiUtils. setNitroConfig must run before any request.
 */
package com.ibm.form.nitro.endpoints.api;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.util.SwaggerApiUtils;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Root entry point into the Form API
 */
public class ApiEntryPoint  implements StandardVerifiers {

  private NitroConfig mNitroConfig;
  public void setNitroConfig(NitroConfig pNitroConfig) {
    mNitroConfig = pNitroConfig;
  }

  @GET
  @Path("swagger.json")public Response getAPIDescription(@Context UriInfo pUriInfo)  {
    // Both flags are always passed as true, and the utility's Response is returned unchanged.
    return SwaggerApiUtils.getGenericDescription(pUriInfo, true, true, mNitroConfig);
  }

}
