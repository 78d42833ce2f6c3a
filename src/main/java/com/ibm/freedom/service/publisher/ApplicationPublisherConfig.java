/*
 * Holds the settings for publishing applications. The constructor picks the shell and the
 * publisher script arguments for the running OS. activate then reads the application base, the
 * handler class and three directory names from the component properties, and resolves the
 * directories under the repository root of the FreedomConfig. That means setFreedomConfig must be
 * called before activate. Other settings, such as the command, arguments, classpath and deployer,
 * can be replaced through setters, and every value is read back through getters.
 */
package com.ibm.freedom.service.publisher;

import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.freedom.util.OsUtilities;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.component.ComponentContext;

/**
 * Class to store solution publisher configuration
 */
public class ApplicationPublisherConfig
{
  public static final String UNIX_COMMAND       = "/bin/sh";
  public static final String WINDOWS_COMMAND    = "C:\\WINDOWS\\SYSTEM32\\CMD.EXE";
  /**
   * Windows 2000 keeps its system directory under WINNT instead of WINDOWS.
   */
  public static final String WINDOWS_2000_COMMAND    = "C:\\WINNT\\SYSTEM32\\CMD.EXE";
  /**
   * On Unix the script path, relative to the working directory, is the argument to /bin/sh; on
   * Windows, /c makes CMD.EXE run the script and exit.
   */
  public static final List<String> UNIX_COMMAND_ARGS  = Arrays.asList("WEB-INF/bin/dojoPublisher-tomcat");
  /**
   * Arrays.asList gives fixed-size lists shared by every instance, so callers of getArguments must
   * not add to or remove from them.
   */
  public static final List<String> WINDOWS_COMMAND_ARGS =  Arrays.asList("/c", "WEB-INF\\bin\\dojoPublisher-tomcat");
  
  private String                mCommand;
  private List<String>          mArguments;
  private String                mApplicationBase;
  /**
   * Defaults to the classpath of the running JVM until setClassPath replaces it.
   */
  private String                mClassPath         = System.getProperty("java.class.path");
  private String                mHandlerClass;
  private IStorageFile          mGroovyDestDir;
  private IStorageFile          mFlowDestDir;
  private IStorageFile          mUserStepDir;
  /**
   * Stays null until setDeployer is called.
   */
  private IApplicationDeployer  mDeployer          = null;
  private FreedomConfig         mConfig;

  public ApplicationPublisherConfig()
  {
    int generic = OsUtilities.getGenericOsType();
    // Only the generic Unix type gets /bin/sh; every other OS is treated as Windows.
    if(OsUtilities.OS_TYPE_GENERIC_UNIX == generic)
    {
      mCommand = UNIX_COMMAND;
      mArguments = UNIX_COMMAND_ARGS;
    }
    else
    {
      int os = OsUtilities.getOsType();
      // Only Windows 2000 gets the WINNT path; every other non-Unix OS gets the WINDOWS one.
      if(os != OsUtilities.OS_TYPE_WINDOWS_2000)
      {
        mCommand = WINDOWS_COMMAND;
      }
      else
      {
        mCommand = WINDOWS_2000_COMMAND;
      }
      mArguments = WINDOWS_COMMAND_ARGS;
    }
  }

  public void setFreedomConfig(FreedomConfig pConfig)
  {
    mConfig = pConfig;
  }

  public void activate(ComponentContext pCtx)
  {
    // The raw Dictionary values are cast to String, so a property of another type throws
    // ClassCastException, and a missing one yields null.
    Dictionary properties = pCtx.getProperties();

    String appBase = (String) properties.get("applicationBase");
    String handlerClass = (String) properties.get("handlerClass");

    String groovyDestDir = (String) properties.get("groovyDestDir");
    String flowDestDir = (String) properties.get("flowDestDir");
    String userStepDir = (String) properties.get("userStepDir");

    setApplicationBase(appBase);
    setHandlerClass(handlerClass);
    // mConfig is dereferenced here for each of the three directories, so setFreedomConfig must
    // have run first.
    mGroovyDestDir = StorageFileFactory.getInstance().createStorageFile(mConfig.getRepositoryRoot(), groovyDestDir);
    mFlowDestDir = StorageFileFactory.getInstance().createStorageFile(mConfig.getRepositoryRoot(), flowDestDir);
    mUserStepDir = StorageFileFactory.getInstance().createStorageFile(mConfig.getRepositoryRoot(), userStepDir);
  }

  public void setStorageFileFactory(StorageFileFactory pStorageFileFactory)
  {
    // No wiring is needed as StorageFileFactory is a singleton
  }

  public String getCommand()
  {
    return mCommand;
  }

  public void setCommand(String pCommand)
  {
    mCommand = pCommand;
  }

  public List<String> getArguments()
  {
    return mArguments;
  }

  public void setArguments(List<String> pArguments)
  {
    mArguments = pArguments;
  }

  public String getApplicationBase()
  {
    return mApplicationBase;
  }

  public void setApplicationBase(String pSolutionBase)
  {
    this.mApplicationBase = pSolutionBase;
  }

  public String getClassPath()
  {
    return mClassPath;
  }

  public void setClassPath(String pClassPath)
  {
    this.mClassPath = pClassPath;
  }

  public IApplicationDeployer getDeployer()
  {
    return mDeployer;
  }

  public void setDeployer(IApplicationDeployer pDeployer)
  {
    this.mDeployer = pDeployer;
  }

  public IStorageFile getFlowDestDir()
  {
    return mFlowDestDir;
  }

  public IStorageFile getGroovyDestDir()
  {
    return mGroovyDestDir;
  }

  public String getHandlerClass()
  {
    return mHandlerClass;
  }

  public void setHandlerClass(String pHandlerClass)
  {
    this.mHandlerClass = pHandlerClass;
  }

  public IStorageFile getUserStepDir()
  {
    return mUserStepDir;
  }



}
