/*
 * Declares the JAX-RS contract for reading and replacing an application's source as
 * application.xml. The appId path parameter must come from an enclosing resource path, since this
 * path holds no template. The org and user are injected from the request context rather than from
 * the URL or body.
 */
package com.ibm.freedom.service.source;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.service.application.EntryAndApplication;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

public interface ISourceVersion
{

  @GET
  @Path("application.xml")
  IApplication getApplication(@PathParam("appId") String pAppId, @Context IOrg pOrg, @Context IUser pUser);
  
  /**
   * The unannotated EntryAndApplication parameter is the request body. URI info and headers from
   * the request are passed in alongside it.
   */
  @PUT
  @Path("application.xml")
  EntryAndApplication saveApplication(@PathParam("appId") String pAppId,
                                      @Context IOrg pOrg,
                                      @Context IUser pUser,
                                      @Context UriInfo pUriInfo,
                                      @Context RESTHttpHeaders pHttpHeaders,
                                      EntryAndApplication pEntryAndApp);
}
