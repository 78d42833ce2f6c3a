package com.ibm.form.nitro.util.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.MultipartStream;
import org.junit.Test;

/**
 * Uploaded files (attachments, archives, spreadsheets) are read part by part from the request.
 */
public class MultipartUtilsTest {

    @Test
    public void fileNamePartBecomesFileItem() throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"jsonData\"\r\n\r\n{}\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"C:\\docs\\r\u00e9sum\u00e9.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.png\"\r\n\r\npng\r\n--XyZ--\r\n";
        MultipartStream stream = MultipartUtils.getMultipartStream(MediaType.valueOf("multipart/form-data; boundary=XyZ"),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        stream.setHeaderEncoding("utf-8");

        stream.skipPreamble();
        Map<String, String> headers = MultipartUtils.parseHeaders(stream.readHeaders());
        assertEquals("jsonData", MultipartUtils.parseFieldName(headers));
        assertEquals(null, MultipartUtils.parseFileName(headers));
        stream.discardBodyData();
        stream.readBoundary();

        headers = MultipartUtils.parseHeaders(stream.readHeaders());
        assertEquals("r\u00e9sum\u00e9.txt", MultipartUtils.parseFileName(headers));
        FileItem item = MultipartUtils.createFileItem(headers, stream, null);
        assertEquals("uploadedfile", item.getFieldName());
        assertEquals("text/plain", item.getContentType());
        assertEquals("hello", item.getString());
        stream.readBoundary();

        // the type the server derives from the extension wins over the one the client sends
        headers = MultipartUtils.parseHeaders(stream.readHeaders());
        assertEquals("image/png", MultipartUtils.createFileItem(headers, stream, "image/png").getContentType());
    }
}
