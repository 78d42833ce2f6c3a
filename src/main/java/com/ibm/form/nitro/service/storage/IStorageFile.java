/*
 * Puts a repository file or folder behind java.io.File-like operations, plus versioned delete,
 * recursive delete, filtered listing of storage files and a content store path; StorageFileFactory
 * creates the instances.
 */
package com.ibm.form.nitro.service.storage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;

/**
 * A file or folder of the repository store. Instances come from {@link StorageFileFactory}.
 */
public interface IStorageFile
{
    String getName();

    String getPath();

    /**
     * Returns a plain File, unlike getParentStorageFile below.
     */
    File getParentFile();

    IStorageFile getParentStorageFile();

    boolean exists();

    boolean isFile();

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    long lastModified();

    long length();

    boolean createNewFile() throws IOException;

    boolean mkdir();

    boolean mkdirs();

    /**
     * The delete that takes no version choice; the overload below handles versioned stores.
     */
    boolean delete();

    /**
     * Deletes the file; pAllVersions asks for all stored versions to go, not only the current one.
     */
    boolean delete(boolean pAllVersions);

    /**
     * Deletes the folder with everything below it.
     */
    boolean deleteTree();

    /**
     * The target is another storage file rather than a File.
     */
    boolean renameTo(IStorageFile pDest);

    String[] list();

    String[] list(FilenameFilter pFilter);

    /**
     * @return the children, or null when this is not a folder
     */
    IStorageFile[] listStorageFiles();

    /**
     * Keeps only the children the filter accepts; it follows the same null rule as the unfiltered
     * form.
     */
    IStorageFile[] listStorageFiles(StorageFileFilter pFilter);

    URI toURI();

    /**
     * @return the path in the content store: "/local/" followed by the path below the store root
     */
    String getCMISPath();

    /**
     * @return the version of the stored content
     */
    String getVersion();
}
