/*
 * Registers servlets with the OSGi HTTP service under anonymous and secured aliases, and gives
 * each bundle one HTTP context per security kind. addServlet queues registrations according to the
 * "nitro.security" property. checkAndUpdate drains that queue only once the bundle context, HTTP
 * service, ACL checker and root model are all set, so these can arrive in any order. Contexts live
 * in three maps keyed by bundle id and are stopped when their bundle stops or this component
 * stops. Static caching settings set through the property setters are pushed into each existing
 * context's BaseContext. The monitor on this object guards the queue, the context maps and the
 * alias map.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ExtendedHttpContext;
import com.ibm.form.platform.service.osgi.AbstractComponent;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.BundleReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class ServletRegisterer extends AbstractComponent implements BundleListener, ManagedService
{
    /**
     * Property key whose value selects the alias prefixes: "anon", "secure" or "all" (both). Any
     * other value, or none, queues nothing.
     */
    private static final Object sSECURITY_KEY = "nitro.security";
    private static final String sPATH_KEY = "path";
    /**
     * Property key holding a Boolean that asks for the application ACL checker on secured aliases;
     * when absent it counts as false.
     */
    private static final String sIS_ACL_CHECK_KEY = "isAclCheck";
    /**
     * Read inside the monitor and also by executor tasks that run outside it.
     */
    private volatile HttpService mHttpService;
    private IApplicationACLChecker mAppACLContext;
    
    /**
     * One queued registration of a servlet at one alias; mIsSecure and mIsAclCheck pick the
     * context map and context type, and mBundle gives the map key.
     */
    public static class ServletRegDetails
    {
        public HttpServlet mServlet;
        public String mPath;
        public boolean mIsSecure;
        public boolean mIsAclCheck;
        public Bundle mBundle;
        
        public ServletRegDetails(HttpServlet pServlet, String pPath, boolean pIsSecure, boolean pIsAclCheck, Bundle pBundle)
        {
            mServlet = pServlet;
            mPath = pPath;
            mIsSecure = pIsSecure;
            mIsAclCheck = pIsAclCheck;
            mBundle = pBundle;
        }
    }
    
    /**
     * Checker given to secured contexts of servlets that did not ask for the application ACL
     * check.
     */
    private IApplicationACLChecker mBlockGuestACLContext = new BlockGuestACLChecker();
    
    /**
     * Registrations waiting for all dependencies; replaced by a fresh list each time it is
     * drained.
     */
    private List<ServletRegDetails> mDelayedServlets;
    
    /**
     * Maps each alias handed to the HTTP service to its servlet. It is created lazily on the first
     * registration and stays null until then.
     */
    private Map<String, Object> mSuccessfullyRegisteredAliases;
    
    /**
     * Contexts per bundle id, with one map per kind, so all servlets of one bundle and kind share
     * one context.
     */
    private Map<Long, HttpContext> mStandardContexts;
    private Map<Long, HttpContext> mSecuredContexts;
    private Map<Long, HttpContext> mSecuredACLContexts;
    
    private ExecutorService mExecutorService;
    
    private IRootModel mRootModel;
    
    // static content caching parameters
    private boolean mStaticCachingEnabled = false;
    private int mStaticCachingAgeDeltaSeconds = 1 * 60 * 60; // 1hr
    
    public ServletRegisterer()
    {
        synchronized(this)
        {
            mStandardContexts = new HashMap<Long, HttpContext>();
            mSecuredContexts = new HashMap<Long, HttpContext>();
            mSecuredACLContexts = new HashMap<Long, HttpContext>();
            mDelayedServlets = new ArrayList<ServletRegDetails>();
        }
    }
    
    public void setExecutorService(ExecutorService pExecutorService)
    {
        mExecutorService = pExecutorService;
    }
    
    /**
     * Starts listening for bundle events so a stopping bundle's contexts get stopped, then drains
     * any queued registrations whose dependencies are already present.
     */
    protected void start()
    {
        getBundleContext().addBundleListener(this);
        
        checkAndUpdate();
    }
    
    protected void stop()
    {
        synchronized(this)
        {
            getBundleContext().removeBundleListener(this);

            // Stops the BaseContext behind every context in all three maps; the maps themselves
            // are not cleared here.
            for (HttpContext context : mStandardContexts.values())
            {
                if (null != context)
                {
                    stopBaseContext(context);
                }
            }
            
            for (HttpContext context : mSecuredContexts.values())
            {
                if (null != context)
                {
                    stopBaseContext(context);
                }
            }
            
            for (HttpContext context : mSecuredACLContexts.values())
            {
                if (null != context)
                {
                    stopBaseContext(context);
                }
            }
        }
            
        super.stop();
    }
    
    /**
     * Finds the BaseContext behind a context, unwrapping an HttpContextDecorator when needed; a
     * context of any other type is left alone.
     */
    private static void stopBaseContext(HttpContext pContext)
    {
        BaseContext baseContext = null;
        if (pContext instanceof HttpContextDecorator)
        {
            baseContext = (BaseContext)((HttpContextDecorator)pContext).getWrappedHttpContext(BaseContext.class);
        }
        else if (pContext instanceof BaseContext)
        {
            baseContext = (BaseContext)pContext;
        }
        if (baseContext != null)
        {
            baseContext.stop();
        }
    }
    
    /**
     * Each dependency setter stores its value under the monitor and then retries the queued
     * registrations.
     */
    public void setHttpService(HttpService pService)
    {
        synchronized(this)
        {
            mHttpService = pService;
        }
        checkAndUpdate();
    }
    
    public void setApplicationACLChecker(IApplicationACLChecker pAppACLContext) 
    {
        synchronized(this)
        {
            mAppACLContext = pAppACLContext;
        }
        checkAndUpdate();
    }
    
    public void setRootModel(IRootModel pRootModel)
    {
        synchronized(this)
        {
            mRootModel = pRootModel;
        }
        checkAndUpdate();
    }
    
    public void setBundleContext(BundleContext bc)
    {
        super.setBundleContext(bc);
    }
    
    private void checkAndUpdate()
    {
        synchronized(this)
        {
            // All four dependencies must be present; until then servlets stay queued and nothing
            // is registered.
            if (getBundleContext() != null && mHttpService != null && mAppACLContext != null
                    && mRootModel != null)
            {
                if (mDelayedServlets.size() > 0)
                {
                    // Swapping in a new list empties the queue before the loop, so each drained
                    // entry is registered once.
                    List<ServletRegDetails> processList = mDelayedServlets;
                    mDelayedServlets = new ArrayList<ServletRegDetails>();
                    
                    for (ServletRegDetails regDetails : processList)
                    {
                        registerServlet(regDetails);
                    }
                }
            }
        }
    }
    
    /**
     * Queues one entry for "anon" or "secure" and two for "all". For example, path "/forms"
     * becomes "/anon/org/forms" and "/secure/org/forms", while "/j_security_check" keeps its path
     * unchanged. The path must be non-null for these branches. The servlet's class loader must be
     * a BundleReference, or the cast throws ClassCastException.
     */
    public void addServlet(HttpServlet pServlet, Map<String, Object> pProps)
    {
        String path = (String)pProps.get(sPATH_KEY);
        String security = (String)pProps.get(sSECURITY_KEY);
        
        if ("anon".equals(security) || "all".equals(security))
        {
            String actualPath;
            if (!path.equals("/j_security_check")){
                actualPath = "/anon/org" + path;
            }
            else{
                actualPath = path;
            }
            boolean isAclCheck = isACLCheckRequired(pProps);
            Bundle bundle = ((BundleReference)pServlet.getClass().getClassLoader()).getBundle();
            ServletRegDetails reg = new ServletRegDetails(pServlet, actualPath, false, isAclCheck, bundle);
            synchronized(this)
            {
                mDelayedServlets.add(reg);
            }
        }
        
        if ("secure".equals(security) || "all".equals(security))
        {
            String actualPath;
            if (!path.equals("/j_security_check")){
                actualPath = "/secure/org" + path;
            }
            else{
                actualPath = path;
            }
            boolean isAclCheck = isACLCheckRequired(pProps);
            Bundle bundle = ((BundleReference)pServlet.getClass().getClassLoader()).getBundle();
            ServletRegDetails reg = new ServletRegDetails(pServlet, actualPath, true, isAclCheck, bundle);
            synchronized(this)
            {
                mDelayedServlets.add(reg);
            }
        }
        // Registers at once if all dependencies are already set; otherwise the entries wait in the
        // queue.
        checkAndUpdate();
    }
    
    private void registerServlet(ServletRegDetails pRegDetails)
    {
        synchronized(this)
        {
            // Picks the map for the kind (secure with ACL, secure without, or standard) and looks
            // up the context of the servlet's bundle.
            HttpContext context = (pRegDetails.mIsSecure ? (pRegDetails.mIsAclCheck ? mSecuredACLContexts : mSecuredContexts) : mStandardContexts).get(pRegDetails.mBundle.getBundleId());
            
            // A missing context is created. Secured servlets get a SecuredContext with either the
            // application checker or the guest-blocking checker, and anonymous ones get an
            // UnsecuredContext.
            if (context == null)
            {
                if (pRegDetails.mIsSecure)
                {
                    if (pRegDetails.mIsAclCheck)
                    {
                        context = new SecuredContext(pRegDetails.mBundle, mAppACLContext, mRootModel, getBundleContext());
                    }
                    else
                    {
                        context = new SecuredContext(pRegDetails.mBundle, mBlockGuestACLContext, mRootModel, getBundleContext());
                    }
                }
                else
                {
                    context = new UnsecuredContext(pRegDetails.mBundle, getBundleContext(), mRootModel);
                }
                
                // The tracing wrapper, not the bare context, is what is stored and registered. The
                // cast requires the new context to be an ExtendedHttpContext.
                context = new ExtendedTracingContext((ExtendedHttpContext)context);
                (pRegDetails.mIsSecure ? (pRegDetails.mIsAclCheck ? mSecuredACLContexts : mSecuredContexts) : mStandardContexts).put(pRegDetails.mBundle.getBundleId(), context); 
            }
            
            if (mSuccessfullyRegisteredAliases != null)
            {
                // An alias registered by an earlier call is unregistered first, since the HTTP
                // service allows one registration per alias.
                if (mSuccessfullyRegisteredAliases.remove(pRegDetails.mPath) != null)
                {
                    mHttpService.unregister(pRegDetails.mPath);
                }
            }
            
            // Make copies of the params for the inner class.
            final String regPath = pRegDetails.mPath;
            final HttpContext regContext = context;
            final HttpServlet regServlet = pRegDetails.mServlet;
            
            // With an executor, registration runs on another thread. This method then returns
            // before it finishes, and its wrapped exceptions are thrown on that thread instead of
            // to the caller.
            if (mExecutorService != null)
            {
                mExecutorService.execute(new Runnable() {
                    public void run() {
                        try
                        {
                            mHttpService.registerServlet(regPath, regServlet, null, regContext);
                        }
                        catch (ServletException ex)
                        {
                            throw new ServicesPlatformException(ex);
                        }
                        catch (NamespaceException ex)
                        {
                            throw new ServicesPlatformException(ex);
                        }
                    }
                });
            }
            else
            {
                try
                {
                    mHttpService.registerServlet(regPath, regServlet, null, regContext);
                }
                catch (ServletException ex)
                {
                    throw new ServicesPlatformException(ex);
                }
                catch (NamespaceException ex)
                {
                    throw new ServicesPlatformException(ex);
                }
            }
            
            // The alias is recorded once registration has been started or done, so a later call
            // for the same alias unregisters it first.
            if (mSuccessfullyRegisteredAliases == null)
            {
                mSuccessfullyRegisteredAliases = new HashMap<String, Object>();
            }
            mSuccessfullyRegisteredAliases.put(pRegDetails.mPath, pRegDetails.mServlet);
        }
    }

    /**
     * Undoes addServlet for one servlet. If any queued entries belong to it, they are dropped and
     * the method returns without unregistering anything. Otherwise each alias it may own is
     * unregistered, but only where the alias map shows this same servlet.
     */
    protected void removeServlet(HttpServlet pServlet, Map<String, Object> pProps)
    {
        synchronized(this)
        {
            boolean removedQueued = false;
            for (Iterator iterator = mDelayedServlets.iterator(); iterator.hasNext();)
            {
                ServletRegDetails regDetails = (ServletRegDetails)iterator.next();
                if (regDetails.mServlet.equals(pServlet))
                {
                    // Every queued entry of this servlet is removed through the iterator.
                    iterator.remove();
                    removedQueued = true;
                }
            }
            if (removedQueued)
            {
                return;
            }
            
            String path = (String)pProps.get(sPATH_KEY);
            if (mSuccessfullyRegisteredAliases != null)
            {
                // For path "/forms" this checks "/forms", "/anon/org/forms" and
                // "/secure/org/forms"; the plain path is the form used for "/j_security_check".
                for (String alias : new String[] {path, "/anon/org" + path, "/secure/org" + path})
                {
                    Object previousReg = mSuccessfullyRegisteredAliases.get(alias);
                    if (pServlet.equals(previousReg))
                    {
                        mSuccessfullyRegisteredAliases.remove(alias);
                        mHttpService.unregister(alias);
                    }
                }
            }
        }
    }
    
    /**
     * A present value must be a Boolean, or the cast throws ClassCastException.
     */
    private boolean isACLCheckRequired(Map<String, Object> pServletProps)
    {
        if (pServletProps.get(sIS_ACL_CHECK_KEY) != null)
        {
            return ((Boolean)pServletProps.get(sIS_ACL_CHECK_KEY)).booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Only STOPPED events matter. The bundle's contexts are removed from all three maps and
     * stopped, so a later registration for that bundle builds new ones.
     */
    public void bundleChanged(BundleEvent pEvent)
    {
        if (pEvent.getType() == BundleEvent.STOPPED)
        {
            synchronized(this)
            {
                HttpContext context = mSecuredContexts.remove(pEvent.getBundle().getBundleId());
                if (context != null)
                {
                    stopBaseContext(context);
                }
                
                context = mStandardContexts.remove(pEvent.getBundle().getBundleId());
                if (context != null)
                {
                    stopBaseContext(context);
                }
                
                context = mSecuredACLContexts.remove(pEvent.getBundle().getBundleId());
                if (context != null)
                {
                    stopBaseContext(context);
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void updated(Dictionary pProperties) throws ConfigurationException
    {
        PropertyUtils.updateProperties(this, pProperties, null, null);
    }
    
    /**
     * Pushes the current caching settings into the BaseContext behind each existing context. The
     * set drops duplicates across the three maps, and only HttpContextDecorator instances are
     * unwrapped and updated.
     */
    private void updateContextCachingConfiguration()
    {
        synchronized (this)
        {
            Set<HttpContext> contexts = new HashSet<HttpContext>();
            contexts.addAll(mStandardContexts.values());
            contexts.addAll(mSecuredContexts.values());
            contexts.addAll(mSecuredACLContexts.values());
            for (HttpContext context : contexts)
            {
                if (context != null && context instanceof HttpContextDecorator)
                {
                    BaseContext baseContext = (BaseContext)((HttpContextDecorator)context).getWrappedHttpContext(BaseContext.class);
                    if (baseContext != null)
                    {
                        baseContext.setStaticCachingEnabled(mStaticCachingEnabled);
                        baseContext.setStaticCachingAgeDeltaSeconds(mStaticCachingAgeDeltaSeconds);
                    }
                }
            }
        }
    }

    public boolean isStaticCachingEnabled()
    {
        return mStaticCachingEnabled;
    }
    
    /**
     * Existing contexts are updated only when the value actually changes; setting the same value
     * does nothing.
     */
    public void setStaticCachingEnabled(boolean pStaticCachingEnabled)
    {
        if (mStaticCachingEnabled != pStaticCachingEnabled)
        {
            mStaticCachingEnabled = pStaticCachingEnabled;
            updateContextCachingConfiguration();
        }
    }

    public int getStaticCachingAgeDeltaSeconds()
    {
        return mStaticCachingAgeDeltaSeconds;
    }
    
    /**
     * Same rule for the age delta in seconds, which is 3600 by default.
     */
    public void setStaticCachingAgeDeltaSeconds(int pStaticCachingAgeDeltaSeconds)
    {
        if (mStaticCachingAgeDeltaSeconds != pStaticCachingAgeDeltaSeconds)
        {
            mStaticCachingAgeDeltaSeconds = pStaticCachingAgeDeltaSeconds;
            updateContextCachingConfiguration();
        }
    }
    
}
