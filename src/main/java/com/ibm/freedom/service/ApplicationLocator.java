package com.ibm.freedom.service;

import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.nitro.datastore.model.IContentMap;
import com.ibm.form.nitro.datastore.model.IContentMapData;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ComposerType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.ContextProvider;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.service.workflow.IWorkflowControllerFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.ApplicationHandler;
import com.ibm.hrl.groovybase.ApplicationHandlerTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.osgi.service.component.ComponentContext;

/**
 * Class used by Nitro Services to get an ApplicationHandler.
 */
public class ApplicationLocator extends BaseApplicationHandlerLocator {
    /**
     * Shared by all instances; only the debug message in restart uses it.
     */
    private static Log sLog = LogFactory.getLog(ApplicationLocator.class);

    private IWorkflowControllerFactory mWorkflowControllerFactory;
    protected IFreedomConnectionFactory mConnectionFactory;
    private ContextProvider mContextProvider;
    protected NitroConfig mConfig;
    protected IEventEmitter mEventEmitter;
    private ISourceParser mSourceParser;
    protected IRootModel mRootModel;

    /**
     * Cache entry contains the last modification time and the application handler template for a particular application
     */
    private static class CacheEntry {
        /**
         * Template built from one version of an application, kept with the ETag stamp it was built
         * from.
         */
        private ApplicationHandlerTemplate mTemplate;
        /**
         * The datastore ETag parsed as a long, compared against the latest ETag on each lookup.
         */
        private long mModifiedDate;
        private boolean mIsSimpleComposer;

        /**
         * Make cache entry so we can store the last modification time and the
         * application handler template for a particular application
         * @param pTemplate Application handler template for the version of the application we're caching
         * @param pModifiedDate Modification time of the version of the application we're caching
         * @param pIsSimpleComposer whether the cached application uses the simple composer
         */
        public CacheEntry(ApplicationHandlerTemplate pTemplate, long pModifiedDate, boolean pIsSimpleComposer) {
            this.mTemplate = pTemplate;
            this.mModifiedDate = pModifiedDate;
            this.mIsSimpleComposer = pIsSimpleComposer;
        }

        /**
         * Last modification time for the cached application template version.
         * @return Last modification time
         */
        public long getLastModified() {
            return this.mModifiedDate;
        }

        /**
         * Cached application template version
         * @return template for the version of the application we have cached
         */
        public ApplicationHandlerTemplate getTemplate() {
            return this.mTemplate;
        }

        /**
         * Whether the cached application uses the simple composer.
         * @return true if it is a simple application
         */
        public boolean isSimpleComposer() {
            return this.mIsSimpleComposer;
        }
    }

    /*
     * Cache entry for each application (don't use synchronizedMap as it doesn't synchronize the map's
     * collection views)
     */
    private Map<String, CacheEntry> mApplicationCache = new ConcurrentHashMap<String, CacheEntry>();

    /**
     * Default Constructor.
     */
    public ApplicationLocator() {
        // do nothing.
    }

    /**
     * Constructor
     * @param pWorkflowControllerFactory The workflow controller factory.
     * @param pConnectionFactory The connection factory.
     */
    public ApplicationLocator(IWorkflowControllerFactory pWorkflowControllerFactory,
            IFreedomConnectionFactory pConnectionFactory) {
        // mConfig and mSourceParser are not set here; findTemplate reads both, so setConfig and
        // setSourceParser must run before the first lookup.
        this.mWorkflowControllerFactory = pWorkflowControllerFactory;
        this.mContextProvider = new ContextProvider();
        this.mConnectionFactory = pConnectionFactory;
        // Starts with an empty template cache.
        this.restart();
    }

    /**
     * Set event emitter.
     * @param pEventEmitter the event emitter.
     */
    public void setEventEmitter(IEventEmitter pEventEmitter) {
        this.mEventEmitter = pEventEmitter;
    }

    /**
     * Set root model.
     * @param pRootModel the root model.
     */
    public void setRootModel(IRootModel pRootModel) {
        this.mRootModel = pRootModel;
    }

    /**
     * Set the connection factory.
     * @param pConnectionFactory
     */
    public void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory) {
        this.mConnectionFactory = pConnectionFactory;
    }

    /**
     * Set the config for Nitro.
     * @param pConfig the config for Nitro.
     */
    public void setConfig(NitroConfig pConfig) {
        this.mConfig = pConfig;
    }

    /**
     * Sets the workflow controller factory.
     * @param pWorkflowControllerFactory the workflow controller factory
     *        to be set to mWorkflowControllerFactory.
     */
    public void setWorkflowControllerFactory(IWorkflowControllerFactory pWorkflowControllerFactory) {
        this.mWorkflowControllerFactory = pWorkflowControllerFactory;
    }

    /**
     * Set the source parser.
     * @param pSourceParser the source parser.
     */
    public void setSourceParser(ISourceParser pSourceParser) {
        this.mSourceParser = pSourceParser;
    }

    /**
     * Activation.
     * @param pCtx the Component context
     */
    protected void activate(ComponentContext pCtx) {
        // A reactivated component gets a new ContextProvider and no cached templates.
        this.mContextProvider = new ContextProvider();
        this.restart();
    }

    @Override
    public IApplicationHandler getApplicationHandler(String pOrganizationId, String pAppIndicator,
            IRowLevelFilter pRowFilter, IHttpHelper pHttpHelper, IWorkflowController pWorkflowController)
            throws FreedomException {

        //Remove underscores & leading underscore to get application name
        String appId = pAppIndicator.replaceAll("_", "-").substring(1);
        // The indicator "_my_app" gives appId "my-app", the reverse of
        // getApplicationIndicatorFromApplicationUID. This call is outside the try, so what it
        // throws is not wrapped in the CLFNI0144E exception.
        ApplicationUpgrader.sInstance.checkApplicationStatus(appId, pOrganizationId, true);
        try {
            // findTemplate overwrites this on both the cached and the freshly loaded path.
            MutableBoolean isSimpleCompose = new MutableBoolean(true);
            ApplicationHandlerTemplate template = this.findTemplate(pOrganizationId, pAppIndicator, isSimpleCompose);

            // pHttpHelper is null when reached through the two-argument overload in
            // BaseApplicationHandlerLocator.
            Map<String, Object> context = this.mContextProvider.getContext(pHttpHelper);

            return createApplicationHandler(pOrganizationId,
                    template, pRowFilter, pWorkflowController, context, isSimpleCompose.booleanValue());
        } catch (Throwable e) {
            // Every Throwable, including Errors and exceptions already thrown by findTemplate, is
            // rethrown with the same message and the original as cause.
            throw new ServicesPlatformException(Messages.GroovyApplicationLocator_CLFNI0144E_ErrorInit, e);
        }
    }

    /**
     * Finds the ApplicationHandlerTemplate in the cache.  If its not found
     * there the CMIS repository will be consulted.
     * @param pOrganizationId the organization id.
     * @param pAppIndicator the application indicator.
     * @param pIsSimpleComposer an output boolean set true if it is a simple application.
     * @return the ApplicationHandlerTemplate.
     * @throws IOException
     */
    private ApplicationHandlerTemplate findTemplate(String pOrganizationId,
            String pAppIndicator, MutableBoolean pIsSimpleComposer) throws IOException {
        // Organization "a-b" and indicator "_my_app" give
        // "applications/pa_b/_my_app/application.xml".
        String appXmlPath = "applications/p" + pOrganizationId.replace('-', '_') + "/" + //$NON-NLS-1$
        pAppIndicator + "/application.xml"; //$NON-NLS-1$
        // The content map is looked up under the same path with a "/local/" prefix.
        String contentMapPath = "/local/" + appXmlPath; //$NON-NLS-1$

        // Get the latest version of the applicationHandlerTemplate
        ApplicationHandlerTemplate template;
        // The latest datastore version is fetched on every call, even on a cache hit, so that a
        // stale entry is detected.
        IContentMapData data = RootModelImpl.sDataStoreFactory.getContentMapData();
        IContentMap contentMap = data.getContentMapByCMISPathByLatestVersion(pOrganizationId, contentMapPath);
        // An application unknown to the datastore fails before the cache is read or changed.
        if (contentMap == null) {
            throw new ServicesPlatformException(Messages.GroovyApplicationLocator_CLFNI0144E_ErrorInit);
        }
        // The ETag serves as a numeric version stamp. A non-numeric ETag throws
        // NumberFormatException, which the caller wraps.
        long modifiedDate = Long.parseLong(contentMap.getETag());
        // make sure the template we get is for the latest application, but by
        // being
        // able to load from the cache first, we already have an idea of when to
        // update
        // Avoid locking and synch anything - not that much work to make a new
        // template for an application so do the
        // duplicate checks
        CacheEntry cacheEntry = this.mApplicationCache.get(pAppIndicator); // We
        // have this application's template in cache
        if (cacheEntry != null && cacheEntry.getLastModified() >= modifiedDate) {
            // Reused only while the cached stamp is not older than the latest ETag; a newer ETag
            // falls through to a reload that replaces this entry.
            template = cacheEntry.getTemplate(); // Exists in cache but have to
            // verify it hasn't changed since
            // we loaded it
            pIsSimpleComposer.setValue(cacheEntry.isSimpleComposer());
        } else {
            // need to load it & save it to the cache
            // see if we have too many entries and clear if necessary
            int cacheLimit = this.mConfig.getMaximumCachedApplicationTemplates();
            // A limit of zero or less turns caching off: nothing is cleared and nothing is stored.
            if (cacheLimit > 0) {
                // With a limit of 10 and 10 entries, replacing an existing entry raises the limit
                // to 11 and keeps the cache. A new application clears all 10 entries.
                if (cacheEntry != null) { // If we're replacing it don't count
                    // the old one against the limit
                    ++cacheLimit;
                }
                if (this.mApplicationCache.size() >= cacheLimit) { // clear the
                    // cache
                    // if we
                    // can't
                    // store
                    // it
                    this.mApplicationCache.clear(); // NOT synchronized with any
                    // other place we're using
                    // this. but worst case we
                    // just reload something
                }
            }

            // Read the application source.
            IStorageFile appXml = StorageFileFactory.getInstance().createStorageFile(
                    StorageFileFactory.getInstance().getRoot(), appXmlPath);
            // Closed in the finally block, so a failed read does not leave the stream open.
            InputStream inStream = StorageFileFactory.getInstance().createStorageFileInputStream(appXml);
            String appContent;
            try {
                // Decoded as UTF-8 whatever encoding the XML declares.
                appContent = new String(IOUtils.toByteArray(inStream), "UTF-8"); //$NON-NLS-1$
            } finally {
                IOUtils.closeQuietly(inStream);
            }

            ApplicationSource appSrc = this.mSourceParser.parse(appContent,
                    ApplicationSource.class, null);

            // Create the template.
            List<ComposerType> composerList = appSrc.getCompose().getComposer();
            // Only the first composer decides simple mode; an empty composer list throws
            // IndexOutOfBoundsException, which the caller wraps.
            pIsSimpleComposer.setValue(composerList.get(0).getId().equals("composer.simple")); //$NON-NLS-1$
            // The template carries the content map's app version, while the cache entry is stamped
            // with the ETag.
            template = new ApplicationHandlerTemplate(appSrc, contentMap.getAppVersion(), this.mConfig);
            // Same limit check as above, so nothing is stored when caching is off.
            if (cacheLimit > 0) {
                this.mApplicationCache.put(pAppIndicator,
                        new CacheEntry(template, modifiedDate, pIsSimpleComposer.booleanValue()));
            }
        }
        return template;
    }

    @Override
    public IApplicationHandler getApplicationHandler(String pOrganizationId, String pAppIndicator,
            IRowLevelFilter pRowFilter, IHttpHelper pHttpHelper) throws FreedomException {

        // The controller is resolved per organization and indicator before delegating to the
        // five-argument overload.
        IWorkflowController controller = this.mWorkflowControllerFactory.getController(pOrganizationId,
                pAppIndicator);
        return getApplicationHandler(pOrganizationId, pAppIndicator, pRowFilter, pHttpHelper, controller);
    }

    /**
     * Get the friendly application indicator from the application name.
     * @param pApplicationName the application name.
     * @return the application indicator.
     */
    @Override
    public String getApplicationIndicatorFromApplicationUID(String pApplicationName) {
        // "my-app" gives "_my_app"; getApplicationHandler strips the underscore and turns
        // underscores back into hyphens.
        return ("_" + pApplicationName.replaceAll("-", "_")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Restart method.
     */
    public void restart() {
        // Guarded so the message is not looked up unless debug logging is on.
        if (sLog.isDebugEnabled()) {
            sLog.debug(Messages.GroovyApplicationLocator_CLFNI0145I_RestartApp);
        }
        //get rid of the ApplicationHandlerTemplates we have cached
        this.mApplicationCache.clear();
    }

    /**
     * Creates the ApplicationHandler.
     * @param pOrganizationId the organization Id.
     * @param pTemplate the application handler template.
     * @param pRowFilter the row filter.
     * @param pWorkflowController the workflow controller.
     * @param pContext the context of this application.
     * @param pIsSimpleComposer a boolean set true if it is a simple application.
     * @return the ApplicationHandler.
     */
    protected IApplicationHandler createApplicationHandler(String pOrganizationId,
            ApplicationHandlerTemplate pTemplate, IRowLevelFilter pRowFilter, IWorkflowController pWorkflowController,
            Map<String, Object> pContext, boolean pIsSimpleComposer) {
        // Each call gets a new handler, but the template may be the cached instance shared with
        // other handlers of the same application.
        return new ApplicationHandler(pOrganizationId, pTemplate, this.mConnectionFactory, pRowFilter,
                pWorkflowController, pContext, this.mConfig, this.mEventEmitter,this.mRootModel, pIsSimpleComposer);
    }
}
