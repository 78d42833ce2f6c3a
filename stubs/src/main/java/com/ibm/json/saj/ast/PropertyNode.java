/*
 * Stand-in for an outside JSON library (not served by any registry): a name/value pair of a JSON object.
 */
package com.ibm.json.saj.ast;

public class PropertyNode
{
	private final StringNode mName;
	private ValueNode mValue;

	public PropertyNode(StringNode pName)
	{
		this(pName, null);
	}

	public PropertyNode(StringNode pName, ValueNode pValue)
	{
		mName = pName;
		mValue = pValue;
	}

	public StringNode getName()
	{
		return mName;
	}

	public ValueNode getValue()
	{
		return mValue;
	}

	public void setValue(ValueNode pValue)
	{
		mValue = pValue;
	}
}
