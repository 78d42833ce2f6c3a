/*
 * Stand-in for the sign-in of the servlet container the code runs in (the code leaves sign-in to its
 * container): runs before every request of the HTTP service. It checks the users of the users file
 * (UserDirectory) by form login (a POST of j_username and j_password to /j_security_check, kept in
 * the HTTP session until the session ends) or by HTTP Basic on each request, and hands the request
 * on with the user as its principal, remote user and roles (its groups). The thread-local
 * "userPrincipal" holds the user, or a principal named "Anonymous". Paths under /secure/ need a
 * user: a browser is sent to the login page (the cookie WASReqURL keeps where it was going), other
 * callers get a Basic challenge.
 */
package com.ibm.form.platform.service.dispatcher;

import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.whiteboard.Preprocessor;

public class SignInPreprocessor implements Preprocessor
{
	public static final Principal sANONYMOUS = UserDirectory.principal("Anonymous");

	private static final String sSESSION_USER = SignInPreprocessor.class.getName() + ".user";
	private static final String sRETURN_COOKIE = "WASReqURL";

	/** A request that carries a signed-in user. */
	static class SignedInRequest extends HttpServletRequestWrapper
	{
		private final Principal mPrincipal;
		private final String mAuthType;
		private final UserDirectory.Entry mUser;

		SignedInRequest(HttpServletRequest pRequest, Principal pPrincipal, String pAuthType, UserDirectory.Entry pUser)
		{
			super(pRequest);
			mPrincipal = pPrincipal;
			mAuthType = pAuthType;
			mUser = pUser;
		}

		@Override
		public Principal getUserPrincipal()
		{
			return mPrincipal;
		}

		@Override
		public String getRemoteUser()
		{
			return mPrincipal == null ? null : mPrincipal.getName();
		}

		@Override
		public String getAuthType()
		{
			return mAuthType;
		}

		@Override
		public boolean isUserInRole(String pRole)
		{
			return mUser != null && mUser.getGroups().contains(pRole);
		}

		/** Signs out: ends the container's session, which a servlet's own session only wraps. */
		@Override
		public void logout()
		{
			// Unlike HttpServletRequest.logout in the Servlet API, after which getUserPrincipal,
			// getRemoteUser and getAuthType return null, this override only invalidates the
			// session, so this wrapper goes on returning the same principal, remote user and auth
			// type for the rest of the request.
			HttpSession session = ((HttpServletRequest) getRequest()).getSession(false);
			if (session != null)
			{
				session.invalidate();
			}
		}
	}

	private volatile UserDirectory mDirectory;

	public void activate(ComponentContext pContext) throws IOException
	{
		mDirectory = UserDirectory.load(pContext.getBundleContext().getProperty(UserDirectory.sUSERS_FILE));
	}

	@Override
	public void init(FilterConfig pConfig)
	{
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) pRequest;
		HttpServletResponse response = (HttpServletResponse) pResponse;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		try
		{
			if (path.endsWith("/j_security_check") && "POST".equals(request.getMethod()))
			{
				formLogin(request, response);
				return;
			}
			UserDirectory.Entry user;
			String authType;
			String authorization = request.getHeader("Authorization");
			if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6))
			{
				String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
						StandardCharsets.UTF_8).split(":", 2);
				user = mDirectory.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : "");
				if (user == null)
				{
					challenge(response);
					return;
				}
				authType = HttpServletRequest.BASIC_AUTH;
			}
			else
			{
				HttpSession session = request.getSession(false);
				user = session == null ? null : mDirectory.getUser((String) session.getAttribute(sSESSION_USER));
				authType = HttpServletRequest.FORM_AUTH;
			}
			if (user == null)
			{
				if (path.startsWith("/secure/"))
				{
					requireLogin(request, response);
					return;
				}
				ThreadLocalStorage.setThreadLocal("userPrincipal", sANONYMOUS, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
				pChain.doFilter(request, response);
				return;
			}
			Principal principal = UserDirectory.principal(user.getLoginId());
			ThreadLocalStorage.setThreadLocal("userPrincipal", principal, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
			pChain.doFilter(new SignedInRequest(request, principal, authType, user), response);
		}
		finally
		{
			ThreadLocalStorage.clear(ThreadLocalStorage.ON_REQUEST_COMPLETE);
		}
	}

	/** Checks the posted credentials and sends the browser on to where it was going, or to the bad-login page. */
	private void formLogin(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
	{
		UserDirectory.Entry user = mDirectory.authenticate(pRequest.getParameter("j_username"), pRequest.getParameter("j_password"));
		if (user == null)
		{
			pResponse.sendRedirect(pRequest.getContextPath() + "/login/org/badlogin.html");
			return;
		}
		pRequest.getSession(true).setAttribute(sSESSION_USER, user.getLoginId());
		String target = pRequest.getContextPath() + "/";
		Cookie[] cookies = pRequest.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			if (sRETURN_COOKIE.equals(cookies[i].getName()) && cookies[i].getValue().length() > 0)
			{
				// Only the path and query are kept: the login sends back to this server alone.
				URI uri = URI.create(cookies[i].getValue());
				target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			}
		}
		Cookie clear = new Cookie(sRETURN_COOKIE, "");
		clear.setMaxAge(0);
		clear.setPath("/");
		pResponse.addCookie(clear);
		pResponse.sendRedirect(target);
	}

	private void requireLogin(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
	{
		String accept = pRequest.getHeader("Accept");
		if (!"GET".equals(pRequest.getMethod()) || accept == null || !accept.contains("text/html"))
		{
			challenge(pResponse);
			return;
		}
		StringBuffer url = pRequest.getRequestURL();
		if (pRequest.getQueryString() != null)
		{
			url.append('?').append(pRequest.getQueryString());
		}
		Cookie cookie = new Cookie(sRETURN_COOKIE, url.toString());
		cookie.setPath("/");
		pResponse.addCookie(cookie);
		pResponse.sendRedirect(pRequest.getContextPath() + "/login/org/index.html");
	}

	private void challenge(HttpServletResponse pResponse) throws IOException
	{
		pResponse.setHeader("WWW-Authenticate", "Basic realm=\"nitro\"");
		pResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
