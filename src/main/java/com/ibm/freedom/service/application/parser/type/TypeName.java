/*
 * A name field; it reads only the attributes common to all fields.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "name".
 */
public class TypeName extends TypeField
{
	public TypeName()
	{
		super( "name" );
	}
}
