/*
 * Declares one cell factory with an overload for each POI row type: HSSF for binary .xls sheets
 * and XSSF for .xlsx ones. Both overloads take the same key, title and style.
 */
package com.ibm.form.nitro.service.data;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * Creates the cell of a row in the column of a key, adding the column title when the key is new.
 */
public interface IExcelCellGenerator {

    HSSFCell createCell(HSSFRow pRow, String pKey, String pTitle, int pStyle);

    XSSFCell createCell(XSSFRow pRow, String pKey, String pTitle, int pStyle);
}
