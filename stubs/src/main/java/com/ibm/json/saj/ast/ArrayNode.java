/*
 * Stand-in for an outside JSON library (not served by any registry): a JSON array. The iterator is raw, as its
 * callers take it both as an Iterator of nodes and of objects.
 */
package com.ibm.json.saj.ast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayNode extends ValueNode
{
	private final List<ValueNode> mElements = new ArrayList<ValueNode>();

	public void add(ValueNode pValue)
	{
		mElements.add(pValue);
	}

	public ValueNode get(int pIndex)
	{
		return mElements.get(pIndex);
	}

	public int size()
	{
		return mElements.size();
	}

	@SuppressWarnings("rawtypes")
	public Iterator iterator()
	{
		return mElements.iterator();
	}
}
