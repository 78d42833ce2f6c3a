/*
 * Hands out XML parsers and transformer factories from one process-wide instance. Each thread
 * creates its builder on first use and keeps it in a ThreadLocal, reusing it after a reset; the
 * TransformerFactory is created once and shared.
 */
package com.ibm.form.nitro.service.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Keeps one DocumentBuilder per thread, since builders are not thread safe, and one shared
 * TransformerFactory. Builders are not namespace aware.
 */
public class DOMBuilderCache {

    private static final DOMBuilderCache sInstance = new DOMBuilderCache();

    private final DocumentBuilderFactory mBuilderFactory = DocumentBuilderFactory.newInstance();

    private final ThreadLocal<DocumentBuilder> mBuilders = new ThreadLocal<DocumentBuilder>();

    private final TransformerFactory mTransformerFactory = TransformerFactory.newInstance();

    public static DOMBuilderCache getInstance() {
        return sInstance;
    }

    /**
     * @return this thread's builder, reset for a new document
     */
    public DocumentBuilder getDocumentBuilder() {
        DocumentBuilder builder = mBuilders.get();
        if (builder == null) {
            try {
                // The factory is shared by all threads and a DocumentBuilderFactory is not
                // guaranteed thread safe, so creation is serialised on it.
                synchronized (mBuilderFactory) {
                    builder = mBuilderFactory.newDocumentBuilder();
                }
            } catch (ParserConfigurationException ex) {
                throw new IllegalStateException(ex);
            }
            mBuilders.set(builder);
        }
        // reset runs on every call, the first included, so an error handler or entity resolver set
        // by an earlier caller on this thread does not carry over.
        builder.reset();
        return builder;
    }

    public TransformerFactory getTransformerFactory() {
        return mTransformerFactory;
    }
}
