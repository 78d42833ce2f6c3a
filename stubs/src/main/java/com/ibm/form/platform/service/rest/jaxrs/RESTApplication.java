/*
 * Stand-in for the outside platform's JAX-RS engine (not served by any registry): runs the root
 * resources and providers on Jersey 1.x. They reach it as OSGi services with the property
 * "nitro.jaxrs" = "root" (a root resource) or "provider" (a provider); the Jersey application is
 * built again on the first request after one comes or goes. RESTContextProvider supplies the
 * platform's own @Context types. A WebApplicationException answers with its own response (such as
 * the 403 of a role check or a resource's 404); the application's exception mappers take the rest.
 * A relative Location that a resource method answers with is resolved against the request's path,
 * as the resources build them (Jersey would resolve it against the base URI).
 */
package com.ibm.form.platform.service.rest.jaxrs;

import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import com.sun.jersey.api.container.filter.RolesAllowedResourceFilterFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpResponseContext;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.ExceptionMapper;

public class RESTApplication
{
	/** The service property that marks a root resource ("root") or a provider ("provider"). */
	public static final String sJAXRS_PROPERTY = "nitro.jaxrs";

	private final Set<Object> mRootResources = ConcurrentHashMap.newKeySet();
	private final Set<Object> mProviders = ConcurrentHashMap.newKeySet();
	private ServletContainer mContainer;

	public void addResource(Object pResource, Map<String, Object> pProperties)
	{
		("provider".equals(pProperties.get(sJAXRS_PROPERTY)) ? mProviders : mRootResources).add(pResource);
		reset();
	}

	public void removeResource(Object pResource, Map<String, Object> pProperties)
	{
		mProviders.remove(pResource);
		mRootResources.remove(pResource);
		reset();
	}

	public void deactivate()
	{
		reset();
	}

	private synchronized void reset()
	{
		if (mContainer != null)
		{
			mContainer.destroy();
			mContainer = null;
		}
	}

	private synchronized ServletContainer getContainer(final ServletContext pContext) throws ServletException
	{
		if (mContainer == null)
		{
			final Set<Object> providers = new HashSet<Object>(mProviders);
			providers.add(new RESTContextProvider(providers));
			providers.add(new JSONValueProvider());
			providers.add(new OwnResponseMapper());
			providers.add(new RelativeLocations());
			DefaultResourceConfig config = new DefaultResourceConfig()
			{
				// Providers need not carry @Provider; the servlet container adds its own to the singletons.
				@Override
				public Set<Object> getProviderSingletons()
				{
					Set<Object> all = new HashSet<Object>(super.getProviderSingletons());
					all.addAll(providers);
					return all;
				}
			};
			config.getSingletons().addAll(mRootResources);
			config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
			config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES,
					RolesAllowedResourceFilterFactory.class.getName());
			ServletContainer container = new ServletContainer(config);
			container.init(new ServletConfig()
			{
				@Override
				public String getServletName()
				{
					return RESTApplication.class.getName();
				}

				@Override
				public ServletContext getServletContext()
				{
					return pContext;
				}

				@Override
				public String getInitParameter(String pName)
				{
					return null;
				}

				@Override
				public Enumeration<String> getInitParameterNames()
				{
					return Collections.emptyEnumeration();
				}
			});
			mContainer = container;
		}
		return mContainer;
	}

	/** Runs the request through the JAX-RS resources; paths are taken from the server's root. */
	public void process(Request pRequest)
	{
		HttpServletRequest request = (HttpServletRequest) pRequest.getRawRequest();
		HttpServletResponse response = (HttpServletResponse) pRequest.getRawResponse();
		try
		{
			URI baseUri = URI.create(pRequest.getFrontURL() + "/");
			URI requestUri = UriBuilder.fromUri(request.getRequestURL().toString()).replaceQuery(request.getQueryString()).build();
			getContainer(request.getServletContext()).service(baseUri, requestUri, request, response);
		}
		catch (ServletException | IOException ex)
		{
			throw new ServicesPlatformException(ex);
		}
	}

	/** Answers a WebApplicationException with the response it carries. */
	private static class OwnResponseMapper implements ExceptionMapper<WebApplicationException>
	{
		@Override
		public Response toResponse(WebApplicationException pException)
		{
			return pException.getResponse();
		}
	}

	/** Resolves a relative Location of a resource method's response against the request's path. */
	private static class RelativeLocations implements ResourceMethodDispatchAdapter
	{
		@Override
		public ResourceMethodDispatchProvider adapt(final ResourceMethodDispatchProvider pProvider)
		{
			return pMethod -> {
				final RequestDispatcher dispatcher = pProvider.create(pMethod);
				return dispatcher == null ? null : (pResource, pContext) -> dispatcher.dispatch(pResource,
						delegate(HttpContext.class, pContext, "getResponse", pResponse -> delegate(HttpResponseContext.class,
								(HttpResponseContext) pResponse, "setResponse", pValue -> resolve((Response) pValue, pContext))));
			};
		}

		private static Response resolve(Response pResponse, HttpContext pContext)
		{
			Object location = pResponse == null ? null : pResponse.getMetadata().getFirst("Location");
			if (location instanceof URI && !((URI) location).isAbsolute())
			{
				pResponse.getMetadata().putSingle("Location", pContext.getUriInfo().getAbsolutePath().resolve((URI) location));
			}
			return pResponse;
		}

		/** pTarget as a pType whose method pName passes its first argument, or its result, through pChange. */
		private static <T> T delegate(Class<T> pType, T pTarget, String pName, java.util.function.UnaryOperator<Object> pChange)
		{
			return pType.cast(Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] { pType }, (proxy, method, args) -> {
				boolean named = method.getName().equals(pName);
				if (named && args != null)
				{
					args[0] = pChange.apply(args[0]);
				}
				try
				{
					Object result = method.invoke(pTarget, args);
					return named && args == null ? pChange.apply(result) : result;
				}
				catch (InvocationTargetException ex)
				{
					throw ex.getCause();
				}
			}));
		}
	}
}
