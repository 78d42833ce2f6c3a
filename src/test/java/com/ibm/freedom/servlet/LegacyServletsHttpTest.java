/*
 * Exercises the legacy data servlet at RESOURCES with Atom entries, and the legacy attachment
 * servlet at CONTENT. Both run on one records application deployed once for the class. The first
 * test follows a record through creation, an approval that moves it to ST_Done, a per-user read
 * check and deletion. It then shows that a DELETE without an id removes nothing. The second test
 * checks that only an attachment a record refers to is served.
 */
package com.ibm.freedom.servlet;

import static com.ibm.form.nitro.endpoints.data.RecordsApplication.ATOM;
import static com.ibm.form.nitro.endpoints.data.RecordsApplication.atomEntry;
import static com.ibm.form.nitro.endpoints.data.RecordsApplication.bytes;
import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.ibm.form.nitro.endpoints.data.RecordsApplication;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * The legacy data servlet and the legacy attachment servlet on the records application.
 */
public class LegacyServletsHttpTest
{
    private static final String RESOURCES = "/secure/org/resources/org/_records_legacy/Request";

    private static final String CONTENT = "/secure/org/run/service/ContentStorageService/";

    /**
     * Shared by both tests; set once by deploy before either runs.
     */
    private static RecordsApplication sApp;

    @BeforeClass
    public static void deploy() throws Exception
    {
        sApp = RecordsApplication.deploy("records-legacy");
    }

    @Test
    public void dataServletCreatesReadsUpdatesAndDeletesByIdAndRefusesDeleteWithoutId() throws Exception
    {
        Response created = send("POST", RESOURCES, "admin", ATOM, bytes(atomEntry("pressedButton=\"submit\"", "LegOne")));
        assertEquals(201, created.mStatus);
        String record = created.header("Location");
        assertTrue(record, record.startsWith(RESOURCES + "/"));
        // The id is the Location path after RESOURCES and one slash, so .../Request/abc gives abc.
        String uid = record.substring(RESOURCES.length() + 1);
        String feed = get(RESOURCES + "?summary__startswith=Leg", "admin").text();
        assertTrue(feed, feed.contains("<summary>LegOne</summary>"));
        assertTrue(get(record, "admin").text().contains("<summary>LegOne</summary>"));
        // The update carries the uid, flowState ST_Review and the approve button; the response
        // must show ST_Done.
        Response updated = send("PUT", record, "admin", ATOM, bytes(atomEntry("uid=\"" + uid
                + "\" pressedButton=\"approve\" flowState=\"ST_Review\"", "LegEdited")));
        assertTrue(updated.text(), updated.text().contains("flowState=\"ST_Done\"") && updated.text().contains("LegEdited"));
        // at the done stage the record is the reviewer's (admin) alone
        assertEquals(403, get(record, "user").mStatus);
        assertEquals(200, send("DELETE", record, "admin", null, null).mStatus);
        // "[]" means no record with the summary LegEdited is left.
        assertEquals("[]", sApp.summaries("summary=LegEdited").toString());
        // without an id, DELETE is an unexpected URI and removes nothing
        assertEquals(201, send("POST", RESOURCES, "admin", ATOM, bytes(atomEntry("pressedButton=\"submit\"", "LegKeep"))).mStatus);
        // %3D is an encoded equals sign, so the filter reads summary__startswith=Leg; the request
        // is still answered with 404.
        assertEquals(404, send("DELETE", RESOURCES + "?searchFilter=summary__startswith%3DLeg", "admin", null, null).mStatus);
        // LegEdited was deleted above, so LegKeep is the only Leg record and must still be there.
        assertEquals("[LegKeep]", sApp.summaries("summary__startswith=Leg").toString());
    }

    @Test
    public void attachmentServletServesAnAttachmentInUseByItsId() throws Exception
    {
        byte[] content = bytes("legacy receipt\n");
        JsonObject used = sApp.upload("used.txt", "text/plain", content);
        JsonObject unused = sApp.upload("unused.txt", "text/plain", content);
        // Only used is referenced, through its upload JSON embedded as the receipt; unused has the
        // same bytes but no reference.
        sApp.create("WithReceipt", 2, ",\"receipt\":" + used);
        Response served = get(CONTENT + used.get("id").getAsString(), "admin");
        assertArrayEquals(content, served.mBody);
        assertEquals("attachment; filename*=UTF-8''used.txt", served.header("Content-Disposition"));
        // Uploaded but referenced by no record, so it is not served.
        assertEquals(404, get(CONTENT + unused.get("id").getAsString(), "admin").mStatus);
        // A POST to the attachment URL is refused with 400.
        assertEquals(400, send("POST", CONTENT + used.get("id").getAsString(), "admin", null, null).mStatus);
    }
}
