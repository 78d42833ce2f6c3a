package com.ibm.form.nitro.service.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.source.application.ApplicationSource;

/**
 * Writes the rules of each form of an application, as JSON, into the application's folder.
 */
public interface IRuleJSONGenerator
{
    /** pConn is the open database connection of the compile. */
    void run(ApplicationSource pApplication, IStorageFile pDir, Object pConn);
}
