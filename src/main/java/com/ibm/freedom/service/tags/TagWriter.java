package com.ibm.freedom.service.tags;

import com.ibm.form.nitro.datastore.model.ITag;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.abdera.model.Link;

/**
 * This class implements a MessageBodyWriter that generates an entry map for an ITag.
 * The entry map is then transformed according to the appropriate entry writer for the 
 * requested media type.
 */
@Produces({ "application/atom-entry+map" })
public class TagWriter extends AbstractMessageBodyWriter<ITag>
{
	public TagWriter()
	{
		// Registers ITag as the type this writer handles.
		super(ITag.class);
	}

	@Override
	public void writeTo
	(final ITag                      pTag
	,      Class<?>                  pClazz
	,      Type                      pType
	,      Annotation[]              pAnnotations
	,      MediaType                 pMediaType
	,      MultivaluedMap<String, Object> pEntryMap
	,      OutputStream              pStream
	) throws IOException, WebApplicationException
	{
		// Output goes into pEntryMap, which a later entry writer turns into the requested media
		// type; nothing is written to pStream here.
		pEntryMap.add("title", pTag.getTag());
		Link link = AtomUtilities.getNewFactory().newLink();
		// The id is trimmed before it becomes the relative href, so " 42 " gives "tag/42".
		link.setHref("tag/" + pTag.getTagId().trim());
		link.setRel("TAG_LINK");
		// The usage count is carried as the link length, the same convention
		// ApplicationTagFeedsHelper uses for weight.
		link.setLength(pTag.getUsageCount());
		pEntryMap.add("link", link);
	}
}
