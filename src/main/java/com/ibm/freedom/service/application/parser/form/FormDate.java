package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class representing a Form Date Field
 */
public class FormDate extends OverviewAbleFormField
{
    private String mDateStyle;
    
    /**
     * Constructor
     */
    public FormDate()
    {
        // TYPE_DATE makes isDate() true for this field.
        super(FormField.TYPE_DATE);
    }
    
    /**
     * Return value of dateStyle
     * @return dateStyle
     */  
    public String getDateStyle()
    {
        return mDateStyle;
    }
       
    /**
     * Parse the elements that are peculiar to this sub-class of FormField
     * 
     * @param pXpath
     * @param pFieldNode
     * @param pFieldNameMap
     * @param pFieldUidMap
     * @param pFileName
     * @throws XPathExpressionException
     */
    @Override
    protected boolean finishParse(XPath pXpath,
                                  Node pFieldNode,
                                  HashMap<String, FormField> pFieldNameMap,
                                  HashMap<String, FormField> pFieldUidMap,
                                  String pFileName)
                      throws XPathExpressionException
    {        
        boolean result = super.finishParse(pXpath,
                                           pFieldNode,
                                           pFieldNameMap,
                                           pFieldUidMap,
                                           pFileName);
        
        // On a failed superclass parse the style is not read and stays null, so getDateStyle() can
        // return null.
        if (result)
        {
            String value = Utils.getAttributeValue("dateStyle", pFieldNode);
            // length() expects Utils to return a string, not null. An empty dateStyle becomes
            // "short"; "long" is kept as given.
            mDateStyle = ((0 != value.length()) ? value : "short");
        }
        
        return result;
    }
    
    /**
     * Generate string output for this sub-class of the FormField
     * 
     * @param pBuf
     * @param pPadding
     */
    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        super.finishToString(pBuf, pPadding);
        pBuf.append(pPadding).append("    dateStyle=\"").append(mDateStyle).append("\"\n");
    }
    
}
