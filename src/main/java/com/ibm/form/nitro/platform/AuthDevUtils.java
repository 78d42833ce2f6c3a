/*
 * Debug-only sign-in helpers. checkDevAuthentication runs in front of a request and either lets it
 * through or writes a redirect or a Basic challenge and returns false, so the caller must stop
 * handling that request. The session attribute ties the two passes together: the first pass stores
 * the name and the redirected pass finds it.
 */
package com.ibm.form.nitro.platform;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

/**
 * Development authentication, used only in a debug environment. The dev user of a session is kept
 * in its attribute "debug_auth", which NitroUserLookup reads as the request's user: the first
 * request of a signed-in user stores its name there and is sent again to the same URL.
 */
public final class AuthDevUtils
{
    /** The session attribute that holds the dev user. */
    public static final String sDEBUG_AUTH = "debug_auth";

    private AuthDevUtils()
    {
    }

    /**
     * Returns true when the session has a dev user. Otherwise it answers the request, through
     * pResponse or else pResponseBuilder, and returns false: with a redirect to the same URL once
     * the container's user is stored as the dev user, or with a Basic challenge for org pOrgValue
     * when nobody is signed in.
     */
    public static boolean checkDevAuthentication(String pOrgValue, HttpServletRequest pRequest, HttpServletResponse pResponse,
            Response.ResponseBuilder pResponseBuilder)
    {
        // Creates the session if needed, because the dev user must survive into the redirected
        // request.
        HttpSession session = pRequest.getSession(true);
        if (session.getAttribute(sDEBUG_AUTH) != null)
        {
            return true;
        }
        // Set only when the container has authenticated the request, for example through a Basic
        // header that answers the challenge below.
        String user = pRequest.getRemoteUser();
        int status;
        String header;
        String value;
        if (user != null)
        {
            session.setAttribute(sDEBUG_AUTH, user);
            StringBuffer url = pRequest.getRequestURL();
            // getRequestURL holds no query string, so it is appended to make the redirect repeat
            // the exact URL.
            if (pRequest.getQueryString() != null)
            {
                url.append('?').append(pRequest.getQueryString());
            }
            // A 307 keeps the method and body of the request on the second pass.
            status = HttpServletResponse.SC_TEMPORARY_REDIRECT;
            header = "Location";
            value = url.toString();
        }
        else
        {
            status = HttpServletResponse.SC_UNAUTHORIZED;
            header = "WWW-Authenticate";
            value = "Basic realm=\"" + pOrgValue + "\"";
        }
        // pResponse wins when both are given; with neither, false is still returned but nothing is
        // written.
        if (pResponse != null)
        {
            pResponse.setHeader(header, value);
            pResponse.setStatus(status);
        }
        else if (pResponseBuilder != null)
        {
            pResponseBuilder.status(status).header(header, value);
        }
        return false;
    }

    /**
     * The product roles of a dev user: a debug environment gives its dev users every role.
     */
    public static Map<String, Boolean> getDevUserRoles(String pLoginId)
    {
        // A fresh map on each call, and pLoginId is not looked at: every dev user gets all four
        // roles.
        Map<String, Boolean> roles = new HashMap<String, Boolean>();
        roles.put("AdministrativeUsers", Boolean.TRUE);
        roles.put("SuperAdminUsers", Boolean.TRUE);
        roles.put("EditApplicationsUsers", Boolean.TRUE);
        roles.put("UseApplicationsUsers", Boolean.TRUE);
        return roles;
    }
}
