package com.ibm.form.nitro.service.source;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
 * Reads source documents of any registered kind and version into their latest model, upgrading
 * older documents on the way, and writes models back. A null class picks the factory by the local
 * name of the root element.
 */
public interface ISourceParser {

    /**
     * Properties for a parse whose result is cached and only read.
     */
    Map<String, Object> sREADONLY_REPEATEDACCESS =
        Collections.<String, Object>singletonMap("readOnlyRepeatedAccess", Boolean.TRUE);

    /**
     * @return true when the document has the version of the latest factory
     */
    <T extends ISource> boolean validateLatest(BufferedReader pReader, Class<T> pClass);

    <T extends ISource> T parse(BufferedReader pStream, Class<T> pClass, Map<String, Object> pProperties);

    <T extends ISource> T parse(InputStream pStream, Class<T> pClass, Map<String, Object> pProperties);

    <T extends ISource> T parse(String pContent, Class<T> pClass, Map<String, Object> pProperties);

    <T extends ISource> T parse(XMLStreamReader pStreamReader, String pLocalName, String pNamespaceURI,
        String pVersion, Class<T> pClass, Map<String, Object> pProperties);

    <T extends ISource> void serialize(T pObj, Writer pWriter);
}
