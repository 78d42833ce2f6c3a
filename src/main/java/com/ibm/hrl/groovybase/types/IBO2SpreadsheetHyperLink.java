package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.web.IHttpHelper;

import org.apache.poi.hssf.usermodel.HSSFCell;

/** 

 * 
 *         A closure to convert a GroovyBase business object's target to an
 *         hyperlink in an Excel cell
 */
public interface IBO2SpreadsheetHyperLink {

	/**
	 * Converts the value into a hyper link
	 * 
	 * @param pCell
	 *            The HSSF cell to set to
	 * @param pFieldValue
	 *            The attribute's object from the business object
	 * @param pHttpHelper
	 *            The helper of the current request
	 */
	void setHyperLink(HSSFCell pCell, Object pFieldValue,
			IHttpHelper pHttpHelper);
}
