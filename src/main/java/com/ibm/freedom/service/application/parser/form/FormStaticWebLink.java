package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A static web link field, described by an alias and a link.
 */
public class FormStaticWebLink extends ExtendedFormField
{
    private String mAlias;
    private String mLink;

    public FormStaticWebLink()
    {
        super("staticWebLink");
    }
    
    /**
     * This constructor allows the derived class to provide its own type.
     * @param pType create StaticWebLink with the given pType.
     */
    public FormStaticWebLink(String pType)
    {
    	// Lets a subclass keep its own type while reusing the alias and link parsing below.
    	super(pType);
    }
    
    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String, FormField> pFieldNameMap, HashMap<String, FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        boolean 		 result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);
        
        // Static web link has the following child nodes:
        // - alias
        // - link
        if(result)
        {
        	// Neither child is checked here, so the result depends only on the base parse.
        	mAlias = Utils.getFirstChildTextValue("alias", pFieldNode);
        	mLink = Utils.getFirstChildTextValue("link", pFieldNode);
        	
        	result = true;
        }
        else
        {
        	result = false;
        }
        
        return result;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        super.finishToString(pBuf, pPadding);
        // Prints "null" for an alias or link that was never set.
        pBuf.append(pPadding).append("    alias=\"").append(mAlias).append("\"\n");
        pBuf.append(pPadding).append("    link=\"").append(mLink).append("\"\n");
    }
    
    public String getAlias(){
    	return mAlias;
    }
    
    public String getLink(){
    	return mLink;
    }
}
