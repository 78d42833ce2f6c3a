/*
 * Checks storage cleanup against a program started once for the whole class. The first test
 * uploads two files over HTTP, then waits for them to disappear from the temporary upload folder.
 * The second ages attachments in the database and runs the attachment timer once. The third ages
 * preview folders on disk and activates the preview timer with an executor that runs its task at
 * once. The last two run the cleanup on the test thread, so their checks need no waiting.
 */
package com.ibm.freedom.service.storage;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

import com.google.gson.JsonParser;
import com.ibm.form.nitro.platform.ProgramParts;

import com.ibm.form.nitro.platform.RunningProgram;

/**
 * Temporary storage and its cleanup, with the timeout of two seconds that RunningProgram
 * sets through the settings; the cleanup of unused attachments and old previews, timers
 * that count in hours and days, run by the test's own call.
 */
public class StorageHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Starts the shared program before any test; every test here uses its HTTP endpoints, its
        // repository folder or its services.
        RunningProgram.start();
    }

    @Test
    public void uploadedFilesAreStoredThenRemovedAfterTheTimeout() throws Exception
    {
        // Two multipart parts separated by the boundary b and closed by --b--; the checks below
        // expect each file stored under its form-data name (tmp-one.txt, tmp-two.txt), not its
        // filename.
        String body = "--b\r\nContent-Disposition: form-data; name=\"tmp-one.txt\"; filename=\"a.txt\"\r\n\r\nfirst\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"tmp-two.txt\"; filename=\"b.txt\"\r\n\r\nsecond file\r\n--b--\r\n";
        RunningProgram.Response upload = send("POST", "/secure/org/run/service/TemporaryStorageService", "user",
                "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
        assertEquals("<html><body><textarea>File uploaded</textarea></body></html>", upload.text());
        File folder = new File(RunningProgram.sContext.getProperty("nitro.repository"), "freedom/tempUploadFolder");
        // "second file" is 11 bytes in UTF-8, so this also shows the CRLF before the next boundary
        // is not stored.
        assertEquals(11, new File(folder, "tmp-two.txt").length());
        assertTrue(new File(folder, "tmp-one.txt").isFile());
        // Polls every 100 ms, at most 80 times (about 8 seconds), and stops as soon as tmp-one.txt
        // is gone.
        for (int i = 0; i < 80 && new File(folder, "tmp-one.txt").exists(); i++)
        {
            Thread.sleep(100);
        }
        assertFalse(new File(folder, "tmp-one.txt").exists());
        // Has no wait of its own, so it must be gone by the time tmp-one.txt is.
        assertFalse(new File(folder, "tmp-two.txt").exists());
    }

    @Test
    public void unusedAttachmentsOlderThanTheMaximumAgeAreRemoved() throws Exception
    {
        // A random application id keeps this test's attachments apart in the shared database, and
        // the UPDATE below touches only its rows.
        String app = UUID.randomUUID().toString();
        ProgramParts.createApp(app, "Cleanup", "admin");
        ProgramParts.deploy(app);
        String used = ProgramParts.attach(app, "used.txt", "kept");
        // The whole JSON answer of attach becomes the receipt field of the submitted record, so
        // used is referenced by a record.
        ProgramParts.submit(app, "\"subject\":\"keeps a file\",\"receipt\":" + used);
        String old = JsonParser.parseString(ProgramParts.attach(app, "old.txt", "old")).getAsJsonObject().get("uid").getAsString();
        String recent = JsonParser.parseString(ProgramParts.attach(app, "new.txt", "new")).getAsJsonObject().get("uid").getAsString();
        // Ages every attachment of this app except recent, used included, so used can survive only
        // through its reference, not through its age.
        ProgramParts.sql("UPDATE FREEDOM.ATTACHMENTS SET CREATION_TIME = CREATION_TIME - INTERVAL '3 hours' WHERE APPLICATION_ID = ? AND UUID <> ?",
                app, recent);
        Object timer = ProgramParts.component("com.ibm.freedom.service.storage.ContentStorageTimerTask",
                "setModelFactory", ProgramParts.service("com.ibm.form.nitro.datastore.model.IDataStoreFactory"));
        // The maximum age is given as the text "2" in a Dictionary; the test expects three hours
        // of aging to exceed it and recent's age not to.
        ProgramParts.call(timer, "updated", new Hashtable<String, Object>(Collections.singletonMap("unusedAttachmentMaxAge", "2")));
        ((Runnable) timer).run();
        String attachment = "/secure/org/data/" + app + "/Expense/attachment/";
        // Any status but 200 passes; only the removed attachment's absence is asserted.
        assertNotEquals(200, get(attachment + old, "admin").mStatus);
        assertEquals("new", get(attachment + recent, "admin").text());
        String usedUid = JsonParser.parseString(used).getAsJsonObject().get("uid").getAsString();
        assertEquals("kept", get(attachment + usedUid, "admin").text());
    }

    @Test
    public void previewsUntouchedForAWeekAreRemoved() throws Exception
    {
        // The preview cleanup, with the properties of its descriptor
        File previews = new File(RunningProgram.sContext.getProperty("nitro.repository"), "applications/p1");
        // Preview folders follow admin__<uuid>_preview, with the UUID's dashes turned into
        // underscores; kept lacks the _preview suffix, so its survival shows the cleanup also goes
        // by name.
        File old = new File(previews, "admin__" + UUID.randomUUID().toString().replace('-', '_') + "_preview");
        File recent = new File(previews, "admin__" + UUID.randomUUID().toString().replace('-', '_') + "_preview");
        File kept = new File(previews, "_" + UUID.randomUUID().toString().replace('-', '_'));
        for (File folder : new File[] { old, recent, kept })
        {
            // mkdirs returns false when the folder already exists, which the random names rule
            // out.
            assertTrue(new File(folder, "desktop").mkdirs());
            // Set after mkdirs, since adding desktop inside can update the folder's own time;
            // 8L*24*60*60*1000 is 691,200,000 ms, eight days back.
            assertTrue(folder.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        }
        assertTrue(recent.setLastModified(System.currentTimeMillis()));
        Map<String, Object> properties = null;
        // Takes the properties declared in the PreviewStorageTimerTask description; with no match
        // properties stays null, and with several the last wins.
        ServiceComponentRuntime runtime = (ServiceComponentRuntime) ProgramParts.service(ServiceComponentRuntime.class.getName());
        for (ComponentDescriptionDTO description : runtime.getComponentDescriptionDTOs())
        {
            if (description.name.endsWith(".PreviewStorageTimerTask"))
            {
                properties = description.properties;
            }
        }
        // Ignores delay and period and runs the task at once on the calling thread, so the cleanup
        // finishes inside activate.
        ScheduledThreadPoolExecutor now = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable pTask, long pDelay, long pPeriod, TimeUnit pUnit)
            {
                pTask.run();
                return null;
            }
        };
        // Setter names and their values come in pairs: this executor and four platform services.
        Object timer = ProgramParts.component("com.ibm.freedom.service.storage.PreviewStorageTimerTask",
                "setScheduledExecutorService", now,
                "setFreedomConfig", ProgramParts.service("com.ibm.form.nitro.service.freedomconfig.FreedomConfig"),
                "setModelFactory", ProgramParts.service("com.ibm.form.nitro.datastore.model.IDataStoreFactory"),
                "setApplicationSourceService", ProgramParts.service("com.ibm.form.nitro.service.model.IApplicationSourceService"),
                "setRootModel", ProgramParts.service("com.ibm.form.nitro.service.model.IRootModel"));
        ProgramParts.call(timer, "activate", properties);
        now.shutdown();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(kept.exists());
    }
}
