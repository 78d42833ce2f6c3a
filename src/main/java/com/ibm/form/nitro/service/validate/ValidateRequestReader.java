/*
 * JAX-RS body reader that turns an incoming request entity into a ValidateRequest by delegating to
 * ValidateRequest.readFrom.
 */
package com.ibm.form.nitro.service.validate;

import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyReader;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Specifies a MessageBodyReader that reads ValidateRequest objects. Input format is application/xml, application/atom+xml, application/json
 */
@Consumes( {"application/xml", "application/atom+xml", "application/json"} )
public class ValidateRequestReader extends AbstractMessageBodyReader<ValidateRequest> {

	public ValidateRequestReader() {
		super(ValidateRequest.class);
	}
	
	@Override
	public ValidateRequest readFrom(Class<ValidateRequest> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, String> pHttpHeaders, InputStream pEntityStream) throws IOException, WebApplicationException {
		
		// The media type and headers are not consulted: every entity, including one sent as JSON,
		// is decoded as UTF-8 and parsed as simple XML.
		return ValidateRequest.readFrom(pEntityStream, ValidateRequest.FORMAT_SIMPLE_XML, "UTF-8");
	}
}
