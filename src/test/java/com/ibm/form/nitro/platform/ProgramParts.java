package com.ibm.form.nitro.platform;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.osgi.framework.Bundle;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * What the HTTP tests of archives, administration and background work share: applications made
 * through the program, the program's own services and components, reached in its bundle,
 * configurations handed to it as its host would, and a local SMTP server that keeps the mails.
 */
public final class ProgramParts
{
    private ProgramParts()
    {
    }

    /**
     * Creates an application of one form "Expense" (fields subject, amount, dueDate, receipt) through POST
     * /secure/org/app, from src/test/resources/.../deployable-app.xml. pUid is a UUID, as the
     * record tables that deploy makes need.
     */
    public static void createApp(String pUid, String pLabel, String pUser) throws IOException
    {
        assertEquals(200, RunningProgram.send("POST", "/secure/org/app?freedomIdentifyKey=k", pUser, "application/atom+xml",
                appEntry(pUid, pLabel, "<files/>"), "Cookie", "freedomIdentifyKey=k").mStatus);
    }

    /** Saves the design of an application made by createApp, with pFiles as its files element. */
    public static void saveApp(String pUid, String pLabel, String pFiles) throws IOException
    {
        assertEquals(200, RunningProgram.send("PUT", "/secure/org/app/" + pUid + "?freedomIdentifyKey=k", "admin",
                "application/atom+xml", appEntry(pUid, pLabel, pFiles), "Cookie", "freedomIdentifyKey=k").mStatus);
    }

    private static byte[] appEntry(String pUid, String pLabel, String pFiles) throws IOException
    {
        String source;
        try (InputStream in = ProgramParts.class.getResourceAsStream("deployable-app.xml"))
        {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        source = source.replace("${form}", UUID.nameUUIDFromBytes(pUid.getBytes(StandardCharsets.UTF_8)).toString())
                .replace("${uid}", pUid).replace("${name}", "_" + pUid.replace('-', '_')).replace("${label}", pLabel)
                .replace("<files/>", pFiles);
        return ("<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>" + pLabel + "</title><content type=\"application/xml\">"
                + source.substring(source.indexOf("<application")) + "</content></entry>").getBytes(StandardCharsets.UTF_8);
    }

    /** Compiles and deploys an application. */
    public static void deploy(String pUid) throws IOException
    {
        String compile = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>c</title><link rel=\"source\" href=\"source/latest\"/></entry>";
        assertEquals(200, RunningProgram.send("POST", "/secure/org/app/" + pUid + "/compiled?freedomIdentifyKey=k", "admin",
                "application/atom+xml", compile.getBytes(StandardCharsets.UTF_8), "Cookie", "freedomIdentifyKey=k").mStatus);
        String deploy = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>d</title><content type=\"application/xml\">"
                + "<deploySettings xmlns=\"\"><deployStatus deployed=\"true\" sync=\"true\" started=\"true\"/></deploySettings></content></entry>";
        assertEquals(200, RunningProgram.send("POST", "/secure/org/app/" + pUid + "/deployed?freedomIdentifyKey=k", "admin",
                "application/atom+xml", deploy.getBytes(StandardCharsets.UTF_8), "Cookie", "freedomIdentifyKey=k").mStatus);
    }

    /** Uploads a file to the form Expense of an application and gives the answer, {uid, fileName, id}. */
    public static String attach(String pApp, String pFileName, String pContent) throws IOException
    {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + pFileName + "\"\r\n\r\n"
                + pContent + "\r\n--b--\r\n";
        return RunningProgram.send("POST", "/secure/org/data/" + pApp + "/Expense/attachment?freedomIdentifyKey=k", "admin",
                "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8), "Cookie", "freedomIdentifyKey=k").text();
    }

    /** Submits a record of the form Expense; pFields is the JSON of its fields, without braces. */
    public static void submit(String pApp, String pFields) throws IOException
    {
        assertEquals(201, RunningProgram.send("POST", "/secure/org/data/" + pApp + "/Expense?freedomIdentifyKey=k", "admin",
                "application/json", ("{" + pFields + ",\"pressedButton\":\"submit\"}").getBytes(StandardCharsets.UTF_8),
                "Cookie", "freedomIdentifyKey=k", "Accept", "application/json").mStatus);
    }

    /** Runs an update on the program's database, as a test's own change of what time has done. */
    public static void sql(String pSql, Object... pArgs) throws Exception
    {
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection(RunningProgram.sContext.getProperty("nitro.db.url"),
                RunningProgram.sContext.getProperty("nitro.db.user"), RunningProgram.sContext.getProperty("nitro.db.password"));
                java.sql.PreparedStatement statement = connection.prepareStatement(pSql))
        {
            for (int i = 0; i < pArgs.length; i++)
            {
                statement.setObject(i + 1, pArgs[i]);
            }
            statement.executeUpdate();
        }
    }

    public static Bundle program()
    {
        for (Bundle bundle : RunningProgram.sContext.getBundles())
        {
            if ("com.ibm.form.nitro".equals(bundle.getSymbolicName()))
            {
                return bundle;
            }
        }
        throw new IllegalStateException("no program bundle");
    }

    /** The service the program registers under the interface pInterface. */
    public static Object service(String pInterface) throws Exception
    {
        // All references: the framework's own context wires none of the program's packages.
        return RunningProgram.sContext.getService(RunningProgram.sContext.getAllServiceReferences(pInterface, null)[0]);
    }

    /**
     * A component of the program, made as its descriptor makes it: each pair of pSetters is a bind
     * method's name and the object it takes.
     */
    public static Object component(String pClass, Object... pSetters) throws Exception
    {
        Object component = program().loadClass(pClass).getConstructor().newInstance();
        for (int i = 0; i + 1 < pSetters.length; i += 2)
        {
            call(component, (String) pSetters[i], pSetters[i + 1]);
        }
        return component;
    }

    /** Calls the public method pName of pTarget that takes as many arguments as given. */
    public static Object call(Object pTarget, String pName, Object... pArgs) throws Exception
    {
        for (Method method : pTarget.getClass().getMethods())
        {
            if (method.getName().equals(pName) && method.getParameterCount() == pArgs.length)
            {
                return method.invoke(pTarget, pArgs);
            }
        }
        throw new NoSuchMethodException(pName);
    }

    /** Hands the configuration pid its properties (name, value pairs), as the host does. */
    public static void configure(String pPid, String... pProperties) throws Exception
    {
        ConfigurationAdmin admin = (ConfigurationAdmin) service(ConfigurationAdmin.class.getName());
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        for (int i = 0; i + 1 < pProperties.length; i += 2)
        {
            properties.put(pProperties[i], pProperties[i + 1]);
        }
        admin.getConfiguration(pPid, null).update(properties);
    }

    /** An address of this machine that is neither loopback nor private, as a server on the internet has. */
    public static InetAddress publicAddress() throws IOException
    {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InetAddress address : Collections.list(nic.getInetAddresses()))
            {
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isSiteLocalAddress()
                        && !address.isLinkLocalAddress())
                {
                    return address;
                }
            }
        }
        throw new IOException("this machine has no public address");
    }

    /** A local SMTP server on a free port, or the given one, that keeps each mail: its envelope and DATA. */
    public static final class MailServer implements AutoCloseable
    {
        public final List<String> mMails = Collections.synchronizedList(new ArrayList<String>());

        private final ServerSocket mSocket;

        private int mTaken;

        public MailServer() throws IOException
        {
            this(0);
        }

        public MailServer(int pPort) throws IOException
        {
            mSocket = new ServerSocket(pPort);
            Thread thread = new Thread(() -> {
                while (!mSocket.isClosed())
                {
                    try (Socket client = mSocket.accept())
                    {
                        talk(client);
                    }
                    catch (IOException ex)
                    {
                        // closed, or a client that went away
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        public int port()
        {
            return mSocket.getLocalPort();
        }

        /** @return the next mail not taken yet, waiting up to 30 seconds for it; null when none came */
        public synchronized String next() throws InterruptedException
        {
            for (int i = 0; i < 300 && mMails.size() <= mTaken; i++)
            {
                Thread.sleep(100);
            }
            return mMails.size() > mTaken ? mMails.get(mTaken++) : null;
        }

        private void talk(Socket pClient) throws IOException
        {
            StringBuilder envelope = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(pClient.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = pClient.getOutputStream();
            out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                String command = line.toUpperCase();
                String answer = "250 OK";
                envelope.append(line).append('\n');
                if (command.startsWith("DATA"))
                {
                    out.write("354 go on\r\n".getBytes(StandardCharsets.US_ASCII));
                    StringBuilder mail = new StringBuilder(envelope);
                    for (String data = in.readLine(); data != null && !data.equals("."); data = in.readLine())
                    {
                        mail.append(data).append('\n');
                    }
                    mMails.add(mail.toString());
                }
                else if (command.startsWith("QUIT"))
                {
                    out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
        }

        @Override
        public void close() throws IOException
        {
            mSocket.close();
        }
    }
}
