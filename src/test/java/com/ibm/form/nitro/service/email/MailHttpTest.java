/*
 * Drives the mail endpoints of the running program over HTTP and reads what they send from a test
 * mail server on the program's SMTP port. Class setup starts the program, opens that server and
 * creates the application with uid mailA once; each test posts one request and takes the next
 * message with next, so each test reads its own mail in the order sent. Checks look at the raw
 * SMTP text, envelope commands and headers alike.
 */
package com.ibm.form.nitro.service.email;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.ProgramParts.MailServer;
import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.service.deployer.DeployedApplication;
import com.ibm.freedom.service.application.ApplicationDesignHttpTest;

/**
 * Mails through HTTP, behind the licence check, to a mail server of the test's own on the port that
 * the program's settings name: the link to an application, and a mail to myself.
 */
public class MailHttpTest
{
    /** The mail server on the port that the program's settings name. */
    private static MailServer sMail;

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
        // The server has to be listening before any test sends, on the port held in
        // RunningProgram.sSmtpPort.
        sMail = new MailServer(RunningProgram.sSmtpPort);
        // The uid mailA is the one mailsTheLinkToAnApp mails a link for.
        assertEquals(200, ApplicationDesignHttpTest.create("mailA", "Mail Alpha", "").mStatus);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Closing the server frees the SMTP port for the classes that open their own server on it.
        sMail.close();
    }

    @Test
    public void mailsTheLinkToAnApp() throws Exception
    {
        // The recipient goes as the text content of an Atom entry.
        byte[] address = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>mail</title><content type=\"text\">friend@example.org</content></entry>"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("ok", send("POST", "/secure/org/app/mailA/notification/email", "designer", "application/atom+xml", address).text());
        String mail = sMail.next();
        assertTrue(mail, mail.contains("MAIL FROM:<forms@localhost>") && mail.contains("RCPT TO:<friend@example.org>"));
        // The port in the link is matched with \d+ rather than fixed; the path repeats the name
        // _mailA as folder and page.
        assertTrue(mail.contains("Subject: Nitro Application URL Mail") && mail.matches("(?s).*http://localhost:\\d+/applications/p1/_mailA/_mailA.html.*"));
    }

    @Test
    public void mailedLinkOpensTheApplication() throws Exception
    {
        // The mailed link opens through the legacy URL and the landing page
        DeployedApplication app = new DeployedApplication("Mailed app", false);
        byte[] address = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>mail</title><content type=\"text\">user@localhost</content></entry>"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("ok", send("POST", "/secure/org/app/" + app.mUid + "/notification/email", "designer", "application/atom+xml", address).text());
        // The greedy (?s) pattern keeps only the captured path; if the mail held no such link the
        // whole mail would stay and the next check would fail.
        String link = sMail.next().replaceAll("(?s).*http://localhost:\\d+(/applications/\\S+).*", "$1");
        // The link is built from mName, e.g. "/applications/p1/_ab_cd/_ab_cd.html" for uid
        // "ab-cd".
        assertEquals("/applications/p1/" + app.mName + "/" + app.mName + ".html", link);
        // Each step answers with a redirect and the test follows Location itself, first to the
        // landing page.
        String landing = get(link, "user").header("Location");
        assertTrue(landing, landing.endsWith("/landing/org/app/" + app.mUid + "/viewdata/index.html"));
        // Scheme and host are stripped because get takes a path; the landing page redirects on to
        // the secure page.
        String secure = get(landing.replaceFirst("http://[^/]+", ""), "user").header("Location").replaceFirst("http://[^/]+", "");
        String page = get(secure, "user").text();
        assertTrue(page, page.contains("<body class=\"viewdata secure\""));
    }

    @Test
    public void mailsMyself() throws Exception
    {
        // To the mail server and from the sender of nitro.smtp.*, with a config.ibm.nitro.SendMailService setting
        byte[] json = "{\"subject\":\"Note to self\",\"content\":{\"text/plain\":\"Buy milk\"}}".getBytes(StandardCharsets.UTF_8);
        // The JSON body keys the content by MIME type; the recipient is the caller, here
        // designer@localhost.
        assertEquals(200, send("POST", "/secure/org/email", "designer", "application/json", json).mStatus);
        String mail = sMail.next();
        assertTrue(mail, mail.contains("RCPT TO:<designer@localhost>") && mail.contains("Subject: Note to self") && mail.contains("Buy milk"));
        // The EHLO name and sender come from the program's mail settings, as the comment above
        // says.
        assertTrue(mail, mail.contains("EHLO nitro.test") && mail.contains("MAIL FROM:<forms@localhost>") && mail.contains("From: forms@localhost"));
    }
}
