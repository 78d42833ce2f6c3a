/*
 * Writes every element of an Iterator as one entry of an Atom feed, in XML or JSON, with no
 * paging, links, id or title. For each element, a MessageBodyWriter registered for that element's
 * class under application/atom-entry+map is looked up through the JAX-RS Providers. That writer
 * fills a fresh Entry through a FeedMap wrapper, and the finished feed is serialized according to
 * the media subtype.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Providers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Iterator;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;

/**
 * Atom Iterator Writer, which writes a collection of elements into
 * an Atom feed without paging, unlike AtomFeedInfoWriter.
 */
@Produces( { "application/atom+xml;q=0.1", //$NON-NLS-1$
        "application/atom+json;q=0.1" //$NON-NLS-1$
})
public class AtomIteratorWriter extends AbstractMessageBodyWriter<Iterator> {

    private static final Annotation[] EMPTY_ANNOTATIONS = new Annotation[0];

    private static final MediaType ATOM_ENTRY_MEDIATYPE = new MediaType(
            "application", "atom-entry+map"); //$NON-NLS-1$ //$NON-NLS-2$

    // This must be injected before writeTo runs, because the converter for each element is looked
    // up through it.
    @Context
    private Providers _providers;

    /**
     * Constructor.
     */
    public AtomIteratorWriter() {
        super(Iterator.class);
    }

    
    
    @SuppressWarnings("unchecked")
	@Override
    public void writeTo(Iterator iterator, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException,
            WebApplicationException {
        Factory atomFactory = AtomUtilities.getNewFactory();
        Feed feed = atomFactory.newFeed();
        
        Class<?> converterClass = null;
        @SuppressWarnings("unchecked")
        MessageBodyWriter converter = null;
        
        for (Iterator i=iterator;i.hasNext();)
        {
            Object obj = i.next();
            // look up a converter whenever the element class changes
            if (converterClass == null || converterClass != obj.getClass()) {
                
                // The lookup is cached on the exact class, so a subclass or alternating element
                // classes cause a fresh lookup.
                converterClass = obj.getClass();
                converter = this._providers.getMessageBodyWriter(
                        converterClass, converterClass, EMPTY_ANNOTATIONS,
                        ATOM_ENTRY_MEDIATYPE);
            }
            
            Entry entry = atomFactory.newEntry();
            MultivaluedMap<String, Object> data = new FeedMap(entry);
            
            // A missing converter aborts the response with an exception; nothing has reached the
            // stream yet.
            if (null == converter) {
                throw new ServicesPlatformException();
            }
            // The FeedMap goes in the headers slot and the stream is null, so the converter has to
            // put its data into the map.
            converter.writeTo(obj, converterClass, converterClass, EMPTY_ANNOTATIONS, ATOM_ENTRY_MEDIATYPE,
                    data, null);
            feed.addEntry(entry);
        }
        
        // JSON serializes the feed's document; any other subtype uses the feed's own default XML
        // output.
        if (mediaType.getSubtype().equals("atom+json")) { //$NON-NLS-1$
            Writer w = AtomUtilities.getNewWriterFactory().getWriter(
                    "json"); //$NON-NLS-1$
            w.writeTo(feed.getDocument(), entityStream);
        } else feed.writeTo(entityStream);     
    }
}
