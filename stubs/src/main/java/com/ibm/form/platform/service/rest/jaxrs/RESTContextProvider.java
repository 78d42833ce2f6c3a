/*
 * Stand-in for the outside platform's @Context injection (not served by any registry): supplies per
 * request the dispatcher's Request, RESTHttpHeaders, RESTRequest and each type that one of the
 * registered ContextResolver providers resolves (the current org and user). Beside the Request,
 * these read the current request on every call, so singletons may hold them in fields too.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class RESTContextProvider implements InjectableProvider<Context, Type>
{
	@Context
	private HttpHeaders mHeaders;

	@Context
	private javax.ws.rs.core.Request mRequest;

	private final Map<Type, ContextResolver<?>> mResolvers = new HashMap<Type, ContextResolver<?>>();

	public RESTContextProvider(Collection<Object> pProviders)
	{
		for (Object provider : pProviders)
		{
			for (Type type : provider.getClass().getGenericInterfaces())
			{
				if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ContextResolver.class)
				{
					mResolvers.put(((ParameterizedType) type).getActualTypeArguments()[0], (ContextResolver<?>) provider);
				}
			}
		}
	}

	@Override
	public ComponentScope getScope()
	{
		return ComponentScope.Undefined;
	}

	@Override
	public Injectable<?> getInjectable(ComponentContext pContext, Context pAnnotation, final Type pType)
	{
		if (pType == Request.class)
		{
			return () -> ThreadLocalStorage.getThreadLocal("request", Request.class);
		}
		if (pType == RESTHttpHeaders.class)
		{
			// A singleton may take its headers before this provider's own fields are injected.
			return () -> new RESTHttpHeaders((HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(),
					new Class<?>[] { HttpHeaders.class }, (proxy, method, args) -> {
						try
						{
							return method.invoke(mHeaders, args);
						}
						catch (InvocationTargetException ex)
						{
							throw ex.getCause();
						}
					}));
		}
		if (pType == RESTRequest.class)
		{
			return () -> new RESTRequest(mRequest);
		}
		final ContextResolver<?> resolver = mResolvers.get(pType);
		if (resolver != null)
		{
			return () -> resolver.getContext((Class<?>) pType);
		}
		return null;
	}
}
