package com.ibm.form.nitro.endpoints.credentials;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.platform.service.dispatcher.Request;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class acts as the entry point for credentials management, dispatching
 * to the registered credentials services by name
 */
@Path("credentials")
public class CredentialsEntryPoint
{
   /**
    * Services are keyed by their "service.name" property, so there is at most one service per
    * name.
    */
   private Map<String, Object> mServices = new HashMap<String, Object>();
   
   /**
    * Add a new service to the list of known services
    * 
    * @param pService The service to be added
    * @param pProperties The properties associated with the service
    */
   public void addService(Object pService, Map<String,Object> pProperties)
   {
      // Registering a second service under an existing name replaces the first.
      String l_ServiceName = (String)pProperties.get("service.name");
      
      mServices.put(l_ServiceName, pService);
   }
   
   /**
    * Remove a service from the list of known services
    * 
    * @param pService The service to be removed
    * @param pProperties The properties associated with the service
    */
   public void removeService(Object pService, Map<String,Object> pProperties)
   {
      // Removal goes by name only, so it drops whichever service is currently registered under
      // that name, even if it is not pService.
      String l_ServiceName = (String)pProperties.get("service.name");
      
      mServices.remove(l_ServiceName);
   }
   
   
   /**
    * Get the service for a particular URL path.
    * 
    * @param pOrg The org the service applies to
    * @param pService The name of the service being accessed
    * @param pFSPRequest The FSP Request
    * @param pUriInfo The UriInfo structure
    * @param pSecurity The SecurityContext structure
    * @param pRequest The servlet request
    * 
    * @return The service
    */
   @Path("{service}")
   public Object getService( @Context IOrg pOrg,
                             @PathParam("service") String pService,
                             @Context Request pFSPRequest, 
                             @Context UriInfo pUriInfo,
                             @Context SecurityContext pSecurity,
                             @Context HttpServletRequest pRequest)
   {
      // With no HTTP method annotation this acts as a sub-resource locator, so the returned
      // service handles the rest of the path. An unknown name returns null.
      return mServices.get(pService);
   }

}
