package com.ibm.freedom.service.documents;

import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;

/**
 * Default MessageBodyWriter for text documents.
 * This provider handles default scenario where we do not need to perform any additional transformation
 * on the text based documents.
 */
@Produces("text/plain")
@Provider
public class FileArtifactWriter extends AbstractMessageBodyWriter<FileArtifact>
{

    public FileArtifactWriter()
    {
        super(FileArtifact.class);
    }

    @Override
    public void writeTo(
            FileArtifact pFile,
            Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException, WebApplicationException
    {

        // Tells browsers and proxies never to cache or store document content: max-age 0, private,
        // no-cache, no-store.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setMaxAge(0);
        cacheControl.setPrivate(true);
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);

        // putSingle replaces any Cache-Control value set earlier for this response.
        httpHeaders.putSingle("Cache-Control", cacheControl);

        // no encoding as we will leave it up to the client to parse the content accordingly

        InputStream contents = pFile.getContents();
        // Bytes are copied unchanged, with no charset conversion. The declared charset comes from
        // DocumentService.
        try
        {
            IOUtils.copy(contents, entityStream);
        }
        finally
        {
            contents.close();
        }

    }
}
