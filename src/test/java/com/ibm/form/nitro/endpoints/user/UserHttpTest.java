/*
 * Checks, over HTTP and for each role, what the signed-in user sees: the who-am-I JSON, searches
 * of the member directory in Atom, JSON and XML, validation of names sent as XML, tasks, and the
 * notifications banner. The banner test changes a program-wide setting through another test
 * class's helper, polls the anonymous endpoint until the setting shows, and resets it in finally.
 * Every test uses the one program that start brings up.
 */
package com.ibm.form.nitro.endpoints.user;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.freedom.service.application.ApplicationDesignHttpTest;

/**
 * The signed-in user through HTTP, behind the licence check: who am I, the member directory and
 * the validation of names, tasks and the notifications banner.
 */
public class UserHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once before any test, and every request below goes to the program it brings up.
        RunningProgram.start();
    }

    @Test
    public void whoAmIDiffersByRoleAndTheRealmIsConsistent() throws Exception
    {
        // The admin's JSON starts with loginId and orgId, and both canEdit and isAdmin are true.
        String admin = get("/secure/org/user", "admin").text();
        assertTrue(admin, admin.startsWith("{\"loginId\":\"admin\",\"orgId\":\"1\"") && admin.contains("\"canEdit\":\"true\"")
                && admin.contains("\"isAdmin\":\"true\""));
        // A designer may edit but is not an admin, while a plain user may not edit.
        String designer = get("/secure/org/user", "designer").text();
        assertTrue(designer, designer.contains("\"displayName\":\"Designer\"") && designer.contains("\"canEdit\":\"true\"")
                && designer.contains("\"isAdmin\":\"false\""));
        String user = get("/secure/org/user", "user").text();
        assertTrue(user, user.contains("\"email\":\"user@localhost\"") && user.contains("\"canEdit\":\"false\""));
        assertEquals("{\"isInconsistentRealmInfo\":false}", get("/secure/org/user/checkRealmInfo", "user").text());
    }

    @Test
    public void searchesAndValidatesMembers() throws Exception
    {
        // A partial query, desi, finds the designer, returned as Atom with an empty namespace on
        // the user element.
        String users = get("/secure/org/members/users?q=desi", "designer", "Accept", "application/atom+xml").text();
        assertTrue(users, users.contains("<user xmlns=\"\"><id>designer</id><loginName>designer</loginName><displayName>Designer</displayName>"));
        String json = get("/secure/org/members?q=Users", "designer", "Accept", "application/json").text();
        assertTrue(json, json.contains("\"title\":\"Members\"") && json.contains("EditApplicationsUsers"));
        // A group search returns groups whose id matches, admin first, and no users.
        String groups = get("/secure/org/members/groups?q=admin", "designer", "Accept", "application/xml").text();
        assertTrue(groups, groups.startsWith("<resultSet><group><id>admin</id>") && groups.contains("<group><id>AdministrativeUsers</id>") && !groups.contains("<user>"));
        byte[] names = "<validate><user>designer</user><user>nobody</user></validate>".getBytes(StandardCharsets.UTF_8);
        // A known name is listed as valid with its id and display name, and an unknown one is
        // listed as invalid.
        assertEquals("<result><valid><user id=\"designer\" displayName=\"Designer\">designer</user></valid><invalid><user>nobody</user></invalid></result>",
                send("PUT", "/secure/org/validate/members", "designer", "application/xml", names, "Accept", "application/xml").text());
        // a name of text and CDATA comes whole
        names = "<validate><user>Tom <![CDATA[&]]> Jerry</user></validate>".getBytes(StandardCharsets.UTF_8);
        String tom = send("PUT", "/secure/org/validate/members", "designer", "application/xml", names, "Accept", "application/xml").text();
        // The text and the CDATA section join into a single name, and & is escaped again in the
        // answer.
        assertTrue(tom, tom.contains("<invalid><user>Tom &amp; Jerry</user></invalid>"));
    }

    @Test
    public void tasksAndNotificationsBanner() throws Exception
    {
        assertTrue(get("/secure/org/tasks", "user").text().startsWith("{\"tasks\":[{\"id\":\"1\""));
        // A user with no notifications gets an empty object.
        assertEquals("{}", get("/secure/org/notifications", "user").text());
        ApplicationDesignHttpTest.setNitroSetting("notificationMessage", "Down <b>tonight</b><script>x()</script>");
        try
        {
            String banner = null;
            // Polls up to 50 times, 100 ms apart, until "priority" appears, since the new setting
            // does not show at once.
            for (int i = 0; i < 50 && !(banner = get("/anon/org/notifications", null).text()).contains("priority"); i++)
            {
                Thread.sleep(100);
            }
            // The b element is kept, while the script element and its content are dropped.
            assertEquals("{\"priorityNotification\":\"Down <b>tonight</b>\"}", banner);
        }
        finally
        {
            // Reset in finally so that the banner is empty again for other tests.
            ApplicationDesignHttpTest.setNitroSetting("notificationMessage", null);
        }
    }
}
