/*
 * Fills HSSF rows (Apache POI's binary .xls format) from a business object. Both generate methods
 * take the same prefix key, prefix, row, cell generator, sheet and HTTP helper, and setContext
 * hands the generator an ISelectContext.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.web.IHttpHelper;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Writes a business object into a row of an Excel sheet.
 */
public interface IBO2ExcelGenerator {

    void setContext(ISelectContext pContext);

    /**
     * The prefix key, prefix, row and cell generator parameters match
     * IDBTypeHandler.getBusinessObject2Excel, which writes one field.
     */
    void generateExcel(Map<String, Object> pBusinessObject, String pPrefixKey, String pPrefix, HSSFRow pRow,
                       IExcelCellGenerator pCellGenerator, HSSFSheet pSheet, IHttpHelper pHttpHelper);

    void generateExcelForTable(Map<String, Object> pBusinessObject, String pPrefixKey, String pPrefix, HSSFRow pRow,
                               IExcelCellGenerator pCellGenerator, HSSFSheet pSheet, IHttpHelper pHttpHelper);
}
