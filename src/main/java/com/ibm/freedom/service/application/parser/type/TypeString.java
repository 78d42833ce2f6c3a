/*
 * A string field that keeps length and format as raw attribute text. When the field has an options
 * child, it parses that child through TypeOptions, whose result decides whether the field is
 * accepted.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.freedom.service.application.parser.Utils;

import org.w3c.dom.Node;

/**
 * A field of element type "string", with its options when it has any.
 */
public class TypeString extends TypeField
{
	private String mLength;
	private String mFormat;
	private TypeOptions mOptions;

	public TypeString()
	{
		super( "string" );
	}

	/**
	 * @return the length attribute, "" when absent
	 */
	public String getLength()
	{
		return mLength;
	}

	public String getFormat()
	{
		return mFormat;
	}

	/**
	 * @return the options, or null when the field has no options element
	 */
	public TypeOptions getOptions()
	{
		return mOptions;
	}

	@Override
	protected boolean finishParse( Node pFieldNode, String pFileName )
	{
		mLength = Utils.getAttributeValue( "length", pFieldNode );
		mFormat = Utils.getAttributeValue( "format", pFieldNode );
		// Without an options child the field is always accepted and getOptions stays null, so
		// callers must check for null.
		Node optionsNode = Utils.getChildNode( "options", pFieldNode );
		if ( null == optionsNode )
		{
			return true;
		}
		mOptions = new TypeOptions();
		// getName() is already set here, because TypeField.parse reads the name before it calls
		// finishParse.
		return mOptions.parse( optionsNode, getName(), pFileName );
	}
}
