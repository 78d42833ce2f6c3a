/*
 * Stand-in for an outside JSON library (not served by any registry): writes a JSON document tree as
 * JSON text, through gson's streaming writer.
 */
package com.ibm.json.saj;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import com.google.gson.stream.JsonWriter;
import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.FalseNode;
import com.ibm.json.saj.ast.NumberNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.TrueNode;
import com.ibm.json.saj.ast.ValueNode;

public class JSONWriter
{
	private final Writer mWriter;

	public JSONWriter(Writer pWriter)
	{
		mWriter = pWriter;
	}

	public void writeJSON(ValueNode pNode) throws IOException
	{
		JsonWriter out = new JsonWriter(mWriter);
		out.setSerializeNulls(true);
		write(out, pNode);
		out.flush();
	}

	public void flush() throws IOException
	{
		mWriter.flush();
	}

	public void close() throws IOException
	{
		mWriter.close();
	}

	private static void write(JsonWriter pOut, ValueNode pNode) throws IOException
	{
		if (pNode instanceof ObjectNode)
		{
			pOut.beginObject();
			for (PropertyNode property : ((ObjectNode) pNode).getProperties())
			{
				pOut.name(property.getName().getValue());
				write(pOut, property.getValue());
			}
			pOut.endObject();
		}
		else if (pNode instanceof ArrayNode)
		{
			pOut.beginArray();
			for (Iterator<?> it = ((ArrayNode) pNode).iterator(); it.hasNext();)
			{
				write(pOut, (ValueNode) it.next());
			}
			pOut.endArray();
		}
		else if (pNode instanceof StringNode)
		{
			pOut.value(((StringNode) pNode).getValue());
		}
		else if (pNode instanceof NumberNode)
		{
			pOut.value(((NumberNode) pNode).getValue());
		}
		else if (pNode instanceof TrueNode || pNode instanceof FalseNode)
		{
			pOut.value(pNode instanceof TrueNode);
		}
		else
		{
			pOut.nullValue();
		}
	}
}
