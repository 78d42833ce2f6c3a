/*
 * Turns the SMTP framework properties and the config.* settings into Configuration Admin
 * configurations, one per pid, and registers a mail session as a service. It must run after
 * Configuration Admin is started and before the components that read these configurations start,
 * which is the order NitroServer.start keeps. Each call updates the configurations again and
 * registers one more Session service.
 */
package com.ibm.form.nitro.platform;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The resources that a servlet container hands to the program, made from the settings (framework
 * properties) nitro.smtp.host, nitro.smtp.port and nitro.smtp.from: the configuration of the mail
 * services, given to the Configuration Admin service, and the mail session, the process's default
 * one, published as a javax.mail.Session service.
 * A setting named config.&lt;pid&gt;/&lt;key&gt; becomes the property key of the configuration pid,
 * the component properties of the component of that name.
 */
public final class ContainerResources
{
    /** The configuration of SendMailService. */
    public static final String sMAIL_PID = "ibm.nitro.SendMailService";

    /** The configuration of the mail server and sender that the app link mails use. */
    public static final String sWEB_MAIL_PID = "com.ibm.freedom.servlet.email.WebSendEmailServiceConfig";

    private ContainerResources()
    {
    }

    public static void publish(BundleContext pContext, Properties pSettings) throws IOException
    {
        // Read from the framework properties, not from pSettings; NitroServer copies every setting
        // into those properties, so both hold the same values.
        String host = pContext.getProperty("nitro.smtp.host");
        String port = pContext.getProperty("nitro.smtp.port");
        String from = pContext.getProperty("nitro.smtp.from");
        // Three targets take different key names for the same value: the mail service
        // configuration, the web mail configuration and the JavaMail session properties. A missing
        // setting leaves its key out of all three.
        Hashtable<String, Object> mailConfig = new Hashtable<String, Object>();
        Hashtable<String, Object> webMailConfig = new Hashtable<String, Object>();
        Properties session = new Properties();
        if (host != null)
        {
            mailConfig.put("mailConfig.mail_smtp_host", host);
            // The web mail configuration gets the host and sender but never the port.
            webMailConfig.put("smtpHost", host);
            session.put("mail.smtp.host", host);
        }
        if (port != null)
        {
            mailConfig.put("mailConfig.mail_smtp_port", port);
            session.put("mail.smtp.port", port);
        }
        if (from != null)
        {
            mailConfig.put("mailConfig.mail_smtp_from", from);
            webMailConfig.put("fromAddress", from);
        }
        // Configuration Admin must already be registered; without a service reference, getService
        // fails.
        ConfigurationAdmin admin = pContext.getService(pContext.getServiceReference(ConfigurationAdmin.class));
        // The config.<pid>/<key> settings join the mail configurations, a key of theirs winning.
        Map<String, Hashtable<String, Object>> configurations = new HashMap<String, Hashtable<String, Object>>();
        configurations.put(sMAIL_PID, mailConfig);
        configurations.put(sWEB_MAIL_PID, webMailConfig);
        for (String name : pSettings.stringPropertyNames())
        {
            // The last slash splits the name, so config.a.b/port=8080 gives pid a.b, key port and
            // value "8080". A name without a slash is skipped.
            int slash = name.lastIndexOf('/');
            if (name.startsWith("config.") && slash > 0)
            {
                configurations.computeIfAbsent(name.substring("config.".length(), slash), pid -> new Hashtable<String, Object>())
                        .put(name.substring(slash + 1), pSettings.getProperty(name));
            }
        }
        for (Map.Entry<String, Hashtable<String, Object>> entry : configurations.entrySet())
        {
            // A null location leaves the configuration unbound to any bundle; update replaces all
            // of the pid's properties, and Configuration Admin then delivers them to the
            // component.
            admin.getConfiguration(entry.getKey(), null).update(entry.getValue());
        }
        // getDefaultInstance returns the process-wide session, so if a default session already
        // exists the properties built here are not applied.
        pContext.registerService(Session.class, Session.getDefaultInstance(session), null);
    }
}
