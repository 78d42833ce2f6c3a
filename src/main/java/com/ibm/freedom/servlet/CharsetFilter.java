/*
 * Sets one character encoding on both the request and the response before passing them down the
 * filter chain. The encoding is read once, from the "requestEncoding" init parameter, when the
 * filter is initialised, and falls back to UTF-8 if that parameter is absent.
 */
package com.ibm.freedom.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CharsetFilter extends BasicHTTPFilter
	implements Filter
{
	private String mEncoding;
		
	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain next)
		throws IOException, ServletException
	{
		// Both encodings are set before next.doFilter, so later filters and servlets decode
		// parameters and write output with this encoding.
		response.setCharacterEncoding(mEncoding);
		request.setCharacterEncoding(mEncoding);
		next.doFilter(request, response);
	}
	
	@Override
	public void init() throws ServletException
	{
		// The base class calls this after it has stored the FilterConfig, so getConfig() is not
		// null here.
		mEncoding = getConfig().getInitParameter("requestEncoding");
		
		if (mEncoding == null) {
			mEncoding = "UTF-8";			
		}		
	}
}
