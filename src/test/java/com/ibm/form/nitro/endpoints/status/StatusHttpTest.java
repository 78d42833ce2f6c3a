/*
 * Deploys a records application once for the class and asks its status probes, over HTTP, what
 * admin and user may do. The answers are plain text: TRUE or FALSE for a form-level operation, and
 * for a record the permission letters that are both asked for and held.
 */
package com.ibm.form.nitro.endpoints.status;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.endpoints.data.RecordsApplication;

/**
 * The permission probes answer for admin (the reviewer) and user as the records application's
 * access rules say: the Request form is open to everyone, the Note form is the reviewer's alone.
 */
public class StatusHttpTest
{
    /**
     * The probe base path, whose last segment must match the name given at deployment.
     */
    private static final String STATUS = "/secure/org/status/records-status/";

    private static RecordsApplication sApp;

    @BeforeClass
    public static void deploy() throws Exception
    {
        // Deployed once under records-status, the same name that STATUS carries.
        sApp = RecordsApplication.deploy("records-status");
    }

    @Test
    public void probesFollowTheStagePermissions() throws Exception
    {
        // Only the reviewer, admin, may create a Note, while everyone may create a Request.
        assertEquals("TRUE", get(STATUS + "Note/CREATE", "admin").text());
        assertEquals("FALSE", get(STATUS + "Note/CREATE", "user").text());
        assertEquals("TRUE", get(STATUS + "Request/CREATE", "user").text());
        // Creates a record through the deployed application, so the existence probe and the
        // per-record probes have a uid to ask about.
        String uid = sApp.create("Probe", 1, "");
        assertEquals("TRUE", get(STATUS + "Request/CREATOR/exists", "admin").text());
        // at the review stage only the reviewer may delete
        assertEquals("D", get(STATUS + "Request/" + uid + "/CRUD?permissions=D", "admin").text());
        // Of the letters asked for, the answer holds those the caller has: D for admin, nothing
        // for user.
        assertEquals("", get(STATUS + "Request/" + uid + "/CRUD?permissions=D", "user").text());
    }
}
