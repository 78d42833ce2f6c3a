/*
 * Starts a second program of its own on a free port, with the process-wide property
 * ibm.nitro.SetupAll.setupStatus set to start, and polls the limits endpoint with basic
 * credentials. It first waits until the answer contains CLFNI0287I, then clears the property and
 * waits for that text to go, and at the end expects the limits JSON of an organisation with no
 * applications. Because the property is process-wide, it is cleared again in finally, where the
 * framework is also stopped so that this instance does not outlive the test.
 */
package com.ibm.form.nitro.endpoints.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

import com.ibm.form.nitro.platform.RunningProgram;

/**
 * A program of its own, started with SetupAll's setting at "start" on a fresh database, answers
 * the auto-setup page until its own runs have created the tables and upgraded the applications.
 */
public class AutoSetupHttpTest
{
    @Test
    public void autoSetupHoldsRequestsUntilTheTablesAreInPlace() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            // Binding port 0 lets the system pick a free port, and closing the socket hands that
            // port on to the program.
            port = socket.getLocalPort();
        }
        // Set before the instance starts, and cleared again once the first wait has seen
        // CLFNI0287I.
        System.setProperty("ibm.nitro.SetupAll.setupStatus", "start");
        Framework framework = RunningProgram.startBehindLicence("nitroauto", port);
        try
        {
            String answer = "";
            // At most 60 polls 500 ms apart, about 30 seconds in all.
            for (int i = 0; i < 60 && !answer.contains("CLFNI0287I"); i++)
            {
                Thread.sleep(500);
                answer = limits(port);
            }
            assertTrue(answer, answer.contains("CLFNI0287I"));
            System.clearProperty("ibm.nitro.SetupAll.setupStatus");
            // SetupAll runs every 20 seconds: the tables, then the applications.
            for (int i = 0; i < 90 && answer.contains("CLFNI0287I"); i++)
            {
                // At most 90 polls a second apart, which leaves room for four runs at 20-second
                // intervals.
                Thread.sleep(1000);
                answer = limits(port);
            }
            // Organisation 1, maxApps -1 and a count of zero applications.
            assertEquals("{\"orgId\":\"1\",\"maxApps\":-1,\"countAllApps\":0}", answer);
        }
        finally
        {
            System.clearProperty("ibm.nitro.SetupAll.setupStatus");
            framework.stop();
            // Waits up to 30 seconds for the framework to finish stopping.
            framework.waitForStop(30000);
        }
    }

    private static String limits(int pPort) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + pPort + "/secure/org/app/limits").openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // For status 400 and above the error stream is read, because getInputStream throws for
        // those codes; getErrorStream can return null, which yields an empty string.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            // A failure to connect or to read gives an empty string, so the polling loops treat a
            // program that is still starting as one that has not answered yet.
            return "";
        }
    }
}
