/*
 * Stand-in for an outside JSON library (not served by any registry): reads one JSON document from a
 * character stream into a document tree.
 */
package com.ibm.json.saj;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import com.ibm.json.saj.ast.ValueNode;
import com.ibm.json.saj.parser.JSONParser;

public class JSONReader implements Closeable
{
	private final Reader mReader;

	public JSONReader(Reader pReader)
	{
		mReader = pReader;
	}

	public ValueNode readJSON() throws SajException
	{
		return new JSONParser(mReader).parse();
	}

	public void close() throws IOException
	{
		mReader.close();
	}
}
