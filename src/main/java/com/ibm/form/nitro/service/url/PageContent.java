/*
 * Models one servable page or file and the order in which it is used: preValidatorCheck fills in
 * the metadata, getBestEncoding picks the variant for the client, getETag and getContentLanguages
 * describe that variant, and buildResponse answers the GET. The validators are kept per encoding,
 * so a gzip variant and the plain bytes carry separate ETags, and getETag must be asked with the
 * encoding actually sent.
 */
package com.ibm.form.nitro.service.url;

import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * A page or file that can be served, with its validators per content encoding.
 */
public interface PageContent
{
    /**
     * Works out the metadata (ETag, length, type) before the first use; later calls do nothing.
     */
    void preValidatorCheck(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest, RESTHttpHeaders pHeaders,
            UriInfo pUriInfo);

    /** The encoding to send: gzip when the content has it and the client accepts it. */
    RESTEncodingEnum getBestEncoding(RESTHttpHeaders pHeaders);

    EntityTag getETag(RESTEncodingEnum pEncoding);

    List<String> getContentLanguages();

    /**
     * The answer to a GET: 304 when the client's copy is current, 404 when there is no content,
     * else the content with its headers and pExtraHeaders.
     */
    Response buildResponse(RESTRequest pRequest, MimeTypeRegistry pMIMETypeRegistry, RESTHttpHeaders pHeaders,
            UriInfo pUriInfo, Map<String, Object> pExtraHeaders);
}
