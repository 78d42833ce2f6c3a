/*
 * Implements the storage file contract directly on java.io.File, so most operations are the
 * inherited File ones. The added methods wrap their results back into LocalStorageFile, and the
 * content store path comes from the active StorageFileFactory.
 */
package com.ibm.form.nitro.service.storage;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A storage file kept in the local file system. The store keeps one version of each file.
 */
public class LocalStorageFile extends File implements IStorageFile
{
    private static final long serialVersionUID = 1L;

    public LocalStorageFile(String pPath)
    {
        super(pPath);
    }

    public LocalStorageFile(String pParent, String pChild)
    {
        super(pParent, pChild);
    }

    public IStorageFile getParentStorageFile()
    {
        String parent = getParent();
        // A path with no parent, such as a bare name, gives null.
        return parent == null ? null : new LocalStorageFile(parent);
    }

    public boolean delete(boolean pAllVersions)
    {
        // The store keeps only one version, so pAllVersions has no effect.
        return delete();
    }

    public boolean deleteTree()
    {
        // Children are deleted first because File.delete fails on a non-empty folder; the result
        // reports only this entry's own delete.
        IStorageFile[] children = listStorageFiles();
        if (children != null)
        {
            for (IStorageFile child : children)
            {
                child.deleteTree();
            }
        }
        return delete();
    }

    public boolean renameTo(IStorageFile pDest)
    {
        return renameTo(new File(pDest.getPath()));
    }

    public IStorageFile[] listStorageFiles()
    {
        return listStorageFiles(null);
    }

    public IStorageFile[] listStorageFiles(final StorageFileFilter pFilter)
    {
        // The cast picks the FileFilter overload for a null argument; listFiles returns null for a
        // non-folder or on an I/O error.
        File[] files = listFiles((FileFilter) null);
        if (files == null)
        {
            return null;
        }
        List<IStorageFile> result = new ArrayList<IStorageFile>();
        for (File file : files)
        {
            IStorageFile child = new LocalStorageFile(file.getPath());
            if (pFilter == null || pFilter.accept(child))
            {
                result.add(child);
            }
        }
        return result.toArray(new IStorageFile[result.size()]);
    }

    public String getCMISPath()
    {
        return StorageFileFactory.getInstance().getCMISPath(this);
    }

    public String getVersion()
    {
        // Gives the last-modified time as a decimal string, which is "0" when the file is absent.
        return String.valueOf(lastModified());
    }
}
