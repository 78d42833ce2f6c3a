/*
 * Splits a multipart/form-data body with Commons FileUpload's MultipartStream and reads each
 * part's headers and body. A caller gets the stream from getMultipartStream and passes each part's
 * header block to parseHeaders. It then uses the resulting map to get the field and file names and
 * to read the body into a disk-backed FileItem with createFileItem. The map is keyed by lower-case
 * header names, and the lookups here depend on that.
 */
package com.ibm.form.nitro.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Reads multipart/form-data request bodies part by part.
 */
public class MultipartUtils
{
    /**
     * Size of the buffer MultipartStream reads into while scanning for boundaries.
     */
    private static final int BUFFER_SIZE = 4096;

    private MultipartUtils()
    {
    }

    /**
     * @return a stream over the parts of pStream, split at the boundary that pMediaType names
     */
    public static MultipartStream getMultipartStream(MediaType pMediaType, InputStream pStream)
    {
        // The boundary comes from the media type's boundary parameter and is encoded as
        // ISO-8859-1, so each character maps to the single byte it has in the raw body.
        byte[] boundary = pMediaType.getParameters().get("boundary").getBytes(StandardCharsets.ISO_8859_1);
        return new MultipartStream(pStream, boundary, BUFFER_SIZE, null);
    }

    /**
     * @param pHeaders the header block of a part, as MultipartStream.readHeaders returns it
     * @return the header values by lower-case header name
     */
    public static Map<String, String> parseHeaders(String pHeaders)
    {
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : pHeaders.split("\r\n"))
        {
            int colon = line.indexOf(':');
            // Lines with no colon, or with a colon at the start, are skipped; a later header with
            // the same name replaces an earlier one.
            if (colon > 0)
            {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * @return the file name of the part without any folder path, or null when the part is not a file
     */
    public static String parseFileName(Map<String, String> pHeaders)
    {
        String fileName = getDispositionParameter(pHeaders, "filename");
        if (fileName == null)
        {
            return null;
        }
        // Everything up to the last '/' or '\' is dropped, so C:\docs\a.txt gives a.txt; with
        // neither, the max is -1 and the whole name is kept.
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    /**
     * @return the form field name of the part, or null
     */
    public static String parseFieldName(Map<String, String> pHeaders)
    {
        return getDispositionParameter(pHeaders, "name");
    }

    /**
     * Reads the body of the current part into a file item.
     *
     * @param pMimeType the content type to give the item; when null the part's own Content-Type is used
     */
    public static FileItem createFileItem(Map<String, String> pHeaders, MultipartStream pStream, String pMimeType)
        throws IOException
    {
        String contentType = pMimeType != null ? pMimeType : pHeaders.get("content-type");
        FileItem item = new DiskFileItemFactory().createItem(parseFieldName(pHeaders), contentType, false,
                parseFileName(pHeaders));
        OutputStream out = item.getOutputStream();
        try
        {
            // This consumes the current part's body, so the part's headers must have been read
            // before it.
            pStream.readBodyData(out);
        }
        finally
        {
            // The output is closed even when reading fails.
            out.close();
        }
        return item;
    }

    private static String getDispositionParameter(Map<String, String> pHeaders, String pName)
    {
        String disposition = pHeaders.get("content-disposition");
        if (disposition == null)
        {
            return null;
        }
        ParameterParser parser = new ParameterParser();
        // Parameter names are matched without regard to case, so FILENAME= or Name= are found.
        parser.setLowerCaseNames(true);
        return parser.parse(disposition, ';').get(pName);
    }
}
