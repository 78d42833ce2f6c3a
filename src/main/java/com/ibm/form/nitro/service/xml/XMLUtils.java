/*
 * Parses and serialises DOM documents. Every parse and newDocument borrows the calling thread's
 * builder from DOMBuilderCache, so only the first call on a thread creates one. Writing makes a
 * new Transformer from the shared factory each time.
 */
package com.ibm.form.nitro.service.xml;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Documents are parsed without namespace awareness, so elements are found by their
 * tag names. Failures are rethrown as ServicesPlatformException.
 */
public class XMLUtils {

    private static DocumentBuilder newDocumentBuilder() {
        return DOMBuilderCache.getInstance().getDocumentBuilder();
    }

    public static Document newDocument() {
        return newDocumentBuilder().newDocument();
    }

    public static Document parseDocument(final String pXml) {
        // A string is read as characters, so any encoding named in its XML declaration does not
        // change how it is decoded.
        return parseDocument(new InputSource(new StringReader(pXml)));
    }

    public static Document parseDocument(final InputStream pStream) {
        // From a byte stream the parser works out the encoding itself from the bytes and the
        // declaration.
        return parseDocument(new InputSource(pStream));
    }

    private static Document parseDocument(final InputSource pSource) {
        try {
            return newDocumentBuilder().parse(pSource);
        } catch (final SAXException ex) {
            throw new ServicesPlatformException(ex);
        } catch (final IOException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * @return the document as text, with an XML declaration
     */
    public static String writeDocument(final Document pDocument) {
        return write(pDocument, false);
    }

    /**
     * @return the node and what it holds as text, without an XML declaration
     */
    public static String writeNode(final Node pNode) {
        return write(pNode, true);
    }

    private static String write(final Node pNode, final boolean pOmitDeclaration) {
        try {
            // A Transformer is not thread safe, so each call makes its own from the shared
            // factory.
            final Transformer transformer = DOMBuilderCache.getInstance().getTransformerFactory().newTransformer();
            // The result is a String, so UTF-8 only shows in the declaration text, and writeNode
            // leaves that declaration out.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (pOmitDeclaration) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            final StringWriter writer = new StringWriter();
            // A DOMSource over a Document yields the whole document; over an element it yields
            // that element and its descendants.
            transformer.transform(new DOMSource(pNode), new StreamResult(writer));
            return writer.toString();
        } catch (final TransformerException ex) {
            throw new ServicesPlatformException(ex);
        }
    }
}
