/*
 * Checks the administration endpoints of the running program over HTTP, calling them as the admin
 * user unless a test says otherwise. putConfig and putSettings replace the whole admin
 * configuration. Every test that changes a setting therefore stores empty settings again in a
 * finally block, which keeps the sROLES roles in place for the others. ProgramParts creates,
 * deploys and fills applications directly. The tests then read the apps' statistics, page and sort
 * the cloud listing, move attachment content into a folder and run the statistics timer by hand.
 */
package com.ibm.form.nitro.endpoints.admin;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.form.nitro.platform.ProgramParts;
import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * Administration through HTTP, behind the licence check: the configuration catalogue, app
 * statistics and their timer, attachment storage.
 */
public class AdminHttpTest
{
    /** The roles of users.properties, as the admin configuration stores them. */
    private static final String sROLES = "\"roles\":{\"AdministrativeUsers\":{\"groups\":[\"AdministrativeUsers\"]},"
            + "\"SuperAdminUsers\":{\"groups\":[\"SuperAdminUsers\"]},\"EditApplicationsUsers\":{\"groups\":[\"EditApplicationsUsers\"]},"
            + "\"UseApplicationsUsers\":{\"groups\":[\"UseApplicationsUsers\"]}}";

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    /** Stores the admin configuration with the roles of users.properties and these settings. */
    public static Response putConfig(String pUser, String pRoles, String pSettings) throws Exception
    {
        // The whole configuration is replaced: the given roles, the settings wrapped in braces and
        // an empty set of service authorizations. pSettings is the inside of an object, so ""
        // means no settings at all.
        String data = "{\"data\":{" + pRoles + ",\"settings\":{" + pSettings
                + "},\"services\":{\"serviceAuthorizations\":{\"entries\":{}}}}}";
        return send("PUT", "/secure/org/admin/config", pUser, "application/json", data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Changes settings while keeping the roles of sROLES; putSettings("") is what the tests call
     * to undo their settings.
     */
    public static Response putSettings(String pSettings) throws Exception
    {
        return putConfig("admin", sROLES, pSettings);
    }

    /**
     * Fails with the body as the message unless the status is 200, and otherwise parses the body
     * as a JSON object.
     */
    private static JsonObject json(Response pResponse)
    {
        assertEquals(pResponse.text(), 200, pResponse.mStatus);
        return JsonParser.parseString(pResponse.text()).getAsJsonObject();
    }

    @Test
    public void configurationIsReadAndChangedButNotToRemoveTheCallersAdminRole() throws Exception
    {
        // These roles leave admin out of AdministrativeUsers, so the change would take away the
        // caller's own admin role. It is refused with 500 and the key CONFIG_CHANGE_NOT_ALLOWED.
        Response refused = putConfig("admin", "\"roles\":{\"AdministrativeUsers\":{\"users\":[\"designer\"]}}", "");
        assertEquals(500, refused.mStatus);
        assertTrue(refused.text(), refused.text().contains("CONFIG_CHANGE_NOT_ALLOWED"));
        assertEquals(200, putSettings("\"adminInfo1\":\"call 42\"").mStatus);
        // includeDirectoryData adds the directory's groups under data, and the test expects at
        // least three of them.
        JsonObject config = json(get("/secure/org/admin/config?includeDirectoryData=true", "admin"));
        JsonObject data = config.getAsJsonObject("data");
        assertEquals("call 42", data.getAsJsonObject("settings").get("adminInfo1").getAsString());
        assertEquals("AdministrativeUsers", data.getAsJsonObject("roles").getAsJsonObject("AdministrativeUsers")
                .getAsJsonArray("groups").get(0).getAsString());
        assertTrue(data.getAsJsonObject("directoryData").getAsJsonArray("groups").size() >= 3);
        // The last updater is recorded by display name, Administrator, not by the login id admin.
        assertEquals("Administrator", config.getAsJsonObject("meta").get("lastUpdatedBy").getAsString());
        assertTrue(get("/secure/org/admin/config?getDefault=true", "admin").text().contains("\"allAuthenticated\":true"));
        // A plain user cannot read the configuration; any status other than 200 is accepted.
        assertNotEquals(200, get("/secure/org/admin/config", "user").mStatus);
        assertEquals(200, putSettings("").mStatus);
    }

    @Test
    public void statisticsOfAllAppsAndOneAppAsJsonAndXlsx() throws Exception
    {
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        ProgramParts.createApp(first, "Stats one", "admin");
        ProgramParts.createApp(second, "Stats two", "designer");
        // forceRefresh makes the list hold the apps created just now; without it the listing can
        // lag, as the timer test shows.
        String all = get("/secure/org/admin/apps?forceRefresh=true&includeAdmins=true&format=json", "admin").text();
        assertTrue(all, all.contains(first) && all.contains(second) && all.contains("\"login\":\"designer\""));
        JsonObject one = json(get("/secure/org/admin/apps/" + second, "admin"));
        assertEquals("Stats two", one.get("name").getAsString());
        assertEquals("designer", one.getAsJsonObject("creator").get("login").getAsString());
        // An unknown app uid gives 404.
        assertEquals(404, get("/secure/org/admin/apps/" + UUID.randomUUID(), "admin").mStatus);

        Response xlsx = get("/secure/org/admin/apps?format=xlsx&filename=stats.xlsx", "admin");
        assertEquals(200, xlsx.mStatus);
        assertTrue(xlsx.header("Content-Disposition").contains("stats.xlsx"));
        // An xlsx file is a zip archive, so its body must begin with the two bytes PK.
        assertEquals("PK", new String(xlsx.mBody, 0, 2, StandardCharsets.US_ASCII));
        // Each of these is refused with 400: a file name that is not .xlsx, forms included in an
        // xlsx export, and a format other than json or xlsx.
        assertEquals(400, get("/secure/org/admin/apps?format=xlsx&filename=stats.txt", "admin").mStatus);
        assertEquals(400, get("/secure/org/admin/apps?format=xlsx&includeForms=true", "admin").mStatus);
        assertEquals(400, get("/secure/org/admin/apps?format=csv", "admin").mStatus);
        // the feature, enabled by display name
        try
        {
            assertEquals(200, putSettings("\"feature.appStats\":\"Somebody\"").mStatus);
            // While the feature names another display name, the admin's read of one app fails with
            // 500; naming Administrator allows it again.
            assertEquals(500, get("/secure/org/admin/apps/" + second, "admin").mStatus);
            assertEquals(200, putSettings("\"feature.appStats\":\"Administrator\"").mStatus);
            assertEquals(200, get("/secure/org/admin/apps/" + second, "admin").mStatus);
        }
        finally
        {
            putSettings("");
        }
    }

    @Test
    public void appsCloudIsPaged() throws Exception
    {
        ProgramParts.createApp(UUID.randomUUID().toString(), "Cloud one", "admin");
        ProgramParts.createApp(UUID.randomUUID().toString(), "Cloud two", "admin");
        // Pages count from 1. With one app per page, the first two pages must hold different apps,
        // and total counts all apps, which here means at least the two just made.
        JsonObject first = json(get("/secure/org/admin/apps-cloud?pageSize=1&page=1", "admin"));
        JsonObject second = json(get("/secure/org/admin/apps-cloud?pageSize=1&page=2", "admin"));
        assertTrue(first.get("total").getAsInt() >= 2);
        assertEquals(1, first.getAsJsonArray("apps").size());
        assertNotEquals(first.getAsJsonArray("apps").get(0).getAsJsonObject().get("uid"),
                second.getAsJsonArray("apps").get(0).getAsJsonObject().get("uid"));
        // size is not a sort key this endpoint takes, so the request fails.
        assertNotEquals(200, get("/secure/org/admin/apps-cloud?sortBy=size", "admin").mStatus);
    }

    @Test
    public void appsCloudSortsByEachKeyItTakes() throws Exception
    {
        // Titles in another order than their uids, two designers, one app published
        String amber = "ffffffff-0000-4000-8000-000000000074";
        // By uid the order is Bronze, Copper, Amber, while by title it is Amber, Bronze, Copper. A
        // list sorted by name therefore cannot come from uid order.
        ProgramParts.createApp(amber, "Cloud sort Amber", "admin");
        ProgramParts.createApp("00000000-0000-4000-8000-000000000074", "Cloud sort Bronze", "designer");
        ProgramParts.createApp("77777777-0000-4000-8000-000000000074", "Cloud sort Copper", "admin");
        // Only Amber is deployed, so there is one published app among apps that are only saved.
        ProgramParts.deploy(amber);
        // Other tests' apps share the list, so the three titles are looked for as an adjacent run
        // in title order.
        assertTrue(String.join(",", appsCloud("name", "name")).contains("Cloud sort Amber,Cloud sort Bronze,Cloud sort Copper"));
        assertTrue(String.join(",", appsCloud("name&order=desc", "name")).contains("Cloud sort Copper,Cloud sort Bronze,Cloud sort Amber"));
        List<String> states = appsCloud("status", "state");
        assertTrue(states.toString(), states.contains("published") && states.contains("saved"));
        // The states read off a list sorted by status must already be in ascending string order,
        // and in descending order for desc.
        assertEquals(states.stream().sorted().collect(Collectors.toList()), states);
        states = appsCloud("status&order=desc", "state");
        assertEquals(states.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()), states);
        for (String order : new String[] { "asc", "desc" })
        {
            // each designer's apps come together
            List<String> owners = appsCloud("designer_id&order=" + order, "owners");
            // Counts runs of equal neighbouring owners: index 0 starts a run and each change of
            // owner starts another. When each owner's apps come together, runs equals the number
            // of distinct owners. For example, admin,admin,designer gives 2 runs for 2 owners,
            // while admin,designer,admin gives 3 runs for 2 owners.
            long runs = IntStream.range(0, owners.size()).filter(i -> i == 0 || !owners.get(i).equals(owners.get(i - 1))).count();
            assertEquals(owners.toString(), owners.stream().distinct().count(), runs);
        }
    }

    /** The field pField of every app of the admin's list sorted by pSortBy. */
    private static List<String> appsCloud(String pSortBy, String pField) throws Exception
    {
        List<String> values = new ArrayList<String>();
        // A page size of 1000 fetches the whole list at once, so the order can be checked across
        // all apps.
        for (JsonElement app : json(get("/secure/org/admin/apps-cloud?pageSize=1000&sortBy=" + pSortBy, "admin")).getAsJsonArray("apps"))
        {
            values.add(app.getAsJsonObject().get(pField).getAsString());
        }
        return values;
    }

    @Test
    public void attachmentsAreCountedAndMovedToTheFileSystem() throws Exception
    {
        String app = UUID.randomUUID().toString();
        ProgramParts.createApp(app, "Attachments", "admin");
        ProgramParts.deploy(app);
        // attach returns the attachment's JSON, which submit places as the receipt value; the
        // third attachment goes into no record.
        String receipt = ProgramParts.attach(app, "receipt.txt", "receipt content");
        ProgramParts.submit(app, "\"subject\":\"with receipt\",\"receipt\":" + receipt);
        String invoice = ProgramParts.attach(app, "invoice.txt", "invoice content");
        ProgramParts.submit(app, "\"subject\":\"with invoice\",\"receipt\":" + invoice);
        ProgramParts.attach(app, "unused.txt", "not in use");
        String download = "/secure/org/data/" + app + "/Expense/attachment/";
        String count = "/secure/org/admin/" + app + "/calculateTotalAttachments";
        // Counting is refused with 400 while attachments are not written to the file system.
        assertEquals(400, get(count, "admin").mStatus);
        Path folder = Files.createTempDirectory("attachments");
        assertEquals(200, putSettings("\"writeAttachmentContentToFS\":\"true\",\"attachmentDirectory\":\"" + folder + "\"").mStatus);
        try
        {
            // The count is 0 before the migration and 2 after it, because only the two attachments
            // held by submitted records are moved.
            assertEquals(0, json(get(count, "admin")).get("attachmentCount").getAsInt());
            assertTrue(json(get("/secure/org/admin/migrateAttachmentContentToFS", "admin")).get("appsProcessed").getAsInt() > 0);
            String uid = JsonParser.parseString(receipt).getAsJsonObject().get("uid").getAsString();
            // A moved attachment lies at the folder's path 1/<app uid>/<attachment uid> and holds
            // exactly the uploaded text.
            assertEquals("receipt content", Files.readString(folder.resolve("1").resolve(app).resolve(uid)));
            assertEquals(2, json(get(count, "admin")).get("attachmentCount").getAsInt());
            // The unused attachment is not in the folder, which holds only the two moved files.
            assertEquals(2, Files.list(folder.resolve("1").resolve(app)).count());
            // read where they now live
            assertEquals("receipt content", get(download + uid, "admin").text());
            assertEquals("invoice content", get(download + JsonParser.parseString(invoice).getAsJsonObject().get("uid").getAsString(), "admin").text());
            // a new one goes there too
            String added = JsonParser.parseString(ProgramParts.attach(app, "added.txt", "added content")).getAsJsonObject().get("uid").getAsString();
            assertEquals("added content", Files.readString(folder.resolve("1").resolve(app).resolve(added)));
            assertEquals("added content", get(download + added, "admin").text());
        }
        finally
        {
            // The other tests' attachments keep their content in the database.
            try (Stream<Path> files = Files.walk(folder))
            {
                // An array lets the loop call readAllBytes, whose checked IOException a lambda
                // could not throw. Each file name is an attachment uuid, and its content is
                // written back to that database row.
                for (Path file : files.filter(Files::isRegularFile).toArray(Path[]::new))
                {
                    ProgramParts.sql("UPDATE FREEDOM.ATTACHMENTS SET CONTENT = ? WHERE UUID = ?", Files.readAllBytes(file),
                            file.getFileName().toString());
                }
            }
            putSettings("");
        }
        // With file storage off again, the migration is refused with 400.
        assertEquals(400, get("/secure/org/admin/migrateAttachmentContentToFS", "admin").mStatus);
    }

    @Test
    public void statisticsTimerRefreshesOnTheConfiguredDayAndHour() throws Exception
    {
        // The statistics timer, run by the test's own call: the timer ticks hourly
        Object timer = ProgramParts.component("com.ibm.freedom.service.storage.AppStatsTimerTask",
                "setNitroConfig", ProgramParts.service("com.ibm.form.nitro.service.config.NitroConfig"),
                "setAppStatsService", ProgramParts.service("com.ibm.form.nitro.service.stats.IAppStatsService"));
        LocalDateTime now = LocalDateTime.now();
        String app = UUID.randomUUID().toString();
        ProgramParts.createApp(app, "Timer stats", "admin");
        try
        {
            // The hour matches now but the day is the next one, so the run must not refresh, and
            // the new app stays out of the statistics.
            assertEquals(200, putSettings("\"appStatsRefreshHour\":\"" + now.getHour() + "\",\"appStatsRefreshDays\":\""
                    + now.getDayOfWeek().plus(1) + "\"").mStatus);
            ((Runnable) timer).run();
            assertFalse(get("/secure/org/admin/apps?format=json", "admin").text().contains(app));
            // Now both day and hour match, so the run refreshes and the app appears without
            // forceRefresh.
            assertEquals(200, putSettings("\"appStatsRefreshHour\":\"" + now.getHour() + "\",\"appStatsRefreshDays\":\""
                    + now.getDayOfWeek() + "\"").mStatus);
            ((Runnable) timer).run();
            assertTrue(get("/secure/org/admin/apps?format=json", "admin").text().contains(app));
        }
        finally
        {
            putSettings("");
        }
    }
}
