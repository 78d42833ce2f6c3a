/*
 * Per-field logic that a form handler calls into. A handler copies its field between a result-set
 * row map and a business object map, between DOM elements and the object, and into an Excel row.
 * It also checks the field and yields the insert, update, where and order-by fragments for the
 * form's SQL.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.FreedomException;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles one field of a form: its database fragments, its conversions between the result set,
 * the business object, XML and Excel, and its validation.
 */
public interface IDBTypeHandler {

    String getUid();

    String getAttributeName();

    String getUiType();

    String getDataType();

    String getLabel();

    String getDataLabel();

    String getCustomAttr();

    boolean isMandatory();

    boolean hasHandler();

    boolean isTimestamp(String pFieldName);

    Map<String, String> getAttachmentIds(Map<String, Object> pBusinessObject);

    /**
     * Reads from pRs and writes into pBusinessObject, returning nothing; both maps belong to the
     * caller.
     */
    void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException;

    void getBusinessObject2Xml(Document pDocument, Element pElement, Map<String, Object> pBusinessObject);

    void getXml2BusinessObject(Element pElement, Map<String, Object> pBusinessObject);

    void getBusinessObject2Excel(Map<String, Object> pBo, String pPrefixKey, String pPrefix, HSSFRow pRow,
                                 IExcelCellGenerator pCellGenerator, IHttpHelper pHttpHelper);

    void validate(Map<String, Object> pBusinessObject, Map<String, Object> pRuleResults,
                  IBusinessObjectHandler pBOHandler) throws ValidationException;

    IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject);

    IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject);

    IWhereClause generateWhereFragment(String pFieldName, Object pValue, IFilterCondition pFilterClosure,
                                       String pPrefix, String pSuffix);

    /**
     * Takes the search text, a flag saying whether that text is a number, and a separate date form
     * of it.
     */
    IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue);

    /**
     * Returns a plain String, while the other generate methods return fragment types.
     */
    String generateOrderByFragment();
}
