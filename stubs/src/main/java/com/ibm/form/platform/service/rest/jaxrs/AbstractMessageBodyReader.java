/*
 * Stand-in for the outside platform's JAX-RS reader base class (not served by any registry): a
 * MessageBodyReader for the entity type named in the constructor and its subtypes. The media
 * types come from the subclass's @Consumes.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

public abstract class AbstractMessageBodyReader<T> implements MessageBodyReader<T>
{
	private final Class<?> mType;

	protected AbstractMessageBodyReader(Class<?> pType)
	{
		mType = pType;
	}

	@Override
	public boolean isReadable(Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType)
	{
		return mType.isAssignableFrom(pType);
	}
}
