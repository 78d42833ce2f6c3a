/*
 * Password form field that adds a length setting, a confirmation title and a confirm-password flag
 * to what its extended parent parses. finishParse runs the parent first and reads its own values
 * only when that succeeds. length comes from an attribute, defaulting to "medium" when empty; the
 * other two come from child elements. finishToString writes the parent's lines before its own.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormPassword extends ExtendedFormField
{
    private String mConfirmationTitle;
    /**
     * Kept as text, e.g. "medium", not parsed as a number.
     */
    private String mLength;

    private boolean mUseConfirmPasswordProperty;

    public FormPassword()
    {
        super("password");
    }
    
    public String getConfirmationTitle()
    {
        return mConfirmationTitle;
    }

    public String getLength()
    {
        return mLength;
    }

    public boolean getConfirmPasswordProperty()
    {
        return mUseConfirmPasswordProperty;
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap,
        HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        // Parent parsing comes first; if it fails, none of this class's fields are read and the
        // failure is returned as is.
        boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);
        
        if (result)
        {
            String value = Utils.getAttributeValue("length", pFieldNode);
            // Empty strings can be returned
            mLength = (0 != value.length() ? value : "medium");            

            mConfirmationTitle = Utils.getFirstChildTextValue("confirmationTitle", pFieldNode);

            value = Utils.getFirstChildTextValue("useConfirmPasswordProperty", pFieldNode);
            // Only the exact child text "true" enables the confirm-password property.
            mUseConfirmPasswordProperty = value.equals("true");	
        }
        
        return result;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // Parent lines come first so the password values follow them; the confirm-password flag is
        // not printed.
        super.finishToString(pBuf, pPadding);
        pBuf.append(pPadding).append("    length=\"").append(mLength).append("\"\n");
        pBuf.append(pPadding).append("    confirmationTitle=\"").append(mConfirmationTitle).append("\"\n");
    }
}
