/*
 * Turns an Atom entry request body into an EntryWithNotification. readFrom parses the stream with
 * the Atom utilities, takes the root entry's content text as the address and wraps it. The
 * constructor binds the reader to that one body type. No parser is needed, so the injected one is
 * ignored.
 */
package com.ibm.freedom.service.notification;

import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyReader;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;

/**
 * This is used to deserialize an EntryWithNotification body from an Atom entry
 */
public class EntryWithNotificationReader extends AbstractMessageBodyReader<EntryWithNotification>
{
  public EntryWithNotificationReader()
  {
    super(EntryWithNotification.class);
  }

  public void setParser(ISourceParser pParser)
  {
    // EntryWithNotification does not have asset objects so no need for a parser.
  }

  @Override
  public EntryWithNotification readFrom(Class<EntryWithNotification> pClass,
                                        Type pType,
                                        Annotation[] pAnnotations,
                                        MediaType pMediaType,
                                        MultivaluedMap<String, String> pHeaders,
                                        InputStream pEntity) throws IOException, WebApplicationException
  {
    // The whole stream is consumed and parsed here, so it cannot be read again afterwards.
    Document<Entry> doc = AtomUtilities.getNewParser().parse(AtomUtilities.convertInputStream(pEntity));
    Entry root = doc.getRoot();

    // The content text is used unchanged; the mail service later splits it on commas, so one entry
    // may carry several addresses.
    String emailAddress = root.getContent();

    return new EntryWithNotification(emailAddress);
  }

}
