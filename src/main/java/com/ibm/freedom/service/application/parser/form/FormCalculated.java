package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class representing a Form Calculated Field
 */
public class FormCalculated extends OverviewAbleFormField
{
    private String mExpression;
    
    /**
     * Constructor
     */
    public FormCalculated()
    {
        // TYPE_CALCULATED makes isCalculated() true.
        super(FormField.TYPE_CALCULATED);
        // Set after super() so it replaces the default left by the superclass constructor;
        // calculated fields start with false.
        mDefaultOverviewValue = false;
    }
    
    /**
     * Return the form field's expression
     * 
     * @return the expression
     */
    public String getExpression()
    {
        return mExpression;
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
        // On a failed superclass parse the expression is not read and stays null, so
        // getExpression() can return null.
        if (result)
        {
            mExpression = Utils.getFirstChildTextValue("expression", pFieldNode);   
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
        // Superclass lines come first, then the expression, at the same indentation.
        super.finishToString(pBuf, pPadding);
        pBuf.append(pPadding).append("    expression=\"").append(mExpression).append("\"\n");
    }

}
