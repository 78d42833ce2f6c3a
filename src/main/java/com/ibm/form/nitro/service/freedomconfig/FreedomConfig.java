/*
 * Resolves two values once, at component activation: the repository root folder and an optional
 * base URL. Each comes from a component property, with a framework property as the fallback.
 * activate must run before the getters, which return null until then. Both fields are volatile, so
 * threads other than the activating one see what activate wrote.
 */
package com.ibm.form.nitro.service.freedomconfig;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import org.osgi.service.component.ComponentContext;

/**
 * Where the server keeps its files and the URL it is reached at. The repository root (deployed
 * and previewed applications, uploads and scripts live under it) is the component property
 * repositoryRoot, else the setting nitro.repository. The base URL (the server's URL as clients
 * see it) is the component property baseUrl, else the setting nitro.baseUrl; without one the URL
 * of each request is used.
 */
public class FreedomConfig
{

    /**
     * Written only in activate. Being volatile, request threads read the instance that activate
     * created.
     */
    private volatile IStorageFile mRepositoryRoot;

    private volatile String       mBaseUrl;

    protected void activate(ComponentContext pContext)
    {
        String root = setting(pContext, "repositoryRoot", "nitro.repository");
        // With neither setting present, the root is the relative name "repository", and the
        // storage factory resolves it.
        mRepositoryRoot = StorageFileFactory.getInstance().createStorageFile(root == null ? "repository" : root);
        // Creates the folder and any missing parents on first start, so later writes under the
        // root find their parent.
        if (!mRepositoryRoot.exists())
            mRepositoryRoot.mkdirs();
        mBaseUrl = setting(pContext, "baseUrl", "nitro.baseUrl");
    }

    /**
     * Binds nothing: the factory is a singleton. The reference makes the factory active before
     * activate() asks for it.
     */
    public void setStorageFileFactory(StorageFileFactory pStorageFileFactory)
    {
    }

    private static String setting(ComponentContext pContext, String pProperty, String pFrameworkProperty)
    {
        Object value = pContext.getProperties().get(pProperty);
        if (value == null)
            value = pContext.getBundleContext().getProperty(pFrameworkProperty);
        // The fallback happens only when the component property is absent. A blank component
        // property such as "  " is not null at the earlier check, so this line returns null, and
        // the root then becomes "repository". Values are trimmed, so " /srv/repo " becomes
        // "/srv/repo".
        return value == null || value.toString().trim().length() == 0 ? null : value.toString().trim();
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
