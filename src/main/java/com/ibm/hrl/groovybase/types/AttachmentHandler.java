/*
 * Stores a file attachment attribute as database columns for an id and a file name, plus a uid
 * column when configured for Domino. It converts between those columns, the business object and
 * spreadsheet cells. A business object value can arrive as a JSON string; getAttachmentValue
 * parses it into a map and writes the map back, so later calls see the map. After a row is read,
 * getRs2BusinessObject fills in the uid, either from the uid column on Domino or by looking the id
 * up in the attachment data store. Export writes the file name as cell text and adds a hyperlink
 * to the content when a uid exists.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.datastore.model.IAttachmentData;
import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ExcelUtils;
import com.ibm.form.nitro.util.URIUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.types.validation.ComplexValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.ast.ValueNode;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

/*
 * Handle two fields (ID and filename) in the database
 */
public class AttachmentHandler extends ComplexDBTypeBase implements IBO2Spreadsheet, IBO2SpreadsheetHyperLink, IObjectClosure {
	/**
	 * These maps are static, so the Domino changes made in the constructor apply to every instance
	 * created afterwards.
	 */
	private static final Map<String, String> DB_TYPES = new HashMap<String, String>();
	private static final Map<String, String> FIELD_SUFFIXES = new HashMap<String, String>();

	/**
	 * mApplicationUID and the top-level form name below are used only to build the attachment URL
	 * in setHyperLink.
	 */
	private String mApplicationUID;
	private String mTopLevelFormName;

	static {
		DB_TYPES.put("id", "BIGINT");
		DB_TYPES.put("fileName", "VARCHAR(100)");
		FIELD_SUFFIXES.put("id", "id");
		FIELD_SUFFIXES.put("fileName", "fileName");
    }

	public AttachmentHandler(String pAttributeName, boolean pIsMandatory, String pApplicationUID, String pTopLevelFormName){
		super(pAttributeName);
		// The maps are changed before the column names are derived, so on Domino the uid part also
		// gets its own column name.
		if (RootModelImpl.sConfig.isDomino()) {
			// Domino attachments have a VARCHAR(36) unique IDs
			DB_TYPES.put("id", "VARCHAR(36)");
			// also add a CHAR(36) field for Domino to store the UUIDs
			if (!DB_TYPES.containsKey("uid")) {
				DB_TYPES.put("uid", "CHAR(36)");
			}
			if (!FIELD_SUFFIXES.containsKey("uid")) {
				FIELD_SUFFIXES.put("uid", "uid");
			}
		}
		// Names and types are assigned here rather than through super so that they include the
		// Domino changes above.
		mDBFieldNames = DBNamesGenerator.getDBFieldNames(pAttributeName, FIELD_SUFFIXES);
		mDBFieldTypes = DB_TYPES;
		this.mApplicationUID = pApplicationUID;
		this.mTopLevelFormName = pTopLevelFormName;
		// The hyperlink helper receives both closures, so cell text comes from setCellValue and
		// the link comes from setHyperLink in this class.
		mBOHelper = new ComplexHyperlinkBOTypeHelper(pAttributeName, pIsMandatory);
		mBOHelper.setBO2SpreadsheetClosure(this);
		((ComplexHyperlinkBOTypeHelper)mBOHelper).setBO2SpreadsheetHyperlinkClosure(this);
	}

	@Override
	public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs, IObjectClosure pObjectClosure) throws FreedomException {
		// The base class runs first, and the attachment map read below is taken from the business
		// object after that call.
		super.getRs2BusinessObject(pBusinessObject, pRs, pObjectClosure);
		Map<String, Object> map = getAttachmentValue(pBusinessObject);
		String uuid = null;
		Object o = null;
		if (RootModelImpl.sConfig.isDomino()) {
			o = map.get("uid");
			if (o != null && o instanceof String) {
				uuid = (String)o;
			}
		} else {
			o = map.get("id");
			if (o != null){
				String id = o.toString();
				// convert the id retrieved from DB to a String if it is not already one
				if (o instanceof Number) {
					// longValue drops any fraction, so a numeric 42.0 from the database becomes
					// "42", where toString would give "42.0".
					id = String.valueOf(((Number)o).longValue());
				} else {
					// if this is not a Number, it could be a non-null string
					try {
						// A string id that does not parse as a long, e.g. "abc", raises
						// InvalidAttachment before any lookup is made.
						Long.parseLong(id); // just to see if it can be converted to a long
					} catch (NumberFormatException ex) {
						throw new ServicesPlatformException(Messages.AttachmentHandler_CLFNI0315E_InvalidAttachment, new Object[] {id, uuid});
					}
				}
				IAttachmentData attachmentData = RootModelImpl.sDataStoreFactory.getAttachmentData();
				uuid = attachmentData.getUuidById(id);
			}
		}
		// A blank uid (null, empty or whitespace) is stored as null, so later checks only need to
		// handle null.
		if (StringUtils.isBlank(uuid)) {
			map.put("uid", null);
		} else {
			map.put("uid", uuid);
		}
	}

	@Override
	public Map<String, String> getAttachmentIds(Map<String, Object> pBusinessObject){
		Map<String, String> info = new HashMap<String, String>();
		Map<String, Object> subMap = getAttachmentValue(pBusinessObject);
		
		if(subMap != null){
			String id = getNonNullString(subMap.get("id"));
			String uid = getNonNullString(subMap.get("uid"));
			if (StringUtils.isBlank(id) && StringUtils.isBlank(uid)) {
				subMap.put("id", null);
				subMap.put("uid", null);
				subMap.put("fileName", null);
			} else if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(uid)) {
				info.put(id, uid);
			} else {
				throw new ServicesPlatformException(Messages.AttachmentHandler_CLFNI0315E_InvalidAttachment, new String[]{id, uid});
			}
		}
		
		return info; 
	}

	@Override
	public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject){
		// Passes this handler, as an IObjectClosure, to the base class's insert builder; the
		// update builder below does the same.
		return super.generateInsertFragment(pBusinessObject,this);
	}

	@Override
	public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject){
		return super.generateUpdateFragment(pBusinessObject,this);
	}
	
	//convert from business object to database object to be inserted or updated while generating insert or update statements 
	@Override 	
	public Object convertFromBusinessObject(Object pObject){	
			return convertFromBusinessObject(pObject,getDataType());
	}
	
	@Override
	public Object convertFromBusinessObject(Object pObject, String pType){
		// Null or blank values become null; for BIGINT, "  42 " becomes 42L, and a non-numeric
		// string throws NumberFormatException; other types get the trimmed string.
		if (pObject == null) return null;
		if ("".equals(pObject.toString().trim())) return null;
		String stringValue = pObject.toString().trim();
		if(pType.equalsIgnoreCase("BIGINT")){
			return Long.parseLong(stringValue);
		}else{
			return stringValue;
		}
	}
	
	//Convert from database value to business object
	@Override
	public Object convertToBusinessObject(Object pObject) throws FreedomException{
		// Always throws; for this handler, values from the database are turned into the business
		// object by getRs2BusinessObject.
		throw new ServicesPlatformException(Messages.Groovy_CLFNI0218E_This_Method_Should_Never_Be_Invoked);
	}	
	
	/**
	 * Replaces id and uid only when the attachment already has a non-empty id; a missing value or
	 * an empty id leaves the object unchanged.
	 */
	public void updateAttachmentId(Map<String, Object> pBusinessObject, String pId, String pUid){
		Map<String, Object> subMap = getAttachmentValue(pBusinessObject);
		if (subMap == null) {
			return;
		}
		String id = getNonNullString(subMap.get("id"));
		if (id.length() > 0) {
			subMap.put("id", pId);
			subMap.put("uid", pUid);
		}
	}
	
	public void updateAttachedFileName(Map<String, Object> pBusinessObject){
		Map<String, Object> subMap = getAttachmentValue(pBusinessObject);
		if (subMap == null) {
			return;
		}
		String fileName = getNonNullString(subMap.get("fileName"));
		if (fileName.length() > 0) {
		    // Cuts any directory part in either slash style, e.g. "C:\docs\a.pdf" becomes "a.pdf".
		    // Because index must be greater than 0, a name such as "/a.pdf", with its only
		    // separator first, is kept as it is.
		    int index = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
		    if (index > 0) {
		        fileName = fileName.substring(index + 1);
		        subMap.put("fileName", fileName);
		    }
		}
	}

    @Override
    public void setCellValue(HSSFCell pCell, Object pValue) {
		pCell.setCellValue(new HSSFRichTextString(getObjectValueAsNonNullString(pValue)));
	}

	@Override
	public void setHyperLink(HSSFCell pCell, Object pValue, IHttpHelper pHttpHelper) {
        // A link is added only when a uid exists. Its address is the base URL plus
        // "anon/org/contentload?content=", followed by the query-encoded secure URL made of the
        // base URL, "secure/org/data/", the application uid, the top-level form name,
        // "/attachment/" and the uid.
        Object uid = pValue == null ? null : ((Map<?, ?>)pValue).get("uid");
		if (null != pValue && null != uid) {
			HSSFHyperlink link = ExcelUtils.createUrlLink(pCell);
			StringBuilder sb = new StringBuilder();
			sb.append(pHttpHelper.getBaseURL());
			sb.append("anon/org/contentload?content=");
			String contentUrl = pHttpHelper.getBaseURL() + "secure/org/data/" + mApplicationUID + "/" + mTopLevelFormName + "/attachment/" + uid.toString();
			sb.append(URIUtils.encodeQuery(contentUrl));
			link.setAddress(sb.toString());
			pCell.setHyperlink(link);
		}
    }

	@Override
	protected IModelPropertyValidation getValidator() {
		return ComplexValidator.getInstance();
	}

    /**
     * A null value or a null fileName gives "", so the cell always receives a string.
     */
    private String getObjectValueAsNonNullString(Object pValue) {
        String valueToSet = null;
		if (pValue != null) {
			Map<?, ?> complexValue = (Map<?, ?>) pValue;
			Object fileNameAsObject = complexValue.get("fileName");
			if (fileNameAsObject == null) {
				valueToSet = "";
			} else {
				valueToSet = fileNameAsObject.toString();
			}
		} else {
			valueToSet = "";
		}
		return valueToSet;
    }

    @SuppressWarnings("unchecked")
	private Map<String, Object> getAttachmentValue(Map<String, Object> pBusinessObject) {
		// The stored value is null when nothing is attached, a JSON string, or an already
		// converted map.
		Object valueObj = pBusinessObject.get(mAttributeName);
		if (valueObj == null) { //nothing attached
			return null;
		}
		if (valueObj instanceof String) {
			JSONReader reader = new JSONReader(new StringReader(valueObj.toString()));
			try {
				ValueNode json = reader.readJSON();
				// The reader is closed and set to null so that the catch block does not close it a
				// second time.
				reader.close();
				reader = null;
				JSONValue jsonValue = new JSONValue(json);
				Map<?,?> map = jsonValue.getObjectValue();

				Map<String, Object> attachmentObj = new HashMap<String, Object>();
				JSONValue id = (JSONValue)map.get("id");
				JSONValue uid = (JSONValue)map.get("uid");
				JSONValue fileName = (JSONValue)map.get("fileName");

				if(id != null) {
					// An integer id such as 42 is stored as the string "42", so ids from JSON are
					// always strings in the map.
					String idStr = id.isInteger() ?
						Long.toString(id.getIntegerValue()) :
						id.getStringValue();	
					attachmentObj.put("id", idStr);
				}
				if(uid != null) attachmentObj.put("uid", uid.getStringValue());
				if(fileName != null) attachmentObj.put("fileName", fileName.getStringValue());
				// The parsed map replaces the JSON string in the business object, so each later
				// call takes the map branch without parsing again.
				pBusinessObject.put(mAttributeName, attachmentObj);
				return attachmentObj;
			} catch (Exception ex) {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				// Any read or parse failure is rethrown as ServicesPlatformException after the
				// reader is closed.
				throw new ServicesPlatformException(ex);
			}
		} else {
			return (Map<String, Object>)valueObj;
	}
	}
}
