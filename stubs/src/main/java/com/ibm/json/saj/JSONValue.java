/*
 * Stand-in for an outside JSON library (not served by any registry): a typed view of a JSON document
 * tree. Objects read as maps of JSONValues (in document order), arrays as lists of JSONValues;
 * reading a value as a kind it is not is a SajException. toObject() gives plain Java values
 * (LinkedHashMap, LinkedList, String, Long, Double, Boolean, null). toString() gives the JSON text.
 */
package com.ibm.json.saj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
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

public class JSONValue
{
	private final ValueNode mRootNode;

	public JSONValue(ValueNode pRootNode)
	{
		mRootNode = pRootNode;
	}

	public ValueNode getRootNode()
	{
		return mRootNode;
	}

	public boolean isObject()
	{
		return mRootNode instanceof ObjectNode;
	}

	public boolean isInteger()
	{
		return mRootNode instanceof NumberNode && !((NumberNode) mRootNode).isDouble();
	}

	@SuppressWarnings("rawtypes")
	public Map getObjectValue() throws SajException
	{
		Map<String, JSONValue> map = new LinkedHashMap<String, JSONValue>();
		for (PropertyNode property : as(ObjectNode.class).getProperties())
		{
			map.put(property.getName().getValue(), new JSONValue(property.getValue()));
		}
		return map;
	}

	@SuppressWarnings("rawtypes")
	public List getArrayValue() throws SajException
	{
		List<JSONValue> list = new ArrayList<JSONValue>();
		for (Iterator<?> it = as(ArrayNode.class).iterator(); it.hasNext();)
		{
			list.add(new JSONValue((ValueNode) it.next()));
		}
		return list;
	}

	public String getStringValue() throws SajException
	{
		return mRootNode == null || mRootNode instanceof NullNode ? null : as(StringNode.class).getValue();
	}

	public long getIntegerValue() throws SajException
	{
		return as(NumberNode.class).getIntegerValue();
	}

	public boolean getBooleanValue() throws SajException
	{
		if (!(mRootNode instanceof TrueNode) && !(mRootNode instanceof FalseNode))
		{
			throw new SajException("Not a JSON boolean: " + this);
		}
		return mRootNode instanceof TrueNode;
	}

	public Object toObject()
	{
		return toObject(mRootNode);
	}

	@Override
	public String toString()
	{
		java.io.StringWriter text = new java.io.StringWriter();
		try
		{
			new JSONWriter(text).writeJSON(mRootNode);
		}
		catch (java.io.IOException ex)
		{
			throw new IllegalStateException(ex);
		}
		return text.toString();
	}

	private static Object toObject(ValueNode pNode)
	{
		if (pNode instanceof ObjectNode)
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (PropertyNode property : ((ObjectNode) pNode).getProperties())
			{
				map.put(property.getName().getValue(), toObject(property.getValue()));
			}
			return map;
		}
		if (pNode instanceof ArrayNode)
		{
			List<Object> list = new LinkedList<Object>();
			for (Iterator<?> it = ((ArrayNode) pNode).iterator(); it.hasNext();)
			{
				list.add(toObject((ValueNode) it.next()));
			}
			return list;
		}
		if (pNode instanceof StringNode)
		{
			return ((StringNode) pNode).getValue();
		}
		if (pNode instanceof NumberNode)
		{
			NumberNode number = (NumberNode) pNode;
			return number.isDouble() ? (Object) Double.valueOf(number.getDoubleValue()) : (Object) Long.valueOf(number.getIntegerValue());
		}
		if (pNode instanceof TrueNode || pNode instanceof FalseNode)
		{
			return Boolean.valueOf(pNode instanceof TrueNode);
		}
		return null;
	}

	/** The root node as a pClass; a value of another kind is an error. */
	private <T> T as(Class<T> pClass) throws SajException
	{
		if (!pClass.isInstance(mRootNode))
		{
			throw new SajException("Not a JSON " + pClass.getSimpleName().replace("Node", "").toLowerCase() + ": " + this);
		}
		return pClass.cast(mRootNode);
	}
}
