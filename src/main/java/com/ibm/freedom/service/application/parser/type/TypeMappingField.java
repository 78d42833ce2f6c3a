/*
 * Reads one mapping element's source and target attributes. parse succeeds only when both are
 * non-empty and logs nothing itself on failure.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.freedom.service.application.parser.Utils;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * A field mapping: a source field and the target it maps to.
 */
public class TypeMappingField
{
	private String mSource;
	private String mTarget;

	/**
	 * Reads the source and target attributes; returns false when either is empty.
	 */
	@SuppressWarnings("nls")
	public boolean parse( XPath pXpath, Node pMappingNode, String pFileName )
	{
		// Both values are stored before the check, so a failed parse still leaves what was read.
		mSource = Utils.getAttributeValue( "source", pMappingNode );
		mTarget = Utils.getAttributeValue( "target", pMappingNode );
		return 0 != mSource.length() && 0 != mTarget.length();
	}
}
