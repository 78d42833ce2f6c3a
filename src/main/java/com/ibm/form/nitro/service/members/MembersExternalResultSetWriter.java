/*
 * Streams a member search result as an Atom feed, as Abdera's JSON form of that feed, or as a bare
 * resultSet XML element. Every response first gets a Cache-Control header that forbids caching.
 * For Atom and JSON, a feed is built with request-specific language, title, base URI and self
 * link, and MemberWriter fills one entry per member. For any other type, the members' XML
 * fragments are concatenated inside resultSet. In both paths members appear in the sorted order of
 * the result set.
 */
package com.ibm.form.nitro.service.members;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import com.ibm.freedom.common.utils.UuidUtilities;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;

/**
 * A JAX-RS MessageBodyWriter used to stream an ExternalResultSet&lt;IExternalMember&gt;
 * as an Atom feed, JSON, or plain XML.
 */
@Produces({MediaType.APPLICATION_ATOM_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class MembersExternalResultSetWriter extends AbstractMessageBodyWriter <ExternalResultSet<IExternalMember>>
{
    // Localized when each feed is built, through toStringAsRequest, so the title follows the
    // current request's language.
    private static final LocalizedString FEED_TITLE = new LocalizedString("Members");

    
    // Injected by JAX-RS and read for the base and request URIs of the response being written.
    @Context private UriInfo mUriInfo;
    
    /**
     * Construct a new instance.
     */
	public MembersExternalResultSetWriter()
	{
	    super(ExternalResultSet.class);
	}

    @Override
	public void writeTo(ExternalResultSet<IExternalMember> pResultSet, Class<?> pClazz, Type pType,
			Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pHeaders,
			OutputStream pStream)
		throws IOException, WebApplicationException
	{

		// Zero shared and private max ages together with no-cache, no-store and private keep
		// member lists out of browser and proxy caches.
		CacheControl cacheControl = new CacheControl();
		cacheControl.setSMaxAge(0);
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		
		// Added before anything is written to the stream, since headers cannot change once body
		// output has begun.
		pHeaders.add("Cache-Control", cacheControl); 
		
    	SortedSet<IExternalMember> members = pResultSet.getResults();

		// Exact equality selects the feed path; every other media type, including application/xml,
		// takes the plain XML branch.
		if ( pMediaType.equals(MediaType.APPLICATION_ATOM_XML_TYPE)
				|| pMediaType.equals(MediaType.APPLICATION_JSON_TYPE) ) {
			//Adapt response to different media types
			Factory factory = AtomUtilities.getNewFactory();
			Feed feed = factory.newFeed();
			feed.declareNS("http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "nitro");
			// The base URI is the parent of the service root: a base path of /app/api/ becomes
			// /app/api/.. and normalizes to /app/.
			URI baseUri = mUriInfo.getBaseUriBuilder().path("..").build((Object[])null).normalize();
			feed.setBaseUri(baseUri.toString());
			feed.setId(UuidUtilities.getUuid()); // a generated uuid will work just fine.

			// Assumes a Locale was stored under "Locale_Request" for the current thread earlier in
			// the request.
			feed.setLanguage(ThreadLocalStorage.getThreadLocal("Locale_Request", Locale.class).getLanguage());
			feed.setTitle(MembersExternalResultSetWriter.FEED_TITLE.toStringAsRequest());
			feed.setGenerator("http://www.ibm.com/products/software/forms/nitro", "1.0", Globals.getBranding().getFullProductName());
			feed.setUpdated(new Date());
			feed.addLink(mUriInfo.getRequestUri().toString(),"self");

			// Entries follow the result set's sorted order, each carrying the member's XML as
			// content.
			for(IExternalMember m : members){
				Entry entry = feed.addEntry();
				MemberWriter.externalMemberToAtomEntry(m, entry);
			}

			if (pMediaType.equals(MediaType.APPLICATION_ATOM_XML_TYPE)) {
				feed.writeTo(pStream);
			} else if (pMediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
			    Writer writer = AtomUtilities.getNewWriterFactory().getWriter("json");
			    feed.writeTo(writer, pStream);				
			}
		} else {
			//Handle XML responses directly
	        OutputStreamWriter writer =  new OutputStreamWriter(pStream, "UTF-8");
	        
	        // Each member fragment has no XML declaration, so concatenating them inside resultSet
	        // yields one document, encoded as UTF-8.
	        writer.write("<resultSet>");
	        
	        for ( IExternalMember member : members ) {
	        	String memberXML = MemberWriter.externalMemberToXML(member);
	        	writer.write(memberXML);                   
	        }	        
	        writer.write("</resultSet>");
	        // Closing flushes the UTF-8 writer and also closes the response stream it wraps.
	        writer.close();	

		}
	}
    
}
