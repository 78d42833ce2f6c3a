/*
 * Starts the program once per test JVM in its own OSGi framework, with a free HTTP port, separate
 * storage directories and a freshly created PostgreSQL database. startBehindLicence builds the
 * settings file and boots the framework. start then polls until the web layer answers, captures
 * the pre-setup pages, creates the tables and resets the sign-out address. send and get carry
 * every HTTP request of the tests to the stored port and wrap each answer in a Response. start and
 * startBehindLicence write the static fields, and tests and ProgramParts read them afterwards.
 */
package com.ibm.form.nitro.platform;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

/**
 * The program, started once for all HTTP tests with its own start class on a fresh database of the
 * PostgreSQL server that the tests use, then taken behind the licence check: the test disables the
 * licence server's stand-in through SCR, so no licensing manager is registered. Before setting the
 * database up through its setup page, it keeps what phase 1 answered on the empty database.
 */
public final class RunningProgram
{
    /**
     * Zero until start has run, so a nonzero value also marks the program as started.
     */
    private static int sPort;

    /** The running program's framework, for tests that set up a state the program starts in. */
    public static Framework sFramework;

    /** The setup page and the X-Nitro-Setup header of the setup check, as they were before setup. */
    public static String sPhase1PageBeforeSetup;

    /**
     * Null when the setup check answered without that header.
     */
    public static String sSetupHeaderBeforeSetup;

    /** Where sign-out led with the post-logout address given at start. */
    public static String sSignOutAtStart;

    /** Where the not-set-up page's link, /setup, sent the browser before setup. */
    public static String sSetupPageBeforeSetup;

    /** The framework's context, for the Configuration Admin service that changes settings. */
    public static BundleContext sContext;

    /** The port of the mail server the settings name; a test listens there itself. */
    public static int sSmtpPort;

    private RunningProgram()
    {
    }

    /** Starts the program when no test has yet, and sets it up. */
    public static synchronized void start() throws Exception
    {
        // Later calls return at once and concurrent callers wait on the lock, so every test class
        // can call start and they all share one program.
        if (sPort != 0)
        {
            return;
        }
        // Opening a socket on port 0 and closing it at once picks a free port for the program's
        // HTTP service.
        try (ServerSocket socket = new ServerSocket(0))
        {
            sPort = socket.getLocalPort();
        }
        // The multi-author relay runs; settings of components given at start.
        sFramework = startBehindLicence("nitrohttp", sPort, "nitro.feature.multiAuthors", "*",
                "config.ibm.nitro.EventHandler/auditLevelEvents", "builder/record/submit",
                "config.ibm.nitro.EventHandler/auditFileName", "target/record-events%g.log",
                "config.ibm.nitro.InfoEntryPoint/dailyInfo", "<p>Backup at ${21 + 1}:00</p>",
                "config.ibm.nitro.LogoutServlet/postLogoutRedirectURL", "http://localhost/goodbye.html",
                "config.ibm.nitro.ServletRegisterer/staticCachingEnabled", "true",
                "config.ibm.nitro.ServletRegisterer/staticCachingAgeDeltaSeconds", "77",
                "config.ibm.nitro.SendMailService/mailConfig.mail_smtp_localhost", "nitro.test");
        // The Configuration Admin lookups of ProgramParts and its sql helper use this context.
        sContext = sFramework.getBundleContext();
        // The components come up in the background.
        Response setup = null;
        // Polls every half second, at most 120 times (about a minute), until the setup check
        // answers 200; connection failures while the web layer is still coming up count as no
        // answer.
        for (int i = 0; i < 120 && (setup == null || setup.mStatus != 200); i++)
        {
            Thread.sleep(500);
            try
            {
                setup = send("GET", "/internalSetup?originatingContext=/", null, null, null);
            }
            catch (IOException ex)
            {
                setup = null;
            }
        }
        // These answers are captured before any setup step, so tests can compare them with the
        // answers after setup.
        sSetupHeaderBeforeSetup = setup.header("X-Nitro-Setup");
        sPhase1PageBeforeSetup = send("GET", "/setupPhase1?nl=en", null, null, null).text();
        // send does not follow redirects, so the Location header shows where /setup pointed.
        sSetupPageBeforeSetup = send("GET", "/setup", null, null, null).header("Location");
        // This request creates the tables, and it must answer 200 before any test runs.
        assertEquals(200, send("GET", "/setupPhase1/updateTables", null, null, null).mStatus);
        // where sign-out led from the start; the other tests expect the default
        sSignOutAtStart = get("/secure/org/run/service/logout", "user").header("Location");
        // Empties the post-logout address given at start, so later tests see the default sign-out
        // target.
        ProgramParts.configure("ibm.nitro.LogoutServlet", "postLogoutRedirectURL", "");
        // The new configuration takes effect in the background, so sign-out is retried every 100
        // ms, up to 50 times, until its Location differs from the one at start.
        for (int i = 0; i < 50 && get("/secure/org/run/service/logout", "user").header("Location").equals(sSignOutAtStart); i++)
        {
            Thread.sleep(100);
        }
    }

    /**
     * Starts the program with its start class on the port, on a fresh database of the given name
     * beside the one the settings name, with the settings given as name, value pairs, and
     * disables the licence server's stand-in.
     */
    public static Framework startBehindLicence(String pDatabase, int pPort, String... pSettings) throws Exception
    {
        // Starts from the default settings file, then layers the port, the per-database
        // directories, mail, the upload timeout, the environment and the caller's settings on top;
        // each later step overrides the earlier ones.
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(NitroServer.sDEFAULT_SETTINGS))
        {
            settings.load(in);
        }
        settings.setProperty("org.osgi.service.http.port", String.valueOf(pPort));
        // Storage and repository directories are named after the database, so programs started for
        // different databases do not share state.
        settings.setProperty("org.osgi.framework.storage", "target/osgi-" + pDatabase);
        settings.setProperty("nitro.repository", "target/repository-" + pDatabase);
        // The admin configuration stores settings that the tests change.
        settings.setProperty("nitro.enableAdminConfigUI", "true");
        // one mail port for every start, where the mail tests listen
        try (ServerSocket socket = new ServerSocket(sSmtpPort))
        {
            // On the first start sSmtpPort is 0 and a free port is picked; later starts bind that
            // same port again, so every start names the same mail port.
            sSmtpPort = socket.getLocalPort();
        }
        settings.setProperty("nitro.smtp.host", "127.0.0.1");
        settings.setProperty("nitro.smtp.port", String.valueOf(sSmtpPort));
        // Temporary uploads are removed after two seconds.
        settings.setProperty("config.com.ibm.freedom.service.storage.TemporaryStorageServiceConfig/timeout", "2");
        // NITRO_DB_URL, NITRO_DB_USER and NITRO_DB_PASSWORD replace the file's database settings
        // when they are set.
        for (String key : new String[] { "url", "user", "password" })
        {
            String value = System.getenv("NITRO_DB_" + key.toUpperCase());
            if (value != null)
            {
                settings.setProperty("nitro.db." + key, value);
            }
        }
        // The caller's settings come last, so they win over everything above; an odd last entry is
        // ignored.
        for (int i = 0; i + 1 < pSettings.length; i += 2)
        {
            settings.setProperty(pSettings[i], pSettings[i + 1]);
        }
        // A fresh database beside the one the settings name.
        String url = settings.getProperty("nitro.db.url");
        // Connects to the database the settings name, then drops and recreates pDatabase there, so
        // each start begins on an empty database.
        try (Connection connection = DriverManager.getConnection(url, settings.getProperty("nitro.db.user"),
                settings.getProperty("nitro.db.password")); Statement statement = connection.createStatement())
        {
            statement.execute("DROP DATABASE IF EXISTS " + pDatabase);
            statement.execute("CREATE DATABASE " + pDatabase);
        }
        settings.setProperty("nitro.db.url", url.substring(0, url.lastIndexOf('/') + 1) + pDatabase);
        // The program reads its settings from a file, so they are written to a temporary file that
        // is removed when the JVM exits.
        File file = File.createTempFile("nitro", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file))
        {
            settings.store(out, null);
        }
        final Framework framework = NitroServer.start(file.getPath());
        // Stops the framework when the JVM shuts down, waiting up to 30 seconds for it to finish.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                framework.stop();
                framework.waitForStop(30000);
            }
            catch (Exception ex)
            {
                // the JVM ends anyway
            }
        }));

        // Behind the licence check: the stand-in's component is disabled.
        BundleContext context = framework.getBundleContext();
        // SCR lists every component description of the framework; those whose name ends in
        // LicenseServerStandIn are disabled.
        ServiceComponentRuntime runtime = context.getService(context.getServiceReference(ServiceComponentRuntime.class));
        for (ComponentDescriptionDTO description : runtime.getComponentDescriptionDTOs())
        {
            if (description.name.endsWith("LicenseServerStandIn"))
            {
                // getValue blocks until the disabling has finished, so the framework is returned
                // only after the component is gone.
                runtime.disableComponent(description).getValue();
            }
        }
        return framework;
    }

    /** An answer: status, headers and body. */
    public static final class Response
    {
        public final int mStatus;

        /**
         * The headers as HttpURLConnection gives them, where the status line sits under a null
         * key.
         */
        public final Map<String, List<String>> mHeaders;

        public final byte[] mBody;

        Response(int pStatus, Map<String, List<String>> pHeaders, byte[] pBody)
        {
            mStatus = pStatus;
            mHeaders = pHeaders;
            mBody = pBody;
        }

        public String header(String pName)
        {
            // Matches the name case-insensitively and returns only the first value, or null when
            // the header is absent. The status line's null key never matches, because
            // equalsIgnoreCase of null is false.
            for (Map.Entry<String, List<String>> header : mHeaders.entrySet())
            {
                if (pName.equalsIgnoreCase(header.getKey()))
                {
                    return header.getValue().get(0);
                }
            }
            return null;
        }

        public String text()
        {
            // Decodes the body as UTF-8, whatever charset the response declared.
            return new String(mBody, StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends a request as a browser or client would, with Accept-Language en and, for a user, HTTP
     * Basic with the password of users.properties (the login name). pHeaders are name, value pairs.
     */
    public static Response send(String pMethod, String pPath, String pUser, String pContentType, byte[] pBody,
            String... pHeaders) throws IOException
    {
        // Every request goes to localhost on the port that start chose.
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + sPort + pPath).openConnection();
        // Redirects are not followed, so callers read the Location header themselves.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(pMethod);
        connection.setRequestProperty("Accept-Language", "en");
        if (pUser != null)
        {
            // The password equals the login name, so user admin sends admin:admin, Base64-encoded.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((pUser + ":" + pUser).getBytes(StandardCharsets.UTF_8)));
        }
        // Extra headers come in name, value pairs and are set after Accept-Language, so one of
        // them can replace it.
        for (int i = 0; i + 1 < pHeaders.length; i += 2)
        {
            connection.setRequestProperty(pHeaders[i], pHeaders[i + 1]);
        }
        // A body is written only when one is given; without a body no output stream is opened and
        // the content type is ignored.
        if (pBody != null)
        {
            connection.setDoOutput(true);
            if (pContentType != null)
            {
                connection.setRequestProperty("Content-Type", pContentType);
            }
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(pBody);
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // From status 400 upward the body sits in the error stream, which is null when the answer
        // has no body; the body then stays empty.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            if (in != null)
            {
                in.transferTo(body);
            }
        }
        return new Response(status, connection.getHeaderFields(), body.toByteArray());
    }

    /**
     * A GET with no body and no content type.
     */
    public static Response get(String pPath, String pUser, String... pHeaders) throws IOException
    {
        return send("GET", pPath, pUser, null, null, pHeaders);
    }
}
