package com.ibm.form.nitro.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Collections;

import org.junit.Test;

import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.parser.JSONParser;

public class ConfigRulesTest
{
    @Test
    public void attachmentTypesAndSizesFollowTheLists()
    {
        FileListLookup lookup = new FileListLookup("pdf:20, PNG", 10, "*", 5, "css");
        assertTrue(lookup.isValidAttachmentFileType("png"));
        assertFalse(lookup.isValidAttachmentFileType("exe"));
        assertFalse(lookup.isValidAttachmentFileType(null));
        assertEquals(20, lookup.getAttachmentFileTypeMaxSize("PDF"));
        assertEquals(10, lookup.getAttachmentFileTypeMaxSize("png"));
        assertTrue(lookup.isValidAppFileType("anything"));
        assertFalse(lookup.isAllowedAnonAccessType("html"));
    }

    @Test
    public void productRolesGoToListedUsersGroupsAndSignedInUsers() throws Exception
    {
        String json = "{\"roles\":{\"AdministrativeUsers\":{\"users\":[\"ann\"],\"groups\":[\"g1\"]},"
                + "\"UseApplicationsUsers\":{\"allAuthenticated\":true}}}";
        ProductRoleAssignments roles = ProductRoleAssignments.fromJSON(new JSONValue(new JSONParser(new StringReader(json)).parse()));
        assertTrue(roles.isInRole("AdministrativeUsers", "ann", false, g -> false));
        assertTrue(roles.isInRole("AdministrativeUsers", "bob", false, "g1"::equals));
        assertFalse(roles.isInRole("AdministrativeUsers", "bob", false, "g2"::equals));
        assertTrue(roles.isInRole("UseApplicationsUsers", "bob", false, g -> false));
        assertFalse(roles.isInRole("UseApplicationsUsers", "Anonymous Guest User", true, g -> false));
        assertFalse(roles.isInRole("SuperAdminUsers", "ann", false, g -> false));
    }

    @Test
    public void featuresAreEnabledPerUser()
    {
        FeatureSettings features = new FeatureSettings(Collections.singletonMap("multiAuthors", "ann, bob"));
        assertTrue(features.isFeatureEnabled(FeatureSettings.Feature.MULTI_AUTHORS, "bob"));
        assertFalse(features.isFeatureEnabled(FeatureSettings.Feature.MULTI_AUTHORS, "carl"));
        assertTrue(features.isFeatureEnabled(FeatureSettings.Feature.APPSTATS, null));
        assertFalse(features.isFeatureEnabled(FeatureSettings.Feature.SAMPLE_DISABLED_FEATURE, null));
    }
}
