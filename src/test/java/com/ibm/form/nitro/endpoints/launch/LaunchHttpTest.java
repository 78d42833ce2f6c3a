/*
 * Checks the HTML pages, redirects and generated files that the running program serves for
 * deployed applications. Two applications are deployed once for the class, one reached with a
 * login under /secure and one open under /anon. app() builds the /app/{uid}{path} part, which each
 * test prefixes with /secure/org, /anon/org or /landing/org. Tests that need a record create it
 * through the secure app and cut its uid or numeric id out of the reply text with regular
 * expressions.
 */
package com.ibm.form.nitro.endpoints.launch;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;
import com.ibm.form.nitro.service.deployer.DeployedApplication;

/**
 * The runtime pages of deployed applications: landing, launch, view data, results, app page,
 * print, generated files, content load, per-form Swagger and the legacy URLs.
 */
public class LaunchHttpTest
{
    private static DeployedApplication sSecure;

    private static DeployedApplication sAnon;

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
        // The second argument is false for the app reached under /secure and true for the one
        // reached under /anon, as the landing test shows.
        sSecure = new DeployedApplication("Launch test secure", false);
        sAnon = new DeployedApplication("Launch test anon", true);
    }

    private static String app(DeployedApplication pApp, String pPath)
    {
        return "/app/" + pApp.mUid + pPath;
    }

    @Test
    public void landingRedirectsToTheLaunchPageOfItsSecurity() throws Exception
    {
        // A landing request with no login redirects to the secure launch URL and keeps the path
        // and the query.
        assertTrue(get("/landing/org" + app(sSecure, "/launch/index.html?form=Trip"), null).header("Location")
                .endsWith("/secure/org" + app(sSecure, "/launch/index.html?form=Trip")));
        // An empty path on the anon app still leads to its launch page, with an empty form
        // parameter.
        assertTrue(get("/landing/org" + app(sAnon, ""), null).header("Location").contains("/anon/org" + app(sAnon, "/launch/index.html?form=")));
        // An app uid that is not deployed lands on the anonymous unknown-URL page.
        assertTrue(get("/landing/org/app/nope", null).header("Location").contains("/anon/org/notify/unknownurl.html"));
    }

    @Test
    public void pagesShowTheApplicationFormsAndFields() throws Exception
    {
        String launch = get("/secure/org" + app(sSecure, "/launch/index.html?form=Trip"), "user", "Accept", "text/html").text();
        assertTrue(launch, launch.contains("<body class=\"launch secure\""));
        assertTrue(launch.contains("<h2>Trip form</h2>") && launch.contains("<label>Subject <input name=\"subject\""));
        // The launch page also carries a notice shown when JavaScript is not available.
        assertTrue(launch.contains("<h2>JavaScript is required</h2>"));
        // The embedded launch page adds the embedded class.
        assertTrue(get("/anon/org" + app(sAnon, "/launch/index-embedded.html?form=Trip"), null).text().contains("<body class=\"launch anon embedded\""));
        assertTrue(get("/secure/org" + app(sSecure, "/viewdata/index.html?form=Trip"), "user").text().contains("<th data-field=\"amount\">Amount</th>"));
        assertTrue(get("/secure/org" + app(sSecure, "/results/index.html"), "user").text().contains("<body class=\"results secure\""));
        assertTrue(get("/secure/org" + app(sSecure, "/main/index.html"), "user").text().contains("<li data-field=\"subject\">Subject</li>"));
        // the page of the request's locale, from the app's language
        assertEquals("en", get("/secure/org" + app(sSecure, "/main/index.html"), "user").header("Content-Language"));
    }

    @Test
    public void resultsOfAnUnknownFormLandOnTheUnknownPage() throws Exception
    {
        assertTrue(get("/landing/org" + app(sSecure, "/results?form=Nope"), null).header("Location").contains("/anon/org/notify/unknownurl.html"));
    }

    @Test
    public void aRecordOpensInTheDefaultFormWhenNoFormIsNamed() throws Exception
    {
        // The first form, Expense, is the default
        String record = sSecure.createRecord("Expense", "user", "{\"pressedButton\":\"submit\",\"subject\":\"Default\"}").text();
        // The reply is pretty-printed with a space after each colon, and (?s) lets .* cross line
        // breaks.
        String uid = record.replaceAll("(?s).*\"uid\": \"([^\"]+)\".*", "$1");
        Response launch = get("/secure/org" + app(sSecure, "/launch/index.html?id=" + uid), "user", "Accept", "text/html");
        // A launch by id alone must answer 200 itself rather than redirect; the Location header
        // becomes the failure message.
        assertEquals(launch.header("Location"), 200, launch.mStatus);
    }

    @Test
    public void launchPassesEncodedParametersOnAsGiven() throws Exception
    {
        // %26 and %20 stay encoded in the redirect, so the note value a&b c is not split into two
        // parameters.
        assertTrue(get("/secure/org" + app(sSecure, "/launch?form=Trip&note=a%26b%20c"), "user").header("Location")
                .endsWith(app(sSecure, "/launch/index.html?form=Trip&note=a%26b%20c")));
    }

    @Test
    public void printShowsTheRecord() throws Exception
    {
        // The print page, and the record's legacy URL
        String record = sSecure.createRecord("Trip", "user", "{\"pressedButton\":\"submit\",\"subject\":\"Trip to Rome\",\"amount\":42.5}").text();
        String uid = record.replaceAll("(?s).*\"uid\": \"([^\"]+)\".*", "$1");
        // The numeric id is unquoted in the JSON, hence \d+ with no quotes.
        String id = record.replaceAll("(?s).*\"id\": (\\d+).*", "$1");
        String print = get("/secure/org" + app(sSecure, "/print/index.html?form=Trip&id=" + uid), "user").text();
        assertTrue(print, print.contains("<span class='txtF' id='subject_v'>Trip to Rome</span>"));
        assertTrue(print.contains("<span class='nmb' id='amount_v'>42.5</span>"));
        // The legacy item URL takes the numeric id and redirects to the launch page with the
        // record's uid.
        assertTrue(get("/applications/p1/" + sSecure.mName + "/x-item.html?form=Trip&id=" + id, "user").header("Location")
                .endsWith(app(sSecure, "/launch/index.html?form=Trip&id=" + uid)));
    }

    @Test
    public void generatedFilesAreServedWithTheirHeaders() throws Exception
    {
        Response swagger = get("/secure/org/content/1.0.0/" + sSecure.mUid + "/1-1/desktop/en/en/en/desktop/swagger_Trip.json", "user");
        assertEquals("application/json", swagger.header("Content-Type"));
        // The ETag must hold more than two characters.
        assertTrue(swagger.header("ETag").length() > 2);
        assertTrue(swagger.text().contains("\"/data/Trip\""));
        // The per-form Swagger document allows requests from any origin.
        Response perForm = get("/secure/org/data/" + sSecure.mUid + "/Expense/swagger.json", "user");
        assertEquals("*", perForm.header("Access-Control-Allow-Origin"));
        assertTrue(perForm.text().contains("\"/data/Expense/{recordId}\""));
    }

    @Test
    public void contentLoadRefreshesToVerifiedUrlsOnly() throws Exception
    {
        // A program path is echoed in a zero-second meta refresh, while a javascript: URL is
        // refused with 500.
        assertTrue(get("/anon/org/contentload?content=/secure/org/app/x/launch/index.html", null).text()
                .contains("<meta http-equiv='refresh' content='0;url=/secure/org/app/x/launch/index.html'>"));
        assertEquals(500, get("/anon/org/contentload?content=javascript:alert(1)", null).mStatus);
    }

    @Test
    public void legacyUrlsRedirect() throws Exception
    {
        // The legacy page redirects through landing to the viewdata page of the form.
        assertTrue(get("/applications/p1/" + sSecure.mName + "/x.html?form=Trip", "user").header("Location")
                .endsWith("/landing/org" + app(sSecure, "/viewdata/index.html?form=Trip")));
        // Legacy resource URLs redirect permanently to the form's data path, with the 1 from the
        // legacy path in the org segment.
        assertEquals(301, get("/resources/1/" + sSecure.mName + "/Trip", "user").mStatus);
        assertTrue(get("/resources/1/" + sSecure.mName + "/Trip", "user").header("Location").endsWith("/secure/1/data/" + sSecure.mUid + "/Trip"));
    }
}
