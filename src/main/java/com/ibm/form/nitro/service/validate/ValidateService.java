/*
 * Routes a path segment to a registered validator object, kept in a Hashtable keyed by each
 * registration's "service.name" property.
 */
package com.ibm.form.nitro.service.validate;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import java.util.Hashtable;
import java.util.Map;

/**
 * Service that can validate various datatypes
 */
public class ValidateService {
	
	private Map<String, Object> mServices = new Hashtable<String, Object>();
	
	@Path("{service}")
	public Object getService(@PathParam("service") String pService) {
		return mServices.get(pService);
	}
	
	public void addService(Object pService, Map<String, Object> pProperties) {
		// A missing name makes Hashtable put or remove throw NullPointerException; registering an
		// existing name replaces the earlier object.
		String serviceName = (String)pProperties.get("service.name");
		mServices.put(serviceName, pService);
	}
	
	public void removeService(Object pService, Map<String, Object> pProperties) {
		String serviceName = (String)pProperties.get("service.name");
		// Removal goes by name only; pService is never compared.
		mServices.remove(serviceName);
	}
}
