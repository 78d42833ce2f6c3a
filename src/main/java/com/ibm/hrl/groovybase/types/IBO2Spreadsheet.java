package com.ibm.hrl.groovybase.types;

import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * 
 * 
 *         A closure to convert a GroovyBase business object to an Excel cell
 */
public interface IBO2Spreadsheet {

	/**
	 * Sets the correct value into the cell
	 * 
	 * @param pCell
	 *            The HSSF cell to set to
	 * @param pValue
	 *            The attribute's object from the business object
	 */
	void setCellValue(HSSFCell pCell, Object pValue);

}
