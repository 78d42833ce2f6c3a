/*
 * Renders a FeedInfo, one page of a collection, as an Atom feed in XML, indented XML or JSON.
 * writeTo fills the feed metadata from the configuration, the request URI and the request locale,
 * then skips the iterator forward to the requested page. Each element left on that page becomes an
 * entry through a MessageBodyWriter found via the injected Providers for the
 * application/atom-entry+map type. Previous and next links repeat the request URI with page and
 * pageSize replaced. setNitroConfig must have been called before writeTo, which reads the
 * configuration unconditionally.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.service.common.FeedInfo;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Providers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;

/**
 * Atom feed info writer, which can write out a feed of data into an Atom
 * document, either in XML or JSON format.
 */
@Produces( { "application/atom+xml;q=0.1", //$NON-NLS-1$
        "application/atom+json;q=0.1", //$NON-NLS-1$
        "application/atom+xml+pretty;q=0.2" //$NON-NLS-1$
})
public class AtomFeedInfoWriter extends AbstractMessageBodyWriter<FeedInfo<?>> {

    private static final Annotation[] EMPTY_ANNOTATIONS = new Annotation[0];

    // Internal media type used only to ask Providers for a per-element converter; it is not among
    // the produced types.
    private static final MediaType ATOM_ENTRY_MEDIATYPE = new MediaType(
            "application", "atom-entry+map"); //$NON-NLS-1$ //$NON-NLS-2$

    private NitroConfig mNitroConfig = null;

    /**
     * Set the NitroConfig instance.
     * @param pNitroConfig the NitroConfig instance.
     */
    public void setNitroConfig(NitroConfig pNitroConfig) {
        this.mNitroConfig = pNitroConfig;
    }

    @Context
    private Providers _providers;

    @Context
    private UriInfo mUriInfo;

    /**
     * Constructor.
     */
    public AtomFeedInfoWriter() {
        super(FeedInfo.class);
    }

    @Override
    public void writeTo(FeedInfo<?> feedInfo, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException,
            WebApplicationException {
        Factory atomFactory = AtomUtilities.getNewFactory();
        Feed feed = atomFactory.newFeed();

        feed.declareNS("http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "nitro"); //$NON-NLS-1$ //$NON-NLS-2$

        // A configured server URI takes precedence as the feed's base URI; without one, the base
        // URI of the current request is used.
        if (this.mNitroConfig.getServerURI() != null) {
            feed.setBaseUri(this.mNitroConfig.getServerURI().normalize()
                    .toString());
        } else {
            feed.setBaseUri(this.mUriInfo.getBaseUriBuilder()
                    .build((Object[]) null).normalize().toString());
        }

        feed.setId(feedInfo.getId());
        // The language comes from the Locale stored under "Locale_Request" in thread-local
        // storage, so writeTo must run on a thread where that locale has been set.
        feed.setLanguage(ThreadLocalStorage.getThreadLocal(
                "Locale_Request", Locale.class).getLanguage()); //$NON-NLS-1$
        feed.setTitle(feedInfo.getTitle().toStringAsRequest());
        feed.setGenerator("http://www.ibm.com/products/software/forms/nitro", "1.0", //$NON-NLS-1$ //$NON-NLS-2$
                Globals.getBranding().getFullProductName());

        LocalizedString subtitle = feedInfo.getSubtitle();
        if (subtitle != null) {
            feed.setSubtitle(subtitle.toStringAsRequest());
        }

        // Updated is stamped with the time of rendering, not with any time taken from the data.
        feed.setUpdated(new Date());

        feed.addLink(this.mUriInfo.getRequestUri().toString(), "self"); //$NON-NLS-1$

        // The count extension is written only for a total of zero or more, as its decimal string.
        if (feedInfo.getTotalEntryNumber() >= 0) {
            feed.addSimpleExtension(new QName("http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "count", //$NON-NLS-1$ //$NON-NLS-2$
                    "nitro"), feedInfo //$NON-NLS-1$
                    .getTotalEntryNumber()
                    + ""); //$NON-NLS-1$
        }

        int pageNumber = feedInfo.getPageNumber();
        // Only pages above 1 get a previous link, for example page=3&pageSize=10 yields a link
        // with page=2&pageSize=10.
        if (pageNumber > 1) {
            UriBuilder builder = this.mUriInfo.getRequestUriBuilder();
            builder.replaceQueryParam("page", //$NON-NLS-1$
                    new Object[] { String.valueOf(feedInfo.getPageNumber() - 1) });
            builder.replaceQueryParam("pageSize", //$NON-NLS-1$
                    new Object[] { String.valueOf(feedInfo.getPageSize()) });

            feed.addLink(builder.build((Object[]) null).toString(), "previous"); //$NON-NLS-1$
        }

        Class<?> converterClass = null;
        @SuppressWarnings("unchecked")
        MessageBodyWriter converter = null;

        // In case the feedInfo is used for given elements rather than
        // the Iterator for whole collection
        int itemNum = feedInfo.getPageSize();
        Iterator<?> iterator = feedInfo.getIterator();
        // Unless the FeedInfo is a single page, the iterator is taken to cover the whole
        // collection and is advanced past earlier pages: page 3 with pageSize 10 skips 20
        // elements, stopping early if the iterator runs out.
        if (!feedInfo.isSinglePage()) {
            for (int j = 0; j < feedInfo.getPageNumber() - 1; j++) {
                for (int i = 0; i < itemNum && iterator.hasNext(); i++) {
                    iterator.next();
                }
            }
        }

        int i;
        // At most pageSize entries are written, and i survives the loop so the next-link check can
        // tell whether the page was filled.
        for (i = 0; iterator.hasNext() && i < itemNum; i++) {
            Object obj = iterator.next();
            // look up a converter whenever the element class changes
            if (converterClass == null || converterClass != obj.getClass()) {

                // The converter cache is keyed on the exact class, so a run of same-class elements
                // reuses one writer, while subclasses or alternating classes trigger a new lookup.
                converterClass = obj.getClass();
                converter = this._providers.getMessageBodyWriter(converterClass,
                        converterClass, EMPTY_ANNOTATIONS,
                        ATOM_ENTRY_MEDIATYPE);
            }

            Entry entry = atomFactory.newEntry();
            MultivaluedMap<String, Object> data = new FeedMap(entry);

            // A missing converter aborts the whole response, even after earlier entries were
            // built; nothing reaches the stream until the loop ends.
            if (null == converter) {
                throw new ServicesPlatformException();
            }
            // The FeedMap wrapping the new entry goes in the headers slot and the output stream is
            // null, so the converter must put its data into that map rather than write bytes.
            converter.writeTo(obj, converterClass, converterClass,
                    EMPTY_ANNOTATIONS, ATOM_ENTRY_MEDIATYPE, data, null);
            feed.addEntry(entry);
        }

        // link to the next page if more elements remain
        if (i == itemNum && iterator.hasNext()) {
            // Reached only when a full page was written and elements remain; with pageSize 0 no
            // entries are written, yet a next link appears whenever the iterator is non-empty.
            UriBuilder builder = this.mUriInfo.getRequestUriBuilder();
            builder.replaceQueryParam("page", //$NON-NLS-1$
                    new Object[] { String.valueOf(feedInfo.getPageNumber() + 1) });
            builder.replaceQueryParam("pageSize", //$NON-NLS-1$
                    new Object[] { String.valueOf(feedInfo.getPageSize()) });

            feed.addLink(builder.build((Object[]) null).toString(), "next"); //$NON-NLS-1$
        }

        // Subtype "atom+json" selects the JSON writer and "atom+xml+pretty" the indenting writer;
        // anything else, including plain atom+xml, uses the default writer.
        if (mediaType.getSubtype().equals("atom+json")) { //$NON-NLS-1$
            Writer w = AtomUtilities.getNewWriterFactory().getWriter(
                    "json"); //$NON-NLS-1$
            w.writeTo(feed, entityStream);
        } else if (mediaType.getSubtype().equals("atom+xml+pretty")) { //$NON-NLS-1$
            Writer w = AtomUtilities.getNewWriterFactory().getWriter(
                    "PrettyXML"); //$NON-NLS-1$
            w.writeTo(feed, entityStream);
        } else {
            Writer w = AtomUtilities.getNewWriterFactory().getWriter("default"); //$NON-NLS-1$
            w.writeTo(feed, entityStream);
        }
    }
}
