/*
 * Writes an EntryAndApplication in a response. For a valid wrapper the entry content is replaced
 * with the application's toString as application/xml. For Atom XML the entry is written as is. For
 * HTML, XHTML or application/x-EAndA the entry is rendered as JSON, HTML-escaped and wrapped in a
 * textarea with the content type forced to text/html. An invalid wrapper throws its cause in the
 * XML case and writes a summary JSON in the HTML case.
 */
package com.ibm.freedom.service.application;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.abdera.model.Entry;
import org.apache.abdera.writer.Writer;
import org.apache.abdera.writer.WriterOptions;

/**
 * Renders EntryAndApplication objects in the rest framework.  This class supports rendering an error JSON for an EntryAndApplication
 * object that does not contain a valid Entry or Application Document.
 */
@Produces({ "application/atom+xml", MediaType.TEXT_HTML, MediaType.APPLICATION_XHTML_XML, "application/x-EAndA" })
public class EntryAndApplicationWriter extends AbstractMessageBodyWriter<EntryAndApplication> {
    private static Log sLog = LogFactory.getLog(EntryAndApplicationWriter.class);

    public EntryAndApplicationWriter() {
        super(EntryAndApplication.class);
    }
    
    @Override
    public void writeTo(EntryAndApplication pEntryAndApp, Class<?> pClass, Type pType, Annotation[] pAnnotation,
                        MediaType pMediaType, MultivaluedMap<String, Object> pEntryMap, OutputStream pStream)
                        throws IOException, WebApplicationException {
        Entry entry;
        // Passing Object.class means the type check inside getApplicationDoc passes for any
        // non-null document.
        Object app = pEntryAndApp.getApplicationDoc(Object.class);
        entry = pEntryAndApp.getEntry();
        String invalidMsg = pEntryAndApp.getInvalidMsg();
        // A wrapper counts as invalid only when the entry and document are both null and a message
        // is present.
        boolean isInvalid = app == null && entry == null && invalidMsg != null;

        if (!isInvalid) {
            // The content is replaced before the media type is checked, so both output branches
            // render the same entry content.
            entry.setContent(app.toString(), "application/xml"); //$NON-NLS-1$
        }
        
        // Every media type other than HTML, XHTML and application/x-EAndA is treated as the XML
        // case.
        if (!pMediaType.isCompatible(MediaType.TEXT_HTML_TYPE) && !pMediaType.isCompatible(MediaType.APPLICATION_XHTML_XML_TYPE)
                && !pMediaType.isCompatible(MediaType.valueOf("application/x-EAndA"))) {   // Normal XML case.  //$NON-NLS-1$
            if (isInvalid) {
                throw new ServicesPlatformException(pEntryAndApp.getInvalidCause());
            }
            
            entry.writeTo(pStream);
        } else {                             // HTML case.
            pEntryMap.putSingle("Content-Type", "text/html");   //$NON-NLS-1$ //$NON-NLS-2$
            Writer atomJSONWriter = AtomUtilities.getNewWriterFactory().getWriter("json"); //$NON-NLS-1$
            WriterOptions writerOptions = atomJSONWriter.getDefaultWriterOptions();
            // Auto-close is turned off so that writing the entry JSON does not close the output
            // before the closing textarea tag is written.
            writerOptions.setAutoClose(false);

            pStream.write("<textarea>".getBytes("UTF-8"));   //$NON-NLS-1$ //$NON-NLS-2$
            if (isInvalid) {
                // The JSON is HTML-escaped so its characters cannot end the textarea. For example,
                // the message "bad" becomes {"summary": "bad"} before escaping; the message itself
                // is inserted without JSON escaping.
                pStream.write(WebEncoding.escapeHtmlBasic(
                    "{\"summary\": \"" + invalidMsg + "\"}").getBytes("UTF-8"));     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else {
                StringWriter strWriter = new StringWriter();
                entry.writeTo(atomJSONWriter, strWriter, writerOptions);
                String escaped = WebEncoding.escapeHtmlBasic(strWriter.toString());
                try {
                    pStream.write(escaped.getBytes("UTF-8"));  //$NON-NLS-1$
                }
                catch (EOFException e) {
                    sLog.warn(Globals.getBranding().brandString(Messages.EntryAndApplicationWriter_CLFNI0302W_EOFExceptionHandled.toStringAsApp()));
                    if (sLog.isTraceEnabled()) {
                        sLog.trace("An EOFException prevented the following response from being written to the client."   //$NON-NLS-1$
                                    + escaped);
                    }
                    return;
                }
            }
            pStream.write("</textarea>".getBytes("UTF-8"));   //$NON-NLS-1$ //$NON-NLS-2$
            // The stream is closed explicitly only on the HTML path.
            pStream.close();
        }
    }
}
