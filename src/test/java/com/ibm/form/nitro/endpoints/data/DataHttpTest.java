/*
 * Drives the records data API of a Request form and a Note form over HTTP, against an application
 * deployed once for the class, and checks status codes and the JSON, Atom, XML and spreadsheet
 * bodies that come back. The class setup stores the app in sApp and its data path in sData. Every
 * test builds its URLs from sData and goes through RecordsApplication's create, summaries and
 * upload helpers, which all send as admin. Records stay in the app from one test to the next, so
 * each test gives its records its own summary prefix (Cr, Q, Imp and so on) and filters on that
 * prefix.
 */
package com.ibm.form.nitro.endpoints.data;

import static com.ibm.form.nitro.endpoints.data.RecordsApplication.ATOM;
import static com.ibm.form.nitro.endpoints.data.RecordsApplication.atomEntry;
import static com.ibm.form.nitro.endpoints.data.RecordsApplication.bytes;
import static com.ibm.form.nitro.endpoints.data.RecordsApplication.json;
import static com.ibm.form.nitro.endpoints.data.RecordsApplication.multipart;
import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.form.nitro.platform.ProgramParts.MailServer;
import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * Records of a deployed application through the data API: create, read, update, delete, query and
 * export, import, metadata, attachments, and the workflow a submit runs (see RecordsApplication).
 */
public class DataHttpTest
{
    /**
     * Content type of the JSON create and update bodies.
     */
    private static final String JSON = "application/json";

    /**
     * Set once in deploy before any test runs and shared by all tests, so records one test creates
     * stay visible to the others.
     */
    private static RecordsApplication sApp;

    /**
     * Base of every data URL; a form name is appended to it directly, as in sData + "Request".
     */
    private static String sData;

    @BeforeClass
    public static void deploy() throws Exception
    {
        // Must run before any test: deploying starts the program, then posts, compiles and deploys
        // the app under the uid records-http, and asserts a 200 at each step.
        sApp = RecordsApplication.deploy("records-http");
        sData = sApp.mData;
    }

    @Test
    public void createsFromJsonObjectArrayAtomEntryFeedAndDraft() throws Exception
    {
        // A single JSON object with pressedButton submit is saved and moved on to stage ST_Review;
        // the reply echoes the stored record, createdBy included.
        JsonObject one = json(send("POST", sData + "Request", "admin", JSON,
                bytes("{\"summary\":\"CrOne\",\"amount\":12.5,\"dueDate\":\"2026-12-20\",\"category\":\"travel\",\"pressedButton\":\"submit\"}")));
        assertEquals("ST_Review", one.get("flowState").getAsString());
        assertEquals("admin", one.getAsJsonObject("createdBy").get("login").getAsString());
        // An items array creates one record per element, and the reply lists the created records
        // under items, hence the size 2.
        assertEquals(2, json(send("POST", sData + "Request", "admin", JSON, bytes("{\"items\":[{\"summary\":\"CrTwo\","
                + "\"pressedButton\":\"submit\"},{\"summary\":\"CrThree\",\"pressedButton\":\"submit\"}]}"))).getAsJsonArray("items").size());
        // An Atom entry must answer exactly 201 with a Location inside the Request collection,
        // whereas json() accepts any status below 300.
        Response entry = send("POST", sData + "Request", "admin", ATOM, bytes(atomEntry("pressedButton=\"submit\"", "CrFour")));
        assertEquals(201, entry.mStatus);
        assertTrue(entry.header("Location").contains(sData + "Request/"));
        // A feed that wraps one entry: the entry's own namespace declaration is removed so that it
        // takes the feed's default Atom namespace.
        assertEquals(201, send("POST", sData + "Request", "admin", ATOM, bytes("<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>f</title><id>f</id><updated>2026-01-01T00:00:00Z</updated>" + atomEntry("pressedButton=\"submit\"", "CrFive")
                .replace("<entry xmlns=\"http://www.w3.org/2005/Atom\">", "<entry>") + "</feed>")).mStatus);
        // draft=true stores the record without running submit, so it keeps flowState ST_Start, and
        // a query finds it only when it also carries draft=true.
        Response draft = send("POST", sData + "Request?draft=true", "admin", ATOM, bytes(atomEntry("flowState=\"ST_Start\"", "CrDraft")));
        assertEquals(201, draft.mStatus);
        assertTrue(draft.text().contains("flowState=\"ST_Start\""));
        assertEquals("[CrDraft]", summaries("summary__startswith=CrD&draft=true").toString());
        // a submit removes the user's drafts of the form
        create("CrSix", 6);
        assertEquals("[]", summaries("summary__startswith=CrD&draft=true").toString());
        // The six submitted records come back in plain string order, so CrFive sorts before CrFour
        // and CrSix before CrThree.
        assertEquals("[CrFive, CrFour, CrOne, CrSix, CrThree, CrTwo]", summaries("summary__startswith=Cr&sortBy=summary").toString());
    }

    @Test
    public void refusesWrongTypeMissingRequiredFieldAndForbiddenAnonymousSubmission() throws Exception
    {
        // The code's errors, and nothing is stored
        Response wrongType = send("POST", sData + "Request", "admin", JSON, bytes("{\"summary\":\"BadAmount\",\"amount\":\"abc\",\"pressedButton\":\"submit\"}"));
        // A non-numeric amount is refused with 500.
        assertEquals(500, wrongType.mStatus);
        // A body without summary, the field that metadata marks as required, is refused with 500
        // as well.
        assertEquals(500, send("POST", sData + "Request", "admin", JSON, bytes("{\"amount\":3,\"pressedButton\":\"submit\"}")).mStatus);
        assertEquals("[]", summaries("summary=BadAmount").toString());
        // Replacing /secure/ with /anon/ sends the request with no login: Note is closed to
        // anonymous users, so its submit fails, while the Request submit on the next line
        // succeeds.
        assertEquals(500, send("POST", sData.replace("/secure/", "/anon/") + "Note", null, JSON, bytes("{\"subject\":\"anon\",\"pressedButton\":\"submit\"}")).mStatus);
        JsonObject anonymous = json(send("POST", sData.replace("/secure/", "/anon/") + "Request", null, JSON, bytes("{\"summary\":\"AnonOk\",\"pressedButton\":\"submit\"}")));
        // An anonymous creator is recorded under this fixed login text.
        assertEquals("Anonymous Guest User", anonymous.getAsJsonObject("createdBy").get("login").getAsString());
    }

    @Test
    public void acceptsAPhoneNumberWrittenInGroups() throws Exception
    {
        // The Note's subject made a phone field
        String data = RecordsApplication.deploy("records-phone", pSource -> pSource.replace("S_RecordsApp", "S_RecordsPhone")
                .replace("<string name=\"subject\"", "<string format=\"phoneNumber\" name=\"subject\"")).mData;
        // The country code and dashes survive, so the stored subject equals the text that was
        // sent.
        assertEquals("+1-555-123-4567", json(send("POST", data + "Note", "admin", JSON,
                bytes("{\"subject\":\"+1-555-123-4567\",\"pressedButton\":\"submit\"}"))).get("subject").getAsString());
    }

    @Test
    public void readsAsJsonAndAtomAndUnknownIdGivesNoItem() throws Exception
    {
        String uid = create("ReadMe", 7);
        // format=json wraps even a single record in an items array.
        JsonArray items = json(get(sData + "Request/" + uid + "?format=json", "admin")).getAsJsonArray("items");
        assertEquals("ReadMe", items.get(0).getAsJsonObject().get("summary").getAsString());
        Response atom = get(sData + "Request/" + uid + "?format=atom", "admin");
        assertTrue(atom.header("Content-Type").startsWith(ATOM));
        assertTrue(atom.text().contains("<summary>ReadMe</summary>"));
        // An unknown uid gives JSON an empty items list but gives Atom a 404, so callers must
        // check the result differently for each format.
        assertEquals(0, json(get(sData + "Request/00000000-0000-0000-0000-000000000000?format=json", "admin")).getAsJsonArray("items").size());
        assertEquals(404, get(sData + "Request/00000000-0000-0000-0000-000000000000?format=atom", "admin").mStatus);
    }

    @Test
    public void updateMovesToTheNextStageAndDeleteRemovesTheRecord() throws Exception
    {
        String uid = create("Edit", 8);
        // The PUT names the current stage ST_Review and presses approve; the workflow moves the
        // record to ST_Done and applies the field changes in the same call.
        JsonObject updated = json(send("PUT", sData + "Request/" + uid, "admin", JSON,
                bytes("{\"summary\":\"Edited\",\"amount\":4,\"pressedButton\":\"approve\",\"flowState\":\"ST_Review\"}")));
        assertEquals("ST_Done", updated.get("flowState").getAsString());
        assertEquals("Edited", updated.get("summary").getAsString());
        // DELETE carries no content type and no body; a later read by the same uid finds nothing.
        assertEquals(200, send("DELETE", sData + "Request/" + uid, "admin", null, null).mStatus);
        assertEquals(0, json(get(sData + "Request/" + uid + "?format=json", "admin")).getAsJsonArray("items").size());
    }

    @Test
    public void queriesWithSearchFilterFieldFiltersSortingPagingAndFormats() throws Exception
    {
        // Amounts 3, 51 and 62 sit on both sides of the amount__gt=50 filter below.
        create("QAlpha", 3);
        create("QBeta", 51);
        create("QGamma", 62);
        // searchFilter carries a whole encoded query, and with searchOperator=OR a record matches
        // either condition: QBeta starts with QB, while QAlpha and QGamma end with a, so all three
        // match.
        assertEquals("[QAlpha, QBeta, QGamma]", summaries("searchFilter=" + encode("summary__startswith=QB&summary__endswith=a&searchOperator=OR")
                + "&sortBy=summary").toString());
        // With no searchOperator the conditions combine as AND: amount__gt=50 keeps QBeta (51) and
        // QGamma (62) and drops QAlpha (3).
        assertEquals("[QBeta, QGamma]", summaries("searchFilter=" + encode("summary__startswith=Q&amount__gt=50") + "&sortBy=summary").toString());
        assertEquals("[QGamma]", summaries("summary=QGamma").toString());
        assertEquals("[QGamma, QBeta, QAlpha]", summaries("summary__startswith=Q&sortBy=summary&order=desc").toString());
        // In amount order QAlpha(3), QBeta(51), QGamma(62), from=1&to=2 yields only index 1, so
        // from is inclusive and to is exclusive.
        assertEquals("[QBeta]", summaries("summary__startswith=Q&sortBy=amount&from=1&to=2").toString());
        // Without to, paging runs to the end of the list.
        assertEquals("[QBeta, QGamma]", summaries("summary__startswith=Q&sortBy=amount&from=1").toString());
        String feed = get(sData + "Request?summary__startswith=Q&format=atom", "admin").text();
        assertTrue(feed, feed.startsWith("<?xml") && feed.contains("<feed") && feed.contains("<summary>QGamma</summary>"));
        // the print link names the org by its id, as the program hands it out
        String print = feed.replaceFirst("(?s).*?<link href=\"[./]*(secure/[^\"]*)\" rel=\"print\"/>.*", "/$1").replace("&amp;", "&");
        Response printed = get(print, "admin", "Accept", "text/html");
        assertTrue(print + " " + printed.mStatus, printed.mStatus == 200 && printed.text().matches("(?s).*Q(Alpha|Beta|Gamma).*"));
        // With no format parameter, an Accept of application/xml selects XML, which carries a
        // recordCount.
        String xml = get(sData + "Request?summary__startswith=Q", "admin", "Accept", "application/xml").text();
        assertTrue(xml, xml.contains("<recordCount>3</recordCount>") && xml.contains("QAlpha"));
        Response excel = get(sData + "Request?summary__startswith=Q&format=excel&filename=requests.xls", "admin");
        // The filename parameter sets both the plain filename and the filename* form of the
        // Content-Disposition header.
        assertEquals("attachment; filename=\"requests.xls\"; filename*=UTF-8''requests.xls", excel.header("Content-Disposition"));
        // The body is read as a workbook, and cells() finds the Q summaries wherever they sit in
        // the sheet.
        assertEquals("[QAlpha, QBeta, QGamma]", cells(WorkbookFactory.create(new ByteArrayInputStream(excel.mBody))).toString());
    }

    @Test
    public void filtersOnAPartOfAField() throws Exception
    {
        // The file name of an attachment field
        sApp.create("Filed", 1, ",\"receipt\":" + sApp.upload("filed.txt", "text/plain", bytes("filed")));
        // Dot notation addresses the fileName member of the stored attachment object.
        assertEquals("[Filed]", summaries("receipt.fileName=filed.txt").toString());
    }

    @Test
    public void importsAWorkbookFirstInspectingThenForReal() throws Exception
    {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Request");
        // The sheet carries the form's name, and its first row holds the field names.
        String[][] rows = { { "summary", "amount" }, { "ImpOne", "5" }, { "ImpTwo", "6" } };
        for (int i = 0; i < rows.length; i++)
        {
            Row row = sheet.createRow(i);
            row.createCell(0).setCellValue(rows[i][0]);
            // Header cells stay text, while amounts are written as numeric cells for the decimal
            // amount field.
            if (i == 0)
            {
                row.createCell(1).setCellValue(rows[i][1]);
            }
            else
            {
                row.createCell(1).setCellValue(Double.parseDouble(rows[i][1]));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        // action=inspectOnly checks the workbook and reports success with 201 but stores nothing,
        // as the empty query that follows shows.
        Response inspected = send("POST", sData + "Request?action=inspectOnly", "admin", xlsx, out.toByteArray());
        assertEquals(inspected.text(), 201, inspected.mStatus);
        assertEquals("true", json(inspected).get("success").getAsString());
        assertEquals("[]", summaries("summary__startswith=Imp").toString());
        // The same bytes, with pressedButton=submit given as a query parameter, import and submit
        // both rows.
        Response imported = send("POST", sData + "Request?pressedButton=submit", "admin", xlsx, out.toByteArray());
        assertEquals(imported.text(), 201, imported.mStatus);
        assertEquals("[ImpOne, ImpTwo]", summaries("summary__startswith=Imp&sortBy=summary").toString());
    }

    @Test
    public void metadataDescribesTheFormFields() throws Exception
    {
        // Fields come in form order: summary first and required, amount second and typed decimal.
        JsonArray fields = json(get(sData + "Request/metadata", "admin")).getAsJsonObject("metadata").getAsJsonArray("fields");
        assertEquals("summary", fields.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(fields.get(0).getAsJsonObject().get("required").getAsBoolean());
        assertEquals("decimal", fields.get(1).getAsJsonObject().get("dataType").getAsString());
    }

    @Test
    public void submitRunsTheStageWorkflowItsMailAndItsRules() throws Exception
    {
        // The event handler writes the submit events to the audit file that RunningProgram's settings name
        File audit = new File("target/record-events0.log");
        // The audit logger is the JVM's own: another program a test starts in this JVM turns it off.
        Logger.getLogger("com.ibm.form.builder.events.EventHandler.audit").setLevel(Level.INFO);
        // The mail server listens on the port that the running program sends mail to;
        // try-with-resources closes it before the refused submit below.
        try (MailServer smtp = new MailServer(RunningProgram.sSmtpPort))
        {
            // This submit is sent as user, not admin.
            JsonObject submitted = json(send("POST", sData + "Request", "user", JSON, bytes("{\"summary\":\"Mailed\",\"amount\":20,\"pressedButton\":\"submit\"}")));
            assertEquals("ST_Review", submitted.get("flowState").getAsString());
            String text = smtp.next();
            // The checked text holds the SMTP envelope and the mail headers as well as the body.
            assertTrue(text, text.contains("RCPT TO:<reviewer@example.com>") && text.contains("Subject: New request")
                    && text.contains("A request was submitted") && text.contains("From: forms@localhost"));
            // The audit file is read only after the submit has returned, and it must name the
            // submit event and the new record's uid.
            String logged = new String(Files.readAllBytes(audit.toPath()), StandardCharsets.UTF_8);
            assertTrue(logged, logged.contains("builder/record/submit,") && logged.contains(submitted.get("uid").getAsString()));
        }
        // the rule makes submit inactive above 1000
        Response refused = send("POST", sData + "Request", "user", JSON, bytes("{\"summary\":\"TooMuch\",\"amount\":5000,\"pressedButton\":\"submit\"}"));
        // The refused submit answers 500, and nothing is stored.
        assertEquals(500, refused.mStatus);
        assertEquals("[]", summaries("summary=TooMuch").toString());
    }

    @Test
    public void attachmentsUploadAndDownloadAndTooLargeIsRefused() throws Exception
    {
        byte[] first = bytes("first receipt\n");
        // Bytes of i*7 wrapped to a byte (for example i=40 gives 280, stored as 24) spread over
        // every byte value, so the round trip is checked for binary content and not only text.
        byte[] second = new byte[3000];
        for (int i = 0; i < second.length; i++)
        {
            second[i] = (byte)(i * 7);
        }
        JsonObject one = sApp.upload("one.txt", "text/plain", first);
        JsonObject two = sApp.upload("two.bin", "application/octet-stream", second);
        Response download = get(sData + "Request/attachment/" + one.get("uid").getAsString(), "admin");
        // The download returns exactly the uploaded bytes.
        assertArrayEquals(first, download.mBody);
        assertEquals("attachment; filename=\"one.txt\"; filename*=UTF-8''one.txt", download.header("Content-Disposition"));
        assertEquals("nosniff", download.header("X-Content-Type-Options"));
        assertArrayEquals(second, get(sData + "Request/attachment/" + two.get("uid").getAsString(), "admin").mBody);
        // The body is one byte above 10240 × 1024 bytes; the refusal's X-ErrorMessage is
        // URL-encoded (%20 for a space) and names the file and the figure 10240.
        Response tooLarge = send("POST", sData + "Request/attachment", "admin", "multipart/form-data; boundary=b0undary",
                multipart("big.txt", "text/plain", new byte[10240 * 1024 + 1]));
        assertEquals(500, tooLarge.mStatus);
        assertEquals("File%20attachment%20too%20large:%20big.txt,%2010240", tooLarge.header("X-ErrorMessage"));
    }

    @Test
    public void listsTheAttachmentsInUseByARecord() throws Exception
    {
        // The record's two files, not another record's, and none for an unknown record
        JsonArray files = new JsonArray();
        files.add(sApp.upload("listed.txt", "text/plain", bytes("listed")));
        files.add(sApp.upload("photo.png", "image/png", bytes("photo")));
        // Each upload reply object is embedded as the field value, and assertEquals compares the
        // arrays element by element, so the list must return those same objects in upload order.
        String uid = sApp.create("TwoFiles", 1, ",\"receipt\":" + files.get(0) + ",\"photo\":" + files.get(1));
        // A second record with its own file, which must not show up in the first record's list.
        sApp.create("OneFile", 1, ",\"receipt\":" + sApp.upload("other.txt", "text/plain", bytes("other")));
        assertEquals(files, json(get(sData + "Request/AttachmentList?recordid=" + uid, "admin")).getAsJsonArray("attachments"));
        assertEquals(0, json(get(sData + "Request/AttachmentList?recordid=00000000-0000-0000-0000-000000000000", "admin"))
                .getAsJsonArray("attachments").size());
    }

    private static String create(String pSummary, int pAmount) throws Exception
    {
        // A plain Request, with no members beyond summary and amount.
        return sApp.create(pSummary, pAmount, "");
    }

    private static List<String> summaries(String pQuery) throws Exception
    {
        // Summaries in the order of the response, so callers add sortBy where order matters.
        return sApp.summaries(pQuery);
    }

    private static List<String> cells(Workbook pWorkbook)
    {
        // Collects every cell of the first sheet whose text is Q, a capital letter, then lowercase
        // letters (QBeta, for instance), which skips headers and amounts, then sorts them so row
        // and column layout do not matter.
        List<String> summaries = new ArrayList<String>();
        for (Row row : pWorkbook.getSheetAt(0))
        {
            // getLastCellNum is one past the last cell index, and cells in between may be missing,
            // hence the null check.
            for (int i = 0; i < row.getLastCellNum(); i++)
            {
                if (row.getCell(i) != null && row.getCell(i).toString().matches("Q[A-Z][a-z]+"))
                {
                    summaries.add(row.getCell(i).toString());
                }
            }
        }
        // A null comparator sorts in natural string order.
        summaries.sort(null);
        return summaries;
    }

    private static String encode(String pText) throws Exception
    {
        // Encodes a whole query so it travels as the single searchFilter value: & and = become %26
        // and %3D.
        return java.net.URLEncoder.encode(pText, "UTF-8");
    }

}
