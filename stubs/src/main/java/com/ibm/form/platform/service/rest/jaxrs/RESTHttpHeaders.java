/*
 * Stand-in for the outside platform's request headers (not served by any registry): the JAX-RS
 * HttpHeaders of the current request, handed on to the HttpHeaders it is made from, plus typed
 * views of some headers. Made from the runtime's per-request HttpHeaders (or its thread-bound
 * proxy), it reads the current request on every call.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class RESTHttpHeaders implements HttpHeaders
{
	private final HttpHeaders mHeaders;

	public RESTHttpHeaders(HttpHeaders pHeaders)
	{
		mHeaders = pHeaders;
	}

	/**
	 * The values of a header, parsed and sorted as its type says (best first for the Accept
	 * headers). A header that is absent gives an empty set when pEmptyIfAbsent is true, else null.
	 */
	@SuppressWarnings("rawtypes")
	public SortedSet getAs(RESTHeaderName pName, boolean pEmptyIfAbsent)
	{
		List<String> values = mHeaders.getRequestHeader(pName.getName());
		if (values == null || values.isEmpty())
		{
			return pEmptyIfAbsent ? new TreeSet<Object>() : null;
		}
		// Repeated header lines are one comma-separated list.
		return pName.parse(String.join(",", values));
	}

	/** The first value of a header: typed for the headers RESTHeaderName names, else the text. Null when absent. */
	public Object getFirstAs(String pName, boolean pEmptyIfAbsent)
	{
		RESTHeaderName name = RESTHeaderName.fromName(pName);
		if (name != null)
		{
			SortedSet<?> values = getAs(name, pEmptyIfAbsent);
			return values == null || values.isEmpty() ? null : values.first();
		}
		List<String> values = mHeaders.getRequestHeader(pName);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public List<String> getRequestHeader(String pName)
	{
		return mHeaders.getRequestHeader(pName);
	}

	@Override
	public MultivaluedMap<String, String> getRequestHeaders()
	{
		return mHeaders.getRequestHeaders();
	}

	@Override
	public List<MediaType> getAcceptableMediaTypes()
	{
		return mHeaders.getAcceptableMediaTypes();
	}

	@Override
	public List<Locale> getAcceptableLanguages()
	{
		return mHeaders.getAcceptableLanguages();
	}

	@Override
	public MediaType getMediaType()
	{
		return mHeaders.getMediaType();
	}

	@Override
	public Locale getLanguage()
	{
		return mHeaders.getLanguage();
	}

	@Override
	public Map<String, Cookie> getCookies()
	{
		return mHeaders.getCookies();
	}
}
