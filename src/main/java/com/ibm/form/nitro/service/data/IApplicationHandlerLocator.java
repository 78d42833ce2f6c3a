/*
 * Looks up an IApplicationHandler by organization id and application indicator. The overloads add
 * a row-level filter and an HTTP helper, and then a workflow controller as well.
 * getApplicationIndicatorFromApplicationUID turns a String into the indicator these lookups take.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.FreedomException;

/**
 * Finds the handler of a deployed application by organization and application indicator.
 */
public interface IApplicationHandlerLocator {

    IApplicationHandler getApplicationHandler(String pOrganizationId, String pAppIndicator) throws FreedomException;

    IApplicationHandler getApplicationHandler(String pOrganizationId, String pAppIndicator, IRowLevelFilter pRowFilter,
                                              IHttpHelper pHttpHelper) throws FreedomException;

    IApplicationHandler getApplicationHandler(String pOrganizationId, String pAppIndicator, IRowLevelFilter pRowFilter,
                                              IHttpHelper pHttpHelper, IWorkflowController pWorkflowController)
            throws FreedomException;

    String getApplicationIndicatorFromApplicationUID(String pApplicationName);
}
