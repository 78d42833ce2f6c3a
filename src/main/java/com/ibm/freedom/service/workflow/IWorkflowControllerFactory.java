/*
 * Contract for obtaining the workflow controller for an organization and application, with the
 * application source service supplied through a setter.
 */
package com.ibm.freedom.service.workflow;

import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.FreedomException;

public interface IWorkflowControllerFactory {

	IWorkflowController getController(String organizationId, String applicationName) throws FreedomException;
	void setApplicationSourceService(IApplicationSourceService pAppSourceService);
}
