/*
 * Variant of DojoBasedDesktopApplications that passes all of its collaborators unchanged to the
 * superclass and declares a public workflow-controller class name constant. Its override of
 * extraApplicationLevelWork only delegates to the superclass, so application-level generation
 * behaves the same as in DojoBasedDesktopApplications.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.freedom.service.application.parser.Application;

import java.util.Collection;
import java.util.Map;

public class TomcatDojoBasedApplications extends DojoBasedDesktopApplications
{		
	public static final String SIMPLE_WORKFLOW_CONTROLLER_CLASS = "SimpleWorkflowController";
    
    public TomcatDojoBasedApplications(Collection<TemplateVariables> pTemplateVariables, IServiceManager pServiceManager, IEndpointService pEndpointService,
            IGeneratorManager pGeneratorManager, NitroConfig pNitroConfig)
    {
        super(pTemplateVariables, pServiceManager, pEndpointService, pGeneratorManager, pNitroConfig);
    }

    @Override
    protected boolean extraApplicationLevelWork(Application pApplication,
            ApplicationSource pAppNewModel,
            Map<String, Object> pBindings)
    {
        boolean ok = true;
        
        // ok starts true, so the superclass result is returned as is. Further checks chained with
        // && are skipped once a step returns false.
        ok = ok && super.extraApplicationLevelWork(pApplication, pAppNewModel, pBindings);
        
        return ok;
    }
    
}
