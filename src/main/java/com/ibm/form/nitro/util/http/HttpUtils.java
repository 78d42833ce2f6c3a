/*
 * Collects static helpers for answering HTTP requests. They wrap a payload in a textarea for an
 * iframe transport, tell whether a response has a body, and build a Content-Disposition header.
 * They also read the query parameters that mark which upload client sent the request; those checks
 * take the request's query from the JAX-RS UriInfo.
 */
package com.ibm.form.nitro.util.http;

import com.ibm.form.nitro.common.web.WebEncoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.core.UriInfo;

/**
 * HTTP helpers for responses and for recognizing the clients that post uploads.
 * <p>
 * Uploads from a dojo iframe transport carry the query parameter iframe=true. Uploads from the
 * CKEditor file browser carry the parameter CKEditor (the editor name), uploads from TinyMCE
 * carry tinymce=true, and either of the two editors adds preview=true when it runs in a preview.
 */
public class HttpUtils
{
    private HttpUtils()
    {
    }

    /**
     * Wraps a payload for a dojo iframe transport, which reads the response from a textarea
     * element; the payload is HTML-escaped.
     */
    public static String wrapPayloadInTextArea(String pPayload)
    {
        // Escaping stops markup inside the payload from closing the textarea early.
        return "<textarea>" + WebEncoding.escapeHtmlBasic(pPayload) + "</textarea>";
    }

    /**
     * @return false for a HEAD request, whose response carries no body; true otherwise
     */
    public static boolean hasPayloadResponse(String pActionType)
    {
        return !"HEAD".equalsIgnoreCase(pActionType);
    }

    /**
     * Builds a Content-Disposition header value that keeps non-ASCII file names: the filename
     * parameter holds an ASCII form and filename* the UTF-8 form (RFC 6266). Old Internet Explorer
     * versions, which read only filename, get the percent-encoded name there.
     */
    public static String getContentDispositionHeader(String pFilename, boolean pIsAttachment, String pUserAgent)
    {
        String encoded = encode(pFilename);
        StringBuilder header = new StringBuilder(pIsAttachment ? "attachment" : "inline");
        // Trident/ marks the later Internet Explorer versions, which do not send MSIE in their
        // user agent.
        if (pUserAgent.contains("MSIE") || pUserAgent.contains("Trident/"))
        {
            header.append("; filename=\"").append(encoded).append('"');
        }
        else
        {
            // Characters outside printable ASCII, and quotes and backslashes that would break the
            // quoted value, become '_', for example café "x".txt gives caf_ _x_.txt.
            header.append("; filename=\"").append(pFilename.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_")).append('"');
            // filename* takes the percent-encoded UTF-8 name, for example café.txt becomes
            // caf%C3%A9.txt.
            header.append("; filename*=UTF-8''").append(encoded);
        }
        return header.toString();
    }

    public static boolean isDojoIFrame(UriInfo pUriInfo)
    {
        return "true".equals(pUriInfo.getQueryParameters().getFirst("iframe"));
    }

    public static boolean isForCKEditor(UriInfo pUriInfo)
    {
        // The parameter only has to be present; its value is not checked.
        return pUriInfo.getQueryParameters().containsKey("CKEditor");
    }

    public static boolean isForCKEditorPreview(UriInfo pUriInfo)
    {
        return isForCKEditor(pUriInfo) && isPreview(pUriInfo);
    }

    public static boolean isForTinyMCE(UriInfo pUriInfo)
    {
        return "true".equals(pUriInfo.getQueryParameters().getFirst("tinymce"));
    }

    public static boolean isForTinyMCEPreview(UriInfo pUriInfo)
    {
        return isForTinyMCE(pUriInfo) && isPreview(pUriInfo);
    }

    private static boolean isPreview(UriInfo pUriInfo)
    {
        return "true".equals(pUriInfo.getQueryParameters().getFirst("preview"));
    }

    /** Percent-encodes a file name as UTF-8; spaces become %20 */
    private static String encode(String pValue)
    {
        try
        {
            // URLEncoder writes '+' for a space, which header readers do not decode as a space, so
            // it is turned into %20; a literal plus is already %2B and is not affected.
            return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
