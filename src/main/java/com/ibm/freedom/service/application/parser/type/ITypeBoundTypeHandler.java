/*
 * Splits a reference to another type into two steps: the field reports the type name it read, and
 * a caller later hands it the matching Type.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.freedom.service.application.parser.Type;

/**
 * A type field that refers to another type by name; the application sets the type it names.
 */
public interface ITypeBoundTypeHandler
{
	String getBoundTypeName();

	void setBoundType( Type pType );
}
