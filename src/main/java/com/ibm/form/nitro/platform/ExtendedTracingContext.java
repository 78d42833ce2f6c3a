/*
 * Decorator that adds exception handling to the tracing context's security check and gives access
 * to the context it wraps. getWrappedHttpContext walks down the chain of decorators until it finds
 * a context of the requested class.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.platform.service.framework.util.ExtendedHttpContext;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The tracing wrapper that ServletRegisterer puts around each context it creates. A security check
 * that fails with an exception is logged and refuses the request.
 */
public class ExtendedTracingContext extends TracingContext implements ExtendedHttpContext, HttpContextDecorator
{
    private static final Log sLog = LogFactory.getLog(ExtendedTracingContext.class);

    private final ExtendedHttpContext mDelegate;

    public ExtendedTracingContext(ExtendedHttpContext pDelegate)
    {
        super(pDelegate);
        mDelegate = pDelegate;
    }

    @Override
    public boolean handleSecurity(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        try
        {
            // Only RuntimeException is caught, so an IOException still propagates as declared.
            return super.handleSecurity(pRequest, pResponse);
        }
        catch (RuntimeException ex)
        {
            sLog.error(Messages.ExtendedTracingContext_CLFNI0091E_AuthenError, new Object[0], ex);
            // Calling sendError on a committed response throws IllegalStateException, so in that
            // case the request is refused only by returning false.
            if (!pResponse.isCommitted())
            {
                pResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return false;
        }
    }

    @Override
    public HttpContext getWrappedHttpContext(Class<? extends HttpContext> pClass)
    {
        // The direct delegate is tested first, so the nearest match wins.
        if (pClass.isInstance(mDelegate))
        {
            return mDelegate;
        }
        // Ends with null when it reaches a context that is not a decorator and nothing has
        // matched.
        return mDelegate instanceof HttpContextDecorator ? ((HttpContextDecorator)mDelegate).getWrappedHttpContext(pClass) : null;
    }
}
