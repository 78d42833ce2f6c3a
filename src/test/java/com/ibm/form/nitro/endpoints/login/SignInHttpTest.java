/*
 * Drives the form sign-in of the running program with plain HTTP calls and checks the status
 * codes, redirects, cookies and page text that a browser would get. The cookie helper takes a
 * named value out of the Set-Cookie headers, and login posts the credentials form to
 * /j_security_check. The tests chain these calls: the WASReqURL cookie comes from a first
 * redirect, the JSESSIONID cookie comes from a good login, and both are sent back as Cookie
 * headers on later requests. Every test uses the one program that start brings up for the class.
 */
package com.ibm.form.nitro.endpoints.login;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * Sign-in, the login pages and sign-out through HTTP as a browser does them, behind the licence
 * check, from the program's start.
 */
public class SignInHttpTest
{
    /**
     * Accept value sent on each page request, in the way a browser asks for pages.
     */
    private static final String HTML = "text/html";

    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once before any test, and every request below goes to the program it brings up.
        RunningProgram.start();
    }

    /** The value of the cookie pName that the answer sets, or null. */
    private static String cookie(Response pResponse, String pName)
    {
        for (Map.Entry<String, List<String>> header : pResponse.mHeaders.entrySet())
        {
            // Every header is scanned with a case-insensitive match on its name, since the case of
            // the map's keys is not fixed; a header that is not Set-Cookie gives an empty list,
            // and only the first matching cookie is returned.
            for (String value : "Set-Cookie".equalsIgnoreCase(header.getKey()) ? header.getValue() : List.<String>of())
            {
                if (value.startsWith(pName + "="))
                {
                    // The value runs from just after "name=" up to the first semicolon, or to the
                    // end when there is none; for example, "JSESSIONID=abc; Path=/" gives abc,
                    // taken from index 11 up to the semicolon.
                    return value.substring(pName.length() + 1, value.indexOf(';') < 0 ? value.length() : value.indexOf(';'));
                }
            }
        }
        return null;
    }

    /**
     * User and password go into the body as given, not URL-encoded, so they must not hold &, = or
     * %; pHeaders are extra name/value pairs such as a Cookie.
     */
    private static Response login(String pUser, String pPassword, String... pHeaders) throws Exception
    {
        return send("POST", "/j_security_check", null, "application/x-www-form-urlencoded",
                ("j_username=" + pUser + "&j_password=" + pPassword).getBytes(StandardCharsets.UTF_8), pHeaders);
    }

    @Test
    public void formSignInLeadsBackToThePageAsked() throws Exception
    {
        // A secured page asked for without signing in is redirected to the login page, and the
        // WASReqURL cookie records which page was asked for.
        Response manager = get("/secure/org/ide/manager.html", null, "Accept", HTML);
        assertEquals(302, manager.mStatus);
        assertTrue(manager.header("Location").endsWith("/login/org/index.html"));
        String returnTo = cookie(manager, "WASReqURL");
        assertTrue(returnTo, returnTo.endsWith("/secure/org/ide/manager.html"));

        // When that cookie is sent back, the login page answers 200 with the form, whereas without
        // it the page answers 307, as the next test shows.
        Response page = get("/login/org/index.html", null, "Accept", HTML, "Cookie", "WASReqURL=" + returnTo);
        assertEquals(200, page.mStatus);
        assertEquals("true", page.header("X-Login-Page"));
        assertTrue(page.text(), page.text().contains("action=\"/j_security_check\"") && page.text().contains("name=\"j_password\""));

        // A wrong password leads to the badlogin page, whose text says the entry is not correct.
        Response bad = login("designer", "wrong");
        assertTrue(bad.header("Location").endsWith("/login/org/badlogin.html"));
        assertTrue(get("/login/org/badlogin.html", null, "Accept", HTML).text().contains("not correct"));

        // With the WASReqURL cookie, a good login redirects back to the page first asked for and
        // sets JSESSIONID, and that session cookie alone then opens the manager page.
        Response good = login("designer", "designer", "Cookie", "WASReqURL=" + returnTo);
        assertTrue(good.header("Location").endsWith("/secure/org/ide/manager.html"));
        String session = cookie(good, "JSESSIONID");
        assertNotNull(session);
        assertTrue(get("/secure/org/ide/manager.html", null, "Accept", HTML, "Cookie", "JSESSIONID=" + session).text()
                .contains("id=\"manager\""));
    }

    @Test
    public void loginPageKeepsRedirectsOnThisServer() throws Exception
    {
        // Without a page to go back to, the login page sends on to the manager.
        assertEquals(307, get("/login/org/index.html", null, "Accept", HTML).mStatus);
        // Cuts the login path off the redirect's absolute Location, which leaves this server's own
        // scheme, host and port to use as an allowed redirect prefix.
        String self = get("/secure/org/ide/manager.html", null, "Accept", HTML).header("Location").replace("/login/org/index.html", "");
        assertEquals(200, get("/login/org/index.html?redirect=" + self + "/secure/org/ide/manager.html", null, "Accept", HTML).mStatus);
        // A redirect target on another host is refused with 500, and so is any login page other
        // than index.html.
        assertEquals(500, get("/login/org/index.html?redirect=http://elsewhere.example/secure/org/ide/manager.html", null,
                "Accept", HTML).mStatus);
        assertEquals(500, get("/login/org/other.html", null, "Accept", HTML).mStatus);
    }

    @Test
    public void timeoutPagesAndTheESITwin() throws Exception
    {
        // The timeout login page answers as it is, and its twin under /secure answers a signed-in
        // user with the timeout title.
        assertEquals(200, get("/login/org/timeout-login.html", null, "Accept", HTML).mStatus);
        assertTrue(get("/secure/org/login/timeout-login.html", "user", "Accept", HTML).text().contains("<title>Session timed out</title>"));
        // A Surrogate-Capability header that declares ESI/1.0 makes the page come back as an
        // esi:include whose src starts with the Content-Location URL.
        Response esi = get("/login/org/badlogin.html", null, "Accept", HTML, "Surrogate-Capability", "abc=\"ESI/1.0\"");
        String twin = esi.header("Content-Location");
        assertTrue(esi.text(), esi.text().startsWith("<esi:include src=\"" + twin));
        // That URL, once URI.normalize has removed its dot segments, serves the same text as the
        // plain badlogin page.
        assertEquals(get("/login/org/badlogin.html", null, "Accept", HTML).text(), get(java.net.URI.create(twin).normalize().toString(), null, "Accept", HTML).text());
    }

    @Test
    public void signOutEndsTheSession() throws Exception
    {
        // Signs in through the form so that the session is a real cookie session, not a
        // per-request user.
        String session = cookie(login("admin", "admin"), "JSESSIONID");
        assertEquals(200, get("/secure/org/ide/manager.html", null, "Accept", HTML, "Cookie", "JSESSIONID=" + session).mStatus);
        // Asks to sign out with a redirect to another host.
        Response out = get("/secure/org/run/service/logout?redirect=http://elsewhere.example/secure/org/ide/embeddedComposer.html",
                null, "Accept", HTML, "Cookie", "JSESSIONID=" + session);
        assertEquals(302, out.mStatus);
        // The Location keeps only the path of the redirect target and puts it on localhost at the
        // server's own port.
        assertTrue(out.header("Location"), out.header("Location").matches("http://localhost:\\d+/secure/org/ide/embeddedComposer.html"));
        // The same session cookie now gets the redirect to the login page, so the session has
        // ended.
        Response after = get("/secure/org/ide/manager.html", null, "Accept", HTML, "Cookie", "JSESSIONID=" + session);
        assertTrue(after.header("Location").endsWith("/login/org/index.html"));
    }
}
