/*
 * Logs a user out by invalidating any existing HTTP session, asking the server environment (when
 * one is injected) to log the user out, and then redirecting. A configured post-logout URL is used
 * exactly as given. Without one, the target is rebuilt on the request's own protocol, host and
 * port, keeping only the path and query of a "redirect" parameter or the Referer header. GET and
 * POST behave identically, and configuration arrives through updated().
 */
package com.ibm.freedom.servlet.security;

import com.ibm.form.nitro.service.common.IServerEnvironment;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Logs the user out by invalidating the session and asking the server
 * environment to log the user out, then redirects to the configured
 * post-logout URL or to the app manager page.
 */
public class LogoutServlet extends HttpServlet implements Servlet,ManagedService {

    static final long serialVersionUID = 1L;

    private static Log sLog = LogFactory.getLog(LogoutServlet.class);
    
    private IServerEnvironment mServerEnvironment;
    
    /**
     * Null and empty are treated the same: both lead to the redirect being computed from the
     * request.
     */
    private String mPostLogoutRedirectURL;

    //OSGi service
    public void setServerEnvironment(IServerEnvironment pServerEnvironment) {
        mServerEnvironment = pServerEnvironment;
    }

    @Override
    protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException,
            IOException {
        doGet(pReq, pResp);
    }
 
    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException,
            IOException {
        // Passing false means no new session is created when there is none to invalidate.
        HttpSession session = pRequest.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        
        // The server environment is optional; without it, only the session is ended.
        if (mServerEnvironment != null) {
            mServerEnvironment.logoutUser(pRequest,pResponse);
        }

        // Without a configured redirect URL, redirect within the app manager UI's
        // current host/port; only the path of a requested redirect is kept.
        if (!"".equals(mPostLogoutRedirectURL) && mPostLogoutRedirectURL != null){
            pResponse.sendRedirect(mPostLogoutRedirectURL);
        } else {
            URL requestURL = new URL(pRequest.getRequestURL().toString());

            // A request URL without an explicit port gives -1, which makes this URL use the
            // protocol's default port.
            URL managerURL = new URL(requestURL.getProtocol(), requestURL.getHost(), requestURL.getPort(), pRequest.getContextPath () + "/secure/org/ide/manager.html");
            URL userRequestedRedirect = null; // the user supplied via the URL
            
            String redirectStr = pRequest.getParameter("redirect");
            if (redirectStr != null && !redirectStr.isEmpty()) {
                // A relative value resolves against the manager page, e.g. "home.html" becomes
                // ctx/secure/org/ide/home.html; a malformed value throws MalformedURLException,
                // which propagates as an IOException.
                userRequestedRedirect = new URL(managerURL, redirectStr);
            } else {
                redirectStr = pRequest.getHeader("Referer");
                if (redirectStr != null && !redirectStr.isEmpty()) {
                    userRequestedRedirect = new URL(managerURL, redirectStr);
                }
            }
            
            URL actualRedirect;
            if (userRequestedRedirect != null) {
                actualRedirect = new URL(managerURL.getProtocol(), managerURL.getHost(), managerURL.getPort(), userRequestedRedirect.getFile());
            } else {
                actualRedirect = managerURL;
            }
            
            pResponse.sendRedirect(actualRedirect.toExternalForm());
        }
        
    }

    @Override
    public void updated(Dictionary pProperties) throws ConfigurationException {
        // Copies the configuration dictionary onto this servlet's properties, with no skip list.
        PropertyUtils.updateProperties(this,pProperties,null,null);
    }

    public void setPostLogoutRedirectURL(String pPostLogoutRedirectURL) {
        mPostLogoutRedirectURL = pPostLogoutRedirectURL;
    }

}
