/*
 * Maps one form, or one table nested in a form, between in-memory records and SQL rows, and
 * renders those records to XML and spreadsheet rows. A record is a Map keyed by attribute name.
 * Each instance holds one type handler per field (mFieldHandlers), one handler for the built-in
 * record columns (mGeneralFieldHandler) and child handlers for nested tables (mHelpersMap). Most
 * operations handle their own columns first and then recurse into each child, using the child rows
 * listed under the child's attribute name and linked by an fkey column. The filtered entry points
 * wrap the raw SQL methods with row-level permission checks and event callbacks in the order
 * context, onRequestBegin, onSecure, onLog, onRequestEnd. Constraint tuples become parameterized
 * WHERE text in generateWhereClause, and caught exceptions become application failures in
 * throwApplicationFailure.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.common.web.TimestampUtils;
import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.ConstraintFilter;
import com.ibm.form.nitro.service.data.DataCRUDFactoryProvider;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IBO2ExcelGenerator;
import com.ibm.form.nitro.service.data.IBO2HtmlGenerator;
import com.ibm.form.nitro.service.data.IBO2XmlGenerator;
import com.ibm.form.nitro.service.data.IBOGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IBusinessObjectQueryGenerator;
import com.ibm.form.nitro.service.data.ICRUDService;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.IDataEventHandler;
import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.data.IRuleEngine;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.data.IXml2BusinessObjectParser;
import com.ibm.form.nitro.service.data.UpdateOptions;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.ApplicationFailure;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.AggregationHandler;
import com.ibm.hrl.groovybase.types.AttachmentHandler;
import com.ibm.hrl.groovybase.types.CLOBHandler;
import com.ibm.hrl.groovybase.types.ComplexDBTypeBase;
import com.ibm.hrl.groovybase.types.CurrencyHandler;
import com.ibm.hrl.groovybase.types.DateHandler;
import com.ibm.hrl.groovybase.types.FormFieldHandler;
import com.ibm.hrl.groovybase.types.LargeTextHandler;
import com.ibm.hrl.groovybase.types.NameHandler;
import com.ibm.hrl.groovybase.types.NumberHandler;
import com.ibm.hrl.groovybase.types.PasswordHandler;
import com.ibm.hrl.groovybase.types.RichTextFieldHandler;
import com.ibm.hrl.groovybase.types.RootFormFieldsHandler;
import com.ibm.hrl.groovybase.types.SelectManyHandler;
import com.ibm.hrl.groovybase.types.SelectOneHandler;
import com.ibm.hrl.groovybase.types.TextFieldHandler;

import groovy.lang.GroovyRuntimeException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class is the base class the handles a single bo / handler.
 * This class is inherited by the generated subclasses.
 * 
 * This means that all the instance variables are instance specific.
 * 
 * Please put all help functions and variables outside of this class so it will reflect
 * the graph structure of the various bo/handlers.
 *
 * Thread safety:
 * ==============
 * This class is thread unsafe, just as the helpers classes it manages since when a web
 * request comes it is handled either by one thread, or with the ability to change the
 * db content we can count on each request having its own connection establishing semantics
 * thus turning the problem either not existing (with different caller contexts) or
 * the same caller shall be responsible for the proper access policy.
 * 
 */

public abstract class BusinessObjectHandlerBase implements IPrimaryKey, IBusinessObjectHandler {
	protected static final Log sLog = LogFactory.getLog(BusinessObjectHandlerBase.class);
  /**
   * Joins constraint groups whenever a caller gives no connector, and is also recorded as the
   * connector in the event context of a single-record read.
   */
  private static final String DEFAULT_CONSTRAINTS_CONNECTOR = "AND";
  /**
   * Column alias shared by the count SQL builder and the CRUD service's count reader, so both name
   * the same result column.
   */
  private static final String COUNT_RESULT_NAME = "countresult";
  
  /**
   * Created in the constructor with writing enabled only when the handler is not read-only; it
   * also reports the database type used for date fragments and query generation.
   */
  protected ICRUDService mCrudService;
  /**
   * Can be null: selectAll falls back to no limits then, but password handling and the permission
   * branch of updateFiltered read it directly, so it must be set before those run.
   */
  protected NitroConfig mConfig;

  private String mFormName;
  /**
   * Starts empty and is not set in this class; getFormFullName returns it as it stands.
   */
  protected String formFullName = "";
  protected IRuleEngine mRuleEngine;
  /**
   * Maps a field or child attribute name to the set of stage names in which it is hidden; null
   * turns off the stage check in isFieldVisible.
   */
  protected Map<String, Set<String>> mStageVisiblity;
  /**
   * Insertion order is kept, so children are validated, inserted, rendered and loaded in the order
   * they were added. Each key is also the attribute under which the parent record holds that
   * child's list of rows.
   */
  protected Map<String, IBusinessObjectHandler> mHelpersMap = ListOrderedMap
      .decorate(new HashMap<String, IBusinessObjectHandler>());
  /**
   * Keyed by field name, the same name used for sortBy, column lists and constraint attributes;
   * each value reads, writes and validates one attribute.
   */
  protected Map<String, IDBTypeHandler> mFieldHandlers;
  /**
   * A null set makes isSaveSupportedForStage false for every stage.
   */
  protected Set<String> mSaveSupportedStageIds;
  /**
   * Handles the built-in columns shared by every record; the handler is a root form exactly when
   * this is a RootFormFieldsHandler.
   */
  protected FormFieldHandler mGeneralFieldHandler;
  protected String mApplicationUID;
  /**
   * Written into every full select as a literal APP_VERSION column, and passed to the query
   * generator in selectAll.
   */
  protected int mAppVersion;
  protected String mTableName;
  /**
   * One shared context map is reused across operations; each entry point overwrites only the keys
   * it needs, so keys from an earlier call can still be present.
   */
  protected IDataEventHandler mEventHandler;
	protected String mUid;
  protected String mLabel = "";
  /**
   * When non-empty it takes precedence over mLabel in spreadsheet path prefixes.
   */
  protected String mDataLabel = null;
  protected String mCustomAttr = null;

  /**
   * When true, insertFiltered, updateFiltered and deleteFiltered return at once without touching
   * the database or the event handler.
   */
  private boolean mReadOnly;
  protected IRootModel mRootModel;

  /**
   * Used for flow_state and XML attributes, so a missing value becomes "" rather than the text
   * "null".
   */
  public static String getNonNullString(Object pObject) {
    return null == pObject ? "" : pObject.toString();
  }

  /**
   * Only the identifiers and the CRUD service are set here; the field handlers, rule engine, event
   * handler, root model and labels are left for a subclass to fill in before any other method
   * runs.
   */
  public BusinessObjectHandlerBase(IFreedomConnectionFactory pConnectionFactory,
		                              String pApplicationUID, String pBusinessObjectUID, String pTableName, String pFormName, boolean pReadOnly) {
    mTableName = pTableName;
    mApplicationUID = pApplicationUID;
    mUid = pBusinessObjectUID;
    mFormName = pFormName;
    mReadOnly = pReadOnly;
    // A read-only handler gets a CRUD service created with writing disabled.
    mCrudService = DataCRUDFactoryProvider.getInstance().getFactory().createCRUDService(!pReadOnly);
    mCrudService.setConnectionFactory(pConnectionFactory);
  }

  /**
   * Passes the config down to children that have none yet, and their own setConfig carries it on
   * to grandchildren. Every child must extend this class, because of the casts.
   */
  public void setConfig(NitroConfig pConfig) {
    mConfig = pConfig;
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      IBusinessObjectHandler helper = entry.getValue();
      if (((BusinessObjectHandlerBase)helper).getConfig() == null)
      	((BusinessObjectHandlerBase)helper).setConfig(mConfig);
    }
  }

  public NitroConfig getConfig() {
    return mConfig;
  }

  /* Subclasses may override this method
   */
  protected boolean isReference() {
    // Returning true makes insert write this handler's row even without mDoNonReference, and makes
    // it skip the whole insert unless mDoReferences is set.
    return false;
  }

  @Override
	public String getPrimaryKey() {
		// Also the default sort column in selectAll for a handler that is not the root.
		return mGeneralFieldHandler.getPrimaryKey();
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

  @Override
  public String getDataLabel() {
    return mDataLabel;
  }

  @Override
  public String getCustomAttr() {
    return mCustomAttr;
  }

  /*
   * Implementing the IBusinessObjectHandler interface:
   * ==================================================
   */

  @Override
  public String getTableName() {
    return mTableName;
  }

  @Override
  public String getFormName() {
    return mFormName;
  }

  @Override
  public String getFormFullName() {
    return formFullName;
  }

  public boolean isReadOnly() {
    return mReadOnly;
  }

  @Override
  public IRuleEngine getRuleEngine() {
    return mRuleEngine;
  }

  /**
   * Gets if a field is visible for an option relative to validation rules and hidden fields in a flow.
   *
   * <p>The method returns true if the field is visible; false otherwise.</p>
   *
   * @param field         ,the field names whose visibility state to be determined.
   * @param pRuleResults  ,the rule results for a field.
   * @param pState        ,the flow stage that is intended.
   * @return              true if the field is visible in the specified state.
   */
  @Override
  public boolean isFieldVisible(String field, Map<String, Object> pRuleResults, String pState) {
    // Check Visibility of Fields against their Flow Visibility
    // 1. Check to see whether a result of key field.displayed is present
    if (pRuleResults.get(field + ".displayed") != null &&
        Boolean.FALSE.equals(pRuleResults.get(field + ".displayed"))) {
      // 2. Check to see if the validation results for the field "displayed" exists and is false
      // indicate the field is is not visible by returning false.
      return false;
    }
    // Check to see if the state exists in the flow.
    // If we are not on  a flow then there are no field names that should be hidden.
    if (null != pState && null != mStageVisiblity) {
      // 1. Get fields hidden in this BO from this stage.
      Set<String> flowVis = mStageVisiblity.get(field);

      // 2. return false if the field is in the hidden list.
      if (flowVis != null && flowVis.contains(pState)) {
        // For example, with mStageVisiblity {notes -> {ST_Review}}, the notes field is hidden when
        // pState is ST_Review and visible in every other stage.
        return false;
      }
    }
    // A rule result that is absent or true leaves the field visible, as does a null stage.
    return true;
  }

  /**
   * Sanitizing incoming requests that are not validate able.
   * Rich text is sanitized against a whitelist, special space characters in text values are
   * replaced by plain spaces and plain string name values are converted to a name structure.
   * @pBusinessObject rest BO
   *
   */
  protected void normalizeSanitizeIncomingBO(Map<String, Object> pBusinessObject) {
    // Rewrites the record in place. Only fields whose handler has a non-null value are touched,
    // and the text handlers cast the value to String, so any other type fails with
    // ClassCastException.
    for (IDBTypeHandler fieldHandler : mFieldHandlers.values()) {
      Object fieldValue = pBusinessObject.get(fieldHandler.getAttributeName());

      if (fieldHandler instanceof RichTextFieldHandler && fieldValue != null) {
        final String origRichText = (String) fieldValue;
        //disassemble rich text content
        String safeRichText = RichTextSecurityUtils.sanitizeWithWhitelist(origRichText, mConfig);
        // Rich text is replaced by the sanitized markup that comes back from the whitelist, using
        // the config passed through.
        pBusinessObject.put(fieldHandler.getAttributeName(), safeRichText);
      } else if ((fieldHandler instanceof TextFieldHandler ||
                  fieldHandler instanceof LargeTextHandler ||
                  fieldHandler instanceof SelectOneHandler ||
                  fieldHandler instanceof SelectManyHandler ||
                  fieldHandler instanceof CLOBHandler) && fieldValue != null) {
        // Strip out zero-width spaces, non-breaking spaces, etc.
        String tmpValue = (String) fieldValue;
        // Each of the listed code points is swapped for an ordinary space one for one, so the
        // length of the string does not change.
        tmpValue = tmpValue.replace((char) 0x200B, (char) 0x20).replace((char) 0xA0,(char) 0x20).replace((char) 0x2007,(char) 0x20).replace((char) 0x202F,(char) 0x20);
        fieldValue = tmpValue;
        pBusinessObject.put(fieldHandler.getAttributeName(), fieldValue);
      } else if (fieldHandler instanceof NameHandler && fieldValue != null) {
        if (fieldValue instanceof String) {
          sLog.debug("NameHandler-String: " + fieldValue);
          // Javascript widgets all should be consuming Name structure type:
          String id = (String) fieldValue;
          //Name: {id: samba}
          Map<String, Object> map = new HashMap<String, Object>();
          // An empty id gives an empty map rather than a map holding "", for example "" gives {}
          // and "samba" gives {id: samba}.
          if (StringUtils.isNotEmpty(id)) {
            map.put("id", id);
          }
          pBusinessObject.put(fieldHandler.getAttributeName(), map);
        }

        // A value that is already a map is kept unchanged and only logged.
        if (fieldValue instanceof Map) {
          sLog.debug("NameHandler-Map: " + fieldValue);
        }

      }
    }
  }

  /**
   * Sanitize business object.
   * @param pBusinessObject        Business object to sanitize
   * @param pUser                  User
   * @throws ValidationException
   * @throws ServiceException
   */
  @SuppressWarnings("unchecked")
  @Override
  public void sanitizeBusinessObject(Map<String, Object> pBusinessObject, IUser pUser) 
  throws ValidationException, ServiceException {
    // Own fields are normalized first, and then each child's row list is sanitized through the
    // child handler, each row recursing in turn.
    normalizeSanitizeIncomingBO(pBusinessObject);
    
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String attName = entry.getKey();
      IBusinessObjectHandler helper = entry.getValue();
      // The parent's stage, or "" when flow_state is absent, is handed to the child;
      // sanitizeBusinessObjectArray does not copy it into the rows, unlike the validate path.
      String stageName = getNonNullString(pBusinessObject.get("flow_state"));
      // The child attribute must hold a List or be absent; a null value makes the array call a
      // no-op.
      helper.sanitizeBusinessObjectArray((List<Map<String, Object>>)pBusinessObject.get(attName), pUser, stageName);
    }
  }

  /**
   * Sanitize an array of business objects.
   * @param pBusinessObjects  Array of business object
   * @param pUser             User
   * @throws ValidationException
   * @throws ServiceException
   */
  @Override
  public void sanitizeBusinessObjectArray(Collection<Map<String, Object>> pBusinessObjects, IUser pUser,
                                          String pWfState) throws ValidationException, ServiceException {
    // A null collection means the parent has no rows for this child, so nothing is done.
    if (null != pBusinessObjects) {
      for (Map<String, Object> businessObject : pBusinessObjects) {
        sanitizeBusinessObject(businessObject,pUser);
      }
    }
  }

  /**
   * Validate business object.
   * @param pBusinessObject        Business object to validate
   * @param pUser                  User
   * @throws ValidationException
   * @throws ServiceException
   */
  @SuppressWarnings("unchecked")
  @Override
  public void validateBusinessObject(Map<String, Object> pBusinessObject, IUser pUser)
      throws ValidationException, ServiceException {

    // Needs a user with an org, mRootModel and a rule engine. The record is normalized, then
    // evaluated by the rules of the running application for this form, then checked field by
    // field, and visible children are validated last.
    IOrg org = pUser.getOrg();

    normalizeSanitizeIncomingBO(pBusinessObject);
    
    IRunningApplication runningApp = mRootModel.getApplicationModel().getRunningApplicationById(org, mApplicationUID);
    // Rule results carry keys such as field.displayed, which isFieldVisible reads for both fields
    // and child tables.
    Map<String, Object> ruleResults = getRuleEngine().getRulesResults(runningApp, mFormName, pBusinessObject);

    for (IDBTypeHandler fieldHandler : mFieldHandlers.values()) {
      // Validation runs before rounding, so each handler checks the value exactly as received.
      fieldHandler.validate(pBusinessObject, ruleResults, this);
      Object fieldValue = pBusinessObject.get(fieldHandler.getAttributeName());
      // The rounded value is written back, so the record that is later saved holds the rounded
      // number or currency amount.
      if (fieldHandler instanceof NumberHandler && fieldValue != null) {
        Object roundedValue = ((NumberHandler) fieldHandler).roundByDecimalPlaces(fieldValue);
        pBusinessObject.put(fieldHandler.getAttributeName(), roundedValue);
      }
      if (fieldHandler instanceof CurrencyHandler && fieldValue != null) {
        Object roundedValue = ((CurrencyHandler) fieldHandler).roundCurrency(fieldValue);
        pBusinessObject.put(fieldHandler.getAttributeName(), roundedValue);
      }
    }

    // A child table hidden by a false displayed rule or by its stage is skipped entirely, rows
    // included, so its rows are saved without validation.
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String attName = entry.getKey();
      IBusinessObjectHandler helper = entry.getValue();
      String stageName = getNonNullString(pBusinessObject.get("flow_state"));
      // With no flow_state the stage is "", which is non-null, so the stage check still runs and
      // looks for "" in the hidden set.
      if(!isFieldVisible(attName, ruleResults, stageName)){
        continue;
      }
      helper.validateBusinessObjectArray((List<Map<String, Object>>)pBusinessObject.get(attName), pUser, stageName);
    }

  }

  /**
   * Validate an array of business objects.
   * @param pBusinessObjects  Array of business object
   * @param pUser             User
   * @throws ValidationException
   * @throws ServiceException
   */
  @Override
  public void validateBusinessObjectArray(Collection<Map<String, Object>> pBusinessObjects, IUser pUser, String pWfState)
      throws ValidationException, ServiceException  {
    if (null != pBusinessObjects) {
      for (Map<String, Object> businessObject : pBusinessObjects) {
        // The parent's stage is copied into every child row before it is validated, replacing any
        // flow_state the row had, so nested rules and grandchildren see the same stage.
        if(null != pWfState){
          businessObject.put("flow_state", pWfState);
        }
        validateBusinessObject(businessObject, pUser);
      }
    }
  }

  @Override
  public String insertFiltered(Data pConnection,
                             Map<String, Object> pBusinessObject,
                             Map<String, Object> pOldBusinessObject,
                             IRowLevelFilter pFilter,
                             UpdateOptions pUpdateOptions,
                             String pFlowStateToCheck) throws FreedomException {
    // A read-only handler reports null as if nothing was inserted, and fires no event callbacks.
    if (isReadOnly()) {
      return null;
    }

    try {
      // The shared context is filled before onRequestBegin so listeners see the collection, record
      // and operation name.
      Map<String, Object> context = mEventHandler.getContext();
      context.put("collection", mFormName);
      context.put("bo", pBusinessObject);
      context.put("operation", "create");
      boolean insertAllowed = false;
      mEventHandler.onRequestBegin();
      // Saving a draft of a record that already exists is checked against update permission using
      // the old version; every other insert is checked against create permission.
      if (pUpdateOptions.mSavingDraft && pOldBusinessObject != null) {
        insertAllowed = !pFilter.isFilteredUpdate(pConnection,
                                              getFormUID(),
                                              mApplicationUID,
                                              pBusinessObject,
                                              pOldBusinessObject);
      } else {
        String originalFlowState = null;
        // flow_state is swapped for pFlowStateToCheck only while the filter runs, so permission is
        // judged as if the record were in that stage, and it is restored afterwards. A record
        // without flow_state fails here with a NullPointerException, which the catch below maps.
        if (pFlowStateToCheck != null) {
          originalFlowState = pBusinessObject.get("flow_state").toString();
          pBusinessObject.put("flow_state", pFlowStateToCheck);
        }

        // mForceStage skips the create filter completely.
        if(pUpdateOptions.mForceStage){
          insertAllowed = true;
        }else {
          insertAllowed = !pFilter.isFilteredCreate(pConnection,
                                                    getFormUID(),
                                                    mApplicationUID,
                                                    pBusinessObject);
        }

        if (pFlowStateToCheck != null) {
          pBusinessObject.put("flow_state", originalFlowState);
        }
      }
      // A refusal becomes an IllegalAccessException, which throwApplicationFailure turns into an
      // ERR_FORM_ACCESS failure.
      if (!insertAllowed) {
        String msg = com.ibm.freedom.util.i18n.localizedstring.nl.Messages.Groovy_CLFNI0234W_Insert_Not_Allowed.toString();
        throw new IllegalAccessException(msg);
      }

      // onSecure fires before the empty check, so listeners are told the request passed security
      // even when nothing is then written.
      mEventHandler.onSecure();
      // An empty record returns null with no SQL, the same result as a read-only handler.
      if (pBusinessObject == null || pBusinessObject.size() == 0 ) {
        return null;
      }
      // insert recurses into child tables and returns the new key, or old_id for a handler that
      // does not write its own row.
      return insert(pConnection, pBusinessObject, pUpdateOptions);
    } catch (Exception e) {
      // throwApplicationFailure either throws or returns false, so every caught exception leaves
      // this method as an exception.
      if (!throwApplicationFailure(e))
        throw new ServicesPlatformException(e);
      return null;
      
    }
  }
  
  @Override
  public void insertCompleted(Map<String, Object> pBusinessObject) {
    // Closes the request that insertFiltered opened and never ended; callers must call this after
    // a successful insert for onLog and onRequestEnd to fire.
    Map<String, Object> context = mEventHandler.getContext();
    context.put("collection", mFormName);
    context.put("bo", pBusinessObject);
    context.put("operation", "create");
    mEventHandler.onLog();
    mEventHandler.onRequestEnd();
  }
  
  // returns true if update succeeded, false if skipped (due to permissions etc.) 
  @Override
  public boolean updateFiltered(Data pConnection,
                             Map<String, Object> pBusinessObject,
                             String pRecordUID,
                             IUser pDraftUser,
                             IRowLevelFilter pFilter,
                             UpdateOptions pUpdateOptions,
                             String pFlowStateToCheck)
                             throws FreedomException {
    // A read-only handler reports success without writing, unlike insertFiltered, which returns
    // null.
    if (isReadOnly()) {
      return true;
    }

    try {
      // The stored version is loaded by uid first, with children, so the filter and listeners can
      // compare old and new; it is null when no record matches.
      Map<String, Object> oldBo = selectObjectByKey(pConnection, pRecordUID);
      Map<String, Object> context = mEventHandler.getContext();
      context.put("collection", mFormName);
      context.put("oldBo", oldBo);
      context.put("bo", pBusinessObject);
      context.put("newBo", pBusinessObject);
      context.put("operation", "update");
      mEventHandler.onRequestBegin();

      String originalFlowState = null;
      // Same temporary stage swap as in insertFiltered, restored right after the permission check.
      if (pFlowStateToCheck != null) {
        originalFlowState = pBusinessObject.get("flow_state").toString();
        pBusinessObject.put("flow_state", pFlowStateToCheck);
      }

      // Either permission is enough: a user the update filter blocks is still allowed when the
      // create filter lets the record through.
      boolean updateAllowed = !pFilter.isFilteredUpdate(pConnection,
        getFormUID(),
        mApplicationUID,
        pBusinessObject,
        oldBo) ||
        !pFilter.isFilteredCreate(pConnection,
          getFormUID(),
          mApplicationUID,
          pBusinessObject);

      if (pFlowStateToCheck != null) {
        pBusinessObject.put("flow_state", originalFlowState);
      }

      if (updateAllowed) {
        mEventHandler.onSecure();
      } else {
        // A refusal throws only when the config check on this line is false and
        // mPermissionFailuresThrowExceptions is set; otherwise false is returned, onSecure is not
        // fired and the request is left open.
        if (!mConfig.isDomino() && pUpdateOptions.mPermissionFailuresThrowExceptions) {
          String msg =  Messages.Groovy_CLFNI0235W_Update_Not_Allowed.toString();
          throw new IllegalAccessException(msg);
        }
        return false;
      }

      // Nothing to update for an empty object
      if (pBusinessObject == null|| pBusinessObject.size() == 0) {
        // Returns true with nothing written, after onSecure has already fired.
        return true;
      }

      // Drafts and callers that turn validation off skip validateBusinessObject; the filter's user
      // provides the org for the rule engine.
      if (!pUpdateOptions.mSavingDraft && pUpdateOptions.mValidateData) {
        validateBusinessObject(pBusinessObject, pFilter.getIUser());
      }
      
      // Attachment file names are refreshed in the record before the SQL is built, so the new
      // names are written with it.
      updateAttachmentFileNames(pBusinessObject);
      return update(pConnection, pBusinessObject, pRecordUID, pDraftUser);
    } catch (Exception e) {
      if (!throwApplicationFailure(e))
        throw new ServicesPlatformException(e);
      return false;
    }
  }
  
  @Override
  public void updateCompleted(Map<String, Object> pBusinessObject) {
    // Closes the request opened by updateFiltered; only newBo and the operation are refreshed
    // here, and the other keys keep their values from updateFiltered.
    Map<String, Object> context = mEventHandler.getContext();
    context.put("collection", mFormName);
    context.put("newBo", pBusinessObject);
    context.put("operation", "update");
    mEventHandler.onLog();
    mEventHandler.onRequestEnd();
  }
  
  

  @Override
  public void selectAllFiltered(Data pConnection, ISelectContext pContext, String pDbType) throws FreedomException {
    // Applies no row-level filter; unlike the other filtered methods, exceptions from selectAll
    // propagate unchanged, while the finally block still fires onLog and onRequestEnd.
    Map<String, Object> context = mEventHandler.getContext();
    context.put("collection", mFormName);
    context.put("constraints", pContext.getConstraints());
    context.put("constraintsConnector", pContext.getConstraintsConnector());
    context.put("operation", "list");
    mEventHandler.onRequestBegin();
    try {
        selectAll(pConnection, pContext, pDbType);
        // Listeners see the collected rows under allBo only when selectAll finished without
        // throwing, because onSecure comes after it.
        context.put("allBo", pContext.getBOs());
        mEventHandler.onSecure();
    } finally {
        mEventHandler.onLog();
        mEventHandler.onRequestEnd();
    }
  }

    /**
     * Retrieve the metadata only fields for a record. Key is used in the query.
     *
     * @param pConnection  connection to database
     * @param pKey     key (UUID) identifying the record
     * @return all metadata only fields or null if record not found
     */
    @Override
    public Map<String, String> getMetaDataFieldsFor(Data pConnection, String pKey) throws Exception {
        // Only the root form has metadata columns, so a nested table handler returns null.
        if (!isRoot())
            return null;

        StringBuilder fullSQL = new StringBuilder("select ");
        // The column list comes from the general handler, which must be a ComplexDBTypeBase; the
        // key is passed both as the positional value and as a matching constraint for the CRUD
        // service.
        fullSQL.append(((ComplexDBTypeBase)mGeneralFieldHandler).generateSelectFragment());
        fullSQL.append(" from ");
        fullSQL.append(mTableName);
        fullSQL.append(" where id=?");
        FiltersTuple constraint = new FiltersTuple();
        constraint.addFilter("key", "equals", pKey);
        Collection<FiltersTuple> constraints =  Arrays.asList(constraint);

        return getMetaDataFieldsUsingQuery(pConnection, fullSQL.toString(), Arrays.asList(pKey), constraints);
    }

    /**
     * Retrieve the metadata only fields for a record. UID is used in the query.
     *
     * @param pConnection  connection to database
     * @param pUid     UID identifying the record
     * @return all metadata only fields or null if record not found
     */
    @Override
    public Map<String, String> getMetaDataFieldsForUid(Data pConnection, String pUid) throws Exception {
        // Same as getMetaDataFieldsFor except that the match is on the quoted UID column and the
        // constraint uses uid.
        if (!isRoot())
            return null;

        StringBuilder fullSQL = new StringBuilder("select ");
        fullSQL.append(((ComplexDBTypeBase)mGeneralFieldHandler).generateSelectFragment());
        fullSQL.append(" from ");
        fullSQL.append(mTableName);
        fullSQL.append(" where \"UID\"=?");
        FiltersTuple constraint = new FiltersTuple();
        constraint.addFilter("uid", "equals", pUid);
        Collection<FiltersTuple> constraints =  Arrays.asList(constraint);

        return getMetaDataFieldsUsingQuery(pConnection, fullSQL.toString(), Arrays.asList(pUid), constraints);
    }

    //get all metadata fields from the table using a query
    private Map<String, String> getMetaDataFieldsUsingQuery(Data pConnection, String pQuery, List<String> pQueryValues, Collection<FiltersTuple> pConstraints) throws Exception {

        // MetaDataFieldsGenerator fills only the built-in columns and loads no children; a null
        // result means no row matched.
        Map<String, Object> localMap = mCrudService.select(pConnection, pQuery, pQueryValues, new MetaDataFieldsGenerator(this), pConstraints, this);
        if (null != localMap) {
          final Map<String,String> returnMap = new HashMap<String, String>(localMap.size());
          for (Map.Entry<String, Object> entry : localMap.entrySet()) {
            final Object entryValue = entry.getValue();
            // Each value is flattened with toString and nulls stay null, so a timestamp column
            // comes back as its text form.
            returnMap.put(entry.getKey(), null == entryValue ? null : entryValue.toString());
          }
          return returnMap; 
        }

        return null;
    }

  @Override
  public Map<String, Object> selectFiltered(Data pConnection, IRowLevelFilter pFilter, Collection<FiltersTuple> pConstraints)
      throws FreedomException {
    try {
      // The inner finally fires onLog and onRequestEnd on every path, including not found and
      // refusal, before the outer catch maps any exception.
      try {
          Map<String, Object> context = mEventHandler.getContext();
          context.put("collection", mFormName);
          context.put("constraints", pConstraints);
          context.put("constraintsConnector", DEFAULT_CONSTRAINTS_CONNECTOR);
          context.put("operation", "retrieve");
          mEventHandler.onRequestBegin();
          Map<String, Object> boToFilter = select(pConnection, pConstraints);
          // Not found returns null; the finally block has already closed the request by the time
          // the caller sees it.
          if (null == boToFilter) {
            return null;
          }
          if (null != pFilter) {
            // A read is refused only when both the read filter and the create filter block the
            // record; a null filter skips the check.
            if(pFilter.isFilteredRead(pConnection, getFormUID(), mApplicationUID, boToFilter)
                  && pFilter.isFilteredCreate(pConnection, getFormUID(), mApplicationUID, boToFilter)
            ) {
              String msg = com.ibm.freedom.util.i18n.localizedstring.nl.Messages.Groovy_CLFNI0236W_Read_Not_Allowed.toString();
              throw new IllegalAccessException(msg);
            }
          }
          // The record reaches listeners only after it passed the filter.
          context.put("bo", boToFilter);
          mEventHandler.onSecure();
          return boToFilter;
      } finally {
          mEventHandler.onLog();
          mEventHandler.onRequestEnd();
      }
    } catch (Exception e) {
      // A refused read surfaces as an ERR_FORM_ACCESS failure through throwApplicationFailure.
      if (!throwApplicationFailure(e))
        throw new FreedomException(e);
      return null;
    }
  }
  
  @Override
  public void deleteFiltered(Data pConnection, IRowLevelFilter pFilter, Collection<FiltersTuple> pConstraints)
      throws FreedomException {
    // A read-only handler ignores the delete silently.
    if (isReadOnly()) {
      return;
    }

    try {
      try {
          Map<String, Object> context = mEventHandler.getContext();
          context.put("collection", mFormName);
          context.put("constraints", pConstraints);
          context.put("operation", "delete");
          mEventHandler.onRequestBegin();
          // The record is loaded with the same constraints that the delete will use, so permission
          // is judged on what will be removed.
          Map<String, Object> boToFilter = select(pConnection, pConstraints);
          if (null == boToFilter) {
            // A missing record is not a silent no-op: the exception goes through
            // throwApplicationFailure like any other.
            throw new ServicesPlatformException();            
          }
          boolean canDelete = false;
          // Make sure that on a Delete of a record still in the start stage, a user can only delete it
          // if they own the draft.
          if (("ST_Start".equals(boToFilter.get("flow_state")))  && // they save a b2p on a save
                  /* notice a save just sets the update field to non null and not to the new owner which pfilter relies on */
                  (pFilter.getIUser().getUserId().equals(boToFilter.get("draft_ownerid")))) { // you are the editor initiator
            canDelete = true; // this is a b2p which is still in start
                              // you are the editor
                              // you can delete it even if you then opt not to save it and lose edit control
          } else if (!pFilter.isFilteredDelete(pConnection,
              getFormUID(),
              mApplicationUID,
              boToFilter)) {
            canDelete = true;
          }
          if (!canDelete) {
            String msg = com.ibm.freedom.util.i18n.localizedstring.nl.Messages.Groovy_CLFNI0237W_Delete_Not_Allowed.toString();
            throw new IllegalAccessException(msg);
          }
          context.put("bo", boToFilter);
          mEventHandler.onSecure();

          // delete removes only rows of this table; child rows that point to it by fkey are not
          // touched by this call.
          delete(pConnection, pConstraints);
      } finally {
          mEventHandler.onLog();
          mEventHandler.onRequestEnd();
      }
    } catch (Exception e) {
      if (!throwApplicationFailure(e))
        throw new FreedomException(e);
      
      return;
    }
  }

  /*
   * End of Implementing the IBusinessObjectHandler interface
   * ========================================================
   */

  /**
   * Delete all the records which matches the constraints or all if no constraints specified.
   *
   *
   */
  @Override
  public void delete(Data pConnection, Collection<FiltersTuple> pConstraints) {
    // No table prefix is used because the DELETE names the table directly. If every filter is
    // dropped as unknown or the constraints are null, getWhereSql returns "" and the statement has
    // no WHERE.
    IWhereClause whereClause = generateWhereClause(pConstraints);

    StringBuilder sql = new StringBuilder("DELETE FROM ");
    sql.append(mTableName);
    sql.append(getWhereSql(whereClause));

    // Collect results
    mCrudService.delete(pConnection, sql.toString(), whereClause.getValues(), pConstraints, this);
  }

  @Override
  public String getStageId(Data pConnection, Collection<FiltersTuple> pConstraints) {
    // Constraint values are bound as parameters, while the application and form ids are written
    // into the join text. Dates are converted on the way in and out, and null means no record or
    // no matching stage row.
    IWhereClause whereClause = generateWhereClause(pConstraints,"T");

    StringBuilder sql = new StringBuilder("SELECT STGS.STAGE_ID FROM ");
    sql.append(mTableName).append(" T ");
    sql.append("inner join FREEDOM.STAGES STGS on (STGS.STAGE_NAME = T.FLOW_STATE and STGS.APP_ID='")
        .append(mApplicationUID).append("' AND STGS.FORM_ID='")
        .append(mUid).append("') ");
    // Join text that the field fragments require goes after the stage join and before WHERE.
    sql.append(whereClause.getExtraTables());
    sql.append(getWhereSql(whereClause));
    Map<String, Object> result = TimestampUtils.adjustDatesForOutboundFromPureQuery(
              pConnection.queryFirst(sql.toString(), TimestampUtils.adjustDatesForInboundToPureQuery(whereClause.getValues()).toArray()));
    if (result == null) {
      return null;
    }
    return (String)result.get("stage_id");
  }
  
  @Override
  public boolean userHasRecord(Data pConnection, IUser pUser, boolean ignoreDrafts) throws FreedomException {

    // Looks up any record owned by the user; with ignoreDrafts only rows whose draft_ownerid is
    // null count.
    FiltersTuple constraint = new FiltersTuple();
    constraint.addFilter("ownerid", "equals", pUser.getUserId());
    if (ignoreDrafts) {
      constraint.addNullFilter("draft_ownerid");
    }

    // A shallow select avoids loading child tables, since only existence matters; the result
    // counts only when it is a non-empty map.
    Map<String, Object> records = select(pConnection, Arrays.asList(constraint), true);
    return records != null && records.size() > 0;
  }
  
  /**
   * Searches for a record according to selection constraints and returns
   * it or null if not found.
   *
   *
   */
  @Override
  public Map<String, Object> select(Data pConnection, Collection<FiltersTuple> pConstraints, boolean pShallow) throws FreedomException {
    // Filters use the T alias because the joined user tables share column names.
    IWhereClause whereClause = generateWhereClause(pConstraints, "T");

    StringBuilder sql = new StringBuilder();
    // Inner joins to the user table for owner and updater mean a row whose OWNERID or UPDATERID
    // has no user row is not returned.
    sql.append("SELECT ").append(mAppVersion).append(" as APP_VERSION,");
    sql.append("T.*, U.DISPLAY_NAME as AUTHOR_NAME, U.ST_CONTACT_ID as AUTHOR_URI, U.EMAIL as AUTHOR_EMAIL, U.LOGIN_ID as AUTHOR_LOGIN, ");
    sql.append("ULST.DISPLAY_NAME as UPDATER_NAME, ULST.ST_CONTACT_ID as UPDATER_URI, ULST.EMAIL as UPDATER_EMAIL, ULST.LOGIN_ID as UPDATER_LOGIN FROM ");
    sql.append(mTableName).append(" T ");
    sql.append("inner join ").append("FREEDOM.USERS").append(" U on (U.USER_ID = T.OWNERID) ");
    sql.append("inner join ").append("FREEDOM.USERS").append(" ULST on (ULST.USER_ID = T.UPDATERID) ");
    sql.append(getWhereSql(whereClause));
    
    // Collect results
    return mCrudService.select(pConnection, sql.toString(), whereClause.getValues(), getRs2BusinessObjectGenerator(pShallow), pConstraints, this);
  }

  /**
   * Selects only the id of the record with the given UID. Returns null if no such item exists. 
   *
   *
   */
  @Override
  public Map<String, Object> selectIdByUid(Data pConnection,
                              String pUid) throws FreedomException {
    // Selects only T.ID, and with a shallow generator, so no child queries run for the lookup.
    FiltersTuple constraint = new FiltersTuple();
    constraint.addFilter("uid", "equals", pUid);
    Collection<FiltersTuple> constraints = Arrays.asList(constraint);

    IWhereClause whereClause = generateWhereClause(constraints, "T");

    StringBuilder sql = new StringBuilder("SELECT T.ID FROM ");
    sql.append(mTableName).append(" T ");
    sql.append(getWhereSql(whereClause));
    
    // Collect results
    return mCrudService.select(pConnection, sql.toString(), 
        whereClause.getValues(),
        getRs2BusinessObjectGenerator(true),
        constraints,
        this);
  }    
  
  public Map<String, Object> select(Data pConnection, Collection<FiltersTuple> pConstraints) throws FreedomException {
    // Deep by default: the generator's postGenerate loads every child table for the rows found.
    return select(pConnection, pConstraints, false);
  }
  
  /**
   * Searches for a record according to selection constraints, which is passed in the select context, 
   * and collect the results into the select context.
   * Implements the generic query for both View and Report.
   *
   *
   */
  @Override
  public void selectAll(Data pConnection, ISelectContext pContext, String pDbType)
    throws FreedomException {
    // pContext.start must come first so the context is bound to this handler; pContext.finished is
    // reached only on a normal end, since the free search early return and the too-many exception
    // skip it.
    pContext.start(this);

    Collection<FiltersTuple> constraints = pContext.getConstraints();
    Map<String, Object> constraintMap = new HashMap<String, Object>();
    if (null != constraints) {
      // Flattens every filter value under its key. Each value is inserted at position 0, so get(0)
      // later returns the value seen last; for example from=0 and then from=20 give [20, 0], and
      // 20 is used.
      for (FiltersTuple constraint : constraints) {
        Collection<ConstraintFilter> filters = constraint.getFilters();
        if (null != filters) {
          for (ConstraintFilter filter : filters) {
            String key = getNonNullString(filter.getKey());
            if(!constraintMap.containsKey(key)) {
              constraintMap.put(key, new ArrayList<Object>());
            }
            List<Object> keyCollection = (List<Object>)constraintMap.get(key);
            //For freeText search, sort and pagination we care only about the first value.
            //If somewhere in the code(other context) we would like to support other values in collection
            // we should solve it somehow
            keyCollection.add(0, filter.getValue());
          }
        }
      }
    }
    IWhereClause freeSearchClause;
    // _freeSearch switches on a free text search across all fields; _freeSearchDate is optional
    // and defaults to "".
    if (null == constraintMap.get("_freeSearch")) {
      freeSearchClause = new WhereClauseBuilder();
      } else {
        List<Object> freeSearchDateList = (List<Object>) constraintMap.get("_freeSearchDate");
        Object freeSearchDate = null == freeSearchDateList ? "" : freeSearchDateList.get(0);
        freeSearchClause = generateFreeTextSearchWhereClause(((List<Object>) constraintMap.get("_freeSearch")).get(0).toString(), freeSearchDate.toString()
        );
      // When no field handler produced a parameter for the search text, nothing can match, so the
      // method returns with no rows and no count.
      if (0 == freeSearchClause.getValues().size()) {
        return;
      }
    }

    // The root form sorts by creation time and nested tables by primary key by default; the
    // placeholder table names are passed as written to the query generator.
    String sortBy = mGeneralFieldHandler instanceof RootFormFieldsHandler ? "||||TABLE||||.CREATION_TIME"
        : getPrimaryKey();
    String sortBy2 = null;
    IDBTypeHandler sortHandler = null;
    // A sortBy naming a field uses that handler's own ORDER BY fragment with ID as a tie-breaker.
    // The other names shown map to built-in columns, and an unrecognized name keeps the default
    // sort plus the ID tie-breaker.
    if (constraintMap.containsKey("sortBy")) {
      sortBy2 = "||||TABLE||||.ID"; // For consistent sorting results, we must always sort by the key
      String sortByPara = ((List<String>)constraintMap.get("sortBy")).get(0).toString();
      sortHandler = mFieldHandlers.get(sortByPara);
      if (sortHandler == null) {  // get default sort keys
        // A limited context accepts only flowState among the built-in names; anything else falls
        // back to the default sort without a tie-breaker.
        if (pContext.isLimited() && !sortByPara.equals("flowState"))
          sortByPara = null;
        if (sortByPara == null) {
          sortBy2 = null;
        } else if (sortByPara.equals("updater")) {
          sortBy = "UPDATER_NAME";
        } else if (sortByPara.equals("lastUpdated")) {
          sortBy = "||||TABLE||||.updated";
        } else if (sortByPara.equals("itemAuthor")) {
          sortBy = "||||USERS||||.DISPLAY_NAME";
        } else if (sortByPara.equals("itemAuthorEmail")) {
          sortBy = "||||USERS||||.EMAIL";
        } else if (sortByPara.equals("flowState")) {
          sortBy = "||||TABLE||||.FLOW_STATE";
        } else if (sortByPara.equals("dbId")) {
          // dbId sorts by ID alone, so the tie-breaker is dropped to avoid naming the column
          // twice.
          sortBy = sortBy2;
          sortBy2 = null;
        } 
      } else {
        // For example, sortBy=lastUpdated with order=desc yields ORDER BY ||||TABLE||||.updated
        // DESC,||||TABLE||||.ID DESC.
        sortBy = sortByPara;
        // Prevent a duplicate sort
        if (sortByPara.equalsIgnoreCase("ID"))
          sortBy2 = null;
      }
    }

    String order = "ASC";
    List<String> aValue = (List<String>)constraintMap.get("order");
    if  (null != aValue) {
      // Any order value other than asc, in any case, sorts descending.
      if (!"ASC".equals(aValue.get(0).toUpperCase())) {
        order = "DESC";
      }
    }

    // -1 means no limit, which is also what applies when no config is set.
    int configCountLimit = -1;
    int configMaxToRetrieve = -1;
    if (mConfig != null) {
      configCountLimit = mConfig.getViewResponsesMaximumCount();
      configMaxToRetrieve = mConfig.getMaximumRecordsToRetrieve();
    }
    // from defaults to 0 and to defaults to -1, open ended; a non-numeric value falls back to the
    // default.
    int from = parseInteger((List<String>)constraintMap.get("from"), 0);
    int to = parseInteger((List<String>)constraintMap.get("to"), -1);
    // If specified, use the count limit from the request
    int countLimit = parseInteger((List<String>)constraintMap.get("countLimit"), configCountLimit);
    int constraintMaxToRetrieve = parseInteger((List<String>)constraintMap.get("maxToRetrieve"), -1);
    // The effective maximum is the smaller of the request value and the config value when both are
    // set. For example, 500 and 200 give 200, an absent request with config 200 gives 200, and a
    // request of 100 with config 200 gives 100.
    int maxToRetrieve = constraintMaxToRetrieve;
    if (maxToRetrieve < 0 || (configMaxToRetrieve >= 0 && configMaxToRetrieve < maxToRetrieve))
      maxToRetrieve = configMaxToRetrieve;
    // For example, from=20 and to=45 give 25; without to it is -1, and from equal to to gives 0,
    // which later skips the row query but still counts.
    int windowSize = (from >= 0 && to >= 0 ? (to - from) : -1); // Note that this is NOT actual window size; could ask for to-1 records when max is set.
    boolean checkCount = parseBoolean((List<String>)constraintMap.get("checkCount"), false);
    // Counting is requested by the presence of the count key alone, whatever its value.
    boolean doCount = null != (List<String>)constraintMap.get("count");
    StringBuilder orderClause = new StringBuilder("ORDER BY ").append(sortHandler != null ? sortHandler.generateOrderByFragment() : sortBy);
    orderClause.append(" ");
    orderClause.append(order);
    if (sortBy2 != null) {
      orderClause.append(',').append(sortBy2).append(" ").append(order);
    }

    // Constraint groups are joined with the context's connector, and the free search fragment is
    // appended with that same connector.
    IWhereClause whereClause = generateWhereClause(constraints, "||||TABLE||||", pContext.getConstraintsConnector(), pContext, freeSearchClause);
    Map<String, Object> boArgs = new HashMap<String, Object>();
    boArgs.put("applicationUID", getApplicationUID());
    boArgs.put("formUID", getFormUID());
    boArgs.put("form_name", getFormName());
    boArgs.put("tableName", mTableName);
    IBusinessObjectQueryGenerator generator = DataCRUDFactoryProvider.getInstance().getFactory()
    	.createBusinessObjectQueryGenerator(boArgs, pContext, mAppVersion, whereClause, orderClause.toString());

    // If the CRUD service does not have the db type, then use the db type passed in
    String dbType = mCrudService.getDbType();
    // The CRUD service's own database type wins; the argument is only a fallback.
    if (dbType == null)
      dbType = pDbType;
    
    boolean dbCanRestrictCount = generator.canRestrictCount(dbType);
    // If asking for count and we know the DB can restrict count for out-of-range select, ask for one more than requested
    boolean askForOneMore = doCount && dbCanRestrictCount && to >= 0 && countLimit >= 0 && to > countLimit;

    // If not checking count, do not bother to get the count if we are not limiting maxToRetrieve, or if we are, make sure we aren't restricting count below.    
    // If a maxToRetrieve setting is > 1, the caller cannot use the SQL to restrict window size, and count is needed,
    // then if the caller requested at least that many records we just detect that, rather than run the SQL to get it.
    if (maxToRetrieve >= 0) {
      // For example, with maxToRetrieve 200, a window of 0..50 lifts the limit because the caller
      // already asked for fewer; with no window and no checkCount the count is capped at 201, so
      // anything over 200 is detected without a full count.
      if (windowSize > 0 && windowSize <= maxToRetrieve) { 
        // Caller explicitly requested a lower count than max: don't restrict max below what caller explicitly restricted
        maxToRetrieve = -1;
      } else if (windowSize == -1 && !checkCount) {
        // If maxToRetrieve > 1 and the data source that we are querying can restrict count itself, and count is not actually needed, then 
        // limit the select count by maxToRetrieve + 1; if the actual count comes out > maxToRetrieve then we will throw at the end.
        countLimit = maxToRetrieve + 1;
      }
    }
    
    String countSql = null;
    // Count SQL is built only when a count is wanted with a nonzero limit or a maximum is
    // enforced; otherwise null is passed to selectCount.
    if ((doCount && countLimit != 0) || maxToRetrieve >= 0) {
      // We need the count for response count, and possibly also for checking max.
      int selectLimit = countLimit;
      countSql = generator.getSelectCountSql(pConnection, dbType, selectLimit, COUNT_RESULT_NAME);
    }
    int totalCount = mCrudService.selectCount(pConnection, countSql, COUNT_RESULT_NAME, whereClause.getValues(), constraints, this, pContext);

    // Too many rows, or a count of -1 while the request carried a maximum, ends the query before
    // any rows are fetched. checkCount gets the export message with both numbers, an unbounded
    // window on a restricting database gets the message without a count, and the rest get count
    // and maximum; the last two carry status 403.
    if ((maxToRetrieve >= 0 && totalCount > maxToRetrieve) || (totalCount == -1 && constraintMaxToRetrieve >= 0)) {
      UseUserException ex;    
      if (checkCount) {
        ex = new UseUserException("ExportTooManyRecords: " + totalCount + "," + maxToRetrieve);
      } else if (windowSize == -1 && dbCanRestrictCount) {
        ex = new UseUserException(Messages.Groovy_CLFNI0259E_Retrieve_Too_Many_Records_No_Count, maxToRetrieve);
        ex.setStatusCode(403);
      } else {
        ex = new UseUserException(Messages.Groovy_CLFNI0065E_Retrieve_Too_Many_Records, totalCount, maxToRetrieve);
        ex.setStatusCode(403);
      }
      throw ex;
    }

    if (windowSize != 0) {
      // Only the SQL asks for the extra row; from and to are passed unchanged to the CRUD service.
      String sql = generator.getSelectSql(pConnection, from, askForOneMore ? to + 1 : to, dbType);
      // Collect results
      mCrudService.selectAll(pConnection, sql, whereClause.getValues(), from, to, pContext, constraints, this);
    }

    int returnCount = totalCount;
    if (doCount && totalCount >= 0) {
      // A count above the count limit was capped by the database, so -1 is reported instead of a
      // misleading number; for example, countLimit 50 and a total of 51 report -1.
      if (!checkCount && dbCanRestrictCount && countLimit >= 0 && totalCount > countLimit) {
        returnCount = -1;
      }
      // When one extra row was fetched, hasNext is left for the row collection to decide instead
      // of being derived from the count.
      if (!askForOneMore)
        pContext.setHasNext(totalCount > to);
    }
    
    pContext.setCount(returnCount);
    pContext.finished();
  }


  /**
   * Updates the record specified by pRecordUID.
   *
   *
   */
  @Override
  public boolean update(Data pConnection,
                        Map<String, Object> pBo,
                        String pRecordUID,
                        IUser pDraftUser) {
    // Column keys and values come from generateUpdateStatement in matching order; the value list
    // is a private copy, so WHERE values can be appended to it.
    UpdateStatementBuilder sqlStatement = generateUpdateStatement(pBo);
    String sqlPrefix = sqlStatement.getSqlPrefix();
    String sqlSet = sqlStatement.getSqlKeys();
    List<Object> values = sqlStatement.getValues();

    FiltersTuple constraint = new FiltersTuple();
    constraint.addFilter("uid", "equals", pRecordUID);
    // A null draft user targets the published row, where draft_ownerid is null; otherwise only
    // that user's draft row is updated.
    if (pDraftUser == null) {
      constraint.addNullFilter("draft_ownerid");
    } else {
      constraint.addFilter("draft_ownerid", "equals", pDraftUser.getUserId());
    }
    Collection<FiltersTuple> constraints = Arrays.asList(constraint);

    IWhereClause whereClause = generateWhereClause(constraints);

    StringBuilder sqlCommand = new StringBuilder();
    sqlCommand.append(sqlPrefix);
    // Join text required by the filters sits between the table name and SET.
    sqlCommand.append(" ").append(whereClause.getExtraTables()).append(" ");
    sqlCommand.append(sqlSet);
    sqlCommand.append(getWhereSql(whereClause));
    // WHERE values follow the SET values so the positional parameters line up with the order of
    // placeholders in the SQL text.
    values.addAll(whereClause.getValues());   // add all values again since we created a uniq collection object

    // Collect results
    mCrudService.executeUpdate(pConnection,
      sqlCommand.toString(),
      values,
      pBo,
      constraints,
      this
    );

    // Child rows are linked through old_id when present and non-empty, otherwise through key.
    Object keyObj = pBo.get("old_id");
    if(keyObj == null || (keyObj instanceof String && ((String)keyObj).length() == 0))
        keyObj = pBo.get("key");

    String key = null;
    if(keyObj != null){
    	key = (keyObj instanceof String) ? (String)keyObj : keyObj.toString();
    }

    // The same tuple is reused to select child rows by fkey.
    constraint.clear();
    constraint.addFilter("fkey", "equals", key);

    // Children are replaced wholesale: every existing row with this fkey is deleted and the rows
    // in the record are inserted again, using default UpdateOptions rather than the caller's.
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String attName = entry.getKey();
      IBusinessObjectHandler helper = entry.getValue();

      helper.delete(pConnection, Arrays.asList(constraint));

      List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBo.get(attName);
      if (null != innerBoList) {
        for (Map<String, Object> innerBo : innerBoList) {
          // Each incoming child row is stamped with the parent key before insert, which changes
          // the caller's maps.
          innerBo.put("fkey", key);
          helper.insert(pConnection, innerBo, new UpdateOptions());
        }
      }
    }
    // Runs once for each handler in the tree, after its children have been rewritten.
    updateReminderRef(pBo); /* update reminder reference to this record */
    return true;
  }

  protected UpdateStatementBuilder generateUpdateStatement(Map<String, Object> pBusinessObject) {
    // The general handler's columns come first, then each field handler in map order; keys are
    // joined with ", " and values appended in the same order so placeholders and parameters match.
    List<Object> sqlValues = new ArrayList<Object>();
    String sqlPrefix = "UPDATE " + mTableName + " ";
    StringBuilder sqlKeys = new StringBuilder("SET ");

    // Fields
    IUpdateFragment updateStatement = mGeneralFieldHandler.generateUpdateFragment(pBusinessObject);
    sqlValues.addAll(updateStatement.getValues());
    sqlKeys.append(updateStatement.getKeys());
    for (IDBTypeHandler helper : mFieldHandlers.values()) {
      if (helper instanceof PasswordHandler) {
        // Don't save passwords if no value specified and config setting is off
        boolean emptyValue = !(mConfig.getSavePassword());
        updateStatement = ((PasswordHandler)helper).generateUpdateFragment(pBusinessObject, null, emptyValue);
      } else if (helper instanceof DateHandler) {
        // Dates need the database type to produce the right SQL form.
        updateStatement = ((DateHandler)helper).generateUpdateFragment(pBusinessObject, mCrudService.getDbType());
      } else {
        updateStatement = helper.generateUpdateFragment(pBusinessObject);
      }
      sqlKeys.append(", ").append(updateStatement.getKeys());
      sqlValues.addAll(updateStatement.getValues());
    }

    return new UpdateStatementBuilder(sqlPrefix, sqlKeys.toString(), sqlValues);
  }

  /**
   * Insert the passed business object to the persistence.
   *
   *
   */
  @Override
  public String insert(Data pConnection, Map<String, Object> pBo, UpdateOptions pUpdateOptions) {
    // Reference handlers take part only when the options ask for references.
    if(!pUpdateOptions.mDoReferences && isReference())
      return null;

    // Without its own insert, the handler passes old_id down as the children's fkey, or "" when
    // old_id is absent.
    String key = getNonNullString(pBo.get("old_id"));

    if (isReference() || pUpdateOptions.mDoNonReference) {
      InsertStatementBuilder sqlStatement = generateInsertStatement(pBo);

      // Collect results
      Object returnKey = mCrudService.executeInsert(pConnection,
                                                    sqlStatement.getSqlStatement(),
                                                    sqlStatement.getValues(),
                                                    pBo,
                                                    this);
      // The key generated by the insert replaces old_id, so children link to the new row.
      key = returnKey.toString();
    }

    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String attName = entry.getKey();
      IBusinessObjectHandler helper = entry.getValue();

      // Pass the config to the helpers, if not already set
      if (((BusinessObjectHandlerBase)helper).getConfig() == null)
      	((BusinessObjectHandlerBase)helper).setConfig(mConfig);

      List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBo.get(attName);
      if (null != innerBoList) {
        for (Map<String, Object> innerBo : innerBoList) {
          // Each child row gets the parent key as fkey before it is inserted, and the caller's
          // options go to the children unchanged.
          innerBo.put("fkey", key);
          helper.insert(pConnection, innerBo, pUpdateOptions);
        }
      }
    }
    updateReminderRef(pBo); /* update reminder reference to this record */
    return key;
  }

  protected InsertStatementBuilder generateInsertStatement(Map<String, Object> pBusinessObject) {
    // For example, general keys A,B with two placeholders plus one field with key C give INSERT
    // INTO T (A,B,C) VALUES(?,?,?), with the values in the same order.
    List<Object> sqlValues = new ArrayList<Object>();

    StringBuilder sqlKeys = new StringBuilder("INSERT INTO ");
    sqlKeys.append(mTableName);
    sqlKeys.append(" (");

    StringBuilder sqlPlaceholders = new StringBuilder(") VALUES(");

    // Fields
    IInsertFragment insertFragment = mGeneralFieldHandler.generateInsertFragment(pBusinessObject);
    sqlKeys.append(insertFragment.getKeys());
    sqlPlaceholders.append(insertFragment.getPlaceHolders());
    sqlValues.addAll(insertFragment.getValues());
    for (IDBTypeHandler helper : mFieldHandlers.values()) {
      if (helper instanceof PasswordHandler) {
        // Don't save passwords if no value specified and config setting is off
        boolean emptyValue = !(mConfig.getSavePassword());
        insertFragment = ((PasswordHandler)helper).generateInsertFragment(pBusinessObject, null, emptyValue);
      } else if (helper instanceof DateHandler) {
        insertFragment = ((DateHandler)helper).generateInsertFragment(pBusinessObject, mCrudService.getDbType());
      } else {
        insertFragment = helper.generateInsertFragment(pBusinessObject);
      }
      sqlKeys.append(",").append(insertFragment.getKeys());
      sqlPlaceholders.append(",").append(insertFragment.getPlaceHolders());
      sqlValues.addAll(insertFragment.getValues());
    }

    String sqlStatement = sqlKeys.toString() + sqlPlaceholders.toString() + ")";
    return new InsertStatementBuilder(sqlStatement, sqlValues);
  }

  private Map<String, Object> selectObjectByKey(Data sqlConnection, String pRecordUID) throws FreedomException {
    // Finds a record by uid and loads its children, as updateFiltered needs for the old version.
    FiltersTuple constraint = new FiltersTuple();
    constraint.addFilter("uid", "equals", pRecordUID);
    return select(sqlConnection, Arrays.asList(constraint));
  }

  /* /
   Group of helper functions which can be used by generated code
   */

  public void getHelpersXml2BusinessObject(Element pElement, Map<String, Object> pBusinessObject) {

    // Every child attribute is first set to an empty list, so the record always has a list even
    // when the XML has no matching element.
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet() ) {
      String attName = entry.getKey();
      IBusinessObjectHandler helper = entry.getValue();

      // in case the XML has no set of other objects, we still need to have movel as List
      pBusinessObject.put(attName, new ArrayList<Object>());

      // for each set of helper in the XML we expect to have the matching collection
      // create the model's list to put the inner bo's in it
      NodeList list = pElement.getChildNodes();

      if (0 == list.getLength())
        continue;

      int index;

      // search for element matching the current helper
      for (index = 0; index < list.getLength(); index++)
        if (attName.equals(list.item(index).getNodeName()))
          break;

      if (index == list.getLength()) // not found
        continue;

      list = list.item(index).getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
        Node innerXmlBo = list.item(i);
        // Text and other non-element nodes between child records are skipped; each element is
        // parsed by the child handler, recursing into deeper tables.
        if (Node.ELEMENT_NODE == innerXmlBo.getNodeType()) {
          List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBusinessObject.get(attName);
          if (null != innerBoList) {
            innerBoList.add(helper.getXml2BusinessObjectParser().getBusinessObject((Element)innerXmlBo));
          }
        }

      }
    }
  }
  // Document's parser visit method - per object
  @Override
  public IXml2BusinessObjectParser getXml2BusinessObjectParser() {
    // A new parser is created per call, holding only this handler.
    return new Xml2BusinessObjectParser(this);
  }


  public void getHelpersBusinessObject2Xml(Document pDocument, Element pElement, Map<String, Object> pBusinessObject) {
    // An element is written for every child, even with no rows, which is what the parser side
    // looks up by name.
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String attName = entry.getKey();
      IBusinessObjectHandler helper = entry.getValue();

      Element element = pDocument.createElement(attName);
      pElement.appendChild(element);

      List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBusinessObject.get(attName);
      if (null != innerBoList) {
        for (Map<String, Object> innerBo : innerBoList) {
          // using the BO2XmlGenerator, we don't care what are the inner objects , its the price we paid
          helper.getBusinessObject2XmlGenerator().generateXml(innerBo, pDocument, element);
        }
      }
    }
  }
  // Document's generator visit method - per object
  @Override
  public IBO2XmlGenerator getBusinessObject2XmlGenerator() {
    // Null columns mean full output: all metadata attributes, all fields and all children.
    return new BusinessObject2XmlGenerator(this, null, null);
  }
  @Override
  public IBO2XmlGenerator getBusinessObject2XmlGenerator(List<String> pColumns, List<String> pMetaColumns) {
    return new BusinessObject2XmlGenerator(this, pColumns, pMetaColumns);
  }
  
  public void getHelpersBusinessObject2Excel(Map<String, Object> pBo, String pPrefixKey, String pPrefix, HSSFRow pRow, IExcelCellGenerator pCellGenerator,
                                             HSSFSheet pSheet, IHttpHelper pHttpHelper, ISelectContext pContext) {
    // With table columns in the context only the listed children are written, in the order listed;
    // without them every child is written in map order.
    List<String>tableColumns = pContext!=null ? pContext.getTableColumns() : null;
    if (tableColumns != null) {
      for (String tableColumn : tableColumns) {
        IBusinessObjectHandler helper = mHelpersMap.get(tableColumn);
        if (helper != null) {
          int rowNum = pRow.getRowNum();
          boolean addedRows = false;
          List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBo.get(tableColumn);
          if (null != innerBoList) {
            
            for (Map<String, Object> innerBo : innerBoList) {
              String innerPrefixKey = pPrefix + tableColumn + '/';
              String innerPrefix = getInnerPrefix(helper, pPrefix);
              // Child rows go below the current row, reusing rows that already exist and creating
              // new ones as needed, so a second child table writes into the rows the first one
              // created.
              rowNum++; // advance to next row before each sub-form row
              HSSFRow row;
              
              // use the new row (except first time, see below) for writing table items inside of sub-form
              if(rowNum <= pSheet.getLastRowNum()){
                row = pSheet.getRow(rowNum);
              }else{
                row = pSheet.createRow(rowNum);
                addedRows = true;
              }

              // Nested form table data will add newly created rows; we want the outer row
              // to be the last one used.
              int lastRowNum = pSheet.getLastRowNum();

              // All table items should be written to the sub-form line (or as
              // needed - sub-sub-form line, etc)
              helper.getBusinessObject2ExcelGenerator().generateExcelForTable(innerBo, innerPrefixKey, innerPrefix,
                                                                    row, pCellGenerator, pSheet, pHttpHelper);
              // use the last row represented on sheet for the next loop
              if(lastRowNum != pSheet.getLastRowNum()){
                rowNum = pSheet.getLastRowNum();
              }
            }
          }
          // If rows were added, group them
          if(addedRows){
            // Only rows this table created are grouped, from the row under the parent to the last
            // sheet row, which in the example above is rows 6 to 9.
            pSheet.groupRow(pRow.getRowNum()+1, pSheet.getLastRowNum());
          }
        }
      }
    } else {
      // Same row placement and grouping as the branch above, applied to every child in map order.
      for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
        String attName = entry.getKey();
        IBusinessObjectHandler helper = entry.getValue();

        int rowNum = pRow.getRowNum();
        boolean addedRows = false;
        
        List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBo.get(attName);
        if (null != innerBoList) {
          
          for (Map<String, Object> innerBo : innerBoList) {
            String innerPrefixKey = pPrefix + attName + '/';
            String innerPrefix = getInnerPrefix(helper, pPrefix);
            rowNum++; // advance to next row before each sub-form row
            HSSFRow row;
            
            // use the new row (except first time, see below) for writing table items inside of sub-form
            if(rowNum <= pSheet.getLastRowNum()){
              row = pSheet.getRow(rowNum);
            }else{
              row = pSheet.createRow(rowNum);
              addedRows = true;
            }

            // Nested form table data will add newly created rows; we want the outer row
            // to be the last one used.
            int lastRowNum = pSheet.getLastRowNum();

            // All table items should be written to the sub-form line (or as
            // needed - sub-sub-form line, etc)
            helper.getBusinessObject2ExcelGenerator().generateExcelForTable(innerBo, innerPrefixKey, innerPrefix,
                                                                  row, pCellGenerator, pSheet, pHttpHelper);
            // use the last row represented on sheet for the next loop
            if(lastRowNum != pSheet.getLastRowNum()){
              rowNum = pSheet.getLastRowNum();
            }
          }
        }
        // If rows were added, group them
        if(addedRows){
          pSheet.groupRow(pRow.getRowNum()+1, pSheet.getLastRowNum());
        }
      }
    }
  }
  // Excel generator visit method - per object
  @Override
  public IBO2ExcelGenerator getBusinessObject2ExcelGenerator() {
    // Each generator is new and has no context; setContext must be called before generateExcel,
    // which writes nothing otherwise.
    return new BusinessObject2ExcelGenerator(this, mConfig);
  }

  // Html generator visit method - per object
  @Override
  public IBO2HtmlGenerator getBusinessObject2HtmlGenerator(IBusinessObjectHandler pBusinessObjectHandler) {
    // The generator lists the fields of the handler passed in, but it is built on this instance,
    // so it walks this instance's mHelpersMap.
    return new BusinessObject2HtmlGenerator(pBusinessObjectHandler);
  }

  // Map generator visit method - per object
  public IBOGenerator getRs2BusinessObjectGenerator(boolean pShallow) {
    // Full-column, non-limited form; pShallow alone decides whether child tables are loaded.
    return new Rs2BusinessObjectGenerator(this, pShallow, false, null, null);
  }
  @Override
  public IBOGenerator getRs2BusinessObjectGenerator(boolean pShallow,
      boolean pLimited, List<String> pColumns, List<String> pMetaColumns) {
    return new Rs2BusinessObjectGenerator(this, pShallow, pLimited, pColumns, pMetaColumns);
  }

  private String getInnerPrefix(IBusinessObjectHandler helper, String pPrefix) {
// get the data label of the bo to present in the work sheet (call it whats ever you want here)
    String dataLabel = helper.getDataLabel();
    String labelToUse;
    // A null or empty data label falls back to the label, or "" when there is none. For example,
    // prefix page1/ and label table 1 give page1/table 1/.
    if (null == dataLabel || dataLabel.equals("")) {
      labelToUse = helper.getLabel() != null ? helper.getLabel() : "";
    } else {
      labelToUse = dataLabel;
    }
    // build up the path to be varies acceding the structure - page1/table 1/sub table 1
    return pPrefix + labelToUse  + '/';
  }

  private IWhereClause generateFreeTextSearchWhereClause(String pSearchString, String pDateFormat) {
    // isANumber is true whenever the text contains a digit anywhere; for example, room 12 counts
    // as a number, which lets numeric fields add their own fragments.
    Pattern pattern = Pattern.compile("(\\d+)|(\\d+.\\d+)");
    Matcher matcher = pattern.matcher(pSearchString);
    boolean isANumber = matcher.find();
    StringBuilder whereClause = new StringBuilder();
    List<Object> values = new ArrayList<Object>();
    for (IDBTypeHandler helper : mFieldHandlers.values()) {
      IWhereClause fragment = helper.generateFreeTextSearchWhereFragment(pSearchString, isANumber, pDateFormat);
      if (sLog.isLoggable(Level.FINE)) {
          sLog.fine(fragment.toString());
      }
      // Non-empty fragments are joined with OR and empty ones are skipped; extra tables from the
      // fragments are not kept, since the result has none.
      if (whereClause.length() > 0 && fragment.getWhere().length() > 0)
        whereClause.append("OR");
      whereClause.append(fragment.getWhere());
      values.addAll(fragment.getValues());
    }
    return new WhereClauseBuilder(whereClause.toString(), "", values);
  }

  /**
   * Callers without a prefix produce unqualified column names, as DELETE and UPDATE need.
   */
  protected IWhereClause generateWhereClause(Collection<FiltersTuple> pConstraints) {
    return generateWhereClause(pConstraints, null);
  }
  private IWhereClause generateWhereClause(Collection<FiltersTuple> pConstraints, String pTablePrefix) {
    return generateWhereClause(pConstraints, pTablePrefix, DEFAULT_CONSTRAINTS_CONNECTOR);
  }
  private IWhereClause generateWhereClause(Collection<FiltersTuple> pConstraints, String pTablePrefix, String pConstrainsConnector) {
    return generateWhereClause(pConstraints, pTablePrefix, pConstrainsConnector, null, new WhereClauseBuilder());
  }

  private IWhereClause generateWhereClause(Collection<FiltersTuple> pConstraints, String pTablePrefix, String pConstrainsConnector,
                                           ISelectContext pContext, IWhereClause pFreeSearchWhereFragment) {
    // With no constraints only the free search fragment is left, wrapped in parentheses.
    if (pConstraints == null)
      return embedWhereFragments(new WhereClauseBuilder(), pFreeSearchWhereFragment, pConstrainsConnector);

    String dbType = mCrudService.getDbType();
    StringBuilder whereClause = new StringBuilder();
    StringBuilder extraTables = new StringBuilder();
    List<Object> values = new ArrayList<Object>();
    boolean first = true;
    if (null != pConstraints) {
      // Within one tuple, filters are joined by the tuple's own operator, and tuples are joined by
      // the connector. For example, tuples {a, b} with OR and {c} joined with AND give ( (a OR
      // b)AND (c)).
      Set<String> extraTablesSeen = new HashSet<String>();
      for (FiltersTuple constraint : pConstraints) {
        String constraintClause = "";
        Collection<ConstraintFilter> filters = constraint.getFilters();
        if (null != filters) {
          for (ConstraintFilter filter : filters) {
            // The parser splits a filter into the attribute name, the column name and an operator
            // object, using the database type.
            Map<String, Object> filterClosureMap = FilterConditionsParser.splitFilterCondition(filter, dbType);
            IDBTypeHandler handler = null;
            // Filters on fields hidden from this view are dropped, so a caller cannot narrow
            // results by values it cannot see.
            if (pContext != null && pContext.isFieldHidden(mGeneralFieldHandler, (String)filterClosureMap.get("attName")))
              continue;

            // The general handler takes precedence when it also holds the attribute, so built-in
            // columns are always filtered by it.
            if (mFieldHandlers.get(filterClosureMap.get("attName")) != null)
              handler = mFieldHandlers.get(filterClosureMap.get("attName"));
            if (((ComplexDBTypeBase)mGeneralFieldHandler).containsField(filterClosureMap.get("attName").toString())) {
              handler = mGeneralFieldHandler;
            }
            if (handler == null) {   //This is a view and this field was not shown in the list
              if (sLog.isLoggable(Level.FINE)) {
                String msg = LocalizedStringFormat.bind(
                    Messages.Groovy_CLFNI0238W_Invalid_Constraint, 
                    (filter.getKey() + "__" + filter.getOperator()), 
                    filter.getValue());
                sLog.fine(msg);
              }
              // A filter on an unknown field is dropped, logged only at fine level; if all filters
              // drop, the clause is empty and matches every row.
              continue;
            }


            if (constraintClause.length() > 0)
              constraintClause += constraint.getOperator();

            // Need to convert the object placed in the filter to an acceptable value for the database
            // such as a Date object
            Object value = filter.getValue();
            // The NULL_OBJECT sentinel stands for an explicit SQL null comparison.
            if (value == FiltersTuple.NULL_OBJECT)
              value = null;
            // Values are converted into the form the database expects; a collection, as used by
            // list operators, is converted element by element.
            if (handler instanceof IObjectClosure) {
              // For arrays, we need to pass each object
              if (value instanceof Collection) {
                ArrayList<Object> newValue = new ArrayList<Object>();
                for (Object o : (Collection)value) {
                  newValue.add(((IObjectClosure)handler).convertFromBusinessObject(o));
                }
                value = newValue;
              } else {
                value = ((IObjectClosure)handler).convertFromBusinessObject(value);
              }
            }

            // Create the where fragment for this one
            IFilterCondition fc = (IFilterCondition)filterClosureMap.get("operator");
            // An operator the parser does not recognize fails fast, with the not_ prefix kept in
            // the message.
            if (fc == null)
              throw new IllegalArgumentException((filter.isNot() ? "not_" : "") + filter.getOperator());
            IWhereClause fragment = handler.generateWhereFragment(filterClosureMap.get("fieldName").toString(),
                                                                  value, fc, null, pTablePrefix);
            // Negated filters wrap the fragment as (NOT...), relying on the fragment's own leading
            // space.
            constraintClause += (filter.isNot() ? "(NOT" + fragment.getWhere() + ")" : fragment.getWhere());
            String joinFragment = fragment.getExtraTables();

            // The same join text appears only once, however many filters require it.
            if (joinFragment.length() > 0 && !extraTablesSeen.contains(joinFragment)) {
              extraTables.append(joinFragment);
              extraTablesSeen.add(joinFragment);
            }
            values.addAll(fragment.getValues());
          }
        }

        if (constraintClause.length() > 0) {
          if (first)
            first = false;
          else 
            whereClause.append(pConstrainsConnector);
          whereClause.append(" (").append(constraintClause).append(")");
        }
      }
    }

    WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder(whereClause.toString(), extraTables.toString(), values);
    return embedWhereFragments(whereClauseBuilder, pFreeSearchWhereFragment, pConstrainsConnector);
  }


  private IWhereClause embedWhereFragments(IWhereClause pFragment1, IWhereClause pFragment2, String pConnector) {
    // Values are added in the same order as the text, fragment one before fragment two, so the
    // parameters match their placeholders.
    WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder();
    whereClauseBuilder.addValues(pFragment1.getValues());
    whereClauseBuilder.addValues(pFragment2.getValues());

    if (pFragment1.getWhere().length() > 0) whereClauseBuilder.setWhere(pFragment1.getWhere());
    if (pFragment1.getExtraTables().length() > 0) whereClauseBuilder.setExtraTables(pFragment1.getExtraTables());
    // The connector goes in only when both parts have text. For example, (x) and (y) with AND give
    // ( (x)AND (y)), while a single part is just wrapped in parentheses.
    if (pFragment2.getWhere().length() > 0) {
      if (pFragment1.getWhere().length() > 0) {
        final String value = whereClauseBuilder.getWhere();
        whereClauseBuilder.setWhere(value + pConnector);
      }
      final String value = whereClauseBuilder.getWhere();
      whereClauseBuilder.setWhere(value + pFragment2.getWhere());
    }
    if (pFragment2.getExtraTables().length() > 0) whereClauseBuilder.setExtraTables(whereClauseBuilder.getExtraTables() + pFragment2.getExtraTables());

    if (whereClauseBuilder.getWhere().length() > 0)
      whereClauseBuilder.setWhere("(" + whereClauseBuilder.getWhere() + ")");
    return whereClauseBuilder;
  }


  /**
   * Returns "" for an empty clause, so callers can append the result without checking.
   */
  protected String getWhereSql(IWhereClause pWhereClause) {
    String where = pWhereClause.getWhere();
    if (where.length() == 0)
      return where;

    return " WHERE " + where;
  }


  @Override
  public String getApplicationUID() {
  	return mApplicationUID;
  }

	@Override
	public String getFormUID() {
		return mUid;
	}

	@Override
	public boolean isRoot() {
		// Only the root form's general handler is a RootFormFieldsHandler; nested tables use other
		// general handlers.
		return mGeneralFieldHandler instanceof RootFormFieldsHandler;
	}	

  @Override
	public Map<String, String> getAttachmentIds(Map<String, Object> pBusinessObject) {
    // Rich text fields report their embedded attachments using the application and form ids; the
    // others report their own. Every handler must return a non-null map, and a later id replaces
    // an earlier one with the same key.
    Map<String, String> info = new HashMap<String, String>();
    
		for (IDBTypeHandler fieldHandler : mFieldHandlers.values()) {
		  Map<String, String> attachments = null;
		  
		  if(fieldHandler instanceof RichTextFieldHandler){
			attachments = ((RichTextFieldHandler)fieldHandler).getInternalAttachmentIds(pBusinessObject, mApplicationUID, getFormName());
		  } else {
		    attachments = fieldHandler.getAttachmentIds(pBusinessObject);
		  }
		      
		  if(attachments.size() > 0){
		    info.putAll(attachments);
		  }
		}
		for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
			String fieldName = entry.getKey();
			IBusinessObjectHandler boHandler = entry.getValue();
      // Nested tables are searched row by row; a child that is itself a root form is skipped.
      if (!boHandler.isRoot()){
          List<Map<String, Object>> innerBoList = (List<Map<String, Object>>)pBusinessObject.get(fieldName);
          if (null != innerBoList) {
            for (Map<String, Object> bo : innerBoList) {
              Map<String, String> attachments = boHandler.getAttachmentIds(bo);
              if (attachments.size() > 0)
                  info.putAll(attachments);
            }
          }
      }
		}
		
		return info;
	}

	@Override
	public void updateAttachmentId(Map<String, Object> pBusinessObject, String pOldId, String pNewId, String pNewUid) {
		for (IDBTypeHandler fieldHandler : mFieldHandlers.values()) {
		  if (fieldHandler instanceof AttachmentHandler) {
		    // Only attachment fields that currently hold pOldId are rewritten to the new id and
		    // uid.
		    Map<String, String> attachmentIds = fieldHandler.getAttachmentIds(pBusinessObject);
        if (attachmentIds.get(pOldId) != null) {
            ((AttachmentHandler)fieldHandler).updateAttachmentId(pBusinessObject, pNewId, pNewUid);
		    }
		  }
		}
		
		for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
			String fieldName = entry.getKey();
			IBusinessObjectHandler boHandler = entry.getValue();
			// The rewrite is repeated through every nested row, skipping children that are root
			// forms.
			if (!boHandler.isRoot()){
  			List<Map<String, Object>> innerFormObjs = (List<Map<String, Object>>)pBusinessObject.get(fieldName);
  			if (null != innerFormObjs) {
  				for (Map<String, Object> bo : innerFormObjs) {
  					boHandler.updateAttachmentId(bo, pOldId, pNewId, pNewUid);
  				}
  			}
			}
		}
	}

  @Override
	public void updateAttachmentFileNames(Map<String, Object> pBusinessObject) {
    // Ids are read for every field, but only an attachment field holding at least one id has its
    // file name refreshed.
    Map<String, String> attachmentIds = null;
    
    for (IDBTypeHandler fieldHandler : mFieldHandlers.values()) {
      if(fieldHandler instanceof RichTextFieldHandler){
      attachmentIds = ((RichTextFieldHandler)fieldHandler).getInternalAttachmentIds(pBusinessObject, mApplicationUID, getFormName());
      } else {
        attachmentIds = fieldHandler.getAttachmentIds(pBusinessObject);
      }
    
      if (attachmentIds.size() > 0 && fieldHandler instanceof AttachmentHandler) {
          ((AttachmentHandler)fieldHandler).updateAttachedFileName(pBusinessObject);
      }
    }

    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String fieldName = entry.getKey();
      IBusinessObjectHandler boHandler = entry.getValue();
      // Nested rows are refreshed the same way, skipping children that are root forms.
      if (!boHandler.isRoot()){
          List<Map<String, Object>> innerFormObjs = (List<Map<String, Object>>)pBusinessObject.get(fieldName);
          if (null != innerFormObjs) {
            for (Map<String, Object> bo : innerFormObjs) {
              boHandler.updateAttachmentFileNames(bo);
            }
          }
      }
    }
  }
  
  protected void updateReminderRef(Map<String, Object> pBusinessObject){
    // Does nothing here; subclasses can override it, and it runs after each handler's insert and
    // update.
    return;
  }

  /* Business Logic for Thrown exceptions
  * 
  * 
  * Throws a runtime error for groovy
  * Context: BO2Sql methods, listeners & validators, Generators
  * Affect: UI, Behavior same as UseUserException
  * 
  * Throws a runtime error
  * Context: BO2Sql methods, listeners & validators, Generators
  * Affect: UI, Behavior same as UseUserException
  * 
  * Throws an SQL duplicate record error
  * Context: BO2Sql methods, listeners & validators, Generators
  * Affect: UI, Behavior same as UseUserException
  * 
  * Illegal access throws a Freedom exception; anything else returns false
  */
private boolean throwApplicationFailure (Exception pException) throws FreedomException
{

  
    // Rethrowing sorts the exception by type. The Groovy case must come before RuntimeException
    // because it is a subtype, and checked exceptions not listed below are ignored, so false comes
    // back and the caller wraps them itself.
    try {throw pException;}
    catch (GroovyRuntimeException e1) {
      List <String> messages = new ArrayList<String>();
      messages.add(e1.getLocalizedMessage());
      throw new FreedomException(null,e1,new ApplicationFailure("ERR_GROOVY_RUNTIME", messages, "ACT_REVIEW_SERVER_SIDE_SCRIPTS", new ArrayList<String>()));
    }
    catch (RuntimeException e2) {
      List <String> messages = new ArrayList<String>();
      messages.add(e2.getLocalizedMessage());
      throw new FreedomException(null,e2,new ApplicationFailure("ERR_FORM_ACCESS_DB", messages, null, new ArrayList<String>()));
    }
    catch (SQLException e3) {
      // SQL state 23505 goes to throwDataUniquenessFailure; every other SQL error becomes
      // ERR_FORM_ACCESS_DB with its message.
      if (!"23505".equals(e3.getSQLState()))
      {
        List <String> messages = new ArrayList<String>();
        messages.add(e3.getLocalizedMessage());
        throw new FreedomException(null,e3,new ApplicationFailure("ERR_FORM_ACCESS_DB", messages, null, new ArrayList<String>()));        
      }
      else throwDataUniquenessFailure(e3);
      
    }
    catch (IllegalAccessException e4) {
      // Permission refusals carry no message text in the failure, only the ERR_FORM_ACCESS code.
      throw new FreedomException(null,e4,new ApplicationFailure("ERR_FORM_ACCESS", new ArrayList<String>(), null, new ArrayList<String>()));
    }
    catch (Exception e) {
    }
    
    // Reached only for checked exceptions outside the listed types; the method never returns true.
    return false;
}

/* Business Logic for Thrown exceptions
 * 
 * Throws a duplicate record error
**/
private void throwDataUniquenessFailure (SQLException e) throws FreedomException
{
  List <String> messages = new ArrayList<String>();
  messages.add(e.getLocalizedMessage());
  // Carries the database message and a review-data action, so the caller can tell a duplicate
  // apart from other database errors.
  throw new FreedomException(null,e,new ApplicationFailure("ERR_DATA_UNIQUENESS_RUNTIME", messages, "ACT_REVIEW_DATA", new ArrayList<String>()));
}  
  
  /**
   * Makes sure every helper attribute of the business object holds a list,
   * so that the form's business object tree structure is maintained.
   */
  public void constructBusinessObjectFromHelpersMap(Map<String, Object> pBusinessObject) {
    for (Map.Entry<String, IBusinessObjectHandler> entry : mHelpersMap.entrySet()) {
      String attName = entry.getKey();
      // Only missing or null entries are replaced by empty lists; existing lists stay, and nested
      // rows are not visited.
      if (null == pBusinessObject.get(attName))
        pBusinessObject.put(attName, new ArrayList<Object>());
    }
  }

  // Get a single integer value from List<String> with a default value if none
  private int parseInteger(List<String> pStrings, int pDefaultValue) {
    if (pStrings == null)
      return pDefaultValue;
    try {
      // Only the first element is read; for example ["25"] gives 25, and ["abc"] gives the
      // default.
      return Integer.parseInt(pStrings.get(0));
    } catch (NumberFormatException ex) {
      return pDefaultValue;
    }
  }
  
 // Get a single boolean value from List<String> with a default value if none
  private boolean parseBoolean(List<String> pStrings, boolean pDefaultValue) {
    if (pStrings == null)
      return pDefaultValue;
    // Only "true", in any case, is true; for example ["yes"] gives false even when the default is
    // true, since the default applies only to an absent list.
    return (Boolean.parseBoolean(pStrings.get(0)));
  }

  private static class BOContentClosure implements IBOContentClosure {
     BusinessObjectHandlerBase mBusinessObjectHandler;
     List<String> mColumns;
     List<String> mMetaColumns;
     
     public BOContentClosure(BusinessObjectHandlerBase pBusinessObjectHandler,
                             List<String> pColumns, List<String> pMetaColumns) {
      mBusinessObjectHandler = pBusinessObjectHandler;
      // Empty lists are turned into null, so every later check only has to test for null.
      mColumns = pColumns != null && !pColumns.isEmpty() ? pColumns : null;
      mMetaColumns = pMetaColumns != null && ! pMetaColumns.isEmpty() ? pMetaColumns : null;
    }

    @Override
    public void topElement(Element pElement, Map<String, Object> pBusinessObject) {
      // Skip top-element attributes during partial selects
      if (mColumns != null && mMetaColumns == null)
        return;
      // Listed metadata columns become attributes read straight from the record; a full output
      // writes the fixed set, with the id attribute taken from key.
      if (mMetaColumns != null) {
        for (String column : mMetaColumns) {
          pElement.setAttribute(column, getNonNullString(pBusinessObject.get(column)));
        }
      } else {
        pElement.setAttribute("flowState", getNonNullString(pBusinessObject.get("flow_state")));
        pElement.setAttribute("uid", getNonNullString(pBusinessObject.get("uid")));
        pElement.setAttribute("application_uid", mBusinessObjectHandler.mApplicationUID);
        pElement.setAttribute("id", getNonNullString(pBusinessObject.get("key")));
        pElement.setAttribute("draft_ownerid",
            getNonNullString(pBusinessObject.get("draft_ownerid")));
        pElement.setAttribute("has_draft",
            getNonNullString(pBusinessObject.get("has_draft")));
      }
    }

    @Override
    public void generateXml(Document pDocument, Element pElement, Map<String, Object> pBusinessObject) {
      // Full output writes children before fields. A column list writes only the listed fields and
      // no children, and metadata-only output writes no body.
      if (mColumns == null && mMetaColumns == null) {
        mBusinessObjectHandler.getHelpersBusinessObject2Xml(pDocument, pElement, pBusinessObject);
        for (IDBTypeHandler helper : mBusinessObjectHandler.mFieldHandlers.values()) {
          helper.getBusinessObject2Xml(pDocument, pElement, pBusinessObject);
        }
      } else if (mColumns != null) {
        for (String column : mColumns) {
          IDBTypeHandler helper = mBusinessObjectHandler.mFieldHandlers.get(column);
          if (helper != null)
            helper.getBusinessObject2Xml(pDocument, pElement, pBusinessObject);
        }
      }
    }
    
  }

  // Since we need an instance of this class, send the object values in the constructor so we don't need to use
  // this. or BusinessObjectHandlerBase.

  private class BusinessObject2HtmlGenerator implements IBO2HtmlGenerator {
    IBusinessObjectHandler mBusinessObjectHandler;

    public BusinessObject2HtmlGenerator(IBusinessObjectHandler pBusinessObjectHandler) {
      mBusinessObjectHandler = pBusinessObjectHandler;
    }


    @Override
    public Map<String, IDBTypeHandler> getFields() {
      // Fields are keyed by attribute name; each child adds an AggregationHandler under its form
      // name plus all its own fields, flattened, so a later name replaces an earlier one.
      Map<String, IDBTypeHandler> fieldMap = new HashMap<String, IDBTypeHandler>();
      for (IDBTypeHandler helper :  mBusinessObjectHandler.getFieldHandlers().values()) {
        fieldMap.put(helper.getAttributeName(), helper);
      }
      Iterator<Map.Entry<String, IBusinessObjectHandler>> iter = mHelpersMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, IBusinessObjectHandler> entry = iter.next();
        IBusinessObjectHandler bohb = entry.getValue();
        String tableName = bohb.getFormName();
        AggregationHandler table = new AggregationHandler(tableName, bohb.getLabel(), "value.table");
        fieldMap.put(tableName , table);
        IBO2HtmlGenerator generator = bohb.getBusinessObject2HtmlGenerator(bohb);
        Map<String, IDBTypeHandler> innerMap = generator.getFields();
        fieldMap.putAll(innerMap);
      }

      return fieldMap;
    }
  }
  private static class BusinessObject2ExcelGenerator implements IBO2ExcelGenerator {
    BusinessObjectHandlerBase mBusinessObjectHandler;
    NitroConfig mConfig;
    ISelectContext mContext;

    public BusinessObject2ExcelGenerator(BusinessObjectHandlerBase pBusinessObjectHandler, NitroConfig pConfig) {
      mBusinessObjectHandler = pBusinessObjectHandler;
      mConfig = pConfig;
    }

    // Set the selection context for generation
    @Override
    public void setContext(ISelectContext pContext) {
      mContext = pContext;
    }

    @Override
    public void generateExcel(Map<String, Object> pBusinessObject, String pPrefixKey,
                              String pPrefix, HSSFRow pRow, IExcelCellGenerator pCellGenerator,
        HSSFSheet pSheet, IHttpHelper pHttpHelper
    ) {
      // Without a context nothing is written.
      if (mContext == null)
        return;
      if (mContext.isIncludeRecordMetadata()) {
        List<String> pMetaColumns = mContext.getMetaColumns();
        // A null metadata column list means every metadata column.
        boolean includeAll = pMetaColumns == null;
        mBusinessObjectHandler.mGeneralFieldHandler.getBusinessObject2Excel(pBusinessObject, pPrefixKey, pPrefix, pRow, pCellGenerator, pHttpHelper, mConfig, pMetaColumns, includeAll);
      }

      List<String> columns = mContext.getColumns();
      // An explicit column list takes precedence; all fields are written only when the context
      // selects all columns.
      if (columns != null) {
        for (String column : columns) {
          IDBTypeHandler helper = mBusinessObjectHandler.mFieldHandlers.get(column);
          if (helper != null) {
            helper.getBusinessObject2Excel(pBusinessObject, pPrefixKey, pPrefix, pRow, pCellGenerator, pHttpHelper);
          }
        }
      } else if (mContext.isSelectAllColumns()) {
        for (IDBTypeHandler helper : mBusinessObjectHandler.mFieldHandlers.values()) {
          helper.getBusinessObject2Excel(pBusinessObject, pPrefixKey, pPrefix, pRow, pCellGenerator, pHttpHelper);
        }
      }

      // Children are written when the context names table columns or selects all columns.
      if (mContext.getTableColumns()!= null || mContext.isSelectAllColumns()){
        mBusinessObjectHandler.getHelpersBusinessObject2Excel(pBusinessObject, pPrefixKey, pPrefix, pRow, pCellGenerator,
                                                              pSheet, pHttpHelper, mContext);
      }
    }

    @Override
    public void generateExcelForTable(Map<String, Object> pBusinessObject, String pPrefixKey,
                                      String pPrefix, HSSFRow pRow, IExcelCellGenerator pCellGenerator, 
                                      HSSFSheet pSheet, IHttpHelper pHttpHelper) {
        // helper.getBusinessObject2Excel has nothing to do with nested table processing.  the general
        // form level bo2excel processes the primary form part.  in this form (table) part there can
        // be other sub-forms data, which is handled below.

        // Extracted general level bo2excel processing for the form (or table) part
      for (IDBTypeHandler helper : mBusinessObjectHandler.mFieldHandlers.values()) {
        // Nested rows get all their fields and no metadata, whatever the context's column list
        // says.
        helper.getBusinessObject2Excel(pBusinessObject, pPrefixKey, pPrefix, pRow, pCellGenerator, pHttpHelper);
      }
      // Deal with nested data
      mBusinessObjectHandler.getHelpersBusinessObject2Excel(pBusinessObject, pPrefixKey, pPrefix, pRow, pCellGenerator,
                                                            pSheet, pHttpHelper, mContext);
    }
  }

  private static class BusinessObject2XmlGenerator implements IBO2XmlGenerator {
     BusinessObjectHandlerBase mBusinessObjectHandler;
     IBOContentClosure mContentClosure;

     public BusinessObject2XmlGenerator(BusinessObjectHandlerBase pBusinessObjectHandler,
                                        List<String> pColumns, List<String> pMetaColumns) {
      mBusinessObjectHandler = pBusinessObjectHandler;
      // The closure carries the column choices into the general handler, which calls back for
      // attributes and content.
      mContentClosure = new BOContentClosure(pBusinessObjectHandler, pColumns, pMetaColumns);
    }

    @Override
    public void generateXml(Map<String, Object> pBusinessObject, Document pDocument, Element pElement) {
      mBusinessObjectHandler.mGeneralFieldHandler.getBusinessObject2Xml(pDocument, pElement, pBusinessObject,
          mBusinessObjectHandler.mFormName, mBusinessObjectHandler.mApplicationUID,
          mContentClosure);
    }
  }

  // Partial select only - metadata fields
  private static class MetaDataFieldsGenerator implements IBOGenerator {
     BusinessObjectHandlerBase mBusinessObjectHandler;

     public MetaDataFieldsGenerator(BusinessObjectHandlerBase pBusinessObjectHandler) {
      mBusinessObjectHandler = pBusinessObjectHandler;
    }

    @Override
    public Map<String, Object> generate(Map<String, Object> pRow) throws FreedomException {
      // Only the general handler's columns are read from the row, matching the select list that
      // getMetaDataFieldsFor builds.
      Map<String, Object> businessObject =  new HashMap<String, Object>();
      // Retrieve only the metadata-only fields
      mBusinessObjectHandler.mGeneralFieldHandler.getRs2BusinessObject(businessObject, pRow);
      return businessObject;
    }

    /**
     * No children are loaded for metadata-only reads.
     */
    @Override
    public void postGenerate(Data pConnection, Collection<Map<String, Object>> pBusinessObjectList)
        throws FreedomException {
    }

  }

  private static class Rs2BusinessObjectGenerator implements IBOGenerator {
     BusinessObjectHandlerBase mBusinessObjectHandler;
     boolean mShallow;
     boolean mLimited;
     List<String> mColumns;
     List<String> mMetaColumns;
     
     public Rs2BusinessObjectGenerator(BusinessObjectHandlerBase pBusinessObjectHandler, boolean pShallow,
                                       boolean pLimited, List<String> pColumns, List<String> pMetaColumns) {
      mBusinessObjectHandler = pBusinessObjectHandler;
      mShallow = pShallow;
      mLimited = pLimited;
      // Empty lists are turned into null, as in BOContentClosure.
      mColumns = pColumns != null && !pColumns.isEmpty() ? pColumns : null;
      mMetaColumns = pMetaColumns != null && ! pMetaColumns.isEmpty() ? pMetaColumns : null;
    }
    
    @Override
    public Map<String, Object> generate(Map<String, Object> pRow) throws FreedomException {
      Map<String, Object> businessObject =  new HashMap<String, Object>();
      // A full read takes the general columns and every field. A partial read takes metadata only
      // when metadata columns are listed, and only the listed fields that exist.
      if (mColumns == null && mMetaColumns == null) {
        mBusinessObjectHandler.mGeneralFieldHandler.getRs2BusinessObject(businessObject, pRow, mLimited);
        for (IDBTypeHandler helper : mBusinessObjectHandler.mFieldHandlers.values()) {
          helper.getRs2BusinessObject(businessObject, pRow);
        }      
      } else {
        if (mMetaColumns != null)
          mBusinessObjectHandler.mGeneralFieldHandler.getRs2BusinessObject(businessObject, pRow, mLimited, mMetaColumns);
        if (mColumns != null) {
          for (String column : mColumns) {
            IDBTypeHandler helper = mBusinessObjectHandler.mFieldHandlers.get(column);
            if (helper != null) {
              helper.getRs2BusinessObject(businessObject, pRow);
            }
          }
        }
      }
      return businessObject;
    }

    @Override
    public void postGenerate(Data pConnection, Collection<Map<String, Object>> pBusinessObjectList) throws FreedomException {
      // Are we done? If nothing to do for post generate operations, return
      if (pBusinessObjectList.isEmpty())
        return;
  
      // All helpers
      if (!mShallow && !mBusinessObjectHandler.mHelpersMap.isEmpty()) {
        FiltersTuple constraint = new FiltersTuple();
        List<FiltersTuple> filters = new ArrayList<FiltersTuple>();
        filters.add(constraint);
        // One constraint and one context are reused; the filter is cleared and rebuilt before each
        // query, so every parent row costs one selectAll per child table.
        BOListSelectContext context = new BOListSelectContext(filters);
        for (Map.Entry<String, IBusinessObjectHandler> entry : mBusinessObjectHandler.mHelpersMap.entrySet()) {
          IBusinessObjectHandler helper = entry.getValue();
          for (Map<String, Object> bo : pBusinessObjectList) {
            Object key = bo.get("key");
            // Rows without a key cannot be linked to child rows and are left without child lists.
            if (key == null)
              continue;
            constraint.clear();
            constraint.addFilter("fkey", "equals", key.toString());
            // Passing null makes selectAll use the child's CRUD service type, and each child query
            // is deep again, so grandchildren load recursively.
            helper.selectAll(pConnection, context, null);
            bo.put(entry.getKey(), context.getBOs());
          }
        }
      }
  
      // Remove user fields
      if (mLimited && mBusinessObjectHandler.mGeneralFieldHandler instanceof RootFormFieldsHandler) {
        RootFormFieldsHandler handler = (RootFormFieldsHandler)mBusinessObjectHandler.mGeneralFieldHandler;
        for (Map<String, Object> bo : pBusinessObjectList) {
          handler.removeTemporaryFields(bo);
        }
      }
    }
    
  }


  @Override
  public IDBTypeHandler getFieldHandler(String field) {
    return mFieldHandlers.get(field);
  }

  @Override
  public IDBTypeHandler getGeneralFieldHandler() {
    return mGeneralFieldHandler;
  }

  @Override
  public Map<String, IDBTypeHandler> getFieldHandlers() {
    // Returns the live map, so changes made by callers affect this handler.
    return mFieldHandlers;
  }
  
  @Override
  public Map<String, IBusinessObjectHandler> getHelpersMap() {
    // Returns the live ordered map, so changes made by callers affect every recursive operation.
    return mHelpersMap;
  }

  private static class Xml2BusinessObjectParser implements IXml2BusinessObjectParser {
     BusinessObjectHandlerBase mBusinessObjectHandler;

     public Xml2BusinessObjectParser(BusinessObjectHandlerBase pBusinessObjectHandler) {
      mBusinessObjectHandler = pBusinessObjectHandler;
    }
    @Override
    public Map<String, Object> getBusinessObject(Element pElement) {
      // The general columns are read first, then child lists, then fields, so a field handler can
      // replace a value set earlier.
      Map<String, Object> bo = new HashMap<String, Object>();
      mBusinessObjectHandler.mGeneralFieldHandler.getXml2BusinessObject(pElement, bo);
      mBusinessObjectHandler.getHelpersXml2BusinessObject(pElement, bo);
      for (IDBTypeHandler helper : mBusinessObjectHandler.mFieldHandlers.values()) {
        helper.getXml2BusinessObject(pElement, bo);
      }
      return bo;
    }
  }

  /**
   * Contains the SQL which must be executed by the update operation. 
   * 
   */
  protected static class UpdateStatementBuilder {
    private String mSqlPrefix;
    private String mSqlKeys;
    private List<Object> mValues;

    public UpdateStatementBuilder(String pSqlPrefix, String pSqlKeys, Collection<? extends Object> pValues) {
      mSqlPrefix = pSqlPrefix;
      mSqlKeys = pSqlKeys;
      // The values are copied so update can append WHERE parameters to its own list.
      mValues = new ArrayList<Object>(pValues);
    }
    public String getSqlPrefix() {
      return mSqlPrefix;
    }
    public String getSqlKeys() {
      return mSqlKeys;
    }
    public List<Object> getValues() {
      return mValues;
    }
  }
  /**
   * Contains the SQL which must be executed by the insert operation. 
   * 
   */
  public static class InsertStatementBuilder {
    private String mSqlStatement;
    private List<Object> mValues;

    public InsertStatementBuilder(String pSqlStatement, Collection<? extends Object> pValues) {
      mSqlStatement = pSqlStatement;
      // The values are copied into a new list independent of the collection passed in.
      mValues = new ArrayList<Object>(pValues);
    }
    public String getSqlStatement() {
      return mSqlStatement;
    }
    public List<Object> getValues() {
      return mValues;
    }
  }


  public Map<String, Set<String>> getStageVisiblity() {
    return mStageVisiblity;
  }

  public void setStageVisiblity(Map<String, Set<String>> stageVisiblity) {
    // The map is kept as given, not copied; null turns off the stage-based hiding.
    mStageVisiblity = stageVisiblity;
  }
  
  @Override
  public boolean isSaveSupportedForStage(String stageId) {
    // A null set means no stage supports saving.
    return mSaveSupportedStageIds != null && mSaveSupportedStageIds.contains(stageId);
  }

  @Override
  public boolean isOneItemPerUser() {
    // Only valid for the root form: any other general handler fails the cast.
    return ((RootFormFieldsHandler)mGeneralFieldHandler).getOneItemPerUser();
  }

  @Override
  public Set<String> getFieldNames(){
    // Returns the live key set of the field map.
    return mFieldHandlers.keySet();
  }

}
