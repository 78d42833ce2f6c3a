/*
 * Presents a stored script as a URLConnection whose URL is the storage file's URI and whose
 * modification time comes from the content map's ETag.
 */
package com.ibm.form.nitro.groovy;

import com.ibm.form.nitro.datastore.model.IContentMap;
import com.ibm.form.nitro.service.storage.IStorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;

public class ScriptURLConnection extends URLConnection
{
  private IContentMap mContentMap;
  private IStorageFile mStorageFile;

  public ScriptURLConnection(IContentMap pContentMap, IStorageFile pStorageFile) throws MalformedURLException
  {
    super(pStorageFile.toURI().toURL());
    mContentMap = pContentMap;
    mStorageFile = pStorageFile;
  }

  public long getLastModified()
  {
    // The ETag must be a decimal number, or this throws NumberFormatException.
    return Long.parseLong(mContentMap.getETag());
  }

  public void connect() throws IOException
  {
    // do nothing, since we aren't actually connecting to the resource. Merely pretending to.
  }

  public InputStream getInputStream() throws IOException
  {
    // Each call returns a new stream that opens the storage file lazily on its first read.
    return new ScriptInputStream(mStorageFile);
  }
}
