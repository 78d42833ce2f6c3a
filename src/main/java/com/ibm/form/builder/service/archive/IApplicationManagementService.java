/*
 * One operation, importApplication, takes an application archive as a stream together with the
 * acting user, two boolean options, a server URI and a context root, and answers with a String
 * uid.
 */
package com.ibm.form.builder.service.archive;

import com.ibm.form.nitro.service.model.IUser;

import java.io.InputStream;
import java.net.URI;

/**
 * Imports an application archive on behalf of a user and returns the uid of the stored
 * application.
 */
public interface IApplicationManagementService
{
    String importApplication(InputStream pArchiveContents, IUser pUser, boolean pAutoDeploy,
            boolean pImportData, URI pServerURI, String pContextRoot);
}
