/*
 * Wraps another OSGi HttpContext and passes every call straight to it. When trace logging is on,
 * handleSecurity first records the start of the request with its path info, then lets the delegate
 * make the security decision and returns that answer unchanged. The wrapped context must be
 * supplied at construction, since every method calls it.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.logging.RequestSituationQualifier;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class TracingContext implements HttpContext {

  private static Log sLog = LogFactory.getLog(TracingContext.class);
  
  private HttpContext mDelegate;
  
  public TracingContext(HttpContext delegate) {
    mDelegate = delegate;
  }
  
  /* (non-Javadoc)
   * @see org.osgi.service.http.HttpContext#getMimeType(java.lang.String)
   */
  @Override
  public String getMimeType(String pName) {
    return mDelegate.getMimeType(pName);
  }

  /* (non-Javadoc)
   * @see org.osgi.service.http.HttpContext#getResource(java.lang.String)
   */
  @Override
  public URL getResource(String pName) {
    return mDelegate.getResource(pName);
  }

  /* (non-Javadoc)
   * @see org.osgi.service.http.HttpContext#handleSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public boolean handleSecurity(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
    // Only the log line depends on the trace level; the delegate is consulted in every case, so
    // wrapping never changes which requests are allowed.
    if (sLog.isTraceEnabled()) {
      sLog.requestDebug(RequestSituationQualifier.REQUEST_INITIATED, "Starting request for path {0}", new String[] { pRequest.getPathInfo() });
    }
    return mDelegate.handleSecurity(pRequest, pResponse);
  }

}
