/*
 * Holds the shared services and configuration that other classes look up. Each injection setter
 * writes a static field, so every instance shares one set of values and the last setter call wins.
 * Other code in this package reads the non-private statics directly; for example,
 * ApplicationHandlerLocatorHelper reads sGroovyApplicationLocator. The class does not extend
 * HttpServlet. Only the two resource directory paths are stored per instance. Activation runs
 * loadSuperUsers, whose body is empty.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.services.executor.FreedomServiceInvocationService;
import com.ibm.freedom.service.data.DbAdapter;
import com.ibm.freedom.service.data.DbHelper;
import com.ibm.freedom.service.data.IDatabaseConfiguration;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.service.publisher.ApplicationPublisherConfig;
import com.ibm.freedom.service.storage.TemporaryStorageServiceConfig;
import com.ibm.freedom.service.workflow.IWorkflowControllerFactory;

import org.osgi.service.component.ComponentContext;

public class ConfigurationServlet
{
	/**
	 * The class does not extend HttpServlet or implement Serializable in the shown code. This
	 * value is only returned by getSerialversionuid.
	 */
	protected static final long serialVersionUID = 1L;

  /**
   * These public statics can be read and replaced directly by any class. Each one is null until
   * its setter runs.
   */
  public static FreedomConfig sFreedomConfig;
  public static TemporaryStorageServiceConfig sTemporaryStorageServiceConfig;
	public static FreedomServiceInvocationService sFreedomServiceInvocationService;
	/**
	 * Protected and static, so other classes in this package read it directly without an instance.
	 */
	protected static IApplicationHandlerLocator sGroovyApplicationLocator;
	
	/**
	 * These private statics can be reached only through the instance getters below. Any instance
	 * returns the same shared values.
	 */
	private static IDatabaseConfiguration sDatabaseConfiguration;
	private static IFreedomConnectionFactory sConnectionFactory;
	private static DbAdapter sDbAdapter;
	private static ApplicationPublisherConfig sApplicationPublisherConfig;
	private static DbHelper sDbHelper;
   private static IWorkflowControllerFactory sWorkflowControllerFactory;
  
  /**
   * These two paths are instance fields, unlike the rest, so each instance keeps its own values.
   */
  private String mPublicResourceDir;
  private String mPrivateResourceDir;
  
  /**
   * Called with the component context on activation. The context is not used.
   */
  protected void activate(ComponentContext pCtx)
  {
  	loadSuperUsers();
  }
  
  public String getPrivateResourceDir()
  {
  	return mPrivateResourceDir;
  }
  
  public String getPublicResourceDir()
  {
  	return mPublicResourceDir;
  }
  
  public void setPrivateResourceDir(String pPrivateResourceDir)
  {
  	mPrivateResourceDir = pPrivateResourceDir;
  }
  
  public void setPublicResourceDir(String pPublicResourceDir)
  {
  	mPublicResourceDir = pPublicResourceDir;
  }

  /**
   * Assigns a static field, so an injection into one instance replaces the value for every
   * instance and for every caller that reads the field.
   */
  public void setDatabaseConfiguration(IDatabaseConfiguration pValue)
  {
  	sDatabaseConfiguration = pValue;
  }
  
  public void setConnectionFactory(IFreedomConnectionFactory pValue)
  {
  	sConnectionFactory = pValue;
  }
  
  public void setDbAdapter(DbAdapter pValue)
  {
  	sDbAdapter = pValue;
  }
  
  public void setFreedomConfig(FreedomConfig pValue)
  {
  	sFreedomConfig = pValue;
  }
  
  public void setApplicationPublisherConfig(ApplicationPublisherConfig pValue)
  {
  	sApplicationPublisherConfig = pValue;
  }
  
  public void setTemporaryStorageServiceConfig(TemporaryStorageServiceConfig pValue)
  {
  	sTemporaryStorageServiceConfig = pValue;
  }

  public void setDbHelper(DbHelper pValue)
  {
  	sDbHelper = pValue;
  }

	/**
	 * This locator is the one used by every ApplicationHandlerLocatorHelper.handlerFor overload.
	 */
	public void setApplicationHandlerLocator(IApplicationHandlerLocator pValue)
	{
		sGroovyApplicationLocator = pValue;		
	}
	public void setWorkflowControllerFactory(IWorkflowControllerFactory pValue)
	{
		sWorkflowControllerFactory = pValue;		
	}

	public void setFreedomServiceInvocationService(FreedomServiceInvocationService pValue)
	{
		sFreedomServiceInvocationService = pValue;
	}

	/**
	 * Returns the constant 1.
	 */
	public long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public IDatabaseConfiguration getDatabaseConfiguration()
	{
		return sDatabaseConfiguration;
	}

	public IFreedomConnectionFactory getConnectionFactory()
	{
		return sConnectionFactory;
	}

	public DbAdapter getDbAdapter()
	{
		return sDbAdapter;
	}
	
	public ApplicationPublisherConfig getApplicationPublisherConfig()
	{
		return sApplicationPublisherConfig;
	}

	public FreedomConfig getFreedomConfig()
	{
		return sFreedomConfig;
	}
	
	public TemporaryStorageServiceConfig getTemporaryStorageServiceConfig()
	{
		return sTemporaryStorageServiceConfig;
	}

	public DbHelper getDbHelper()
	{
		return sDbHelper;
	}

	public IApplicationHandlerLocator getGroovyApplicationLocator()
	{
		return sGroovyApplicationLocator;
	}

	public IWorkflowControllerFactory getWorkflowControllerFactory()
	{
		return
			    ConfigurationServlet.sWorkflowControllerFactory;
	}

	public FreedomServiceInvocationService getFreedomServiceInvocationService()
	{
		return sFreedomServiceInvocationService;
	}
	
	private void loadSuperUsers()
	{
	}
}
