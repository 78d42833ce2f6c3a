/*
 * Servlet security context for aliases under "/secure/". It takes the org name from the servlet
 * path and establishes that org for the thread's principal. It then loads the logged-in user and
 * hands the decision to an application ACL checker. In a debug environment the login path
 * "/j_security_check" is let straight through, and other paths must first pass the dev
 * authentication check. The resolved user is kept as a request-scoped thread local and as a
 * request attribute, so later code can read it either way.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class SecuredContext extends BaseContext
{
    /**
     * Request attribute name under which handleSecurity stores the resolved IUser.
     */
    public static final String sINTERNAL_USER = "NitroInternalUser";

    private final IRootModel mRootModel;
    private final IApplicationACLChecker mAclChecker;

    public SecuredContext(Bundle pBundle, IApplicationACLChecker pAclChecker, IRootModel pRootModel, BundleContext puBundleContext)
    {
        super(pBundle, puBundleContext);
        mRootModel = pRootModel;
        mAclChecker = pAclChecker;
    }

    @Override
    public boolean handleSecurity(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        // The base check runs first, but its return value does not decide the outcome here.
        super.handleSecurity(pRequest, pResponse);
        
        String pathInfo = pRequest.getServletPath();
        
        if (mIsDev && pathInfo.equals("/j_security_check")) {
            return true;
        }
        
        // The org is the path segment after "/secure/", up to the next "/" or the end of the path.
        // For example, servlet path "/secure/org/forms" gives "org".
        int securePath = pathInfo.indexOf("/secure/");
        int nextPath = pathInfo.indexOf("/", securePath + "/secure/".length());
        if (nextPath < 0) {
            nextPath = pathInfo.length();
        }
        String orgValue = pathInfo.substring(securePath + "/secure/".length(), nextPath);
        
        if (mIsDev){
            boolean isAuthenticated = AuthDevUtils.checkDevAuthentication(orgValue, pRequest, pResponse, null);
            if (!isAuthenticated){
                return false;
            }
        }
        
        // The principal comes from thread-local storage under "userPrincipal", not from the
        // servlet request.
        Principal principal = ThreadLocalStorage.getThreadLocal("userPrincipal", Principal.class);
        
        IOrg org = OrgUtils.establishOrg(principal.getName(), orgValue);
        
        IUser user = mRootModel.getUserModel().getLoggedInUserByLoginId(org.getOrgId(), principal.getName(), pRequest);
        // Stored under "NitroCurrentUser" with a request-complete lifetime, next to the request
        // attribute set below.
        ThreadLocalStorage.setThreadLocal("NitroCurrentUser", user, null, new Integer[]{ThreadLocalStorage.ON_REQUEST_COMPLETE});

        pRequest.setAttribute(sINTERNAL_USER, user);

        return returnACLCheckResults(pRequest, pResponse, user);
            
    }
 
    private boolean returnACLCheckResults(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pCurrentUser) throws IOException
    {
        // With no checker every resolved user is allowed; otherwise the checker's answer is
        // returned unchanged.
        if (null != mAclChecker)
        {
            return mAclChecker.handleApplicationACLs(pRequest, pResponse, pCurrentUser);
        }
        return true; 
    }

}
