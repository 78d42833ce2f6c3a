/*
 * Writes an HTMLManifest as a text/cache-manifest body. It writes the header and a CACHE section
 * with one absolute URL per entry, then a NETWORK section with "*". Each entry is resolved against
 * the parent of the request's base URI, taken from the injected UriInfo.
 */
package com.ibm.form.nitro.service.manifest;

import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

@Produces("text/cache-manifest")
public class HTMLManifestWriter extends AbstractMessageBodyWriter<HTMLManifest> {

	/**
	 * Injected for each request; it supplies the base URI that cache entries are resolved against.
	 */
	@Context UriInfo pUriInfo;
	
	public HTMLManifestWriter()
	{
		super(HTMLManifest.class);
	}

	@Override
	public void writeTo(HTMLManifest pT, Class<?> pType,
			Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pHttpHeaders, OutputStream pEntityStream) 
					throws IOException, WebApplicationException {

		OutputStreamWriter writer = new OutputStreamWriter(pEntityStream, Charset.forName("UTF-8"));

		writer.write("CACHE MANIFEST\n");
		writer.write("CACHE:\n");
		for (String cacheEntry : pT.getCacheEntries()) {

			// With a base path /ctx/api/ and entry js/a.js, the path becomes /ctx/api/../js/a.js,
			// and normalize turns it into /ctx/js/a.js.
			String cacheURL = pUriInfo.getBaseUriBuilder().path("..").path(cacheEntry).build((Object[])null).normalize().toString();
			writer.write(cacheURL);
			writer.write("\n");
		}
		writer.write("NETWORK:\n");
		// "*" under NETWORK lets any resource that is not listed be fetched from the network.
		writer.write("*\n");

		// Flushing pushes the buffered UTF-8 text to the entity stream; the stream itself is left
		// open.
		writer.flush();
	}
}
