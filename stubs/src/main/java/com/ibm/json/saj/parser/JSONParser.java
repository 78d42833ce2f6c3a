/*
 * Stand-in for an outside JSON library (not served by any registry): parses JSON text into a document
 * tree, through gson's streaming reader. Empty input gives null.
 */
package com.ibm.json.saj.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.FalseNode;
import com.ibm.json.saj.ast.NullNode;
import com.ibm.json.saj.ast.NumberNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.TrueNode;
import com.ibm.json.saj.ast.ValueNode;

public class JSONParser
{
	private final Reader mReader;

	public JSONParser(Reader pReader)
	{
		mReader = pReader;
	}

	public ValueNode parse() throws SajException
	{
		JsonReader in = new JsonReader(mReader);
		try
		{
			try
			{
				in.peek();
			}
			catch (EOFException ex)
			{
				return null;
			}
			ValueNode node = read(in);
			if (in.peek() != JsonToken.END_DOCUMENT)
			{
				throw new SajException("Unexpected text after the JSON value");
			}
			return node;
		}
		catch (IOException | IllegalStateException | NumberFormatException ex)
		{
			throw new SajException(ex.getMessage(), ex);
		}
	}

	private static ValueNode read(JsonReader pIn) throws IOException
	{
		switch (pIn.peek())
		{
		case BEGIN_OBJECT:
			ObjectNode object = new ObjectNode();
			pIn.beginObject();
			while (pIn.hasNext())
			{
				String name = pIn.nextName();
				object.add(new PropertyNode(new StringNode(name), read(pIn)));
			}
			pIn.endObject();
			return object;
		case BEGIN_ARRAY:
			ArrayNode array = new ArrayNode();
			pIn.beginArray();
			while (pIn.hasNext())
			{
				array.add(read(pIn));
			}
			pIn.endArray();
			return array;
		case STRING:
			return new StringNode(pIn.nextString());
		case NUMBER:
			String number = pIn.nextString();
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
			{
				try
				{
					return new NumberNode(Long.valueOf(number));
				}
				catch (NumberFormatException ex)
				{
					return new NumberNode(new BigDecimal(number).doubleValue());
				}
			}
			return new NumberNode(Double.valueOf(number));
		case BOOLEAN:
			return pIn.nextBoolean() ? new TrueNode() : new FalseNode();
		case NULL:
			pIn.nextNull();
			return new NullNode();
		default:
			throw new IllegalStateException("Unexpected " + pIn.peek() + " at " + pIn.getPath());
		}
	}
}
