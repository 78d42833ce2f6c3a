/*
 * Serializable holder for a cached resource's content type, bytes, length and entity tag.
 */
package com.ibm.form.nitro.platform;

import java.io.Serializable;

public class ResourceCacheInfo implements Serializable
{
    private static final long serialVersionUID = -6119249833439773542L;
	public String contentType;
    public byte[] content;
    public int contentLength;
    public String etag;
}
