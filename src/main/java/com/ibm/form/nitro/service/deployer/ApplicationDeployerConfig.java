package com.ibm.form.nitro.service.deployer;

import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import java.util.Dictionary;

import org.osgi.service.component.ComponentContext;

/*
 * This class encapsulates the configuration for the application deployer.
 */
public class ApplicationDeployerConfig {

    /**
     * The Nitro Freedom configuration
     */
    private FreedomConfig mConfig;

    /**
     * The file system groovy repo root
     */
    private String mGroovyBase = "WEB-INF/scripts";

    /**
     * The file system application repo root
     */
    private String mApplicationBase = "applications";

    /**
     * Static configuration from activation object
     */
    public void activate(ComponentContext pCtx)
    {
        Dictionary properties = pCtx.getProperties();
        // Activation values replace the field defaults, including with null when a property is
        // absent.
        mApplicationBase = (String) properties.get("applicationBase");
        mGroovyBase = (String) properties.get("groovyBase");
    }

    /**
     * Freedom Config
     *
     * @param pConfig The freedom config service
     */
    public void setFreedomConfig(FreedomConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * Get the groovy repository base
     *
     * @return the base of the groovy file system repo
     */
    public IStorageFile getGroovyBase() {
        // setFreedomConfig must have been called first; both bases resolve against the repository
        // root.
        return StorageFileFactory.getInstance().createStorageFile(
            mConfig.getRepositoryRoot(), mGroovyBase);
    }



    /**
     * Get the groovy repository directory for the application
     *
     * @param app The application to get the groovy directory for
     * @return the groovy repository directory
     */
    public IStorageFile getApplicationGroovyDir(IApplication app)
    {
        // The result is the groovy base plus "/generated" and the org/app path, e.g.
        // ".../generated/pa_b/_c_d".
        return StorageFileFactory.getInstance()
            .createStorageFile(getGroovyBase(), "/generated" +
                               createStorageFilePath(app.getOrg().getOrgId(), app.getUid()));

    }

    /**
     * Get the application repository base
     *
     * @return the base of the application file system repo
     */
    public IStorageFile getApplicationBase(IApplication app)
    {
        // mApplicationBase is joined directly to the path, e.g. "applications/pa_b/_c_d" under the
        // repository root.
        return StorageFileFactory.getInstance()
            .createStorageFile(mConfig.getRepositoryRoot(),
                               mApplicationBase +
                               createStorageFilePath(app.getOrg().getOrgId(), app.getUid()));
    }

    /**
     * Build the relative storage path for an application
     *
     * @return the path segment made from the org id and application uid
     */
    private String createStorageFilePath(String orgId, String appUid)
    {
        // Hyphens become underscores. With orgId "a-b" and appUid "c-d", this gives "/pa_b/_c_d".
        return "/p" + orgId.replace('-', '_') +
            "/_" + appUid.replace('-', '_');
    }
}
