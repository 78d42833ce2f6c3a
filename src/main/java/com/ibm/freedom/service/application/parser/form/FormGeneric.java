/*
 * Generic form field of a caller-chosen type that can also appear in an overview. It runs the
 * overview-capable parent's parsing first. Only when that succeeds does it read the seenInOverview
 * attribute.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormGeneric extends OverviewAbleFormField
{
    public FormGeneric(String type)
    {
        super(type);
        // Inherited flag, set here so that every instance of this class is marked generic.
        mIsGeneric = true;
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap, HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);
        
        if (result)
        {
            String value = Utils.getAttributeValue("seenInOverview", pFieldNode);
            // Unlike the other flags in this package, this one is case-insensitive ("TRUE"
            // counts); with the literal as receiver, a null value simply gives false.
            mSeenInOverview = ("true".equalsIgnoreCase(value))? true : false;
        }
        
        return result;
    }
}
