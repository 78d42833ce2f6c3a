/*
 * Supplies deny-by-default answers for every IApplicationACLChecker check, and a helper that
 * builds the query string pointing back to the originally requested URL. Concrete checkers
 * override only the checks they actually grant.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.net.URLCodec;

/**
 * Base ACL checker that denies access by default; subclasses override
 * the checks they support.
 */

public abstract class ACLCheckerBase
        implements IApplicationACLChecker
{
    /////////////////////////// methods ///////////////////////////////////////

    /**
     * deny by default.
     * @return false, the request is not allowed.
     * @throws IOException
     */
    public boolean handleApplicationACLs(HttpServletRequest pRequest,
                                         HttpServletResponse pResponse,
                                         IUser pCurrentUser)
            throws IOException
    {
        // Returning false tells the caller to stop the request; nothing is written to the response
        // here.
        return false;
    }

    /**
     * deny by default.
     * @return false, the request is not allowed.
     */
    public boolean handleResourceSecurity(IHttpHelper pHttpHelper)
    {
        return false;
    }

    /**
     * Get the guest access for the current user.
     * @return pRequester user guest access to servlet.
     * @throws IOException
     */
    public GuestType getGuestAccessType(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws IOException
    {
        // Don't allow anything unless specified.
        return IApplicationACLChecker.GuestType.noGuestAllowed;
    }


    /**
     * Check to see if the passed in invite code was invalid for the form.
     *
     * @return a boolean that expressed if invite code was invalid.
     * @throws IOException
     */
    public boolean isInvalidInviteCode(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws IOException
    {
        // never report the invite code as invalid.
        return false;
    }

    /**
     * Return the formal URL with parameters to redirect to the requested URL from the redirected URL.
     *
     * @param pOriginalURL - URL of the original resource to that redirected resource should redirect to.
     * @return - the parameter string defining how to redirect back to the original URL.
     */
    protected String redirectParameters(String pOriginalURL) throws UnsupportedEncodingException
    {
        // Encodes the URL's UTF-8 bytes with the codec's default form-URL safe set, which passing
        // null selects. Reserved characters become percent escapes and spaces become '+', so "/a
        // b?x=1" becomes "%2Fa+b%3Fx%3D1". A null URL throws from getBytes.
        String enc = new String(URLCodec.encodeUrl(null, pOriginalURL.getBytes("UTF-8")), "UTF-8");

        // The result always starts with '?', so callers append it to a notify page location that
        // carries no query string of its own.
        return "?originatingUrl=" + enc;
    }
}
