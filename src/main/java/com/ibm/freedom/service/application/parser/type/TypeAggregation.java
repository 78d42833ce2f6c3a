/*
 * An aggregation field reads the name of its bound type while parsing. It holds the Type itself
 * only after setBoundType is called, so getBoundType returns null until then.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.service.application.parser.Utils;

import org.w3c.dom.Node;

/**
 * A field of element type "aggregation": items of the type that boundType names.
 */
public class TypeAggregation extends TypeField implements ITypeBoundTypeHandler
{
	private String mBoundTypeName;
	private Type mBoundType;

	public TypeAggregation()
	{
		super( "aggregation" );
	}

	public String getBoundTypeName()
	{
		return mBoundTypeName;
	}

	/**
	 * @return the type that boundType names, once the application has set it
	 */
	public Type getBoundType()
	{
		return mBoundType;
	}

	public void setBoundType( Type pType )
	{
		mBoundType = pType;
	}

	@Override
	protected boolean finishParse( Node pFieldNode, String pFileName )
	{
		// The field is never refused here: whatever the attribute lookup returns is stored, and
		// finding the named type is left to whoever calls setBoundType.
		mBoundTypeName = Utils.getAttributeValue( "boundType", pFieldNode );
		return true;
	}
}
