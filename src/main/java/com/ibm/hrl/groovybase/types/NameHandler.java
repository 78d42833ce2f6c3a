/*
 * Maps a person or group name that is stored as one external-id column. On read, it enriches the
 * value with a display name, email and type looked up in the organization's user model. On export,
 * the cell shows the abbreviated id and, when the enriched map has an email, a mailto hyperlink.
 * NameBOTypeHelper reaches both steps through the callbacks set in the constructor. Ordering
 * lowercases the base order-by fragment.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IMember;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ExcelUtils;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.NameValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

public class NameHandler extends ComplexDBTypeBase implements IBO2Spreadsheet,
		IBO2SpreadsheetHyperLink {

	private static final Map<String, String> DB_TYPES = new HashMap<String, String>();
	private static final Map<String, String> FIELD_SUFFIXES = new HashMap<String, String>();

	private static final String MAIL_TO_WORD = "mailto:";

	static {
		DB_TYPES.put("id", "VARCHAR(255)");
		FIELD_SUFFIXES.put("id", "id");
	}

	public NameHandler(final String pAttributeName, final boolean pIsMandatory) {

		super(pAttributeName, DBNamesGenerator.getDBFieldNames(pAttributeName,
				FIELD_SUFFIXES), DB_TYPES);

		mBOHelper = new NameBOTypeHelper(pAttributeName, pIsMandatory);
		mBOHelper.setBO2SpreadsheetClosure(this);
		((NameBOTypeHelper) mBOHelper)
				.setBO2SpreadsheetHyperlinkClosure(this);

	}

	@Override
	public void getRs2BusinessObject(Map<String, Object> pBusinessObject,
			Map<String, Object> pRs, IObjectClosure pObjectClosure)
			throws FreedomException {

		super.getRs2BusinessObject(pBusinessObject, pRs, pObjectClosure);
		// After the base read, the attribute value is cast to a map holding the raw "id".
		Map<String, Object> map = (Map<String, Object>) (pBusinessObject
				.get(mAttributeName));
		
		Object o = map.get("id");
		// Only a String id is enriched, and the trimmed id replaces the raw one in the map. A user
		// supplies a display name, an email and the type "user". A group supplies its group name,
		// a null email and the type "group". An unknown id is shown as its own display name, with
		// null email and type.
		if (o != null && o instanceof String) {
			String memberId = o.toString().trim();
			IMember member = null;
			member = RootModelImpl.sOrgModel.getContainer().getUserModel()
					.getMemberByExternalId(memberId);

			map.put("id", memberId);
			
			if (member != null) {
				if (member instanceof IUser) {
					map.put("displayName", ((IUser) member).getDisplayName());
					map.put("email", ((IUser) member).getEmail());
					map.put("type", "user");
				} else if (member instanceof IGroup) {
					map.put("displayName", ((IGroup) member).getGroupName());
					map.put("email", null);
					map.put("type", "group");
				}
			} else {
				// the id is not a known member, so it is shown as is
				map.put("displayName", memberId);
				map.put("email", null);
				map.put("type", null);

			}

		}
	}

	private String getAbbreviatedId(String pFullId) {
		// Strips the attribute markers from a full id. For example, "CN=A B/OU=X/O=Y/C=Z" becomes
		// "A B/X/Y/Z".
		return pFullId.replace("CN=", "").replaceAll("/OU=", "/")
				.replace("/O=", "/").replace("/C=", "/");
	}

	@Override
	public void setCellValue(HSSFCell pCell, Object pValue) {
		// A null value or a missing id gives an empty string, and a blank id is written unchanged.
		String id = getObjectValueAsNonNullString(pValue, "id");
		if (StringUtils.isNotBlank(id)) {
			id = getAbbreviatedId(id);
		}
		pCell.setCellValue(new HSSFRichTextString(id));
	}

	@Override
	public void setHyperLink(HSSFCell pCell, Object pValue,
			IHttpHelper pHttpHelper) {
		if (pValue != null) {

			String email = (String) ((Map<String, Object>) pValue).get("email");

			// Groups and unknown ids have a null email, so they get no link.
			if (StringUtils.isNotBlank(email)) {
				HSSFHyperlink link = ExcelUtils.createUrlLink(pCell);
				link.setAddress("mailto:" + email);
				pCell.setHyperlink(link);
			}
		}
	}

	private String getObjectValueAsNonNullString(Object pValue, String pKey) {
		String val = "";
		if (null != pValue) {
			val = ((Map<String, Object>) pValue).get(pKey) != null ? ((Map<String, Object>) pValue).get(
					pKey).toString() : "";
		}
		return val;
	}

	@Override
	protected IModelPropertyValidation getValidator() {
		return NameValidator.getInstance();
	}

	@Override
	public String generateOrderByFragment() {
		// Names should be sorted ignoring case
		return "LOWER ("  + super.generateOrderByFragment() + ")";
	}

}
