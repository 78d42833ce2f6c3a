package com.ibm.form.nitro.service.org.impl;

import com.ibm.form.nitro.service.model.IOrg;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Context provider that will return a new current org that is context aware.
 * 
 * 
 */
@Provider
public class CurrentOrgContextProvider implements ContextResolver<IOrg>
{
	/**
	 * Provides a new ContextAwareOrg, whatever the pType.
	 * 
	 * @param pType the type of provider being created.
	 * @return The context aware current org.
	 */
	@Override
	public IOrg getContext(Class<?> pType)
	{
		// A new wrapper is created per call and pType is ignored, since the wrapper only forwards
		// each call to the current org.
		return new ContextAwareOrg();
	}
}
