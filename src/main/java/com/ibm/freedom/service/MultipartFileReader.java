/*
 * Reads a multipart/form-data request body and returns the first part that carries a file name as
 * a commons-fileupload FileItem, tagged with a MIME type looked up from the file's extension.
 * Parts without a file name are skipped; if no part has one or the stream cannot be parsed, the
 * result is null. setMimeTypeRegistry must be called before readFrom, since the lookup for each
 * part uses the registry.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.util.http.MultipartUtils;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyReader;
import com.ibm.freedom.util.FileUtilities;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.lang.StringUtils;

@Consumes("multipart/form-data")
public class MultipartFileReader extends AbstractMessageBodyReader<FileItem> {
	protected static final Log sLog = LogFactory.getLog(MultipartFileReader.class);
	/**
	 * Set by the setter and used for every part, so it must be non-null before any multipart body
	 * is read.
	 */
	private MimeTypeRegistry mMimeTypeRegistry;
	
	public MultipartFileReader(){
		super(FileItem.class);
	}
	
	public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry){
		mMimeTypeRegistry = pMimeTypeRegistry;
	}
	@Override
	public FileItem readFrom(Class<FileItem> pClazz, Type pType,
			Annotation[] pAnnonation, MediaType pMediaType,
			MultivaluedMap<String, String> pHeaders, InputStream pStream)
			throws IOException, WebApplicationException {
		FileItem item = null;
		// Non-multipart bodies return null without the stream being read.
		if (pMediaType.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE)) {
			item = readMultipart(pMediaType, pStream);
		}
		return item; 
	}
	
	private FileItem readMultipart(MediaType pMediaType, InputStream pStream) {
		FileItem item = null;
		try {
			MultipartStream multipartStream = MultipartUtils.getMultipartStream(pMediaType, pStream);
			// UTF-8 header decoding lets non-ASCII file names in the part headers come through
			// intact.
			multipartStream.setHeaderEncoding("utf-8");
			boolean nextPart = multipartStream.skipPreamble();
			while (nextPart) {
				String header = multipartStream.readHeaders();
				Map<String, String> headers = MultipartUtils.parseHeaders(header);
				if (sLog.isTraceEnabled()) {
					sLog.trace("Mulitpart headers: " + header);
				}

				String fileName = MultipartUtils.parseFileName(headers);
				String extension = FileUtilities.getExtension(fileName);
				// The lookup runs for every part, including parts with no file name, before the
				// blank check below.
				String mimeType = mMimeTypeRegistry.lookupMimeTypeByExtension(("." + extension).toLowerCase());
				
				if (StringUtils.isNotBlank(fileName)) {
					// createFileItem reads this part's body, and the method returns at once, so
					// any later parts stay unread.
					item = MultipartUtils.createFileItem(headers, multipartStream,mimeType);
					return item;
				}
				// Skipping parts we don't need
				try {
					// The unused body is discarded before the next boundary is read; a malformed
					// boundary ends the loop quietly with a null result.
					multipartStream.discardBodyData();
					nextPart = multipartStream.readBoundary();
					if (sLog.isTraceEnabled()) {
						sLog.trace("Skipping part");
					}
				} catch (MultipartStream.MalformedStreamException e) {
					nextPart = false;
					if (sLog.isTraceEnabled()) {
						sLog.trace("Error reading boundary", e);
					}
				}
			}
		} catch (IOException ex) {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Error processing multipart data", ex);
			}
		}
		return item;
	}
}
