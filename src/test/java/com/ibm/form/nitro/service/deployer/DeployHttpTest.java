package com.ibm.form.nitro.service.deployer;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * Compiling, deploying, stopping, redeploying and undeploying applications through the
 * application service, behind the licence check.
 */
public class DeployHttpTest
{
    private static DeployedApplication sApp;

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
        sApp = new DeployedApplication("Deploy test A", false);
    }

    @Test
    public void compileWritesTheLatestSourceAndCanBeRemoved() throws Exception
    {
        DeployedApplication app = new DeployedApplication("Deploy test B", false);
        String compiled = "/secure/org/app/" + app.mUid + "/compiled/latest";
        Response response = app.compile();
        assertTrue(response.text(), response.text().contains("/compiled/latest\" rel=\"self\""));
        assertTrue(get(compiled, "designer").text().contains("<sync xmlns=\"\">true</sync>"));
        assertEquals(204, send("DELETE", compiled, "designer", null, null).mStatus);
        assertEquals(404, get(compiled, "designer").mStatus);
        // a source other than the latest is refused
        assertEquals(400, send("POST", "/secure/org/app/" + app.mUid + "/compiled", "designer", DeployedApplication.ATOM,
                DeployedApplication.bytes("<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>c</title><link rel=\"source\" href=\"source/1\"/></entry>")).mStatus);
    }

    @Test
    public void designWithoutSecuritySectionIsSavedAndRedeployed() throws Exception
    {
        DeployedApplication app = new DeployedApplication("Deploy test S", false);
        String open = app.source(false).replaceFirst("(?s)<security>.*</security>", "");
        assertEquals(200, send("PUT", "/secure/org/app/" + app.mUid, "designer", DeployedApplication.ATOM,
                DeployedApplication.bytes(DeployedApplication.entry(open))).mStatus);
        assertEquals(200, app.compile().mStatus);
        assertEquals(200, app.deploy("PUT", "/latest", true).mStatus);
    }

    @Test
    public void deployedStateReadsBackAndStopDeactivatesTheLaunchPage() throws Exception
    {
        String launch = "/secure/org/app/" + sApp.mUid + "/launch/index.html?form=Trip";
        String state = get("/secure/org/app/" + sApp.mUid + "/deployed/latest", "designer").text();
        assertTrue(state, state.contains("<deployStatus deployed=\"true\" started=\"true\" sync=\"true\"/>"));
        assertTrue(state, state.contains("rel=\"run-application\""));
        assertTrue(sApp.deploy("PUT", "/latest", false).text().contains("started=\"false\""));
        assertTrue(get(launch, "user").header("Location").endsWith("/anon/org/notify/appnotactive.html"));
        assertEquals(200, sApp.deploy("PUT", "/latest", true).mStatus);
        assertEquals(200, get(launch, "user").mStatus);
        // settings that hold no deploy status deploy as well
        assertEquals(200, send("POST", "/secure/org/app/" + sApp.mUid + "/deployed", "designer", DeployedApplication.ATOM,
                DeployedApplication.bytes(DeployedApplication.entry("<deploySettings ></deploySettings>")), "Accept", DeployedApplication.ATOM).mStatus);
        assertEquals(200, get(launch, "user").mStatus);
    }

    @Test
    public void designChangeAltersTheRecordTablesOnRedeploy() throws Exception
    {
        // A saved design redeployed: the records of both forms take the new field
        DeployedApplication app = new DeployedApplication("Deploy test C", false);
        assertTrue(app.createRecord("Expense", "user", "{\"pressedButton\":\"submit\",\"subject\":\"a\"}").text().contains("\"subject\": \"a\""));
        assertEquals(200, app.save(true).mStatus);
        assertEquals(200, app.compile().mStatus);
        assertEquals(200, app.deploy("PUT", "/latest", true).mStatus);
        for (String form : new String[] { "Expense", "Trip" })
        {
            String record = app.createRecord(form, "user", "{\"pressedButton\":\"submit\",\"subject\":\"b\",\"note\":\"kept\"}").text();
            assertTrue(record, record.contains("\"note\": \"kept\""));
        }
    }

    @Test
    public void undeployRemovesTheRunningApplication() throws Exception
    {
        DeployedApplication app = new DeployedApplication("Deploy test D", false);
        assertEquals(200, send("DELETE", "/secure/org/app/" + app.mUid + "/deployed/latest", "designer", null, null, "Accept", DeployedApplication.ATOM).mStatus);
        assertEquals(204, get("/secure/org/app/" + app.mUid + "/deployed/latest", "designer").mStatus);
        assertTrue(get("/secure/org/app/" + app.mUid + "/launch/index.html", "user").header("Location").contains("/notify/unknownurl.html"));
    }

    @Test
    public void deployedApplicationIsListed() throws Exception
    {
        assertTrue(get("/secure/org/app/published?pageSize=100", "designer", "Accept", DeployedApplication.ATOM).text().contains("Deploy test A"));
        String deployed = get("/secure/org/app/deployed?groupId=UseApplicationsUsers&pageSize=100", "designer", "Accept", DeployedApplication.ATOM).text();
        assertTrue(deployed, deployed.contains("Deploy test A"));
        assertEquals(404, get("/secure/org/app/deployed?groupId=NoSuchGroup", "designer", "Accept", DeployedApplication.ATOM).mStatus);
    }

    @Test
    public void deployedApplicationsSortByTitle() throws Exception
    {
        // Titles in the other order than their uids
        new DeployedApplication("ffffffff-0000-4000-8000-000000000003", "Deploy sort Amber", false);
        new DeployedApplication("00000000-0000-4000-8000-000000000003", "Deploy sort Bronze", false);
        String deployed = "/secure/org/app/deployed?groupId=UseApplicationsUsers&pageSize=100&sortBy=name&order=";
        String asc = get(deployed + "asc", "designer", "Accept", DeployedApplication.ATOM).text();
        assertTrue(asc, asc.indexOf(">Deploy sort Amber<") < asc.indexOf(">Deploy sort Bronze<") && asc.contains(">Deploy sort Amber<"));
        String desc = get(deployed + "desc", "designer", "Accept", DeployedApplication.ATOM).text();
        assertTrue(desc, desc.indexOf(">Deploy sort Bronze<") < desc.indexOf(">Deploy sort Amber<") && desc.contains(">Deploy sort Bronze<"));
    }
}
