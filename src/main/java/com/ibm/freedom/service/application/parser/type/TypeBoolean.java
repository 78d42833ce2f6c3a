/*
 * A boolean field with no attributes of its own beyond the base ones.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "boolean".
 */
public class TypeBoolean extends TypeField
{
	public TypeBoolean()
	{
		super( "boolean" );
	}
}
