/*
 * Maps paths to LocalStorageFile objects under a repository root chosen at OSGi activation, and
 * maps files back to content store paths. activate creates the root and then publishes the
 * instance through a static field that LocalStorageFile.getCMISPath reads, so that lookup needs an
 * active factory.
 */
package com.ibm.form.nitro.service.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.service.component.ComponentContext;

/**
 * Creates the storage files of the repository store, a folder of the local file system. Content
 * store paths ("cmis+db:///local/...") name files below that root.
 * The active component is the process-wide instance returned by {@link #getInstance()}.
 */
public class StorageFileFactory
{
    private static final String CMIS_SCHEME = "cmis+db://";

    private static final String LOCAL_PREFIX = "/local/";

    /**
     * Written last in activate; the volatile write makes mRoot visible to any thread that then
     * reads the instance.
     */
    private static volatile StorageFileFactory sInstance;

    private LocalStorageFile mRoot;

    /**
     * @return the active factory, or null before the component is activated
     */
    public static StorageFileFactory getInstance()
    {
        return sInstance;
    }

    /**
     * The root is the folder that the setting nitro.repository names, "repository" by default.
     */
    protected void activate(ComponentContext pContext)
    {
        String root = pContext.getBundleContext().getProperty("nitro.repository");
        mRoot = new LocalStorageFile(new File(root == null ? "repository" : root).getAbsolutePath());
        mRoot.mkdirs();
        sInstance = this;
    }

    protected void deactivate()
    {
        // Clears the field only while it still holds this factory, so a late deactivation of an
        // older factory does not clear a newer one.
        if (sInstance == this)
        {
            sInstance = null;
        }
    }

    public IStorageFile getRoot()
    {
        return mRoot;
    }

    /**
     * @param pPath a file system path, or a content store path such as "cmis+db:///local/a/b.js"
     */
    public IStorageFile createStorageFile(String pPath)
    {
        String path = pPath.startsWith(CMIS_SCHEME) ? pPath.substring(CMIS_SCHEME.length()) : pPath;
        if (path.startsWith(LOCAL_PREFIX))
        {
            return new LocalStorageFile(mRoot.getPath(), path.substring(LOCAL_PREFIX.length()));
        }
        return new LocalStorageFile(path);
    }

    public IStorageFile createStorageFile(File pFile)
    {
        return new LocalStorageFile(pFile.getPath());
    }

    public IStorageFile createStorageFile(IStorageFile pParent, String pChild)
    {
        return new LocalStorageFile(pParent.getPath(), pChild);
    }

    /**
     * Creates the file with the rights of the system rather than those of the current user.
     */
    public IStorageFile createStorageFileElevated(IStorageFile pParent, String pChild)
    {
        // Here it creates the file exactly as createStorageFile does.
        return createStorageFile(pParent, pChild);
    }

    public InputStream createStorageFileInputStream(IStorageFile pFile) throws FileNotFoundException
    {
        return new FileInputStream(pFile.getPath());
    }

    public OutputStream createStorageFileOutputStream(IStorageFile pFile) throws FileNotFoundException
    {
        return new FileOutputStream(pFile.getPath());
    }

    String getCMISPath(IStorageFile pFile)
    {
        // The trailing separator keeps a sibling such as repository2 from counting as inside the
        // root. With root /data/repository, the file /data/repository/a/b.js gives /local/a/b.js,
        // which createStorageFile maps back to the same file.
        String rootPath = mRoot.getAbsolutePath() + File.separator;
        String path = new File(pFile.getPath()).getAbsolutePath();
        if (!path.startsWith(rootPath))
        {
            // Paths outside the root, and the root itself, yield the absolute path with '/'
            // separators.
            return path.replace(File.separatorChar, '/');
        }
        return LOCAL_PREFIX + path.substring(rootPath.length()).replace(File.separatorChar, '/');
    }
}
