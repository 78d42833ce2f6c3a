/*
 * Gives request handlers read access to a shared context map. The constructor stores the map as
 * given and getContext returns that same reference. zget turns indicator paths into lookups in the
 * map. The four request lifecycle callbacks do nothing here, and audit only writes a FINE log
 * line.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IDataEventHandler;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.Map;
import java.util.logging.Level;

/**
 * Event handler that exposes the request context.
 * zget resolves an indicator path to the matching value of the context.
 *
 */
public class EventHandlerBase implements IDataEventHandler {
	protected static final Log sLog = LogFactory.getLog(EventHandlerBase.class);
	protected Map<String,Object> mContext;

	
	public EventHandlerBase(Map<String,Object> pContext) {
		mContext=pContext;
	}
	
	@Override
	public Map<String,Object> getContext() {
		return mContext;
	}
	
	@Override
	public void onRequestBegin() {
		
	}

	@Override
	public void onRequestEnd() {
		
	}
	
	@Override
	public void onSecure() {
		
	}
	
	@Override
	public void onLog() {
		
	}
	
	protected Object zget(String pIndicator) {
		Object rv = null;
		
		// Each value can be reached by two spellings, /ibmappcr/... and /request/form/..., which
		// read the same context key. A path that matches no branch returns null.
		if ("/ibmappcr/collection".equals(pIndicator) ||//
			"/request/form/collection".equals(pIndicator)) 
		{
			rv = mContext.get("collection");
		} else if ("/ibmappcr/operation".equals(pIndicator) || //
				   "/request/form/operation".equals(pIndicator)) 
		{
			rv = mContext.get("operation");
		} else if ("/ibmappcr/busobj".equals(pIndicator) || "/request/form/busobj".equals(pIndicator)) {
			rv = mContext.get("bo");
			if (rv==null) { // fall back to the new business object
				rv = mContext.get("newBo");
			}
		} else if ("/ibmappcr/oldbusobj".equals(pIndicator) || "/request/form/oldbusobj".equals(pIndicator)) {
			rv = mContext.get("oldBo");
		} else if ("/ibmappcr/newbusobj".equals(pIndicator) ||"/request/form/newbusobj".equals(pIndicator)) {
			rv = mContext.get("newBo");
		} else if ("/ibmappcr/busobjlist".equals(pIndicator) ||"/request/form/busobjlist".equals(pIndicator)) {
			rv = mContext.get("allBo");
		} else if ("/ibmappcr/constraints".equals(pIndicator) || "/request/form/constraints".equals(pIndicator)) {
			rv = mContext.get("constraints");
		} else if ("/ibmappcr/constraintsConnector".equals(pIndicator) || "/request/form/constraintsConnector".equals(pIndicator)) {
			rv = mContext.get("constraintsConnector");
		 } else if ("/request/method".equals(pIndicator)) {
			 // Both /request paths require an IHttpHelper stored in the context under
			 // "httpHelper".
			 rv = ((IHttpHelper)mContext.get("httpHelper")).getRequestMethod ();
		 } else if ("/request/subject/remoteUser".equals(pIndicator)) {
			 rv = ((IHttpHelper)mContext.get("httpHelper")).getUser ();
		 }
		
		return rv;
	}
	
	@SuppressWarnings("rawtypes")
	protected void audit(String pApplication, Map pData) {
		// The audit message is built only when FINE logging is enabled.
		if (sLog.isLoggable(Level.FINE)) {
			final String msg = "Auditing for " + pApplication + ".  Audited data= " + pData;
			sLog.fine(msg);
		}
	}	
}
