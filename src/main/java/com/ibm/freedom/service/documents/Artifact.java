package com.ibm.freedom.service.documents;

/**
 * Common view of a stored file or folder, so that folder listings can sort and render both kinds.
 */
public interface Artifact
{

    /**
     * Returns the name of this artifact.
     * 
     * @return name of this artifact
     */
    public String getName();

    /**
     * Returns the last modified date/time of this artifact in milliseconds.
     * 
     * @return last modified date time in milliseconds
     */
    public long getLastModified();

}
