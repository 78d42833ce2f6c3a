/*
 * Acts as the catch-all dispatcher processor under "/" and hands requests to the JAX-RS REST
 * application only after a chain of gates. performView first pins the request's target org and
 * sends the bare root to the manager page. It then blocks requests while setup is incomplete,
 * recording completion in mIsSetupOk, and redirects to the no-license page when the license check
 * fails. Failures return through performError as a 500 with the message in response headers and an
 * empty body. SetupLogic, RESTApplication and ITargetOrgHelperProvider must be injected before the
 * first request; the licensing manager may stay null, which skips the license gate.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.endpoints.setup.SetupLogic;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.licensing.ILicensingManager;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.ITargetOrg;
import com.ibm.form.nitro.service.model.ITargetOrgHelperProvider;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.dispatcher.EmptyView;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.dispatcher.SimpleTextView;
import com.ibm.form.platform.service.dispatcher.URLRequestProcessor;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTApplication;
import com.ibm.form.platform.service.rest.jaxrs.RESTUtils;
import com.ibm.form.platform.service.view.ModelAndView;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class RESTEntryPoint implements URLRequestProcessor {
	
	private static final Log sLog = LogFactory.getLog(RESTEntryPoint.class);

    /**
     * Volatile, so a value set through setRESTApplication is visible to request threads without
     * locking.
     */
    private volatile RESTApplication mRESTApplication;
    private SetupLogic mSetupLogic;
    /**
     * One-way latch. It starts false and is set to true once setup is skipped or found complete,
     * and nothing here resets it, so later requests bypass every setup check without evaluating it
     * again.
     */
    private AtomicBoolean mIsSetupOk = new AtomicBoolean(false);
    private ITargetOrgHelperProvider mTargetOrgHelperProvider;
    // Used to check the validity of the license on each request (except the no-license page and its resources)
    private ILicensingManager mLicensingManager;

    public void setRESTApplication(RESTApplication pRESTApplication) {
        mRESTApplication = pRESTApplication;
    }

    public void setSetupLogic(SetupLogic pSetupLogic) {
        mSetupLogic = pSetupLogic;
    }

    public void setLicensingManager(ILicensingManager pLicensingManager) {
        mLicensingManager = pLicensingManager;
    }

    @Override
    public String getPrefix() {
        return "/";
    }

    @Override
    public String getURLPrefix() {
        return "/";
    }

    @Override
    public boolean isActionAvailable() {
        return false;
    }

    @Override
    public boolean isErrorAvailable() {
        return true;
    }

    /**
     * Together with the "/" prefixes, this makes the processor receive every request routed to it.
     */
    @Override
    public boolean isMatchingRequest(Request pRequest) {
        // Always process REST requests
        return true;
    }

    @Override
    public boolean isViewAvailable() {
        return true;
    }

    /**
     * It always throws; callers are told through isActionAvailable() returning false that actions
     * are not supported.
     */
    @Override
    public void performAction(Request pRequest) {
        throw new NotImplementedException();
    }

    /**
     * Discards anything already buffered and reports the failure as a bare 500. The message comes
     * from the first source that yields one: a ServicesPlatformException's LocalizedString, which
     * also supplies the message ID; then a public getLocalizedMessage(Locale) found by reflection;
     * then the plain getLocalizedMessage(); and finally the exception class name. The
     * X-ErrorMessage header is therefore always set.
     */
    @Override
    public ModelAndView performError(Request pRequest, final Throwable pEx) {
        HttpServletResponse response = (HttpServletResponse)pRequest.getRawResponse();
        // Per the servlet API, reset() throws IllegalStateException once the response is
        // committed, so this relies on the error arriving before output was flushed.
        response.reset();
        pRequest.setStatus(500);

        Locale threadLocale = Locale.getDefault();

        String messageId = null;
        String message = null;

        if (pEx instanceof ServicesPlatformException) {
            LocalizedString localizedString = ((ServicesPlatformException)pEx).getLocalizedString();
            if (localizedString != null) {
                messageId = localizedString.getMessageID();
                message = localizedString.toString(threadLocale);
            }
        }

        if (message == null) {
            // Try with the thread locale
            try {
                // getMethod finds only public methods, inherited ones included. Any reflection
                // failure is swallowed, and the next fallback applies.
                Method getLocalizedMessageMethod = pEx.getClass().getMethod("getLocalizedMessage", Locale.class);
                if (getLocalizedMessageMethod != null) {
                    message = (String)getLocalizedMessageMethod.invoke(pEx, threadLocale);
                }
            }
            catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException ignore) {
                // fallthrough if method not found
            }
            if (message == null) {
                message = pEx.getLocalizedMessage();
            }
            if (message == null) {
                message = pEx.getClass().getName();
            }
        }

        // The message passes through RESTUtils.encode with the ALLOWED_QUERY_VALUE set before it
        // goes into the header. Clients receive the encoded form and must decode it to display it.
        message = RESTUtils.encode(message, RESTUtils.ALLOWED_QUERY_VALUE, false, false, false);
        response.setHeader("X-ErrorMessage", message);
        // The ID header is sent only for a ServicesPlatformException that carries a
        // LocalizedString.
        if (messageId != null) {
            response.setHeader("X-ErrorMessageID", messageId);
        }

        ModelAndView emptyView = new ModelAndView();
        emptyView.setView(new EmptyView());
        return emptyView;
    }

    /**
     * The order of the gates matters. The org is pinned before anything else, so every later step
     * runs with it pinned. The root redirect bypasses setup and licensing. The setup gate runs
     * only until the latch is set. The license gate runs on every non-root request, even after
     * setup has passed.
     */
    @Override
    public ModelAndView performView(Request pRequest) {
        String pathInfo = pRequest.getPathInfo();

        // Pin the target org of this request, if one can be identified.
        try {
            // A failure here is only logged at debug level. During setup the org tables may not
            // exist yet, and the request must still reach the setup pages.
            prepareTargetOrg(pRequest);
        }
        catch (Exception ex) {
            // there can be a chicken and egg in this case and there are exceptions that are acceptable.
            sLog.debug("It might not be an error, maybe the database tables are not ready", ex);
        }

        // Manager root URL is an exception
        if ( pathInfo == null || pathInfo.equals("/") || pathInfo.equals("")) {
            // A null, empty or "/" path is redirected to the manager page and never reaches the
            // REST application.
            redirectToManager(pRequest);
        }
        else {
            if (!mIsSetupOk.get()) {
                // Entry-point skip sets the latch at once. Auto-setup mode answers every non-root
                // request with a waiting page without setting the latch, so the check runs again
                // on the next request.
                if (mSetupLogic.isEntryPointSkip()) {
                    mIsSetupOk.set(true);
                }
                else if (mSetupLogic.isAutoSetup()) {
                    if(sLog.isDebugEnabled())
                    {
                        sLog.debug("Blocking request to REST API (path = " + pathInfo + ") because we are currently running the auto-setup.");
                    }
                    return createAutoSetupPage(pRequest);
                }
                else {
                    // These prefixes always pass the setup gate, so the setup UI and open content
                    // stay reachable while setup is incomplete. Passing them does not set the
                    // latch. The match is by prefix, so any path beginning with /setup qualifies.
                    if ( !pathInfo.startsWith("/setup") &&
                         !pathInfo.startsWith("/open") &&
                         !pathInfo.startsWith("/internalSetup")) {
                        boolean block = true;
                        // Check anonymous setup
                        // Still no security at this stage.
                        SortedMap<String,SetupLogic.SetupIssue> problems = new TreeMap<>();
                        // The anonymous checks run first. The secure check, which needs an org,
                        // runs only when they report OK or warnings. Problems from both land in
                        // the same sorted map, and that map is what gets logged when the request
                        // is blocked.
                        mSetupLogic.evaluateAnonymousSetup(problems);
                        if ( mSetupLogic.isOkOrWarnings(problems) ) {
                            // The installation doesn't need any further setup, no need to block for secure setup
                            // Still give a chance of passing through if we are fixing our stuff
                            IOrg org = OrgUtils.internalGetOrg();
                            // Org setup, login, upgrade and logout paths pass without the secure
                            // check and without setting the latch. An admin can then repair the
                            // org while other requests stay blocked.
                            if ( !pathInfo.startsWith("/secure/org/setup") &&
                                 !pathInfo.startsWith("/login") &&
                                 !pathInfo.startsWith("/secure/org/upgrade") &&
                                 !pathInfo.startsWith("/secure/org/run/service/logout") ) {
                                try {
                                    // If establishing the request's org throws, org keeps the
                                    // internal org fetched above, and the secure check evaluates
                                    // that one instead.
                                    org = OrgUtils.findAndEstablishOrg(true);
                                }
                                catch ( Exception e ) {
                                    sLog.debug("Error getting org", e);
                                }
                                mSetupLogic.evaluateSecureSetup(org, problems);
                                // Only a passing secure check sets the latch. Otherwise block
                                // stays true, and the next request runs both evaluations again.
                                if ( mSetupLogic.isOkOrWarnings(problems) ) {
                                    // We can let the subsequent request through now.
                                    mIsSetupOk.set(true);
                                    block = false;
                                }
                            }
                            else {
                                block = false;
                            }
                        }
                        if (block) {
                            if (sLog.isInfoEnabled()) {
                                // Builds one info entry: the blocked path, then one line per issue
                                // with its status and description, in the TreeMap's key order.
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(LocalizedStringFormat.bindAsApp(Messages.RESTEntryPoint_CLFNI0275I_RequestBlockedForSetup,pathInfo));
                                for (Iterator<SetupLogic.SetupIssue> it = problems.values().iterator(); it.hasNext();) {
                                    SetupLogic.SetupIssue setupIssue = it.next();
                                    buffer.append("\n");
                                    buffer.append(LocalizedStringFormat.bindAsApp(Messages.RESTEntryPoint_CLFNI0276I_SetupStatusEntry,new Object[]{setupIssue.mStatus.toString(),setupIssue.mDescription}));
                                }
                                sLog.info(buffer.toString());
                            }
                            return createSetupPage(pRequest);
                        }
                    }
                }
            }
            // Without a valid license, only the no-license page and its scripts, styles, fonts and images
            // are served; every other request is redirected to the no-license page.
            if (mLicensingManager != null) {
                // Without a license, only these pass: paths ending in nolicense.html, .js, .css or
                // .png, and paths containing /freedom/font. The checks are case-sensitive, so .PNG
                // is redirected. For example, F/anon/org/notify/nolicense.html is served instead
                // of redirected again, while F/secure/org/ide/manager.html is redirected.
                if (!mLicensingManager.getLicenseResult() &&
                    !pathInfo.endsWith("nolicense.html") &&
                    !pathInfo.endsWith(".js") &&
                    !pathInfo.endsWith(".css") &&
                    !(pathInfo.indexOf("/freedom/font") != -1) &&
                    !pathInfo.endsWith(".png")) {
                    redirectToNoLicensePage(pRequest);
                    ModelAndView emptyView = new ModelAndView();
                    emptyView.setView(new EmptyView());
                    return emptyView; // early exit
                }
            }
            // Reached only when every gate has let the request through.
            mRESTApplication.process(pRequest);
        }

        ModelAndView emptyView = new ModelAndView();
        emptyView.setView(new EmptyView());
        return emptyView;
    }

    /**
     * Redirects to F/secure/org/ide/manager.html, where F is the front URL, keeping an nl
     * parameter when present. For example, nl=fr gives F/secure/org/ide/manager.html?nl=fr.
     */
    private void redirectToManager(Request pRequest) {
        HttpServletResponse response = (HttpServletResponse)pRequest.getRawResponse();
        try
        {
        	String redirectURL;
            
        		UriBuilder builder = UriBuilder.fromUri(pRequest.getFrontURL());
        		builder.segment("secure").segment("org").segment("ide").segment("manager.html");
        		
            
            String queryLocale = pRequest.getParameter("nl");
            if (null != queryLocale)
            {
                builder.queryParam("nl", new Object[]{queryLocale});
            }
            
            // The URI has no template variables, so it is built with no values.
            redirectURL = builder.build((Object[]) null).toString();
            
            response.sendRedirect(redirectURL);
        }
		catch (IOException ex) {
			// The method declares no checked exceptions, so the IOException from sendRedirect is
			// wrapped in ServicesPlatformException and rethrown unchecked.
			throw new ServicesPlatformException(ex);
		}
    }

    /**
     * Same construction as redirectToManager, but the target is F/anon/org/notify/nolicense.html.
     * The license gate in performView lets this target through.
     */
    private void redirectToNoLicensePage(Request pRequest) {

        HttpServletResponse response = (HttpServletResponse)pRequest.getRawResponse();
        try
        {
            String redirectURL;
            UriBuilder builder = UriBuilder.fromUri(pRequest.getFrontURL());
            builder.segment("anon").segment("org").segment("notify").segment("nolicense.html");

            String queryLocale = pRequest.getParameter("nl");
            if (null != queryLocale)
            {
                builder.queryParam("nl", new Object[]{queryLocale});
            }

            redirectURL = builder.build((Object[]) null).toString();

            response.sendRedirect(redirectURL);
        }
        catch (IOException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Returns a small HTML page saying the product is not set up, with a link to F/setup. The
     * locale comes from the nl parameter when given, otherwise from the request locale. Text
     * direction is RTL when any script of that locale is Hebrew, N'Ko, Syriac, Thaana or Arabic.
     * For example, nl=ar yields the Arabic script and dir="RTL", while nl=de yields Latin and
     * stays LTR.
     */
    private ModelAndView createSetupPage(Request pRequest)
    {
        String queryLocale = pRequest.getParameter("nl");
        Locale locale = null == queryLocale ? LocaleUtils.getRequestLocale() : new Locale(queryLocale);

        ULocale requestLocale = ULocale.forLocale(locale);
        int[] codes = UScript.getCode(requestLocale);
        String dir = "LTR";
        if (codes != null){
            for (int i = 0; i < codes.length; i++) {
                int c = codes[i];
                if (c == UScript.HEBREW || c == UScript.NKO || c == UScript.SYRIAC
                    || c == UScript.THAANA || c == UScript.ARABIC) {
                    dir = "RTL";
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html lang=\"").append(requestLocale.toLanguageTag()).append("\" dir=\"").append(dir).append("\">");
        sb.append("<head></head>");
        sb.append("<body>");
        String string = Globals.getBranding().brandString(Messages.RESTEntryPoint_NON_CLF_Product_Not_Setup.toString(locale));
        sb.append(string);
        sb.append("<br><br>");
        String location = pRequest.getFrontURL() + "/setup";
        if (null != queryLocale)
        {
            try {
                // The link carries locale.toString() rather than the raw parameter. UTF-8 is a
                // charset every Java runtime must support, so the catch is not expected to run.
                location = location + "?nl=" + URLEncoder.encode(locale.toString(), "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                throw new ServicesPlatformException(ex);
            }
        }
        sb.append(LocalizedStringFormat.bindAsLocale(Messages.RESTEntryPoint_NON_CLF_Click_To_Start_Setup,
                                                     new Object[]{"<a href=\"" + location + "\">", "</a>"},
                                                     locale));
        sb.append("</body></html>");
        ModelAndView retValue = new ModelAndView();
        retValue.setView(new SimpleTextView("text/html", sb.toString()));
        // An Expires date at the epoch is already in the past, so the page is not served from
        // cache once setup has finished.
        pRequest.setExpires(new Date(0));
        return retValue;
    }

    /**
     * Uses the same locale and direction logic as createSetupPage. The page shows only the
     * auto-setup message, with no link, because these requests are expected to be retried after
     * auto-setup finishes.
     */
    private ModelAndView createAutoSetupPage(Request pRequest)
    {
        String queryLocale = pRequest.getParameter("nl");
        Locale locale = null == queryLocale ? LocaleUtils.getRequestLocale() : new Locale(queryLocale);

        ULocale requestLocale = ULocale.forLocale(locale);
        int[] codes = UScript.getCode(requestLocale);
        String dir = "LTR";
        if (codes != null){
            for (int i = 0; i < codes.length; i++) {
                int c = codes[i];
                if (c == UScript.HEBREW || c == UScript.NKO || c == UScript.SYRIAC
                    || c == UScript.THAANA || c == UScript.ARABIC) {
                    dir = "RTL";
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html lang=\"").append(requestLocale.toLanguageTag()).append("\" dir=\"").append(dir).append("\">");
        sb.append("<head></head>");
        sb.append("<body>");
        sb.append(Messages.RESTEntryPoint_CLFNI0287I_InAutoSetupMode.toString(locale));
        sb.append("<br><br>");
        sb.append("</body></html>");
        ModelAndView retValue = new ModelAndView();
        retValue.setView(new SimpleTextView("text/html", sb.toString()));
        pRequest.setExpires(new Date(0));
        return retValue;
    }
    
    public void setTargetOrgHelperProvider(ITargetOrgHelperProvider pTargetOrgHelperProvider) {
        mTargetOrgHelperProvider = pTargetOrgHelperProvider;
    }

    /**
     * Prepare the thread local copy of the target org.
     * @param pRequest the current request
     */
    private void prepareTargetOrg(Request pRequest) {

        boolean debugEnabled = sLog.isDebugEnabled();
        final boolean MULTI_TENANCY_LOG_REQUIRED;

        if (debugEnabled) {
            MULTI_TENANCY_LOG_REQUIRED = false;
        }
        else {
            MULTI_TENANCY_LOG_REQUIRED = false;
        }
        // When a target org is found, it is pinned through OrgUtils.pinTargetOrg. When none is
        // found, nothing is pinned here, and nothing previously pinned is cleared.
        ITargetOrg targetOrg = OrgUtils.findTargetOrg(mTargetOrgHelperProvider, pRequest);
        if (targetOrg != null) {
            if (MULTI_TENANCY_LOG_REQUIRED) {
                sLog.debug(Messages.RESTEntryPoint_NON_CLF_FoundTargetOrg, targetOrg.getOrgId());
            }
            OrgUtils.pinTargetOrg(targetOrg);
        }
        else {
            if (MULTI_TENANCY_LOG_REQUIRED) {
                sLog.debug(Messages.RESTEntryPoint_NON_CLF_NotFoundTargetOrg);
            }
        }
    }
}
