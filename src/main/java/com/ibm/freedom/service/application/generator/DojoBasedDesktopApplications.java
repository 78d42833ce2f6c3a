/*
 * Points the inherited Dojo application generator at this package's template and rule resource
 * folders and at this class's own class loader. It also adds entries to the binding maps the base
 * class builds for forms and applications. Each binding override calls the base method first and
 * then puts its keys, so a key of the same name set by the base class is replaced.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.services.IServiceManager;

import java.util.Collection;
import java.util.Map;

public class DojoBasedDesktopApplications extends DojoBasedApplications {

	private static final String TEMPLATE_PATH = "com/ibm/freedom/service/application/generator/templates/";
	private static final String RULE_PATH = "com/ibm/freedom/service/application/generator/resources/";
	
	public DojoBasedDesktopApplications(
			Collection<TemplateVariables> pTemplateVariables,
			IServiceManager pServiceManager, IEndpointService pEndpointService, IGeneratorManager pGeneratorManager,
			NitroConfig pNitroConfig) {
		super(pTemplateVariables, pServiceManager, pEndpointService, pGeneratorManager, pNitroConfig);
	}

	@Override
	public String getTemplatePath() {
		return TEMPLATE_PATH;
	}

	@Override
	public String getRulePath() {
		return RULE_PATH;
	}

	@Override
	public ClassLoader getRuntimeClassLoader() {
		// Uses the loader that loaded this concrete class, so lookups through it see the classpath
		// this class came from.
		return DojoBasedDesktopApplications.class.getClassLoader();
	}
	
	@Override
	protected void addFormBindings(Map<String, Object> pBindings) {
		super.addFormBindings(pBindings);
		pBindings.put("contextRoot", mContextRoot);
	}
	
	@Override
	protected void addApplicationBindings(Map<String, Object> pBindings)
	{
		super.addApplicationBindings(pBindings);
		pBindings.put("contextRoot", mContextRoot);
		// Only the application bindings expose this generator instance itself, under the key
		// publisher.
		pBindings.put("publisher", this);
	}
}
