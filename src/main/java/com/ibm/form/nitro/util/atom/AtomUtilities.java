package com.ibm.form.nitro.util.atom;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Entry;
import org.apache.abdera.parser.Parser;
import org.apache.abdera.writer.WriterFactory;

/**
 * Gives the Atom factory, parser and writer factory, and builds plain entries.
 */
public class AtomUtilities
{
    private AtomUtilities()
    {
    }

    public static Factory getNewFactory()
    {
        return Abdera.getNewFactory();
    }

    public static Parser getNewParser()
    {
        return Abdera.getNewParser();
    }

    public static WriterFactory getNewWriterFactory()
    {
        return Abdera.getNewWriterFactory();
    }

    /**
     * Turns a request body into the reader the parser takes; the body is read as UTF-8.
     */
    public static Reader convertInputStream(InputStream pStream)
    {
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
