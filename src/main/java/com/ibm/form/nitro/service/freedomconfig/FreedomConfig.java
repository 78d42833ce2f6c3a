package com.ibm.form.nitro.service.freedomconfig;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import java.util.Map;

/**
 * Where the server keeps its files and the URL it is reached at. Component properties:
 * repositoryRoot (a folder; the deployed and previewed applications, uploads and scripts live
 * under it) and baseUrl (the server's URL as clients see it; when it is not set, the URL of each
 * request is used).
 */
public class FreedomConfig
{

    private volatile IStorageFile mRepositoryRoot;

    private volatile String       mBaseUrl;

    protected void activate(Map<String, Object> pProperties)
    {
        modified(pProperties);
    }

    protected void modified(Map<String, Object> pProperties)
    {
        Object root = pProperties.get("repositoryRoot");
        mRepositoryRoot = StorageFileFactory.getInstance().createStorageFile(root == null ? "repository" : root.toString());
        if (!mRepositoryRoot.exists())
            mRepositoryRoot.mkdirs();
        Object baseUrl = pProperties.get("baseUrl");
        mBaseUrl = baseUrl == null || baseUrl.toString().trim().length() == 0 ? null : baseUrl.toString().trim();
    }

    public IStorageFile getRepositoryRoot()
    {
        return mRepositoryRoot;
    }

    /** The configured URL of the server, or null when each request's own URL is to be used. */
    public String getBaseUrl()
    {
        return mBaseUrl;
    }
}
