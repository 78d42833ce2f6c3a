/*
 * Serializes an Abdera Entry as an application/atom+xml entry response. The base class is told it
 * handles Entry, and writeTo hands the entry straight to an indenting writer.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.abdera.model.Entry;
import org.apache.abdera.writer.Writer;

/**
 * Services Atom Entry Writer.
 */
@Produces("application/atom+xml;type=entry")
@Provider
public class AtomEntryWriter extends AbstractMessageBodyWriter<Entry> {

    /**
     * Construct the AtomEntryWriter.
     */
    public AtomEntryWriter() {
        super(Entry.class);
    }

    @Override
    public void writeTo(Entry entry, Class<?> clazz, Type type, Annotation[] annotation, MediaType mediaType,
            MultivaluedMap<String, Object> headers, OutputStream outputStream) throws IOException,
            WebApplicationException {

        // A new writer factory is obtained on every call and asked for its "PrettyXML" writer, so
        // the entry is always indented; headers, media type and annotations are ignored.
        Writer w = AtomUtilities.getNewWriterFactory().getWriter("PrettyXML"); //$NON-NLS-1$
        w.writeTo(entry, outputStream);
    }
}
