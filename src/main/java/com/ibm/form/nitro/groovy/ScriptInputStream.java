/*
 * Streams a stored script's bytes and opens the underlying storage stream only on the first read,
 * so constructing the object does no I/O. Each read method performs the same lazy open and then
 * delegates; close closes the delegate only if a read opened it.
 */
package com.ibm.form.nitro.groovy;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import java.io.IOException;
import java.io.InputStream;

public class ScriptInputStream extends InputStream
{
  private IStorageFile mStorageFile;
  private InputStream mInputStream;

  public ScriptInputStream(IStorageFile pStorageFile)
  {
    mStorageFile = pStorageFile;
  }

  public void close() throws IOException
  {
  	// InputStream's own close does nothing, so closing the delegate is what releases the storage
  	// stream.
  	super.close();
    if(mInputStream != null)
    {
      mInputStream.close();
    }
  }

  public int read(byte[] pB) throws IOException
  {
    if(mInputStream == null)
    {
      mInputStream = StorageFileFactory.getInstance().createStorageFileInputStream(mStorageFile);
    }
    return mInputStream.read(pB);
  }

  public int read(byte[] pB, int pOff, int pLen) throws IOException
  {
    if(mInputStream == null)
    {
      mInputStream = StorageFileFactory.getInstance().createStorageFileInputStream(mStorageFile);
    }
    return mInputStream.read(pB, pOff, pLen);
  }

  // The one that everyone needs to implement
  public int read() throws IOException
  {
    if(mInputStream == null)
    {
      mInputStream = StorageFileFactory.getInstance().createStorageFileInputStream(mStorageFile);
    }
    return mInputStream.read();
  }
}
