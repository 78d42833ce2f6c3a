/*
 * Hands out Abdera objects backed by one static Abdera instance, so elements built anywhere in the
 * server can go into the same document; the parser comes from Abdera's static getNewParser
 * instead. The writer factory wraps Abdera's own so that the name "default" works. Two small
 * helpers turn a request stream into a UTF-8 reader and create an entry with an id.
 */
package com.ibm.form.nitro.util.atom;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Entry;
import org.apache.abdera.parser.Parser;
import org.apache.abdera.writer.StreamWriter;
import org.apache.abdera.writer.Writer;
import org.apache.abdera.writer.WriterFactory;

/**
 * Gives the Atom factory, parser and writer factory, and builds plain entries.
 */
public class AtomUtilities
{
    private AtomUtilities()
    {
    }

    /** One Abdera for all: elements made by factories of different instances do not mix in a document. */
    private static final Abdera sAbdera = new Abdera();

    public static Factory getNewFactory()
    {
        // No factory is made here: every call returns the factory of sAbdera.
        return sAbdera.getFactory();
    }

    public static Parser getNewParser()
    {
        return Abdera.getNewParser();
    }

    /**
     * @return the writer factory of the one Abdera, which also answers the name "default" with the default writer
     */
    public static WriterFactory getNewWriterFactory()
    {
        final WriterFactory factory = sAbdera.getWriterFactory();
        // Each call builds a new wrapper around the same underlying factory.
        return new WriterFactory()
        {
            public <T extends Writer> T getWriter()
            {
                return factory.getWriter();
            }

            public <T extends Writer> T getWriter(String pName)
            {
                // "default" in any letter case maps to the unnamed writer; any other name is
                // looked up unchanged.
                return "default".equalsIgnoreCase(pName) ? factory.<T> getWriter() : factory.<T> getWriter(pName);
            }

            public <T extends Writer> T getWriterByMediaType(String pMediaType)
            {
                return factory.getWriterByMediaType(pMediaType);
            }

            public <T extends StreamWriter> T newStreamWriter()
            {
                return factory.newStreamWriter();
            }

            public <T extends StreamWriter> T newStreamWriter(String pName)
            {
                return factory.newStreamWriter(pName);
            }
        };
    }

    /**
     * Turns a request body into the reader the parser takes; the body is read as UTF-8.
     */
    public static Reader convertInputStream(InputStream pStream)
    {
        // The bytes are decoded as UTF-8, whatever charset the request declares.
        return new InputStreamReader(pStream, StandardCharsets.UTF_8);
    }

    /**
     * @return a new entry with the given id
     */
    public static Entry createEntry(String pId)
    {
        Entry entry = getNewFactory().newEntry();
        entry.setId(pId);
        return entry;
    }
}
