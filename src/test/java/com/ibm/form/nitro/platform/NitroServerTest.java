package com.ibm.form.nitro.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * Starts the program with its start class and sends requests through the HTTP service, the request
 * dispatcher, RESTEntryPoint and the JAX-RS engine.
 */
public class NitroServerTest
{
    @Test
    public void startServesRequestsBehindTheLicenceCheck() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(NitroServer.sDEFAULT_SETTINGS))
        {
            settings.load(in);
        }
        settings.setProperty("org.osgi.service.http.port", String.valueOf(port));
        settings.setProperty("org.osgi.framework.storage", "target/osgi-test");
        // The database that .ci/run starts for the tests, when there is one.
        for (String key : new String[] { "url", "user", "password" })
        {
            String value = System.getenv("NITRO_DB_" + key.toUpperCase());
            if (value != null)
            {
                settings.setProperty("nitro.db." + key, value);
            }
        }
        File file = File.createTempFile("nitro", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file))
        {
            settings.store(out, null);
        }

        Framework framework = NitroServer.start(file.getPath());
        try
        {
            // The components come up in the background; until then the server refuses or answers 404.
            HttpURLConnection setup = null;
            for (int i = 0; i < 120 && (setup == null || setup.getResponseCode() == 404); i++)
            {
                Thread.sleep(500);
                try
                {
                    setup = get(port, "/internalSetup?originatingContext=/");
                }
                catch (IOException ex)
                {
                    setup = null;
                }
            }
            // The licence server's stand-in refuses, so RESTEntryPoint sends every page to the
            // no-licence page.
            assertEquals(302, setup.getResponseCode());
            assertTrue(setup.getHeaderField("Location").endsWith("/anon/org/notify/nolicense.html"));

            // Scripts pass the setup and licence checks: the JAX-RS resources answer, here the
            // project's exception mapper for a script that no endpoint holds.
            HttpURLConnection script = get(port, "/open/1/none/missing.js");
            assertEquals(500, script.getResponseCode());
            assertNotNull(script.getHeaderField("X-ErrorReferenceID"));
        }
        finally
        {
            framework.stop();
            framework.waitForStop(30000);
        }
    }

    private static HttpURLConnection get(int pPort, String pPath) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + pPort + pPath).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection;
    }
}
