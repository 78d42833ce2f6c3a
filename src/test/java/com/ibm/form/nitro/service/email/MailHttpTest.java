package com.ibm.form.nitro.service.email;

import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.freedom.service.application.ApplicationDesignHttpTest;

/**
 * Mails through HTTP, behind the licence check, to a mail server of the test's own on the port that
 * the program's settings name: the link to an application, and a mail to myself.
 */
public class MailHttpTest
{
    private static ServerSocket sServer;

    /** Each mail received: the envelope commands, then the message. */
    private static final BlockingQueue<String> sMails = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
        sServer = new ServerSocket(RunningProgram.sSmtpPort, 5, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            while (!sServer.isClosed())
            {
                try (Socket socket = sServer.accept())
                {
                    receive(socket);
                }
                catch (Exception ex)
                {
                    // closed
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
        assertEquals(200, ApplicationDesignHttpTest.create("mailA", "Mail Alpha", "").mStatus);
    }

    /** The server side of one SMTP session. */
    private static void receive(Socket pSocket) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = pSocket.getOutputStream();
        out.write("220 test\r\n".getBytes());
        StringBuilder mail = new StringBuilder();
        for (String line; (line = in.readLine()) != null;)
        {
            mail.append(line).append('\n');
            String reply = "250 ok";
            if (line.startsWith("DATA"))
            {
                out.write("354 go on\r\n".getBytes());
                while (!(line = in.readLine()).equals("."))
                {
                    mail.append(line).append('\n');
                }
            }
            else if (line.startsWith("QUIT"))
            {
                reply = "221 bye";
            }
            out.write((reply + "\r\n").getBytes());
            if (line.startsWith("QUIT"))
            {
                break;
            }
        }
        sMails.add(mail.toString());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        sServer.close();
    }

    @Test
    public void mailsTheLinkToAnApp() throws Exception
    {
        // J28
        byte[] address = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>mail</title><content type=\"text\">friend@example.org</content></entry>"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("ok", send("POST", "/secure/org/app/mailA/notification/email", "designer", "application/atom+xml", address).text());
        String mail = sMails.poll(10, TimeUnit.SECONDS);
        assertTrue(mail, mail.contains("MAIL FROM:<forms@localhost>") && mail.contains("RCPT TO:<friend@example.org>"));
        assertTrue(mail.contains("Subject: Nitro Application URL Mail") && mail.matches("(?s).*http://localhost:\\d+/applications/p1/mailA/mailA.html.*"));
    }

    @Test
    public void mailsMyself() throws Exception
    {
        // J29
        byte[] json = "{\"subject\":\"Note to self\",\"content\":{\"text/plain\":\"Buy milk\"}}".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, send("POST", "/secure/org/email", "designer", "application/json", json).mStatus);
        String mail = sMails.poll(10, TimeUnit.SECONDS);
        assertTrue(mail, mail.contains("RCPT TO:<designer@localhost>") && mail.contains("Subject: Note to self") && mail.contains("Buy milk"));
    }
}
