/*
 * Checks that settings given at start, and configurations changed later through
 * ConfigurationAdmin, reach the endpoints that depend on them. It looks at the daily info page,
 * the post-logout redirect, the Cache-Control header and mail sent to a local SMTP server. Changes
 * arrive asynchronously, so each check goes through await. The test puts every value back
 * afterwards, because the other test in this class still expects max-age=77, and tests may run in
 * either order.
 */
package com.ibm.form.nitro.platform;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;

import com.ibm.form.nitro.platform.ProgramParts.MailServer;

/**
 * Settings given at start, and a configuration change handed to the program as its host does, reach
 * the components that listen for them: daily info, the mail server, static caching and the
 * post-logout address.
 */
public class ConfigurationHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    /** Waits up to five seconds for the configuration to arrive. */
    private static void await(Callable<Boolean> pCondition) throws Exception
    {
        // Tries up to 50 times, 100 ms apart; the final assertion calls the condition once more,
        // so a condition with side effects, such as sending mail, runs one extra time.
        for (int i = 0; i < 50 && !pCondition.call(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(pCondition.call());
    }

    @Test
    public void settingsGivenAtStartReachTheirComponents() throws Exception
    {
        // RunningProgram gives these at start
        assertEquals("http://localhost/goodbye.html", RunningProgram.sSignOutAtStart);
        // The logout page shows the caching age that was set at start.
        assertEquals("max-age=77", get("/secure/org/run/service/logout", "user").header("Cache-Control"));
    }

    @Test
    public void configurationChangesReachTheirListeners() throws Exception
    {
        // Keeps the mail configuration from start so that finally can restore it exactly.
        Dictionary<String, Object> mailAtStart = ((ConfigurationAdmin) ProgramParts.service(ConfigurationAdmin.class.getName()))
                .getConfiguration("ibm.nitro.SendMailService", null).getProperties();
        ProgramParts.configure("ibm.nitro.InfoEntryPoint", "dailyInfo", "<p>Maintenance at noon</p>");
        await(() -> get("/anon/org/info/daily.html", null).text().contains("Maintenance at noon"));

        ProgramParts.configure("ibm.nitro.LogoutServlet", "postLogoutRedirectURL", "http://localhost/goodbye.html");
        await(() -> "http://localhost/goodbye.html".equals(get("/secure/org/run/service/logout", "user").header("Location")));

        // Moves the caching age to 78 to see a change arrive, then back to the 77 that the first
        // test expects.
        ProgramParts.configure("ibm.nitro.ServletRegisterer", "staticCachingEnabled", "true", "staticCachingAgeDeltaSeconds", "78");
        await(() -> "max-age=78".equals(get("/secure/org/run/service/logout", "user").header("Cache-Control")));
        ProgramParts.configure("ibm.nitro.ServletRegisterer", "staticCachingEnabled", "true", "staticCachingAgeDeltaSeconds", "77");

        try (MailServer mail = new MailServer())
        {
            ProgramParts.configure("ibm.nitro.SendMailService", "mailConfig.mail_smtp_host", "127.0.0.1",
                    "mailConfig.mail_smtp_port", String.valueOf(mail.port()), "mailConfig.mail_smtp_from", "server@localhost");
            // Each poll sends a new mail until one arrives, so several mails may come in, and only
            // the first is checked.
            await(() -> {
                send("POST", "/secure/org/email", "designer", "application/json",
                        "{\"subject\":\"Note to self\",\"content\":{\"text/plain\":\"remember\"}}".getBytes(StandardCharsets.UTF_8));
                return !mail.mMails.isEmpty();
            });
            assertTrue(mail.mMails.get(0), mail.mMails.get(0).contains("Subject: Note to self"));
            // The mail goes to the designer's address and comes from the configured sender.
            assertTrue(mail.mMails.get(0).contains("To: designer@localhost") && mail.mMails.get(0).contains("From: server@localhost"));
        }
        finally
        {
            ((ConfigurationAdmin) ProgramParts.service(ConfigurationAdmin.class.getName()))
                    .getConfiguration("ibm.nitro.SendMailService", null).update(mailAtStart);
        }
        // back to the settings the other tests expect
        ProgramParts.configure("ibm.nitro.InfoEntryPoint", "dailyInfo",
                RunningProgram.sContext.getProperty("config.ibm.nitro.InfoEntryPoint/dailyInfo"));
        // An empty redirect setting ends the goodbye redirect, which the next wait confirms.
        ProgramParts.configure("ibm.nitro.LogoutServlet", "postLogoutRedirectURL", "");
        await(() -> !get("/secure/org/run/service/logout", "user").header("Location").contains("goodbye"));
        // The program still answers after all the changes.
        assertEquals(200, get("/anon/org/ping", null).mStatus);
    }
}
