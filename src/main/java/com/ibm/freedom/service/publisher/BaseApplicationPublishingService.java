/*
 * Holds the dependencies shared by publishing services, namely the connection factory, publisher
 * configuration, handler locator, history service and template variables, set through the
 * constructor or setters, and reads the bundle version when activated. Its file helpers build the
 * generated Groovy code path and empty directory trees: recursiveDelete and clearDirectory call
 * each other, descending depth first and stopping at the first failure, and both spare directories
 * named new unless the caller asks otherwise.
 */
package com.ibm.freedom.service.publisher;

import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.service.component.ComponentContext;

public class BaseApplicationPublishingService extends BasicService
{
  private static Log                        sLog = LogFactory.getLog(BaseApplicationPublishingService.class);

  /**
   * The application handler locator.
   */
  protected IApplicationHandlerLocator      mApplicationHandlerLocator;

  /**
   * The publisher configuration.
   */
  protected ApplicationPublisherConfig      mPublisherConfig;
 
  /**
   * The connection factory
   */
  protected IFreedomConnectionFactory      mFreedomConnectionFactory;

  /**
   * Template variables.
   */
  protected Collection<TemplateVariables>   mTemplateVariables;

  protected ApplicationHistoryService          mApplicationHistoryService;
  
  /**
   * Bundle-Version header read in activate; null until then or when the header is missing.
   */
  protected String                          mBundleVersion;
  
  /**
   * Constructs an instance of BaseApplicationPublishingService
   */
  protected BaseApplicationPublishingService(IFreedomConnectionFactory pConnectionFactory,
                                             ApplicationPublisherConfig pPublisherConfig,
                                             IApplicationHandlerLocator pApplicationHandlerLocator,
                                             ApplicationHistoryService pApplicationHistoryService,
                                             Collection<TemplateVariables> pTemplateVariables)
  {
    mFreedomConnectionFactory = pConnectionFactory;
    mPublisherConfig = pPublisherConfig;
    mApplicationHandlerLocator = pApplicationHandlerLocator;
    mTemplateVariables = pTemplateVariables;
    mApplicationHistoryService = pApplicationHistoryService;
  }

  public void activate(ComponentContext pContext)
  {
    // getHeaders returns the bundle's manifest headers; a missing Bundle-Version yields null.
    mBundleVersion = pContext.getBundleContext().getBundle().getHeaders().get("Bundle-Version");
  }
  
  public ApplicationHistoryService getApplicationHistoryService() {
    return mApplicationHistoryService;
  }

  public void setApplicationHistoryService(ApplicationHistoryService pApplicationHistoryService) {
    this.mApplicationHistoryService = pApplicationHistoryService;
  }

  /**
   * Constructs an instance of BaseApplicationPublishingService
   */
  protected BaseApplicationPublishingService()
  {
    super();
  }
  
  /**
   * Same org transform as the preview folder: org a-b and application App give generated/pa_b/App
   * under the Groovy destination directory.
   */
  protected IStorageFile getGroovyCodeDir(String pOrganizationId, String pApplicationName)
  {
    return StorageFileFactory.getInstance().createStorageFile(mPublisherConfig.getGroovyDestDir(),
            "generated/p" + pOrganizationId.replace('-', '_') + "/" + pApplicationName);
  }

  /**
   * Delete a file. If the file is a directory and is not a "new" directory (unless pDeleteNewDir is set),
   * it will be recursively deleted.
   *
   * @param pFile The file to delete.
   * @return true The file and any content are deleted.
   *         false The file or content were not deleted.
   */
  protected boolean recursiveDelete(IStorageFile pFile, boolean pDeleteNewDir)
  {
    boolean result = true;

    if(pFile.exists())
    {
      if(pDeleteNewDir || (!pFile.isDirectory() || !pFile.getName().equals("new")))
      {
        if(pFile.isDirectory())
        {
          // Contents go first; the directory itself is deleted only if every child was removed.
          result = clearDirectory(pFile, pDeleteNewDir);
        }

        if (result)
        {
          result = pFile.delete(true);
          if(!result && sLog.isFatalEnabled())
          {
            sLog.fatal(Messages.BaseApplicationPublishingService_CLFNI0040E_FailedDeleteFile + pFile.getPath());
          }
        }
      }
    }

    return result;
  }

  /**
   * Deletes the children but keeps pFile itself. The loop stops at the first failure, leaving
   * later entries in place; a null listing means nothing to delete and returns true.
   */
  protected boolean clearDirectory(IStorageFile pFile, boolean pDeleteNewDir)
  {
    //Recursively delete all files in this directory.
    boolean result = true;
    IStorageFile[] filesToDelete = pFile.listStorageFiles();
    if(filesToDelete != null)
    {
      for(int i = 0; result && i < filesToDelete.length; i++)
      {
        result = recursiveDelete(filesToDelete[i], pDeleteNewDir);
      }
    }

    return result;
  }
  
  /**
   * Creates the list on first use when none was given to the constructor; duplicates are kept.
   */
  public void addTemplateVariables(TemplateVariables pTemplateVariables)
  {
    if (mTemplateVariables == null)
    {
      mTemplateVariables = new ArrayList<TemplateVariables>();
    }
    
    mTemplateVariables.add(pTemplateVariables);
  }
  
  /**
   * Does nothing when no collection exists yet.
   */
  public void removeTemplateVariables(TemplateVariables pTemplateVariables)
  {
    if (mTemplateVariables != null)
    {
      mTemplateVariables.remove(pTemplateVariables);
    }
  }
  
  /**
   * D.I.
   * @param pApplicationHandlerLocator
   */
  public void setApplicationHandlerLocator(IApplicationHandlerLocator pApplicationHandlerLocator)
  {
    mApplicationHandlerLocator = pApplicationHandlerLocator;
  }

  public void setPublisherConfig(ApplicationPublisherConfig pPublisherConfig)
  {
    mPublisherConfig = pPublisherConfig;
  }
 
  public void setFreedomConnectionFactory(IFreedomConnectionFactory pFreedomConnectionFactory)
  {
    mFreedomConnectionFactory = pFreedomConnectionFactory;
  }
  
  @Override
  public Log getLog()
  {
    return sLog;
  }


}
