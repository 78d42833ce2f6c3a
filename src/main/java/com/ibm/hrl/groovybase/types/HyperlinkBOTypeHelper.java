/*
 * Writes one business-object attribute into a spreadsheet row as a cell with hyperlink style 5.
 * The cell text comes from the value callback and the link from the hyperlink callback. Both
 * setBO2SpreadsheetClosure and setBO2SpreadsheetHyperlinkClosure must be called before
 * getBusinessObject2Excel, which uses the two callbacks in that order.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.web.IHttpHelper;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

public class HyperlinkBOTypeHelper extends SimpleBOTypeHelper {

	IBO2SpreadsheetHyperLink mBO2SpreadsheetHyperlinkClosure;

	HyperlinkBOTypeHelper(String pAttributeName, boolean pIsMandatory) {
		super(pAttributeName, pIsMandatory);
		// hyperlink cell style
		mStyle = 5;
	}

	/**
	 * @param pBO2ExcelHyperlinkClosure
	 *            the BO2ExcelHyperlinkClosure to set
	 */
	public void setBO2SpreadsheetHyperlinkClosure(
			IBO2SpreadsheetHyperLink pBO2ExcelHyperlinkClosure) {
		mBO2SpreadsheetHyperlinkClosure = pBO2ExcelHyperlinkClosure;
	}

	@Override
	public void getBusinessObject2Excel(Map<String, Object> pBo,
			String pPrefixKey, String pPrefix, HSSFRow pRow,
			IExcelCellGenerator pCellGenerator, IHttpHelper pHttpHelper) {

		Object attValue = pBo.get(mAttributeName);
		String key = pPrefixKey + mAttributeName;
		String title = pPrefix + getNormalizedTitle();

		// When the request parameter useFieldIDs is "true", the key replaces the normalized title
		// as the column title. For example, prefix key "a." and attribute "mail" give the title
		// "a.mail".
		String useFieldIDs = pHttpHelper.getParameter("useFieldIDs");
		if ("true".equals(useFieldIDs)) {
			title = key;
		}

		HSSFCell cell = pCellGenerator.createCell(pRow, key, title, mStyle);
		mBO2SpreadsheetClosure.setCellValue(cell, attValue);
		mBO2SpreadsheetHyperlinkClosure.setHyperLink(cell, attValue,
				pHttpHelper);
	}
}
