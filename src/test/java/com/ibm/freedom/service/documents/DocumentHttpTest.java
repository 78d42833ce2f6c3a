package com.ibm.freedom.service.documents;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;

/**
 * Browsing the server's repository folder, the folder RunningProgram names in the settings.
 */
public class DocumentHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void adminBrowsesFoldersAndReadsFilesUserIsRefused() throws Exception
    {
        Path folder = Paths.get(RunningProgram.sContext.getProperty("nitro.repository"), "documents-test");
        Files.createDirectories(folder);
        Files.write(folder.resolve("note.txt"), "repository note".getBytes(StandardCharsets.UTF_8));
        String root = get("/secure/org/documents", "admin", "Accept", "text/html").text();
        assertTrue(root, root.contains("/secure/org/documents/documents-test\">documents-test</a>"));
        String listing = get("/secure/org/documents/documents-test", "admin", "Accept", "text/html").text();
        assertTrue(listing, listing.contains("note.txt</a></td><td>15</td>"));
        assertEquals("repository note", get("/secure/org/documents/documents-test/note.txt", "admin").text());
        assertNotEquals(200, get("/secure/org/documents/documents-test/none.txt", "admin").mStatus);
        assertEquals(307, get("/secure/org/documents/local", "admin").mStatus);
        assertNotEquals(200, get("/secure/org/documents", "user").mStatus);
    }
}
