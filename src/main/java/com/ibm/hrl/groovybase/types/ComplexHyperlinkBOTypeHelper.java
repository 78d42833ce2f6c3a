/*
 * Extends the nested-map XML helper for attributes that refer to attachments. Before XML output it
 * adds to the inner map a content type, looked up by attachment id in thread-local storage, and
 * records that id in a thread-local set of attachments in use. For spreadsheet export it writes
 * the whole attribute value into one cell and then adds a hyperlink through a closure. That
 * closure must first be supplied through setBO2SpreadsheetHyperlinkClosure. Reading XML copes with
 * a missing element and leaves an empty inner map.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComplexHyperlinkBOTypeHelper extends ComplexBOTypeHelper {

    /**
     * Must be set before getBusinessObject2Excel runs, because that method calls it without a null
     * check.
     */
    protected IBO2SpreadsheetHyperLink mBO2SpreadsheetHyperlinkClosure;

    /**
     * Generic constructor
     *
     * @param pAttributeName Name of the attribute
     * @param pIsMandatory   Sets whether this is mandatory or not
     */
    ComplexHyperlinkBOTypeHelper(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName, pIsMandatory);
        // Cell style index used when this attribute's cell is created during spreadsheet export.
        mStyle = 5;
    }

    public void setBO2SpreadsheetHyperlinkClosure(IBO2SpreadsheetHyperLink pBO2SpreadsheetHyperlinkClosure) {
        mBO2SpreadsheetHyperlinkClosure = pBO2SpreadsheetHyperlinkClosure;
    }

    @Override
    protected void postProcessInnerMap(Map<String, Object> pInnerMap) {
        final Map<String,String> attachmentContentMap = (Map<String,String>)ThreadLocalStorage.getThreadLocal("attachmentContentMap", Map.class); // map ID to content type
        final Set<String> inUseAttachments = (Set<String>) ThreadLocalStorage.getThreadLocal("attachmentInUseSet", Set.class);
        // When no content-type map is in thread-local storage, nothing changes and the in-use set
        // is not updated either.
        if (attachmentContentMap != null) {
            Object idObj = pInnerMap.get("id");
            if (idObj == null)
                return;

            String id;
            // Numeric ids are turned into their long decimal form, so Integer 42 and Long 42 both
            // become "42" and match String keys; any other type is cast to String.
            if (idObj instanceof Number)
                id = String.valueOf(((Number)idObj).longValue());
            else
                id = (String) idObj;

            final String contentType = attachmentContentMap.get(id);
            if (contentType != null)
                pInnerMap.put("contentType", contentType);

            // The set is filled as a side effect, so every attachment written during this thread's
            // export is recorded for the caller.
            if (inUseAttachments != null) {    // collect the ids of the attachments in use
                inUseAttachments.add(id);
            }
        }
    }

    @Override
    public void getBusinessObject2Excel(Map<String, Object> pBo, String pPrefixKey, String pPrefix, HSSFRow pRow, IExcelCellGenerator pCellGenerator, IHttpHelper pHttpHelper)
    {
        // Set the value itself
        Object attValue = pBo.get(mAttributeName);
        String key = pPrefixKey + mAttributeName;
        String title = pPrefix + getNormalizedTitle();

        // When the request asks for field ids, the column title is the prefixed key instead of the
        // normalised display title.
        String useFieldIDs = pHttpHelper.getParameter("useFieldIDs");
        if ("true".equals(useFieldIDs))
        {
            title = key;
        }

        // The cell is created under the key and title, filled with the raw attribute value, then
        // given the hyperlink built from that same value and the request helper.
        HSSFCell cell = pCellGenerator.createCell(pRow, key, title, mStyle);
        mBO2SpreadsheetClosure.setCellValue(cell, attValue);
        // Add the hyperlink
        mBO2SpreadsheetHyperlinkClosure.setHyperLink(cell, attValue, pHttpHelper);

    }

    @Override
    public void getXml2BusinessObject(Element pElement, Map<String, Object> pBusinessObject) {
        // Create an inside map
        pBusinessObject.put(mAttributeName, new HashMap<String, Object>());
        NodeList list = pElement.getElementsByTagName(mAttributeName);
        // Retrieve the first element. This should be the only one
        if (list != null && list.getLength() > 0) {
            list = list.item(0).getChildNodes();

            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (Node.ELEMENT_NODE == child.getNodeType()) {
                    String tagName = ((Element) child).getTagName();
                    String textValue = getTextValue((Element) child);
                    ((Map<String, Object>) pBusinessObject.get(mAttributeName)).put(tagName, textValue);
                }
            }
        }
    }


}
