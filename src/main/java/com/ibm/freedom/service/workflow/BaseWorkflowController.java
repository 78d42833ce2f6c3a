/*
 * Decides, for each HTTP request, whether a user may reach an application, a form, a workflow
 * stage or a record, and moves a record's business object from one workflow stage to the next.
 * Each check first reads the IAccessContext stored on the request. It then resolves the
 * application, form and stage through the logged-in user. When the request names a record, it also
 * reads that record's stored metadata (flow_state, invitecode, ownerid, uid) through the
 * application handler. Subclasses choose transitions in getTransition and carry out actions in
 * runAction. makeTransition and runTransitionActions both call getTransition, and the textFormat
 * helpers render field values for display.
 */
package com.ibm.freedom.service.workflow;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.form.nitro.util.FormatHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.freedom.ApplicationFailure;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Subclasses must supply getTransition and runAction; the access checks, the invite codes and the
 * stage bookkeeping below are shared by every subclass.
 */
public abstract class BaseWorkflowController implements IWorkflowController
{
  // transition states for workflow actions
  public enum TransitionState
  {
    // action occurring in pre update phase of service call
    PRE_UPDATE,
    // action occurring before data is persisted in storage
    PRE_STORE,
    // action occurring after data has been successfully persisted
    POST_STORE
  }

  /**
   * Key under which the owning user's id is read, both from stored record metadata and from an
   * incoming business object, to resolve the owner passed to stage authorization.
   */
  public static final String sOWNER_ID = "ownerid";
  public static final String sDRAFT_OWNER_ID = "draft_ownerid";
  
  public static final String sAUTHOR_NAME_KEY = "author_name";
  /**
   * A business object keeps a nested map under this key; makeTransition writes the upcoming
   * flow_state there and setupAccessCheck reads it back.
   */
  public static final String RESERVED_AREA_KEY = "_reserved";
  /**
   * Record id key; its value is handed to stage authorization as the saved record id.
   */
  public static final String UID_KEY = "uid";

  /**
   * One static generator serves invite codes for every controller instance.
   */
  private static final SecureRandom sInviteCodeRandom = new SecureRandom();

  /* Workflow related properties */

  // The first stage for an instance
  public static final String START_STAGE_ID = "ST_Start";
  // Map used to assert state names and their transitions
  protected HashMap<String, HashMap<String, HashMap<String, Object>>> mServiceStateTransitions = new HashMap<String, HashMap<String, HashMap<String, Object>>>();

  // Map of custom save action handlers - FormId --> SaveAction Id--> SaveActionHandler
  protected Map<String, Map<String, SaveActionHandler>> mSaveActionHandlers = new HashMap<String, Map<String, SaveActionHandler>>();

  // application properties
  protected String mOrganizationId;
  /**
   * Used in the error message raised by assertTransitionAllowed.
   */
  protected String mApplicationName;
  /**
   * Passed to save action handlers as the application label.
   */
  protected String mApplicationLabel;

  /* Implementation functions */
  public boolean isInvalidInviteCode(IHttpHelper pHttpHelper)
      throws FreedomException
  {
    // Returns true only when all of these hold: the request carries an invite code and an item id,
    // a handler exists, the record's metadata is found, and the stored code differs from the
    // request's code; any missing piece yields false.
    IAccessContext ac = getAccessContext(pHttpHelper);
    if (null == ac) {
      throw new IllegalArgumentException(
          LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
          pHttpHelper.getRequestURL()));
    }
    // With no form in the context there is no record to compare against, so the code is not
    // treated as invalid.
    if (null == ac.getFormName()) {
      return false;
    }
    if (ac.getInviteCode() != null && ac.getItemID() != null && null != ac.getApplicationHandler()) {
      Map<String, String> metaData = ac.getApplicationHandler().getMetaDataFieldsForRecordUid(ac.getFormName(), ac.getItemID());
      if (null == metaData) {
        return false;
      }
      String savedInviteCode = metaData.get("invitecode");
      // The request's code is non-null here, so a record with no stored invitecode counts as a
      // mismatch and the method returns true.
      if (!ac.getInviteCode().equals(savedInviteCode))
        return true;
    }
    return false;
  }
  
  public boolean isMoreThanGuestAuthorized(IHttpHelper pHttpHelper)
  {
    // Unlike the other checks, this method declares no checked exceptions, so the handler's
    // FreedomException is rethrown below as an unchecked ServicesPlatformException.
    IAccessContext ac = getAccessContext(pHttpHelper);
    if (null == ac)
    {
      throw new IllegalArgumentException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
                                                                    pHttpHelper.getRequestURL() ));
    }
    if (null == ac.getFormName())
    {
      // no business object defined : no check to be made
      return false;
    }

    IUser loggedInUser = pHttpHelper.getIUser();
    IDataEntryApplication app = loggedInUser.getDelayedApplication(ac.getAppId(), 
                                                                      IDataEntryApplication.class);
    IForm form = app.getFormByName(ac.getFormName());
    // The start stage is the default; it is replaced by the record's own flow_state whenever
    // metadata is found.
    IStage stage = form.getStageByName(START_STAGE_ID);      
    
    Map<String,String> metaData;
    try {
      // Without an item id there is no record, so no metadata lookup is made and the start stage
      // decides.
      metaData = (ac.getItemID() == null) ? null : 
                         ac.getApplicationHandler().getMetaDataFieldsForRecordUid(ac.getFormName(), 
                                                                       ac.getItemID());
    }
    catch (FreedomException ex) {
      throw new ServicesPlatformException(ex);
    }

    // When no record metadata exists, a single space is passed as the record id rather than null.
    String recordId = (metaData == null) ? " " : metaData.get(UID_KEY);
    if (null != metaData)
    {
      stage = form.getStageByName(metaData.get("flow_state"));
    }    
    return stage.isMoreThanGuestAuthorized(recordId, ac.getIntent());
  }
  
  public boolean isGuestAllowed(IHttpHelper pHttpHelper)
      throws FreedomException
  {
    // Grants access in two ways: the organization's guest user may CREATE at the start stage, or
    // the request's invite code equals the one stored on the record.
    IAccessContext ac = getAccessContext(pHttpHelper);
    if (null == ac)
    {
      throw new IllegalArgumentException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
                                                                    pHttpHelper.getRequestURL() ));
    }
    if (null == ac.getFormName())
    {
      // no business object defined : no check to be made
      return false;
    }

    IUser loggedInUser = pHttpHelper.getIUser();
    IDataEntryApplication app = loggedInUser.getDelayedApplication(ac.getAppId(), 
                                                                      IDataEntryApplication.class);
    IForm form = app.getFormByName(ac.getFormName());
    IStage stage = form.getStageByName(START_STAGE_ID);
    
    // The guest user is looked up in the logged-in user's organization, so guest rules are per
    // organization.
    IUser guestUser = loggedInUser.getContainer().getUserModel().getGuestUser(loggedInUser.getOrg().getOrgId());
    if (stage.isUserAuthorized(guestUser, null, 
                               IPermission.CREATE, null, 
                               null, null, false, false, false))
    {
      return true;
    }
    // The same preconditions as isInvalidInviteCode apply, but here only an exact match grants
    // access.
    if (ac.getInviteCode() != null && ac.getItemID() != null && null != ac.getApplicationHandler()) {
      Map<String, String> metaData = ac.getApplicationHandler().getMetaDataFieldsForRecordUid(ac.getFormName(), ac.getItemID());
      if (null == metaData) {
        return false;
      }
      String savedInviteCode = metaData.get("invitecode");
      if (ac.getInviteCode().equals(savedInviteCode))
        return true;
    }
    return false;
  }

  public boolean isPossiblyAllowedAccess(IHttpHelper pHttpHelper, boolean forLaunch)
      throws FreedomException
  {
    // When forLaunch is true and no record is named, the decision comes from the start stage
    // instead of the form as a whole.
    IAccessContext ac = getAccessContext(pHttpHelper);
    if (null == ac) {
      throw new IllegalArgumentException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
          pHttpHelper.getRequestURL()));
    }
    IUser loggedInUser = pHttpHelper.getIUser();
    IDataEntryApplication app = loggedInUser.getDelayedApplication(ac.getAppId(),
        IDataEntryApplication.class);
    String formName = ac.getFormName();
    // Any single deployed form that passes the looser form-level check is enough to return true;
    // an application with no deployed forms returns false.
    if (formName == null) {
      // basic application level check - return true if we even have a potential
      // possibility that the
      // user might be allowed access to at least one form in this application
      List<IForm> deployedForms = app.getDeployedForms();
      for (IForm form : deployedForms) {
        // basic check only
        if (form.isUserAuthorized(loggedInUser, ac.getInviteCode(), ac.getIntent(), null, null, null, true, true)) {
          return true;
        }
      }
      return false;
    }
    // With a form named, the decision is the same one isAllowedResourceAccess makes, except that
    // forLaunch is passed through.
    return isAllowedAccess(ac, app.getFormByName(formName), loggedInUser, forLaunch);
  }

  public boolean isAllowedResourceAccess(IHttpHelper pHttpHelper)
      throws FreedomException
  {
    // Unlike isPossiblyAllowedAccess, a missing form name is an error here rather than an
    // application-level scan.
    IAccessContext ac = getAccessContext(pHttpHelper);
    if (null == ac || ac.getFormName() == null) {
      // no business object defined : no check to be made
      throw new IllegalArgumentException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
          pHttpHelper.getRequestURL()));
    }
    IUser loggedInUser = pHttpHelper.getIUser();
    IDataEntryApplication app = loggedInUser.getDelayedApplication(ac.getAppId(),
        IDataEntryApplication.class);
    return isAllowedAccess(ac, app.getFormByName(ac.getFormName()), loggedInUser, false);
  }

  /**
   * Picks one of three checks. With an item id, the record's current stage, owner, stored invite
   * code and uid decide. With pForLaunch, the start stage decides with no record data. Otherwise
   * the form-level check decides.
   */
  private boolean isAllowedAccess(IAccessContext pAc, IForm pForm, IUser pLoggedInUser, boolean pForLaunch)
      throws FreedomException
  {
    if (null != pAc.getItemID()) {
      Map<String, String> metaData = pAc.getApplicationHandler().getMetaDataFieldsForRecordUid(pAc.getFormName(),
          pAc.getItemID());
      // An item id with no stored metadata denies access rather than falling back to a form-level
      // check.
      if (null == metaData) {
        return false;
      }
      String savedInviteCode = metaData.get("invitecode");

      // The owner is resolved by the stored ownerid within the logged-in user's organization.
      IUser savedUser = pLoggedInUser.getContainer()
          .getUserModel()
          .getUserByUserId(pLoggedInUser.getOrg().getOrgId(), metaData.get(sOWNER_ID));
      String state = metaData.get("flow_state");
      IStage stage = pForm.getStageByName(state);
      String savedRecordId = metaData.get(UID_KEY);
      return stage.isUserAuthorized(pLoggedInUser, pAc.getInviteCode(), pAc.getIntent(), savedInviteCode,
          savedUser, savedRecordId, false, false, false);
    }

    if (pForLaunch) {
      IStage stage = pForm.getStageByName(START_STAGE_ID);
      return stage.isUserAuthorized(pLoggedInUser, pAc.getInviteCode(), pAc.getIntent(), null, null, null, false,
          false, false);

    }
    return pForm.isUserAuthorized(pLoggedInUser, pAc.getInviteCode(), pAc.getIntent(), null, null, null, false, true);
  }

  /**
   * Function that would perform all of the necessary access authorization checks
   * for ensuring that the user is allowed the necessary privileges
   * @param pHttpHelper The HttpHelper to get the AccessContext
   * @param pBusinessObject The record entry
   * @param pExceptionOnPermissionFailure true if a failure to be indicated via an exception
   *                                      false if a boolean flag should be returned instead
   * @param pAllowForcedStageCreate If true, it is assumed that the BO's stage will be
   *                                overridden to the start stage later, and so approval
   *                                from the start stage is sufficient
   * @return true if access is approved
   * @throws FreedomException
   */
  public boolean accessCheck(IHttpHelper pHttpHelper, Map<String, Object> pBusinessObject, boolean pExceptionOnPermissionFailure, boolean pAllowForcedStageCreate)
                                          throws FreedomException
  {
    // Record fields (flow_state, invitecode, ownerid, uid) come from the supplied business object,
    // not from stored metadata as in isAllowedAccess.
    IAccessContext ac = getAccessContext(pHttpHelper);
    if (null == ac)
    {
      throw new IllegalArgumentException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
                                                                    pHttpHelper.getRequestURL() ));
    }
    // When the context says the stage was already accepted, or that no stage applies, no stage
    // lookup is made.
    if (ac.getStageApprovalPhase() == IAccessContext.StageApprovalPhase.StageAccepted ||
        ac.getStageApprovalPhase() == IAccessContext.StageApprovalPhase.StageAgnostic)
    {
      // Assume stage access has already been validated / checked, or that no stage check
      // needs to be done
      return true;
    }
    
    IUser loggedInUser = pHttpHelper.getIUser();
    // An absent or empty flow_state falls back to the start stage; for example, a new object
    // without flow_state is checked against ST_Start.
    String stageID = extractStageID(pBusinessObject, START_STAGE_ID);
    if (null == stageID)
    {
      throw new IllegalArgumentException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0044E_NoStageContextExist,
                                                                    pHttpHelper.getRequestURL() ));
    }
    IDataEntryApplication app = loggedInUser.getDelayedApplication(ac.getAppId(), 
                                                                      IDataEntryApplication.class);
    IForm form = app.getFormByName(ac.getFormName());
    IStage stage = form.getStageByName(stageID);
    
    String recordId = (String) pBusinessObject.get(UID_KEY);
    if (!stage.isUserAuthorized(loggedInUser, ac.getInviteCode(), ac.getIntent(), (String)pBusinessObject.get("invitecode"),     
                                loggedInUser.getContainer().getUserModel().getUserByUserId(loggedInUser.getOrg().getOrgId(), (String)pBusinessObject.get(sOWNER_ID)), 
                                recordId, false, false, pAllowForcedStageCreate))
    {
      // The flag chooses between a boolean result and a FreedomException carrying
      // STAGE_PERMISSION_DENIED with the user's display name.
      if (pExceptionOnPermissionFailure)
        throw new FreedomException(LocalizedStringFormat.bind(Messages.StageCRUDAccessCheck_CLFNI0173E_PermissionDenied, 
                ac.getUser().getDisplayName(), ac.getFormName()),
                null, new ApplicationFailure("STAGE_PERMISSION_DENIED", new String[]{ac.getUser().getDisplayName()},null, null));
      else 
        return false;
    }
    return true;
  }

  public void setupAccessCheck(IHttpHelper pHttpHelper, Map<String, Object> pBusinessObject)
      throws FreedomException
  {
    // Expects the _reserved map with a flow_state, as makeTransition writes it. When that upcoming
    // stage supports invites, a fresh invite code replaces any invitecode already in the business
    // object.
    IAccessContext ac = getAccessContext(pHttpHelper);

    Map<String, Object> reserved = (Map<String, Object>) pBusinessObject.get(RESERVED_AREA_KEY);
    String stageID = (String) reserved.get("flow_state");
    IUser loggedInUser = pHttpHelper.getIUser();
    IDataEntryApplication app = loggedInUser.getDelayedApplication(ac.getAppId(),
        IDataEntryApplication.class);
    IForm form = app.getFormByName(ac.getFormName());
    IStage stage = form.getStageByName(stageID);
    if (stage.isSupportsInvites()) {
      String upcomingInviteCode = generateInviteCode(ac.getUser().getUserId(), pBusinessObject, ac.getFormName());
      pBusinessObject.put("invitecode", upcomingInviteCode);
    }
  }
  
  public void performPostDraftSaveActions(String formLabel, String formId, String actionId, String targetEmail, String linkToSavedData)
  {
    // Looks up the handler by form id, then by action id; if either level has no entry, nothing
    // happens.
    Map<String, SaveActionHandler> actionHandlerMap = mSaveActionHandlers.get(formId);
    if (actionHandlerMap != null)
    {
      SaveActionHandler actionHandler = actionHandlerMap.get(actionId);
      if (actionHandler != null)
      {
        actionHandler.performPostSaveAction(targetEmail, formLabel, mApplicationLabel, linkToSavedData);
      }
    }
  }

  /* Utility functions */

  private String generateInviteCode(String pUserId, Map<String, Object> pBusinessObject, String pServiceName) {
    // The code is a random non-negative integer below 2^128, written in decimal, so its length
    // varies up to 39 digits.
    return new BigInteger(128, sInviteCodeRandom).toString();
  }

  private String extractStageID(Map<String, Object> pBusinessObject, String pDefaultStageID)
  {
    // An empty string is treated like a missing value: flow_state "" yields pDefaultStageID.
    String stageID = (String)pBusinessObject.get("flow_state");      
    return (null == stageID || stageID.length() == 0) ? pDefaultStageID : stageID;
  }

  /**
   * Does nothing in this class.
   */
  public void retrieveCurrentState(String pServiceName, Map<String, Object> pBusinessObject) {}

  /**
   * Does nothing in this class.
   */
  public void deleteInstance(String pServiceName, Map<String, Object> pBusinessObject) {}
  
  /**
   * A null old state means the record is new and starts at ST_Start. The transition is computed
   * before anything is written, so getTransition sees the business object as it was passed.
   * Afterwards the top-level flow_state holds the old state and _reserved.flow_state holds the new
   * one. The _reserved map must already exist.
   */
  public void makeTransition(String pUserid, String pServiceName, Map<String, Object> pBusinessObject, Map<String, Object> pMetadata, String pOldState, Map<String, Object> pRuleResults) 
    throws FreedomException, ServiceAuthenticationException
  {
    if (null == pOldState)
    {
      pOldState = START_STAGE_ID;
    }
    SimpleControllerTransition transition = getTransition(pServiceName, pBusinessObject, pOldState, pRuleResults);
    pBusinessObject.put("flow_state", pOldState);
    Map<String, Object> reserved = (Map<String, Object>) pBusinessObject.get(RESERVED_AREA_KEY);
    reserved.put("flow_state", transition.getNewState());
  }
  
  public void runTransitionActions(String pServiceName, Map<String, Object> pBusinessObject, Map<String, Object> pMetadata, String pOldState, String pTransitionStateStr, IHttpHelper pHttpHelper, Map<String, Object> pRuleResults) 
    throws FreedomException, ServiceAuthenticationException
  {
    // Calls getTransition again with the same inputs as makeTransition, so the actions run are
    // those of the transition that was chosen there, provided the inputs are unchanged.
    if (null == pOldState)
    {
      pOldState = START_STAGE_ID;
    }

    SimpleControllerTransition transition = getTransition(pServiceName, pBusinessObject, pOldState, pRuleResults);
    String actions[] = transition.getActions();
    // A transition with no actions array runs nothing. Otherwise actions run in array order, and
    // an exception from one stops the rest.
    if (null != actions)
    {
      for (int i=0; i < actions.length; i++)
      {
        // pTransitionStateStr must exactly match an enum name such as PRE_STORE, or valueOf throws
        // IllegalArgumentException.
        runAction(pServiceName, actions[i], pBusinessObject, pMetadata, pHttpHelper, TransitionState.valueOf(pTransitionStateStr));
      }
    }
  }

  @Override
  public String[] getSubmitButtonIds(String pServiceName, String pCurrentStage) {
    ArrayList<String> buttons = new ArrayList<String>();

    // Find the supplied stage in the state transitions map by iterating over them
    for (Map.Entry<String, HashMap<String, HashMap<String, Object>>> entry : mServiceStateTransitions.entrySet()) {
      HashMap<String, HashMap<String, Object>> value = entry.getValue();
      for (String flowState : value.keySet()) {
        if (entry.getKey().equals(pServiceName) && flowState.equals(pCurrentStage)) {
          buttons.addAll(value.get(flowState).keySet());
        }
      }
    }
    // Return an array of button IDs for that stage
    String[] returnButtons = new String[buttons.size()];
    // toArray fills the presized array and returns it.
    returnButtons = buttons.toArray(returnButtons);
    return returnButtons;
  }
  
  /* Utility function to be implemented by controller */

  abstract protected SimpleControllerTransition getTransition(String pServiceName, Map<String, Object> pBusinessObject, String pOldState, Map<String, Object> pRuleResults)
    throws FreedomException;
  
  /**
   * Utility function for the relevant Controller (called by getTransition()) to
   * determine whether a given transition is allowed or not.  This method is called
   * on the basis of logic that the transition is going to be allowed unless one of
   * the "displayed" or "active" fields has a value that is defined and false.
   * @param pStateName The current state
   * @param pButtonPressed The button to be pressed
   * @param pRuleResults The map retrieved during evaluation
   */
  protected void assertTransitionAllowed(String pServiceName, String pStateName, String pButtonPressed, Map<String, Object> pRuleResults) {
    // Example: stage ST_Start and button submit give keys ST_Start/submit.displayed and
    // ST_Start/submit.active. If displayed is false, the method throws without reading active. If
    // displayed is null or true, active decides. It throws only when the value it reads is
    // explicitly false, so absent rules allow the transition.
    String actionName = pStateName + "/" + pButtonPressed;
    String visibilityKey = actionName + "." + "displayed";
    String activityKey = actionName + "." + "active";
    Boolean result = (Boolean) pRuleResults.get(visibilityKey);
    if (null == result || result.booleanValue())
      result = (Boolean) pRuleResults.get(activityKey);
    if (null != result && !result.booleanValue()) {
      throw new ServicesPlatformException(LocalizedStringFormat.bind(Messages.BaseWorkflowController_CLFNI0045E_NoWorkflowTransitionForService,
                                                                     new Object[] { mApplicationName, pServiceName, pButtonPressed, pStateName }));
    }
  }

  /* Utility functions */
  /**
   * Function to fetch the AccessContext from the popped HttpHelper
   * @param pHttpHelper The HttpHelper to fetch the AccessContext from
   * @return The AccessContext
   */
  protected IAccessContext getAccessContext(IHttpHelper pHttpHelper)
  {
    // The context is stored as a request attribute named by IAccessContext's class name; when it
    // is absent this returns null, and most public callers then throw IllegalArgumentException.
    return (IAccessContext) pHttpHelper.getAttribute(IAccessContext.class.getName());
  }

  protected Object textFormat(Object pObject)
  {
      // Null input becomes "". Objects that are neither Date nor String come back unchanged.
      Object retVal = pObject != null ? pObject : "";     
      if (pObject instanceof Date)
      {
        // pObject is reassigned to the formatted string, so a Date then passes through the String
        // branch below and its formatted text is what gets returned.
        pObject = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, Locale.getDefault()).format(pObject);
      }
      if (pObject instanceof String)
      {
        // Joined values are shown as a comma list, e.g. a__#__b becomes a, b.
        retVal = ((String)pObject).replace("__#__", ", ");
      }
      return retVal;
  }
  protected Object textFormat(Object pObject, String pObjectType, ArrayList<String> pFormatParams, boolean isPlainText)
  {
    // Formatting follows the request's locale, falling back to the JVM default when none is set.
    Locale requestLocale = LocaleUtils.getRequestLocale();
    if (requestLocale == null) {
      requestLocale = Locale.getDefault();
    }
    // Non-string, non-Date values and empty strings skip type-specific formatting. Currency,
    // number, date and time formatting read pFormatParams, so they need a non-null list.
    Object retVal = pObject != null ? pObject : "";
    if (pObject instanceof Date)
    {
      retVal = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, requestLocale).format(pObject);
    }
    else if (pObject instanceof String && ((String) pObject).length() > 0) {
      String strVal = (String) pObject;
      if ("currency".equals(pObjectType)) {
        // Parameter 0 is passed to the currency formatter along with the parsed amount; a
        // non-numeric string makes parseDouble throw.
        retVal = FormatHelper.formatCurrency(Double.parseDouble(strVal), pFormatParams.get(0));
      }
      else if ("number".equals(pObjectType)) {
        // Format numbers and doubles
        if ("true".equals(pFormatParams.get(0))) {
          // Parameter 0 equal to true selects whole-number formatting; otherwise parameter 1 gives
          // the decimal count passed to formatDouble.
          retVal = FormatHelper.formatLong(Long.parseLong(strVal));
        }
        else {
          retVal = FormatHelper
              .formatDouble(Double.parseDouble(strVal), Integer.parseInt(pFormatParams.get(1)));
        }
      }
      // Format dates and times
      else if ("date".equals(pObjectType)) {
        retVal = FormatHelper.formatDate(strVal, pFormatParams.get(0));
      }
      else if ("time".equals(pObjectType)) {
        retVal = FormatHelper.formatTime(strVal, pFormatParams.get(0));
      }
      else if ("timestamp".equals(pObjectType)) {
        if (pFormatParams == null) {
          // With no parameters, the string must match yyyy-MM-dd'T'HH:mm:ss'Z' read as UTC. It is
          // shown in the request locale, and a parse failure becomes an unchecked exception.
          SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          SimpleTimeZone utc = new SimpleTimeZone(0, "UTC");
          parser.setTimeZone(utc);
          Date dateObj = null;
          try {
            dateObj = parser.parse(strVal);
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, requestLocale);
            retVal = formatter.format(dateObj);
          }
          catch (ParseException ex) {
            throw new ServicesPlatformException(ex);
          }
        }
        else {
          // Note the order: parameter 1 is passed before parameter 0.
          retVal = FormatHelper.formatTimeStamp(strVal, pFormatParams.get(1), pFormatParams.get(0));
        }
      }
      else if ("richTextArea".equals(pObjectType) && isPlainText) {
        // For plain-text output, rich text is reduced to its text content.
        retVal = FormatHelper.getTextFromHtmlFragment(strVal);
      }
      else {
        retVal = ((String) pObject).replace("__#__", ", ");
      }
    }
    // For HTML output, rich text is returned as the raw input, discarding any formatting above.
    // All other values are HTML-escaped, and for textArea newlines become <br> after escaping, so
    // the tag is not itself escaped.
    if (!isPlainText)
    {
      if ("richTextArea".equals(pObjectType)) {
        // Pass through in this case
        retVal = pObject;
      }
      else {
        retVal = WebEncoding.escapeHtmlBasic(retVal);
        if ("textArea".equals(pObjectType)) {
          retVal = ((String)retVal).replace("\n", "<br>");
        }
      }
    }
    return retVal;
  }

  /**
   * Receives each action name of a transition together with the parsed TransitionState.
   */
  protected abstract void runAction(String pServiceName, String pAction, Map<String, Object> pBusinessObject, Map<String, Object> pMetadata, IHttpHelper pHttpHelper, TransitionState pTransitionState)
      throws FreedomException;

  /**
   * Looks the user up in mOrganizationId rather than in the current user's organization; returns
   * "" when there is no current user or no matching user.
   */
  protected String lookupEmail(String pUserId, IHttpHelper pHttpHelper)
  {
    String lookup = "";
    IUser currentUser = pHttpHelper.getIUser();
    if (currentUser != null)
    {
      IUser userByUserId = currentUser.getContainer().getUserModel().getUserByUserId(mOrganizationId, pUserId);
      if (userByUserId != null)
      {
        lookup = userByUserId.getEmail();
      }
    }
    return lookup;
  }

}
