/*
 * Resolves the parsed ApplicationSource model for an org and app pair from one of three places. In
 * test mode it reads classpath resources; in preview run mode it reads a per-user preview folder
 * and falls back to the deployed application.xml. Otherwise it reads the deployed application.xml
 * through an LRU cache that is checked against the file's last-modified time. getLatestSource
 * instead parses the content stored on the application model. The setters must be called before
 * activate, which reads the cache size from NitroConfig, and thread-local storage supplies both
 * the run mode and the current user.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.publisher.ApplicationPublisherService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.IOUtils;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;

public class ApplicationSourceService implements IApplicationSourceService {

	private static final Log sLog = LogFactory.getLog( ApplicationSourceService.class );
	
    /**
     * When true, getDeployedSource reads from classpath resources and never consults the run mode
     * or the cache.
     */
    public static boolean sIsTestMode = false;
    /**
     * Maps an app id to the resource base name that getTestAppXML looks up; ids without an entry
     * use the id itself as the name.
     */
    public static Map<String, String> sAppUidToTestName = new HashMap<String, String>();
    
	private ApplicationPublisherService mAppPublisherService;
	private ApplicationDeployerConfig mDeployerConfig;
    private IRootModel mRootModel;
    private NitroConfig mNitroConfig;
    /**
     * Keyed by getDeployedCacheKey; each entry pairs a parsed source with the application.xml
     * last-modified time it was parsed from. It stays null until activate runs.
     */
    private Map<String, AppSourceCacheItem> mDeployedAppSourceCache;
    
    public void setDeployerConfig(ApplicationDeployerConfig pDeployerConfig)
    {
    	mDeployerConfig = pDeployerConfig;
    }
    
    public void setApplicationPublisherService(ApplicationPublisherService pAppPublisherService)
    {
    	mAppPublisherService = pAppPublisherService;
    }
    
	public void setRootModel(IRootModel pRootModel)
	{
		mRootModel = pRootModel;
	}
	
	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}
	
	/**
	 * Must run after setNitroConfig because it reads the cache size. Once that size is reached,
	 * LRUMap evicts the least recently used entry, and the synchronized wrapper serializes each
	 * single get, put or remove.
	 */
	@SuppressWarnings("unchecked")
	public void activate(ComponentContext cc)
	{
        //create cache, synchronize all access
        mDeployedAppSourceCache = Collections.synchronizedMap( new LRUMap(mNitroConfig.getApplicationSourceCacheSize()) );
	}
	
	public ApplicationSource getLatestSource(String pOrgId, String pAppId)
	{
        // Returns null when the app is not found, and never reads or writes the deployed cache, so
        // the result reflects the stored content rather than what is deployed.
        IOrg org = mRootModel.getOrgModel().getOrgById( pOrgId, true );
        IApplication app = mRootModel.getApplicationModel().getApplicationById( org, pAppId );
        if ( app == null )
            return null;
        
		String appContent = app.getContent();
		return mRootModel.getSourceParser().parse( appContent, ApplicationSource.class, ISourceParser.sREADONLY_REPEATEDACCESS );
	}	
	
	private String getDeployedCacheKey(String pOrgId, String pAppId)
	{
		// Joins the ids with an underscore; org "o1" and app "a2" give the key "o1_a2".
		return pOrgId + "_" + pAppId;
	}
	
	private IRunningApplication getRunningApplicationById(String pOrgId, String pAppId)
	{
	    return mRootModel.getApplicationModel().getRunningApplicationById( pOrgId, pAppId );
	}
	
	private IStorageFile getDeployedAppXMLImpl(IRunningApplication pRunningApp)
	{	
		if (pRunningApp != null)
		{	
			// The running app is cast to IApplication, so its implementation must also implement
			// that interface or this throws ClassCastException.
			IStorageFile deployedAppDir = mDeployerConfig.getApplicationBase( (IApplication)pRunningApp );	
			// Points at application.xml inside the deployment base folder; a null running app
			// yields null instead.
			return StorageFileFactory.getInstance().createStorageFileElevated( deployedAppDir, "application.xml" );
		}
		return null;
	}
	
	private IStorageFile getDeployedAppXMLImpl(String pOrgId, String pAppId) 
	{
		IRunningApplication app = getRunningApplicationById(pOrgId, pAppId);		
		return getDeployedAppXMLImpl(app);
	}
	
	private String getCurrentUser() {
		
		// Reads the user bound to the current thread under "NitroCurrentUser"; with no user bound,
		// this throws IllegalStateException, so preview lookups need a user on the thread.
		IUser user = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
		if( user != null )
		{
			return user.getUserId();
		}
		
		throw new IllegalStateException();
	}
	
	private ApplicationSource getAppSourceFromXMLFile(IStorageFile pAppXMLFile)
	{
		InputStream is = null;
		try {
			// A null or missing file yields null rather than an exception, which callers treat as
			// nothing deployed. The stream is closed in the finally block only after parsing
			// finishes.
			if (pAppXMLFile != null && pAppXMLFile.exists()) {
				is = StorageFileFactory.getInstance().createStorageFileInputStream(pAppXMLFile);
				return mRootModel.getSourceParser().parse(is, ApplicationSource.class,
						ISourceParser.sREADONLY_REPEATEDACCESS);
			} else {
				return null;
			}

		} 
		catch (FileNotFoundException ex) 
		{
			throw new ServicesPlatformException(ex);
		} 
		finally
		{
        	if (is != null) 
        	{	
				try
				{
					is.close();
				}
				catch (IOException ex) 
				{
					throw new ServicesPlatformException(ex);
				}
			}
		}		
	}
	
    private ApplicationSource getAppSourcePreview(String pOrgId, String pAppId)
    {
    	String currentUserId = getCurrentUser();
    	
        sLog.trace( "Using preview app source for \"" + pAppId + "\"" );

        sLog.trace( "Looking for preview source model for app \"" + pAppId + "\"" );
        
        // Hyphens become underscores and an underscore is prefixed, so "a-b-c" becomes "_a_b_c".
        String applicationName = "_" + pAppId.replaceAll("-", "_"); 
        
        //load the preview app source file, if it exists (needs to be loaded each access, since it can "change" at any time)
        String previewDir = mAppPublisherService.getPreviewFolder(pOrgId, applicationName, currentUserId);
        // The preview folder is resolved under the publisher's application base folder.
        IStorageFile deployedAppDir = StorageFileFactory.getInstance().createStorageFile(mAppPublisherService.getApplicationBaseDir(), previewDir);       
        IStorageFile appXMLFile = StorageFileFactory.getInstance().createStorageFile(deployedAppDir, "application.xml");
    	
        //if we couldn't load the source from the previewDir then try to find the deployment
        if( appXMLFile != null && !appXMLFile.exists() ){
        	appXMLFile = getDeployedAppXMLImpl(pOrgId, pAppId);
        }
        
        ApplicationSource appSource = getAppSourceFromXMLFile(appXMLFile);
        
    	if( appSource != null )
		{
			sLog.debug( "Deployed source model for deployed app \"" + pAppId + "\" has been parsed and added to cache" );    
		}
    	else
		{
			sLog.debug( "Deployed .xml for app \"" + pAppId + "\" not found" );
		}
        
        return( appSource );
    }
	
    private ApplicationSource getAppSourceDeployed(String pOrgId, String pAppId)
    {
        String cacheKey = getDeployedCacheKey(pOrgId, pAppId);

    	// Returns null before the cache is checked, leaving any cached entry in place.
    	IRunningApplication runningApp = getRunningApplicationById(pOrgId, pAppId);
		if (runningApp == null)
		{
			return( null );
		}
		
		//need to get the xml file even though we may be cached in order to check the timestamp
		IStorageFile appXMLFile = getDeployedAppXMLImpl(runningApp);	
        // Any change in the timestamp, forward or back, forces a re-parse; for example, a cached
        // 1000 against a file now at 2000 parses again and replaces the entry.
        long lastDeploymentTimestamp = appXMLFile.lastModified();

        //try cache first
        AppSourceCacheItem appSourceCacheItem = mDeployedAppSourceCache.get( cacheKey );
        if ( appSourceCacheItem != null && lastDeploymentTimestamp == appSourceCacheItem.getLastModified() )
        {
            sLog.trace( "Using cached source model for deployed app \"" + pAppId + "\"" );
            return appSourceCacheItem.getApplicationSource();
        }

        sLog.trace( "Deployed source model for app \"" + pAppId + "\" not found in cache" );
                
		ApplicationSource appSource = getAppSourceFromXMLFile(appXMLFile);
    	if( appSource != null )
        {
            // Only non-null sources are cached; when parsing yields null, any existing entry for
            // the key is left as it is.
            mDeployedAppSourceCache.put( cacheKey, new AppSourceCacheItem( appSource, lastDeploymentTimestamp ) );
			sLog.debug( "Deployed source model for deployed app \"" + pAppId + "\" has been parsed and added to cache" );    
        }
    	else
    	{
    		sLog.debug( "Deployed .xml for app \"" + pAppId + "\" not found" );
    	}
    	
        return( appSource );
    }	

    @Override
    public ApplicationSource getDeployedSource(String pOrgId, String pAppId)
    {
        // If we're running a unit test, we load from resources, not from the deployment dir
        if( sIsTestMode )
        {
            return( loadTestDeployedAppSource(pOrgId, pAppId) );
        }
    	
        // Any value other than "preview", including null when nothing is bound, takes the deployed
        // path.
        String runMode = ThreadLocalStorage.getThreadLocal( "nitroRunMode", String.class );
        
        if( "preview".equals(runMode) )
        {
        	return( getAppSourcePreview(pOrgId, pAppId) );
        }
        else
        {
        	return( getAppSourceDeployed(pOrgId, pAppId) );
        }
    }

	@Override
	public void registerDeployedAppSource(String pOrgId, String pAppId, ApplicationSource pAppSource)
	{
		
        String cacheKey = getDeployedCacheKey(pOrgId, pAppId);
        // Evicting the key makes the next deployed lookup re-read and re-parse application.xml.
        mDeployedAppSourceCache.remove( cacheKey );
	}


	@Override
	public void purgeDeployedAppSource(String pOrgId, String pAppId)
	{
		 String cacheKey = getDeployedCacheKey(pOrgId, pAppId);
	     mDeployedAppSourceCache.remove( cacheKey );
	}
	
	@Override
	public void purgePreviewAppSource(String pOrgId, String pAppId, String pUserId)
	{
		
	}
    
	/**
	 * Looks for "/applications/<name>.xml" first and returns its UTF-8 text. Otherwise it tries
	 * .volt, .nitro_s, .leap and .dleap in that order and opens the first one found as a zip. It
	 * returns null when none of these exist.
	 */
	public static String getTestAppXML(String pAppId, Class pCls)
	{
		String appfileName = pAppId;
		if( sAppUidToTestName.containsKey(pAppId) )
			appfileName = sAppUidToTestName.get(pAppId);

		String testAppXml = null;
		InputStream is = pCls.getResourceAsStream( "/applications/" + appfileName + ".xml" );
		if ( is != null )
		{
            try
            {
            	testAppXml = IOUtils.toString( is, "UTF-8" );
            }
            catch (IOException ex)
            {
            	throw new ServicesPlatformException( ex );
            }
            finally
            {
               	try
				{
					is.close();
				}
				catch (IOException ex) {
					throw new ServicesPlatformException( ex );
				}
          	}
		}
		else
		{
			is = pCls.getResourceAsStream( "/applications/" + appfileName + ".volt" );
			if ( is == null )
			{
				is = pCls.getResourceAsStream( "/applications/" + appfileName + ".nitro_s" );
			}
			if ( is == null )
			{
				is = pCls.getResourceAsStream( "/applications/" + appfileName + ".leap" );
			}
			if ( is == null )
			{
				is = pCls.getResourceAsStream( "/applications/" + appfileName + ".dleap" );
			}
			if ( is != null )
			{
				// Closing zis in the finally block also closes the underlying resource stream.
				ZipInputStream zis = new ZipInputStream( is );
				ZipEntry ze = null;
				try {
					// Every entry is scanned, so if several entries are named application.xml the
					// last one wins.
					while ( (ze = zis.getNextEntry()) != null )
					{
						if ( ze.getName().equals("application.xml") )
						{
							String rawTestAppAtomXml = IOUtils.toString( zis, "UTF-8" );
							Document atomXmlDoc = XMLUtils.parseDocument( rawTestAppAtomXml );
							// Only the first element named "application" is serialized, so the
							// result is that element rather than the whole entry document.
							testAppXml = XMLUtils.writeNode( atomXmlDoc.getElementsByTagName("application").item(0) );
						}
					}
				}
				catch (IOException ex) {
					throw new ServicesPlatformException( ex );
				}
				finally
				{
					try
					{
						zis.close();
					}
					catch (IOException ex) {
						throw new ServicesPlatformException( ex );
					}
				}
			}
		}
		
		return( testAppXml );
	}
    
    private ApplicationSource loadTestDeployedAppSource(String pOrgId, String pAppId)
    {
    	// The leading slash in the resource paths makes the lookup start at the classpath root,
    	// whatever the runtime class is.
    	String testAppXml = getTestAppXML( pAppId, this.getClass() );

        ApplicationSource appSource = null;
        if ( testAppXml != null )
        {   	
            appSource = mRootModel.getSourceParser().parse( testAppXml, ApplicationSource.class, ISourceParser.sREADONLY_REPEATEDACCESS );
    
            // put in cache so any sub-object deep equal validation will work as expected between calls to this method
            String cacheKey = getDeployedCacheKey(pOrgId, pAppId);
            // always load the same unique timestamp so that any sub-object deep equal validation will work as expected between calls
            mDeployedAppSourceCache.put( cacheKey, new AppSourceCacheItem( appSource, 1L ) );
        }
        
        return( appSource );
    }        

}
