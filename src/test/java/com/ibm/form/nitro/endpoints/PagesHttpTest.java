/*
 * Drives the started program over HTTP and checks the pages it serves itself. These include the
 * designer, credentials and notification pages, the admin configuration page, scripts, static
 * files and redirects. RunningProgram.start runs once for the class. Its get and send helpers
 * return status, headers and body text, and a null user name sends the request unsigned. All tests
 * share one running server, so any test that changes the admin configuration through configure
 * puts empty settings back before it ends.
 */
package com.ibm.form.nitro.endpoints;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * The server's own pages through HTTP, behind the licence check, from the program's start.
 */
public class PagesHttpTest
{
    /**
     * Accept value for page requests; a request sent without it can get another content type, as
     * the blocked plain-text case below shows.
     */
    private static final String HTML = "text/html";

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    /**
     * Stores the admin configuration with pSettings; its roles are those of the users file, so
     * the users keep their roles.
     */
    private static void configure(String pSettings) throws Exception
    {
        // Every role lists its users by login id, and pSettings is a whole JSON object placed
        // under settings, so configure("{}") is how tests undo their changes.
        String data = "{\"data\":{\"roles\":{\"AdministrativeUsers\":{\"users\":[\"admin\"]},"
                + "\"EditApplicationsUsers\":{\"users\":[\"designer\"]},\"UseApplicationsUsers\":{\"users\":[\"user\"]}},"
                + "\"settings\":" + pSettings + "}}";
        // Any status but 200 fails the calling test at once, so a rejected configuration never
        // passes unnoticed.
        assertEquals(200, send("PUT", "/secure/org/admin/config", "admin", "application/json",
                data.getBytes(StandardCharsets.UTF_8)).mStatus);
    }

    @Test
    public void designerPagesInTheUsersLanguage() throws Exception
    {
        for (String page : new String[] { "manager", "embeddedComposer", "styleViewerIframe" })
        {
            // The page name is the assertion message, so a failure names the page that broke.
            Response response = get("/secure/org/ide/" + page + ".html", "designer", "Accept", HTML);
            assertEquals(page, 200, response.mStatus);
            // Every designer page carries the same loading placeholder; the full body is the
            // message, to show what came instead.
            assertTrue(response.text(), response.text().contains("<div id=\"loading\">Loading...</div>"));
        }
        assertTrue(get("/secure/org/ide/manager.html", "admin", "Accept", HTML).text().contains("<title>Forms designer</title>"));
        // The nl parameter sets the language: the test expects Content-Language to be fr while the
        // title stays as asserted.
        Response french = get("/secure/org/ide/manager.html?nl=fr", "admin", "Accept", HTML);
        assertEquals("fr", french.header("Content-Language"));
        assertTrue(french.text().contains("<title>Forms designer</title>"));
        // Only the listed designer pages exist, and any other name gives 404.
        assertEquals(404, get("/secure/org/ide/other.html", "admin", "Accept", HTML).mStatus);
    }

    @Test
    public void credentialsPages() throws Exception
    {
        assertTrue(get("/credentials/basic/basic.html", null, "Accept", HTML).text().contains("name=\"password\""));
        assertTrue(get("/credentials/cookie/done.html", null, "Accept", HTML).text().contains("window.close()"));
        // An unknown credentials page gives 500 here, not the 404 of the designer pages.
        assertEquals(500, get("/credentials/basic/other.html", null, "Accept", HTML).mStatus);
    }

    @Test
    public void notifyPages() throws Exception
    {
        // Each notification page must load with a title that starts with a word character; (?s)
        // lets .* run across line breaks.
        for (String page : new String[] { "accessdenied", "appnotactive", "guestaccessdenied", "guestselection",
                "chartguestselection", "invalidinvitedcode", "nodbconnection", "nonexistentrecord", "unknownurl",
                "upgradepending", "upgradefailed", "cloudsignout", "promptlogout", "nolicense" })
        {
            Response response = get("/anon/org/notify/" + page + ".html", null, "Accept", HTML);
            assertEquals(page, 200, response.mStatus);
            assertTrue(response.text(), response.text().matches("(?s).*<title>\\w[^<]*</title>.*"));
        }
        assertTrue(get("/anon/org/notify/unknownurl.html", null, "Accept", HTML).text().contains("The address you requested is not known."));
        // The licence error page is also marked by this header, which has the value true.
        assertEquals("true", get("/anon/org/notify/nolicense.html", null, "Accept", HTML).header("X-Nitro-License-Error"));
        assertEquals(500, get("/anon/org/notify/other.html", null, "Accept", HTML).mStatus);
        // A Surrogate-Capability header that announces ESI support makes the reply name another
        // address for the same page in Content-Location. normalize resolves its dot segments
        // before the request, and that address must serve the page's text.
        String twin = get("/anon/org/notify/appnotactive.html", null, "Accept", HTML, "Surrogate-Capability", "abc=\"ESI/1.0\"")
                .header("Content-Location");
        assertTrue(get(java.net.URI.create(twin).normalize().toString(), null, "Accept", HTML).text().contains("This application is not active at the moment."));
    }

    @Test
    public void configPageForAdminsAndDailyInfoFromItsConfiguration() throws Exception
    {
        // The daily info that RunningProgram gives the page's configuration at start
        assertTrue(get("/secure/org/admin/config/index.html", "admin", "Accept", HTML).text().contains("id=\"configPage\""));
        // Only admins may open the configuration page; an ordinary user gets 403.
        assertEquals(403, get("/secure/org/admin/config/index.html", "user", "Accept", HTML).mStatus);
        // The body is exactly this fragment, with no surrounding page.
        assertEquals("<p>Backup at 22:00</p>", get("/anon/org/info/daily.html", null, "Accept", HTML).text());
        // an admin save leaves it
        configure("{}");
        // The same fragment is also served on the secure path to a signed-in user.
        assertEquals("<p>Backup at 22:00</p>", get("/secure/org/info/daily.html", "user", "Accept", HTML).text());
    }

    @Test
    public void anonymousAccessBlockedOrSentToTheSecureSide() throws Exception
    {
        // A page of a service that anonymous users may not use
        String page = "/anon/org/login/timeout-login.html";
        // Before any setting is stored, the anonymous page loads normally.
        assertEquals(200, get(page, null, "Accept", HTML).mStatus);
        // The finally block stores empty settings, so a failure here cannot leave anonymous access
        // blocked for the other tests.
        try
        {
            configure("{\"blockAnonAccess\":\"enabled\"}");
            Response blocked = get(page, null, "Accept", HTML);
            assertEquals(403, blocked.mStatus);
            // The refusal is a full page longer than 512 characters, not only the short message.
            assertTrue(blocked.text().contains("Anonymous access to this server is not allowed.") && blocked.text().length() > 512);
            // Without an Accept header and without the .html suffix, the same refusal comes as
            // plain text.
            assertTrue(get("/anon/org/login/timeout-login", null).header("Content-Type").startsWith("text/plain"));
            // Storing these settings drops blockAnonAccess. visitorMode instead sends anonymous
            // requests to the secure path with 307, which keeps the method, and keeps the query
            // string.
            configure("{\"visitorMode\":\"true\"}");
            Response sent = get(page + "?nl=en", null, "Accept", HTML);
            assertEquals(307, sent.mStatus);
            assertTrue(sent.header("Location"), sent.header("Location").endsWith("/secure/org/login/timeout-login.html?nl=en"));
        }
        finally
        {
            configure("{}");
        }
        // Once the settings are empty again, the page is open as it was at the start.
        assertEquals(200, get(page, null, "Accept", HTML).mStatus);
    }

    @Test
    public void javaScriptApiBindsThisServersPaths() throws Exception
    {
        // Each script address must allow any origin and set host to this server's own address on
        // whatever port it listens on, with Dojo loaded from the open path.
        for (String path : new String[] { "/api/leap.js", "/leap.js", "/volt.js" })
        {
            Response response = get(path, null);
            assertEquals("*", response.header("Access-Control-Allow-Origin"));
            assertTrue(response.text(), response.text().matches("(?s).*var host = \"http://localhost:\\d+/\";.*open/1.0.0/dojo.*"));
        }
    }

    @Test
    public void openEndpointServesTheFilesItHolds() throws Exception
    {
        Response css = get("/open/1.0.0/freedom/css/print.css", null);
        // The open endpoint serves a stylesheet with its media type; an unknown file and an
        // unknown top folder both give 404.
        assertEquals("text/css", css.header("Content-Type"));
        assertTrue(css.text().contains("border-collapse"));
        assertEquals(404, get("/open/1.0.0/freedom/css/none.css", null).mStatus);
        assertEquals(404, get("/open/1.0.0/nothing/css/print.css", null).mStatus);
    }

    @Test
    public void customWidgetDocumentationAndSamples() throws Exception
    {
        // The widget documentation links to a sample that is itself served, while a missing sample
        // gives 404.
        assertTrue(get("/custom-widgets/Leap-Custom-Widget-API.html", null, "Accept", HTML).text().contains("samples/basic/textWidget.js"));
        assertTrue(get("/custom-widgets/samples/basic/textWidget.js", null).text().contains("instantiate: function"));
        assertEquals(404, get("/custom-widgets/samples/basic/none.js", null).mStatus);
    }

    @Test
    public void offlineManifest() throws Exception
    {
        Response manifest = get("/manifest/app.appcache", null, "Accept", "*/*");
        assertEquals("text/cache-manifest", manifest.header("Content-Type"));
        assertEquals("CACHE MANIFEST\nCACHE:\nNETWORK:\n*\n", manifest.text());
    }

    @Test
    public void signInReentryPage() throws Exception
    {
        // The sign-in return page copies code and state into data attributes and leaves the error
        // attribute empty when no error came.
        assertTrue(get("/landing/org/reentry.html?code=c1&state=s1", null, "Accept", HTML).text()
                .contains("data-code=\"c1\" data-state=\"s1\" data-error=\"\""));
        // On an error, the description is shown as a paragraph.
        assertTrue(get("/landing/org/reentry.html?error=access_denied&error_description=Refused", null, "Accept", HTML).text()
                .contains("<p>Refused</p>"));
    }

    @Test
    public void legacyManagerAddressesRedirect() throws Exception
    {
        for (String path : new String[] { "/ide/manager.html", "/login/welcome" })
        {
            Response response = get(path, null, "Accept", HTML);
            // Both old addresses answer with a permanent 301 to the secure manager page.
            assertEquals(301, response.mStatus);
            assertTrue(response.header("Location").endsWith("/secure/org/ide/manager.html"));
        }
    }
}
