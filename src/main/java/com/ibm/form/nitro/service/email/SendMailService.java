package com.ibm.form.nitro.service.email;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.service.common.EmailUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.exception.NitroException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.mail.ISendMailService;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.startup.IntegratorStartup;
import com.ibm.freedom.servlet.services.SendMailStep;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.ValueNode;
import com.ibm.json.saj.parser.JSONParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MailcapCommandMap;
import javax.annotation.security.RolesAllowed;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * This class provides send mail capabilities.
 */
public class SendMailService implements ManagedService, ISendMailService {
    private static final String APPLICATION_EMBED_JSON = "application/embed+json";

    protected static final String TEXT_HTML = "text/html";
    protected static final String TEXT_PLAIN = "text/plain";

    private static final boolean DEFAULT_ENABLE_EMBED_JSON = false;

    private ReadWriteLock mSessionLock = new ReentrantReadWriteLock();
    private Session mExternalSession;
    private Session mDefaultSession;
    private Map<String, String> mMailConfig = new HashMap<String, String>();
    protected NitroConfig mNitroConfig;

    /** Enable email embedded json */
    private static String CONFIG_EMBED_JSON = "embedjson";

    static {
        ArrayList<String> a = new ArrayList<String>();
        for (String p : PropertyUtils.DEFAULT_SKIP_PROPERTIES) {
            a.add(p);
        }
        a.add("MailSession.target");  // must use target for these properties because it comes from OSGI config
        sSKIP_PROPERTIES = a.toArray(new String[a.size()]);
    }

    private static Log sLog = LogFactory.getLog(SendMailService.class);
    /**
     * This declaration has no initializer, so the value set by the static block above stays.
     * Adding "= null" here would reset it, because static initializers run in textual order.
     */
    private static String[] sSKIP_PROPERTIES;
    private final boolean mIsDev = EnvUtils.isRunningInDebugEnvironment();
    private IAttachmentService mAttachmentService;

    /**
     * The external session is cleared before the JNDI lookup, so a failed lookup leaves it null
     * and getSession falls back to the default session. The failure is logged only outside the
     * debug environment.
     */
    @SuppressWarnings("unchecked")
    public void setMailSession() {
        Session session = null;
        mExternalSession = null;

        try {
            InitialContext ic = new InitialContext();
            session = (Session) ic.lookup("java:comp/env/mail/BuilderMailSession");
        } catch (NamingException ex) {
            if (!mIsDev) {
                sLog.error(ex.getLocalizedMessage(), ex);
            }
            return;
        }
        mSessionLock.writeLock().lock();
        try {
            mExternalSession = session;
        } finally {
            mSessionLock.writeLock().unlock();
        }
    }

    public Map<String, String> getMailConfig() {
        return mMailConfig;
    }

    public void setMailConfig(Map<String, String> pMailConfig) {
        mMailConfig = pMailConfig;
    }

    public void setNitroConfig(NitroConfig pNitroConfig) {
        mNitroConfig = pNitroConfig;
    }

    @SuppressWarnings("unchecked")
    public void updated(Dictionary properties) throws ConfigurationException {
        mMailConfig.clear();
        mSessionLock.writeLock().lock();
        try {
            if (mDefaultSession != null)
                mDefaultSession = null;
            PropertyUtils.updateProperties(this, properties, sSKIP_PROPERTIES, null);
            updateMailConfig();

            // register this instance with the send mail step
            SendMailStep.sINSTANCE = this;
        } finally {
            mSessionLock.writeLock().unlock();
        }
    }

    /**
     * Configuration keys use underscores for dots, e.g. "mail_smtp_host" becomes "mail.smtp.host".
     * Every underscore is replaced, so a key cannot keep a literal underscore.
     */
    private void updateMailConfig() {
        HashMap<String, String> tempMap = new HashMap<String, String>();
        for (String key : mMailConfig.keySet()) {
            String realKey = key.replace('_', '.');
            tempMap.put(realKey, mMailConfig.get(key));
        }
        mMailConfig.clear();
        mMailConfig.putAll(tempMap);
    }

    /**
     * Undoes the registration made in updated().
     */
    public void deactivate() {
        SendMailStep.sINSTANCE = null;
    }

    /**
     * Returns with the read lock held; every call must be paired with releaseSession. The external
     * session wins over the default one. The default session is built once from mMailConfig and
     * reused until updated() clears it.
     */
    protected Session getSession() {

        // try to determine patterns for getting the email session
        setMailSession();

        // test if default or external session exists
        mSessionLock.readLock().lock();
        if (mExternalSession != null) {
            return mExternalSession;
        }
        if (mDefaultSession != null) {
            return mDefaultSession;
        }
        // The read lock is released before taking the write lock because ReentrantReadWriteLock
        // cannot upgrade a read lock. Another thread may create a session in that gap, so both
        // fields are checked again under the write lock.
        mSessionLock.readLock().unlock();

        // create a default session from our internal properties
        mSessionLock.writeLock().lock();

        // redo the if statement to assess which path is appropriate
        if (mExternalSession != null) {
            mSessionLock.readLock().lock();    // return back to a read lock
            mSessionLock.writeLock().unlock(); // unlock the write operation
            return mExternalSession;
        }
        if (mDefaultSession != null) {
            mSessionLock.readLock().lock();    // return back to a read lock
            mSessionLock.writeLock().unlock(); // unlock the write operation
            return mDefaultSession;
        }

        Properties props = new Properties();
        for (Map.Entry<String, String> pair : mMailConfig.entrySet()) {
            props.put(pair.getKey(), pair.getValue());
        }
        Authenticator auth = getAuthenticator();
        Session session = auth == null ? Session.getInstance(props) : Session.getInstance(props, auth);
        mDefaultSession = session;

        // return back to a read lock and unlock write lock
        mSessionLock.readLock().lock();
        // The read lock is taken before the write lock is released, a downgrade with no gap. This
        // way updated() cannot clear mDefaultSession before it is returned.
        mSessionLock.writeLock().unlock();
        return mDefaultSession;
    }

    /**
     * Must be called exactly once per getSession, on the same thread, because read-lock holds are
     * counted per thread.
     */
    protected void releaseSession(Session pSession) {
        // releases the read lock taken in getSession
        mSessionLock.readLock().unlock();
    }

    /**
     * An authenticator is built only when mail.smtp.auth is "true" (any case) and both user and
     * password are non-empty. Otherwise the session is created without one.
     */
    protected Authenticator getAuthenticator() {
        Authenticator auth = null;
        if ("true".equalsIgnoreCase(mMailConfig.get("mail.smtp.auth"))) {
            final String smtpUsername = mMailConfig.get("mail.smtp.user");
            final String smtpPassword = mMailConfig.get("mail.smtp.auth.password");
            if (smtpUsername != null && smtpUsername.length() > 0 &&
                    smtpPassword != null && smtpPassword.length() > 0) {

                auth = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(smtpUsername, smtpPassword);
                    }
                };

            }
        }
        return auth;
    }

    public void sendMail(String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject,
                         Map<String, Object> pContent) {
        sendMail(null, pEmailTarget, pCCTarget, pBCCTarget, pSubject, null, pContent, "");
    }

    public void sendMail(String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject,
                         Map<String, Object> pContent, String pReplyTo) {
        sendMail(null, pEmailTarget, pCCTarget, pBCCTarget, pSubject, null, pContent, pReplyTo);
    }

    /**
     * Sends the email message.
     *
     * @param pHttpHelper the http helper used to look up attachments, may be null
     * @param pEmailTarget a comma separated list of addresses
     * @param pCCTarget a comma separated list of addresses for the CC field
     * @param pBCCTarget a comma separated list of addresses for the BCC field
     * @param pSubject the subject to display in the email
     * @param pAttachments mime attachments list that at least contains the UUID for the attachment
     * @param pContent the content of the email, mapping of content type to content value
     * @param pReplyTo a comma separated list of addresses for the "Reply-To" field
     */
    @Override
    public void sendMail(IHttpHelper pHttpHelper, String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject,
                         List pAttachments, Map<String, Object> pContent, String pReplyTo) {

        // With no TO, CC or BCC at all, nothing is sent and no error is raised.
        if ((pEmailTarget == null || "".equals(pEmailTarget)) &&
                (pCCTarget == null || "".equals(pCCTarget)) &&
                (pBCCTarget == null || "".equals(pBCCTarget))) {
            return;
        }

        // embedding is enabled when the config value is set to true
        Boolean enableEmbedJSON = DEFAULT_ENABLE_EMBED_JSON;
        if (getMailConfig() != null) {
            String enableEmbedJSONConfig = getMailConfig().get(CONFIG_EMBED_JSON);
            if (StringUtils.isNotBlank(enableEmbedJSONConfig)) {
                enableEmbedJSON = "true".equalsIgnoreCase(enableEmbedJSONConfig);
            }
        }

        // The context class loader is switched to the IntegratorStartup loader for getSession,
        // then to the JavaMail loader while the message is built. The finally block always
        // restores the caller's loader.
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(IntegratorStartup.class.getClassLoader());
        Session session = getSession();
        try {
            Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
            if (enableEmbedJSON) {
                // This changes the process-wide default command map. The text_plain handler lets a
                // String body be set with the embed+json type.
                MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
                mc.addMailcap(APPLICATION_EMBED_JSON + ";; " +
                        "x-java-content-handler=com.sun.mail.handlers.text_plain");

                CommandMap.setDefaultCommandMap(mc);
            }
            try {
                Message msg = new MimeMessage(session);

                if (pEmailTarget != null && !pEmailTarget.equals("")) {
                    // Cleanup can reduce the list to an empty string; then no header of that kind
                    // is set. The same applies to CC, BCC and Reply-To below.
                    String pEmailTargetProcessed = EmailUtils.cleanupEmailAddressesString(pEmailTarget);
                    if (!pEmailTargetProcessed.equals("")) {
                        InternetAddress[] addressTo = InternetAddress.parse(pEmailTargetProcessed);
                        msg.setRecipients(Message.RecipientType.TO, addressTo);
                    }
                }
                if (pCCTarget != null && !pCCTarget.equals("")) {
                    String pCCTargetProcessed = EmailUtils.cleanupEmailAddressesString(pCCTarget);
                    if (!pCCTargetProcessed.equals("")) {
                        InternetAddress[] CCTo = InternetAddress.parse(pCCTargetProcessed);
                        msg.setRecipients(Message.RecipientType.CC, CCTo);
                    }
                }
                if (pBCCTarget != null && !pBCCTarget.equals("")) {
                    String pBCCTargetProcessed = EmailUtils.cleanupEmailAddressesString(pBCCTarget);
                    if (!pBCCTargetProcessed.equals("")) {
                        InternetAddress[] BCCTo = InternetAddress.parse(pBCCTargetProcessed);
                        msg.setRecipients(Message.RecipientType.BCC, BCCTo);
                    }
                }

                if (pReplyTo != null && !pReplyTo.equals("")) {
                    String replyToProcessed = EmailUtils.cleanupEmailAddressesString(pReplyTo);
                    if (!replyToProcessed.equals("")) {
                        InternetAddress[] replyToAddresses = InternetAddress.parse(replyToProcessed);
                        msg.setReplyTo(replyToAddresses);
                    }

                }

                // check for Nitro specialized field "mail.smtp.from"
                String from = getMailConfig().get("mail.smtp.from");

                // revert back to using standard "mail.from" if mail.smtp.from wasn't provided
                if (from == null || "".equals(from)) {
                    // Falls back to the session's own mail.from, which for the JNDI session comes
                    // from that session's properties.
                    from = session.getProperties().getProperty("mail.from");
                }

                // add from field to header
                if (from != null && !"".equals(from)) {
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("email from header == " + from);
                    }
                    InternetAddress[] fromAddress = InternetAddress.parse(from);
                    msg.addFrom(fromAddress);
                } else {
                    sLog.warn("The from header is not being set. Email may not be configured properly.");
                }

                Date dtnow = new Date();
                msg.setSentDate(dtnow);

                // remove line breaks from the string
                if (null == pSubject) {
                    pSubject = "";
                }
                if (pSubject.indexOf("\n") > -1) {
                    // Each line feed becomes a space, e.g. "a\nb" gives "a b". Carriage returns
                    // are left in place.
                    pSubject = pSubject.replaceAll("\\\n", " ");
                }
                // make sure the subject is a reasonable length
                if (pSubject.length() > 900) {
                    // At most 900 characters plus "...", i.e. 903, before trimming.
                    pSubject = pSubject.substring(0, 900) + "...";
                }
                pSubject = pSubject.trim();
                // the subject is encoded as utf-8
                ((MimeMessage) msg).setSubject(pSubject, "utf-8");

                // pContent must not be null. An empty map yields an empty plain-text body.
                if (pContent.size() > 0) {
                    // First associate each content type with the properly formatted version
                    Map<String, String> properContentTypeMap = new HashMap<String, String>();
                    for (Map.Entry<String, Object> entry : pContent.entrySet()) {
                        String properContentType = generateContentType(entry.getKey());
                        // Keys that normalize to the same type collide, e.g. "html" and
                        // "text/html". Whichever comes later in pContent's iteration order wins.
                        properContentTypeMap.put(properContentType, entry.getKey());
                    }

                    // Make certain that the body parts appear in a particular order
                    // by building a collection.
                    // text/plain & text/html should come first, then embedded json based on boolean value, then the rest
                    List<String> sortedContentTypes = new ArrayList<String>();
                    // In multipart/alternative the last part is the most preferred rendering, so
                    // plain text goes before HTML.
                    if (properContentTypeMap.containsKey(TEXT_PLAIN)) {
                        sortedContentTypes.add(TEXT_PLAIN);
                    }
                    if (properContentTypeMap.containsKey(TEXT_HTML)) {
                        sortedContentTypes.add(TEXT_HTML);
                    }
                    if (enableEmbedJSON && properContentTypeMap.containsKey(APPLICATION_EMBED_JSON)) {
                        sortedContentTypes.add(APPLICATION_EMBED_JSON);
                    }
                    // The remaining types follow in HashMap order, which is unspecified. Embedded
                    // JSON is excluded here too, so it is dropped entirely when embedding is
                    // disabled.
                    for (String contentType : properContentTypeMap.keySet()) {
                        // text/plain, text/html and embedded json are handled above
                        if (!contentType.equals(TEXT_PLAIN) && !contentType.equals(TEXT_HTML) && !contentType.equals(APPLICATION_EMBED_JSON)) {
                            sortedContentTypes.add(contentType);
                        }
                    }

                    MimeMultipart multipart = new MimeMultipart("alternative");
                    // Multiple body parts can exist when an email content
                    // structure is formatted as follows:
                    // <pre>
                    // * mixed
                    // ** related
                    // *** alternative
                    // **** A
                    // **** B
                    // *** embedded image
                    // e.g. image.gif
                    // ** attachment
                    // </pre>
                    // where A & B are same content in 2 different formats

                    for (String contentType : sortedContentTypes) {
                        BodyPart bp = new MimeBodyPart();

                        // Assume that content has been encoded as utf-8, and
                        // tell the JavaMail framework
                        // so that it can decide how to treat this content if
                        // needed.
                        String contentTypeFull = contentType + "; charset=\"utf-8\"";
                        // Each content value is sent via toString(); a null value throws.
                        String content = pContent.get(properContentTypeMap.get(contentType)).toString();

                        bp.setContent(content, contentTypeFull);
                        multipart.addBodyPart(bp);
                    }

                    // Attachments are added only when pHttpHelper is given, and they go into the
                    // same multipart as the body alternatives.
                    if (pHttpHelper != null) {
                        processAttachments(pHttpHelper, multipart, pAttachments);
                    }

                    msg.setContent(multipart);
                } else {
                    msg.setContent("", TEXT_PLAIN + "; charset=\"utf-8\"");
                }
                Transport.send(msg);
            } catch (SendFailedException ex) {
                NitroException e = processException(ex);
                if (e != null) {
                    throw e;
                }
            } catch (AddressException ex) {
                NitroException e = processException(ex);
                if (e != null) {
                    throw e;
                }
            } catch (MessagingException ex) {
                NitroException e = processException(ex);
                if (e != null) {
                    throw e;
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
            // Pairs with the read lock taken in getSession.
            releaseSession(session);
        }
    }

    /**
     * pHttpHelper must carry an IAccessContext attribute; attachments are looked up within its
     * app. Non-Map entries are skipped. The uid comes from "uid" or else from the "uid" string in
     * "attachmentJSON". Unknown uids are skipped, and malformed JSON aborts with
     * ServicesPlatformException.
     */
    protected List<IAttachment> getAttachments(IHttpHelper pHttpHelper, List pAttachments) {
        List<IAttachment> attachments = new ArrayList<IAttachment>();
        if (pAttachments == null) {
            return attachments;
        }
        Object accessCtx = pHttpHelper.getAttribute(IAccessContext.class.getName());
        String appUid = ((IAccessContext) accessCtx).getAppId();
        String attachmentUid = null;

        for (Object attachmentData : pAttachments) {
            if (attachmentData == null) {
                continue;
            }
            attachmentUid = null;
            // handle the case where attachments could be passed in from
            // various different sources. Since there is intentionally no easy
            // way that the API consumer could increase their priveleges to gain
            // read access to an attachment you can't read out side of this
            // limited scope you just use the attachment service's direct access
            // routine
            if (attachmentData instanceof Map) {
                attachmentUid = (String) ((Map) attachmentData).get("uid");
                // otherwise read the uid from an attachmentJSON string
                if (StringUtils.isBlank(attachmentUid) && ((Map) attachmentData).get("attachmentJSON") != null) {
                    try {
                        ValueNode valueNode = new JSONParser(new StringReader((String) ((Map) attachmentData).get("attachmentJSON"))).parse();
                        if (valueNode instanceof ObjectNode) {
                            PropertyNode uidProp = ((ObjectNode) valueNode).getProperty("uid");
                            if (uidProp != null) {
                                ValueNode uidVal = uidProp.getValue();
                                if (uidVal != null && uidVal instanceof StringNode) {
                                    attachmentUid = ((StringNode) uidVal).getValue();
                                }

                            }
                        }
                    } catch (SajException ex) {
                        throw new ServicesPlatformException(ex);
                    }
                }

            }
            if (StringUtils.isNotBlank(attachmentUid)) {
                IAttachment attachment = mAttachmentService.getAttachmentByUuidNoSecurity(pHttpHelper, appUid, attachmentUid);
                if (attachment != null) {
                    attachments.add(attachment);
                }

            }
        }
        return attachments;
    }

    /**
     * Each attachment is loaded fully into memory and added with its file name and content type.
     */
    private void processAttachments(IHttpHelper pHttpHelper, Multipart pMultiPart, List pAttachments) throws MessagingException {
        List<IAttachment> attachments = getAttachments(pHttpHelper, pAttachments);
        for (IAttachment attachment : attachments) {
            DataSource source = new ByteArrayDataSource(attachment.getContent(), attachment.getContentType());
            BodyPart bp = new MimeBodyPart();
            bp.setDataHandler(new DataHandler(source));
            bp.setFileName(attachment.getFileName());
            pMultiPart.addBodyPart(bp);
        }
    }

    public void setAttachmentService(IAttachmentService pService) {
        mAttachmentService = pService;
    }

    /**
     * Determine whether an exception can be suppressed, based on configuration settings.
     *
     * @param ex the exception raised while sending the email
     * @return the exception to throw, or null if it is suppressed
     */
    protected NitroException processException(Exception ex) {
        if (mNitroConfig.getContinueOnFailedEmailStep()) {
            // Log the message out for debugging purposes, but otherwise
            // do nothing.
            sLog.error(ex.getLocalizedMessage(), ex);
            return null;
        } else {
            NitroException e = new UseUserException(Messages.SendMailStep_CLFNI0175E_FailedToSendMail, ex);
            // Cloud configurations append the contact-app-creator message; others append the
            // general error message.
            if (mNitroConfig.isCloud()) {
                e.setAppendContactAppCreatorMsgFlag(true);
            } else {
                e.setAppendGeneralErrorMsgFlag(true);
            }
            return e;
        }
    }


    /**
     * This method determines content type rationally based on the content type
     * name passed to it. This method ensures that content types abide by the
     * general model of <type>/<subtype> used in MIME content type descriptions
     *
     * @param type the content type name
     * @return fully qualified content type
     */
    private String generateContentType(String type) {
        // If the content type is already in the form <type>/<subtype> then we
        // don't need to do anything.
        if (type.indexOf("/") > 0) {
            return type;
        }
        // If the content type starts with a slash then we just need to prefix
        // with text to complete the <type>/<subtype> format.
        if (type.startsWith("/")) {
            return "text" + type;
        }
        // Finally, if the content type needs work then we'll assume that it's
        // a subtype and that the type is text.
        else {
            // For example, "html" becomes "text/html", "/plain" becomes "text/plain", and
            // "text/html" is left unchanged.
            return "text/" + type;
        }

    }

    /**
     * The payload needs a "subject" string and a "content" object of string values. Those values
     * are replaced in place by their strings. Mail goes only to the current user's own address;
     * without one, a 500 is returned and nothing is sent.
     */
    @POST
    @Consumes("application/json")
    @RolesAllowed({"EditApplicationsUsers", "AdministrativeUsers"})
    public Response emailCurrentUser(@Context IUser pUser, JSONValue pPayload) {
        try {
            // This section will deserialize the contents of the JSON payload of the POST
            // and convert them into a Map that the sendMail method can consume
            Map<String, Object> jsonContents = pPayload.getObjectValue();
            String pSubject = ((JSONValue) jsonContents.get("subject")).getStringValue();
            Map<String, Object> emailContents = ((JSONValue) jsonContents.get("content")).getObjectValue();
            Iterator<Map.Entry<String, Object>> it = emailContents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> emailContent = it.next();
                String jsonVal = ((JSONValue) emailContent.getValue()).getStringValue();
                emailContent.setValue(jsonVal);
            }

            // Check to make sure that the current user actually has an email address
            if (StringUtils.isBlank(pUser.getEmail())) {
                sLog.debug("Current user \"" + pUser.getLoginId() + "\" doesn't have an email address. Cannot send email.");
                Response.ResponseBuilder response = Response.serverError();
                return response.build();
            }
            // Now send email without any cc or bcc addresses
            sendMail(pUser.getEmail(), "", "", pSubject, emailContents);
            Response.ResponseBuilder response = Response.ok();
            return response.build();
        } catch (SajException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

}
