package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * ExtendedFormField -- fields that can have the: - label tag - description tag - hint tag - labelledBy
 * tag
 */
public abstract class ExtendedFormField extends FormField
{
    /**
     * Each of these stays null until finishParse runs; setLabel can replace the label afterwards.
     */
    private String mDescription;
    private String mHint;
    private String mLabel;
    private String mLabelledBy;
    
    ExtendedFormField(String pType)
    {
        super(pType);
    }
    
    /**
     * Return the form field's description
     * 
     * @return the description
     */
    public String getDescription()
    {
        return mDescription;
    }
    
    /**
     * Return the form field's hint
     * 
     * @return the hint
     */
    public String getHint()
    {
        return mHint;
    }
    
    /**
     * Return the form field's label
     * 
     * @return the label
     */
    public String getLabel()
    {
        return mLabel;
    }

    public void setLabel(String pLabel)
    {
        this.mLabel = pLabel;
    }
        
    /**
     * Return the form field's labelledBy value
     * 
     * @return the fieldName referred to by labelledBy
     */
    public String getLabelledBy()
    {
        return mLabelledBy;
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
        // This level never fails a parse. Subclasses call it first, so these four values are read
        // before their own.
        boolean result = true;
        
        mLabel = Utils.getFirstChildTextValue("label", pFieldNode);
        mDescription = Utils.getFirstChildTextValue("description", pFieldNode);
        mHint = Utils.getFirstChildTextValue("hint", pFieldNode);
        mLabelledBy = Utils.getFirstChildTextValue("labelledBy", pFieldNode);
        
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
        // A null value is written as the text null inside the quotes, as happens when toString
        // runs before parsing.
        pBuf.append(pPadding).append("    description=\"").append(mDescription).append("\"\n");
        pBuf.append(pPadding).append("    hint=\"").append(mHint).append("\"\n");
        pBuf.append(pPadding).append("    label=\"").append(mLabel).append("\"\n");
        pBuf.append(pPadding).append("    labelledBy=\"").append(mLabelledBy).append("\"\n");
    }
    
}
