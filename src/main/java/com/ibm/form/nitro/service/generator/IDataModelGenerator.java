package com.ibm.form.nitro.service.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.source.application.ApplicationSource;

/**
 * Writes the database model of an application, "application.dbm", into the application's
 * folder; deploying reads it back to create or change the application's tables.
 */
public interface IDataModelGenerator
{
    /** pConn is the open database connection of the compile. */
    void run(ApplicationSource pApplication, IStorageFile pDir, Object pConn);
}
