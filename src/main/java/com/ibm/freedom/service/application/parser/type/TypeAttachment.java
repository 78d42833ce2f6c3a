/*
 * An attachment field that adds nothing to the attributes the base class reads.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "attachment".
 */
public class TypeAttachment extends TypeField
{
	public TypeAttachment()
	{
		super( "attachment" );
	}
}
