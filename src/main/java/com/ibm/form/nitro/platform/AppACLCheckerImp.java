/*
 * Decides whether an HTTP request for an organization's application pages or resources may
 * proceed. handleApplicationACLs wraps the request so its servlet path loses the /secure/{org} or
 * /anon/{org} prefix. It then routes /resources to the resource checks and /applications to the
 * page checks, and rejects every other path. Each check builds an IAccessContext from URL parts
 * and parameters and stores it as a request attribute, where getAccessContext and downstream
 * components read it back. identifyAccessIntent then sets the intent from the HTTP method and item
 * id, and a handler from mAppLocator supplies the workflow controller that makes the final call.
 * Denials redirect to a notify page or send an error, and then return false.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.service.data.AccessContextBase;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.servlet.ServletHttpHelper;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.freedom.util.text.TextUtilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * An ACL checker that uses the workflows locator to determine whether 'requester' should be allowed access to a servlet
 * to act on a data object.
 *
 */
public class AppACLCheckerImp
    extends ACLCheckerBase
{
    /** For use with the other appplications jsp page that require form parameter. **/
    public static final String sFORM_PARAMETER = "form";
    /**
     * Targets for local redirects on denial; page-check callers append redirectParameters so each
     * page receives originatingUrl with the encoded request URI.
     */
    public static final String sACCESS_DENIED_PAGE_LOCATION = new String("/anon/org/notify/accessdenied.html");
    public static final String sUPGRADE_PENDING_PAGE_LOCATION = new String("/anon/org/notify/upgradepending.html");
    public static final String sUPGRADE_FAILED_PAGE_LOCATION = new String("/anon/org/notify/upgradefailed.html");
    public static final String sAPP_NOT_ACTIVE_PAGE_LOCATION = new String("/anon/org/notify/appnotactive.html");
    public static final String sGUEST_ACCESS_DENIED_PAGE_LOCATION = new String("/anon/org/notify/guestaccessdenied.html");
    public static final String sINVALID_INVITED_CODE_LOCATION = new String("/anon/org/notify/invalidinvitedcode.html");
    public static final String sNONEXISTENT_RECORD_LOCATION = new String("/anon/org/notify/nonexistentrecord.html");
    public static final String sUNKNOWN_URL_PAGE_LOCATION = new String("/anon/org/notify/unknownurl.html");
    public static final String sGUEST_OR_USER_PAGE_LOCATION = new String("/anon/org/notify/guestselection.html");
    public static final String sPROMPT_FOR_LOGOUT_PAGE_LOCATION = new String("/anon/org/notify/promptlogout.html");
    public static final String sNO_DB_CONNECTION_LOCATION = "/notify/nodbconnection";
    private static final Log sLog = LogFactory.getLog(AppACLCheckerImp.class);

    /**
     * These suffixes are matched against the content component, the URL part after the application
     * id; page checks lower-case that component first.
     */
    private static final String sXML_SUFFIX  = ".xml";
    private static final String sHTML_SUFFIX = ".html";
    /**
     * A show-item page such as "entry-item.html" also ends with ".html", so it passes the HTML
     * test first and is told apart by this longer suffix afterwards.
     */
    private static final String sITEM_SUFFIX = "-item.html";

    /** A reduction of the chance of programmer error with calling with the knowledge of the application path. */
    public static final String sRESOURCES_PREFIX    = "/resources";
    /**
     * Both prefixes are compared for equality with the servlet path after handleApplicationACLs
     * has stripped the /secure or /anon organization prefix.
     */
    public static final String sAPPLICATIONS_PREFIX = "/applications";
    /**
     * A preview application id has the form userId__appID_preview; handleApplicationPageSecurity
     * splits it on this suffix and on the double underscore.
     */
    public static final String sPREVIEW_SUFFIX = "_preview";

    /**
     * Query parameter names that carry the item id on page requests; itemIDForPage prefers "id"
     * over "uid".
     */
    private static final String sID_KEY  = "id";
    private static final String sUID_KEY = "uid";

    // Servlet methods
    private static final String METHOD_DELETE = "DELETE";
    /**
     * Compared with equals, so matching is case-sensitive against the request method or the
     * override header value.
     */
    private static final String METHOD_GET    = "GET";
    private static final String METHOD_POST   = "POST";
    private static final String METHOD_PUT    = "PUT";
    private static final String METHOD_HEAD   = "HEAD";

    ////////////////////////////////// Members ////////////////////////

    private IApplicationHandlerLocator mAppLocator;
    /**
     * Only stored and returned by the accessors below; no check in this class reads it.
     */
    private IRootModel                 mRootModel;

    //////////////////////// methods ////////////////////////

    /**
     * Get the root model.
     * @return the root model.
     */
    public IRootModel getRootModel()
    {
        return mRootModel;
    }

    /**
     * Set the given RootModel as the root model.
     * @param pRootModel the root model to set.
     */
    public void setRootModel(IRootModel pRootModel)
    {
        mRootModel = pRootModel;
    }

    /**
     * @return always null.
     */
    public String getMimeType(String pName)
    {
        // Both lookups answer null for any name.
        return null;
    }

    /**
     * @return always null.
     */
    public URL getResource(String pName)
    {
        return null;
    }

    /**
     * Check the invited code of the request to see if the user is allowed to register.  This is only a
     * cursory check passed in request invite code is checked against the form admininstration invite code.
     *
     * @param pRequest
     * @param pResponse
     * @return false if the request is not a page request with an invite code, otherwise whether the invite code is invalid.
     */
    public boolean isInvalidInviteCode(HttpServletRequest pRequest, HttpServletResponse pResponse)
    {
        // Only GET or HEAD requests whose servlet path is exactly "/applications" are examined.
        // When called from handleApplicationPageSecurity, the request is already the wrapper with
        // the prefix stripped.
        if (pRequest.getServletPath().equals(sAPPLICATIONS_PREFIX) &&
            (pRequest.getMethod().equals(METHOD_GET) || pRequest.getMethod().equals(METHOD_HEAD)))
        {
            ServletHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);
            // Page mode takes the form name from the "form" parameter and the item id from id/uid.
            // This call also replaces any access context already stored on the request.
            IAccessContext    ac         = constructAccessContext(httpHelper, false);

            // A HEAD request matches no branch in identifyAccessIntent, so it gets an
            // unexpected-URI error and this method answers false.
            if (!identifyAccessIntent(httpHelper))
            {
                return false;
            }
            else
            {
                //------------------------------------------------------------------------------
                // Do they have the right to perform this action?
                //------------------------------------------------------------------------------
                if (null == ac.getOrgID() || null == ac.getApplicationName() || null == ac.getInviteCode())
                {
                    // Without an organization, application and invite code there is nothing to
                    // validate, so the code is not reported as invalid.
                    return false;
                }
                else
                {
                    // Have the application handler do the it's work.
                    try
                    {
                        // Each lookup gets a fresh row security filter bound to this request's
                        // helper.
                        IApplicationHandler appHandler =
                            mAppLocator.getApplicationHandler(ac.getOrgID(),
                                                              ac.getApplicationName(),
                                                              new UserLevelRowSecurityFilterBase(httpHelper),
                                                              httpHelper);
                        // Storing the handler on the context lets later checks on the same request
                        // reach the workflow controller without another lookup.
                        ac.setApplicationHandler(appHandler);

                        return appHandler.getWorkflowController().isInvalidInviteCode(httpHelper);
                    }
                    catch (FreedomException e)
                    {
                        // A handler that cannot be loaded is logged and the code treated as valid;
                        // the false below is the result.
                        if (sLog.isFatalEnabled())
                        {
                            sLog.fatal(
                                Messages.AppACLHttpContext_CLFNI0131E_FailedToLoadApplicationHandler,
                                new String[]{ac.getOrgID(), ac.getApplicationName()},
                                e);
                        }
                    }

                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Check if the item exists using the workflow-supplied model component.
     *
     * @param ac - access context for id and workflow
     * @param httpHelper - httpHelper for the request.
     * @param appHandler - application handler to query
     * @return boolean indicating whether the item exists.
     */
    public boolean doesItemExist(IAccessContext ac, ServletHttpHelper httpHelper, IApplicationHandler appHandler)
    {
        // database possibly turned off or bad credentials.
        try
        {
            // The third argument is passed as null. Any non-null business object for this form
            // name and item id counts as existing.
            return (appHandler.selectAsBusinessObject(ac.getFormName(), ac.getItemID(), null) != null);
        }
        catch (FreedomException e)
        {
            // A lookup failure, for example no database connection, is logged and answered as not
            // existing, so the page check redirects to the nonexistent-record page.
            if (sLog.isFatalEnabled())
            {
                sLog.fatal(
                    Messages.AppACLHttpContext_CLFNI0131E_FailedToLoadApplicationHandler,
                    new String[]{ac.getOrgID(), ac.getApplicationName()},
                    e);
            }
        }

        return false;
    }

    /**
     * Get the guest access for the current user.
     * @return pRequester user guest access to servlet.
     * @throws IOException
     */
    public IApplicationACLChecker.GuestType getGuestAccessType(
		    HttpServletRequest pRequest,
            HttpServletResponse pResponse)
            throws IOException
    {
        // Only unauthenticated requests (no remote user) doing a GET or HEAD on "/applications"
        // can get any guest access; everything else is noGuestAllowed.
        if (pRequest.getRemoteUser() == null &&
            pRequest.getServletPath().equals(sAPPLICATIONS_PREFIX) &&
            ( pRequest.getMethod().equals(METHOD_GET) || pRequest.getMethod().equals(METHOD_HEAD) ) )
        {
            ServletHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);
            IAccessContext    ac         = constructAccessContext(httpHelper, false);

            if (!identifyAccessIntent(httpHelper))
            {
                return IApplicationACLChecker.GuestType.noGuestAllowed;
            }
            else
            {
                //------------------------------------------------------------------------------
                // Do they have the right to perform this action?
                //------------------------------------------------------------------------------
                String contentComponent = TextUtilities.stripEmptyString(httpHelper.getURLVar(2));
                // Guest access is considered only for a show-item page, matched
                // case-insensitively, in an identified organization and application, and only when
                // an invite code is present or no item id is given. For example,
                // ".../entry-item.html" with no id qualifies, but ".../entry-item.html?id=7"
                // without an invitecode does not.
                if (null != ac.getOrgID() && null != ac.getApplicationName() &&
                    null != contentComponent &&
                    contentComponent.toLowerCase().endsWith(sITEM_SUFFIX) &&
                    (null != ac.getInviteCode() ||
                     null == ac.getItemID()))
                {
                    // Have the application handler do the it's work.
                    try
                    {
                        IApplicationHandler appHandler =
                            mAppLocator.getApplicationHandler(ac.getOrgID(),
                                                              ac.getApplicationName(),
                                                              new UserLevelRowSecurityFilterBase(httpHelper),
                                                              httpHelper);
                        ac.setApplicationHandler(appHandler);

                        // The workflow controller decides among three outcomes: no guest at all,
                        // guest or signed-in user, or guest only.
                        if (!appHandler.getWorkflowController().isGuestAllowed(httpHelper))
                        {
                            return IApplicationACLChecker.GuestType.noGuestAllowed;
                        }
                        else if (appHandler.getWorkflowController().isMoreThanGuestAuthorized(httpHelper))
                        {
                            return IApplicationACLChecker.GuestType.guestAndAuthAllowed;
                        }
                        else
                        {
                            return IApplicationACLChecker.GuestType.guestOnlyAllowed;
                        }
                    }
                    catch (FreedomException e)
                    {
                        if (sLog.isFatalEnabled())
                        {
                            sLog.fatal(
                                Messages.AppACLHttpContext_CLFNI0131E_FailedToLoadApplicationHandler,
                                new String[]{ac.getOrgID(), ac.getApplicationName()},
                                e);
                        }
                    }

                    // Reached only when loading the handler failed; a logged failure denies guest
                    // access.
                    return IApplicationACLChecker.GuestType.noGuestAllowed;
                }
                else
                {
                    return IApplicationACLChecker.GuestType.noGuestAllowed;
                }
            }
        }
        else
        {
            return IApplicationACLChecker.GuestType.noGuestAllowed;
        }
    }

    /**
     * Allow access based on Forms security policy.
     *
     * @return true if the request is allowed to proceed.
     * @throws IOException
     */
    public boolean handleApplicationACLs(HttpServletRequest pRequest,
                                         HttpServletResponse pResponse,
                                         IUser pCurrentUser)
        throws IOException
    {
        // The servlets are registered under /secure/{org} or /anon/{org}; the checks read the path after it.
        final String servletPath = pRequest.getServletPath().replaceFirst("^/(secure|anon)/[^/]+", "");
        // Every later step, including ServletHttpHelper and the recursive checks, sees the
        // stripped servlet path through this wrapper. For example, "/secure/acme/applications"
        // becomes "/applications", and "/anon/acme/resources" becomes "/resources".
        pRequest = new HttpServletRequestWrapper(pRequest)
        {
            @Override
            public String getServletPath()
            {
                return servletPath;
            }
        };
        // Is this a request for a resource or a change to the database?
        if ( pRequest.getServletPath().equals(sRESOURCES_PREFIX))
        {
            // This is just a request for a resource, process accordingly.
            return handleResourceSecurityForExternalRequest(pRequest, pResponse);
        }
        else if (pRequest.getServletPath().equals(sAPPLICATIONS_PREFIX))
        {
            // Page requests pass pCurrentUser, which must be non-null for HTML pages that are not
            // item-level guest cases.
            return handleApplicationPageSecurity(pRequest, pResponse, pCurrentUser);
        }
        else
        {
            // Any other path is refused with only a trace message; no redirect or error is written
            // to the response.
            if (sLog.isTraceEnabled())
            {
                sLog.trace (Messages.AppACLHttpContext_CLFNI0133I_RejectedRequestForPathandUser,
                    new String[] {pRequest.getRequestURL().toString(),
                                  pRequest.getQueryString(),
                                  pRequest.getRemoteUser()});
            }
      		return false;
        }
    }

    /**
     * Checks a GET or HEAD on an application page: first URL shape, then suffix, then preview
     * ownership or application availability and start date, then item existence, invite code,
     * guest rules and workflow permission. Every denial redirects before returning false, except
     * when loadRequestInformation or identifyAccessIntent has already sent an error.
     */
    private boolean handleApplicationPageSecurity(HttpServletRequest pRequest,
                                                  final HttpServletResponse pResponse,
                                                  final IUser pCurrentUser)
        throws IOException
    {
        // The raw request URI, still including the /secure or /anon prefix, is what every redirect
        // passes back as originatingUrl.
        String requestURI = pRequest.getRequestURI();

        // Any other method on this path falls to the final else and is redirected to the
        // unknown-URL page.
        if (pRequest.getServletPath().equals(sAPPLICATIONS_PREFIX) &&
            (pRequest.getMethod().equals(METHOD_GET) || pRequest.getMethod().equals(METHOD_HEAD) ) )
        {
            ServletHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);

            // URL variable 1 is the application id and variable 2 the content component, for
            // example "_my_app" and "list.html".
            String orgID            = httpHelper.getOrganizationId();
            String appID            = httpHelper.getURLVar(1);
            String contentComponent = httpHelper.getURLVar(2);

            //------------------------------------------------------------------------------
            // Organization, application and content components are all required.
            //------------------------------------------------------------------------------
            if (null == orgID || orgID.length() < 1 ||
                null == appID ||
                null == contentComponent)
            {
                // A URL missing its organization, application or content part is redirected to the
                // unknown-URL page.
                if (sLog.isTraceEnabled())
                {
                    sLog.trace (Messages.AppACLHttpContext_CLFNI0130I_IllegalURL,
                        new String[] { pRequest.getRequestURL().toString() });
                }

                httpHelper.sendRedirectToLocalTarget(sUNKNOWN_URL_PAGE_LOCATION.toString() + redirectParameters(requestURI));

                return false;
            }
            else
            {
                // Lower-casing makes the suffix tests case-insensitive, so "Entry-Item.HTML" is
                // treated as a show-item page.
                String htmlComponent = contentComponent.toLowerCase();
                if (htmlComponent.endsWith(sXML_SUFFIX))
                {
                    // Raw XML content is always refused, whoever the user is.
                    if (sLog.isTraceEnabled())
                    {
                        sLog.trace (Messages.AppACLHttpContext_CLFNI0130I_IllegalURL,
                            new String[] { pRequest.getRequestURL().toString() });
                    }

                    httpHelper.sendRedirectToLocalTarget(sACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));

                    return false;
                }
                else if (!htmlComponent.endsWith(sHTML_SUFFIX))
                {
                    // Content that is neither XML nor HTML is let through with no further checks.
                    return true;
                }
                else
                {
                    //------------------------------------------------------------------------------
                    // We are talking HTML.  What application are we talking about here?
                    //------------------------------------------------------------------------------
                    final boolean isPreview = appID.endsWith(sPREVIEW_SUFFIX);

                    // For "jdoe__my_app_preview", previewID is "jdoe__my_app", splitting gives
                    // ["jdoe", "my_app"], so userPreviewId is "jdoe" and appID becomes "my_app".
                    String userPreviewId = null;
                    if (isPreview)
                    {
                        // userId__appID_preview
                        String previewID = appID.substring(0, appID.lastIndexOf(sPREVIEW_SUFFIX));
                        String[] arr = previewID.split("__");

                        userPreviewId = arr[0];
                        appID = arr[1];
                    }

                    // A leading underscore is dropped, and then every underscore becomes a hyphen,
                    // so "_ab_cd" maps to the uid "ab-cd". appID keeps its original form for the
                    // handler lookup below.
                    String appUID = appID;
                    if (appUID.startsWith("_"))
                    {
                        appUID = appUID.substring(1);
                    }

                    // Map the HTML file name form of the id back to the application uid.
                    appUID = appUID.replace('_','-');

                    if (isPreview)
                    {
                        // A preview is shown to the application's owner or to the user whose id is
                        // embedded in the preview name; no handler or start date is checked.
                        if (pCurrentUser.isOwnerOfApplication(appUID) ||
                            pCurrentUser.getUserId().equals(userPreviewId))
                        {
                    	    return true;
                        }
                        else
                        {
                            httpHelper.sendRedirectToLocalTarget(sACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));
                            return false;
                        }
                    }
                    else
                    {

                        // If the application is active we set the target accordingly.
                        final IApplication usableApplication = pCurrentUser.getDelayedApplication(appUID, IApplication.class);

                        // A null result means the current user cannot use this application, so
                        // access is denied.
                        if (usableApplication == null)
                        {
                            httpHelper.sendRedirectToLocalTarget(sACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));

                            return false;
                        }

                        IDeploySettings deploySettings = usableApplication.getDeploySettings();

                        if (deploySettings != null)
                        {
                            Date now = new Date();
                            Date startDate = deploySettings.getStartDate();

                            // A start date later than now means the deployment has not opened yet;
                            // a null date or null settings impose no limit.
                            if (startDate != null && startDate.after(now))
                            {
                                httpHelper.sendRedirectToLocalTarget(sACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));

                                return false;
                            }
                        }

                        try
                        {
                            // The handler is looked up before the request information is parsed,
                            // so a lookup failure is caught below and redirects to access denied.
                            IApplicationHandler appHandler =
                                mAppLocator.getApplicationHandler(orgID,
                                                                  appID,
                                                                  new UserLevelRowSecurityFilterBase(httpHelper),
                                                                  httpHelper);

                            // Both helpers send their own unexpected-URI error on failure, so no
                            // redirect is added here. The first builds the page-mode context, and
                            // the second sets its intent.
                            if (!loadRequestInformation(httpHelper, false) ||
                                !identifyAccessIntent(httpHelper))
                            {
                                return false;
                            }
                            else
                            {
                                //------------------------------------------------------------------------------
                                // Do they have the right to perform this action?
                                //------------------------------------------------------------------------------
                                IAccessContext ac = getAccessContext(httpHelper);
                                // The handler is attached to the context that
                                // loadRequestInformation stored, not to the one built inside
                                // isInvalidInviteCode.
                                ac.setApplicationHandler(appHandler);
                                // When both an item id and a form name are given, the request
                                // passes or fails on item existence alone; invite code, guest and
                                // workflow rules are not consulted.
                                if (null != ac.getItemID() && null != ac.getFormName())
                                {
                                    // Case 1: Above path defines an item.
                                    if (!doesItemExist(ac, httpHelper, appHandler))
                                    {
                                        httpHelper.sendRedirectToLocalTarget(sNONEXISTENT_RECORD_LOCATION.toString() + redirectParameters(requestURI));

                                        return false;
                                    }
                                    else
                                    {
                                        return true;
                                    }
                                }
                                else if (null != ac.getInviteCode() &&
                                         isInvalidInviteCode(pRequest, pResponse))
                                {
                                    // isInvalidInviteCode rebuilds the access context and replaces
                                    // the request attribute. This redirect uses the context path
                                    // directly and carries no originatingUrl.
                                    pResponse.sendRedirect(pResponse.encodeRedirectURL(pRequest.getContextPath().concat(sINVALID_INVITED_CODE_LOCATION.toString())));
                                    return false;
                                }
                                else if (httpHelper.getUser().equals("Anonymous Guest User"))
                                {
                                    // Is it a show item page, and if so are they allowed to see it?
                                    if (htmlComponent.endsWith(sITEM_SUFFIX) &&
                                        appHandler.getWorkflowController().isGuestAllowed(httpHelper))
                                    {
                                        return true;
                                    }

                                    httpHelper.sendRedirectToLocalTarget(sGUEST_ACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));

                                    return false;
                                }
                                else if (!appHandler.getWorkflowController().isPossiblyAllowedAccess(httpHelper, htmlComponent.endsWith(sITEM_SUFFIX)))
                                {
                                    // Not allowed; falls through to the access denied redirect below.
                                }
                                else
                                {
                		            // isPossiblyAllowedAccess is told whether this is a show-item
                		            // page. When it refuses, the empty branch above drops out to
                		            // the trace and access-denied redirect after this block.
                		            return true;
                                }
                            }
                        }
                        catch (FreedomException e)
                        {
                            // Handler lookup failures are logged at fatal level and the user is
                            // sent to the access-denied page.
                            if (sLog.isFatalEnabled())
                            {
                                sLog.fatal(
                                    Messages.AppACLHttpContext_CLFNI0131E_FailedToLoadApplicationHandler,
                                    new String[]{orgID, appID},
                                    e);
                            }
                            httpHelper.sendRedirectToLocalTarget(sACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));

                            return false;
                        }
                    }
                }
            }

            // Reached only when the workflow controller refused a signed-in user; the query string
            // is logged as empty rather than null.
            if (sLog.isTraceEnabled())
            {
                sLog.trace (Messages.AppACLHttpContext_CLFNI0133I_RejectedRequestForPathandUser,
                    new String[] {pRequest.getRequestURL().toString(),
                                  pRequest.getQueryString()==null ? "" : pRequest.getQueryString(),
                                  pRequest.getRemoteUser()});
            }

            httpHelper.sendRedirectToLocalTarget(sACCESS_DENIED_PAGE_LOCATION.toString() + redirectParameters(requestURI));

            return false;
        }
        else
        {
            // A page check on a non-GET/HEAD method is logged as fatal and redirected to the
            // unknown-URL page under the request's context path.
            if (sLog.isFatalEnabled())
            {
                sLog.fatal (Messages.AppACLHttpContext_CLFNI0134E_NotaResourceRequestForPathandUser,
                    new String[] {pRequest.getRequestURL().toString(),
                                  pRequest.getQueryString(),
                                  pRequest.getRemoteUser()});
            }
            pResponse.sendRedirect(pResponse.encodeRedirectURL(pRequest.getContextPath().concat(sUNKNOWN_URL_PAGE_LOCATION.toString()) + redirectParameters(requestURI)));

            return false;
        }
    }

    /**
     * Check whether the current user may access the requested resource.
     * @return true if the access is allowed, otherwise false after sending an error.
     */
    public boolean handleResourceSecurity(IHttpHelper pHttpHelper)
    {
        // The access context must already be stored on the request, because both helpers read it
        // back. applicationIsAvailable attaches the handler, and identifyAccessIntent sets the
        // intent again from the method and item id.
        if (applicationIsAvailable(pHttpHelper) &&
            identifyAccessIntent(pHttpHelper))
        {
            if (sLog.isTraceEnabled())
            {
                sLog.trace (Messages.AppACLHttpContext_CLFNI0132I_InitializedRequestForPathandUser,
                            new String[] {pHttpHelper.getRequestURL().toString(), pHttpHelper.getQueryString()+"", pHttpHelper.getUser()});
            }
    		// && binds tighter than ||, so a guest passes through isValidGuestAccess, and any
    		// user, the guest included, may still pass through isAllowedAccessToApplication.
    		if (pHttpHelper.getUser().equals("Anonymous Guest User") &&
                isValidGuestAccess(pHttpHelper) ||
                isAllowedAccessToApplication(pHttpHelper))
            {
                return true;
            }

            // A refusal sends 403 Forbidden, then falls through to the rejection trace and returns
            // false.
            pHttpHelper.sendError("handleSecurity",
                                  "ERR_APPLICATION_NOT_AUTHORIZED",
                                  null,
                                  null,
                                  null,
                                  null,
                                  HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Reached both after a 403 and after a failed availability or intent check, whose helpers
        // have already sent an unexpected-URI error.
        if (sLog.isTraceEnabled())
        {
            sLog.trace (Messages.AppACLHttpContext_CLFNI0133I_RejectedRequestForPathandUser,
                        new String[] {pHttpHelper.getRequestURL().toString(), pHttpHelper.getQueryString()+"", pHttpHelper.getUser()});
        }

        return false;
    }

    /**
     * Load the request information for a resource request and check the access to it.
     * @return true if the access is allowed.
     * @throws IOException
     */
    private boolean handleResourceSecurityForExternalRequest(HttpServletRequest pRequest,
                                                             HttpServletResponse pResponse)
        throws IOException
    {
        // Guards against direct calls with a non-resource path; from handleApplicationACLs the
        // path always matches.
        if (!pRequest.getServletPath().equals(sRESOURCES_PREFIX))
        {
            if (sLog.isFatalEnabled())
            {
                sLog.fatal (Messages.AppACLHttpContext_CLFNI0134E_NotaResourceRequestForPathandUser,
                    new String[] {pRequest.getRequestURL().toString(),
                                  pRequest.getQueryString()+"",
                                  pRequest.getRemoteUser()});
            }
            return false;
        }

        ServletHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);

        // Resource mode takes the form name from URL variable 2 and the item id from URL variable
        // 3, for example "/resources/org/app/form/item".
        if ( loadRequestInformation(httpHelper, true) &&
             identifyAccessIntent(httpHelper))
        {
            return handleResourceSecurity(httpHelper);
        }

        if (sLog.isTraceEnabled())
        {
            sLog.trace (Messages.AppACLHttpContext_CLFNI0133I_RejectedRequestForPathandUser,
                        new String[] {pRequest.getRequestURL().toString(), pRequest.getQueryString()+"", pRequest.getRemoteUser()});
        }

        return false;
    }

    /**
     * Determine if the guest user should be allowed to continue.
     * Create actions (guest user create the work flow) and invite codes are the only vector
     * that can define rights for the guest user at this juncture.
     */
    private boolean isValidGuestAccess(IHttpHelper pHttpHelper)
    {
        try
        {
            IAccessContext ac = getAccessContext(pHttpHelper);

            // A guest passes only when creating a new entry or holding an invite code, and only if
            // the workflow also allows guests.
            return ac.getUser().getUserId().equals("Anonymous Guest User") && // extra assurance on guest-user right, odd case will not occur.
                   (ac.getIntent().equals(IPermission.CREATE) || ac.getInviteCode() != null) &&
                   ac.getApplicationHandler().getWorkflowController().isGuestAllowed(pHttpHelper);
        }
        catch (FreedomException ex)
        {
            // A workflow failure is treated as a refusal.
            return false;
        }
    }

    /**
     * Determine if the user should be allowed to access the application resource.
     */
    private boolean isAllowedAccessToApplication(IHttpHelper pHttpHelper)
    {
        try
        {
            IAccessContext ac = getAccessContext(pHttpHelper);

            // All non-guest resource decisions are delegated to the workflow controller's resource
            // rule; a FreedomException refuses access.
            return ac.getApplicationHandler().getWorkflowController().isAllowedResourceAccess(pHttpHelper);
        }
        catch (FreedomException e)
        {
            return false;
        }
    }

    /**
     * Build the access context for the request and check that it names an organization and application.
     * @return true if the request identifies an organization and application.
     */
    private boolean loadRequestInformation(ServletHttpHelper pHttpHelper, boolean pIsResource)
    {
        // Also makes the new context the request attribute that later checks read.
        IAccessContext ac = constructAccessContext(pHttpHelper, pIsResource);

        ac.setApplicationACLChecker(this);

        // Organization and application are the minimum needed to find a handler; without them an
        // unexpected-URI error is sent and the caller stops.
        if (ac.getOrgID() == null || ac.getApplicationName() == null)
        {
            pHttpHelper.sendUnexpectedURIError(pHttpHelper.getRequestURI());
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Constructs the Access Context.
     *
     * @param pHttpHelper Helper class for the request.
     * @return IAccessContext with values for the current request.
     */
    private IAccessContext constructAccessContext(ServletHttpHelper pHttpHelper, boolean pForResourceAccess)
    {
        String orgID = pHttpHelper.getOrganizationId();
        // Arguments are organization, application (URL variable 1), form name, item id, user and
        // the "invitecode" parameter. The form name and item id depend on the mode: URL variables
        // 2 and 3 for resources, and the "form" parameter and id/uid for pages.
        IAccessContext ac = new AccessContextBase(orgID,
                                                  pHttpHelper.getURLVar(1),
                                                  (pForResourceAccess) ? pHttpHelper.getURLVar(2) : pHttpHelper.getParameter(sFORM_PARAMETER),
                                                  // GET /views/item-uid/some data - single data item
                                                  // or
                                                  // GET /forms/item-uid/?param1="" - list data items
                                                  (pForResourceAccess) ? pHttpHelper.getURLVar(3) : itemIDForPage(pHttpHelper),
                                                  pHttpHelper.getIUser(),
                                                  pHttpHelper.getParameter("invitecode"));
        // Each call replaces the request attribute keyed by the IAccessContext class name, so the
        // most recently built context is what getAccessContext returns.
        ac.setApplicationACLChecker(this);

        // Make it easier for downstream components to have access to the context.
        pHttpHelper.setAttribute(IAccessContext.class.getName(), ac);
        return ac;
    }

    /**
     * Trivial method to manage the differences between sUID_KEY and sID_KEY on the URL.
     * The sID_KEY parameter takes precedence over the sUID_KEY parameter.
     *
     * @param pHttpHelper - html/http protocol handler for the current connection.
     * @return value for the objects id.
     */
    private String itemIDForPage(ServletHttpHelper pHttpHelper)
    {
        // With "?uid=a&id=b" the result is "b"; with only "?uid=a" it is "a"; with neither it is
        // null.
        String uidComponent = TextUtilities.stripEmptyString(pHttpHelper.getParameter(sUID_KEY));
        String idComponent = TextUtilities.stripEmptyString(pHttpHelper.getParameter(sID_KEY));

        if (idComponent != null)
        {
            return idComponent;
        }
        else if (uidComponent != null)
        {
            return uidComponent;
        }
        else
        {
            return null;
        }
    }

    /**
     * Determine if the application has been started.
     *
     * @param pHttpHelper Helper class for the request.
     *
     * @return true if the application handler is not null, false otherwise
     */
    private boolean applicationIsAvailable(IHttpHelper pHttpHelper)
    {
        //------------------------------------------------------------------------------
        // Have we started yet?
        //------------------------------------------------------------------------------
        IAccessContext ac = getAccessContext(pHttpHelper);

        try
        {
            // A failed lookup is logged, an unexpected-URI error is sent, and false is returned. A
            // successful lookup that yields null also returns false, but without sending anything.
            ac.setApplicationHandler(mAppLocator.getApplicationHandler(
                ac.getOrgID(),
                ac.getApplicationName(),
                new UserLevelRowSecurityFilterBase(pHttpHelper),
                pHttpHelper));
        }
        catch (FreedomException e)
        {
            if (sLog.isFatalEnabled())
            {
                sLog.fatal (
                    Messages.AppACLHttpContext_CLFNI0131E_FailedToLoadApplicationHandler,
                    new String[] {ac.getOrgID(), ac.getApplicationName()}, e);
            }
            pHttpHelper.sendUnexpectedURIError(pHttpHelper.getRequestURI());
            return false;
        }

        return ac.getApplicationHandler() != null;
    }

    /**
     * Identify access intent and assert on unexpected conditions.
     * @param pHttpHelper Helper class for the request.
     * @return true if the intent was identified, false after sending an error otherwise.
     */
    private boolean identifyAccessIntent(IHttpHelper pHttpHelper)
    {
        //------------------------------------------------------------------------------
        // Indentify access context and intent.
        //------------------------------------------------------------------------------
        IAccessContext ac = getAccessContext(pHttpHelper);
        // The method may come from the override header, so a POST can be treated as DELETE or PUT
        // here.
        String httpMethod = getRequestMethod(pHttpHelper);

        // An item id is needed to read, update or delete, and its absence is needed to create or
        // list. Any other combination, such as HEAD, POST with an id or PUT without one, is an
        // unexpected URI.
        if (httpMethod.equals(METHOD_DELETE) && ac.getItemID() != null)
        {
            ac.setIntent(IPermission.DELETE);
        }
        else if (httpMethod.equals(METHOD_GET) && ac.getItemID() != null)
        {
            ac.setIntent(IPermission.READ);
        }
        else if (httpMethod.equals(METHOD_PUT) && ac.getItemID() != null)
        {
            ac.setIntent(IPermission.UPDATE);
        }
        else if (httpMethod.equals(METHOD_POST) && ac.getItemID() == null)
        {
            ac.setIntent(IPermission.CREATE);
        }
        else if (httpMethod.equals(METHOD_GET) && ac.getItemID() == null)
        {
            // A GET of a show-item page with no item id means opening a blank entry form, so the
            // intent is CREATE; any other page without an id is a list.
            if (pHttpHelper.getURLVar(2).endsWith(sITEM_SUFFIX))
            {
                ac.setIntent(IPermission.CREATE);
            }
            else
            {
                ac.setIntent(IPermission.LIST);
            }
        }
        else
        {
            // The error is sent here, so callers only return false and must not write to the
            // response again.
            pHttpHelper.sendUnexpectedURIError(pHttpHelper.getRequestURI());
            return false;
        }

        return true;
    }

    /**
     * Helper method to reduce code verbosity.
     *
     * @param pHttpHelper Helper class for the request.
     * @return IAccessContext from httpHelper attribute.
     */
    private IAccessContext getAccessContext(IHttpHelper pHttpHelper)
    {
        // Returns null if no context has been stored on this request yet.
        return (IAccessContext) pHttpHelper.getAttribute(IAccessContext.class.getName());
    }

    /**
     * Check the X-HTTP-Method-Override header, if present on a POST request, to get
     * the HTTP verb the client actually meant.
     * 
     * @param pHttpHelper
     * @return either the http request type or the overridden http request type.
     */
    private String getRequestMethod(IHttpHelper pHttpHelper)
    {
        String httpMethod = pHttpHelper.getRequestMethod();
        String xHttpMethod= pHttpHelper.getHeader("X-HTTP-Method-Override");
        
        // Only a POST may be overridden by the header.
        if (null != xHttpMethod && httpMethod.equals(METHOD_POST))
        {
            // The header value is returned exactly as sent. For example, a POST with
            // "X-HTTP-Method-Override: PUT" and an item id gets the UPDATE intent.
            return xHttpMethod;
        }
        else
        {
            return httpMethod;
        }
    }

    /**
     * Set the application handler locator.
     * @param pAppLocator
     */
    public void setApplicationHandlerLocator(IApplicationHandlerLocator pAppLocator)
    {
        // Must be set before any check that loads an application handler.
        mAppLocator = pAppLocator;
    }
}
