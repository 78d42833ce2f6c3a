/*
 * Decides, for one application's records, whether a request may reach a record and what a submit
 * does next. The is... checks answer from the request alone, covering invite codes, guest access
 * and resource access, while accessCheck and setupAccessCheck also take the record as a map of
 * business data. makeTransition moves a record on from pOldState and runTransitionActions runs the
 * actions of a transition; both are given the rule results.
 */
package com.ibm.form.nitro.service.workflow;

import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.FreedomException;

import java.util.Map;

/**
 * Controls the stages of the records of one application: who may reach a record, and the
 * transitions and actions a submit causes.
 */
public interface IWorkflowController
{
  boolean isInvalidInviteCode(IHttpHelper pHttpHelper) throws FreedomException;

  boolean isMoreThanGuestAuthorized(IHttpHelper pHttpHelper);

  boolean isGuestAllowed(IHttpHelper pHttpHelper) throws FreedomException;

  boolean isPossiblyAllowedAccess(IHttpHelper pHttpHelper, boolean forLaunch) throws FreedomException;

  boolean isAllowedResourceAccess(IHttpHelper pHttpHelper) throws FreedomException;

  /**
   * @return true if access to the record is approved
   */
  boolean accessCheck(IHttpHelper pHttpHelper, Map<String, Object> pBusinessObject, boolean pExceptionOnPermissionFailure, boolean pAllowForcedStageCreate)
      throws FreedomException;

  void setupAccessCheck(IHttpHelper pHttpHelper, Map<String, Object> pBusinessObject) throws FreedomException;

  /**
   * Takes plain strings rather than a request, so it can be called without an IHttpHelper.
   */
  void performPostDraftSaveActions(String formLabel, String formId, String actionId, String targetEmail, String linkToSavedData);

  void deleteInstance(String pServiceName, Map<String, Object> pBusinessObject);

  void makeTransition(String pUserid, String pServiceName, Map<String, Object> pBusinessObject, Map<String, Object> pMetadata, String pOldState, Map<String, Object> pRuleResults)
      throws FreedomException, ServiceAuthenticationException;

  void runTransitionActions(String pServiceName, Map<String, Object> pBusinessObject, Map<String, Object> pMetadata, String pOldState, String pTransitionStateStr, IHttpHelper pHttpHelper, Map<String, Object> pRuleResults)
      throws FreedomException, ServiceAuthenticationException;

  /**
   * @return the ids of the submit buttons of the stage
   */
  String[] getSubmitButtonIds(String pServiceName, String pCurrentStage);
}
