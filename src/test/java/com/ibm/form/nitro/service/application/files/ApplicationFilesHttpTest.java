/*
 * Drives the design-file servlet and the app copy over HTTP against a running program. The first
 * test uploads files to filesA, checks the upload answers, the refusal of an exe, download
 * headers, replacement, saveAs to a new app, and import from a URL on a public address but not
 * from loopback. The second test copies an app and finds its new uids in the answer. Both tests
 * share the program started once in start.
 */
package com.ibm.form.nitro.service.application.files;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.ProgramParts;
import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.freedom.service.application.ApplicationDesignHttpTest;
import com.sun.net.httpserver.HttpServer;

/**
 * The design files of an application (images, styles) through the ApplicationFilesService servlet,
 * and the copy of an application with its files, behind the licence check.
 */
public class ApplicationFilesHttpTest
{
    /**
     * Paths under this prefix are the app uid, then optionally a slash and a file uid, as in FILES
     * + "filesA/filesLogo".
     */
    private static final String FILES = "/secure/org/run/service/ApplicationFilesService/";

    /**
     * Compared byte for byte after download and remote import, so any change the servlet makes to
     * stored content fails the assertions.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0, 'I', 'E', 'N', 'D' };

    /**
     * These uids match the ones uploaded in the first test. The copy test rewrites "<uid>files" to
     * "<uid>filesC", which gives filesCLogo and filesCCss.
     */
    private static final String FILE_LIST = "<files><file name=\"logo.png\" type=\"image\"><uid>filesLogo</uid></file>"
            + "<file name=\"style.css\" type=\"css\"><uid>filesCss</uid></file></files>";

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
        // Needs the program started on the line above. Only the first test uses filesA.
        assertEquals(200, ApplicationDesignHttpTest.create("filesA", "Files Alpha", "").mStatus);
    }

    /** A multipart upload with boundary b1: the form fields as name, value pairs, then the file. */
    private static byte[] upload(String pFileName, byte[] pContent, String... pFields) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields are read in pairs, and an odd last name is dropped by the i + 1 bound. Passing
        // "uid", "filesLogo", "name", "logo.png" writes two field parts before the file part.
        for (int i = 0; i + 1 < pFields.length; i += 2)
        {
            body.write(("--b1\r\nContent-Disposition: form-data; name=\"" + pFields[i] + "\"\r\n\r\n" + pFields[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--b1\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + pFileName + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The content is written as raw bytes, not through a String, so binary files such as PNG
        // arrive intact.
        body.write(pContent);
        body.write("\r\n--b1--\r\n".getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    private static String post(String pPath, byte[] pBody) throws IOException
    {
        // Returns the body whatever the status, so callers check the answer text instead.
        return send("POST", FILES + pPath, "designer", "multipart/form-data; boundary=b1", pBody).text();
    }

    @Test
    public void uploadsListsDownloadsUpdatesAndCopiesDesignFiles() throws Exception
    {
        String logo = post("filesA", upload("logo.png", PNG, "uid", "filesLogo", "name", "logo.png"));
        // The JSON answer is wrapped in a textarea with its quotes escaped as &quot;, so every
        // assertion matches the escaped form.
        assertTrue(logo, logo.startsWith("<textarea>{") && logo.contains("&quot;id&quot;:&quot;filesLogo&quot;"));
        assertTrue(logo.contains("&quot;type&quot;:&quot;image/png&quot;"));
        String css = post("filesA", upload("style.css", "body { color: red; }".getBytes(), "uid", "filesCss", "name", "style.css"));
        assertTrue(css.contains("&quot;href&quot;:&quot;run/service/ApplicationFilesService/filesA/filesCss&quot;"));
        String refused = post("filesA", upload("tool.exe", "MZ".getBytes(), "uid", "filesExe", "name", "tool.exe"));
        // The answer names the file and its extension in one exact string.
        assertEquals("<textarea>{&quot;error&quot;:&quot;File app type not allowed: tool.exe, exe&quot;}</textarea>", refused);
        // listed in the design that names them
        assertEquals(200, send("PUT", "/secure/org/app/filesA", "designer", "application/atom+xml",
                ApplicationDesignHttpTest.entry("filesA", "Files Alpha", FILE_LIST)).mStatus);
        // The design saved by the PUT above keeps the files element unchanged.
        assertTrue(get("/secure/org/app/filesA/source/latest/application.xml", "designer", "Accept", "application/atom+xml").text().contains(FILE_LIST));

        // The download query asks for an attachment, which the Content-Disposition check confirms.
        RunningProgram.Response download = get(FILES + "filesA/filesLogo?download", "designer");
        assertArrayEquals(PNG, download.mBody);
        assertEquals("image/png", download.header("Content-Type"));
        assertTrue(download.header("Content-Disposition").startsWith("attachment"));
        // The path already names the file, so no uid field is sent, and the upload replaces the
        // stored content.
        post("filesA/filesCss", upload("style.css", "body { color: blue; }".getBytes(), "name", "style.css"));
        assertEquals("body { color: blue; }", get(FILES + "filesA/filesCss", "designer").text());
        assertEquals(404, get(FILES + "filesA/filesNone", "designer").mStatus);

        // saveAs copies every file to an application that does not exist yet
        assertEquals(200, get(FILES + "filesA?saveAs=filesB", "designer").mStatus);
        // The copy made by saveAs is only read after filesB is created, and it must keep the
        // replaced CSS.
        assertEquals(200, ApplicationDesignHttpTest.create("filesB", "Files Beta", "").mStatus);
        assertEquals("body { color: blue; }", get(FILES + "filesB/filesCss", "designer").text());
        // A second saveAs fails with 404 once filesB exists.
        assertEquals(404, get(FILES + "filesA?saveAs=filesB", "designer").mStatus);

        // with import from the internet allowed, a file is taken from a public address, not from this machine
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/remote.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        ApplicationDesignHttpTest.setNitroSetting("allowImportFromInternet", "true");
        try
        {
            String remote = ":" + server.getAddress().getPort() + "/remote.png";
            String publicHost = ProgramParts.publicAddress().getHostAddress();
            // The get runs before each post, so the import is retried every 100 ms, up to 50
            // times, until the changed setting takes effect.
            for (int i = 0; i < 50 && get(FILES + "filesA/filesRemote", "designer").mStatus != 200; i++)
            {
                // until the setting is read
                Thread.sleep(100);
                post("filesA", upload("remote.png", new byte[0], "uid", "filesRemote", "name", "remote.png", "urlType", "import",
                        "url", "http://" + publicHost + remote));
            }
            assertArrayEquals(PNG, get(FILES + "filesA/filesRemote", "designer").mBody);
            // The same server reached through loopback must not be imported, so no file is stored
            // and the get returns 404.
            post("filesA", upload("local.png", new byte[0], "uid", "filesLocal", "name", "local.png", "urlType", "import",
                    "url", "http://127.0.0.1" + remote));
            assertEquals(404, get(FILES + "filesA/filesLocal", "designer").mStatus);
        }
        finally
        {
            // Runs in finally, so later tests see the default setting even after a failure.
            ApplicationDesignHttpTest.setNitroSetting("allowImportFromInternet", null);
            server.stop(0);
        }
    }

    @Test
    public void copiedAppHasNewIdsAndItsFiles() throws Exception
    {
        assertEquals(200, ApplicationDesignHttpTest.create("filesC", "Files Gamma", FILE_LIST.replace("<uid>files", "<uid>filesC")).mStatus);
        post("filesC", upload("style.css", "p { margin: 0; }".getBytes(), "uid", "filesCCss", "name", "style.css"));
        String copy = send("POST", "/secure/org/app?sourceAppUid=filesC&newAppName=Files%20Copy", "designer", "text/plain", new byte[0],
                "Accept", "application/atom+xml").text();
        // Group 1 captures the copy's new 36-character uid. The name is an underscore followed by
        // 36 hex or underscore characters.
        Matcher uid = Pattern.compile("<application xmlns=\"\" version=\"81\" name=\"_[0-9a-f_]{36}\" uid=\"([0-9a-f-]{36})\"").matcher(copy);
        assertTrue(copy, uid.find());
        assertTrue(copy.contains("<label>Files Copy</label>") && copy.contains("schema=\"S__"));
        Matcher css = Pattern.compile("<file name=\"style.css\" type=\"css\"><uid>([0-9a-f-]{36})</uid>").matcher(copy);
        assertTrue(css.find());
        // The CSS comes back under both new uids, so the copy carried the file content along with
        // the design.
        assertEquals("p { margin: 0; }", get(FILES + uid.group(1) + "/" + css.group(1), "designer").text());
        assertTrue(get("/secure/org/app/" + uid.group(1), "designer", "Accept", "application/atom+xml").text().contains("<nitro:label>Files Copy</nitro:label>"));
    }
}
