/*
 * Writes an UpgradeResult into a JAX-RS response as HTML: the result's JSON inside a textarea
 * element, encoded as UTF-8.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

@Produces(MediaType.TEXT_HTML)
public class UpgradeResultWriter extends AbstractMessageBodyWriter<UpgradeResult>
{
	public UpgradeResultWriter()
	{
		super(UpgradeResult.class);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.javax.ws.rs.ext.MessageBodyWriter#writeTo(java.lang.Object,
	 * java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[],
	 * com.ibm.javax.ws.rs.core.MediaType,
	 * com.ibm.javax.ws.rs.core.MultivaluedMap, java.io.OutputStream)
	 */
	@Override
	public void writeTo(UpgradeResult pResult, Class<?> pClazz, Type pType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pEntryMap, OutputStream pStream) throws IOException, WebApplicationException
	{
		// A null entity is refused with ServicesPlatformException rather than written as an empty
		// body.
		if (pResult == null)
		{
			throw new ServicesPlatformException();
		}

		// wrap the JSON in a textarea element; "</" is escaped so the JSON cannot close the element
		String result = "<textarea>" + pResult.toJSON().replace("</", "<\\/") + "</textarea>";
		// Encoded as UTF-8 and written in one call; the stream is then closed, ending the response
		// body.
		byte[] resultBytes = result.getBytes("UTF-8");

		pStream.write(resultBytes);
		pStream.close();
	}
}
