/*
 * Holds the temporary upload folder path and the file age limit used by the temporary storage
 * service; activate replaces these defaults with the component properties through PropertyUtils.
 */
package com.ibm.freedom.service.storage;

import com.ibm.form.platform.service.common.util.PropertyUtils;

import org.osgi.service.component.ComponentContext;

/**
 * The configuration information of the temporary storage service.
 * 
 */
public class TemporaryStorageServiceConfig {
    /**
     * Resolved relative to the repository root by both the upload handler and its cleanup thread.
     */
    private String mUploadFolder = "/freedom/tempUploadFolder";
    /**
     * In seconds: 2 * 24 * 60 * 60 = 172800, which is two days.
     */
    private int mTimeout = 2 * 24 * 60 * 60;

    public TemporaryStorageServiceConfig() {
    }

    /**
     * Read the properties when this component is activated
     * 
     * @param pCtx
     */
    public void activate(ComponentContext pCtx) {
        PropertyUtils.updateProperties(this, pCtx.getProperties(),
                PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);
    }

    public String getUploadFolder() {
        return mUploadFolder;
    }

    public void setUploadFolder(String pUploadFolder) {
        mUploadFolder = pUploadFolder;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int pTimeout) {
        mTimeout = pTimeout;
    }
}
