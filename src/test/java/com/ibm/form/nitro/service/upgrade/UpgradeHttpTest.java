/*
 * Deploys an application, marks its dependency rows in the database as written by endpoint version
 * 0.9.0, clears the upgrader's up-to-date flag, then starts the upgrade through the setup endpoint
 * and polls the launch URL until it stops redirecting to the upgrade-pending page. It then reads
 * the rows back and expects version 1.0.0. The database is reached with the URL and credentials
 * from the framework's properties.
 */
package com.ibm.form.nitro.service.upgrade;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.service.deployer.DeployedApplication;

/**
 * The background upgrade of an application deployed by an older version of the program.
 */
public class UpgradeHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void olderApplicationIsUpgradedInTheBackground() throws Exception
    {
        DeployedApplication app = new DeployedApplication("Upgrade test", false);
        BundleContext context = RunningProgram.sFramework.getBundleContext();
        String sql = "UPDATE FREEDOM.APP_DEPENDENCIES SET ENDPOINT_VERSION = ? WHERE APP_ID = ?";
        try (Connection connection = DriverManager.getConnection(context.getProperty("nitro.db.url"), context.getProperty("nitro.db.user"),
                context.getProperty("nitro.db.password")))
        {
            // The application's source and files are of version 0.9.0, as the program starts with them.
            try (PreparedStatement statement = connection.prepareStatement(sql))
            {
                statement.setString(1, "0.9.0");
                statement.setString(2, app.mUid);
                // The application has two dependency rows, and both are marked.
                assertEquals(2, statement.executeUpdate());
            }
            for (Bundle bundle : context.getBundles())
            {
                // The class is loaded from the program's bundle so the static instance changed is
                // the one the program uses, not a copy from the test's class path.
                if ("com.ibm.form.nitro".equals(bundle.getSymbolicName()))
                {
                    Class<?> upgrader = bundle.loadClass(ApplicationUpgrader.class.getName());
                    // Clearing the flag keeps the upgrader from skipping the check of all
                    // applications.
                    upgrader.getField("mAllAppsAreUpToDate").setBoolean(upgrader.getField("sInstance").get(null), false);
                }
            }
            String launch = "/secure/org/app/" + app.mUid + "/launch/index.html?form=Trip";
            assertEquals("Upgrade started", get("/secure/org/setup/startAppUpgrade", "admin").text());
            // While the upgrade runs, the launch URL redirects to the upgrade-pending page.
            assertTrue(get(launch, "user").header("Location").contains("/anon/org/notify/upgradepending.html"));
            // Polling stops at 200 or after 60 tries of 500 ms, about 30 seconds; the assertion
            // below fails if the upgrade never ended.
            for (int i = 0; i < 60 && get(launch, "user").mStatus != 200; i++)
            {
                Thread.sleep(500);
            }
            assertEquals(200, get(launch, "user").mStatus);
            try (PreparedStatement statement = connection.prepareStatement("SELECT DISTINCT ENDPOINT_VERSION FROM FREEDOM.APP_DEPENDENCIES WHERE APP_ID = ?"))
            {
                statement.setString(1, app.mUid);
                ResultSet result = statement.executeQuery();
                assertTrue(result.next());
                // With DISTINCT a single row means every row of the application now has the same
                // version.
                assertEquals("1.0.0", result.getString(1));
            }
        }
    }
}
