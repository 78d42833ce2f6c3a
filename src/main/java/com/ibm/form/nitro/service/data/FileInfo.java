/*
 * Holds the details of an uploaded or stored file. Setters fill it and getters read it back, with
 * no checks or logic between them, and any field never set stays null, or 0 for the size.
 */
package com.ibm.form.nitro.service.data;

import java.io.File;

/**
 * A file uploaded with a request (or read back from storage): its names, type, size, where it
 * is stored and the form values sent with it.
 */
public class FileInfo {

    private String mUuid;
    private String mName;
    /**
     * Kept apart from mName, so one object can carry both names at once.
     */
    private String mClientName;
    private String mContentType;
    /**
     * Kept as a long so sizes above the int limit of 2147483647 bytes fit; 0 is also the value
     * when the size was never set, so an empty file looks the same as an unset size.
     */
    private long mSize;
    private String mSource;
    /**
     * Holds where the content lies on disk, not the bytes themselves.
     */
    private File mStoreLocation;
    private String mUrl;
    private String mUrlType;
    private String mAuthorName;
    private String mAdditional;

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String pUuid) {
        mUuid = pUuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getClientName() {
        return mClientName;
    }

    public void setClientName(String pClientName) {
        mClientName = pClientName;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String pContentType) {
        mContentType = pContentType;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long pSize) {
        mSize = pSize;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String pSource) {
        mSource = pSource;
    }

    public File getStoreLocation() {
        return mStoreLocation;
    }

    public void setStoreLocation(File pStoreLocation) {
        mStoreLocation = pStoreLocation;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    public String getUrlType() {
        return mUrlType;
    }

    public void setUrlType(String pUrlType) {
        mUrlType = pUrlType;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public void setAuthorName(String pAuthorName) {
        mAuthorName = pAuthorName;
    }

    public void setAdditional(String pAdditional) {
        mAdditional = pAdditional;
    }
}
