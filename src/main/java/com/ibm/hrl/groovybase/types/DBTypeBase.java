package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.BusinessObjectHandlerBase;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.FalseNode;
import com.ibm.json.saj.ast.NullNode;
import com.ibm.json.saj.ast.NumberNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.TrueNode;
import com.ibm.json.saj.ast.ValueNode;
import com.ibm.json.saj.parser.JSONParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This class represents foundational methods that are to be used by all types
 * that implement IDBTypeHandler.
 */
public abstract class DBTypeBase implements IDBTypeHandler {

    protected String mAttributeName;
    protected String mUiType;
    protected boolean mIsUnique;
    /**
     * Subclasses assign this in their constructors. getBusinessObject2Excel and hasHandler
     * tolerate null, but the other delegating methods dereference it directly.
     */
    protected BOTypeHelper mBOHelper;
    protected String mUid;

    /**
     * Constructor for the Class
     */
    DBTypeBase(String pAttributeName) {
        // The constructor is package-private, so only handlers in this package can extend this
        // class.
        this.mAttributeName = pAttributeName;
    }

    /**
     * Assigns the Unique Identifier for the attribute
     */
    public void setUid(String pUid) {
        this.mUid = pUid;
    }

    /**
     * Returns the Unique Identifier for the attribute
     */
    @Override
    public String getUid() {
        return mUid;
    }

    public void setIsMandatory(boolean pIsMandatory) {
        mBOHelper.setIsMandatory(pIsMandatory);
    }

    /**
     * Returns a boolean indicating if the attribute is mandatory or not
     */
    @Override
    public boolean isMandatory() {
        return mBOHelper.isMandatory();
    }

    public void setIsUnique(boolean pIsUnique) {
        mIsUnique = pIsUnique;
    }

    /**
     * Adds processing to read a BO value - & write to the Spreadsheet This method
     * is passed a BO hashmap and value, and will insert it into the BO2 POI
     * Spreadsheet as required.
     */
    @Override
    public void getBusinessObject2Excel(Map<String, Object> pBo, String pPrefixKey, String pPrefix, HSSFRow pRow,
                                        IExcelCellGenerator pCellGenerator, IHttpHelper pHttpHelper) {
        if (mBOHelper != null) {
            mBOHelper.getBusinessObject2Excel(pBo, pPrefixKey, pPrefix, pRow, pCellGenerator, pHttpHelper);
        }
    }

    /**
     * Writes the BO value into the given XML element.
     */
    @Override
    public void getBusinessObject2Xml(Document pDocument, Element pElement, Map<String, Object> pBusinessObject) {
        mBOHelper.getBusinessObject2Xml(pDocument, pElement, pBusinessObject);
    }

    /**
     * Reads the value of the given XML element into the BO field - using
     * standard BOTypeHelper processing.
     */
    @Override
    public void getXml2BusinessObject(Element pElement, Map<String, Object> pBusinessObject) {
        mBOHelper.getXml2BusinessObject(pElement, pBusinessObject);
    }

    /**
     * Returns the abstract getValidator definition from each respective handler
     * class. It allows this method to become a layer of abstraction for method
     * getValidator().
     */
    protected abstract IModelPropertyValidation getValidator();

    /**
     * Recursively turns a parsed JSON tree into plain Java values: object to HashMap, array to
     * ArrayList in element order, number to a double or integer value, JSON null to null, and true
     * or false to the Boolean constants. Recursion depth equals the nesting depth of the JSON.
     */
    @SuppressWarnings("unchecked")
    private static Object valueNodetoObject(ValueNode pRootNode) {
        if (pRootNode instanceof ObjectNode) {
            Map<String, Object> result = new HashMap<String, Object>();
            ObjectNode node = (ObjectNode) pRootNode;
            for (Object p : node.getProperties()) {
                PropertyNode propNode = (PropertyNode) p;
                String key = propNode.getName().getValue();
                ValueNode valueNode = propNode.getValue();
                Object valueObj = valueNodetoObject(valueNode);
                // HashMap keeps no key order, and a duplicate key keeps the last value read.
                result.put(key, valueObj);
            }
            return result;
        } else if (pRootNode instanceof StringNode) {
            StringNode node = (StringNode) pRootNode;
            return node.getValue();
        } else if (pRootNode instanceof NumberNode) {
            NumberNode node = (NumberNode) pRootNode;
            if (node.isDouble()) {
                return node.getDoubleValue();
            } else {
                return node.getIntegerValue();
            }
        } else if (pRootNode instanceof NullNode) {
            return null;
        } else if (pRootNode instanceof TrueNode) {
            return Boolean.TRUE;
        } else if (pRootNode instanceof FalseNode) {
            return Boolean.FALSE;
        } else if (pRootNode instanceof ArrayNode) {
            ArrayNode node = (ArrayNode) pRootNode;
            List<Object> resultList = new ArrayList<Object>();
            for (Iterator<ValueNode> i = node.iterator(); i.hasNext();) {
                ValueNode valueNode = i.next();
                Object resultObj = valueNodetoObject(valueNode);
                resultList.add(resultObj);
            }
            return resultList;
        } else {
            // Any node kind not handled above throws IllegalStateException.
            throw new IllegalStateException();
        }
    }

    /**
     * Transforms a JSON stringified attachment to an object
     */
    public void convertStringifiedJSONAttachmentToObject(Map<String, Object> pBusinessObject) {
        // Only AttachmentHandler instances are changed. A Map value is replaced by its own entry
        // under the same attribute name before parsing. Null or empty values, parse errors and a
        // JSON literal null all leave the field as it was. A parse result of null stores an empty
        // HashMap, and any other result replaces the field with the converted object.
        Object pFieldValue = pBusinessObject.get(mAttributeName);
        if (pFieldValue == null) {
            return;
        }
        if (pFieldValue instanceof Map) {
            // The nested map is read under the same key as the outer field.
            pFieldValue = ((Map) pFieldValue).get(mAttributeName);
        }
        if (this instanceof AttachmentHandler) {
            if (pFieldValue != null && pFieldValue.toString().length() > 0) {
                Object value = null;

                try {
                    ValueNode valueNode = new JSONParser(new StringReader(pFieldValue.toString())).parse();
                    if (valueNode == null) {
                        pBusinessObject.put(mAttributeName, new HashMap<String, Object>());
                    } else {
                        value = valueNodetoObject(valueNode);
                    }
                } catch (SajException ex) {
                    // A malformed JSON string leaves the business object unchanged.
                    value = null;
                }
                // A JSON null also converts to null, so the field keeps its original string.
                if (value != null) {
                    pBusinessObject.put(mAttributeName, value);
                }
            }
        }
    }

    /**
     * Calls the basic validations on the object
     */
    @Override
    public void validate(Map<String, Object> pBusinessObject, Map<String, Object> pRuleResults,
                         IBusinessObjectHandler pBOHandler) throws ValidationException {
        // When there is no validator, validation is skipped, including the attachment JSON
        // conversion.
        if (getValidator() != null) {
            if (this instanceof AttachmentHandler) {
                // Runs before the validator so it sees the parsed object rather than the JSON
                // string; this mutates the caller's business object.
                convertStringifiedJSONAttachmentToObject(pBusinessObject);
            }
            getValidator().validate(this, pBusinessObject, pRuleResults, pBOHandler, mBOHelper);
        }
    }

    /**
     * Returns the label for the BO handler
     */
    @Override
    public String getLabel() {
        return mBOHelper.getLabel();
    }

    /**
     * Assigns the label for the BO handler
     */
    public void setLabel(String pLabel) {
        mBOHelper.setLabel(pLabel);
    }

    /**
     * Returns the data label for the attribute handler
     */
    @Override
    public String getDataLabel() {
        return mBOHelper.getDataLabel();
    }

    /**
     * Assigns the datalabel for the BO handler
     */
    public void setDataLabel(String pDataLabel) {
        mBOHelper.setDataLabel(pDataLabel);
    }

    /**
     * Returns the custom attributes for the BO Handler
     */
    @Override
    public String getCustomAttr() {
        return mBOHelper.getCustomAttr();
    }

    /**
     * Assigns a custom attributes value to the BO Handler
     */
    public void setCustomAttr(String pCustomAttr) {
        mBOHelper.setCustomAttr(pCustomAttr);
    }

    /**
     * Returns a Map<String, String> of attachment IDs. Empty by default;
     * attachment handlers may override it.
     */
    @Override
    public Map<String, String> getAttachmentIds(Map<String, Object> pBusinessObject) {
        return Collections.emptyMap();
    }

    /**
     * Returns true if the database type is a String type
     */
    protected boolean isString(String pType) {
        // Matches on a case-sensitive prefix, so "VARCHAR(255)" and "CLOB" match but "varchar"
        // does not; a null type throws NullPointerException.
        return pType.startsWith("VARCHAR") || pType.startsWith("CLOB");
    }

    /**
     * to be overridden in instances, where the field could be a timestamp
     */
    @Override
    public boolean isTimestamp(String pFieldName) {
        return false; // nop
    }

    /**
     * returns a nonNull String.
     */
    protected String getNonNullString(final Object pObject) {
        return BusinessObjectHandlerBase.getNonNullString(pObject);
    }

    /**
     * returns true if the String is not null and not "" (either initial or trimmed)
     */
    protected boolean notEmpty(final String pValue) {
        // Whitespace-only strings count as empty.
        return pValue != null && !"".equals(pValue.trim());
    }

    /*******************************/
    /******* Abstract methods ******/
    /*******************************/

    /*
     * Reads the result set row into the business object
     */
    @Override
    public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException {
        // Delegates with a null closure; subclasses that need conversion override this.
        this.getRs2BusinessObject(pBusinessObject, pRs, null);
    }

    /**
     * get a IWhereClause fragment for the specified value
     */
    @Override
    abstract public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue);

    /**
     * Reads the result set row into the business object
     */
    abstract public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs, IObjectClosure pClosure)
            throws FreedomException;

    /**
     * generate update fragment
     */
    @Override
    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject) {
        // Uses a null closure; CurrencyHandler and DateHandler override this to pass themselves.
        return generateUpdateFragment(pBusinessObject, null);
    }

    /**
     * generate an UpdateFragment
     */
    abstract public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject, IObjectClosure pClosure);

    /**
     * generate an InsertFragment
     */
    @Override
    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject) {
        return generateInsertFragment(pBusinessObject, null);
    }

    /**
     * generate an InsertFragment
     */
    abstract public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, IObjectClosure pClosure);

    /**
     * generate an WhereFragment
     */
    public IWhereClause generateWhereFragment(String pFieldName, Object pValue, IFilterCondition pFilterClosure) {
        // Java chooses between this overload and the Collection one by static type, so a
        // Collection held in an Object variable takes the single-value path.
        return generateWhereFragment(pFieldName, pValue, pFilterClosure, null, null);
    }

    /**
     * generate an WhereFragment
     */
    @Override
    abstract public IWhereClause generateWhereFragment(String pFieldName, Object pValue, IFilterCondition pFilterClosure,
                                                       String pPrefix, String pSuffix);

    /**
     * generate an WhereFragment
     */
    public IWhereClause generateWhereFragment(String pFieldName, Collection<Object> pValue, IFilterCondition pFilterClosure) {
        // Same as the single-value form, with null prefix and suffix.
        return generateWhereFragment(pFieldName, pValue, pFilterClosure, null, null);
    }

    /**
     * generate an WhereFragment
     */
    abstract public IWhereClause generateWhereFragment(String pFieldName, Collection<Object> pValue,
                                                       IFilterCondition pFilterClosure, String pPrefix, String pSuffix);

    /**
     * generate Create Fragment
     */
    abstract public String generateCreateFragment();

    /**
     * generate Select Fragment
     */
    abstract public String generateSelectFragment();

    /**
     * Returns the field value unchanged; subclasses may convert it to its
     * database string form.
     */
    public String valueOf(String pField) {
        return pField;
    }

    /**
     * Returns the attribute name for the field
     */
    @Override
    public String getAttributeName() {
        return mAttributeName;
    }

    /**
     * Returns the UI type for the attribute
     */
    @Override
    public String getUiType() {
        return mUiType;
    }

    /**
     * Assigns the UI type for the attribute
     */
    public void setUiType(String pUiType) {
        this.mUiType = pUiType;
    }

    /**
     * Determines if the attribute/field type has a specific handler or not.
     */
    @Override
    public boolean hasHandler() {
        // True exactly when a BO helper has been assigned.
        if (null == mBOHelper) {
            return false;
        }
        return true;
    }

    /**
     * Returns the report interface data type for the field
     */
    @Override
    abstract public String getDataType();

    /**
     * Use this method when is necessary to take some action according to the field type
     */
    public Object convertFromBusinessObject(final Object pObject, final String pType) {
        // The default ignores pType and returns the value unchanged.
        return pObject;
    }

}
