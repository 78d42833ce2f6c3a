package com.ibm.form.nitro.platform;

import org.osgi.service.http.HttpContext;

/**
 * An HttpContext that wraps another one.
 */
public interface HttpContextDecorator extends HttpContext
{
    /**
     * Returns the wrapped context, or the one it wraps in turn, that is an instance of pClass, or
     * null when none is.
     */
    HttpContext getWrappedHttpContext(Class<? extends HttpContext> pClass);
}
