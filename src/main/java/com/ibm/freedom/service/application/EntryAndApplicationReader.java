/*
 * Reads an Atom entry from a request body into an EntryAndApplication. Abdera parses the stream,
 * the value element inside the entry content is taken, and the injected ISourceParser turns it
 * into the application object. The parser receives the element's local name, namespace and version
 * attribute. setParser has to be called before readFrom, which dereferences the parser.
 */
package com.ibm.freedom.service.application;

import com.ibm.form.nitro.service.model.parser.AbderaElementStreamReader;
import com.ibm.form.nitro.service.source.ISourceParser;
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

import javax.xml.namespace.QName;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;

/**
 * Only atom+xml request bodies are handled by this reader.
 */
@Consumes("application/atom+xml")
public class EntryAndApplicationReader extends AbstractMessageBodyReader<EntryAndApplication> {
    /**
     * Set through setParser.
     */
    private ISourceParser mParser;
    
    public EntryAndApplicationReader() {
       super(EntryAndApplication.class);
    }

    public void setParser(ISourceParser pParser) {
        mParser = pParser;
    }

    @SuppressWarnings("unchecked")
    @Override
    public EntryAndApplication readFrom(Class<EntryAndApplication> pClass, Type pType, Annotation[] pAnnotations,
                                        MediaType pMediaType, MultivaluedMap<String, String> pProperties, InputStream pStream) 
                                        throws IOException, WebApplicationException {
        // The posted document's root is assumed to be an Atom entry.
        Document<Entry> doc = AtomUtilities.getNewParser().parse(AtomUtilities.convertInputStream(pStream));
        Entry root = doc.getRoot();
        Content contentElement = root.getContentElement();
        Element valueElement = contentElement.getValueElement();
        QName docName = valueElement.getQName();
        // The parser reads directly from the Abdera element through a stream reader, using the
        // element's own name and namespace to select the document kind. The last two arguments are
        // passed as null.
        Object applicationDocument = mParser.parse(new AbderaElementStreamReader(valueElement), 
                                                   docName.getLocalPart(), 
                                                   docName.getNamespaceURI(), 
                                                   valueElement.getAttributeValue("version"), //$NON-NLS-1$
                                                   null, 
                                                   null);
        // The wrapper holds the entry and the parsed document, and its invalid message and cause
        // stay null.
        return new EntryAndApplication(root, applicationDocument);
    }
}
