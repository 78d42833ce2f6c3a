/*
 * JAX-RS body writer that writes a ValidateResponse into the response entity through the
 * response's own writeTo method.
 */
package com.ibm.form.nitro.service.validate;

import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

@Produces( {"application/xml", "application/atom+xml", "application/atom+json"} )
public class ValidateResponseWriter extends AbstractMessageBodyWriter<ValidateResponse> {

	public ValidateResponseWriter() {
		super(ValidateResponse.class);
	}
	
	@Override
	public void writeTo(ValidateResponse pResponse, Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pHttpHeaders, OutputStream pEntityStream) throws IOException, WebApplicationException {
		
		// Whatever media type was negotiated, the body is always written as simple XML in UTF-8.
		pResponse.writeTo(pEntityStream, ValidateResponse.FORMAT_SIMPLE_XML, "UTF-8");
	}
}
