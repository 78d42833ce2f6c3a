/*
 * Immutable pair of a file name and its content type. Both are set only by the constructor.
 */
package com.ibm.freedom.service.storage;

public class MediaFileInfo
{
  private String mFileName;
  
  private String mContentType;
  
  public MediaFileInfo( String pFileName, String pContentType )
  {
    mFileName = pFileName;
    mContentType = pContentType;
  }
  
  public String getFileName()
  {
    return mFileName;
  }
  
  public String getContentType()
  {
    return mContentType;
  }
}
