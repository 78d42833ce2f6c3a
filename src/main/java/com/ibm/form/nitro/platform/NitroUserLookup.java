/*
 * Resolves the user and authentication scheme of a dispatcher request. lookupUser wraps the
 * request's user name in a BasicUser, or returns null when there is no name. In a debug
 * environment it first replaces that name with the "debug_auth" session parameter.
 * lookupAuthenticationScheme returns the auth type of the underlying servlet request, or null when
 * the raw request is not a servlet request.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.dispatcher.UserLookup;
import com.ibm.form.platform.service.osgi.BasicUser;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.useradmin.User;

public class NitroUserLookup implements UserLookup
{
    /**
     * Read once in the constructor, so the debug override stays on or off for the life of the
     * instance.
     */
    private final boolean mIsDev;
    
    public NitroUserLookup()
    {
        mIsDev = EnvUtils.isRunningInDebugEnvironment();
    }
    
    @Override
    public User lookupUser(Request pRequest)
    {
        if (mIsDev){
            String userName = (String)pRequest.getSessionParameter("debug_auth");
            pRequest.setUserName(userName);
        }
        String userName = pRequest.getUserName();
        if (userName != null)
        {
            return new BasicUser(userName);
        }
        return null;  
    }
    
    @Override
    public String lookupAuthenticationScheme(Request pRequest)
    {
        Object rawRequest = pRequest.getRawRequest();
        if (rawRequest instanceof HttpServletRequest)
        {
            return ((HttpServletRequest)rawRequest).getAuthType();
        }
        return null;
    }
}
