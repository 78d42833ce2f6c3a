/*
 * Stand-in for an outside JSON library (not served by any registry): a JSON string.
 */
package com.ibm.json.saj.ast;

public class StringNode extends ValueNode
{
	private final String mValue;

	public StringNode(String pValue)
	{
		mValue = pValue;
	}

	public String getValue()
	{
		return mValue;
	}

	@Override
	public String toString()
	{
		return mValue;
	}
}
