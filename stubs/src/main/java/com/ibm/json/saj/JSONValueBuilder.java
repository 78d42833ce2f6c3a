/*
 * Stand-in for an outside JSON library (not served by any registry): builds a JSON document tree
 * from nested begin/end calls. A value goes into the open property, the open array, or becomes the
 * root. A property closes once its value is complete (a plain value given, or the object or array
 * that is its value ended); endProperty closes one still open. Every call returns the builder, so
 * calls can be chained.
 */
package com.ibm.json.saj;

import java.util.ArrayDeque;
import java.util.Deque;

import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.FalseNode;
import com.ibm.json.saj.ast.NullNode;
import com.ibm.json.saj.ast.NumberNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.TrueNode;
import com.ibm.json.saj.ast.ValueNode;

public class JSONValueBuilder
{
	/** The open objects, arrays and properties, innermost first. */
	private final Deque<Object> mOpen = new ArrayDeque<Object>();

	private ValueNode mRoot;

	public JSONValueBuilder beginObject() throws SajException
	{
		ObjectNode object = new ObjectNode();
		put(object);
		mOpen.push(object);
		return this;
	}

	public JSONValueBuilder endObject() throws SajException
	{
		close(ObjectNode.class);
		return this;
	}

	public JSONValueBuilder beginArray() throws SajException
	{
		ArrayNode array = new ArrayNode();
		put(array);
		mOpen.push(array);
		return this;
	}

	public JSONValueBuilder endArray() throws SajException
	{
		close(ArrayNode.class);
		return this;
	}

	public JSONValueBuilder beginProperty(String pName) throws SajException
	{
		if (!(mOpen.peek() instanceof ObjectNode))
		{
			throw new SajException("Property " + pName + " outside an object");
		}
		PropertyNode property = new PropertyNode(new StringNode(pName));
		((ObjectNode) mOpen.peek()).add(property);
		mOpen.push(property);
		return this;
	}

	public JSONValueBuilder endProperty() throws SajException
	{
		if (mOpen.peek() instanceof PropertyNode)
		{
			close(PropertyNode.class);
		}
		return this;
	}

	public JSONValueBuilder value(String pValue) throws SajException
	{
		put(pValue == null ? new NullNode() : new StringNode(pValue));
		return this;
	}

	public JSONValueBuilder value(long pValue) throws SajException
	{
		put(new NumberNode(Long.valueOf(pValue)));
		return this;
	}

	public JSONValueBuilder value(double pValue) throws SajException
	{
		put(new NumberNode(Double.valueOf(pValue)));
		return this;
	}

	public JSONValueBuilder value(boolean pValue) throws SajException
	{
		put(pValue ? new TrueNode() : new FalseNode());
		return this;
	}

	public JSONValue getValue()
	{
		return new JSONValue(mRoot);
	}

	private void put(ValueNode pNode) throws SajException
	{
		Object open = mOpen.peek();
		if (open == null)
		{
			if (mRoot != null)
			{
				throw new SajException("A JSON document has one root value");
			}
			mRoot = pNode;
		}
		else if (open instanceof PropertyNode && ((PropertyNode) open).getValue() == null)
		{
			((PropertyNode) open).setValue(pNode);
			if (!(pNode instanceof ObjectNode || pNode instanceof ArrayNode))
			{
				mOpen.pop();
			}
		}
		else if (open instanceof ArrayNode)
		{
			((ArrayNode) open).add(pNode);
		}
		else
		{
			throw new SajException("No place for a value here");
		}
	}

	private void close(Class<?> pKind) throws SajException
	{
		if (!pKind.isInstance(mOpen.peek()))
		{
			throw new SajException("No open " + pKind.getSimpleName() + " to end");
		}
		Object closed = mOpen.pop();
		if (!(closed instanceof PropertyNode) && mOpen.peek() instanceof PropertyNode)
		{
			// the object or array was a property's value: that property is complete
			mOpen.pop();
		}
		if (closed instanceof PropertyNode && ((PropertyNode) closed).getValue() == null)
		{
			throw new SajException("Property " + ((PropertyNode) closed).getName() + " has no value");
		}
	}
}
