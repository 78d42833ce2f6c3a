/*
 * Turns any Throwable escaping a JAX-RS resource into an HTML (or JSON-in-HTML) error response.
 * toResponse captures the stack trace and picks a locale and text direction from the "nl" query
 * parameter or the request locale. It then decides from the exception type and the injected user's
 * roles whether the real message may be shown, logs the failure under a fresh reference id, and
 * otherwise substitutes the message built by getGeneralErrorMessage. NitroConfig must be injected
 * before toResponse runs, since the logging step, the stack-trace option and the general message
 * all read it.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.exception.AdminUserException;
import com.ibm.form.nitro.service.exception.AppAdminUserException;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.exception.NitroException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.user.impl.ContextAwareUser;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTUtils;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

@Provider
public class StandardExceptionMapper implements ExceptionMapper<Throwable> {
  private static final Log sLog = LogFactory.getLog(StandardExceptionMapper.class);
  /**
   * Read once at class load; when true the escaped stack trace is added to the HTML page, as it
   * also is when NitroConfig asks for it.
   */
  private static final boolean mIsDev = EnvUtils.isRunningInDebugEnvironment();

  /**
   * Injected per request; the role checks below only run when it is a ContextAwareUser with a
   * non-null current user.
   */
  @Context
  IUser mCurrentUser;
  @Context
  UriInfo mUriInfo;

  /**
   * Volatile so that a config set through setNitroConfig by one thread is seen by the threads
   * handling requests.
   */
  private volatile NitroConfig mNitroConfig;

  /**
   * Inject NitroConfig.
   * @param pNitroConfig
   */
  public void setNitroConfig(NitroConfig pNitroConfig) {
    mNitroConfig = pNitroConfig;
  }

  /* (non-Javadoc)
   * @see com.ibm.javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
   */
  @Override
  public Response toResponse(Throwable pThrown) {
    // Captured from the original exception, before pThrown may be replaced by its cause further
    // down.
    StringWriter w = new StringWriter();
    PrintWriter pw = new PrintWriter(w);
    pThrown.printStackTrace(pw);
    pw.close();
    String errorStack = w.toString();
    
    // Determine the user's locale.
    ULocale requestLocale = null;
    Locale threadLocale = null;
    MultivaluedMap<String, String> queryParameters = null;

    // A failure to read the query parameters is only logged; queryParameters then stays null and
    // the nl, format and iframe options are all skipped.
    try {
      queryParameters = mUriInfo.getQueryParameters();
    } catch (Exception e) {
      sLog.error(e.getLocalizedMessage(), e);  
    }
    if (queryParameters != null) {
      String nlParam = queryParameters.getFirst("nl");
      if (nlParam != null) {
        // An nl value such as "he-IL" sets both the HTML lang attribute and the locale every
        // message below is rendered in.
        requestLocale = ULocale.forLanguageTag(nlParam);
        if (requestLocale != null) {
          threadLocale = requestLocale.toLocale();
        }
      }
    }

    // Without a usable nl parameter, fall back to the request locale held by LocaleUtils.
    if (requestLocale == null) {
      threadLocale = LocaleUtils.getRequestLocale();
      requestLocale = ULocale.forLocale(threadLocale);
    }
    
    // The page is right-to-left when any script of the locale is one of the listed scripts; for
    // "ar" the codes include UScript.ARABIC, so dir becomes "RTL".
    int[] codes = UScript.getCode(requestLocale);
    String dir = "LTR";
    if (codes != null) {
      for (int code : codes) {
        if (code == UScript.ARABIC ||
            code == UScript.HEBREW ||
            code == UScript.SYRIAC ||
            code == UScript.THAANA ||
            code == 87) {
          dir = "RTL";
        }
      }
    }
    
    String messageId = null;
    // A new id per call ties the log entry to what the user sees on the page and in the
    // X-ErrorReferenceID header.
    String referenceId = UuidUtilities.getUuid();

    LocalizedString localizedMessage = null;
    String resolvedLocalizedMessage = null;
    boolean displayMessage = false;

    // For a signed-in user each exception type needs a minimum role before its message is shown:
    // admin for AdminUserException and AppAdminUserException, edit or admin for EditUserException,
    // and use, edit or admin for UseUserException; any other type stays hidden. Without such a
    // user only a UseUserException is shown.
    if (mCurrentUser instanceof ContextAwareUser && ((ContextAwareUser) mCurrentUser).getCurrentUser() != null) {
      if (pThrown instanceof AdminUserException) {
        displayMessage = mCurrentUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE);
      }
      else if (pThrown instanceof EditUserException) {
        displayMessage = mCurrentUser.isUserInRole(IUser.ValidRoles.EDIT_APPS_ROLE) || mCurrentUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE);
      }
      else if (pThrown instanceof UseUserException) {
        displayMessage = mCurrentUser.isUserInRole(IUser.ValidRoles.USE_APPS_ROLE) ||
            mCurrentUser.isUserInRole(IUser.ValidRoles.EDIT_APPS_ROLE) ||
            mCurrentUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE);
      }
      else if (pThrown instanceof AppAdminUserException) {
        displayMessage = mCurrentUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE);
      }
    }
    else if(pThrown instanceof UseUserException) {
      displayMessage = true;
    }
    // A hidden exception whose direct cause is a UseUserException is shown after all, and from
    // here on that cause is the exception reported, so its message, message id and status code are
    // the ones used.
    if (!displayMessage && pThrown.getCause() != null && pThrown.getCause() instanceof UseUserException) {
      displayMessage = true;
      pThrown = pThrown.getCause();
    }

    if (pThrown instanceof ServicesPlatformException) {
      resolvedLocalizedMessage = ((ServicesPlatformException) pThrown).getLocalizedMessage();

      if(null != resolvedLocalizedMessage) {
        if(pThrown instanceof NitroException) {
          // The general-error flag wins over the contact-creator flag, so at most one suffix is
          // appended, and only when the exception already had a message.
          if (((NitroException)pThrown).getAppendGeneralErrorMsgFlag()) {
            resolvedLocalizedMessage += (" " + getGeneralErrorMessage(referenceId).toString(threadLocale));
          }
          else if (((NitroException)pThrown).getAppendContactAppCreatorMsgFlag()) {
            resolvedLocalizedMessage += (" " + Messages.StandardExceptionMapper_NON_CLF_Contact_App_Creator_Message.toString(threadLocale));
          }
        }
      }
      // Its message id is what ends up in the page text and the X-ErrorMessageID header.
      localizedMessage = ((ServicesPlatformException) pThrown).getLocalizedString();
      
      if ( localizedMessage != null ) {
       messageId = localizedMessage.getMessageID();
      }
    }


    // Other exceptions are rendered through a public getLocalizedMessage(Locale) found by
    // reflection when the class declares one; otherwise the plain getMessage text is wrapped.
    if (localizedMessage == null) {
      try {
        Method getLocalizedMessageMethod = pThrown.getClass().getMethod("getLocalizedMessage", new Class<?>[] { Locale.class });
        if (getLocalizedMessageMethod != null) {
           localizedMessage = new LocalizedMessageFromException(getLocalizedMessageMethod, pThrown);
        }
      } catch (NoSuchMethodException e) {
      }

      if (localizedMessage == null) {
        localizedMessage = new LocalizedString(pThrown.getMessage());
      }
    }
    
    if ( sLog.isErrorEnabled() ) {
      String message = null;
      // On Domino the log line carries the message id if any, the resolved message and the
      // reference id; elsewhere only the reference id is logged as the message, with the exception
      // attached.
      if ( mNitroConfig.isDomino() ) {
        if (resolvedLocalizedMessage == null) {
          resolvedLocalizedMessage = localizedMessage.toString(threadLocale);
        }
        if ( messageId != null ) {
          message = new LocalizedStringDelegator( Messages.StandardExceptionMapper_NON_CLF_Error_Message_With_MessageId_ReferenceId,
                      messageId,
                      resolvedLocalizedMessage,
                      referenceId).toStringAsApp();
        } else {
          message = new LocalizedStringDelegator( Messages.StandardExceptionMapper_NON_CLF_Error_Message_With_ReferenceId,
                      resolvedLocalizedMessage,
                      referenceId).toStringAsApp();
        }
      } else {
        message = referenceId;
      }
      sLog.error(message, pThrown);
    }
    // A hidden message is replaced with the general one, and the message id is dropped so neither
    // the id prefix nor the X-ErrorMessageID header appears.
    if (!displayMessage) {
      messageId = null;
      resolvedLocalizedMessage = null;
      localizedMessage = getGeneralErrorMessage(referenceId);
    }
    
    if (resolvedLocalizedMessage == null) {
      resolvedLocalizedMessage = localizedMessage.toString(threadLocale);
    }
    // Escaping comes before the line breaks are inserted, so the added <br/> tags stay markup
    // while the trace text itself is shown literally.
    errorStack = WebEncoding.escapeHtmlBasic(errorStack).replaceAll("\n", "\n<br/>");

    String errorMessage = null;

    // format=json-for-dojo-io asks for the message wrapped as JSON inside HTML; any other value
    // gets the full HTML page.
    if ( null != queryParameters && "json-for-dojo-io".equals(queryParameters.getFirst("format")) ){
      errorMessage = ResponseBuilderUtils.getErrorMsgJsonInHTMLString(resolvedLocalizedMessage);
    } else {
      errorMessage = new String("<html lang=\"" + requestLocale.toLanguageTag() + "\" dir=\"" + dir + "\">") +
          "<head>" +
             "<style type='text/css'>" + 
                 ".clean-gray{" + 
                 " border:solid 1px #DEDEDE;" + 
                 " background:#EFEFEF;" + 
                 " color:#222222;" + 
                 " padding:4px;" + 
                 " text-align:center;" + 
                 "}" + 
              "</style>" + 
          "</head>" +      
          "<body>" + "<div class=\"clean-gray\" style=\"text-align:center;\">" +
            WebEncoding.escapeHtmlBasic(Messages.StandardExceptionMapper_NON_CLF_Exception_Title.toString(threadLocale)) +
            "<br/><br/>" +
            (messageId != null ? 
                WebEncoding.escapeHtmlBasic(new LocalizedStringDelegator(Messages.StandardExceptionMapper_NON_CLF_Error_Message_With_MessageId, messageId, resolvedLocalizedMessage).toStringAsRequest()) : 
                  WebEncoding.escapeHtmlBasic(resolvedLocalizedMessage)) +
          "</div>" +
          ( (mIsDev || mNitroConfig.isReturnErrorStacktrace() ) ?
         "<br/>Development Environment Only Stack Trace:<br/><div class=\"clean-gray\" style=\"text-align:left;\">"+        
           errorStack+
         "</div>" : "") +
          "</body>" +
          "</html>";
   }

    // The dispatcher request stored for this thread; it is only used to override the error status
    // in the iframe case.
    Request fspReq = (com.ibm.form.platform.service.dispatcher.Request) ThreadLocalStorage.getThreadLocal("request");
    final String APP_MSG_LABEL="X-ErrorMessage";

    // Content of APP_MSG_LABEL header might contain invalid characters (i.e., CR/LF) that
    // are not permited in headers.  Protect ourselves from those characters by encoding the value.
    resolvedLocalizedMessage = RESTUtils.encode(resolvedLocalizedMessage, RESTUtils.ALLOWED_QUERY_VALUE, false, false, false);

    Response.ResponseBuilder builder;
    // iframe=true answers with status 200 and tells the dispatcher request to keep that status,
    // leaving the error in the body and headers only; otherwise a NitroException supplies its
    // status code unless it is -1, and every other case becomes a 500.
    if(null != queryParameters && "true".equals(queryParameters.getFirst("iframe"))){
      fspReq.setOverrideErrorStatus(true);
      builder = Response.ok().type(MediaType.TEXT_HTML_TYPE).entity(errorMessage).header(APP_MSG_LABEL, resolvedLocalizedMessage);
    }
    else{
     if (pThrown instanceof NitroException && ((NitroException) pThrown).getStatusCode() != -1) {
       builder = Response.status( ((NitroException) pThrown).getStatusCode());

     } else {
       builder = Response.serverError();
     }
      builder.type(MediaType.TEXT_HTML_TYPE).entity(errorMessage).header(APP_MSG_LABEL, resolvedLocalizedMessage);

    }
    // add charset=UTF-8 into Content-Type header.
    builder.header("Content-Type", "text/html; charset=UTF-8");

    if (referenceId != null) {
      builder.header("X-ErrorReferenceID", referenceId);
    }
    if (messageId != null) {
      builder.header("X-ErrorMessageID", messageId);
    }

    return builder.build();
  }

  /**
   * Builds the message that hides the details, choosing the cloud or non-cloud text family and
   * filling in up to two admin contact values plus the reference id. With both admin values set
   * the two-value text is used, with only adminInfo1 the one-value text, and with a blank
   * adminInfo1 the reference-only text even if adminInfo2 is set.
   */
  private LocalizedString getGeneralErrorMessage(String pReferenceId) {
    String adminInfo1 = mNitroConfig.getAdminInfo1();
    String adminInfo2 = mNitroConfig.getAdminInfo2();
    LocalizedString msg = ( mNitroConfig.isCloud() ?
        Messages.StandardExceptionMapper_NON_CLF_Cloud_Error_Message : Messages.StandardExceptionMapper_NON_CLF_Error_Message );
    LocalizedString msg1 = ( mNitroConfig.isCloud() ?
        Messages.StandardExceptionMapper_NON_CLF_Cloud_Error_Message1 : Messages.StandardExceptionMapper_NON_CLF_Error_Message1 );
    LocalizedString msg2 = ( mNitroConfig.isCloud() ?
        Messages.StandardExceptionMapper_NON_CLF_Cloud_Error_Message2 : Messages.StandardExceptionMapper_NON_CLF_Error_Message2 );

    LocalizedString localizedMessage = null;
    if(StringUtils.isNotBlank(adminInfo1)) {
      if (StringUtils.isNotBlank(adminInfo2)) {
        localizedMessage = new LocalizedStringDelegator(msg2, adminInfo1, adminInfo2, pReferenceId);
      } else {
        localizedMessage = new LocalizedStringDelegator(msg1, adminInfo1, pReferenceId);
      }
    }
    else {
      localizedMessage = new LocalizedStringDelegator(msg, pReferenceId);
    }
    return localizedMessage;
  }
}
