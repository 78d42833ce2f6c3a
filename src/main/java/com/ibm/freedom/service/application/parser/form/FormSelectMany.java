/*
 * Adds a direction attribute to a select-many field. The superclass parses the shared field data
 * first, and direction is read from the node only if that succeeds. finishToString appends it
 * after the superclass's own lines.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormSelectMany extends OverviewAbleFormField
{
    String mDirection;
    
    public FormSelectMany()
    {
        super("selectMany");
    }
    
    /**
     * Returns the direction type.
     * 
     * @return the direction type.
     */
    String getDirection()
    {
        return mDirection;
    }
    
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String, FormField> pFieldNameMap, HashMap<String, FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        boolean 		result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);
        
        if (result)
        {
            // Runs only after a successful superclass parse; on failure mDirection keeps its
            // previous value, null for a new object.
            mDirection = Utils.getAttributeValue("direction", pFieldNode);
        }

        return result;
    }

    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        super.finishToString(pBuf, pPadding);
        // If parsing never set the direction, the field is null and StringBuffer writes the text
        // null.
        pBuf.append(pPadding).append("    direction=\"").append(mDirection).append("\"\n");
    }
}
