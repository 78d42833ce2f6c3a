/*
 * Renders a JavaScript file from a Groovy template and serves it as leap.js under the api path.
 * getAPI picks the host URI, and createBinding fills the template variables from the endpoint map
 * for that host. createResponse then wraps the rendered text with a JavaScript content type and an
 * open CORS header. Both setters must run before a request, because getAPI reads the config and
 * createBinding reads the endpoint service.
 */
package com.ibm.form.nitro.endpoints.api;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.GroovyUtils;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

@Path("api")
public class LeapApiEntryPoint implements StandardVerifiers {

  private static final String LEAP_JS_PATH = "com/ibm/form/nitro/endpoints/api/templates/";
  private static final String LEAP_JS_FILE = "leap.js.tmpl";
  
  private NitroConfig mNitroConfig = null;
  private IEndpointService mEndpointService = null;
  
 
  public void setEndpointService(IEndpointService pEndpointService) {
    mEndpointService = pEndpointService;
  }
  
  public void setNitroConfig(NitroConfig pNitroConfig) {
    mNitroConfig = pNitroConfig;
  }
    
  @GET
  @Path("leap.js")public Response getAPI(@Context UriInfo pUriInfo) {
    // The configured server URI takes precedence, and the request's base URI is used only when
    // none is configured.
    URI uri = mNitroConfig.getServerURI();
    if(uri == null) {
      uri = pUriInfo.getBaseUri();
    }
    Map<String, Object> binding = createBinding(uri);
    String leapJS = "";
    try {
      // The template is loaded by name from the template path with the binding as its variables.
      leapJS = GroovyUtils.getTemplateResults(LEAP_JS_FILE, binding, LEAP_JS_PATH);
    } catch(Exception ex) {
      // Any failure while rendering, checked or unchecked, is rethrown as
      // ServicesPlatformException.
      throw new ServicesPlatformException(ex);
    }
    return createResponse(leapJS);
  }
  
  /**
   * The endpoint map must hold "dojo" and "freedom" entries. The "#!#baseURL!#!" token is stripped
   * from each before binding, while the host URI is bound separately as "host".
   */
  private Map<String, Object> createBinding(URI pHost) {
    Map<String, String> endpoints = mEndpointService.getEndpointMap(pHost, null);
    Map<String, Object> binding = new HashMap<String, Object>();
    binding.put("host", pHost);
    String pathToDojo = endpoints.get("dojo").replace("#!#baseURL!#!", "");
    String pathToFreedom = endpoints.get("freedom").replace("#!#baseURL!#!", "");
    binding.put("pathToDojo", pathToDojo);
    binding.put("pathToFreedom", pathToFreedom);
    return binding;
  }
  
  private static Response createResponse(String pLeapJS) {
    Response.ResponseBuilder response = Response.ok();
    response.header("Content-Type", "application/javascript");
    // allow js calls to be done here from third party sites...
    response.header("Access-Control-Allow-Origin", "*");
    response.entity(pLeapJS);
    return response.build();
  }
}
