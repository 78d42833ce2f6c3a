/*
 * Stand-in for the outside platform's built-in JSON entity provider (not served by any registry):
 * reads and writes JSONValue entities as UTF-8 JSON text. RESTApplication registers it with the
 * JAX-RS application.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.parser.JSONParser;

@Provider
@Produces({ MediaType.APPLICATION_JSON, "text/json" })
@Consumes({ MediaType.APPLICATION_JSON, "text/json" })
public class JSONValueProvider extends AbstractMessageBodyWriter<JSONValue> implements MessageBodyReader<JSONValue>
{
	public JSONValueProvider()
	{
		super(JSONValue.class);
	}

	@Override
	public boolean isReadable(Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType)
	{
		return pType == JSONValue.class;
	}

	/** A body that is not JSON is a bad request. */
	@Override
	public JSONValue readFrom(Class<JSONValue> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, String> pHeaders, InputStream pStream) throws IOException
	{
		try
		{
			return new JSONValue(new JSONParser(new InputStreamReader(pStream, StandardCharsets.UTF_8)).parse());
		}
		catch (SajException ex)
		{
			throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public void writeTo(JSONValue pValue, Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pHeaders, OutputStream pStream) throws IOException
	{
		JSONWriter writer = new JSONWriter(new OutputStreamWriter(pStream, StandardCharsets.UTF_8));
		writer.writeJSON(pValue.getRootNode());
		writer.flush();
	}
}
