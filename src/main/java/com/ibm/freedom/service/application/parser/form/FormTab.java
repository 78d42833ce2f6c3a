package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * A tab and the fields within it.
 */
public class FormTab
{
    /// The tab Title.
    private String mTitle;
    
    /// List of fields within the Tab.
    private final ArrayList<FormField> mFields = new ArrayList<FormField>();

    public ArrayList<FormField> getFields()
    {
    	return mFields;
    }

    /**
     * Retrieves the title of the tab.
     */
    public String getTitle()
    {
        return mTitle;
    }
    
    /**
     * Reads the title, then every element in the grid cells as a field. The title is not checked,
     * and a tab with no cells succeeds with an empty field list.
     */
    boolean parse(XPath pXpath, Node pTabNode, HashMap<String, FormField> pFieldNameMap, HashMap<String, FormField> pFieldUidMap,  String pFileName) throws XPathExpressionException
	{
	    boolean result = true;
	    NodeList fieldNodes = null;
	    
	    mTitle = Utils.getAttributeValue("title", pTabNode);
	    
	    // Parse fields
	    fieldNodes = Utils.getDescendentNodes("gridLayout/rows/row/cell/*", pTabNode);

	    if ((null != fieldNodes) && (0 != fieldNodes.getLength()))
	    {
	        // The shared name and UID maps are passed on to the tab's fields, and false is
	        // returned if any field fails.
	        result = Utils.parseFields(mFields, pFieldNameMap, pFieldUidMap, pXpath, fieldNodes, pFileName);
	    }
	    
	    return result;
	}
    
    /**
	 * Converts a tab into a string.<br>
	 * Note: this method should be used for testing purposes only.
	 */
	public String toString()
	{
		return toString(0);
	}
	
	/**
	 * Converts a tab into a string.<br>
	 * Note: this method should be used for testing purposes only.
	 * @param pPadding The tab's padding.
	 */
	public String toString(int pPadding)
	{
	    StringBuffer buf = new StringBuffer(500);
	    StringBuffer padding = new StringBuffer(pPadding);
	    
	    // Initialize the padding
	    for (int i=0; i<pPadding; i++)
	    {
	        padding.append(' ');
	    }
	    
	    // The output has no tab header or outer braces, so the title line opens the block.
	    buf.append(padding).append("title=\"").append(mTitle).append("\"\n");
	    buf.append(padding).append("    fields\n");
        buf.append(padding).append("    {\n");
        for (int i=0; i<mFields.size(); i++)
        {
            // Fields are indented 8 past the tab padding, inside the "fields" braces.
            buf.append(mFields.get(i).toString(pPadding+8));
        }
        buf.append(padding).append("    }\n");

	    return buf.toString();
	}
}
