/*
 * Checks setup, version and health endpoints over HTTP against the shared program that
 * RunningProgram starts. The pages seen before setup were captured by RunningProgram in static
 * fields and are compared here with the live pages seen after setup. One test builds an internal
 * application in place: it exports an application's archive, deletes the application, and then
 * registers a dynamic proxy in the program's service registry so that the phase-2 install action
 * can restore the application from that archive. The registration is removed in finally.
 */
package com.ibm.form.nitro.endpoints.setup;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.ibm.form.nitro.platform.ProgramParts;
import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * Setup, versions and health through HTTP, behind the licence check, on the database that
 * RunningProgram set up through the phase-1 page.
 */
public class SetupHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once before any test, and every request below goes to the program it brings up.
        RunningProgram.start();
    }

    @Test
    public void phase1ListsMissingTablesThenPointsToPhase2() throws Exception
    {
        // Before setup: the tables are missing, with the groups to create.
        assertEquals("/setupPhase1", RunningProgram.sSetupHeaderBeforeSetup);
        // Before setup, phase 1 listed the core group as missing, at 0.0.0.
        assertTrue(RunningProgram.sPhase1PageBeforeSetup.contains("Nitro Core/0.0.0"));
        // after setup
        String page = get("/setupPhase1?nl=en", null).text();
        assertTrue(page, page.contains("id=\"toPhase2\""));
        assertEquals("/secure/org/setup", get("/internalSetup?originatingContext=/", null).header("X-Nitro-Setup"));
    }

    @Test
    public void setupPageSendsTheBrowserToThePhaseToRun() throws Exception
    {
        // the platform's /setup, which the not-set-up page links to: phase 1 before setup, phase 2 after
        assertTrue(RunningProgram.sSetupPageBeforeSetup, RunningProgram.sSetupPageBeforeSetup.endsWith("/setupPhase1"));
        // After setup, /setup redirects to phase 2 and keeps the nl query; any deeper path under
        // /setup answers 404.
        Response setup = get("/setup?nl=fr", null);
        assertEquals(302, setup.mStatus);
        assertTrue(setup.header("Location"), setup.header("Location").endsWith("/secure/org/setup?nl=fr"));
        assertEquals(404, get("/setup/other", null).mStatus);
        assertEquals(200, get("/setupPhase1?nl=en", null).mStatus);
    }

    @Test
    public void updateStatusCountsTheStepsOfKnownGroups() throws Exception
    {
        // startVersion is a comma-separated list of group/version pairs, and the answer is steps
        // done over total steps, here 2/2 for the two known groups.
        Response status = get("/setupPhase1/statusUpdateTables?startVersion=Nitro%20Core/0.0.0,Nitro%20CMIS/0.0.0", null);
        assertEquals("2/2", status.text());
        // A group the program does not know makes the status call answer 500.
        assertEquals(500, get("/setupPhase1/statusUpdateTables?startVersion=Unknown/0.0.0", null).mStatus);
        // One "key: version" line for each table group, each ending in a newline.
        assertEquals("core: 1.0.0\ncmis: 1.0.0\n", get("/version/tables", null).text());
    }

    @Test
    public void phase2ActionsNeedTheAdminRole() throws Exception
    {
        // An admin gets the phase-2 page and its actions, while an appId with no installation
        // behind it answers 500.
        assertTrue(get("/secure/org/setup?nl=en", "admin").text().contains("Phase 2"));
        assertEquals("Upgrade started", get("/secure/org/setup/startAppUpgrade", "admin").text());
        assertEquals("Skip complete", get("/secure/org/setup/skipFailedApps", "admin").text());
        assertEquals(500, get("/secure/org/setup/installInternalApp?appId=none", "admin").mStatus);
        // The same actions answer 403 to a user who is not an admin.
        assertEquals(403, get("/secure/org/setup/startAppUpgrade", "user").mStatus);
        assertEquals(403, get("/secure/org/setup/skipFailedApps", "user").mStatus);
        // the gate is open
        assertTrue(get("/secure/org/ide/manager.html", "admin", "Accept", "text/html").text().contains("id=\"manager\""));
    }

    @Test
    public void internalApplicationThatAComponentProvidesIsInstalled() throws Exception
    {
        // An internal application, here the archive of an application exported and deleted
        String uid = UUID.randomUUID().toString();
        // Creates an application, exports its source archive and deletes it, so the later install
        // has something to restore.
        ProgramParts.createApp(uid, "Internal app", "admin");
        byte[] archive = get("/secure/org/app/" + uid + "/archive?mode=source&submitted=false", "admin").mBody;
        // The same freedomIdentifyKey value goes in both the query and a cookie.
        assertEquals(200, send("DELETE", "/secure/org/app/" + uid + "?freedomIdentifyKey=k", "admin", null, null,
                "Cookie", "freedomIdentifyKey=k").mStatus);
        // The interface is loaded through ProgramParts.program(), so the proxy implements the
        // class that the program's own loader sees and not a copy from the test's loader.
        Class<?> type = ProgramParts.program().loadClass("com.ibm.form.builder.service.archive.IInternalAppInstallation");
        // getArchive returns a new stream on every call, so the archive can be read more than
        // once. equals and hashCode work by identity so that the registry can hold the proxy, and
        // any other boolean method answers false, because returning null for a primitive result
        // would throw.
        Object installation = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getApplicationId": return uid;
                case "getArchive": return new ByteArrayInputStream(archive);
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        // Registered under the interface name with no properties, and unregistered in finally so
        // that later tests do not see it.
        ServiceRegistration<?> registration = ProgramParts.program().getBundleContext().registerService(type.getName(), installation, null);
        try
        {
            // Installing by uid brings the deleted application back, and its Atom entry shows the
            // name again.
            assertEquals("Install complete", get("/secure/org/setup/installInternalApp?appId=" + uid, "admin").text());
            assertTrue(get("/secure/org/app/" + uid, "admin", "Accept", "application/atom+xml").text().contains("Internal app"));
        }
        finally
        {
            registration.unregister();
        }
    }

    @Test
    public void healthVersionsAndBundles() throws Exception
    {
        // The anonymous ping answers OK, and the secured ping answers OK after running the DB
        // check.
        assertEquals("OK", get("/anon/org/ping", null).text());
        assertEquals("OK", get("/secure/org/ping?checks=DB", "admin").text());
        assertTrue(get("/version", null, "Accept", "text/plain").text().startsWith("build: "));
        assertEquals(get("/version/build", null).text(), "1.0.0");
        assertTrue(get("/version/dependencies", null).text().contains("database: "));
        // The version of one table group comes back as plain text, and a group name that is not
        // known answers 404.
        assertEquals("1.0.0", get("/version/tables/core", null).text());
        assertEquals(404, get("/version/tables/unknown", null).mStatus);
        // The JSON form of /version includes the tables object keyed by group.
        assertTrue(get("/version", null, "Accept", "application/json").text().contains("\"tables\":{\"core\""));
        assertTrue(get("/bundle", null, "Accept", "text/plain").text().contains("com.ibm.form.nitro: ACTIVE"));
    }
}
