/*
 * Stand-in for an outside JSON library (not served by any registry): a JSON number, integral (a long) or not (a
 * double).
 */
package com.ibm.json.saj.ast;

public class NumberNode extends ValueNode
{
	private final Number mValue;

	public NumberNode(Number pValue)
	{
		mValue = pValue;
	}

	public Number getValue()
	{
		return mValue;
	}

	public boolean isDouble()
	{
		return mValue instanceof Double || mValue instanceof Float || mValue instanceof java.math.BigDecimal;
	}

	public double getDoubleValue()
	{
		return mValue.doubleValue();
	}

	public long getIntegerValue()
	{
		return mValue.longValue();
	}
}
