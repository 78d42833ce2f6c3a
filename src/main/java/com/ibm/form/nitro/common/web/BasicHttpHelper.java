/*
 * Implements the transport-independent half of IHttpHelper on top of primitives a subclass
 * supplies: input and output streams, status, headers, content type and length, and a Log. Every
 * send sets the status and headers before writing the body, then flushes without closing the
 * stream. Text goes through sendText and sendBytes. Atom documents are either written directly or
 * converted to JSON by toJson and framed by wrap. IOExceptions are wrapped in the unchecked
 * ServicesPlatformException, except in the document and entry methods, which declare them.
 */
package com.ibm.form.nitro.common.web;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.apache.abdera.model.Base;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.io.IOUtils;

/**
 * The part of an HTTP helper that works the same for every transport: reading the payload and
 * writing text, files, Atom documents and errors, all through the transport's own streams,
 * status and headers.
 */
public abstract class BasicHttpHelper implements IHttpHelper
{

    private static final String sUTF8 = "UTF-8";

    /**
     * May return null; sendError then skips logging.
     */
    public abstract Log getLog();

    @Override
    public String readPayload()
    {
        try
        {
            // Reads the whole body and decodes it as UTF-8, whatever charset the request declares.
            return IOUtils.toString(getInputStream(), sUTF8);
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }

    @Override
    public Entry parsePayload()
    {
        // A payload whose root is a feed rather than an entry makes this cast throw
        // ClassCastException.
        return (Entry) parsePayloadAsEntryOrFeed();
    }

    @Override
    public Element parsePayloadAsEntryOrFeed()
    {
        // Parses the whole input stream and returns its root element, which is an entry or a feed
        // depending on the payload.
        Document<Element> document = AtomUtilities.getNewParser().parse(getInputStream());
        return document.getRoot();
    }

    @Override
    public void sendBytes(byte[] pContent)
    {
        try
        {
            // Content-Length is set from the array length before the body, which the header must
            // precede.
            setContentLength(pContent.length);
            OutputStream out = getOutputStream();
            out.write(pContent);
            // Flushes but leaves the stream open for the transport to close.
            out.flush();
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }

    @Override
    public void sendFile(IStorageFile pFile)
    {
        // The stored file's own name becomes the download name.
        sendFile(pFile, pFile.getName());
    }

    @Override
    public void sendFile(IStorageFile pFile, String pFileName)
    {
        try
        {
            InputStream in = StorageFileFactory.getInstance().createStorageFileInputStream(pFile);
            try
            {
                // Always sent as an application/octet-stream attachment.
                sendFile(in, (int) pFile.length(), pFileName, "application/octet-stream", true);
            }
            finally
            {
                // The stream opened here is closed here, even when sending fails.
                in.close();
            }
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * pLength below 0 sends no Content-Length. The file name is sent in the RFC 5987 form, so any
     * character survives.
     */
    @Override
    public void sendFile(InputStream pInputStream, int pLength, String pFileName, String pContentType,
            boolean pIsAttachment)
    {
        try
        {
            setContentType(pContentType);
            if (pLength >= 0)
                setContentLength(pLength);
            // A null file name sends no Content-Disposition. URLEncoder writes a space as '+',
            // which the filename* form would read as a literal plus, so it is replaced with %20.
            // For example, "my report.pdf" goes out as attachment;
            // filename*=UTF-8''my%20report.pdf.
            if (pFileName != null)
                setHeader("Content-Disposition", (pIsAttachment ? "attachment" : "inline")
                        + "; filename*=UTF-8''" + URLEncoder.encode(pFileName, sUTF8).replace("+", "%20"));
            OutputStream out = getOutputStream();
            // The caller's stream is read to its end but not closed; closing is left to whoever
            // opened it.
            IOUtils.copy(pInputStream, out);
            out.flush();
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }

    @Override
    public void sendDocument(Document<?> pDoc) throws IOException
    {
        // Sets only the content type; no Content-Length is sent, because the document is streamed.
        setContentType("application/atom+xml; charset=UTF-8");
        OutputStream out = getOutputStream();
        pDoc.writeTo(out);
        out.flush();
    }

    @Override
    public void sendDocumentInJson(Document<?> pDoc) throws IOException
    {
        sendDocumentInJson(pDoc, null, null);
    }

    @Override
    public void sendDocumentInJson(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException
    {
        // wrap turns a null prefix or postfix into empty text, so the overload without affixes
        // sends the bare JSON.
        sendText(wrap(pPrefix, toJson(pDoc), pPostfix), "application/json; charset=UTF-8");
    }

    /**
     * For uploads answered into a frame: the JSON is HTML-encoded between the prefix and the
     * postfix, which are markup such as "&lt;textarea&gt;".
     */
    @Override
    public void sendDocumentInJsonAsHtml(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException
    {
        // Only the JSON is escaped; the prefix and postfix go out as given, since they are the
        // markup around it.
        sendText(wrap(pPrefix, WebEncoding.escapeHtmlBasic(toJson(pDoc)), pPostfix), "text/html; charset=UTF-8");
    }

    @Override
    public void sendEntry(Entry pEntry) throws IOException
    {
        setContentType("application/atom+xml; type=entry; charset=UTF-8");
        OutputStream out = getOutputStream();
        pEntry.writeTo(out);
        out.flush();
    }

    /**
     * Answers 201 Created, with the new entry's location.
     */
    @Override
    public void sendEntry(Entry pEntry, String pLocationURI) throws IOException
    {
        // The status and Location header are set before sendEntry writes the body, which they must
        // precede.
        setStatus(HttpServletResponse.SC_CREATED);
        setHeader("Location", pLocationURI);
        sendEntry(pEntry);
    }

    @Override
    public void sendEntryInJson(Entry pEntry) throws IOException
    {
        sendEntryInJson(pEntry, null, null);
    }

    @Override
    public void sendEntryInJson(Entry pEntry, String pPrefix, String pPostfix) throws IOException
    {
        sendText(wrap(pPrefix, toJson(pEntry), pPostfix), "application/json; charset=UTF-8");
    }

    @Override
    public void sendEntryInJsonAsHtml(Entry pEntry, String pPrefix, String pPostfix) throws IOException
    {
        sendText(wrap(pPrefix, WebEncoding.escapeHtmlBasic(toJson(pEntry)), pPostfix), "text/html; charset=UTF-8");
    }

    @Override
    public void sendText(String pText)
    {
        sendText(pText, "text/plain; charset=UTF-8");
    }

    @Override
    public void sendText(String pText, String pContentType)
    {
        setContentType(pContentType);
        // A null text sends an empty body with a Content-Length of 0, under the content type set
        // just before.
        sendBytes(WebEncoding.toBytes(pText == null ? "" : pText));
    }

    /**
     * JSON inside a comment, so a script tag that includes the answer runs nothing.
     */
    @Override
    public void sendTextInCommentedJson(String pText)
    {
        sendText("/*" + pText + "*/", "text/json-comment-filtered; charset=UTF-8");
    }

    @Override
    public void sendTextInJson(String pText)
    {
        sendText(pText, "application/json; charset=UTF-8");
    }

    @Override
    public void sendError(String pMethod, Throwable pEx, int pStatus)
    {
        // A null exception leaves the message null, which the next overload sends as an empty
        // body.
        sendError(pMethod, pEx == null ? null : pEx.getLocalizedMessage(), pEx, pStatus);
    }

    /**
     * Logs the failure and answers pStatus with the message as the body: XML when the message is
     * XML, such as an application failure, and plain text otherwise.
     */
    @Override
    public void sendError(String pMethod, String pMsg, Throwable pEx, int pStatus)
    {
        // Logs only when there is both an exception and a Log; a bare message is answered without
        // logging.
        if (pEx != null && getLog() != null)
            getLog().error(pMethod, pEx);
        setStatus(pStatus);
        String message = pMsg == null ? "" : pMsg;
        // Only the first character decides the type. "<error/>" goes out as application/xml and
        // "Not found" as text/plain; an empty message is sent as text/plain.
        sendText(message, message.startsWith("<") ? "application/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
    }

    /**
     * The message is the key followed by its values; the action, when there is one, follows in
     * the same form.
     */
    @Override
    public void sendError(String pMethod, String pMessageKey, String[] pMessageValues, String pActionKey,
            String[] pActionValues, Throwable pEx, int pStatus)
    {
        // With key "E1", values {"a","b"}, action "A1" and no action values, the body is "E1 [a,
        // b]", then a newline and "A1". A null key starts the message from empty text.
        StringBuilder message = new StringBuilder(pMessageKey == null ? "" : pMessageKey);
        if (pMessageValues != null)
            message.append(' ').append(Arrays.toString(pMessageValues));
        if (pActionKey != null)
        {
            message.append('\n').append(pActionKey);
            if (pActionValues != null)
                message.append(' ').append(Arrays.toString(pActionValues));
        }
        sendError(pMethod, message.toString(), pEx, pStatus);
    }

    @Override
    public void sendStatus(int pStatus, String pMsg)
    {
        setStatus(pStatus);
        // A null message sets the status and writes no body at all.
        if (pMsg != null)
            sendText(pMsg);
    }

    @Override
    public void sendUnexpectedURIError(String pUri)
    {
        // Answers 404 without logging, since no exception is passed.
        sendError("sendUnexpectedURIError", "Unexpected URI: " + pUri, null, HttpServletResponse.SC_NOT_FOUND);
    }

    private static String toJson(Base pBase) throws IOException
    {
        StringWriter writer = new StringWriter();
        // The Atom writer registered as "json" serializes the entry or document into memory. A
        // failure therefore surfaces before any header or byte of the answer is sent.
        AtomUtilities.getNewWriterFactory().getWriter("json").writeTo(pBase, writer);
        return writer.toString();
    }

    private static String wrap(String pPrefix, String pText, String pPostfix)
    {
        return (pPrefix == null ? "" : pPrefix) + pText + (pPostfix == null ? "" : pPostfix);
    }
}
