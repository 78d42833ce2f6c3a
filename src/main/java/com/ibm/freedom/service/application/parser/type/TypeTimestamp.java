/*
 * A timestamp field that only fixes its type text for the base class.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "timestamp".
 */
public class TypeTimestamp extends TypeField
{
	public TypeTimestamp()
	{
		super( "timestamp" );
	}
}
