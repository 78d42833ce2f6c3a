package com.ibm.form.nitro.service.archive;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import com.ibm.form.platform.service.rest.jaxrs.RESTHeaderName;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.UserAgentInfo;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.SortedSet;

import org.apache.commons.codec.net.URLCodec;
import org.osgi.framework.Version;

/**
 * Provides support for serializing the ApplicationArchive object. Internet
 * Explorer and Edge get a plain URL-encoded file name, Safari a quoted file
 * name and all other clients the UTF-8 form of the Content-Disposition header.
 */
@Produces("application/x-nitro-archive")
public class ApplicationArchiveWriter extends AbstractMessageBodyWriter<ApplicationArchive> {
	
	/**
	 * The type passed to the superclass is the entity type this writer accepts.
	 */
	public ApplicationArchiveWriter() {
		super(ApplicationArchive.class);
	}

	@Context
	RESTHttpHeaders mHttpHeaders;
	
	private static final Version sIEUTF8Supported = new Version(9, 0, 0);	
	
	@Override
	public void writeTo(ApplicationArchive pArchive, Class<?> pClazz, Type pType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pEntryMap, OutputStream pStream) throws IOException, WebApplicationException {
		boolean supportsUTF = false;
		if (pArchive == null) {
			throw new ServicesPlatformException();
		} 
		String fileName = null;
		
		// A null list means no User-Agent header was sent, and that client gets the UTF-8
		// filename* form. Only the first entry of the sorted set decides the branch.
		SortedSet<UserAgentInfo> agentList = mHttpHeaders.getAs(RESTHeaderName.USER_AGENT, false);			
		byte[] originalBytes = pArchive.getArchiveFileName().getBytes("UTF-8");

		if (agentList != null) {
			UserAgentInfo agentInfo = agentList.first();
			String userAgent = agentInfo.getFullString();
			boolean tridentToken = userAgent.indexOf("Trident") != -1;
			boolean edgeToken = userAgent.indexOf("Edge/") != -1;
			if( tridentToken || edgeToken || agentInfo.getBrowser() == UserAgentInfo.Browser.IE ) {
				// Clear the caching headers for IE and Edge downloads
				pEntryMap.add("Pragma", "");
				pEntryMap.add("Cache-Control", "");
				pEntryMap.add("Expires", new Date(0));
			}
			else if (agentInfo.getBrowser() == UserAgentInfo.Browser.Safari ) {
				// Safari gets the raw name in quotes with no encoding, and the method returns
				// here, so the encoding steps below are skipped.
				fileName = "=\"" + pArchive.getArchiveFileName() + "\"";
				pEntryMap.add("Content-Disposition", "attachment; filename" + fileName);
				pArchive.finish(pStream);		
				return;
			}			
			
			// This repeats the IE/Edge test above. These clients get the URL-encoded UTF-8 bytes
			// with no charset prefix, e.g. "My App.nitro" gives filename=My%20App.nitro.
			if ( tridentToken || edgeToken || agentInfo.getBrowser() == UserAgentInfo.Browser.IE ) {
				byte[] encodedBytes = new URLCodec().encode(originalBytes);
				fileName = "=" + new String(encodedBytes, "UTF-8").replace("+", "%20");
			} else 
				supportsUTF = true;				
		} else {
			supportsUTF = true;
		}
		
		if (supportsUTF) {
			byte[] encodedBytes = new URLCodec().encode(originalBytes);
			// This is the extended parameter form, e.g. "My App.nitro" gives
			// filename*=UTF8''My%20App.nitro.
			fileName = "*=UTF8''" + new String(encodedBytes, "UTF-8").replace("+", "%20");
		}
		
		// The header is added to the map before finish writes the body, since headers cannot
		// follow body bytes.
		pEntryMap.add("Content-Disposition", "attachment; filename" + fileName);
		pArchive.finish(pStream);		
	}
}
