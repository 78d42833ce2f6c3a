/*
 * ACL hook that admits any signed-in non-guest user and answers everyone else with a redirect;
 * returning false tells the caller that the response is done.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.service.model.IUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The checker of secured servlets that need no application ACL check: any signed-in user passes,
 * a guest is sent to the guest-access-denied page.
 */
public class BlockGuestACLChecker extends ACLCheckerBase
{
    @Override
    public boolean handleApplicationACLs(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pCurrentUser)
            throws IOException
    {
        // A null user counts as a guest and is redirected.
        if (pCurrentUser != null && !pCurrentUser.isGuestUser())
        {
            return true;
        }
        // The requested URI goes into the redirect parameters that the base class builds, and
        // encodeRedirectURL may add the session id.
        pResponse.sendRedirect(pResponse.encodeRedirectURL(pRequest.getContextPath()
                + AppACLCheckerImp.sGUEST_ACCESS_DENIED_PAGE_LOCATION + redirectParameters(pRequest.getRequestURI())));
        return false;
    }
}
