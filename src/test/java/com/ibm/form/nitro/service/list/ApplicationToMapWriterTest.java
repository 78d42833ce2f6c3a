package com.ibm.form.nitro.service.list;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

import com.ibm.form.nitro.service.model.IApplication;

/**
 * The feeds' map writer of an application answers only their own media type, so that Jersey, which
 * orders writers of equal distance as they come, never picks it for a request's wildcard.
 */
public class ApplicationToMapWriterTest
{
    @Test
    public void writesTheEntryMapOnlyWhenAskedByName()
    {
        ApplicationToMapWriter writer = new ApplicationToMapWriter();
        assertTrue(writer.isWriteable(IApplication.class, IApplication.class, null, new MediaType("application", "atom-entry+map")));
        assertFalse(writer.isWriteable(IApplication.class, IApplication.class, null, MediaType.WILDCARD_TYPE));
        // A subtype wildcard must be refused too, not only the full wildcard.
        assertFalse(writer.isWriteable(IApplication.class, IApplication.class, null, new MediaType("application", "*")));
        assertFalse(writer.isWriteable(IApplication.class, IApplication.class, null, MediaType.APPLICATION_ATOM_XML_TYPE));
    }
}
