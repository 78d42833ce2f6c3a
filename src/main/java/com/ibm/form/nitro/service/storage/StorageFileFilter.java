/*
 * Callback that decides which storage files a filtered listing keeps.
 */
package com.ibm.form.nitro.service.storage;

/**
 * Selects the storage files that {@link IStorageFile#listStorageFiles(StorageFileFilter)} returns.
 */
public interface StorageFileFilter
{
    boolean accept(IStorageFile pFile);
}
