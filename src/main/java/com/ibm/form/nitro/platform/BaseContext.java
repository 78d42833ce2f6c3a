/*
 * Shared parts of the per-bundle HTTP contexts. handleSecurity runs before each request. Once stop
 * has been called, it refuses the request. Otherwise it stores the request and response as the
 * thread's current request and adds a max-age header to GET answers while caching is on. The
 * setters and stop may be called from other threads, and the volatile fields make a change visible
 * to the next request.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ExtendedHttpContext;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Base of the HTTP contexts that ServletRegisterer creates per bundle: resources come from the
 * bundle, and GET answers carry the static caching headers while caching is enabled. A stopped
 * context (its bundle stopped) refuses every request. A servlet's request is the current request
 * (thread-local "request"), as it is for the dispatcher's.
 */
public abstract class BaseContext implements ExtendedHttpContext
{
    /** True in a debug environment, where the development authentication applies. */
    protected final boolean mIsDev = EnvUtils.isRunningInDebugEnvironment();

    protected final Bundle mBundle;
    protected final BundleContext mBundleContext;

    private volatile boolean mStaticCachingEnabled = false;
    /**
     * The default max-age is 3600 seconds, one hour.
     */
    private volatile int mStaticCachingAgeDeltaSeconds = 60 * 60;
    private volatile boolean mStopped = false;

    protected BaseContext(Bundle pBundle, BundleContext pBundleContext)
    {
        mBundle = pBundle;
        mBundleContext = pBundleContext;
    }

    @Override
    public boolean handleSecurity(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        if (mStopped)
        {
            // Answers 503 and stores no request once the bundle has stopped.
            pResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return false;
        }
        // Kept under the key "request" for the life of the request, so code further down the
        // thread finds it without it being passed along.
        ThreadLocalStorage.setThreadLocal("request", new Request(pRequest, pResponse), null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
        // Only GET answers get the header. It is set before the servlet runs, so the servlet can
        // still replace it.
        if (mStaticCachingEnabled && "GET".equals(pRequest.getMethod()))
        {
            pResponse.setHeader("Cache-Control", "max-age=" + mStaticCachingAgeDeltaSeconds);
        }
        return true;
    }

    @Override
    public URL getResource(String pName)
    {
        // Resources resolve in the context's bundle, not on the class path.
        return mBundle.getResource(pName);
    }

    @Override
    public String getMimeType(String pName)
    {
        // null lets the HTTP service choose.
        return null;
    }

    public void setStaticCachingEnabled(boolean pStaticCachingEnabled)
    {
        mStaticCachingEnabled = pStaticCachingEnabled;
    }

    public void setStaticCachingAgeDeltaSeconds(int pStaticCachingAgeDeltaSeconds)
    {
        mStaticCachingAgeDeltaSeconds = pStaticCachingAgeDeltaSeconds;
    }

    public void stop()
    {
        // One-way: no method clears the flag.
        mStopped = true;
    }
}
