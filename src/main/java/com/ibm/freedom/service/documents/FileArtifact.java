package com.ibm.freedom.service.documents;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Artifact representing a file.
 */

public class FileArtifact implements Artifact
{

    /**
     * The constructor stores this file without checks, and every accessor delegates to it.
     */
    private IStorageFile mArtifact;

    public FileArtifact(IStorageFile pArtifact)
    {
        mArtifact = pArtifact;
    }

    /**
     * Returns the contents of the file in input stream form. The input stream
     * <b>must</b> be closed by the caller to ensure the potential resource
     * is released.
     *
     * @return The contents of the file
     * @throws FileNotFoundException
     */
    public InputStream getContents() throws FileNotFoundException
    {
        // The caller owns the returned stream and must close it. FileArtifactWriter closes it
        // after copying.
        return StorageFileFactory.getInstance().createStorageFileInputStream(mArtifact);
    }

    /**
     * Returns the file size
     *
     * @return file size
     */
    public long getSize()
    {
        return mArtifact.length();
    }

    @Override
    public String getName()
    {
        return mArtifact.getName();
    }

    @Override
    public long getLastModified()
    {
        // Milliseconds since the epoch, because FolderArtifactWriter passes this value straight to
        // Date.
        return mArtifact.lastModified();
    }

}
