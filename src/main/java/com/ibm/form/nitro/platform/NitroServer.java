/*
 * Launches the embedded OSGi framework. It loads the settings file, builds the framework
 * properties with the settings layered last, creates the framework through ServiceLoader and
 * installs the required bundles found on the class path. It publishes the container resources just
 * before the program's own bundle starts. main then blocks until the framework stops, and a
 * shutdown hook stops the framework when the JVM exits.
 */
package com.ibm.form.nitro.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the server: an OSGi framework in this process with Configuration Admin, the Declarative
 * Services runtime, the HTTP service and the program's own bundle (the build output folder, whose
 * components are named by OSGI-INF/*.xml). The one argument is the settings file; every entry of it becomes a framework
 * property, where the components read theirs.
 */
public class NitroServer
{
    /** The settings file used when no argument is given. */
    public static final String sDEFAULT_SETTINGS = "src/main/resources/nitro.properties";

    /**
     * Install and start order: Configuration Admin, the component runtime, the HTTP service, and
     * the program's own bundle last, which start relies on.
     */
    private static final String[] sBUNDLES = { "org.apache.felix.configadmin", "org.apache.felix.scr", "org.apache.felix.http.jetty", "com.ibm.form.nitro" };

    public static void main(String[] pArgs) throws Exception
    {
        final Framework framework = start(pArgs.length > 0 ? pArgs[0] : sDEFAULT_SETTINGS);
        // On JVM shutdown, stops the framework and waits up to 30 seconds for the bundles to
        // deactivate.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run()
            {
                try
                {
                    framework.stop();
                    framework.waitForStop(30000);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        // A timeout of 0 waits without limit, which keeps main alive until the framework stops.
        framework.waitForStop(0);
    }

    /**
     * Starts the framework with the settings of the file pSettingsFile and returns it running.
     */
    public static Framework start(String pSettingsFile) throws IOException, BundleException
    {
        Properties settings = new Properties();
        // A missing settings file makes start fail with FileNotFoundException before any framework
        // exists.
        try (InputStream in = new FileInputStream(pSettingsFile))
        {
            settings.load(in);
        }
        Map<String, String> props = new HashMap<String, String>();
        // Classes outside the program's own bundle come from the one class path. The program's own
        // packages are not delegated, so its classes load through its bundle; what it does not hold
        // falls back to the class path.
        props.put("org.osgi.framework.bootdelegation", "java.*,javax.*,sun.*,com.sun.*,jdk.*,org.*");
        // These keys are read by different framework implementations, and each makes the
        // application class loader the parent.
        props.put("osgi.compatibility.bootdelegation", "true");
        props.put("osgi.parentClassloader", "app");
        props.put("org.osgi.framework.bundle.parent", "app");
        // The bundle cache lives under target/osgi and is wiped the first time the framework
        // initializes in this process.
        props.put("org.osgi.framework.storage", "target/osgi");
        props.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Exports the servlet and component APIs from the class path with the versions that
        // bundles import.
        props.put("org.osgi.framework.system.packages.extra",
                "javax.servlet;version=3.1,javax.servlet.http;version=3.1,javax.servlet.annotation;version=3.1,"
                + "javax.servlet.descriptor;version=3.1,org.osgi.util.promise;version=1.1,org.osgi.util.function;version=1.1,"
                + "org.osgi.service.component;version=1.5.1,org.osgi.service.component.runtime;version=1.5.1,"
                + "org.osgi.service.component.runtime.dto;version=1.5.1");
        // Offers the JavaServlet contract capability, which bundles that require this contract
        // need in order to resolve.
        props.put("org.osgi.framework.system.capabilities.extra",
                "osgi.contract;osgi.contract=JavaServlet;version:Version=4.0;"
                + "uses:=\"javax.servlet,javax.servlet.http,javax.servlet.descriptor,javax.servlet.annotation\"");
        // Settings are applied last, so a setting overrides any framework property set above.
        for (String key : settings.stringPropertyNames())
        {
            props.put(key, settings.getProperty(key));
        }

        // Takes the first FrameworkFactory on the class path; if there is none, next throws
        // NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
        framework.start();
        Map<String, String> locations = findBundles();
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (String name : sBUNDLES)
        {
            // Every bundle in sBUNDLES must be found on the class path, or start throws.
            if (locations.get(name) == null)
            {
                throw new BundleException("Bundle " + name + " is not on the class path");
            }
            // All bundles are installed before any starts, so they can resolve against each other.
            bundles.add(framework.getBundleContext().installBundle(locations.get(name)));
        }
        for (Bundle bundle : bundles)
        {
            // The configurations are in place before the program's components start.
            if (bundle == bundles.get(bundles.size() - 1))
            {
                ContainerResources.publish(framework.getBundleContext(), settings);
            }
            bundle.start();
        }
        return framework;
    }

    /**
     * Maps the symbolic name of each bundle on the class path (a jar, or the build output folder) to
     * its "reference:" location.
     */
    private static Map<String, String> findBundles() throws IOException
    {
        Map<String, String> locations = new HashMap<String, String>();
        // Finds every manifest visible to the class loader, in jars and in folders alike.
        Enumeration<URL> manifests = NitroServer.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements())
        {
            URL url = manifests.nextElement();
            Manifest manifest;
            try (InputStream in = url.openStream())
            {
                manifest = new Manifest(in);
            }
            String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            if (name == null)
            {
                // A jar whose manifest has no symbolic name is not a bundle and is skipped.
                continue;
            }
            File file;
            if ("jar".equals(url.getProtocol()))
            {
                // For a jar, the location is the jar file itself.
                file = new File(URI.create(((JarURLConnection)url.openConnection()).getJarFileURL().toString()));
            }
            else
            {
                // For a folder, the location is two levels above the manifest: the folder that
                // holds META-INF, such as target/classes.
                file = new File(URI.create(url.toString())).getParentFile().getParentFile();
            }
            // Directives after the name, such as ";singleton:=true", are cut off, and the first
            // manifest found for a name wins. The "reference:" prefix makes the framework use the
            // file in place instead of copying it.
            locations.putIfAbsent(name.split(";")[0].trim(), "reference:" + file.toURI());
        }
        return locations;
    }
}
