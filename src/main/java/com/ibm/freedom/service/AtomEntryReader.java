/*
 * Parses a request body sent as application/atom+xml into an Abdera Entry for JAX-RS resource
 * methods. The base class is told it handles Entry, and readFrom parses the stream and returns the
 * document root.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyReader;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;

/**
 * Services Atom entry reader.
 */
@Consumes("application/atom+xml")
public class AtomEntryReader extends AbstractMessageBodyReader<Entry> {

    /**
     * Construct the AtomEntryReader.
     */
    public AtomEntryReader() {
        super(Entry.class);
    }

    @Override
    public Entry readFrom(Class<Entry> clazz, Type type, Annotation[] annotation, MediaType mediaType,
            MultivaluedMap<String, String> headers, InputStream inputStream) throws IOException,
            WebApplicationException {
        // The stream first goes through AtomUtilities.convertInputStream, then a parser newly
        // obtained on this call reads it; the headers and media type are not consulted.
        Document<Entry> doc = AtomUtilities.getNewParser().parse(
                AtomUtilities.convertInputStream(inputStream));
        return doc.getRoot();
    }
}
