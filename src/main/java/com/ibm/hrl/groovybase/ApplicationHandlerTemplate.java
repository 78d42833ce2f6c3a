/*
 * Builds a set of lookup tables from an ApplicationSource when constructed, and callers read them
 * through getters. There is one handler and one name and label entry per service, plus the
 * anonymous-submit stages of each service. Each non-inner form also gets data labels, custom
 * attributes, file paths and a nested, ordered description of its printable UI. processServices,
 * processForms and processStages each create the fields they fill before any early return, and
 * they share no intermediate state. modelMapToFieldMap walks the UI tree recursively, descending
 * into sections, tab folders and tables that point at other forms. Every getter returns the field
 * itself rather than a copy.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.form.nitro.source.application.FileType;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.GridLayoutType;
import com.ibm.form.nitro.source.application.HtmlAreaType;
import com.ibm.form.nitro.source.application.NavigationType;
import com.ibm.form.nitro.source.application.PageType;
import com.ibm.form.nitro.source.application.ProcessingInstructionType;
import com.ibm.form.nitro.source.application.SectionType;
import com.ibm.form.nitro.source.application.ServiceStateType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.StaticWebLinkType;
import com.ibm.form.nitro.source.application.SurveyQuestionType;
import com.ibm.form.nitro.source.application.SurveyType;
import com.ibm.form.nitro.source.application.TabFolderType;
import com.ibm.form.nitro.source.application.TabType;
import com.ibm.form.nitro.source.application.TableType;
import com.ibm.form.nitro.source.application.TypeField;
import com.ibm.form.nitro.source.application.TypeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationHandlerTemplate {
    private String mUid;
    private String mName;
    private int mAppVersion;
    /**
     * One BusinessObjectHandlerTemplate per service, keyed by service name; a later service with
     * the same name replaces the earlier one.
     */
    private Map<String, BusinessObjectHandlerTemplate> mHandlers;

    /**
     * Keyed by service UID and also, when the type with that UID has a non-empty original UID, by
     * that original UID, so two keys can lead to the same name; mServiceUIDToLabel is keyed the
     * same way.
     */
    private Map<String, String> mServiceUIDToName;
    private Map<String, String> mServiceUIDToLabel;
    /**
     * Service name to the stage IDs whose state security sets anonSubmit; every service gets an
     * entry, possibly an empty set.
     */
    private Map<String, Set<String>> mForceAnonStageList;

    /**
     * Service names in the order the source lists them, duplicates kept; returned by getFormNames.
     */
    private List<String> mServiceNames;

    /**
     * These four maps are keyed by form name and only hold non-inner forms.
     */
    private Map<String, Map<String, String>> mDataLabelMaps;
    /**
     * A form's value is null, not an empty map, when the application has no files.
     */
    private Map<String, Map<String, Object>> mFileMaps;
    private Map<String, Map<String, Object>> mPrintUIMaps;
    private Map<String, Map<String, String>> mCustomAttMaps;

    /**
     * These keys and values are stored in the same print UI maps as field names, next to the child
     * elements of sections, tables, tabs, surveys and links.
     */
    public static final String FILE_LIST = "fileList"; // $NON-NLS-1$
    public static final String KEY_TYPE = "key.type"; // $NON-NLS-1$
    public static final String KEY_LABEL = "key.label"; // $NON-NLS-1$
    public static final String KEY_CONTENT = "key.content"; // $NON-NLS-1$
    public static final String KEY_WEBLINK_ALIAS = "key.weblinkalias"; // $NON-NLS-1$
    public static final String KEY_WEBLINK_ADDRESS = "key.weblinkaddress"; // $NON-NLS-1$

    public static final String KEY_LABELBEFORE = "key.labelbefore"; // $NON-NLS-1$
    public static final String KEY_LABELAFTER = "key.labelafter"; // $NON-NLS-1$

    public static final String VALUE_TEXT = "value.text"; // $NON-NLS-1$
    public static final String VALUE_HTML = "value.html"; // $NON-NLS-1$

    public static final String VALUE_SECTION = "value.section"; // $NON-NLS-1$
    public static final String VALUE_SURVEY = "value.survey"; // $NON-NLS-1$
    public static final String VALUE_TABFOLDER = "value.tabfolder"; // $NON-NLS-1$
    public static final String VALUE_TABLE = "value.table"; // $NON-NLS-1$
    public static final String VALUE_WEBLINK = "value.weblink"; // $NON-NLS-1$
    
    public ApplicationHandlerTemplate(ApplicationSource pAppSrc, int pAppVersion, NitroConfig pNitroConfig) {
        mUid = pAppSrc.getUid();
        mName = pAppSrc.getName();
        mAppVersion = pAppVersion;
        // Because each step creates its maps before checking for missing services or UI, the
        // getters return empty maps rather than null for such sources.
        processServices(pAppSrc);
        processForms(pAppSrc);
        processStages(pAppSrc);
    }

    /**
     * The first pass maps each state UID to its stage ID and owning service name. The second pass
     * marks anon-submit states, for example state UID s1 with ID review in service Order gives
     * {Order: {review}}. getSecurity() must not be null. An anon-submit state must belong to some
     * service, or the lookup returns null and add fails.
     */
    private void processStages(ApplicationSource pAppSrc) {
        mForceAnonStageList = new HashMap<String, Set<String>>();
        if (pAppSrc.getServices() == null) {
            return;
        }
        Map<String, String> tempStageUIDToID = new HashMap<String, String>();
        Map<String, String> tempStageUIDToServiceID = new HashMap<String, String>();
        for(ServiceType service : pAppSrc.getServices().getService()) {
            mForceAnonStageList.put(service.getName(), new HashSet<String>());
            for(ServiceStateType state : service.getStates().getState()) {
                tempStageUIDToID.put(state.getUid(), state.getId());
                tempStageUIDToServiceID.put(state.getUid(), service.getName());
            }
        }
        for(ApplicationType.Security.StateSecurity security : pAppSrc.getSecurity().getStateSecurity()) {
            // isAnonSubmit returns a Boolean, so the null check comes before unboxing.
            if(security.isAnonSubmit() != null && security.isAnonSubmit()) {
                String serviceID = tempStageUIDToServiceID.get(security.getState());
                String stageID = tempStageUIDToID.get(security.getState());
                mForceAnonStageList.get(serviceID).add(stageID);
            }
        }
    }

    private void processServices(ApplicationSource pAppSrc) {
        mHandlers = new HashMap<String, BusinessObjectHandlerTemplate>();
        mServiceUIDToName = new HashMap<String, String>();
        mServiceUIDToLabel = new HashMap<String, String>();
        mServiceNames = new ArrayList<String>();
        ApplicationType.Services services = pAppSrc.getServices();
        if (services == null) {
            return;
        }

        // Types must be present whenever services are, since the list is read unconditionally.
        List<TypeType> types = pAppSrc.getTypes().getType();
        String serviceId = null;
        String origTypeId = null;
        
        // organize all services into hash maps
        for (ServiceType service: services.getService()) {
            mServiceNames.add(service.getName());
            
            BusinessObjectHandlerTemplate boh = new BusinessObjectHandlerTemplate(
                    pAppSrc, service, null, null, service.getName());
            mHandlers.put(service.getName(), boh);
            
            /*
             * poll through all types. when a matching type is found, store the
             * original type ID
             */
            serviceId = service.getUid();
            // Reset for each service so an original UID found for an earlier service is not reused
            // when no type matches this one.
            origTypeId = null;
            // Only the first type whose UID equals the service UID is used.
            for (TypeType type : types) {
                if (service.getUid().equals(type.getUid())) {
                    origTypeId = type.getOrigUid();
                    break;
                }
            }

            // use the service UID
            mServiceUIDToName.put(serviceId, service.getName());
            mServiceUIDToLabel.put(serviceId, service.getLabel());
            
            // use the orig type ID
            if(origTypeId == null || "".equals(origTypeId)){ //$NON-NLS-1$
                // do nothing for a stand-alone form
            } else {
                mServiceUIDToName.put(origTypeId, service.getName());
                mServiceUIDToLabel.put(origTypeId, service.getLabel());
            }
        } // for
    }

    /**
     * Each non-inner form gets its own entry in all four maps, even when its data label and file
     * contents equal those of other forms.
     */
    private void processForms(ApplicationSource pAppSrc) {
        mCustomAttMaps = new HashMap<String, Map<String, String>>();
        mDataLabelMaps = new HashMap<String, Map<String, String>>();
        mPrintUIMaps = new HashMap<String, Map<String, Object>>();
        mFileMaps = new HashMap<String, Map<String, Object>>();
        ApplicationType.Ui ui = pAppSrc.getUi();
        if (ui == null) {
            return;
        }
        for (FormType form : ui.getForm()) {
            if (! form.isInnerForm()) {
                String formName = form.getName();
                // Reads every type in the application, not just this form's, so all forms get
                // equal but separate maps.
                Map<String, String> dataLabelMap = getDataLabels(pAppSrc);
                Map<String, String> customAttMap = new HashMap<String, String>();

                // collect custom attributes and printable UI elements
                Map<String, Object> printUIElements = new LinkedHashMap<String, Object>();
                processMaps(pAppSrc, form, customAttMap, printUIElements);
    
                // copy files as a map
                List<FileType> filesList = pAppSrc.getFiles().getFile();
                Map<String, Object> fileMap = null;
                if (filesList.size() > 0) {
                    fileMap = filesToMap(filesList);
                }
                
                mCustomAttMaps.put(formName, customAttMap);
                mDataLabelMaps.put(formName, dataLabelMap);
                mPrintUIMaps.put(formName, printUIElements);
                mFileMaps.put(formName, fileMap);
            }
        }
    }

    /**
     * Flattens the fields of all types into field name to data label. A name used in several types
     * keeps the label of the last type listed, and labels may be null.
     */
    private Map<String, String> getDataLabels(ApplicationSource pAppSrc) {
        Map<String, String> dataLabelMap = new HashMap<String, String>();
        List<TypeType> typeList = pAppSrc.getTypes().getType();
        for (TypeType type : typeList) {
            TypeField typeField = type.getFields();
            List<BaseType> baseTypeList = typeField.getStringAndAggregationAndBoolean();
            for (BaseType baseType: baseTypeList) {
                String fieldId = baseType.getName();
                String dataLabel = baseType.getDataLabel();
                
                dataLabelMap.put(fieldId, dataLabel);
            }
        }
        return dataLabelMap;
    }
    
    /**
     * Takes the form's top-level UI elements and passes them to the recursive walk, which fills
     * both maps passed in.
     */
    private void processMaps(ApplicationSource pAppSrc, FormType pForm,
            Map<String, String> pCustomAttMap,
            Map<String, Object> pPrintUIElements) {
        Map<String, BaseUIType> uiMap = ApplicationModelUtils.getFormUIElements(pForm);
        modelMapToFieldMap(pAppSrc, uiMap, pPrintUIElements, pCustomAttMap);
    }
    
    /**
     * Maps each file UID to a relative path whose folder depends on the file type, ignoring case.
     * For example image/png with name logo.png gives image/logo.png, text/css gives styles/...,
     * and anything else goes under files/. A null type fails at toLowerCase.
     */
    private Map<String, Object> filesToMap(List<FileType> pFiles) {
        Map<String, Object> fileMap = new HashMap<String, Object>();
        for (FileType file : pFiles) {
            String fileType = file.getType();
            String name, folder;
            if (fileType.toLowerCase().startsWith("image")) {           //$NON-NLS-1$
                folder = "image";                                       //$NON-NLS-1$
            }
            else if (fileType.toLowerCase().endsWith("css")) { //$NON-NLS-1$
                folder = "styles";                                  //$NON-NLS-1$
            } else {
                folder = "files";                                       //$NON-NLS-1$
            }
            name = folder + "/" + file.getName(); //$NON-NLS-1$
            fileMap.put(file.getUid(), name);
        }
        return fileMap;
    }
    
    /**
     * Fills pPrintUIElements with one entry per element. Containers hold a nested LinkedHashMap of
     * their children, followed by KEY_TYPE and any label, and other kinds hold a map, a string or
     * null. pCustomAttMap is shared across the whole walk of a form, and its keys mark which
     * fields have been seen.
     */
    private void modelMapToFieldMap(
            ApplicationSource pAppSrc,
            Map<String, BaseUIType> pUiMap, Map<String, Object> pPrintUIElements,
            Map<String, String> pCustomAttMap) {    
        
        
        Iterator<Map.Entry<String, BaseUIType>> iter = pUiMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, BaseUIType> uiElement = iter.next();
            String fieldName = uiElement.getKey();
            BaseUIType fieldType = uiElement.getValue();
            
            // A field name already recorded anywhere in this form, including a survey question, is
            // skipped entirely, so the first occurrence wins. Because the name is recorded before
            // recursing, a container met again under the same name is not walked a second time.
            if (pCustomAttMap.containsKey(fieldName)) {
                continue;
            }
            String customAtt = fieldType.getCustomAttribute();                
            pCustomAttMap.put(fieldName, customAtt);
            
            // Children are added first, so in the section map the type and label entries come
            // after every child.
            if (fieldType instanceof SectionType) {
                Map<String, BaseUIType> innerMap = ApplicationModelUtils.loadUIElementsFromGrid(((SectionType)fieldType).getGridLayout());
                Map<String, Object> sectionMap = new LinkedHashMap<String, Object>();
                modelMapToFieldMap(pAppSrc, innerMap, sectionMap, pCustomAttMap);
                sectionMap.put(KEY_TYPE, VALUE_SECTION);
                sectionMap.put(KEY_LABEL, ((SectionType)fieldType).getLabel());
                pPrintUIElements.put(fieldName, sectionMap);
            } else if (fieldType instanceof SurveyType) {
                // Each question becomes a key with a null value, and its custom attribute goes
                // into the shared map, which also causes later elements with that name to be
                // skipped.
                List <SurveyQuestionType> listOfQuestions = ((SurveyType)fieldType).getFields().getQuestion();
                
                Map<String, Object> surveyMap = new LinkedHashMap<String, Object>();
                String fieldLabel = ((SurveyType)fieldType).getLabel();
                String labelAfterRatings = ((SurveyType)fieldType).getLabelAfterRatings();
                String labelBeforeRatings = ((SurveyType)fieldType).getLabelBeforeRatings();

                surveyMap.put(KEY_TYPE, VALUE_SURVEY);
                surveyMap.put(KEY_LABEL, fieldLabel);
                
                // Rating labels are included only when ranking labels are shown and the label is
                // non-empty.
                if(((SurveyType)fieldType).isShowRankingLabels()) {
                    if(labelAfterRatings != null && labelAfterRatings.length() > 0)
                        surveyMap.put(KEY_LABELAFTER, labelAfterRatings);
                    if(labelBeforeRatings != null && labelBeforeRatings.length() > 0)
                        surveyMap.put(KEY_LABELBEFORE, labelBeforeRatings);                        
                }
                for (SurveyQuestionType question : listOfQuestions) {
                    String questionName = question.getName();
                    surveyMap.put(questionName, null);
                    
                    String qCustomAtt = question.getCustomAttribute();
                    pCustomAttMap.put(questionName, qCustomAtt);
                }        
                pPrintUIElements.put(fieldName, surveyMap);
            } else if (fieldType instanceof TableType) {
                TableType tableType = (TableType)fieldType;
                List<FormType> formList = pAppSrc.getUi().getForm();
                for (FormType form : formList) {
                    if (form.getName().equals(tableType.getForm())) {
                        PageType page = form.getPages().getPage().get(0);
                        GridLayoutType gl = page.getGridLayout();
                        Map<String, BaseUIType> innerMap = ApplicationModelUtils
                                .loadUIElementsFromGrid(gl);
                        Map<String, Object> tableMap = new LinkedHashMap<String, Object>();
                        modelMapToFieldMap(pAppSrc, innerMap, tableMap,
                                pCustomAttMap);
                        tableMap.put(KEY_TYPE, VALUE_TABLE);
                        tableMap.put(KEY_LABEL, tableType.getLabel());
                        pPrintUIElements.put(fieldName, tableMap);
                        break;
                    }
                }
            } else if (fieldType instanceof TabFolderType) {
                List<TabType> listOfTabs = ((TabFolderType)fieldType).getTabs().getTab();
                Map<String, Object> fieldMap = new LinkedHashMap<String, Object>();
                for(TabType tab : listOfTabs) {
                    Map<String, BaseUIType> innerMap = ApplicationModelUtils.loadUIElementsFromGrid(tab.getGridLayout());
                    Map<String, Object> tabMap = new LinkedHashMap<String, Object>();
                    modelMapToFieldMap(pAppSrc, innerMap, tabMap, pCustomAttMap);
                    tabMap.put(KEY_TYPE, VALUE_SECTION);
                    tabMap.put(KEY_LABEL, tab.getTitle());
                    fieldMap.put(tab.getName(), tabMap);
                }
                fieldMap.put(KEY_TYPE, VALUE_TABFOLDER);
                pPrintUIElements.put(fieldName, fieldMap);
            } else if(fieldType instanceof StaticWebLinkType) {
                StaticWebLinkType weblink = (StaticWebLinkType)fieldType;
                Map<String, Object> linkMap = new HashMap<String, Object>();
                linkMap.put(KEY_TYPE, VALUE_WEBLINK);
                linkMap.put(KEY_WEBLINK_ALIAS, weblink.getAlias());
                
                NavigationType nav = weblink.getNavigation();
                if(nav != null) {
                    String navTarget = nav.getValue();
                    // Only navigation values starting with url: give an address, and the
                    // four-character prefix is stripped; other targets leave only the alias.
                    if(navTarget != null && navTarget.startsWith("url:")) { //$NON-NLS-1$
                        String url = navTarget.substring(4);
                        linkMap.put(KEY_WEBLINK_ADDRESS, url);
                    }
                }
                pPrintUIElements.put(fieldName, linkMap);
            } else if(fieldType instanceof ProcessingInstructionType) {
                ProcessingInstructionType text = (ProcessingInstructionType)fieldType;
                Map<String, Object> textMap = new HashMap<String, Object>();
                textMap.put(KEY_TYPE, VALUE_TEXT);
                textMap.put(KEY_CONTENT, text.getInstruction());
                pPrintUIElements.put(fieldName, textMap);
            } else if(fieldType instanceof HtmlAreaType) {
                // An HTML area is stored as a bare string rather than a map, so consumers must
                // handle String, Map and null values.
                pPrintUIElements.put(fieldName, VALUE_HTML);
            }
            
            else {
                // Any other element kind is recorded by name with a null value.
                pPrintUIElements.put(fieldName, null);
            }
        }
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public int getAppVersion() {
        return mAppVersion;
    }
    
    /**
     * Returns the live map, so changes made by a caller are seen here.
     */
    public Map<String, String> getUIDToNameMapping() {
        return mServiceUIDToName;
    }

    /**
     * Despite the getter's name, this holds the service names in source order.
     */
    public List<String> getFormNames() {
        return mServiceNames;
    }

    public Map<String, String> getUIDToLabelMapping() {
        return mServiceUIDToLabel;
    }

    public Map<String, Map<String, Object>> getPrintUIMaps() {
        return mPrintUIMaps;
    }

    public Map<String, BusinessObjectHandlerTemplate> getHandlers() {
        return mHandlers;
    }

    public Map<String, Map<String, String>> getDataLabelMaps() {
        return mDataLabelMaps;
    }

    public Map<String, Map<String, Object>> getFileMaps() {
        return mFileMaps;
    }

    public Map<String, Map<String, String>> getCustomAttMaps() {
        return mCustomAttMaps;
    }

    public Map<String, Set<String>> getForceAnonStageList() {
        return mForceAnonStageList;
    }
}
