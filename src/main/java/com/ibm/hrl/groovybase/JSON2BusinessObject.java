/*
 * Turns a parsed JSON form record into a flat business-object map for storage.
 * generateBusinessObject runs three steps in order. constructJsonMap sorts the top-level JSON
 * properties into mRecordsMap (scalars and nested objects) and mRecordsArray (arrays).
 * constructBusinessObjectFromJSON reads those two maps through the form's field and table handlers
 * into mBusinessObject. constructBasicBusinessObject then adds title, timestamps and author data
 * from the current user. The three maps are instance fields that are never cleared, so a second
 * call on the same instance adds to and overwrites what the first left behind.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.AttachmentHandler;
import com.ibm.hrl.groovybase.types.NameHandler;
import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.NullNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.ValueNode;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *This is a Json to BusinessObject convertor class
 * 
 *it will parse AST of JSON document and  will convert  JSON object to BusinessObject
 * 
 * Overall Composition of BusinessObject
 *  general properties of inserting a form. 
 * includes all table properties 
 * 
 *
 */
public class JSON2BusinessObject
{
    /**
     * Result map returned by generateBusinessObject; keys are column-style names such as
     * flow_state, old_id and uid, or handler attribute names.
     */
    private Map<String, Object> mBusinessObject = new HashMap<String, Object>();

    /**
     * Scalar JSON values (as strings or null) and nested JSON objects (as maps), keyed by property
     * name; filled by constructJsonMap and read by the later steps.
     */
    private Map<String, Object> mRecordsMap = new HashMap<String, Object>();
    
    /**
     * JSON arrays keyed by property name, or by the enclosing object's name when the array is
     * called items, so table rows can be looked up by the table's attribute name.
     */
    private Map<String, ArrayNode> mRecordsArray = new HashMap<String, ArrayNode>();

    /**
     * Supplies the author and updater name, email and id in constructBasicBusinessObject.
     */
    private IUser mCurrentUser;

    /**
     * Form handler giving the application uid, form name, field handlers and the table handlers
     * map.
     */
    private IBusinessObjectHandler mHelper;

    public JSON2BusinessObject(IUser pCurrentUser, IBusinessObjectHandler pHelper)
    {
        this.mCurrentUser = pCurrentUser;
        this.mHelper = pHelper;
    }

    // builds tableObject of JSON data.
    private void recursivelyConstructBOlistfromJSON(ArrayNode pArrayNode, List<Map<String, Object>> pInnerBOlist)
    {
        // Walks each element of the array. Only ObjectNode elements become row maps, added to
        // pInnerBOlist after all their properties are processed; any other element is skipped.
        for (Iterator<Object> iterator = pArrayNode.iterator(); iterator.hasNext();)
        {
            Object objIter = iterator.next();
            if (objIter instanceof ObjectNode)
            {
                ObjectNode objNode = (ObjectNode) objIter;
                // creates Map<String,Object> Object for tableObject object
                // properties.
                Map<String, Object> innerMap = new HashMap<String, Object>();
                Object[] propArray = objNode.getProperties().toArray();

                for (Object index : propArray)
                {
                    if (index instanceof PropertyNode)
                    {
                        PropertyNode elem = (PropertyNode) index;
                        // An object-valued property is either a nested table wrapper or a plain
                        // object such as an attachment. Arrays inside it become row lists: under
                        // the outer property name when the array is named items, otherwise under
                        // the array's own name. Example: t2: {innerFormId, items: [...]} stores
                        // the rows under t2 and, because innerFormId is present, drops the wrapper
                        // map itself.
                        if (elem.getValue() instanceof ObjectNode)
                        {
                            ObjectNode nestObjNode = (ObjectNode) elem.getValue();
                            Object[] nestPropArray = nestObjNode.getProperties().toArray();
                            Map<String, Object> nestObjMap = new HashMap<String, Object>();
                            for (Object el : nestPropArray)
                            {
                                if (el instanceof PropertyNode)
                                {
                                    PropertyNode e = (PropertyNode) el;
                                    if ((Object) e.getValue() instanceof ArrayNode)
                                    {
                                        List<Map<String, Object>> innerBOlist = new ArrayList<Map<String, Object>>();
                                        ArrayNode arrayNode = (ArrayNode) (Object) e.getValue();
                                        if (e.getName().toString().equals("items"))
                                        {
                                            // The list is stored before the recursive call fills
                                            // it; the map holds the same list reference, so the
                                            // rows appear once recursion returns.
                                            innerMap.put(elem.getName().toString(), innerBOlist);
                                        }
                                        else
                                        {
                                            innerMap.put(e.getName().toString(), innerBOlist);
                                        }
                                        recursivelyConstructBOlistfromJSON(arrayNode, innerBOlist);
                                    }else if(e.getName().toString().equalsIgnoreCase("innerFormId")){
                                    	// A null map marks this object as a table wrapper, so the
                                    	// check after the loop leaves it out of the row.
                                    	nestObjMap = null;
                                    }else{
                                        // Other nested values become strings, with a JSON null
                                        // turned into Java null.
                                        nestObjMap.put(e.getName().toString(),
                                            ((Object) e.getValue() instanceof NullNode) ? null : e.getValue().toString());
                                    }
                                }
                            }
                            if (nestObjMap != null)
                            {
                                innerMap.put(elem.getName().toString(), nestObjMap);
                            }
                        }
                        else if ((Object) elem.getValue() instanceof ArrayNode)
                        {
                            // An array directly on a row property is a nested table; its rows are
                            // built recursively and stored under the property name.
                            List<Map<String, Object>> innerBOlist = new ArrayList<Map<String, Object>>();
                            ArrayNode arrayNode = (ArrayNode) (Object) elem.getValue();
                            recursivelyConstructBOlistfromJSON(arrayNode, innerBOlist);
                            innerMap.put(elem.getName().toString(), innerBOlist);
                        }
                        else
                        {
                            // Scalars are kept as their node text, or as null for a JSON null.
                            innerMap.put(elem.getName().toString(),
                                ((Object) elem.getValue() instanceof NullNode) ? null : elem.getValue().toString());
                        }
                    }else if ( index instanceof AttachmentHandler)
                    {
                        // Attachment data is taken from mRecordsMap rather than from this row, and
                        // is written into mBusinessObject rather than innerMap.
                        String key = ((AttachmentHandler)index).getAttributeName();
                        Object value = mRecordsMap.get(key);
                        constructFileAttachmentHandler(key, value);
                    }
                }
                pInnerBOlist.add(innerMap);
            }
        }
    }

    /**
     * Construct FileAttachmentHandler object properties
     * 
     * @param pKey
     * @param pValue
     */
    @SuppressWarnings("unchecked")
    private void constructFileAttachmentHandler(String pKey, Object pValue)
    {
        // A missing value yields an empty map, so the key is always present in mBusinessObject.
        // valueMap is the same map instance that gets stored. The loop therefore rewrites its
        // values in place through getNonNullString, which also changes the map held in
        // mRecordsMap.
        Map<String, Object> valueMap = pValue != null ? (Map<String, Object>) pValue : new HashMap<String, Object>();
        mBusinessObject.put(pKey, valueMap);
        for (Map.Entry<String, Object> index : valueMap.entrySet())
        {
            ((Map<String, Object>) mBusinessObject.get(pKey)).put(BusinessObjectHandlerBase.getNonNullString(index.getKey()),
                BusinessObjectHandlerBase.getNonNullString(index.getValue()));
        }
    }

    /**
     * Construct BusinessObject from JSON Document
     * 
     * @param pUid
     */
    private void constructBusinessObjectFromJSON(String pUid)
    {
        // The JSON names flowState and id are stored under the column names flow_state and old_id;
        // JSONResultsGenerator emits flow_state and key under the names flowState and id.
        mBusinessObject.put("flow_state", BusinessObjectHandlerBase.getNonNullString(mRecordsMap.get("flowState")));
        mBusinessObject.put("old_id", BusinessObjectHandlerBase.getNonNullString(mRecordsMap.get("id")));
        mBusinessObject.put("application_uid", mHelper.getApplicationUID()); 
        
        //Get the doc uid from the CRUD and the JSON.  Need to make sure they match if this is an update.
        Object uuid = mRecordsMap.get("uid");
        // Uid resolution has three cases. A blank JSON uid takes pUid, or a fresh random UUID when
        // pUid is null. A JSON uid that matches pUid, or comes with no pUid, is kept only if it
        // parses as a UUID. A JSON uid that differs from pUid fails with the mismatched-uids
        // error. Example: JSON uid abc with pUid null fails UUID.fromString and is replaced by a
        // random UUID.
        if (uuid == null || "".equals(uuid.toString().trim()))
        {
            uuid = pUid!=null?pUid:UUID.randomUUID().toString();
        }
        else if (pUid==null || pUid.equals(uuid.toString().trim()))
        {
            // an invalid uid from the JSON is replaced by a new random one
            try
            {
                UUID.fromString(uuid.toString().trim());
            }
            catch (IllegalArgumentException ex)
            {
                uuid = UUID.randomUUID().toString();
            }
        }
        else
        {
            throw new ServicesPlatformException(Messages.JSON2BusinessObject_CLFNI0310E_MismatchedUids);
        }
        
        mBusinessObject.put("uid", uuid);
        
        mBusinessObject.put("pressed_button", mRecordsMap.get("pressedButton"));
        mBusinessObject.put("invitecode", "");
       
        Object draftOwnerId = mRecordsMap.get("draft_ownerid");
        // An absent or empty draft_ownerid leaves the key out of the business object rather than
        // storing an empty value.
        if (draftOwnerId != null && !"".equals(draftOwnerId.toString()))
        {
            mBusinessObject.put("draft_ownerid", draftOwnerId);
        }
        
        Collection<IDBTypeHandler> helpers = mHelper.getFieldHandlers().values();

        // Attachment and name fields are copied as maps of strings. Every other field is stored
        // through getNonNullString, so a field missing from the JSON still gets a key.
        for (IDBTypeHandler helper : helpers)
        {
            if(helper instanceof AttachmentHandler || helper instanceof NameHandler){
                String key = helper.getAttributeName();
                Object value = mRecordsMap.get(key);
                constructFileAttachmentHandler(key, value);
            }else{
                String key = helper.getAttributeName();
                Object value = mRecordsMap.get(key);
                mBusinessObject.put(key, BusinessObjectHandlerBase.getNonNullString(value));
            }
        }
        // Each table attribute in the helpers map is looked up in mRecordsArray. An ArrayNode
        // found there becomes a list of row maps; a table absent from the JSON adds no key.
        for (Map.Entry<String, IBusinessObjectHandler> entry : mHelper.getHelpersMap().entrySet())
        {
            List<Map<String, Object>> innerBOlist = new ArrayList<Map<String, Object>>();
            String attName = entry.getKey();
            Object value = mRecordsArray.get(attName);
            if(value instanceof PropertyNode)
            {
                PropertyNode  elem = (PropertyNode) value;
                mBusinessObject.put(elem.getName().toString(),elem.getValue().toString());
            }else if(value instanceof ArrayNode){
                ArrayNode arrayNode = (ArrayNode) value;
                recursivelyConstructBOlistfromJSON(arrayNode, innerBOlist);
                mBusinessObject.put(attName,innerBOlist);
            }
            
        }
    }

    /**
     * Construct basic business object
     */

    private void constructBasicBusinessObject()
    {
        // Runs after the JSON steps, so these values replace any same-named keys written earlier.
        // Both author and updater fields take the current user, creation_time is the moment of
        // this call, and updated comes from the JSON record.
        mBusinessObject.put("title", mHelper.getFormName());
        mBusinessObject.put("creation_time", new Timestamp((new Date()).getTime()));
        mBusinessObject.put("updated", mRecordsMap.get("updated"));
        mBusinessObject.put("author_name", mCurrentUser.getDisplayName());
        mBusinessObject.put("author_email", mCurrentUser.getEmail());
        mBusinessObject.put("updater_name", mCurrentUser.getDisplayName());
        mBusinessObject.put("ownerid", mCurrentUser.getUserId());
        mBusinessObject.put("updaterid", mCurrentUser.getUserId());
    }

    @SuppressWarnings("unchecked")
    private void constructJsonMap(Object[] pPropArray, StringNode tableId, Map<String, Object> pMap)
    {
        // Sorts each property by value type. Nested objects recurse with the property name as
        // tableId and their own map, then are stored in mRecordsMap. Arrays go to mRecordsArray.
        // Scalars go to pMap when recursing, otherwise straight into mRecordsMap; non-PropertyNode
        // entries are ignored.
        for (Object index : pPropArray)
        {
            if (index instanceof PropertyNode)
            {
                PropertyNode elem = (PropertyNode) index;
                if (elem.getValue() instanceof ObjectNode)
                {
                    ObjectNode objNode = (ObjectNode) elem.getValue();
                    Map<String, Object> map = new HashMap<String, Object>();
                    constructJsonMap(objNode.getProperties().toArray(), elem.getName(), map);
                    mRecordsMap.put(elem.getName().toString(), (Object) map);
                }
                else if ((Object) elem.getValue() instanceof ArrayNode)
                {
                    ArrayNode arrayNode = (ArrayNode) (Object) elem.getValue();
                    // An items array inside a nested object is filed under that object's name.
                    // Example: t1: {innerFormId: F2, items: [...]} stores the array under t1,
                    // which is how constructBusinessObjectFromJSON finds it through the helpers
                    // map key t1.
                    if (elem.getName().toString().equals("items") && tableId != null)
                    {
                        mRecordsArray.put(tableId.toString(), arrayNode);
                    }
                    else
                    {
                        mRecordsArray.put(elem.getName().toString(), arrayNode);
                    }
                }
                else
                {
                    ValueNode node = elem.getValue();
                    // A property with no value node is rejected with a user error naming the
                    // property.
                    if (node == null)
                    {
                        throw new UseUserException(Messages.JSON2BusinessObject_CLFNI0319E_InvalidJSONValue,
                            new Object[] { elem.getName().toString() } );
                    }
                    String value = ((Object) node instanceof NullNode) ? null : node.toString();
                    if (pMap != null)
                    {
                        pMap.put(elem.getName().toString(), value);
                    }
                    else
                    {
                        mRecordsMap.put(elem.getName().toString(), (Object) value);
                    }
                }
            }
        }
    }

    public Map<String, Object> generateBusinessObject(ObjectNode pObjNode, String pUid)
    {
        // Starts with a null tableId and null map so top-level scalars land directly in
        // mRecordsMap. The step order matters because each later step reads what the earlier ones
        // filled; the returned map is the internal field itself.
        Object[] propArray = pObjNode.getProperties().toArray();
        constructJsonMap(propArray, null, null);
        constructBusinessObjectFromJSON(pUid);
        constructBasicBusinessObject();
        return mBusinessObject;
    }
}
