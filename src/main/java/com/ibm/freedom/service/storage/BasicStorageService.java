/*
 * Base for storage services that fill Atom feeds with file entries. Subclasses decide how existing
 * and newly added files become entries. This class holds the storage config, the service base URI
 * copied from it, and a MIME type registry. The base URI arrives through either the config
 * constructor or the setter. getBaseURL joins it to the request's base URL.
 */
package com.ibm.freedom.service.storage;

import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.BasicService;

import java.util.List;

import org.apache.abdera.model.Feed;

public abstract class BasicStorageService extends BasicService
{
  private static Log sLog = LogFactory.getLog(BasicStorageService.class);
  protected BasicStorageServiceConfig mStorageServiceConfig;

  protected String mServiceBaseURI;
  
  protected MimeTypeRegistry mMimeTypeRegistry;

  public abstract void doFillInExistedFileEntries(IHttpHelper pHttpHelper, Feed pDocument) throws Exception;
  public abstract void doFillInNewFileEntries(IHttpHelper pHttpHelper, Feed pDocument, List<FileInfo> pNewFileList ) throws Exception;


  public BasicStorageService(BasicStorageServiceConfig pStorageServiceConfig)
  {
    mStorageServiceConfig = pStorageServiceConfig;
    // The config must be non-null here, whereas the setter tolerates null.
    mServiceBaseURI = mStorageServiceConfig.getServiceBaseURI();
  }
  
  /**
   * Leaves the config and base URI unset until setStorageServiceConfig is called.
   */
  public BasicStorageService()
  {
    
  }
  
  public void setStorageServiceConfig( BasicStorageServiceConfig pStorageServiceConfig )
  {
    mStorageServiceConfig = pStorageServiceConfig;
    // A null config keeps whatever base URI was set before.
    if( mStorageServiceConfig != null )
    {
      mServiceBaseURI = mStorageServiceConfig.getServiceBaseURI();    
    }
  }
  
  public void setMimeTypeRegistry( MimeTypeRegistry pMimeTypeRegistry )
  {
    mMimeTypeRegistry = pMimeTypeRegistry;
  }
  
  protected String getBaseURL(IHttpHelper pHttpHelper)
  {
    String baseURL = pHttpHelper.getBaseURL();

    if (baseURL.endsWith("/"))
    {
      baseURL = baseURL.substring(0, baseURL.length() - 1);
    }

    baseURL = baseURL + mServiceBaseURI + "/";
    
    return baseURL;
  }
  
  @Override
  public Log getLog()
  {
    return sLog;
  }
}
