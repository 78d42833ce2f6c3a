/*
 * Stand-in for the outside platform's JAX-RS writer base class (not served by any registry): a
 * MessageBodyWriter for the entity type named in the constructor and its subtypes, of unknown
 * length. The media types come from the subclass's @Produces.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

public abstract class AbstractMessageBodyWriter<T> implements MessageBodyWriter<T>
{
	private final Class<?> mType;

	protected AbstractMessageBodyWriter(Class<?> pType)
	{
		mType = pType;
	}

	@Override
	public boolean isWriteable(Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType)
	{
		return mType.isAssignableFrom(pType);
	}

	@Override
	public long getSize(T pEntity, Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType)
	{
		return -1;
	}
}
