/*
 * Serializes a ValueNode into a string with the JSON writer, optionally re-formats it with Gson,
 * and writes the UTF-8 bytes to the caller's stream.
 */
package com.ibm.freedom.common.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.ast.ValueNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes JSON documents.
 */
public final class JSONUtils
{
	private JSONUtils()
	{
	}

	/**
	 * Writes the document to the stream in UTF-8 and flushes the stream, leaving it open.
	 *
	 * @param pPretty whether to indent the document
	 */
	public static void writeToStream(ValueNode pNode, OutputStream pOutput, boolean pPretty) throws IOException
	{
		StringWriter text = new StringWriter();
		JSONWriter writer = new JSONWriter(text);
		writer.writeJSON(pNode);
		writer.flush();
		String json = text.toString();
		if (pPretty)
		{
			// For pretty output the compact text is parsed again and printed with Gson, keeping
			// null members and leaving <, > and & unescaped.
			json = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()
					.toJson(JsonParser.parseString(json));
		}
		pOutput.write(json.getBytes(StandardCharsets.UTF_8));
		pOutput.flush();
	}
}
