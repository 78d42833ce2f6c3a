/*
 * Checks what an unsigned visitor may do on the anonymous paths. The checks run against two
 * applications deployed once for the class: one only for signed-in users and one open to anonymous
 * users. The same request goes to both, and the results must differ. The secure app gives an
 * access-denied redirect, 401 or 404, while the open app gives the page or the data. Records to
 * print are created as the user "user", so the visitor reads someone else's record.
 */
package com.ibm.form.nitro.endpoints.anon;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;
import com.ibm.form.nitro.service.deployer.DeployedApplication;

/**
 * A visitor who is not signed in, on "/anon/org/...": refused on an application for signed-in
 * users only, served on one open to anonymous users.
 */
public class VisitorHttpTest
{
    private static DeployedApplication sSecure;

    private static DeployedApplication sAnon;

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
        // true makes the application open to anonymous users, as the tests below rely on.
        sSecure = new DeployedApplication("Visitor test secure", false);
        sAnon = new DeployedApplication("Visitor test anon", true);
    }

    private static String anon(DeployedApplication pApp, String pPath)
    {
        return "/anon/org/app/" + pApp.mUid + pPath;
    }

    private static Response submit(DeployedApplication pApp, String pSubject) throws Exception
    {
        // The request is unsigned, and pressedButton "submit" makes it a submitted record.
        return send("POST", "/anon/org/data/" + pApp.mUid + "/Trip", null, "application/json",
                ("{\"pressedButton\":\"submit\",\"subject\":\"" + pSubject + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static String printOfUsersRecord(DeployedApplication pApp) throws Exception
    {
        // The record is created as "user", and its uid is cut from the JSON reply with a regex.
        // (?s) lets .* cross line breaks, and the pattern needs a space after the colon.
        String record = pApp.createRecord("Trip", "user", "{\"pressedButton\":\"submit\",\"subject\":\"Printed\"}").text();
        return anon(pApp, "/print/index.html?form=Trip&id=" + record.replaceAll("(?s).*\"uid\": \"([^\"]+)\".*", "$1"));
    }

    @Test
    public void theVisitorIsTheGuest() throws Exception
    {
        String user = get("/anon/org/user", null).text();
        // An unsigned visitor is served as the guest user, checked by login id and user type.
        assertTrue(user, user.startsWith("{\"loginId\":\"Anonymous Guest User\"") && user.contains("\"userType\":\"guest\""));
    }

    @Test
    public void launchAndPrintAreDeniedOnASecureAppAndServedOnAnAnonymousOne() throws Exception
    {
        // A denied page answers with a redirect to the accessdenied notification rather than an
        // error status.
        assertTrue(get(anon(sSecure, "/launch/index.html?form=Trip"), null).header("Location").contains("/anon/org/notify/accessdenied.html"));
        assertTrue(get(anon(sAnon, "/launch/index.html?form=Trip"), null).text().contains("<body class=\"launch anon\""));
        assertTrue(get(printOfUsersRecord(sSecure), null).header("Location").contains("/anon/org/notify/accessdenied.html"));
        assertTrue(get(printOfUsersRecord(sAnon), null).text().contains(">Printed</span>"));
    }

    @Test
    public void dataIsRefusedOnASecureAppAndCreatedAndListedOnAnAnonymousOne() throws Exception
    {
        // The secure app refuses the visitor's record with 401 and hides its listing with 404.
        assertEquals(401, submit(sSecure, "Refused").mStatus);
        assertEquals(404, get("/anon/org/data/" + sSecure.mUid + "/Trip?format=json", null).mStatus);
        Response created = submit(sAnon, "By a visitor");
        assertEquals(201, created.mStatus);
        // The new record is credited to the guest login.
        assertTrue(created.text().contains("\"login\": \"Anonymous Guest User\""));
        assertTrue(get("/anon/org/data/" + sAnon.mUid + "/Trip?format=json", null).text().contains("\"subject\": \"By a visitor\""));
    }

    @Test
    public void resultsLandOnTheSecurePageOrTheAnonymousOne() throws Exception
    {
        for (DeployedApplication app : new DeployedApplication[] { sSecure, sAnon })
        {
            // The landing address sends each app's results to its own side, secure for the
            // signed-in app and anon for the open one, with anything after index.html allowed.
            String location = get("/landing/org/app/" + app.mUid + "/results", null).header("Location");
            assertTrue(location, location.matches("http://localhost:[0-9]+/" + (app == sAnon ? "anon" : "secure") + "/org/app/" + app.mUid + "/results/index.html.*"));
        }
    }
}
