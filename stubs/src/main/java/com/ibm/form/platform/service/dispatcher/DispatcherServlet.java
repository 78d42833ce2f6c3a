/*
 * Stand-in for the outside platform's request dispatcher (not served by any registry): a servlet at
 * the root of the HTTP service that wraps each request as a Request (kept in the thread-local
 * "request"), asks the UserLookup service for its user and hands it to the URLRequestProcessor
 * service with the longest matching prefix, then writes the view that processor chose.
 */
package com.ibm.form.platform.service.dispatcher;

import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.view.ModelAndView;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.useradmin.User;

public class DispatcherServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Log sLog = LogFactory.getLog(DispatcherServlet.class);

	private volatile HttpService mHttpService;
	private volatile UserLookup mUserLookup;
	private final List<URLRequestProcessor> mProcessors = new CopyOnWriteArrayList<URLRequestProcessor>();

	public void setHttpService(HttpService pHttpService)
	{
		mHttpService = pHttpService;
	}

	public void setUserLookup(UserLookup pUserLookup)
	{
		mUserLookup = pUserLookup;
	}

	public void addRequestProcessor(URLRequestProcessor pProcessor)
	{
		mProcessors.add(pProcessor);
	}

	public void removeRequestProcessor(URLRequestProcessor pProcessor)
	{
		mProcessors.remove(pProcessor);
	}

	public void activate() throws ServletException, NamespaceException
	{
		mHttpService.registerServlet("/", this, null, null);
	}

	public void deactivate()
	{
		mHttpService.unregister("/");
	}

	@Override
	protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException
	{
		Request request = new Request(pRequest, pResponse);
		ThreadLocalStorage.setThreadLocal("request", request, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
		// The request's locale (Accept-Language) until a handler picks another.
		ThreadLocalStorage.setThreadLocal("Locale_Request", pRequest.getLocale(), null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
		UserLookup userLookup = mUserLookup;
		if (userLookup != null)
		{
			User user = userLookup.lookupUser(request);
			String userName = user == null ? null : user.getName();
			if (!Objects.equals(userName, pRequest.getRemoteUser()))
			{
				// The looked-up user stands in for the container's for the rest of the request.
				Principal principal = userName == null ? null : UserDirectory.principal(userName);
				request.setRawRequest(new SignInPreprocessor.SignedInRequest(pRequest, principal,
						userLookup.lookupAuthenticationScheme(request), null));
				ThreadLocalStorage.setThreadLocal("userPrincipal", principal == null ? SignInPreprocessor.sANONYMOUS : principal,
						null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
			}
		}

		URLRequestProcessor processor = null;
		String path = request.getPathInfo();
		for (URLRequestProcessor candidate : mProcessors)
		{
			if (path.startsWith(candidate.getPrefix()) && candidate.isMatchingRequest(request)
					&& (processor == null || candidate.getPrefix().length() > processor.getPrefix().length()))
			{
				processor = candidate;
			}
		}
		if (processor == null)
		{
			pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		try
		{
			if (processor.isActionAvailable())
			{
				processor.performAction(request);
			}
			if (processor.isViewAvailable())
			{
				render(processor.performView(request), request);
			}
		}
		catch (RuntimeException ex)
		{
			if (!processor.isErrorAvailable())
			{
				throw ex;
			}
			sLog.error("Request " + path + " failed", ex);
			render(processor.performError(request, ex), request);
			if (request.isOverrideErrorStatus())
			{
				pResponse.setStatus(HttpServletResponse.SC_OK);
			}
		}
	}

	private void render(ModelAndView pModelAndView, Request pRequest) throws IOException
	{
		if (pModelAndView != null && pModelAndView.getView() != null)
		{
			pModelAndView.getView().render(pRequest);
		}
	}
}
