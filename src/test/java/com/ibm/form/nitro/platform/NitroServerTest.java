/*
 * Starts the program from its start class, with a properties file written from the default
 * settings plus a free port, a storage directory and any database variables from the environment,
 * and shares that framework across the tests until the class ends. One test waits for HTTP to
 * answer and then checks the licence redirect and the JAX-RS 404. One walks the component
 * runtime's DTOs until no component is unsatisfied or failed. One reads an application document
 * with the program's source parser through reflection.
 */
package com.ibm.form.nitro.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

/**
 * Starts the program with its start class, checks that every component its descriptors name has
 * its references satisfied and activates, sends requests through the HTTP service, the request
 * dispatcher, RESTEntryPoint and the JAX-RS engine, and reads an application through the source
 * parser the program joins.
 */
public class NitroServerTest
{
    /**
     * The free port chosen in start, used by the get helper.
     */
    private static int sPort;

    /**
     * Started once before the tests and stopped after them.
     */
    private static Framework sFramework;

    @BeforeClass
    public static void start() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            // Binding port 0 lets the system pick a free port, and closing the socket hands that
            // port on to the program.
            sPort = socket.getLocalPort();
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(NitroServer.sDEFAULT_SETTINGS))
        {
            settings.load(in);
        }
        // Overrides the port and keeps the framework's storage under target.
        settings.setProperty("org.osgi.service.http.port", String.valueOf(sPort));
        settings.setProperty("org.osgi.framework.storage", "target/osgi-test");
        // The database that .ci/run starts for the tests, when there is one.
        for (String key : new String[] { "url", "user", "password" })
        {
            // NITRO_DB_URL, NITRO_DB_USER and NITRO_DB_PASSWORD map to nitro.db.url, user and
            // password; a variable that is not set leaves the default.
            String value = System.getenv("NITRO_DB_" + key.toUpperCase());
            if (value != null)
            {
                settings.setProperty("nitro.db." + key, value);
            }
        }
        // NitroServer.start takes a path, so the settings are written to a temporary file that is
        // removed when the JVM exits.
        File file = File.createTempFile("nitro", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file))
        {
            settings.store(out, null);
        }
        sFramework = NitroServer.start(file.getPath());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        sFramework.stop();
        sFramework.waitForStop(30000);
    }

    @Test
    public void startServesRequestsBehindTheLicenceCheck() throws Exception
    {
        // The components come up in the background; until then the server refuses or answers 404.
        HttpURLConnection setup = null;
        // At most 120 tries, 500 ms apart, about a minute; the loop goes on while there is no
        // connection or the answer is 404.
        for (int i = 0; i < 120 && (setup == null || setup.getResponseCode() == 404); i++)
        {
            Thread.sleep(500);
            try
            {
                setup = get("/internalSetup?originatingContext=/");
            }
            catch (IOException ex)
            {
                // A refused connection counts as not up yet.
                setup = null;
            }
        }
        // The licence server's stand-in refuses, so RESTEntryPoint sends every page to the
        // no-licence page.
        assertEquals(302, setup.getResponseCode());
        // Every page, setup included, is redirected to the no-licence page.
        assertTrue(setup.getHeaderField("Location").endsWith("/anon/org/notify/nolicense.html"));

        // Scripts pass the setup and licence checks: the JAX-RS resources answer, here the
        // open endpoint's 404 for a script that no endpoint holds.
        HttpURLConnection script = get("/open/1/none/missing.js");
        // A script path that no endpoint holds gets the JAX-RS 404 rather than the licence
        // redirect.
        assertEquals(404, script.getResponseCode());
    }

    @Test
    public void startActivatesEveryComponent() throws Exception
    {
        BundleContext context = sFramework.getBundleContext();
        // The component runtime is taken from the framework's own context, which sees every
        // bundle's components.
        ServiceComponentRuntime runtime = context.getService(context.getServiceReference(ServiceComponentRuntime.class));
        // The components come up in the background.
        List<String> faults = faults(runtime, context, false);
        // At most 60 checks, 500 ms apart; comparing with an empty list makes a failure print the
        // faults.
        for (int i = 0; i < 60 && !faults.isEmpty(); i++)
        {
            Thread.sleep(500);
            faults = faults(runtime, context, false);
        }
        assertEquals(new ArrayList<String>(), faults);
        // A delayed component activates when its service is first asked for.
        assertEquals(new ArrayList<String>(), faults(runtime, context, true));
    }

    @Test
    public void startReadsAndUpgradesApplicationsThroughItsSourceParser() throws Exception
    {
        // The program's classes load through its bundle, so its services are used by reflection.
        Bundle bundle = null;
        for (Bundle candidate : sFramework.getBundleContext().getBundles())
        {
            // Keeps the last bundle whose symbolic name matches; the result stays null when there
            // is none.
            bundle = "com.ibm.form.nitro".equals(candidate.getSymbolicName()) ? candidate : bundle;
        }
        String parserName = "com.ibm.form.nitro.service.source.ISourceParser";
        ServiceReference<?> reference = null;
        for (int i = 0; i < 60 && reference == null; i++)
        {
            // The first try does not wait, and the later ones wait 500 ms each, for up to 60
            // tries.
            Thread.sleep(i == 0 ? 0 : 500);
            reference = bundle.getBundleContext().getServiceReference(parserName);
        }
        Object parser = bundle.getBundleContext().getService(reference);
        Class<?> application = bundle.loadClass("com.ibm.freedom.service.application.parser.Application");
        // The read method takes a stream, a name, an int, a service manager, a config and a
        // parser; it is static and is invoked here with null for the service manager and the
        // config.
        Method read = application.getMethod("read", InputStream.class, String.class, int.class,
                bundle.loadClass("com.ibm.form.nitro.service.services.IServiceManager"),
                bundle.loadClass("com.ibm.form.nitro.service.config.NitroConfig"), bundle.loadClass(parserName));
        try (InputStream in = getClass().getResourceAsStream("/com/ibm/form/nitro/source/application/application-58.xml"))
        {
            // A version-58 document goes up the upgrade chain that the program registers.
            Object app = read.invoke(null, in, "application.xml", 1, null, null, parser);
            // getVersion returns a string, so it is compared with "81" as text.
            assertEquals("81", application.getMethod("getVersion").invoke(app));
        }
    }

    private static HttpURLConnection get(String pPath) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + sPort + pPath).openConnection();
        // Redirects are not followed, so the 302 and its Location can be checked.
        connection.setInstanceFollowRedirects(false);
        // Forces the request now, so a refused connection throws inside the caller's try.
        connection.getResponseCode();
        return connection;
    }

    /**
     * The components that are unsatisfied or failed to activate, each with the references it lacks
     * or its failure; with pActivate, the satisfied ones are activated first.
     */
    private static List<String> faults(ServiceComponentRuntime pRuntime, BundleContext pContext, boolean pActivate)
            throws Exception
    {
        // Walks every description and each of its configurations; ACTIVE configurations and other
        // states add nothing.
        List<String> faults = new ArrayList<String>();
        for (ComponentDescriptionDTO description : pRuntime.getComponentDescriptionDTOs())
        {
            for (ComponentConfigurationDTO configuration : pRuntime.getComponentConfigurationDTOs(description))
            {
                if (pActivate && configuration.state == ComponentConfigurationDTO.SATISFIED)
                {
                    // A satisfied component without a service is an immediate one that did not activate.
                    // The service is asked for in its own bundle, which sees the project's classes.
                    BundleContext context = pContext.getBundle(description.bundle.id).getBundleContext();
                    // The component.name filter picks this component's own service, and only its
                    // first interface is tried; a component with no service interfaces gets null
                    // and is reported.
                    ServiceReference<?>[] references = description.serviceInterfaces.length == 0 ? null
                            : context.getServiceReferences(description.serviceInterfaces[0], "(component.name=" + description.name + ")");
                    // getService activates a delayed component, and a null result means activation
                    // did not succeed.
                    if (references == null || context.getService(references[0]) == null)
                    {
                        faults.add(description.name + " does not activate");
                    }
                }
                else if (configuration.state == ComponentConfigurationDTO.UNSATISFIED_REFERENCE)
                {
                    // Gives, for example, "name lacks refA refB", with one entry for each
                    // unsatisfied reference.
                    StringBuilder missing = new StringBuilder(description.name).append(" lacks");
                    for (int i = 0; i < configuration.unsatisfiedReferences.length; i++)
                    {
                        missing.append(' ').append(configuration.unsatisfiedReferences[i].name);
                    }
                    faults.add(missing.toString());
                }
                else if (configuration.state == ComponentConfigurationDTO.FAILED_ACTIVATION)
                {
                    // A failed activation is reported with the failure text the runtime recorded.
                    faults.add(description.name + ": " + configuration.failure);
                }
            }
        }
        return faults;
    }
}
