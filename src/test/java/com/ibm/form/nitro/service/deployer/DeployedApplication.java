/*
 * Builds a test application from the two-forms.xml resource, creates it through the application
 * service, compiles its latest source and deploys it started, then offers the same requests for
 * later saves, deploys and record creation. The constructors run create, compile and deploy in
 * that order and assert status 200 for each, so a new instance is deployed once it is returned.
 * source fills the template's placeholders, and entry wraps any document in the Atom entry that
 * every design request sends.
 */
package com.ibm.form.nitro.service.deployer;

import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.ibm.form.nitro.platform.RunningProgram.Response;

/**
 * An application of the HTTP tests, with the forms Expense and Trip (fields subject and amount,
 * and note after a design change), made, compiled and deployed through the application service
 * as the designer does.
 */
public final class DeployedApplication
{
    /**
     * Sent both as the content type and as the Accept header of the design requests.
     */
    public static final String ATOM = "application/atom+xml";

    /**
     * The uid in every URL of this application; the one-argument-shorter constructor makes it
     * random.
     */
    public final String mUid;

    public final String mName;

    private final String mLabel;

    /**
     * When true, source puts the ANONYMOUS_USERS group into the template.
     */
    private final boolean mAnonymous;

    /** Creates the application, then compiles and deploys it. */
    public DeployedApplication(String pLabel, boolean pAnonymous) throws IOException
    {
        this(UUID.randomUUID().toString(), pLabel, pAnonymous);
    }

    /** The same with the uid pUid. */
    public DeployedApplication(String pUid, String pLabel, boolean pAnonymous) throws IOException
    {
        mUid = pUid;
        // The name is the uid with an underscore in front and hyphens made underscores, so "ab-cd"
        // gives "_ab_cd"; it fills APP_NAME and appears twice in the mailed application link.
        mName = "_" + mUid.replace('-', '_');
        mLabel = pLabel;
        mAnonymous = pAnonymous;
        // The first design has no note field, so a later save(true) is the design change.
        assertEquals(200, send("POST", "/secure/org/app", "designer", ATOM, bytes(entry(source(false)))).mStatus);
        assertEquals(200, compile().mStatus);
        assertEquals(200, deploy("POST", "", true).mStatus);
    }

    /** The application's source; with pNote, each form also has the field note. */
    public String source(boolean pNote) throws IOException
    {
        String source;
        try (InputStream in = DeployedApplication.class.getResourceAsStream("two-forms.xml"))
        {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Form uids come from nameUUIDFromBytes of the application uid plus the form name, so
        // source(false) and source(true) give the same form uids for one application and a save
        // keeps its forms.
        source = source.replace("APP_UID", mUid).replace("APP_NAME", mName).replace("APP_LABEL", mLabel)
                .replace("FORM_EXPENSE_UID", UUID.nameUUIDFromBytes((mUid + "Expense").getBytes()).toString())
                .replace("FORM_TRIP_UID", UUID.nameUUIDFromBytes((mUid + "Trip").getBytes()).toString())
                .replace("ANON_GROUP", mAnonymous ? "<group>ANONYMOUS_USERS</group>" : "")
                .replace("NOTE_BINDING", pNote ? "<bindingField uiField=\"note\" typeField=\"note\"/>" : "");
        // Each pass replaces only the first remaining NOTE_FIELD and NOTE_CELL, so the first of
        // each gets Expense's uids (tf-note-Expense, ff-note-Expense) and the second gets Trip's;
        // any further ones stay as they are.
        for (String form : new String[] { "Expense", "Trip" })
        {
            source = source.replaceFirst("NOTE_FIELD", pNote ? "<string name=\"note\" uid=\"tf-note-" + form
                    + "\" required=\"false\" length=\"50\"><label>Note</label></string>" : "");
            source = source.replaceFirst("NOTE_CELL", pNote ? "<row><cell columnSpan=\"1\" rowSpan=\"1\"><textField name=\"note\" uid=\"ff-note-"
                    + form + "\" length=\"medium\"><label>Note</label></textField></cell></row>" : "");
        }
        return source;
    }

    /** An Atom entry holding pContent, an element without namespace. */
    public static String entry(String pContent)
    {
        // The XML declaration is dropped, and the first tag followed by a space gets xmlns="" so
        // it does not fall into the Atom namespace; "<deploySettings >" becomes "<deploySettings
        // xmlns=\"\" >", which is why deploy writes a space after that name.
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title><content type=\"application/xml\">"
                + pContent.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replaceFirst("<(\\w+) ", "<$1 xmlns=\"\" ")
                + "</content></entry>";
    }

    public static byte[] bytes(String pText)
    {
        return pText.getBytes(StandardCharsets.UTF_8);
    }

    /** Compiles the latest source. */
    public Response compile() throws IOException
    {
        // The compile request names no document itself; its source link points at source/latest,
        // so it compiles whatever was last saved.
        return send("POST", "/secure/org/app/" + mUid + "/compiled", "designer", ATOM,
                bytes("<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>c</title><link rel=\"source\" href=\"source/latest\"/></entry>"),
                "Accept", ATOM);
    }

    /** Deploys (POST) or redeploys, starts or stops (PUT on latest) the application. */
    public Response deploy(String pMethod, String pVersion, boolean pStarted) throws IOException
    {
        // pVersion is appended to the deployed path: "" with POST deploys, and per the comment
        // above a PUT on the latest version redeploys, starts or stops, with pStarted choosing the
        // started flag.
        return send(pMethod, "/secure/org/app/" + mUid + "/deployed" + pVersion, "designer", ATOM,
                bytes(entry("<deploySettings ><deployStatus deployed=\"true\" sync=\"true\" started=\"" + pStarted + "\"/></deploySettings>")),
                "Accept", ATOM);
    }

    /** Saves a design. */
    public Response save(boolean pNote) throws IOException
    {
        return send("PUT", "/secure/org/app/" + mUid, "designer", ATOM, bytes(entry(source(pNote))), "Accept", ATOM);
    }

    /** Creates a record of pForm through the data API as pUser. */
    public Response createRecord(String pForm, String pUser, String pJson) throws IOException
    {
        // The key k goes both as the query parameter and as the cookie of the same name.
        return send("POST", "/secure/org/data/" + mUid + "/" + pForm + "?freedomIdentifyKey=k", pUser, "application/json",
                bytes(pJson), "Cookie", "freedomIdentifyKey=k", "Accept", "application/json");
    }
}
