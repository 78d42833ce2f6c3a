package com.ibm.freedom.service.storage;

import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;

/**
 * Temporary storage (J27) and its cleanup (B5), with the timeout of two seconds that RunningProgram
 * sets through the settings.
 */
public class StorageHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void uploadedFilesAreStoredThenRemovedAfterTheTimeout() throws Exception
    {
        // J27, B5
        String body = "--b\r\nContent-Disposition: form-data; name=\"tmp-one.txt\"; filename=\"a.txt\"\r\n\r\nfirst\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"tmp-two.txt\"; filename=\"b.txt\"\r\n\r\nsecond file\r\n--b--\r\n";
        RunningProgram.Response upload = send("POST", "/secure/org/run/service/TemporaryStorageService", "user",
                "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
        assertEquals("<html><body><textarea>File uploaded</textarea></body></html>", upload.text());
        File folder = new File("target/repository-http/freedom/tempUploadFolder");
        assertEquals(11, new File(folder, "tmp-two.txt").length());
        assertTrue(new File(folder, "tmp-one.txt").isFile());
        for (int i = 0; i < 80 && new File(folder, "tmp-one.txt").exists(); i++)
        {
            Thread.sleep(100);
        }
        assertFalse(new File(folder, "tmp-one.txt").exists());
        assertFalse(new File(folder, "tmp-two.txt").exists());
    }
}
