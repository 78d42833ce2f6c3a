/*
 * Parses an application/atom+xml request body into a generic Abdera Element, so one reader serves
 * payloads whose root is either a feed or a single entry.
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
import org.apache.abdera.model.Element;

/**
 * Services Atom feed or entry reader.
 */
@Consumes("application/atom+xml")
public class AtomFeedOrEntryReader extends AbstractMessageBodyReader<Element> {

    /**
     * Constructor.
     */
    public AtomFeedOrEntryReader() {
        super(Element.class);
    }

    @Override
    public Element readFrom(Class<Element> clazz, Type type, Annotation[] annotation, MediaType mediaType,
            MultivaluedMap<String, String> headers, InputStream inputStream) throws IOException,
            WebApplicationException {
        // The stream is converted by AtomUtilities and read by a parser newly obtained on this
        // call, and the root returned is whatever element type the payload holds.
        Document<Element> doc = AtomUtilities.getNewParser().parse(AtomUtilities.convertInputStream(inputStream));
        return doc.getRoot();
    }
}
