/*
 * Sends HTML with a script element and a javascript: link to the sanitize endpoint as user and
 * checks the exact markup that comes back.
 */
package com.ibm.form.nitro.endpoints.data;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * Rich text sent to the sanitizer comes back with what the whitelist allows.
 */
public class SanitizeHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void scriptsAndScriptLinksAreRemovedAllowedTagsStay() throws Exception
    {
        String html = "<p>hi <b>bold</b><script>alert(1)</script><a href=\"javascript:x()\">l</a></p>";
        Response cleaned = RunningProgram.send("PUT", "/secure/org/sanitize/html", "user", "text/html",
                html.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, cleaned.mStatus);
        // The script element goes with its content, the link keeps its text but loses its href,
        // and p and b stay unchanged.
        assertEquals("<p>hi <b>bold</b><a>l</a></p>", cleaned.text());
    }
}
