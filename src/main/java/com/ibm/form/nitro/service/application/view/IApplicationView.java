package com.ibm.form.nitro.service.application.view;

import com.ibm.form.nitro.service.model.IUser;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.abdera.model.Entry;

/**
 * Per-form view preferences of one application. The paths hold only formName, so appId must come
 * from a path on an enclosing resource.
 */
public interface IApplicationView
{
  //----------------------------------------
  // methods 
  //----------------------------------------
        
  // Get the Application view preference. This will return a form customized
  // application view under the user´s data directory.
  @GET
  @Path("{formName}")
  public Entry getViewPreference(
    @PathParam(value = "appId") String pAppId, 
    @PathParam(value = "formName") String pFormName, 
    @Context IUser pUser);

  // Update the Application view preference. This will add or update the form 
  // customized application view under the user´s data directory
  @PUT
  @Path("{formName}")
  public Entry updateViewPreference(
		@PathParam(value = "appId") String pAppId, 
		@PathParam(value = "formName") String pFormName, 
		@Context IUser pUser, 
		Entry pPreference);
  
  /**
   * Without an HTTP method annotation this is not a resource method. It is only called directly
   * and clears all users' preferences for the app.
   */
  public void deleteAllPreferences(String pAppId);
}
