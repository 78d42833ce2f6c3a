package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.BusinessObjectHandlerBase;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BOTypeHelper implements IBO2Spreadsheet {
	protected String mAttributeName;
	protected String mAttributeLabel;
	protected String mAttributeDataLabel = null;
	protected String mAttributeCustomAttr = null;
	protected boolean mIsMandatory;
	protected IBO2Spreadsheet mBO2SpreadsheetClosure;
	protected int mStyle;
	
	BOTypeHelper(String pAttributeName, boolean pIsMandatory){
		mAttributeName = pAttributeName;
		mAttributeLabel = pAttributeName;
		mIsMandatory = pIsMandatory;
		mBO2SpreadsheetClosure = this;
		mStyle = 0;
	}
	
	public void setLabel(String pLabel){
		mAttributeLabel = pLabel;
	}
	
	public String getLabel(){
		return mAttributeLabel;
	}
	
	public String getName(){
		return mAttributeName;
	}
	
	public void setDataLabel(String pDataLabel) {
		mAttributeDataLabel = pDataLabel;
    }
	
	/**
	 * @return Returns the mAttributeDataLabel.
	 */
	public String getDataLabel() {
		return mAttributeDataLabel;
    }

	public void setCustomAttr(String pCustomAttr) {
		mAttributeCustomAttr = pCustomAttr;
    }
	
	/**
	 * @return Returns the mAttributeCustomAttr.
	 */
	public String getCustomAttr() {
		return mAttributeCustomAttr;
    }

	public void setIsMandatory(boolean pIsMandatory){
		mIsMandatory = pIsMandatory;
	}
	
	public boolean isMandatory(){
		return mIsMandatory;
	}

	public void setBO2SpreadsheetClosure(IBO2Spreadsheet pBO2ExcelClosure){
		mBO2SpreadsheetClosure = pBO2ExcelClosure;
	}
	
	public void setStyle(int pStyle) {
	    mStyle = pStyle;
	}

	public abstract void getBusinessObject2Xml(Document pDocument, Element pNode, Map<String, Object> pBo);
	public abstract void getXml2BusinessObject(Element pNode, Map<String, Object> pBo); 
	
	public void getBusinessObject2Excel(Map<String, Object> pBo, String pPrefixKey, String pPrefix, HSSFRow pRow, IExcelCellGenerator pCellGenerator, IHttpHelper pHttpHelper) {
		Object attValue = pBo.get(mAttributeName); // get the attribute value

		// Use the field name as the ID
		String key = pPrefixKey + mAttributeName;
		
		String useFieldIDs = pHttpHelper.getParameter("useFieldIDs");
		
		String title =  pPrefix + getNormalizedTitle();
		
		if("true".equals(useFieldIDs)){
			title = key;
		}
		
		HSSFCell cell = pCellGenerator.createCell(pRow, key, removeFormulaInjectionChars(title), mStyle);
		mBO2SpreadsheetClosure.setCellValue(cell, attValue);
	}

    protected String removeFormulaInjectionChars(String cellValue){
    	String r = cellValue;
		if(cellValue != null){
	    	String strVal = cellValue.trim();
			r = strVal.replaceAll("^('*)([\\=\\s\\@\\+\\-]+)(.*)", "$1$3");
		}
		return r; 
    }

	@Override
	public void setCellValue(HSSFCell pCell, Object pValue) {
		String value = getNonNullString(pValue);
		value = removeFormulaInjectionChars(value);
        if (value.length() > 32767) {
            int row = pCell.getRowIndex();
            int col = pCell.getColumnIndex();
			throw new UseUserException(Messages.ApplicationHandler_CLFNI000341E_ExcelExportError1, new Object[]{row, col});
        }
		pCell.setCellValue(new HSSFRichTextString(value));
	}

    protected String getNonNullString(Object pObject)
    {
    	return BusinessObjectHandlerBase.getNonNullString(pObject);
    }
    
    protected String removeUnexpectedTextNodeChars(String pStr){
		String xml10pattern = "[^"
		        + "\u0009\r\n"
		        + "\u0020-\uD7FF"
		        + "\uE000-\uFFFD"
		        + "\ud800\udc00-\udbff\udfff"
		        + "]";  
		return pStr.replaceAll(xml10pattern, "");
    }
    
	protected String getTextValue(Element pElement) {
		if (null == pElement) {
			return null;
		}
        StringBuffer textValue = new StringBuffer(); 

        NodeList children = pElement.getChildNodes();
        for (int j=0;j<children.getLength();j++) {
            Node child = children.item(j);
            short nodeType = child.getNodeType();

            if ( (Node.CDATA_SECTION_NODE == nodeType) || (Node.TEXT_NODE == nodeType) ) {
                textValue.append(child.getNodeValue());
            }
        }

        String returnValue = textValue.toString();
        return "".equals(returnValue) ? null : returnValue;
    }
    
	protected String getNormalizedTitle(){
		String normalizedTitle = null;
        if (mAttributeDataLabel != null && !mAttributeDataLabel.equals("")){
        	normalizedTitle = mAttributeDataLabel;
        }else{
        	normalizedTitle = mAttributeLabel;
        }
        if ((null == normalizedTitle) || (0 == normalizedTitle.length())) {
        	normalizedTitle = mAttributeName;
        }
        
        return normalizedTitle;
	}

}
