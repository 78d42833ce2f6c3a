/*
 * Stand-in for an outside JSON library (not served by any registry): turns maps, collections, arrays,
 * strings, numbers and booleans into a JSON document tree; other objects become their text.
 */
package com.ibm.json.saj.marshall;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.FalseNode;
import com.ibm.json.saj.ast.NullNode;
import com.ibm.json.saj.ast.NumberNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.TrueNode;
import com.ibm.json.saj.ast.ValueNode;

public class SerializingMarshaller
{
	public ValueNode marshall(Object pObject)
	{
		if (pObject == null)
		{
			return new NullNode();
		}
		if (pObject instanceof ValueNode)
		{
			return (ValueNode) pObject;
		}
		if (pObject instanceof Map)
		{
			ObjectNode object = new ObjectNode();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) pObject).entrySet())
			{
				object.add(new PropertyNode(new StringNode(String.valueOf(entry.getKey())), marshall(entry.getValue())));
			}
			return object;
		}
		if (pObject instanceof Collection || pObject.getClass().isArray())
		{
			ArrayNode array = new ArrayNode();
			if (pObject instanceof Collection)
			{
				for (Object element : (Collection<?>) pObject)
				{
					array.add(marshall(element));
				}
			}
			else
			{
				for (int i = 0; i < Array.getLength(pObject); i++)
				{
					array.add(marshall(Array.get(pObject, i)));
				}
			}
			return array;
		}
		if (pObject instanceof Number)
		{
			return new NumberNode((Number) pObject);
		}
		if (pObject instanceof Boolean)
		{
			return ((Boolean) pObject).booleanValue() ? new TrueNode() : new FalseNode();
		}
		return new StringNode(pObject.toString());
	}
}
