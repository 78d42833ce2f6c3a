/*
 * Mutable bean carrying the base URI that BasicStorageService copies when it is given this config.
 */
package com.ibm.freedom.service.storage;

public class BasicStorageServiceConfig
{

  public String getServiceBaseURI()
  {
    return mServiceBaseURI;
  }
  
  public void setServiceBaseURI( String pServiceBaseURI )
  {
    mServiceBaseURI = pServiceBaseURI;
  }
  
  private String mServiceBaseURI;
}
