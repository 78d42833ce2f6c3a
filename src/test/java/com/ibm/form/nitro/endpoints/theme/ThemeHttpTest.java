/*
 * Imports a custom theme zip into one application through a hand-built multipart request, and
 * exports the theme with the item ids that the import gave. It checks that the exported zip holds
 * the same entries, then imports that export into a second application. The zip helper and the
 * entry reader both use ISO-8859-1, so each character of the content is exactly one byte and
 * compares equal after the round trip. A last import claims an existing file name to show that the
 * new file is renamed.
 */
package com.ibm.form.nitro.endpoints.theme;

import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.form.nitro.platform.ProgramParts;
import com.ibm.form.nitro.platform.RunningProgram;

/**
 * Custom themes through HTTP: importing a .fthm into an application adds its font and image as
 * application files; exporting them gives the .fthm zip back.
 */
public class ThemeHttpTest
{
    /**
     * Names one font and one image, which must match the fonts/ and images/ entries the test puts
     * in the zip.
     */
    private static final String sTHEME = "{\"name\":\"Sea\",\"customFontsFileNames\":[\"sea.ttf\"],\"customImagesFileNames\":[\"wave.png\"]}";

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    private static byte[] zip(Map<String, String> pEntries) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Map.Entry<String, String> entry : pEntries.entrySet())
            {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    /** Imports a theme into pApp, whose files (name to URL) the client names in pAppFiles. */
    private static JsonObject importTheme(String pApp, byte[] pTheme, String pAppFiles) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body uses the boundary b: an appFiles field, then the file part, and then
        // the closing --b--.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"appFiles\"\r\n\r\n" + pAppFiles + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sea.fthm\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        body.write(pTheme);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        String text = send("POST", "/secure/org/theme/import/" + pApp, "admin", "multipart/form-data; boundary=b",
                body.toByteArray()).text();
        // The JSON comes wrapped in other text with its quotes written as &quot;, so the part from
        // the first { to the last } is cut out and unescaped before parsing.
        return JsonParser.parseString(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1).replace("&quot;", "\""))
                .getAsJsonObject();
    }

    private static String id(JsonObject pImported, String pFile)
    {
        // The itemUuid that the import gave to the named file.
        return pImported.getAsJsonObject("fileData").getAsJsonObject(pFile).get("itemUuid").getAsString();
    }

    @Test
    public void themeWithFontAndImageIsImportedExportedAndImportedIntoAnotherApp() throws Exception
    {
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        ProgramParts.createApp(first, "Theme source", "admin");
        ProgramParts.createApp(second, "Theme target", "admin");
        Map<String, String> files = new HashMap<String, String>();
        files.put("theme.json", sTHEME);
        files.put("fonts/sea.ttf", "font bytes");
        files.put("images/wave.png", "\u0089PNG image");
        // An empty appFiles map means the first application has no files whose names could clash.
        JsonObject imported = importTheme(first, zip(files), "{}");
        assertEquals("Sea", imported.getAsJsonObject("themeData").get("name").getAsString());
        // The export form sends the theme JSON, the file and application names, and maps from each
        // file name to its imported item id, all URL-encoded.
        String form = "jsonData=" + URLEncoder.encode(sTHEME, "UTF-8") + "&fileName=Sea&applicationId=" + first
                + "&fontNameIdJSONMap=" + URLEncoder.encode("{\"sea.ttf\":\"" + id(imported, "sea.ttf") + "\"}", "UTF-8")
                + "&imageNameIdJSONMap=" + URLEncoder.encode("{\"wave.png\":\"" + id(imported, "wave.png") + "\"}", "UTF-8");
        RunningProgram.Response exported = send("POST", "/secure/org/theme/export", "admin",
                "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
        // The file name is given with the filename* form, marked UTF8.
        assertEquals("attachment; filename*=UTF8''Sea.fthm", exported.header("Content-Disposition"));
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(exported.mBody)))
        {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        // The exported zip has exactly the three entries imported, with the same names and
        // content.
        assertEquals(files, entries);

        JsonObject copied = importTheme(second, exported.mBody, "{}");
        assertEquals("font/ttf", copied.getAsJsonObject("fileData").getAsJsonObject("sea.ttf").get("itemType").getAsString());
        assertEquals(10, copied.getAsJsonObject("fileData").getAsJsonObject("wave.png").get("itemLength").getAsInt());
        // a name the application already has is changed
        assertTrue(importTheme(second, zip(files), "{\"sea.ttf\":\"x\"}").getAsJsonObject("fileData").has("sea(1).ttf"));
    }
}
