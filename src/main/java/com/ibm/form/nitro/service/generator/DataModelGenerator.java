/*
 * Builds a DatabaseModel from the application source and serializes it into a file named
 * application.dbm inside pDir, using the storage factory for both the file and its stream.
 */
package com.ibm.form.nitro.service.generator;

import com.ibm.form.nitro.service.database.model.impl.DatabaseModel;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes "application.dbm", the tables the application's forms need, for deploying to compare
 * with the tables the database has.
 */
public class DataModelGenerator implements IDataModelGenerator
{

    @Override
    public void run(ApplicationSource pApplication, IStorageFile pDir, Object pConn)
    {
        IStorageFile modelFile = StorageFileFactory.getInstance().createStorageFile(pDir, "application.dbm");
        try
        {
            OutputStream out = StorageFileFactory.getInstance().createStorageFileOutputStream(modelFile);
            try
            {
                // If building or writing the model throws, the finally block still closes the
                // stream, so the file is not left open.
                DatabaseModel.fromSource(pApplication).write(out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            // Failures while opening, writing or closing surface as an unchecked
            // ServicesPlatformException that wraps the IOException, because run declares no
            // checked exceptions.
            throw new ServicesPlatformException(ex);
        }
    }
}
