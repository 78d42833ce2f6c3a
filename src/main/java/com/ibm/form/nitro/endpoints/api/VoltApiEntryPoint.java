/*
 * Answers volt.js, leap.js and swagger.json at the root by routing each request to a private
 * instance of the JS or swagger entry point. The setters forward the injected services to those
 * instances.
 */
package com.ibm.form.nitro.endpoints.api;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("{fileName: volt.js|leap.js|swagger.json}")
public class VoltApiEntryPoint implements StandardVerifiers {

  private final LeapApiEntryPoint jsEntryPoint = new LeapApiEntryPoint();
  private final ApiEntryPoint swaggerEntryPoint = new ApiEntryPoint();
  
  public void setEndpointService(IEndpointService pEndpointService) {
    jsEntryPoint.setEndpointService(pEndpointService);
  }

  /**
   * Config goes to both delegates, while the endpoint service goes only to the JS delegate, the
   * only one that reads it.
   */
  public void setNitroConfig(NitroConfig pNitroConfig) {
    jsEntryPoint.setNitroConfig(pNitroConfig);
    swaggerEntryPoint.setNitroConfig(pNitroConfig);
  }


  @GET
  public Response getApiFile(@Context UriInfo pUriInfo, @PathParam("fileName") String fileName) {
    // The path template limits fileName to the three names, and volt.js gets the same script as
    // leap.js.
    if(fileName.equals("swagger.json")) {
      return swaggerEntryPoint.getAPIDescription(pUriInfo);
    }
    if(fileName.equals("leap.js") || fileName.equals("volt.js")) {
      return jsEntryPoint.getAPI(pUriInfo);
    }
    return null;
  }
}
