/*
 * Stand-in for an outside JSON library (not served by any registry): a JSON object, its properties in order.
 */
package com.ibm.json.saj.ast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectNode extends ValueNode
{
	private final List<PropertyNode> mProperties = new ArrayList<PropertyNode>();

	public void add(PropertyNode pProperty)
	{
		mProperties.add(pProperty);
	}

	public List<PropertyNode> getProperties()
	{
		return mProperties;
	}

	/** The properties, as the value of the object. */
	public List<PropertyNode> getValue()
	{
		return mProperties;
	}

	@SuppressWarnings("rawtypes")
	public Iterator iterator()
	{
		return mProperties.iterator();
	}

	/** The last property named pName (a later duplicate wins, as in a map), or null. */
	public PropertyNode getProperty(String pName)
	{
		PropertyNode found = null;
		for (PropertyNode property : mProperties)
		{
			if (property.getName().getValue().equals(pName))
			{
				found = property;
			}
		}
		return found;
	}
}
