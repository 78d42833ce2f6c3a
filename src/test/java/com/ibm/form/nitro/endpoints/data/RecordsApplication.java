/*
 * Builds and deploys the records test application over HTTP and gives tests helpers for its data
 * API. deploy reads the bundled records-app.xml, removes the XML declaration, renames the app to
 * the caller's uid and lets the caller rewrite the source, then posts, compiles and deploys it in
 * that order, asserting 200 at each step. The returned instance holds only the data path. create,
 * summaries and upload send as admin through RunningProgram and parse replies with json, which
 * fails the test on any status of 300 or more.
 */
package com.ibm.form.nitro.endpoints.data;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * The records application of records-app.xml, made, compiled and deployed through HTTP under a
 * uid of the test's own: a Request form (text, number, date, choice, attachment; a start, review
 * and done stage; submit sends a mail, a rule stops it above 1000) open to everyone, and a Note
 * form for the reviewer (admin) alone. The forms' record tables are shared by all such apps.
 */
public final class RecordsApplication
{
    /**
     * Atom media type, used for the deploy posts and for Atom data bodies.
     */
    public static final String ATOM = "application/atom+xml";

    /** The data API of the app's forms, "/secure/org/data/{uid}/". */
    public final String mData;

    private RecordsApplication(String pUid)
    {
        // The trailing slash lets callers append a form name directly.
        mData = "/secure/org/data/" + pUid + "/";
    }

    public static RecordsApplication deploy(String pUid) throws Exception
    {
        // Deploys the resource unchanged.
        return deploy(pUid, pSource -> pSource);
    }

    /** Deploys the application whose source pChange makes from records-app.xml. */
    public static RecordsApplication deploy(String pUid, UnaryOperator<String> pChange) throws Exception
    {
        // The program is started before the first request is sent.
        RunningProgram.start();
        // Splitting at the first ?> removes the XML declaration so the source can sit inside the
        // Atom content element. The uid replaces records-app, and the uid with a leading
        // underscore and hyphens turned into underscores replaces _records_app (records-http gives
        // _records_http). application gets an empty default namespace so it does not take Atom's.
        // pChange runs last, on the already renamed text.
        String source = pChange.apply(new String(RecordsApplication.class.getResourceAsStream("records-app.xml").readAllBytes(),
                StandardCharsets.UTF_8).split("\\?>", 2)[1].replace("\"records-app\"", "\"" + pUid + "\"")
                .replace("\"_records_app\"", "\"_" + pUid.replace('-', '_') + "\"").replace("<application ", "<application xmlns=\"\" "));
        assertEquals(200, send("POST", "/secure/org/app", "admin", ATOM, bytes("<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Records</title><content type=\"application/xml\">" + source + "</content></entry>")).mStatus);
        // Compiling refers to source/latest, the source just posted, so it must follow the post.
        assertEquals(200, send("POST", "/secure/org/app/" + pUid + "/compiled", "admin", ATOM, bytes("<entry xmlns="
                + "\"http://www.w3.org/2005/Atom\"><title>c</title><link rel=\"source\" href=\"source/latest\"/></entry>")).mStatus);
        // Deploys with deployed, sync and started all true; only after this third step does mData
        // serve records.
        assertEquals(200, send("POST", "/secure/org/app/" + pUid + "/deployed", "admin", ATOM, bytes("<entry xmlns="
                + "\"http://www.w3.org/2005/Atom\"><title>d</title><content type=\"application/xml\"><deploySettings xmlns=\"\">"
                + "<deployStatus deployed=\"true\" sync=\"true\" started=\"true\"/></deploySettings></content></entry>")).mStatus);
        return new RecordsApplication(pUid);
    }

    /** Submits a Request as admin; pMore adds JSON members. @return the record's uid */
    public String create(String pSummary, int pAmount, String pMore) throws Exception
    {
        // The JSON is built by concatenation, so pSummary must hold no quote and pMore must begin
        // with a comma, as in ",\"receipt\":{...}". The uid member of the reply is returned.
        return json(send("POST", mData + "Request", "admin", "application/json", bytes("{\"summary\":\"" + pSummary
                + "\",\"amount\":" + pAmount + pMore + ",\"pressedButton\":\"submit\"}"))).get("uid").getAsString();
    }

    /** @return the summaries of the Requests that admin finds with pQuery */
    public List<String> summaries(String pQuery) throws Exception
    {
        List<String> summaries = new ArrayList<String>();
        // format=json comes first and pQuery follows an &, so pQuery is raw, already encoded query
        // text.
        for (JsonElement item : json(get(mData + "Request?format=json&" + pQuery, "admin")).getAsJsonArray("items"))
        {
            summaries.add(item.getAsJsonObject().get("summary").getAsString());
        }
        return summaries;
    }

    /** Uploads a file for the Request form as admin. @return the attachment's uid, fileName and id */
    public JsonObject upload(String pName, String pType, byte[] pContent) throws Exception
    {
        Response uploaded = send("POST", mData + "Request/attachment", "admin", "multipart/form-data; boundary=b0undary",
                multipart(pName, pType, pContent));
        // Uploads must answer exactly 200, not 201.
        assertEquals(200, uploaded.mStatus);
        JsonObject attachment = json(uploaded);
        assertEquals(pName, attachment.get("fileName").getAsString());
        return attachment;
    }

    public static byte[] multipart(String pName, String pType, byte[] pContent) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single-part form-data body with the fixed boundary b0undary, which callers must repeat
        // in their Content-Type header; the part is named file and the lines end in CRLF.
        body.write(bytes("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + pName
                + "\"\r\nContent-Type: " + pType + "\r\n\r\n"));
        body.write(pContent);
        // The closing delimiter carries the two trailing dashes.
        body.write(bytes("\r\n--b0undary--\r\n"));
        return body.toByteArray();
    }

    public static String atomEntry(String pAttributes, String pSummary)
    {
        // xmlns="" keeps Request out of the Atom namespace, and pAttributes are placed inside its
        // start tag.
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>r</title><content type=\"application/xml\"><Request xmlns=\"\" "
                + pAttributes + "><summary>" + pSummary + "</summary></Request></content></entry>";
    }

    public static JsonObject json(Response pResponse)
    {
        // Fails with the status and body as the message, so an error reply is shown in full.
        assertTrue(pResponse.mStatus + " " + pResponse.text(), pResponse.mStatus < 300);
        // The body must be a JSON object; an array or plain value throws.
        return JsonParser.parseString(pResponse.text()).getAsJsonObject();
    }

    public static byte[] bytes(String pText)
    {
        // UTF-8 to match the JSON and XML bodies sent.
        return pText.getBytes(StandardCharsets.UTF_8);
    }
}
