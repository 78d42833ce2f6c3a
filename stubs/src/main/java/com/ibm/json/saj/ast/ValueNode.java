/*
 * Stand-in for an outside JSON library (not served by any registry): a node of a JSON document tree. toString()
 * gives the plain text of a string node and the JSON text of every other node.
 */
package com.ibm.json.saj.ast;

import java.io.IOException;
import java.io.StringWriter;

import com.ibm.json.saj.JSONWriter;

public abstract class ValueNode
{
	@Override
	public String toString()
	{
		StringWriter text = new StringWriter();
		try
		{
			new JSONWriter(text).writeJSON(this);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
		return text.toString();
	}
}
