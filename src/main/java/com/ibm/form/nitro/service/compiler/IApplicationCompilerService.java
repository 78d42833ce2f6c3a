package com.ibm.form.nitro.service.compiler;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.net.URI;

import javax.annotation.security.RolesAllowed;

import org.apache.abdera.model.Entry;

/**
 * REST resource for compiled versions of one application, with appId taken from the enclosing
 * path. The POST, GET and DELETE methods need the EditApplicationsUsers or AdministrativeUsers
 * role; GET and DELETE pick a compiled version by the {version} segment. The last three methods
 * have no HTTP annotation, so they are for in-process callers only. recompileApplication signals
 * failure two ways: it returns false, or it throws IOException.
 */
public interface IApplicationCompilerService {
	
	/**
	 * 
	 * @param org 
	 * @param appId 
	 * @param user 
	 * @param uriInfo
	 * @param request
	 * @param headers
	 * @param updateEntry
	 * @return 
	 */
	@POST
	@RolesAllowed({"EditApplicationsUsers","AdministrativeUsers"})
	public Entry newCompile(
			@Context IOrg org,
			@PathParam("appId") String appId, 
			@Context IUser user,
			@Context UriInfo uriInfo,
			@Context Request request,
			@Context RESTHttpHeaders headers,
			Entry updateEntry);
	
	/**
	 * 
	 * @param org 
	 * @param appId 
	 * @param version 
	 * @param user 
	 * @param uriInfo
	 * @return 
	 */
	@GET
	@RolesAllowed({"EditApplicationsUsers","AdministrativeUsers"})
	@Path("{version}")
	public Entry getCompiled(
			@Context IOrg org,
			@PathParam("appId") String appId, 
			@PathParam("version") String version, 
			@Context IUser user,
			@Context UriInfo uriInfo);
	
	/**
	 * 
	 * @param org 
	 * @param appId 
	 * @param version 
	 * @param user 
	 */
	@DELETE
	@RolesAllowed({"EditApplicationsUsers","AdministrativeUsers"})
	@Path("{version}")
	public void removeCompiled(
				@Context IOrg org,
				@PathParam("appId") String appId, 
				@PathParam("version") String version,
				@Context IUser user);
	
	/**
	 * 
	 * @param app 
	 * @param compiledTemplateURI 
	 * @param appTemplateURI 
	 * @param compiledDataBaseURI 
	 * @param appDataBaseURI 
	 * @param browseInAppContext 
	 * @return boolean - true for success, false for failure
	 * @throws IOException 
	 */
	boolean recompileApplication(IApplication app, String compiledTemplateURI, String appTemplateURI, URI compiledDataBaseURI, URI appDataBaseURI, boolean browseInAppContext) throws IOException;

	/**
     * 
     * @param application 
     */
    void removeAllCompiled(IApplication application);

    /**
     * 
     * @return boolean
     */
    boolean getSecureJS();	
}
