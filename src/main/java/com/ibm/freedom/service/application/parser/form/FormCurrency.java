package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class representing a Form Currency Field
 */
public class FormCurrency extends LengthAbleFormField
{
    /**
     * All three stay null unless the superclass parse succeeds.
     */
    private String mTaxPolicy;
    private String mTaxValue;
    private String mCurrencyCode;
    
    /**
     * Constructor
     */
    public FormCurrency()
    {
        // TYPE_CURRENCY makes isCurrency() true for this field.
        super(FormField.TYPE_CURRENCY);
    }
    
    /**
     * Return the form field's taxPolicy
     * @return taxPolicy
     */
    public String getTaxPolicy()
    {
        return mTaxPolicy;
    }
    
    /**
     * Return the form field's TaxValue
     * @return taxValue
     */
    public String getTaxValue()
    {
        return mTaxValue;
    }
    
    /**
     * Return the form field's CurrencyCode
     * @return currencyCode
     */
    public String getCurrencyCode()
    {
        return mCurrencyCode;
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
        
        // The attributes are read only after a successful superclass parse; on failure they stay
        // null and the false result is passed back unchanged.
        if (result)
        {
            mTaxPolicy    = Utils.getAttributeValue("taxPolicy", pFieldNode);
            mTaxValue     = Utils.getAttributeValue("taxValue", pFieldNode);
            mCurrencyCode = Utils.getAttributeValue("currencyCode", pFieldNode);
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
        pBuf.append(pPadding).append("    taxPolicy=\"").append(mTaxPolicy).append("\"\n");
        pBuf.append(pPadding).append("    taxValue=\"").append(mTaxValue).append("\"\n");
    }
    
}
