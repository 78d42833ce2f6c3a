/*
 * Reports each installed OSGi bundle with its state, as plain text or JSON, under the bundle path.
 * The activation callback stores the BundleContext that both GET methods read, so they work only
 * after activation. getState turns the numeric state into a name for both formats.
 */
package com.ibm.form.nitro.endpoints.bundle;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.SajException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;

@Path("bundle")
public class BundleEntryPoint {

  private BundleContext mContext;

  /**
   * Two GET methods share this path, and JAX-RS picks one by the request's Accept header. Each
   * bundle gives one line of the form "symbolicName: STATE".
   */
  @GET
  @Produces("text/plain")
  public String getAllBundlesAsString() {
    StringBuilder sb = new StringBuilder();
    Bundle[] bundles = mContext.getBundles();
    for(Bundle bundle : bundles) {
      sb.append(bundle.getSymbolicName()).append(": ").append(getState(bundle.getState())).append("\n");
    }
    return sb.toString();
  }

  @GET
  @Produces("application/json")
  public JSONValue getAllBundlesAsJSON() {
    // Builds one object with a property per bundle, keyed by symbolic name. A SajException from
    // the builder becomes a 500 response.
    JSONValueBuilder builder = new JSONValueBuilder();
    try {
      builder.beginObject();
      Bundle[] bundles = mContext.getBundles();
      for(Bundle bundle : bundles) {
        builder.beginProperty(bundle.getSymbolicName());
        builder.value(getState(bundle.getState()));
        builder.endProperty();
      }
      builder.endObject();
    } catch(SajException ex) {
      throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
    }
    return builder.getValue();
  }
  
  @Activate
  public void activate(BundleContext context) {
    mContext = context;
  }
  
  
  /**
   * OSGi states are single bit values, for example ACTIVE is 32 and RESOLVED is 4. Any other
   * value, such as a combination like 3, stays "UNKNOWN".
   */
  protected String getState(int stateCode) {
    String state = "UNKNOWN";
    switch(stateCode) {
      case Bundle.UNINSTALLED:
        state = "UNINSTALLED";
        break;
      case Bundle.INSTALLED:
        state = "INSTALLED";
        break;
      case Bundle.RESOLVED:
        state = "RESOLVED";
        break;
      case Bundle.STARTING:
        state = "STARTING";
        break;
      case Bundle.STOPPING:
        state = "STOPPING";
        break;
      case Bundle.ACTIVE:
        state = "ACTIVE";
        break;
    }
    return state;
  }
}
