/*
 * Turns an application model into rule JSON for one form or component at a time. The generate
 * method builds a single object with three parts, in this order: rule definitions and references,
 * the element names held by each container, and each container's nesting depth. Rule definitions
 * are written first, because they fill a shared list of rule names that then limits which rule
 * references are written. The container data comes from walking the form's pages, rows, tab
 * folders, sections and surveys into a map of ContainerData keyed by container name. The run
 * method writes one such file per form in the application, and generateRulesOnly returns just the
 * rule part as a string.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.service.generator.IRuleJSONGenerator;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.AggregationTypeField;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.AttachmentTypeField;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.form.nitro.source.application.BindingFieldType;
import com.ibm.form.nitro.source.application.BindingType;
import com.ibm.form.nitro.source.application.BooleanTypeField;
import com.ibm.form.nitro.source.application.ConditionOperandsType;
import com.ibm.form.nitro.source.application.ConditionType;
import com.ibm.form.nitro.source.application.ConditionsGroupType;
import com.ibm.form.nitro.source.application.CurrencyTypeField;
import com.ibm.form.nitro.source.application.DateTypeField;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.GridCellType;
import com.ibm.form.nitro.source.application.GridRowType;
import com.ibm.form.nitro.source.application.NameTypeField;
import com.ibm.form.nitro.source.application.NumberTypeField;
import com.ibm.form.nitro.source.application.PageType;
import com.ibm.form.nitro.source.application.RuleDefType;
import com.ibm.form.nitro.source.application.RuleRefType;
import com.ibm.form.nitro.source.application.SectionType;
import com.ibm.form.nitro.source.application.StringTypeField;
import com.ibm.form.nitro.source.application.SurveyQuestionType;
import com.ibm.form.nitro.source.application.SurveyType;
import com.ibm.form.nitro.source.application.TabFolderType;
import com.ibm.form.nitro.source.application.TabType;
import com.ibm.form.nitro.source.application.TimeTypeField;
import com.ibm.form.nitro.source.application.TimestampTypeField;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless generator: every call builds its own JSON builder, map and name list, so one instance
 * can be reused across forms and across calls.
 */
public class RuleJSONGenerator
implements IRuleJSONGenerator
{
    /* Rule section */
    public static final String sRULE = "rule";
    /**
     * Keys of each rule definition object; a definition holds a name and one root group, and a
     * group holds its operator plus optional condition and nested-group arrays.
     */
    public static final String sRULE_DEFS = "ruleDefs";
    public static final String sRULE_DEFS_RULE_NAME = "rulename";
    public static final String sRULE_DEFS_GROUP = "group";
    public static final String sRULE_DEFS_GROUP_OPERATOR = "operator";
    public static final String sRULE_DEFS_GROUP_CONDITIONS = "conditions";
    public static final String sRULE_DEFS_GROUP_GROUPS = "groups";
    public static final String sRULE_DEFS_GROUP_CONDITIONS_NEGATE = "negate";
    public static final String sRULE_DEFS_GROUP_CONDITIONS_SOURCE = "source";
    public static final String sRULE_DEFS_GROUP_CONDITIONS_SOURCE_TYPE = "sourceType";
    public static final String sRULE_DEFS_GROUP_CONDITIONS_SOURCE_HAS_OPTIONS = "sourceHasOptions";
    public static final String sRULE_DEFS_GROUP_CONDITIONS_OPERATOR = "operator";
    public static final String sRULE_DEFS_GROUP_CONDITIONS_OPERAND = "operands";

    /**
     * Keys of each rule reference object; negate, trueValue and falseValue are written only when
     * set.
     */
    public static final String sRULE_REFS = "ruleRefs";
    public static final String sRULE_REFS_RULE = "rule";
    public static final String sRULE_REFS_TARGET = "target";
    public static final String sRULE_REFS_NEGATE = "negate";
    public static final String sRULE_REFS_TRUE_VALUE = "trueValue";
    public static final String sRULE_REFS_FALSE_VALUE = "falseValue";

    /* Data section */
    public static final String sDATA_IN_CONTAINER = "dataInContainer";

    /* Depth section */
    public static final String sCONTAINER_DEPTH = "containerDepth";

    /* Special builtin data */
    public static final String sRULE_WINDOW_WIDTH_PIXEL = "(windowWidthPx)";
    /**
     * Built-in source field names; getSourceType maps them straight to a type, without looking up
     * a binding field.
     */
    public static final String sRULE_WINDOW_HEIGHT_PIXEL = "(windowHeightPx)";
    public static final String sRULE_ROLE = "userRoles";
    public static final String sRULE_STAGE = "currentStageId";

    /**
     * Builds an object whose top level holds ruleDefs and ruleRefs directly, with no enclosing
     * "rule" property, and returns it as a JSON string; SAJ and IO errors are wrapped in
     * ServicesPlatformException.
     */
    public static String generateRulesOnly(ApplicationType pApplication, String pComponentName) {
        try {
            RuleJSONGenerator ruleGenerator = new RuleJSONGenerator();
            JSONValueBuilder vb = new JSONValueBuilder();
            // Filled by generateRuleDefs with the names of the component's rules, then read by
            // generateRuleRefs to keep only the references to those rules, so the two calls must
            // run in this order.
            List<String> _referencedDef = new ArrayList<String>();
    
            vb.beginObject();
            // Generate rule section
            ruleGenerator.generateRuleDefs(vb, pApplication, pComponentName, _referencedDef);        
            ruleGenerator.generateRuleRefs(vb, pApplication, _referencedDef); 
            
            vb.endObject();
    
            StringWriter sw = new StringWriter();
            JSONWriter w = new JSONWriter(sw);
            w.writeJSON(vb.getValue().getRootNode());
            // The text is taken from the StringWriter before the JSON writer is closed.
            String rs = sw.toString();
            w.close();
            return rs;
        } catch (SajException e) {
            throw new ServicesPlatformException(e);
        } catch (IOException e) {
            throw new ServicesPlatformException(e);
        }
    }
    
    /**
     * Writes the full rule document for one component to pOut; a null writer, application or
     * component name is rejected with ServicesPlatformException before anything is written.
     */
    public void generate(PrintWriter pOut, ApplicationType pApplication, String pComponentName)
    throws RuntimeException
    {
        try
        {
            if( null == pOut || null == pApplication || null == pComponentName )
                throw new ServicesPlatformException();

            JSONValueBuilder vb = new JSONValueBuilder();
    
            vb.beginObject();

            // Rule section
            generateRuleSection(vb, pApplication, pComponentName);

            // Data section (& depth too)
            List<FormType> forms = pApplication.getUi().getForm();
            // Shared by the data and depth sections; both iterate the same HashMap, so they list
            // containers in the same order, though that order is not the order of the form.
            Map<String, ContainerData> dataInContainer = new HashMap<String, ContainerData>();
            // Must run before the two sections below, since they only read the map that this call
            // fills.
            processForm(forms, pComponentName, dataInContainer);
            generateDataSection(vb, dataInContainer);
            generateDepthSection(vb, dataInContainer);
            vb.endObject();
    
            JSONWriter w = new JSONWriter(pOut);
            w.writeJSON(vb.getValue().getRootNode());
            w.close();
        }
        catch( SajException e ) {
            throw new ServicesPlatformException(e);
        }
        catch( IOException e ) {
            throw new ServicesPlatformException( e );
        }
    }
    
    /**
     * Only forms whose name equals the component name are walked; each page becomes a depth-1
     * container, and its rows are handed to processRow with the page as the current container.
     */
    private void processForm(List<FormType> pForms, String pComponentName, Map<String, ContainerData> pContainerData) {
        for( FormType formType : pForms ) {
            String formName = formType.getName();
            if( !pComponentName.equals(formName) )
                continue;

            // Process page/container
            for( PageType pageType : formType.getPages().getPage() ) {
                String containerName = pageType.getName();
                // The page entry has to be in the map before its rows are walked, because
                // processRow looks up the current container by name and adds names to it.
                pContainerData.put( containerName, new ContainerData(1) /* Top level (i.e. under page/form) */);

                // Process each row of the page
                for( GridRowType rowType : pageType.getGridLayout().getRows().getRow() ) {
                    processRow( rowType, containerName, pContainerData);
                }
            }
        }
    }

    /**
     * Adds the name of every UI element in the row's cells to the current container's list, then
     * recurses into tab folders and sections as new containers one level deeper. For example, a
     * section "S" on page "P" (depth 1) gets depth 2, and a tab folder inside "S" gets depth 3.
     */
    private void processRow(GridRowType pRow, String pContainerName, Map<String, ContainerData> pContainerData ) {
        for( GridCellType gridCellType : pRow.getCell() ) {
            for( BaseUIType base : gridCellType.getAttachmentOrButtonOrCheckbox() ) {
                /* First of all, register current data */
                ContainerData containerData = pContainerData.get(pContainerName);
                String containerName  = base.getName();
                // Containers are listed under their parent too, so a section's name appears in its
                // page's data as well as having its own entry.
                containerData.addContainerData(containerName);

                /* Then check if current UI component is a container or not */
                if( (base instanceof TabFolderType) || (base instanceof SectionType)) {
                    // Create new container data
                    pContainerData.put( containerName, new ContainerData(containerData.getDepth() + 1));

                    // Process (TabFolder) ContainerType
                    if( base instanceof TabFolderType ) {
                        // Every tab of a folder feeds the same container, the folder itself; the
                        // tabs get no entries of their own.
                        TabFolderType innerTabFolder = (TabFolderType)base;
                        // Process each tab available
                        for( TabType tabType : innerTabFolder.getTabs().getTab() ) {
                            // Process each grid row
                            for( GridRowType subGridRowType : tabType.getGridLayout().getRows().getRow() ) {
                                // Keep data for further processing
                                processRow( subGridRowType, containerName, pContainerData);
                            }
                        }
                    } else {
                        // Process section type
                        SectionType section = (SectionType)base;
                        // Parse each grid layout
                        for( GridRowType subGridRowType : section.getGridLayout().getRows().getRow() ) {
                            // Keep data for further processing
                            processRow( subGridRowType, containerName, pContainerData );
                        }
                    }
                } else {
                    // Register survey questions as the survey's container data
                    if ( base instanceof SurveyType ) {
                        // A survey is treated as a container one level deeper whose data is its
                        // question names; its questions are not walked any further.
                        ContainerData surveyData = new ContainerData(containerData.getDepth() + 1);
                        // Putting an entry under a name that is already a key replaces the earlier
                        // entry, including the names it had collected.
                        pContainerData.put(containerName, surveyData);
                        for( SurveyQuestionType question : ((SurveyType)base).getFields().getQuestion() ) {
                            surveyData.addContainerData(question.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the definitions and references in a "rule" object; the name list is local, so rules
     * from other calls never leak into this component's references.
     */
    private void generateRuleSection(JSONValueBuilder pBuilder, ApplicationType pApplication, String pComponentName)
    throws SajException
    {
        List<String> _referencedDef = new ArrayList<String>();

        pBuilder.beginProperty(sRULE);
        pBuilder.beginObject();
    
        generateRuleDefs(pBuilder, pApplication, pComponentName, _referencedDef);        
        generateRuleRefs(pBuilder, pApplication, _referencedDef); 
    
        pBuilder.endObject();
    }

    private void generateRuleDefs(JSONValueBuilder pBuilder, ApplicationType pApplication, String pComponentName,
    List<String> pReferencedDefs)
    throws SajException
    {
        // Writes an array with one object per rule definition whose form equals the component
        // name; definitions for other forms are skipped and not recorded.
        pBuilder.beginProperty(sRULE_DEFS);
        pBuilder.beginArray();
    
        for( RuleDefType ruleDef : pApplication.getRules().getRuleDefs().getRuleDef() ) {
            if( pComponentName.equals(ruleDef.getForm()) )
            {
                String ruleName = ruleDef.getRulename();
                // Recording the name here is what later lets a reference to this rule through in
                // generateRuleRefs.
                pReferencedDefs.add(ruleName);
                pBuilder.beginObject();
                pBuilder.beginProperty(sRULE_DEFS_RULE_NAME).value(ruleName).endProperty();
                // Start processing each group
                generateRuleDefsGroup(pBuilder, pApplication, pComponentName, ruleDef.getGroup());
                pBuilder.endObject();
            }
        }
    
        pBuilder.endArray();
    }

    /**
     * Writes a "group" property holding the operator, then a "conditions" array and a "groups"
     * array. Each array is written only when the group has at least one item of that kind, so an
     * empty group holds only its operator.
     */
    private void generateRuleDefsGroup(JSONValueBuilder pBuilder, ApplicationType pApplication,
    String pComponentName, ConditionsGroupType pGroup) throws SajException
    {
        pBuilder.beginProperty(sRULE_DEFS_GROUP);
        pBuilder.beginObject();
    
        pBuilder.beginProperty(sRULE_DEFS_GROUP_OPERATOR).value(pGroup.getOperator().value()).endProperty();
        boolean generateGroups = false;
        boolean generateConditions = false;
        // Conditions and nested groups are taken in two separate passes over the mixed list, so
        // every condition comes before every nested group in the output, whatever order they had
        // in the source.
        for( Object condition : pGroup.getConditionOrGroup().stream().filter(o -> o instanceof ConditionType).toArray() ) {
    
            // The flag opens the array lazily on the first condition, which keeps the property out
            // of the output for groups without conditions.
            if( !generateConditions ) {
                pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS);
                pBuilder.beginArray();
                generateConditions  = true;
            }
    
            generateRuleDefsGroupConditions(pBuilder, pApplication, pComponentName, (ConditionType)condition);
        }
    
        if( generateConditions ) {
            pBuilder.endArray();
            pBuilder.endProperty();
        }
    
        // Elements that are neither conditions nor groups are skipped by both filters.
        for( Object group : pGroup.getConditionOrGroup().stream().filter(o -> o instanceof ConditionsGroupType ).toArray() ) {
    
            if( !generateGroups ) {
                pBuilder.beginProperty(sRULE_DEFS_GROUP_GROUPS);
                pBuilder.beginArray();
                generateGroups = true;
            }
    
            // Each nested group is wrapped in its own object, so it comes out as {"group": {...}}
            // inside the groups array, and the recursion follows the nesting to any depth.
            pBuilder.beginObject();
            generateRuleDefsGroup(pBuilder, pApplication, pComponentName, (ConditionsGroupType)group);
            pBuilder.endObject();
        }
    
        if( generateGroups ) {
            pBuilder.endArray();
            pBuilder.endProperty();
        }
        pBuilder.endObject();
    }

    /**
     * Writes one condition as an object with negate, source, the resolved source type, whether the
     * source has options, the operator and the operand strings in their original order.
     */
    private void generateRuleDefsGroupConditions(JSONValueBuilder pBuilder, ApplicationType pApplication,
    String pComponentName, ConditionType pCondition) throws SajException
    {
        String source = pCondition.getSource();
        // The lookup runs before any output for the condition is written, so a source that can't
        // be resolved throws without leaving a half-written object.
        SourceType sourceType = getSourceType( source, pApplication, pComponentName);

        pBuilder.beginObject();
        pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS_NEGATE).value(pCondition.isNegate()).endProperty();
        pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS_SOURCE).value(pCondition.getSource()).endProperty();
        pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS_SOURCE_TYPE).value(sourceType.getSourceType()).endProperty();

        // Tells whether the source field has options
        pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS_SOURCE_HAS_OPTIONS).value(sourceType.hasOptions()).endProperty();

        pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS_OPERATOR).value(pCondition.getOperator()).endProperty();

        ConditionOperandsType operands = pCondition.getOperands();
        pBuilder.beginProperty(sRULE_DEFS_GROUP_CONDITIONS_OPERAND);
        pBuilder.beginArray();
        for( String operand : operands.getOperand() ) {
            pBuilder.value(operand);
        }
        pBuilder.endArray();
        pBuilder.endObject();
    }

    /**
     * Resolves a condition source path to a type name and an options flag. For
     * "page/section/amount.value", the last "/" segment "amount.value" splits at the dot into
     * "amount" and "value", and "amount" is the field looked up. A path with no "/" or a last
     * segment with more than one dot throws ServicesPlatformException.
     */
    private SourceType getSourceType(String pSource, ApplicationType pApplication, String pComponentName)
    {
        // The source field is the last path segment, up to the first dot
        String[] elements = pSource.split("/");
        // A path without any "/" yields one element and is rejected; a path such as "x/" also ends
        // up with one element, because split drops trailing empty strings.
        if (1 == elements.length)
        {
            // Internal error
            throw new ServicesPlatformException();
        }
        // Split (by dot) to get current substring only
        elements = elements[elements.length - 1].split("\\.");
        // Either it's a dot, or it's no dot
        if (2 != elements.length && 1 != elements.length)
        {
            // Internal error
            throw new ServicesPlatformException();
        }
        // Getting source field
        String sourceField = elements[0];
        if (null == sourceField)
        {
            // Internal error
            throw new ServicesPlatformException();
        }
        
        // The built-in names are checked inside this loop, so even they resolve only when at least
        // one binding names the component as its UI element.
        for( BindingType binding : pApplication.getBindings().getBinding() ) {
            /* Skipping process if binding is not related to component */
            if( !pComponentName.equals(binding.getUiElement()) )
                continue;

            // Special builtin data sources
            if (sourceField.equals(RuleJSONGenerator.sRULE_WINDOW_WIDTH_PIXEL))
                return new SourceType("number", false);
            if (sourceField.equals(RuleJSONGenerator.sRULE_WINDOW_HEIGHT_PIXEL))
                return new SourceType("number", false);
            if (sourceField.equals(RuleJSONGenerator.sRULE_ROLE))
                return new SourceType("string", false);
            if (sourceField.equals(RuleJSONGenerator.sRULE_STAGE))
                return new SourceType("string", false);
                
            for( BindingFieldType bindingField : binding.getBindingFields().getBindingField()) {
                // The UI field name leads to the binding's type field name, which is then looked
                // up among the fields of the type whose name equals the component name.
                if( sourceField.equals(bindingField.getUiField()) ){
                    /* Found the binding field, look up its type field */
                    String typeField = bindingField.getTypeField();
                    for ( TypeType type : pApplication.getTypes().getType() ) {
                        // Skip type is not related to component
                        if(!pComponentName.equals(type.getName()))
                            continue;

                        for( BaseType toCompare : type.getFields().getStringAndAggregationAndBoolean() ) {
                             if( typeField.equals(toCompare.getName()) ) {
                                // Currency and number fields both map to "number"; only string
                                // fields can report options, and an unlisted field class falls
                                // through to keep searching.
                                if( toCompare instanceof AggregationTypeField )
                                        return new SourceType( "list", false );
                                else if( toCompare instanceof AttachmentTypeField )
                                        return new SourceType( "attachment", false);
                                else if( toCompare instanceof BooleanTypeField )
                                        return new SourceType("boolean", false);
                                else if( toCompare instanceof CurrencyTypeField )
                                        return new SourceType("number", false);
                                else if( toCompare instanceof DateTypeField )
                                        return new SourceType("date", false);
                                else if( toCompare instanceof NumberTypeField )
                                        return new SourceType("number", false);
                                else if( toCompare instanceof StringTypeField )
                                {
                                    StringTypeField stringField = (StringTypeField)toCompare;
                                    StringTypeField.Options options = stringField.getOptions();
                                    boolean hasOptions;
                                    if (null == options)
                                        hasOptions = false;
                                    else
                                    {
                                        // A string field counts as having options only when its
                                        // options list is non-empty; an Options element with no
                                        // option entries gives false.
                                        hasOptions = (0 != options.getOption().size());
                                    }
                                    return new SourceType("string", hasOptions);
                                }
                                else if( toCompare instanceof TimestampTypeField )
                                        return new SourceType("timestamp", false);
                                else if( toCompare instanceof TimeTypeField )
                                        return new SourceType("time", false);
                                else if( toCompare instanceof NameTypeField )
                                        return new SourceType("name", false);
                            }
                        }                    
                    }
                }
            }
        }
        
        // Reached when no binding, binding field or type field matches the source, so a condition
        // on an unbound field fails the whole generation.
        throw new ServicesPlatformException();
    }

    /**
     * Writes only references whose rule name was recorded by generateRuleDefs, so references to
     * rules of other forms are left out; the lookup is a linear scan of the list.
     */
    private void generateRuleRefs(JSONValueBuilder pBuilder, ApplicationType pApplication, List<String> pReferencedDefs  )
    throws SajException
    {
        pBuilder.beginProperty(sRULE_REFS);
        pBuilder.beginArray();
        for( RuleRefType ruleRef : pApplication.getRules().getRuleRefs().getRuleRef() ) {
            // Skip rule reference if it is not referencing local (current component) rule definition
            String rule = ruleRef.getRule();
            if( !pReferencedDefs.contains(rule) )
                continue;
            pBuilder.beginObject();
            pBuilder.beginProperty(sRULE_REFS_RULE).value(rule).endProperty();
            pBuilder.beginProperty(sRULE_REFS_TARGET).value(ruleRef.getTarget()).endProperty();
            // Negate is written only when true, so readers of the output must treat a missing
            // negate as false.
            if( ruleRef.isNegate() ) {
                pBuilder.beginProperty(sRULE_REFS_NEGATE).value(true).endProperty();
            }
            // trueValue and falseValue are written only when present in the model; null values are
            // omitted, not written as JSON null.
            String trueValue = ruleRef.getTrueValue();
            if( null != trueValue ) {
                pBuilder.beginProperty(sRULE_REFS_TRUE_VALUE).value(trueValue).endProperty();
            }
    
            String falseValue = ruleRef.getFalseValue();
            if( null != falseValue ) {
                pBuilder.beginProperty(sRULE_REFS_FALSE_VALUE).value(falseValue).endProperty();
            }
            pBuilder.endObject();
        }    
        
        pBuilder.endArray();
    }

    /**
     * Writes one property per container, holding the names registered for it by processRow in walk
     * order; a name can repeat if the same name occurs twice in a container.
     */
    private void generateDataSection(JSONValueBuilder pBuilder, Map<String, ContainerData> pDataInContainer)
    throws SajException
    {
        // For each container:
        //    "<container name>": [<name1>, <name2>, <name3>, <name4>...]
        pBuilder.beginProperty(sDATA_IN_CONTAINER);
        pBuilder.beginObject();
    
        for( Map.Entry<String, ContainerData> containerName : pDataInContainer.entrySet() ) {
            pBuilder.beginProperty(containerName.getKey());
            pBuilder.beginArray();
            for( String dataItem : containerName.getValue().getContainerData() ) {
                pBuilder.value(dataItem);
            }
            pBuilder.endArray();
        }
        pBuilder.endObject();
    }

    /**
     * Writes each container's depth, where pages are 1 and every tab folder, section or survey
     * adds one to its parent's depth.
     */
    private void generateDepthSection(JSONValueBuilder pBuilder, Map<String, ContainerData> pDataInContainer)
    throws SajException
    {
        pBuilder.beginProperty(sCONTAINER_DEPTH);
        pBuilder.beginObject();
        // Depth of each container
        for( Map.Entry<String, ContainerData> containerName : pDataInContainer.entrySet() ) {
            pBuilder.beginProperty(containerName.getKey()).value(containerName.getValue().getDepth()).endProperty();
        }
        pBuilder.endObject();
    }

    /**
     * Per-container record built during the form walk: its nesting depth, fixed at creation, and
     * the growing list of element names placed directly in it.
     */
    private static class ContainerData
    {
        int mDepth;
        List<String> mContainerData;

        ContainerData(int pDepth) {
            mDepth = pDepth;
            // The list is created empty so containers with no elements still produce an empty
            // array in the data section.
            mContainerData = new ArrayList<String>();
        }

        void addContainerData(String pName) {
            mContainerData.add(pName);
        }

        int getDepth() {
            return mDepth;
        }

        List<String> getContainerData() {
            // Returns the live list, not a copy; processRow and processForm add to it through
            // addContainerData while the walk is still running.
            return mContainerData;
        }
     };
     
    /**
     * Result of getSourceType: the type name written as sourceType and whether the source field
     * has predefined options.
     */
    private static class SourceType
    {
        String mSource;
        boolean mHasOptions;
        
        SourceType(String pSource, boolean pHasOptions)
        {
            mSource = pSource;
            mHasOptions = pHasOptions;
        }
        
        String getSourceType()
        {
            return mSource;
        }
        
        boolean hasOptions()
        {
            return mHasOptions;
        }
     };

    /**
     * Convenience overload that runs with no connection object.
     */
    public void run(ApplicationSource pApplication, IStorageFile pDir)
    {
        run( pApplication, pDir, null);
    }
    
    @Override
    public void run( ApplicationSource pApplication,  IStorageFile pDir, Object pConn ) {
        // Built from the organisation id with '-' replaced by '_', e.g. org "a-b" gives "pa_b".
        String packageName = "p"+pApplication.getOrgId().replace('-', '_');

        List<FormType> forms = pApplication.getUi().getForm();

        // Each form gets its own file and its own writer, and a failure on one form stops the loop
        // with the files for earlier forms already written.
        for( FormType form : forms ) {
            PrintWriter out = null;
            try {
                // Only argument {2}, the form name, is used in the pattern, so form "Claim" gives
                // "Claim_rule.json" in the target directory.
                String fileName = MessageFormat.format("{2}_rule.json", packageName, pApplication.getName(), form.getName() );
                OutputStream fos = StorageFileFactory.getInstance().createStorageFileOutputStream( StorageFileFactory.getInstance().createStorageFile( pDir, fileName));
                // UTF-8 is set explicitly so the file does not depend on the platform default
                // encoding.
                OutputStreamWriter ps = new OutputStreamWriter(fos, "UTF-8");
                out = new PrintWriter(ps);

                generate(out, pApplication, form.getName());
            } catch (UnsupportedEncodingException ex) {
                throw new ServicesPlatformException( ex);
            } catch (FileNotFoundException ex) {
                throw new ServicesPlatformException( ex);
            } finally  {
                // The writer is closed in finally so the output stream is released even when
                // generation throws; it stays null if opening the file failed.
                if( out != null )
                    out.close();
            }
        }
    }
}
