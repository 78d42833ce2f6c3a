/*
 * Reads a section element's display attributes and the fields laid out in its grid, and writes
 * them back out as indented text. finishParse lets the superclass parse the common field data
 * first, and only on success fills the seven attribute fields and appends each parsed child field
 * to mFields. The caller's name and UID maps are passed on to that nested parsing. finishToString
 * follows the superclass output with the attributes and then each child field's own text.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormSection extends ExtendedFormField
{
    /**
     * These defaults stay in place if the superclass parse fails: collapsable, showTitleBar and
     * expanded start true, background and border false, and the small-width values empty.
     */
    private boolean mCollapsable = true;
    private boolean mShowTitleBar = true;
    private boolean mExpanded = true;
    private boolean mBackground = false;
    private boolean mBorder = false;
    private String mSmallWidthMode = "";
    private String mSmallWidthSize = "";
    
    /// List of fields within the Section.
    private final ArrayList<FormField> mFields = new ArrayList<FormField>();

    public FormSection()
    {
        super("section");
    }
        
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String, FormField> pFieldNameMap, HashMap<String, FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        boolean 		result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);
        NodeList		fieldNodes = null;
        
        if (result)
        {
        	String value = Utils.getAttributeValue("collapsable", pFieldNode);
        	
        	// An empty value counts as an absent attribute and keeps the default true. Any other
        	// value gives true only when it equals "true" exactly, so "false", "TRUE" or "yes" all
        	// give false.
        	mCollapsable = ( 0 != value.length() ) ? value.equals("true") : true;
        	value = Utils.getAttributeValue("showTitleBar", pFieldNode);
        	mShowTitleBar = ( 0 != value.length() ) ? value.equals("true") : true;
        	value = Utils.getAttributeValue("expanded", pFieldNode);
        	mExpanded = ( 0 != value.length() ) ? value.equals("true") : true;
        	value = Utils.getAttributeValue("background", pFieldNode);
        	// Unlike the three flags above, background and border have no true default: an empty
        	// or any non-"true" value gives false.
        	mBackground = value.equals("true");
        	value = Utils.getAttributeValue("border", pFieldNode);
        	mBorder = value.equals("true");
        	value = Utils.getAttributeValue("smallWidthMode", pFieldNode);
        	mSmallWidthMode = value;
        	value = Utils.getAttributeValue("smallWidthSize", pFieldNode);
        	mSmallWidthSize = value;

        	// Parse fields
            fieldNodes = Utils.getDescendentNodes("gridLayout/rows/row/cell/*", pFieldNode);
            
            // The pattern takes every element child of any grid cell, in document order. With no
            // such nodes the section parses as empty and result stays true; otherwise result
            // becomes whatever parseFields reports.
            if ( (null != fieldNodes) && (0 != fieldNodes.getLength()) )
            {
            	result = Utils.parseFields(mFields, pFieldNameMap, pFieldUidMap, pXpath,  fieldNodes, pFileName);
            }
        }

        return result;
    }
    
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        super.finishToString(pBuf, pPadding);

        pBuf.append(pPadding).append("    collapsable=\"");
        pBuf.append(mCollapsable).append("\"\n");
        pBuf.append(pPadding).append("    showTitleBar=\"");
        pBuf.append(mShowTitleBar).append("\"\n");
        pBuf.append(pPadding).append("    expanded=\"");
        pBuf.append(mExpanded).append("\"\n");
        pBuf.append(pPadding).append("    background=\"");
        pBuf.append(mBackground).append("\"\n");
        pBuf.append(pPadding).append("    border=\"");
        pBuf.append(mBorder).append("\"\n");
        // The size is printed before the mode, the reverse of the parse order.
        pBuf.append(pPadding).append("    smallWidthSize=\"");
        pBuf.append(mSmallWidthSize).append("\"\n");
        pBuf.append(pPadding).append("    smallWidthMode=\"");
        pBuf.append(mSmallWidthMode).append("\"\n");
        pBuf.append(pPadding).append("    fields\n");
        pBuf.append(pPadding).append("    {\n");
        for (int i=0; i<mFields.size(); i++)
        {
            // Each child renders itself with the padding length plus eight, so its text nests
            // inside the braces opened above.
            pBuf.append(mFields.get(i).toString(pPadding.length()+8));
        }
        pBuf.append(pPadding).append("    }\n");
    }
    
    public ArrayList<FormField> getFields()
    {
        // Returns the internal list itself, so changes made through it alter this section's
        // fields.
        return mFields;
    }

     public boolean isBackground() {
     	return mBackground;
     }

    public boolean isBorder() {
    	return mBorder;
    }

    public boolean isCollapsable() {
    	return mCollapsable;
    }

    public boolean isShowTitleBar() {
    	return mShowTitleBar;
    }

	/**
	 * Returns the expanded value.
	 */
	public boolean isExpanded() {
		return mExpanded;
	}
	
	/**
	 * The mode small screen devices should use to display this section.
	 */
	public String getSmallWidthMode() {
		return mSmallWidthMode;
	}
	
	/**
	 * The size small screen devices should use for this section.
	 */
	public String getSmallWidthSize() {
		return mSmallWidthSize;
	}
}
