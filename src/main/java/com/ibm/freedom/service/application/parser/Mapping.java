/*
 * Holds one source-to-target mapping read from an XML element, with its nested mappings parsed
 * recursively into a tree; until parse runs, the getters return null and an empty list.
 */
package com.ibm.freedom.service.application.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Mapping {
	private String mSource=null;
	private String mTarget=null;
	private List<Mapping> mChildMappings=new ArrayList<Mapping>();
	
	public String getSource() {
		return mSource;
	}
	
	public String getTarget() {
		return mTarget;
	}
	
	public List<Mapping> getChildMappings() {
		return mChildMappings;
	}
	
    boolean parse(XPath pXpath, Node pMappingNode, String pFileName, int pMode) throws XPathExpressionException {
		boolean result = true;
		
		mSource = Utils.getAttributeValue("source", pMappingNode);
		mTarget = Utils.getAttributeValue("target", pMappingNode);
		
		NodeList  childMappingNodes = Utils.getDescendentNodes("mapping", pMappingNode);
		
		
		// Stops at the first child that fails to parse and returns false, keeping the children
		// already added; pMode passes unchanged down every level.
		for (int i = 0; i < childMappingNodes.getLength() && result; i++) {
			Mapping mapping = new Mapping();
            result = mapping.parse(pXpath, childMappingNodes.item(i), pFileName, pMode);
            if (result) 
            	mChildMappings.add(mapping);
		}

		return result;
	}
}
