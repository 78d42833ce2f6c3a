/*
 * Factory that creates a new branching workflow controller on each request, passing along the
 * application source service injected through its setter.
 */
package com.ibm.freedom.servlet.services;

import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.service.workflow.BranchingWorkflowController;
import com.ibm.freedom.service.workflow.IWorkflowControllerFactory;

import org.osgi.service.component.ComponentContext;

public class WebBranchingWorkflowControllerFactory implements IWorkflowControllerFactory {

    private IApplicationSourceService mAppSourceService;

    /**
     * Activation needs no setup.
     */
    protected void activate(ComponentContext pCtx) {
    }

    @Override
    public IWorkflowController getController(String pOrgId, String pAppIndicator) {
        // Every controller shares the same source service; before the setter runs, it receives
        // null.
        return new BranchingWorkflowController(pOrgId, pAppIndicator, mAppSourceService);
    }

    @Override
    public void setApplicationSourceService(IApplicationSourceService pAppSourceService) {
        mAppSourceService = pAppSourceService;
    }

    public IApplicationSourceService getAppSourceService() {
        return mAppSourceService;
    }
}
