/*
 * Pairs one root-element local name with one Version and a parser and serializer for it, so
 * ISourceParser can pick a factory from the root element and tell whether a document is at the
 * latest version.
 */
package com.ibm.form.nitro.service.source;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;

import org.osgi.framework.Version;

/**
 * Reads and writes one version of one kind of source document.
 *
 * @param <T> the source class
 */
public interface ISourceParserFactory<T extends ISource> {

    /**
     * @return the document version this factory reads
     */
    Version getVersion();

    /**
     * @return the class this factory creates
     */
    Class<? extends ISource> getSourceClass();

    /**
     * @return the local name of the root element of the documents this factory reads
     */
    String getLocalName();

    T parse(XMLStreamReader pReader, Map<String, Object> pProperties);

    /**
     * The same source can be written either to a byte stream or to a character writer.
     */
    void serialize(T pSource, OutputStream pOutputStream);

    void serialize(T pSource, Writer pWriter);

    T newInstance(Map<String, Object> pProperties);

    /**
     * @return the schema of the documents, or null when the factory has none
     */
    Schema getSchema();
}
