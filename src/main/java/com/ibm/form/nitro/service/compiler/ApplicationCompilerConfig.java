/*
 * Builds the storage locations of a compiled application from the repository root and four path
 * segments. activate replaces the default segments with component properties, and setFreedomConfig
 * must run before any getter, since every path is resolved against mConfig's repository root. The
 * application and Groovy directories sit under the base, and the environment directory sits under
 * the application directory.
 */
package com.ibm.form.nitro.service.compiler;

import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import java.util.Dictionary;

import org.osgi.service.component.ComponentContext;

/**
 * Configuration service that gives the destination paths for compiled applications and their Groovy output.
 */
public class ApplicationCompilerConfig {
    /**
     * Defaults hold only until activate runs, which overwrites all four, with null if a property
     * is absent.
     */
    private String mApplicationBase = "applications.compiled";
    private String mAppDestSubDir = "application";
    private String mGroovyDestSubDir = "groovy";
    private String mEnvironment = "desktop";

    private FreedomConfig mConfig;

    public void setFreedomConfig(FreedomConfig pConfig) {
        mConfig = pConfig;
    }

    public void activate(final ComponentContext pCtx) {
        Dictionary properties = pCtx.getProperties();
        mApplicationBase = (String) properties.get("applicationBase");
        mAppDestSubDir = (String) properties.get("appDestDir");
        mEnvironment = (String) properties.get("environment");
        mGroovyDestSubDir = (String) properties.get("groovyDestDir");
    }

    public IStorageFile getApplicationBase(IApplication pApplication){
        // With org id "a-b" and uid "x", this yields "applications.compiled/pa_b/x" under the
        // repository root.
        return StorageFileFactory.getInstance().createStorageFile(mConfig.getRepositoryRoot(), mApplicationBase + "/p" + pApplication.getOrg().getOrgId().replace('-','_') + "/" + pApplication.getUid() );

    }

    public IStorageFile getAppDestDir(IApplication pApplication){
        return StorageFileFactory.getInstance().createStorageFile(getApplicationBase(pApplication), mAppDestSubDir);
    }

    public IStorageFile getAppEnvDir(IApplication pApplication){
        // Built from getAppDestDir, so the environment segment is appended to the application
        // directory rather than the base.
        return StorageFileFactory.getInstance().createStorageFile(getAppDestDir(pApplication),mEnvironment);
    }

    public IStorageFile getGroovyDestDir(IApplication pApplication){
        return StorageFileFactory.getInstance().createStorageFile(getApplicationBase(pApplication),mGroovyDestSubDir);
    }

}
