/*
 * Stand-in for the outside platform's REST request (not served by any registry): the JAX-RS
 * Request of the current request, handed on to the Request it is made from (the runtime's
 * per-request Request or its thread-bound proxy), plus the dispatcher's request that the request
 * dispatcher keeps in thread-local storage under "request".
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.Date;
import java.util.List;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Variant;

import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

public class RESTRequest implements Request
{
	private final Request mRequest;

	public RESTRequest(Request pRequest)
	{
		mRequest = pRequest;
	}

	public com.ibm.form.platform.service.dispatcher.Request getFSPRequest()
	{
		return ThreadLocalStorage.getThreadLocal("request", com.ibm.form.platform.service.dispatcher.Request.class);
	}

	@Override
	public String getMethod()
	{
		return mRequest.getMethod();
	}

	@Override
	public Variant selectVariant(List<Variant> pVariants)
	{
		return mRequest.selectVariant(pVariants);
	}

	@Override
	public ResponseBuilder evaluatePreconditions(EntityTag pTag)
	{
		return mRequest.evaluatePreconditions(pTag);
	}

	@Override
	public ResponseBuilder evaluatePreconditions(Date pLastModified)
	{
		return mRequest.evaluatePreconditions(pLastModified);
	}

	@Override
	public ResponseBuilder evaluatePreconditions(Date pLastModified, EntityTag pTag)
	{
		return mRequest.evaluatePreconditions(pLastModified, pTag);
	}

	@Override
	public ResponseBuilder evaluatePreconditions()
	{
		return mRequest.evaluatePreconditions();
	}
}
