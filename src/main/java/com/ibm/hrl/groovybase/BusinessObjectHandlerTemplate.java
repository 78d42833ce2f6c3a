/*
 * Turns an application model into the metadata a data service needs for one business object type:
 * a storage table name, a database type handler for each field, nested templates for aggregation
 * fields, an optional rule engine and, for root objects, the stages that allow saving and the
 * stages in which each field is hidden. The constructor does all the work in order: it resolves
 * the type and its bound form, loads rules, derives identifiers, then walks the type's fields. It
 * builds one new instance for each aggregation field, passing itself as the container. After
 * construction the object is only read through the interface getters; inner templates leave the
 * save-stage set and the visibility map null.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.runtime.server.RuleEngine;
import com.ibm.form.nitro.service.data.IBusinessObjectHandlerTemplate;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.IRuleEngine;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.AggregationTypeField;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.AttachmentTypeField;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.form.nitro.source.application.BindingType;
import com.ibm.form.nitro.source.application.BooleanTypeField;
import com.ibm.form.nitro.source.application.CurrencyType;
import com.ibm.form.nitro.source.application.CurrencyTypeField;
import com.ibm.form.nitro.source.application.DateType;
import com.ibm.form.nitro.source.application.DateTypeField;
import com.ibm.form.nitro.source.application.FormActionType;
import com.ibm.form.nitro.source.application.FormModelUtils;
import com.ibm.form.nitro.source.application.FormStateType;
import com.ibm.form.nitro.source.application.FormStatesType;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.GridCellType;
import com.ibm.form.nitro.source.application.GridLayoutType;
import com.ibm.form.nitro.source.application.GridRowType;
import com.ibm.form.nitro.source.application.NameTypeField;
import com.ibm.form.nitro.source.application.NumberTypeField;
import com.ibm.form.nitro.source.application.PageType;
import com.ibm.form.nitro.source.application.SectionType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.StringTypeField;
import com.ibm.form.nitro.source.application.SurveyQuestionType;
import com.ibm.form.nitro.source.application.SurveyType;
import com.ibm.form.nitro.source.application.TabFolderType;
import com.ibm.form.nitro.source.application.TabType;
import com.ibm.form.nitro.source.application.TimeType;
import com.ibm.form.nitro.source.application.TimeTypeField;
import com.ibm.form.nitro.source.application.TimestampType;
import com.ibm.form.nitro.source.application.TimestampTypeField;
import com.ibm.form.nitro.source.application.TypeField;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.nitro.source.application.UiModelUtils;
import com.ibm.form.nitro.source.application.WorkflowActionType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.hrl.groovybase.types.AttachmentHandler;
import com.ibm.hrl.groovybase.types.BooleanHandler;
import com.ibm.hrl.groovybase.types.CurrencyHandler;
import com.ibm.hrl.groovybase.types.DBTypeBase;
import com.ibm.hrl.groovybase.types.DateHandler;
import com.ibm.hrl.groovybase.types.EmailHandler;
import com.ibm.hrl.groovybase.types.FormFieldHandler;
import com.ibm.hrl.groovybase.types.InnerFormFieldsHandler;
import com.ibm.hrl.groovybase.types.LargeTextHandler;
import com.ibm.hrl.groovybase.types.NameHandler;
import com.ibm.hrl.groovybase.types.NumberHandler;
import com.ibm.hrl.groovybase.types.PasswordHandler;
import com.ibm.hrl.groovybase.types.PhoneNumberHandler;
import com.ibm.hrl.groovybase.types.RichTextFieldHandler;
import com.ibm.hrl.groovybase.types.RootFormFieldsHandler;
import com.ibm.hrl.groovybase.types.SelectManyHandler;
import com.ibm.hrl.groovybase.types.SelectOneHandler;
import com.ibm.hrl.groovybase.types.TextFieldHandler;
import com.ibm.hrl.groovybase.types.TimeHandler;
import com.ibm.hrl.groovybase.types.TimestampHandler;
import com.ibm.hrl.groovybase.types.WebLinkHandler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Root templates are built from a service; inner templates are built from an aggregation field
 * plus the template that contains it, and share the same field-processing path.
 */
public class BusinessObjectHandlerTemplate
  implements IBusinessObjectHandlerTemplate {

  /** Format Constants. */
  public static final String FORMAT_EMAIL_ADDRESS = "emailAddress";
  /**
   * Compared with the string field's format in processStringFieldWithoutOptions to pick a
   * specialised handler; a format matching none of the checked constants falls through to the
   * plain or large text handler.
   */
  public static final String FORMAT_PHONENUMBER = "phoneNumber";
  public static final String FORMAT_WEBLINK = "webLink";
  public static final String FORMAT_TEXTAREA = "textArea";
  public static final String FORMAT_PASSWORD = "password";
  public static final String FORMAT_RICHTEXTAREA = "richTextArea";

  /** Multiple select constants. */
  public static final String OPTION_MULTIPLE = "multiple";
  /**
   * Only OPTION_MULTIPLE is ever compared; any other options kind, including this one, is treated
   * as a single selection.
   */
  public static final String OPTION_ONLYONE = "onlyOne";

  /** Master DB schema name. */
  private static final String SCHEMANAME = "APP_DATA";

  /** Rule engine. */
  private IRuleEngine mRuleEngine;

  /** App UID. */
  private String mApplicationUID;

  /** BO UID. */
  private String mUid;

  /** Table name. */
  private String mTableName;

  /** Form name. */
  private String mFormName;

  /** Label. */
  private String mLabel;

  /** Data label. */
  private String mDataLabel;

  /** Custom attribute. */
  private String mCustomAttr;

  /** Root form handler. */
  private FormFieldHandler mHandler;

  /** Stages in which save action is supported. */
  private Set<String> mSaveSupportedStages;

  /** Inner BO handlers. */
  private Map<String, IBusinessObjectHandlerTemplate> mInnerHandlers;

  /** Field handlers. */
  private Map<String, IDBTypeHandler> mFieldHandlers;

  /** Stage visibility map. */
  private Map<String, Set<String>> mStageVisiblity;

  /** Top level form name. */
  private String mTopLevelFormName;

  /**
   * Fields are assigned in a fixed order because later steps read earlier results: processFields
   * runs last since the attachment handlers read mApplicationUID and mTopLevelFormName, and the
   * inner templates it creates read this instance's mUid.
   */
  public BusinessObjectHandlerTemplate(
    final ApplicationSource pAppSrc,
    final ServiceType pService,
    final AggregationTypeField pField,
    final BusinessObjectHandlerTemplate pContainer,
    final String pTopLevelFormName
  ) {

    //Must have a service or a container field
    if (
      pService == null && (pField == null || pContainer == null)
    ) {
      // Thrown when there is neither a service for a root object nor both a field and a container
      // for an inner one.
      throw new ServicesPlatformException();
    }

    // ListOrderedMap keeps insertion order, so inner templates and field handlers are later
    // iterated in the order the type declares its fields.
    mInnerHandlers =
      ListOrderedMap.decorate(new HashMap<String, IBusinessObjectHandlerTemplate>());
    mFieldHandlers =
      ListOrderedMap.decorate(new HashMap<String, IDBTypeHandler>());

    // Both lookups throw if no type or form matches, so a template is never built without a
    // resolved type and form.
    final TypeType type = findType(pAppSrc, pService, pField);
    final FormType form = findForm(pAppSrc, type);

    // Built before the identifiers are set; the engine may be left null when no rules file exists
    // for the type.
    buildRuleEngine(pAppSrc, type, pTopLevelFormName);

    mApplicationUID = pAppSrc.getUid();
    mFormName = type.getName();
    mTopLevelFormName = pTopLevelFormName;

    if (pService != null) {
        
      // Root templates use the service UID directly; inner templates extend it.
      mUid = pService.getUid();

      // The table name comes from the type UID: dashes are removed, the rest is parsed as a
      // hexadecimal number, printed in base 32 and upper-cased, then quoted after the schema. For
      // example, a UID ending in "...-00000000001f" with all other digits zero gives 31, printed
      // as "v", so the name is APP_DATA."V". Leading zeros disappear in the conversion.
      mTableName =
        SCHEMANAME + ".\"" +
        new BigInteger(type.getUid().replaceAll("-", ""), 16).toString(
          32).toUpperCase() + "\"";

      mHandler = buildRootHandler(form, pService, type);
      mSaveSupportedStages = buildSaveSupportedSet(form);
      mStageVisiblity = buildStageVisibility(form);
    } else {

      // The inner UID chains the container's UID with this type's UID, so two levels of nesting
      // give something like "S::T1::T2".
      mUid = pContainer.mUid + "::" + type.getUid();

      // Uses the same derivation as the root case, so every nested type gets its own table named
      // after its own type UID.
      mTableName =
        SCHEMANAME + ".\"" +
        new BigInteger(type.getUid().replaceAll("-", ""), 16).toString(
          32).toUpperCase() + "\"";

      // Inner objects get a handler without a key column, stage names, save stages or stage
      // visibility.
      mHandler = new InnerFormFieldsHandler();
    }
    processFields(pAppSrc, type, form);
  }

  private FormFieldHandler buildRootHandler(
    final FormType pForm,
    final ServiceType pService,
    final TypeType pType
  ) {
    // The key column comes from the service, falling back to "ID" when none is set.
    RootFormFieldsHandler handler = new RootFormFieldsHandler(getKey(pService));
    // Boolean.parseBoolean yields true only for "true" in any case; null or any other text yields
    // false.
    handler.setOneItemPerUser(Boolean.parseBoolean(pType.getOneItemPerUser()));

    FormType.States states = pForm.getStates();
    if (states != null) {
      // Maps each stage id to its display name; if two states share an id, the later one wins.
      final HashMap<String, String> idMap = new HashMap<String, String>();

      for (final FormStateType state : states.getState()) {
        idMap.put(state.getId(), state.getName());
      }
      // Left unset when the form defines no states.
      handler.setStageIDToNameMap(idMap);
    }
    return handler;
  }

  /**
   * Returns the ids of the states that offer at least one SAVE action, or an empty set when the
   * form has no states.
   */
  private Set<String> buildSaveSupportedSet(final FormType pForm) {
    final Set<String> result = new HashSet<String>();
    final FormType.States states = pForm.getStates();

    if (states != null) {
      for (final FormStateType state : states.getState()) {
        if (state.getActions() == null) {
          continue;
        }

        for (final FormActionType action : state.getActions().getAction()) {
          if (action.getAction() == WorkflowActionType.SAVE) {
            result.add(state.getId());
            // One SAVE action is enough to admit the state, so the rest of its actions are
            // skipped.
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Produces a map from UI element name to the stage ids in which that element is hidden. Elements
   * shown in every stage are left out. Hidden states of a page are inherited by everything on it.
   */
  private Map<String, Set<String>> buildStageVisibility(final FormType pForm) {
    final Map<String, Set<String>> result = new HashMap<>();

    Map<String,String> statesUidToIdMap = FormModelUtils.getStatesUidToIdMap(pForm);
    final FormType.Pages pages = pForm.getPages();

    if (pages != null) {
      for (final PageType page : pages.getPage()) {
        Set<String> pageHiddenStates = new HashSet<>();
        if (page.getStates() != null) {
          for (FormStatesType.State s : page.getStates().getState()) {
            if (!s.isShown()) {
              // State UIDs are translated to stage ids because the result is keyed by id; a UID
              // missing from the map adds a null entry.
              pageHiddenStates.add(statesUidToIdMap.get(s.getUid()));
            }
          }
        }
        // Each page starts its own walk, seeded with that page's hidden stages.
        buildStageVisibilityWorker(page.getGridLayout(), result,statesUidToIdMap,pageHiddenStates);
      }
    }
    
    return result;
  }
  
  /**
   * Returns null rather than an empty set when the element is shown in every state; callers test
   * for null to decide whether to record it. The set is created lazily and is new on each call, so
   * callers may add to it.
   */
  private Set<String> addStagesForField(final BaseUIType field, final Map<String,String> pStateUidToIdMap){
    Set<String> fieldStates = null;
    for (final FormStatesType.State state: UiModelUtils.getStates(field)){
      if (!state.isShown()){
        if (fieldStates==null){
          fieldStates = new HashSet<>();
        }
        fieldStates.add(pStateUidToIdMap.get(state.getUid()));
      }
    }
    return fieldStates;
  }

  /**
   * This method builds the stage visibility map. For each field that is not visible in
   * one or more of the stages, added the field name with the corresponding stage ids
   * to the map.
   */
  private void buildStageVisibilityWorker(
    final GridLayoutType pGridLayout,
    final Map<String, Set<String>> pResult,
    final Map<String,String> pStateUidToIdMap, 
    final Set<String> pParentHiddenStates
  ) {
    // Recursion ends at a missing layout or a layout without rows. Tabs, sections and survey
    // questions pass the accumulated hidden stages down, so a field ends up hidden wherever it or
    // any enclosing container is hidden.
    if (pGridLayout == null || pGridLayout.getRows() == null){
      return;
    }
    for (final GridRowType row : pGridLayout.getRows().getRow()) {

      for (final GridCellType cell : row.getCell()) {

        for (final BaseUIType field : cell.getAttachmentOrButtonOrCheckbox()) {
          
          // Merges the element's own hidden stages with those inherited from its containers. For
          // example, a page hidden in s1 holding a section hidden in s2 gives the section {s1,
          // s2}; a field inside that section, with no states of its own, also gets {s1, s2}.
          Set<String> fieldStates = addStagesForField(field, pStateUidToIdMap);
          if (pParentHiddenStates.size()>0){
            if (fieldStates==null){
              fieldStates = new HashSet<>();
            }
            fieldStates.addAll(pParentHiddenStates);
          }
          if (fieldStates!=null){
            // Keyed by element name, so a later element with the same name replaces an earlier
            // entry.
            pResult.put(field.getName(),fieldStates);
          }

          if (field instanceof TabFolderType) {
            final TabFolderType.Tabs tabs =
              ( (TabFolderType) field ).getTabs();

              if (tabs != null) {
                for (final TabType tab : tabs.getTab()) {
                  // Each tab gets a fresh copy, so stages added while walking one tab never leak
                  // into its siblings.
                  final Set<String> tabHiddenStates = new HashSet<>(pParentHiddenStates);
                  if (fieldStates!=null){
                    tabHiddenStates.addAll(fieldStates);
                  }
                  buildStageVisibilityWorker( tab.getGridLayout(), pResult,pStateUidToIdMap,tabHiddenStates);
                }
              }
          } 
          else if (field instanceof SectionType) {
            // Copied for the same reason as for tabs; the section's own hidden stages already
            // include the inherited ones.
            final Set<String> sectionHiddenStates = new HashSet<>(pParentHiddenStates);
            if (fieldStates!=null){
              sectionHiddenStates.addAll(fieldStates);
            }
            final GridLayoutType gridLayout = ( (SectionType) field ).getGridLayout();
            buildStageVisibilityWorker(gridLayout,pResult,pStateUidToIdMap,sectionHiddenStates);
          }
          else if (field instanceof SurveyType){
            // Questions are not laid out in a grid, so they are handled here. Each question
            // combines its own hidden stages with the survey's.
            for(final SurveyQuestionType queston: ((SurveyType)field).getFields().getQuestion()){
              final Set<String> questionStates = addStagesForField(queston,pStateUidToIdMap);              
              if (questionStates!=null && fieldStates!=null){
                questionStates.addAll(fieldStates);
              }
              if (questionStates!=null){
                pResult.put(queston.getName(),questionStates);
              }
              else{
                if (fieldStates!=null){
                 // A question with no hidden stages of its own is given the survey's set instance
                 // itself, not a copy.
                 pResult.put(queston.getName(),fieldStates);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Gets the key.
   * 
   * @param pService
   *            the service
   * 
   * @return the key
   */
  private String getKey(final ServiceType pService) {
    // A null or empty service key falls back to the column name "ID".
    String key = pService.getKey();

    if (key == null || key.length() == 0) {
      key = "ID";
    }
    return key;
  }

  /**
   * Find the type corresponding to the given service or container field.
   * 
   * @param pAppSrc
   *            The application
   * @param pService
   *            The service
   * @param pField
   *            The container field
   * 
   * @return The type corresponding to the given service or container field
   */
  private TypeType findType(
    final ApplicationSource pAppSrc,
    final ServiceType pService,
    final AggregationTypeField pField
  ) {
    // A service is resolved through its binding to get the type name; a container field names its
    // bound type directly.
    String typeName = null;

    if (pService != null) {
      BindingType bindingType =
        ApplicationModelUtils.findBindingTypeByName(
                                pAppSrc,
                                null,
                                null,
                                pService.getName(),
                                true);
      typeName = bindingType.getType();
    } else {
      typeName = pField.getBoundType();
    }

    //Loop over types and get the type of this service
    for (final TypeType type : pAppSrc.getTypes().getType()) {

      if (type.getName().equals(typeName)) {
        return type;
      }
    }
    throw new ServicesPlatformException();
  }

  /**
   * Find the form corresponding to the given type.
   * 
   * @param pAppSrc
   *            The application
   * @param pType
   *            The type
   * 
   * @return The form corresponding to the given type
   */
  private FormType findForm(
    final ApplicationSource pAppSrc,
    final TypeType pType
  ) {
    //Get the binding of this type to the form
    BindingType bindingType =
      ApplicationModelUtils.findBindingTypeByName(
        pAppSrc,
        pType.getName(),
        null,
        null,
        true);

    // The type's binding names the UI element, which is the form looked up here; the lookup is
    // called with its final flag set to true, as in findType.
    return ApplicationModelUtils.findFormTypeByName(
      pAppSrc,
      bindingType.getUiElement(),
      true);
  }

  /**
   * Calculate the size of the database field given the options.
   * 
   * @param pOptions
   *            The options
   * 
   * @return The size of the database field
   */
  private int calculateDbSize(final StringTypeField.Options pOptions) {
    // Estimates the column size from option lengths, allowing four units per character. Multiple
    // select sums all values plus five per separator: options "red" and "blue" give 12 + 16 + 5 =
    // 33. Single select takes the longest: the same options give 16. Only reached when at least
    // one option exists, so the separator term is never negative.
    int result = 0;

    if (OPTION_MULTIPLE.equals(pOptions.getKind())) {
      //Allow space for both the values and commas
      for (final StringTypeField.Options.Option option : pOptions.getOption()) {
        result += option.getOptionValue().length() * 4;
      }
      result += ( pOptions.getOption().size() - 1 ) * 5;
    } else {
      //Take the size of the largest possible value
      for (final StringTypeField.Options.Option option : pOptions.getOption()) {
        final int length = option.getOptionValue().length() * 4;

        if (length > result) {
          result = length;
        }
      }
    }
    return result;
  }

  /**
   * Build the options map.
   * 
   * @param pOptions
   *            The options
   * 
   * @return The options map
   */
  private Map<String, String> buildOptionsMap(
    final StringTypeField.Options pOptions
  ) {
    // Insertion order follows the option list; each option's getValue is the key and its
    // getOptionValue is the value. Duplicate keys keep their first position but take the last
    // value.
    final LinkedHashMap<String, String> result =
      new LinkedHashMap<String, String>();
    
    for (final StringTypeField.Options.Option option : pOptions.getOption()) {
      result.put(option.getValue(),option.getOptionValue());
    }
    return result;
  }

  /**
   * Build the rule engine. The engine is left null if the rules file could not be read.
   * 
   * @param pAppSrc
   *            The application
   * @param pType
   *            The type
   * @param pTopLevelFormName
   *            The top level form name
   */
  private void buildRuleEngine(
    final ApplicationSource pAppSrc,
    final TypeType pType,
    final String pTopLevelFormName
  ) {
    // The rules file path is built from the organisation id with dashes turned into underscores,
    // the application name and the type name. For example, org "a-b", application "App" and type
    // "Order" give "/applications/pa_b/App/Order_rule.json".
    mRuleEngine = new RuleEngine();

    final StringBuffer path = new StringBuffer();
    path.append("/applications/p")
            .append(pAppSrc.getOrgId().replace('-', '_'))
            .append("/");
    path.append(pAppSrc.getName()).append("/").append(pType.getName()).append("_rule.json");
   
    
    final IStorageFile rulesFile =
      StorageFileFactory.getInstance().createStorageFile(
        StorageFileFactory.getInstance().getRoot(),
        path.toString());
    
    try {
      final InputStream fis =
        StorageFileFactory.getInstance().createStorageFileInputStream(
          rulesFile);
      // The file is read as UTF-8.
      mRuleEngine.load(new InputStreamReader(fis, "UTF-8"));
      // The top-level form name is set only after a successful load.
      mRuleEngine.setProcessingOption("top_level_form_name", pTopLevelFormName);
    } catch (final FileNotFoundException ex) {
      // A missing rules file is not an error: the engine becomes null and getRuleEngine returns
      // null for this type.
      mRuleEngine = null;
    } catch (final UnsupportedEncodingException ex) {
      mRuleEngine = null;
    }
  }

  /**
   * Process the fields of the type.
   * 
   * @param pAppSrc
   *            The application
   * @param pType
   *            The type
   * @param pForm
   *            The form
   */
  private void processFields(
    final ApplicationSource pAppSrc,
    final TypeType pType,
    final FormType pForm
  ) {
    //Loop over fields and build the handlers
    TypeField fields = pType.getFields();

    // A type without fields leaves both handler maps empty.
    if (fields == null) {
      return;
    }
    
    // typeToForm maps each type field name to the form element it is bound to; formUIElements then
    // resolves that name to the element, which feeds display details such as currency code or date
    // style into the handler.
    final BindingType bindingType =
      ApplicationModelUtils.findBindingTypeByName(
          pAppSrc,
          pType.getName(),
          null,
          null, true);
    final Map<String, String> typeToForm =
      ApplicationModelUtils.getTypeBindings(bindingType);
    final Map<String, BaseUIType> formUIElements =
      ApplicationModelUtils.getFormUIElements(
        pForm);

    for (final BaseType f : fields.getStringAndAggregationAndBoolean()) {

      if (f instanceof AggregationTypeField) {
        final AggregationTypeField field = (AggregationTypeField) f;
        // Recursing with this as container gives the inner template a UID built from mUid; deep
        // nesting recurses once per level.
        final BusinessObjectHandlerTemplate innerHandler =
          new BusinessObjectHandlerTemplate(pAppSrc, null, field, this, mTopLevelFormName);
        // The constructor takes no label, data label or custom attribute, so the container sets
        // them directly on the new template.
        innerHandler.mLabel = field.getLabel();
        innerHandler.mDataLabel = field.getDataLabel();
        innerHandler.mCustomAttr = field.getCustomAttribute();
        mInnerHandlers.put(field.getName(), innerHandler);
      } else {
        // Null when the field has no bound form element; the handlers only read it through
        // instanceof checks, which are false for null.
        final BaseUIType boundFormField =
          formUIElements.get(typeToForm.get(f.getName()));
        final DBTypeBase handler;

        if (f instanceof StringTypeField) {
          handler =
            processStringField((StringTypeField) f, boundFormField, pForm);
        } else if (f instanceof NumberTypeField) {
          handler = processNumberField((NumberTypeField) f);
        } else if (f instanceof CurrencyTypeField) {
          handler =
            processCurrencyField((CurrencyTypeField) f, boundFormField);
        } else if (f instanceof BooleanTypeField) {
          handler = processBooleanField((BooleanTypeField) f);
        } else if (f instanceof NameTypeField) {
          handler = processPersonField((NameTypeField) f);
        } else if (f instanceof AttachmentTypeField) {
          handler = processAttachmentField((AttachmentTypeField) f);
        } else if (f instanceof TimeTypeField) {
          handler = processTimeField((TimeTypeField) f, boundFormField);
        } else if (f instanceof DateTypeField) {
          handler = processDateField((DateTypeField) f, boundFormField);
        } else if (f instanceof TimestampTypeField) {
          handler = processTimestampField((TimestampTypeField) f, boundFormField);
        } else {
          // Field kinds without a branch here get no handler and are left out of mFieldHandlers.
          continue;
        }
        handler.setIsUnique(f.isUnique());
        handler.setUid(f.getUid());
        handler.setDataLabel(f.getDataLabel());
        handler.setCustomAttr(f.getCustomAttribute());
        // Rich text handlers keep the "richTextArea" UI type they were given, instead of taking
        // the bound element's type.
        if (!(handler instanceof RichTextFieldHandler)){
          handler.setUiType(UiModelUtils.getType(boundFormField));
        }
        // Handlers are keyed by the type field name, not the form element name.
        mFieldHandlers.put(f.getName(), handler);
      }
    }
  }

  /**
   * Process string field.
   * 
   * @param pField
   *            The string field
   * 
   * @return The handler for the field
   */
  private DBTypeBase processStringField(
    final StringTypeField pField,
    final BaseUIType pFormField,
    final FormType pForm
  ) {

    // Options listed directly on the field lead to a select handler; otherwise the format and
    // length decide.
    if (optionsWereGiven(pField)) {
      return processStringFieldWithOptions(pField, pFormField,pForm);
    }

    return processStringFieldWithoutOptions(pField);

  }

  /**
   * Process string field with options.
   * 
   * @param pField
   * 
   * @return handler for string field with options
   */
  private DBTypeBase processStringFieldWithOptions(
    final StringTypeField pField,
    final BaseUIType pFormField,
    final FormType pForm
  ) {
    // The options map and the column size are both derived from the same option list.
    final StringTypeField.Options options = pField.getOptions();
    final Map<String, String> optionsMap = buildOptionsMap(options);
    final int dbSize = calculateDbSize(options);
    final boolean isMultiple = OPTION_MULTIPLE.equals(options.getKind());

    SurveyType survey = null;
    // When the bound element is a survey question, the enclosing survey's name, label and custom
    // attribute are recorded on the handler.
    if (pFormField instanceof SurveyQuestionType){
      survey = FormModelUtils.getSurveyFromQuestion(pForm, (SurveyQuestionType)pFormField);
    }

    if (isMultiple) {
      final SelectManyHandler handler =
        new SelectManyHandler(pField.getName(), pField.isRequired());
      handler.setLabel(pField.getLabel());
      handler.setSelectOptions(optionsMap);
      handler.setNumberOfChars(dbSize);
      if (survey!=null){
        handler.setSurvey(survey.getName(), survey.getLabel(), survey.getCustomAttribute());
      }
     
      final BigInteger min = options.getSelectNumMin();
      final BigInteger max = options.getSelectNumMax();

      // A missing bound becomes 0.
      final int minValue = ( min != null ) ? min.intValue() : 0;
      final int maxValue = ( max != null ) ? max.intValue() : 0;

      // The maximum is passed first. For example, selectNumMin 1 with no maximum gives
      // setSelectRange(0, 1).
      handler.setSelectRange(maxValue, minValue);
      return handler;
    }

    final SelectOneHandler handler =
      new SelectOneHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setSelectOptions(optionsMap);
    handler.setNumberOfChars(dbSize);
    if (survey!=null){
      handler.setSurvey(survey.getName(), survey.getLabel(), survey.getCustomAttribute());
    }
    final Boolean bool = options.isValidateAgainstList();
    // A missing flag means the value is not validated against the list.
    handler.setValidateAgainstList((bool == null) ? false : bool.booleanValue());
    return handler;
  }

  private DBTypeBase processStringFieldWithoutOptions(
    final StringTypeField pField
  ) {
    // Formats are checked before length, so a phone, email, link, password or rich text field
    // ignores its length and any service data size.
    final String format = pField.getFormat();
    if (FORMAT_PHONENUMBER.equals(format)) {
      final PhoneNumberHandler handler =
        new PhoneNumberHandler(pField.getName(), pField.isRequired());
      handler.setLabel(pField.getLabel());
      return handler;
    } else if (FORMAT_EMAIL_ADDRESS.equals(format)) {
      final EmailHandler handler =
        new EmailHandler(pField.getName(), pField.isRequired());
      handler.setLabel(pField.getLabel());
      return handler;
    } else if (FORMAT_WEBLINK.equals(format)) {
        final WebLinkHandler handler =
          new WebLinkHandler(pField.getName(), pField.isRequired());
        handler.setLabel(pField.getLabel());
      return handler;
    } else if (FORMAT_PASSWORD.equals(format)) {
      final PasswordHandler handler =
        new PasswordHandler(pField.getName(), pField.isRequired());
      handler.setLabel(pField.getLabel());
      // Passwords always get a fixed size of 50.
      handler.setNumberOfChars(50);
      return handler;
    } else if (FORMAT_RICHTEXTAREA.equals(format)) {
        final Long fieldLength = pField.getLength();
        // Rich text defaults to 100000 characters and takes any given length as is; unlike the
        // plain path below, there is no check that it is positive.
        int numOfChars = 100000;
        if (fieldLength!=null){
          numOfChars = fieldLength.intValue();
        }
        final RichTextFieldHandler handler =
          new RichTextFieldHandler(pField.getName(), pField.isRequired());
        handler.setLabel(pField.getLabel());
        handler.setUiType(FORMAT_RICHTEXTAREA);
        handler.setNumberOfChars(numOfChars);
        return handler;
    }

    int numOfChars = 50;
    final Long fieldLength = pField.getLength();

    // A plain string defaults to 50 characters; only a positive length replaces that.
    if (fieldLength != null && fieldLength > 0) {
      numOfChars = fieldLength.intValue();
    }

    final StringTypeField.Options options = pField.getOptions();

    // When the values come from a service, a positive data size from that service overrides the
    // field length. For example, length 100 with a service data size of 300 gives 300.
    if (( options != null ) &&
        ( options.getServiceId() != null ) &&
        ( options.getServiceId().length() > 0 )) {
      // no other options were given, this must be from a service

      Long dataSize = null;

      if (options.getDataSize() != null) {
        dataSize = options.getDataSize().longValue();
      }

      if ((dataSize) != null && dataSize > 0) {
        numOfChars = dataSize.intValue();
      }
    }

    // 256 characters is the limit for a plain text handler, which also carries the format pattern.
    // For example, 256 gives a TextFieldHandler and 257 gives a LargeTextHandler without a
    // pattern.
    if (numOfChars <= 256) {

      final TextFieldHandler handler =
        new TextFieldHandler(pField.getName(), pField.isRequired());
      handler.setLabel(pField.getLabel());
      handler.setNumberOfChars(numOfChars);
      handler.setFormatPattern(pField.getFormatPatterns());
      handler.setIsFormatRegex(pField.isFormatRegEx());
      return handler;
    }

    final LargeTextHandler handler =
      new LargeTextHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setNumberOfChars(numOfChars);
    return handler;
  }

  /**
   * Determines whether options were given directly rather than by a service.
   * 
   * @param pField
   * @return true if options were given and no service supplies them
   */
  private boolean optionsWereGiven(
    final StringTypeField pField
  ) {
    final StringTypeField.Options options = pField.getOptions();
    // A null or empty option list counts as no options.
    if ((options == null) || (options.getOption().size() == 0)){
      return false;
    }

    final String serviceId = options.getServiceId();
    // Options tied to a non-empty service id count as not given even when values are listed, so
    // the field goes through the non-options path.
    if ((serviceId != null) && (serviceId.length() > 0)){
      // no other options were given, this must be from a service
      return false;
    }  

    return true;
  }

  /**
   * Process number field.
   * 
   * @param pField
   * 
   * @return The number handler
   */
  private DBTypeBase processNumberField(final NumberTypeField pField) {
    // Missing bounds default to minus and plus 2^53, the range in which a double holds every
    // integer exactly; the unbounded flags are passed alongside so the handler can tell a default
    // from a real bound.
    final BigDecimal min = pField.getMin();
    final BigDecimal max = pField.getMax();
    final Byte decimals = pField.getDecimalPlaces();

    final boolean minUnbounded = min == null;
    final boolean maxUnbounded = max == null;
    final double minValue =
      ( min != null ) ? min.doubleValue() : ( Math.pow(2, 53) * -1 );
    final double maxValue =
      ( max != null ) ? max.doubleValue() : Math.pow(2, 53);
    // Two decimal places when none are given.
    final int decimalPlaces =
      ( decimals != null ) ? decimals.intValue() : 2;

    final NumberHandler handler =
      new NumberHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setType(pField.isInteger() ? "integer" : "decimal");
    handler.setMaxMinValues(maxUnbounded, maxValue, minUnbounded, minValue);
    handler.setDecimalPlaces(decimalPlaces);
    return handler;
  }

  /**
   * Process currency field.
   * 
   * @param pField
   * 
   * @return The number handler
   */
  private DBTypeBase processCurrencyField(
    final CurrencyTypeField pField,
    final BaseUIType pFormField
  ) {
    // Uses the same default bounds as number fields but sets no decimal places.
    final BigDecimal min = pField.getMin();
    final BigDecimal max = pField.getMax();

    final boolean minUnbounded = min == null;
    final boolean maxUnbounded = max == null;
    final double minValue =
      ( min != null ) ? min.doubleValue() : ( Math.pow(2, 53) * -1 );
    final double maxValue =
      ( max != null ) ? max.doubleValue() : Math.pow(2, 53);

    final CurrencyHandler handler =
      new CurrencyHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setMaxMinValues(maxUnbounded, maxValue, minUnbounded, minValue);

    // The currency code comes only from a bound CurrencyType element; otherwise it is left unset.
    if (pFormField instanceof CurrencyType){
      handler.setCurrencyCode( ((CurrencyType) pFormField).getCurrencyCode());
    }
    return handler;
  }

  /**
   * Process boolean field.
   * 
   * @param pField
   * 
   * @return The boolean handler
   */
  private DBTypeBase processBooleanField(final BooleanTypeField pField) {
    // No required flag is passed for boolean fields.
    final BooleanHandler handler =
      new BooleanHandler(pField.getName());
    handler.setLabel(pField.getLabel());
    return handler;
  }

  /**
   * Process attachment field.
   * 
   * @param pField
   * 
   * @return handler for the attachment field
   */
  private DBTypeBase processAttachmentField(final AttachmentTypeField pField) {
    // Needs the application UID and top-level form name, both of which the constructor sets before
    // processFields runs.
    final AttachmentHandler handler =
      new AttachmentHandler(pField.getName(), pField.isRequired(),mApplicationUID, mTopLevelFormName);
    handler.setLabel(pField.getLabel());
    return handler;
  }

  /**
   * Process person field.
   * 
   * @param pField
   * 
   * @return The person handler
   */
  private DBTypeBase processPersonField(final NameTypeField pField) {
    final NameHandler handler =
      new NameHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    return handler;
  }

  /**
   * Process time field.
   * 
   * @param pField
   * 
   * @return The time handler
   */
  private DBTypeBase processTimeField(
    final TimeTypeField pField,
    final BaseUIType pFormField
  ) {
    // Time bounds stay strings; a null or empty bound counts as unbounded.
    final String minValue = pField.getMin();
    final String maxValue = pField.getMax();

    final boolean minUnbounded = (minValue == null || minValue.length() == 0);
    final boolean maxUnbounded = (maxValue == null || maxValue.length() == 0);

    final TimeHandler handler =
      new TimeHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setMaxMinValues(maxUnbounded, maxValue, minUnbounded, minValue);

    // The time style comes only from a bound TimeType element.
    if (pFormField instanceof TimeType)
      handler.setTimeStyle(((TimeType) pFormField).getTimeStyle()) ;

    return handler;
  }

  /**
   * Process date field.
   * 
   * @param pField
   * 
   * @return The date handler
   */
  private DBTypeBase processDateField(
    final DateTypeField pField,
    final BaseUIType pFormField
  ) {
    // Date bounds are passed on as their toString text; a missing bound counts as unbounded.
    final String minValue =
      ( pField.getMin() != null ) ? pField.getMin().toString() : null;
    final String maxValue =
      ( pField.getMax() != null ) ? pField.getMax().toString() : null;

    final boolean minUnbounded =
      ( minValue == null ) || ( minValue.length() == 0 );
    final boolean maxUnbounded =
      ( maxValue == null ) || ( maxValue.length() == 0 );

    final DateHandler handler =
      new DateHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setMaxMinValues(maxUnbounded, maxValue, minUnbounded, minValue);

    // The date style comes only from a bound DateType element.
    if (pFormField instanceof DateType)
      handler.setDateStyle(((DateType) pFormField).getDateStyle());

    return handler;
  }

  /**
   * Process timestamp field.
   * 
   * @param pField
   * 
   * @return The timestamp handler
   */
  private DBTypeBase processTimestampField(
    final TimestampTypeField pField,
    final BaseUIType pFormField
  ) {
    // Handled the same way as dates, with the print style of a bound TimestampType element.
    final String minValue =
      ( pField.getMin() != null ) ? pField.getMin().toString() : null;
    final String maxValue =
      ( pField.getMax() != null ) ? pField.getMax().toString() : null;

    final boolean minUnbounded =
      ( minValue == null ) || ( minValue.length() == 0 );
    final boolean maxUnbounded =
      ( maxValue == null ) || ( maxValue.length() == 0 );

    final TimestampHandler handler =
      new TimestampHandler(pField.getName(), pField.isRequired());
    handler.setLabel(pField.getLabel());
    handler.setMaxMinValues(maxUnbounded, maxValue, minUnbounded, minValue);

    if (pFormField instanceof TimestampType)
      handler.setTimeStampStyle(((TimestampType)pFormField).getPrintStyle());

    return handler;
  }
  
  @Override
  public String getApplicationUID() {
    return mApplicationUID;
  }

  @Override
  public String getUID() {
    return mUid;
  }

  @Override
  public String getTableName() {
    return mTableName;
  }

  @Override
  public String getFormName() {
    return mFormName;
  }

  @Override
  public String getLabel() {
    // Null for root templates; for inner templates it holds the aggregation field's label, set by
    // the container.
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

  @Override
  public FormFieldHandler getFormFieldHandler() {
    // A RootFormFieldsHandler for root templates and an InnerFormFieldsHandler for inner ones.
    return mHandler;
  }
  
  @Override
  public Set<String> getSaveSupportedStages() {
    // Null for inner templates, which never build this set.
    return mSaveSupportedStages;
  }

  @Override
  public Map<String, IDBTypeHandler> getFieldHandlers() {
    // Returns the internal ordered map itself, so changes made by callers alter this template.
    return mFieldHandlers;
  }

  @Override
  public Map<String, IBusinessObjectHandlerTemplate> getInnerHandlerTemplates() {
    // Keyed by aggregation field name, in declaration order.
    return mInnerHandlers;
  }
  
  @Override
  public Map<String, Set<String>> getStageVisibility() {
    // Null for inner templates; for roots, only elements hidden in at least one stage appear.
    return mStageVisiblity;
  }
  

  @Override
  public IRuleEngine getRuleEngine() {
    // Null when the rules file was not found or its encoding was unsupported.
    return mRuleEngine;
  }
}
