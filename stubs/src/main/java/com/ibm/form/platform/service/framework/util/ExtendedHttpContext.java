/*
 * Stand-in for the outside platform's HTTP context type (not served by any registry): the
 * HttpContext kind that the servlet registration wraps for tracing.
 */
package com.ibm.form.platform.service.framework.util;

import org.osgi.service.http.HttpContext;

public interface ExtendedHttpContext extends HttpContext
{
}
