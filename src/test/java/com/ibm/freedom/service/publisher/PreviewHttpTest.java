/*
 * Publishes a preview with a PUT to the publisher servlet as the user designer, then checks the
 * answered launch URL, the launch and main pages, and the swagger file. The swagger path needs the
 * designer's user id, which is read from the preview folder names on disk. The test ends by
 * checking that a non-application payload gets 400 and that deleting a second application keeps
 * the first one's preview folder.
 */
package com.ibm.freedom.service.publisher;

import static com.ibm.form.nitro.platform.RunningProgram.get;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;
import com.ibm.form.nitro.service.deployer.DeployedApplication;

/**
 * Publishing a preview of an application design through the publisher servlet, and its pages
 * and files.
 */
public class PreviewHttpTest
{
    private static final String PUBLISHER = "/secure/org/run/service/ApplicationPublisherService?publishMode=preview";

    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void previewIsPublishedAndServed() throws Exception
    {
        DeployedApplication app = new DeployedApplication("Preview test", false);
        // The body of the PUT answer is the new preview's launch URL.
        String url = send("PUT", PUBLISHER, "designer", "text/xml", DeployedApplication.bytes(app.source(true))).text();
        assertEquals("/secure/org/app/" + app.mUid + "/preview_launch/index.html?nl=en-US", url);
        // the URL as answered opens the preview
        assertTrue(get(url, "designer").text().contains("<body class=\"launch secure\""));
        String launch = get("/secure/org/app/" + app.mUid + "/preview_launch/index.html?form=Trip", "designer").text();
        assertTrue(launch, launch.contains("<body class=\"launch secure\"") && launch.contains("<input name=\"note\""));
        assertTrue(get("/secure/org/app/" + app.mUid + "/preview_main/index.html", "designer").text().contains("<body class=\"main secure\""));
        String userId = null;
        // File.list gives null when the folder is missing, which fails this loop; when no folder
        // matches, userId stays null and becomes the text "null" in the swagger path.
        for (String folder : new File("target/repository-nitrohttp/applications/p1").list())
        {
            // the designer's preview: {user id}_{application name}_preview
            if (folder.endsWith("_" + app.mName + "_preview"))
            {
                // The 9 is the "_" before the name plus the 8 characters of "_preview": for a
                // folder "u42_Preview test_preview" of length 24, 24 - 12 - 9 = 3 gives "u42".
                userId = folder.substring(0, folder.length() - app.mName.length() - 9);
            }
        }
        String swagger = get("/secure/org/preview/1.0.0/" + app.mUid + "/" + userId + "/desktop/en/en/en/desktop/swagger_Trip.json", "designer").text();
        assertTrue(swagger, swagger.contains("\"/data/Trip\""));
        // a payload that is no application is refused
        assertEquals(400, send("PUT", PUBLISHER, "designer", "text/xml", DeployedApplication.bytes("<other/>")).mStatus);
        // Deleting an application removes its preview, not that of one whose name ends in its name
        DeployedApplication other = new DeployedApplication(app.mUid.substring(9), "Preview test b", false);
        send("PUT", PUBLISHER, "designer", "text/xml", DeployedApplication.bytes(other.source(true)));
        assertEquals(200, send("DELETE", "/secure/org/app/" + other.mUid, "designer", null, null).mStatus);
        File previews = new File("target/repository-nitrohttp/applications/p1");
        assertFalse(new File(previews, userId + "_" + other.mName + "_preview").exists());
        assertTrue(new File(previews, userId + "_" + app.mName + "_preview").exists());
    }
}
