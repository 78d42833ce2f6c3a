/*
 * Stand-in for the outside platform's setup page at /setup (not served by any registry), the client
 * of InternalSetupEntryPoint that the not-set-up page links to. It does what that client does: it
 * asks /internalSetup, with its own context as originatingContext and the request's nl, for the
 * phase of setup to run, and sends the browser to the location in the X-Nitro-Setup header
 * (/setupPhase1 before setup, /secure/org/setup after). It asks over HTTP on the address and port
 * the request came in on, as the page's script asked from the browser.
 */
package com.ibm.form.platform.service.setup;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class SetupPage extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** The path of the page, and its alias with the HTTP service. */
	public static final String sPATH = "/setup";

	private volatile HttpService mHttpService;

	public void setHttpService(HttpService pHttpService)
	{
		mHttpService = pHttpService;
	}

	public void activate() throws ServletException, NamespaceException
	{
		mHttpService.registerServlet(sPATH, this, null, null);
	}

	public void deactivate()
	{
		mHttpService.unregister(sPATH);
	}

	@Override
	protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
	{
		// The alias takes /setup/... too; the page is /setup alone.
		String pathInfo = pRequest.getPathInfo();
		if (pathInfo != null && !pathInfo.equals("/"))
		{
			pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String context = pRequest.getContextPath() + "/";
		String query = "originatingContext=" + URLEncoder.encode(context, StandardCharsets.UTF_8.name());
		String nl = pRequest.getParameter("nl");
		if (nl != null)
		{
			query += "&nl=" + URLEncoder.encode(nl, StandardCharsets.UTF_8.name());
		}
		URL internalSetup = new URL(pRequest.getScheme(), pRequest.getLocalAddr(), pRequest.getLocalPort(),
				context + "internalSetup?" + query);
		HttpURLConnection connection = (HttpURLConnection) internalSetup.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		String location;
		try
		{
			location = connection.getResponseCode() == HttpServletResponse.SC_OK ? connection.getHeaderField("X-Nitro-Setup") : null;
		}
		finally
		{
			connection.disconnect();
		}
		pResponse.setHeader("Cache-Control", "no-cache, no-store");
		if (location == null)
		{
			pResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server did not say which phase of setup to run.");
			return;
		}
		pResponse.sendRedirect(location);
	}
}
