package com.ibm.freedom.service.application;

import com.ibm.form.builder.service.events.AppSourceEvent;
import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.builder.verification.builder.IRootVerifierBuilder;
import com.ibm.form.nitro.collab.MultiAuthoringWebSocketServer;
import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IApplicationAccess;
import com.ibm.form.nitro.datastore.model.IApplicationAccessData;
import com.ibm.form.nitro.datastore.model.IGroup;
import com.ibm.form.nitro.endpoints.data.RESTHttpHelperWrapper;
import com.ibm.form.nitro.service.ApplicationHistory;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.application.files.ApplicationFilesService;
import com.ibm.form.nitro.service.application.view.ApplicationViewService;
import com.ibm.form.nitro.service.archive.ApplicationImportService;
import com.ibm.form.nitro.service.archive.ImportSettings;
import com.ibm.form.nitro.service.common.FeedInfo;
import com.ibm.form.nitro.service.common.HttpServiceUtils;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.config.FeatureSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerService;
import com.ibm.form.nitro.service.exception.AdminUserException;
import com.ibm.form.nitro.service.exception.NitroException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.licensing.ILicensingManager;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.PublicGroupTypeFilters;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.model.parser.AbderaElementStreamReader;
import com.ibm.form.nitro.service.preview.ApplicationPreviewService;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.FileType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.nitro.util.JSONUtils;
import com.ibm.form.nitro.util.RESTUtils;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.nitro.util.SwaggerApiUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.nitro.util.http.HttpUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.service.ExcelBodyReader;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.annotation.security.RolesAllowed;
import javax.xml.namespace.QName;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.poi.ss.usermodel.Workbook;

/**
 *  Service for applications' actions
 * 
 */
public class ApplicationService
    implements StandardVerifiers
{
    
    private static Log sLog = LogFactory.getLog(ApplicationService.class);
    
    /** Verifier for sort by query parameter  */
    private static final IVerifier sSortByQueryVerifier = Verification.newVerifierBuilder()
            .setQueryParam("sortBy")
            .setNotEmpty()
            .addRestrictedValues("name", "updated", "status")
            .toVerifier();
    
    /** Verifier for state name query parameter  */
    private static final IVerifier sStateNameQueryVerifier = Verification.newVerifierBuilder()
            .setQueryParam("state")
            .addRestrictedValues("all", "active", "stop", "incomplete", "complete")
            .toVerifier();
    
    private Map<String, Object> mServices;
    private SecuredApplicationService mSecuredService;

    private ApplicationPreviewService mAppPreviewService;
    private ApplicationHistoryService mAppHistoryService;
    private ApplicationImportService mAppImportService;
    private IEventEmitter mEventEmitter;
    private ApplicationViewService mApplicationViewService;
    private ApplicationFilesService mApplicationFilesService;
    private PublicGroupTypeFilters mPublicGroupTypeFiltersService;
    private FilterAndSortApplicationService mFilterAndSortApplicationService;
    private ISourceParser mParser;
    private ApplicationUpgrader mApplicationUpgrader;
    private NitroConfig mNitroConfig;
    private ILicensingManager mLicensingManager;
    
    private static  MultiAuthoringWebSocketServer multiUserWebSocket = null;
    

    
    public ApplicationService()
    {
        mSecuredService = new SecuredApplicationService();

        mServices = new Hashtable<String, Object>();
    }

    /**
     * Adds a per-application sub-resource, reached at {appId}/{service.name}.
     */
    public void addService(Object service, Map<String, Object> parameters)
    {
        mServices.put((String) parameters.get("service.name"), service);
    }

    public void removeService(Object service, Map<String, Object> parameters)
    {
        mServices.remove((String) parameters.get("service.name"));
    }

    /**
     * Set the application files service.
     */
    public void setApplicationFilesService(ApplicationFilesService pService)
    {
        mApplicationFilesService = pService;
    }

    /**
     * Set the source parser.
     */
    public void setParser(ISourceParser pParser)
    {
        mParser = pParser;
    }

    /**
     * Set the application view service.
     */
    public void setApplicationViewService(ApplicationViewService pApplicationViewService)
    {
        mApplicationViewService = pApplicationViewService;
    }

    /**
     * Set the application preview service.
     */
    public void setPreviewService(ApplicationPreviewService pService)
    {
        mAppPreviewService = pService;
    }

    /**
     * Set the event emitter
     */
    public void setEventEmitter(IEventEmitter pEventEmitter)
    {
        mEventEmitter = pEventEmitter;
    }

    /**
     * Set the history service.
     */
    public void setHistoryService(ApplicationHistoryService pService)
    {
        mAppHistoryService = pService;
    }

    /**
     * Set the application import service.
     */
    public void setApplicationImportService(ApplicationImportService pService)
    {
        mAppImportService = pService;
    }

    /**
     * Set the interface for listing applications.
     */
    public void setFilterAndSortApplicationService(FilterAndSortApplicationService pService)
    {
        mFilterAndSortApplicationService = pService;
    }

    /**
     * Set the Group Category filter service.
     */
    public void setPublicGroupTypeFiltersService(PublicGroupTypeFilters pService)
    {
        mPublicGroupTypeFiltersService = pService;
    }

    /**
     * Set the application upgrader.
     */
    public void setApplicationUpgrader(ApplicationUpgrader pApplicationUpgrader)
    {
        mApplicationUpgrader = pApplicationUpgrader;
    }

    /**
     * Set the nitro config.
     */
    public void setNitroConfig(NitroConfig pConfig)
    {
        mNitroConfig = pConfig;
        if (mNitroConfig.getFeatureSettings().isFeatureEnabled(FeatureSettings.Feature.MULTI_AUTHORS, "*") && multiUserWebSocket == null) {
        	multiUserWebSocket = new MultiAuthoringWebSocketServer(7654);
        	multiUserWebSocket.start();
        }
    }
    
	public void setLicensingManager(ILicensingManager pLicensingManager) {
		mLicensingManager = pLicensingManager;
	}

    /**
     * This API returns an information that describes the communication with the Applications REST service as an OpenAPI/Swagger document
     * @param pUriInfo The request URI information
     * @return The communication information that is bound with Swagger annotation
     */
    @GET
    @Path("swagger.json")
    public Response getAPIDescription(@Context UriInfo pUriInfo)
    {
        return SwaggerApiUtils.getGenericDescription(pUriInfo, false, true, mNitroConfig);
    }

    /**
     * Get published applications based on the user's privilege. The feed's main content will contain an
     * ordered list of all published applications the user has access to.
     *
     * Logged in administrative users will get all published applications.
     *
     *
     * @return feed containing a list of application
     */
    @GET
    @Path("published")
    public FeedInfo<IApplication> getPublishedApplications(@Context IUser user,
        @QueryParam("page") @DefaultValue("1") int pageNumber,
        @QueryParam("pageSize") @DefaultValue("10") int pageSize)
    {

        // 1. verify query string, because of annotation validator doesn't support query parameter validation,
        // so need to verify in the method. Otherwise, the request's query parameters will be ignore.
        Verification.inputVerification(new Object[] {
            sPageNumberQueryVerifier, pageNumber, sPageSizeQueryVerifier, pageSize });

        // 2. get the result list
        Iterator<IApplication> usableApplication = user.getPublishedApplicationsWithOneMoreItem(pageNumber, pageSize);

        // 3. build result
        return new FeedInfo<IApplication>("urn:uuid:1225c695-cfb8-4ebb-bbbb-80da344efa6afeed",
            Messages.Service_NON_CLF_PagingListService_String, null, pageNumber, pageSize, usableApplication, true);

    }

    /**
     * Get deployed applications based on the user's privilege. The feed's main content will contain an
     * ordered list of all deployed applications the user has access to.
     *
     * Logged in administrative users will get all deployed applications.
     *
     * @param sortBy String the field to sort the results by
     * @param order String sort order: ascending or descending
     * @param pageNumber int page number of the result that wanted to get
     * @param pageSize int number of application that contains in the result page
     * @param externalGroupId Group external ID; the deployed applications of this group are returned
     * @param pState String the state, valid values are all, active, stop, incomplete, complete
     * @return requested application feed
     */
    @GET
    @Path("deployed")
    public FeedInfo<IApplication> getDeployedApplications(@Context IUser user,
        @QueryParam("sortBy") @DefaultValue("updated") String sortBy,
        @QueryParam("order") @DefaultValue("asc") String order,
        @QueryParam("page") @DefaultValue("1") int pageNumber,
        @QueryParam("pageSize") @DefaultValue("10") int pageSize,
        @QueryParam("groupType")String groupCategory,
        @QueryParam("groupId") String externalGroupId,
        @QueryParam("state") @DefaultValue("all") String pState,
        @Context RESTHttpHeaders pHttpHeaders, 
        @Context UriInfo pUriInfo )
    {
        // 1. verify query string, because of annotation validator doesn't support query parameter validation,
        // so need to verify in the method. Otherwise, the request's query parameters will be ignore.
        Verification.inputVerification(new Object[] {
            sPageNumberQueryVerifier, pageNumber, sPageSizeQueryVerifier, pageSize });
        Verification.inputVerification(new Object[] { sStateNameQueryVerifier, pState });
        Verification.inputVerification(new Object[] { sSortByQueryVerifier, sortBy });
        Verification.inputVerification(new Object[] { sOrderQueryVerifier, order });

        // externalGroupId is required
        if (externalGroupId == null) { 
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
      
        // resolve the external group id to the group
        IGroup group = RootModelImpl.sDataStoreFactory.getGroupData().getGroupByExternalId(user.getOrg().getOrgId(), externalGroupId);
        if( group==null ){
          throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        String groupId = group.getGroupId();
        
        // 2. get the result list
        List<IApplication> result = user.getDeployedApplicationsByGroupId(sortBy, order, groupId);
        
        IHttpHelper httpHelperWrapper = new RESTHttpHelperWrapper(user.getOrg(), user, true, pHttpHeaders, pUriInfo); 
        HashMap<String, Timestamp> cachedCreationTime = new HashMap<String, Timestamp>();
        //filter by state
        result = mFilterAndSortApplicationService.filterApplicationsByState(result, pState, user, httpHelperWrapper,cachedCreationTime);
        
        int totalNumber = result.size();
        
        //only get one page items
        result = mFilterAndSortApplicationService.pagingApplications(result, pageNumber, pageSize, user, httpHelperWrapper,cachedCreationTime);

        // 3. build result
        return new FeedInfo<IApplication>("urn:uuid:1225c695-cfb8-4ebb-bbbb-80da344efa6afeed",
            Messages.Service_NON_CLF_PagingListService_String, null, pageNumber, pageSize, result.iterator(), true, totalNumber);

    }

    /**
     * Get usable applications that managed by NITRO, based on the user's privilege
     * and tags. The applications list has been sorted by the given sort string.
     * The feed's main content will contain an ordered list of all published applications
     * the user has access to.
     *
     * The logged in administrative users will get all published applications.
     *
     * The the applications list are filtered by a list of tags.
     *
     *
     * @param sortBy String the field that the result will be sorted by
     * @param order String the sort order
     * @param tagEquals String tags separated by commas
     * @param pageNumber int page number of the result that wanted to get
     * @param pageSize int number of application that contains in the result page
     * @return requested application feed
     */
    @GET
    public FeedInfo<IApplication> getUsableApplications(@QueryParam("sortBy") @DefaultValue("name") String sortBy,
        @QueryParam("order") @DefaultValue("asc") String order,
        @QueryParam("tag_equals") String tagEquals,
        @QueryParam("name_filter") String pNameFilter,
        @Context IUser user,
        @QueryParam("page") @DefaultValue("1") int pageNumber,
        @QueryParam("pageSize") @DefaultValue("10") int pageSize)
    {
    	if (mNitroConfig.getDisableUseTab()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN); 
    	}
        
    	// 1. verify query string, because the annotation validator doesn't support validation of query parameters,
        // the query parameter validation has been done in the method. Otherwise, the request's query parameters will be ignate.
        Verification.inputVerification(new Object[] {
            sSortByQueryVerifier, sortBy, sOrderQueryVerifier, order, sPageNumberQueryVerifier, pageNumber, sPageSizeQueryVerifier, pageSize });

        // 2. string tags to List tag
        String[] tags = (tagEquals != null && tagEquals.length() != 0) ? tagEquals.split(",") : new String[0];
        List<String> tagsList = Arrays.asList(tags);

        // 3. get the usable applications
        Iterator<IApplication> usableApplication =
            user.getUsableApplicationsWithOneMoreItem(sortBy, order, tagsList, pNameFilter, pageNumber, pageSize);

        // 4. build result
        return new FeedInfo<IApplication>("urn:uuid:1225c695-cfb8-4ebb-bbbb-80da344efa6afeed",
            Messages.Service_NON_CLF_PagingListService_String,
            null, pageNumber, pageSize, usableApplication, true);
    }

    /**
     * Create a new application.
     *
     * @param pUriInfo - @Context Injected JAX-RS URI info object
     * @param pEntryAndApplication - The Atom entry and the application source
     * @return HTTP response
     */
    @POST
    @Consumes("application/atom+xml")
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public EntryAndApplication createApplication(@Context UriInfo pUriInfo, @Context IUser pUser,
                                                 @QueryParam("duplicate") @DefaultValue("false") boolean duplicate,
                                                 @QueryParam("oldUid") String pOldUid,
                                                 @Context IOrg pOrg,
                                                 @Context RESTHttpHeaders pHttpHeaders,
                                                 EntryAndApplication pEntryAndApplication)
    {
        IApplication newApp = null;
        try {
    	    RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, mNitroConfig.isProtectSensitiveActions(), pUser);

            // Check the number of apps allowed for the system
            int maxApps = mNitroConfig.getMaxApps();
            if (maxApps > 0)
            {
                int currentAppsCount = RootModelImpl.sDataStoreFactory.getApplicationData().countAllApplications(pOrg.getOrgId());
                if (currentAppsCount >= maxApps)
                {
                    sLog.error(LocalizedStringFormat.bind(Messages.ApplicationService_CLFNI0288E_AppOverLimits, maxApps, currentAppsCount));
                    throw new AdminUserException(Messages.ApplicationService_NON_CLF_AppOverLimitsAdmin,
                                                 new UseUserException(Messages.ApplicationService_NON_CLF_AppOverLimitsDesinger));
                }
            }

            Entry entry = pEntryAndApplication.getEntry();
            boolean xmlIsValid = true;

            // Validate the xmldoc
            ApplicationSource application = pEntryAndApplication.getApplicationDoc(ApplicationSource.class);
            xmlIsValid = application.isSchemaValid();

            newApp = pUser.createApplication(application.getUid());

            if (duplicate)
            {
                if (StringUtils.isNotBlank(pOldUid))
                {
                   // Update the uids in the service mappings only if the old uid is passed in.
                   // This has to be done before ApplicationModelHelper.updateSourceApplication().
                   ApplicationIDUtils.updateApplicationUidsInServiceMappings(application, pOldUid, application.getUid());
                }

                ApplicationIDUtils.resetFormUidsIn(application, false);
            }

          ApplicationModelHelper.updateSourceApplication(pUser, (IDataEntryApplication) newApp, application, mNitroConfig);

          //Any additional processing
          createApplicationInternal(newApp, xmlIsValid);

          ApplicationHistory ah = new ApplicationHistory();
          ah.setAuthor(pUser.getLoginId());
          ah.setAuthorDisplayName(pUser.getDisplayName());
          ah.setAppId(newApp.getUid());
          ah.setType("CREATE");
          ah.setCode("CLFNI0990I"); // internal value
          try {
             mAppHistoryService.add(ah);
          }
          catch (SQLException ex) {
             throw new ServicesPlatformException(Messages.ApplicationHistoryService_CLFNI0217E_SaveHistoryError, ex);
          }


          IRI entryBaseIRI = entry.getBaseUri();
          URI baseUri = pUriInfo.getBaseUriBuilder().build((Object[]) null).normalize();

          // if no base URI was specified on the entry, compute it from the server
          if (entryBaseIRI == null)
          {
              entryBaseIRI = calculateBaseIRI(baseUri);
              entry.setBaseUri(entryBaseIRI);
          }

          // make sure that the edit link is in place
          if (entry.getLink("edit") == null)
          {
              IRI editIRI = calculateRelativeEditIRI(baseUri, pUriInfo.getAbsolutePathBuilder(), newApp.getUid());
              entry.addLink(editIRI.toString(), "edit");
          }

          if (!xmlIsValid)
          {
              pEntryAndApplication.getEntry().setSummary("xmlDocInvalid");
          }
            mEventEmitter.emitEvent(new AppSourceEvent(new Date(), "builder/source/create", pUser, newApp,
                    application));

            return pEntryAndApplication;
        } catch (RuntimeException e) {
             mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/source/create", pUser,
                    newApp, e.getMessage()));
            throw e;
        }
    }

    /**
     * Copy an application into a new application. This will return the new source.
     * @param pUriInfo - @Context Injected JAX-RS URI info object
     * @param sourceAppUid - the source application uid, which source will be copied into the new application
     * @param newAppName - the new application's name
     * @return HTTP response
     */
    @POST
    @Consumes("text/plain")
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public EntryAndApplication createApplication(@Context UriInfo pUriInfo,
                                                 @Context IUser pUser,
                                                 @QueryParam("sourceAppUid")String sourceAppUid,
                                                 @Context IOrg pOrg,
                                                 @QueryParam("newAppName") String newAppName,
                                                 @Context RESTHttpHeaders pHttpHeaders)
    {
       IApplication newApp = null;
       try {
    	    RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, mNitroConfig.isProtectSensitiveActions(), pUser);

            // Check the number of apps allowed for the system
            int maxApps = mNitroConfig.getMaxApps();
            if (maxApps > 0)
            {
                int currentAppsCount = RootModelImpl.sDataStoreFactory.getApplicationData().countAllApplications(pOrg.getOrgId());
                if (currentAppsCount >= maxApps)
                {
                    sLog.error(LocalizedStringFormat.bind(Messages.ApplicationService_CLFNI0288E_AppOverLimits, maxApps, currentAppsCount));
                    throw new AdminUserException(Messages.ApplicationService_NON_CLF_AppOverLimitsAdmin,
                                                 new UseUserException(Messages.ApplicationService_NON_CLF_AppOverLimitsDesinger));
                }
            }


            // Get the source application.
            IApplication sourceApp = pUser.getEditableApplication(sourceAppUid);

            // convert String to ApplicationSource
            ApplicationSource application = null;
            ByteArrayInputStream tempStream = null;
            
            try{
            	tempStream = new ByteArrayInputStream(sourceApp.getContent().getBytes("UTF-8"));
            }catch(UnsupportedEncodingException ex){
            	throw new ServicesPlatformException(ex);
            }
            
            if(tempStream != null){
            	Document<Entry> doc = AtomUtilities.getNewParser().parse(tempStream);
        		Element valueElement = doc.getRoot();    			
        		QName docName = valueElement.getQName();
        		application = mParser.parse(new AbderaElementStreamReader(valueElement), docName.getLocalPart(), docName.getNamespaceURI(), valueElement.getAttributeValue("version"), ApplicationSource.class, null);
            }
            

            // The name, UID and resource URIs will need to change.
            String newAppId = UUID.randomUUID().toString();

            StringBuilder sb = new StringBuilder();
            String[] parts = newAppId.split("-");
            for (int i = 0; i < parts.length; i++)
            {
                sb.append("_").append(parts[i]);
            }
            String newAppInternalName = sb.toString();

            // Process the files, create new ids which could be used to locate the original file
            List<FileType> sourceFiles = application.getFiles().getFile();
            sb.setLength(0);
            sb.append("newAppUid=").append(newAppId);
            for (FileType file : sourceFiles)
            {
                String oldFileId = file.getUid();

                if (oldFileId.length() > 0)
                {
                    String newFileId = UUID.randomUUID().toString();
                    sb.append("/").append(oldFileId).append(",").append(newFileId);
                    file.setUid(newFileId);
                }
            }

            String copyFileParam = sb.toString();
            try
            {
                // Copy all the files
                mApplicationFilesService.hardCopyApplicationFile(application.getOrgId(), sourceAppUid, copyFileParam);
            }
            catch (IOException ex)
            {
                throw new ServicesPlatformException(ex);
            }

            // Name and UIDs
            application.setUid(newAppId);
            application.setLabel(newAppName);
            application.setName(newAppInternalName);
            application.setStatus("saved");
            application.setPublishedName("");

            List<ServiceType> services = application.getServices().getService();
            for (ServiceType serviceType : services)
            {
               serviceType.setSchema( "S_" + newAppInternalName );
            }

            // replace the source application uid in the service mappings
            ApplicationIDUtils.updateApplicationUidsInServiceMappings(application, sourceAppUid, newAppId);

            boolean xmlIsValid = true;

            // Validate the xmldoc
            xmlIsValid = application.isSchemaValid();

            newApp = pUser.createApplication(newAppId);
            ApplicationModelHelper.updateSourceApplication(pUser, (IDataEntryApplication) newApp, application, mNitroConfig);


            ApplicationHistory ah = new ApplicationHistory();
            ah.setAuthor(pUser.getLoginId());
            ah.setAuthorDisplayName(pUser.getDisplayName());
            ah.setAppId(newApp.getUid());
            ah.setType("CREATE");
            ah.setCode("CLFNI0990I");        // Internal value
            try {
               mAppHistoryService.add(ah);
            }
            catch (SQLException ex) {
               throw new ServicesPlatformException(Messages.ApplicationHistoryService_CLFNI0217E_SaveHistoryError, ex);
            }


            Entry entry = AtomUtilities.getNewFactory().newEntry();

            entry.setId(newAppId, false);
            entry.addAuthor(pUser.getDisplayName());
            entry.setTitle("application");

            IRI entryBaseIRI = entry.getBaseUri();
            URI baseUri = pUriInfo.getBaseUriBuilder().build((Object[]) null).normalize();

            // if no base URI was specified on the entry, compute it from the server
            if (entryBaseIRI == null)
            {
                entryBaseIRI = calculateBaseIRI(baseUri);
                entry.setBaseUri(entryBaseIRI);
            }

            // make sure that the edit link is in place
            if (entry.getLink("edit") == null)
            {
                IRI editIRI = calculateRelativeEditIRI(baseUri, pUriInfo.getAbsolutePathBuilder(), newApp.getUid());
                entry.addLink(editIRI.toString(), "edit");
            }

            EntryAndApplication result = new EntryAndApplication(entry, application);

            if (!xmlIsValid)
            {
                result.getEntry().setSummary("xmlDocInvalid");
            }

            mEventEmitter.emitEvent(new AppSourceEvent(new Date(), "builder/source/copy", pUser, newApp, application));

            return result;
          } catch (RuntimeException e) {
              mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/source/copy", pUser, newApp, e.getMessage()));
              throw e;
          }
    }

    /**
     * Import application zip file and create a new application, then return the uid of this application.
     *
     * @param pFSPRequest - @Context Injected request
     * @param pUriInfo - @Context Injected JAX-RS URI info object
     * @param pAppArchive Application archive that contains source/data/files
     * @param pAutoDeploy flag indicate that auto deploy the application in importing
     * @param pImportData flag indicates that import data in importing
     * @return HTTP response
     */
    @POST
    @Consumes({ "multipart/form-data" })
    @Produces({ "application/x-EAndA" })
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public Response importApplication( @Context IUser pUser, @Context IOrg pOrg,
                                       @QueryParam("deploy") @DefaultValue("false") String pAutoDeploy,
                                       @QueryParam("importData") @DefaultValue("false") String pImportData,
                                       @QueryParam("cleanIds") @DefaultValue("false") String pCleanIds,
                                       ApplicationArchive pAppArchive, @Context Request pFSPRequest,
                                       @Context UriInfo pUriInfo,
                                       @Context RESTHttpHeaders pHttpHeaders )
    {
    	RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, mNitroConfig.isProtectSensitiveActions(), pUser);

        Verification.inputVerification(new Object[] { sOrgVerifier, pOrg });
        ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.TRUE, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);

        String contextRoot = pFSPRequest.getContextPath();

        ImportSettings settings = new ImportSettings();
        settings.setAutoDeploy(pAutoDeploy.equalsIgnoreCase(Boolean.TRUE.toString()));
        settings.setImportData(pImportData.equalsIgnoreCase(Boolean.TRUE.toString()));
        settings.setCleanIds(pCleanIds.equalsIgnoreCase(Boolean.TRUE.toString()));

        URI baseUri = pUriInfo.getBaseUri();

        EntryAndApplication response = null;
        try
        {
            response = mAppImportService.importApplication(pAppArchive, contextRoot, pUser, pOrg, settings, baseUri, false);
        }
        catch (RuntimeException ex)
        {
            if (ex instanceof NitroException)
            {
                // We've categorized this error in our exceptions. Throw it up the call stack.
                throw ex;
            }
            else
            {
                // We haven't categorized this error. Throw a use user exception.
                NitroException e = new UseUserException(Messages.ApplicationImportService_NON_CLF_ImportFailed, ex);

                if (mNitroConfig.isCloud())
                {
                    e.setAppendContactAppCreatorMsgFlag(true);
                }
                else
                {
                    e.setAppendGeneralErrorMsgFlag(true);
                }

                throw e;
            }
        }

        // Return the response with messages
        return ResponseBuilderUtils.getOKNoCacheResponse(response, null).build();
    }

    /**
     * Inspect an excel spreadsheet and return the results as JSON
     * wrapped in a text area.
     * @param pInputStream input stream containing the Excel spreadsheet
     * @return Response
     */
    @POST
    @Path("excel")
    @Consumes({ "multipart/form-data" })
    @Produces({ "application/json" })
    public Response inspectExcelWorkbook(@Context RESTHttpHeaders pHttpHeaders, InputStream pInputStream)
    {
        Response.ResponseBuilder builder = null;
        try {
            Workbook workBook = null;
            ExcelBodyReader ebr = new ExcelBodyReader();
            workBook = ebr.readFrom(null, null, null, pHttpHeaders.getMediaType(), null, pInputStream);
            String fileName = ebr.getFileName();
            fileName = new String(fileName.getBytes(), "UTF-8");
            String json = JSONUtils.parseWorkbookToJson(workBook, fileName, mNitroConfig);
            builder = Response.ok(HttpUtils.wrapPayloadInTextArea(json), "text/html");
        }
        catch (IOException ex) {
            throw new ServicesPlatformException(ex);
        }
        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }

    /**
     * Import application zip file and create a new application, then return the uid of this application.
     *
     * @param pFSPRequest - @Context Injected servlet request with FSPBus info
     * @param pUriInfo - @Context Injected JAX-RS URI info object
     * @param pPayload - {filePath, cleanIds, importData, deploy}
     * @return HTTP response
     */
    @POST
    @Path("importAppFromFile")
    @Consumes({ "application/json" })
    @RolesAllowed({ "AdministrativeUsers" })
    public Response importApplicationFromFile( @Context IUser pUser, @Context IOrg pOrg,
                                               JSONValue pPayload,
                                               @Context Request pFSPRequest,
                                               @Context UriInfo pUriInfo)
    {
        // we must have a valid org
        Verification.inputVerification(new Object[] { sOrgVerifier, pOrg });

        Response.ResponseBuilder builder = Response.ok();
        builder.type("application/json");

        String appId = "";

        ZipInputStream tempFileZipInputStream = null;

        try
        {
            Map<String, Object> jsonContents = pPayload.getObjectValue();

            // read in elements of the payload
            String filePath = ((JSONValue)jsonContents.get("filePath")).getStringValue();
            boolean cleanIds = jsonContents.containsKey("cleanIds") ? ((JSONValue)jsonContents.get("cleanIds")).getBooleanValue() : false;
            boolean importData = jsonContents.containsKey("importData") ? ((JSONValue)jsonContents.get("importData")).getBooleanValue() : false;
            boolean deploy = jsonContents.containsKey("deploy") ? ((JSONValue)jsonContents.get("deploy")).getBooleanValue() : false;

            // locate the app file on the server
            File appFile = new File(filePath);

            if (appFile.exists() && appFile.canRead())
            {
                ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.TRUE, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);

                String contextRoot = pFSPRequest.getContextPath();
                URI baseUri = pUriInfo.getBaseUri();

                ImportSettings settings = new ImportSettings();
                settings.setAutoDeploy(deploy);
                settings.setImportData(importData);
                settings.setCleanIds(cleanIds);

                // open up the zip file
                InputStream tempFileInputStream = new FileInputStream(appFile);
                tempFileZipInputStream = new ZipInputStream(tempFileInputStream);
                ApplicationArchive pSampleAppArchive = new ApplicationArchive(tempFileZipInputStream, null);

                // import the app
                EntryAndApplication entryAndApplication = null;
                entryAndApplication = mAppImportService.importApplication( pSampleAppArchive, contextRoot,
                                                                           pUser, pOrg, settings, baseUri, true );
                // get the appId
                ApplicationSource appDoc = entryAndApplication.getApplicationDoc(ApplicationSource.class);
                appId = appDoc.getUid();
            }
            else if (!appFile.exists())
            {
                // Failure case
                return builder.status(500).entity("{\"id\":\"" + appId + "\", \"error\":\"AppNotFound\"}").build();
            }
            if (!appFile.canRead())
            {
                // Failure case
                return builder.status(500).entity("{\"id\":\"" + appId + "\", \"error\":\"AppNotReadable\"}").build();
            }

            // Success
            return builder.entity("{\"id\":\"" + appId + "\"}").build();
        }
        catch (Exception ex)
        {
            sLog.error(ex.getLocalizedMessage(), ex);
            // Failure case
            return builder.entity("{\"id\":\"" + appId + "\", \"error\":\"ImportFailed\"}").build();
        }
        finally
        {
            if (tempFileZipInputStream != null)
            {
                IOUtils.closeQuietly(tempFileZipInputStream);
            }
        }
    }

    /**
     * Import application zip file and create a new application directly from the original url source, then return the uid of this application.
     *
     * @param pFSPRequest - @Context Injected servlet request with FSPBus info
     * @param pUriInfo - @Context Injected JAX-RS URI info object
     * @param pPayload - {appURL} JSON Payload
     * @return HTTP response
     */
    @POST
    @Path("importAndDeployAppFromURL")
    @Consumes({ "application/json" })
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public Response importAndDeployApplicationFromURL( @Context IUser pUser,
                                                       @Context IOrg pOrg,
                                                       JSONValue pPayload,
                                                       @Context Request pFSPRequest,
                                                       @Context UriInfo pUriInfo )
    {
        boolean appURLExists = false;
        boolean appImportedSuccess = false;

        Response.ResponseBuilder builder = Response.ok();
        builder.type("application/json");

        String appId = "";

        File tempFile = null;
        FileOutputStream tempFileOutputStream = null;
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse getResponse = null;
        InputStream is = null;
        InputStream tempFileInputStream = null;
        ZipInputStream tempFileZipInputStream = null;

        try
        {
            Map<String, Object> jsonContents = pPayload.getObjectValue();

            // read in elements of the payload
            String pAppURL = ((JSONValue)jsonContents.get("appURL")).getStringValue();

            // download the app file from the server
            tempFile = File.createTempFile("nitro.sample", ".zip");
            tempFile.deleteOnExit();

            tempFileOutputStream = new FileOutputStream(tempFile);

            // Using the HTTP Get method to retrieve the Sample App from the provided URL
            HttpGet httpGet = new HttpGet(pAppURL);
            httpClient = HttpServiceUtils.getPublicHttpClient();
            getResponse = httpClient.execute(httpGet);

            if (getResponse.getStatusLine().getStatusCode() == 200)
            {
                // Dump the sample app contents to the temp file
                is = getResponse.getEntity().getContent();
                IOUtils.copy(is, tempFileOutputStream);
                tempFileOutputStream.flush();
                tempFileOutputStream.close();               
	            appURLExists = true;                
            }
            
            // close the HTTP connection
            getResponse.close();
            httpClient.close();
            
            getResponse = null;
            httpClient = null;

            if (appURLExists)
            {
            
		        // we must have a valid org
		        Verification.inputVerification(new Object[] { sOrgVerifier, pOrg });
	            ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.TRUE, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
	
	            String contextRoot = pFSPRequest.getContextPath();
	            URI baseUri = pUriInfo.getBaseUri();
	
	            ImportSettings settings = new ImportSettings();
	            settings.setAutoDeploy(true);
	            settings.setImportData(true);
	            settings.setCleanIds(true);
	
	            // open up the zip file
	            tempFileInputStream = new FileInputStream(tempFile);
	            tempFileZipInputStream = new ZipInputStream(tempFileInputStream);
	            ApplicationArchive pSampleAppArchive = new ApplicationArchive(tempFileZipInputStream, null);
	
	            EntryAndApplication entryAndApplication = null;
	            entryAndApplication = mAppImportService.importApplication( pSampleAppArchive, contextRoot,
	            		pUser, pOrg, settings, baseUri, true );
	            // get the appId
	            ApplicationSource appDoc = entryAndApplication.getApplicationDoc(ApplicationSource.class);
	            appId = appDoc.getUid();
	            appImportedSuccess = true;
            }

        }
        catch (Exception ex)
        {
            sLog.error(ex.getLocalizedMessage(), ex);
        }
        finally
        {
        	if (tempFile != null)
        	{
        		tempFile.delete();
        	}
            if (tempFileOutputStream != null)
            {
                try
                {
                    tempFileOutputStream.close();
                    tempFileOutputStream = null;
                }
                catch (IOException ex)
                {
                    sLog.error(ex.getLocalizedMessage(), ex);
                    tempFileOutputStream = null;
                }
            }
            if (tempFileInputStream != null)
            {
                try
                {
                    tempFileInputStream.close();
                    tempFileInputStream = null;
                }
                catch (IOException ex)
                {
                    sLog.error(ex.getLocalizedMessage(), ex);
                    tempFileInputStream = null;
                }
            }                
            if (tempFileZipInputStream != null)
            {
                try
                {
                    tempFileZipInputStream.close();
                    tempFileZipInputStream = null;
                }
                catch (IOException ex)
                {
                    sLog.error(ex.getLocalizedMessage(), ex);
                    tempFileZipInputStream = null;
                }
            }            
            if (httpClient != null)
            {
	            try
	            {
	            	httpClient.close();
	            	httpClient = null;
	            }
	            catch (IOException ex)
	            {
	                sLog.error(ex.getLocalizedMessage(), ex);
	                httpClient = null;
	            }
            }            
            if (getResponse != null)
            {
	            try
	            {
	            	getResponse.close();
	            	getResponse = null;
	            }
	            catch (IOException ex)
	            {
	                sLog.error(ex.getLocalizedMessage(), ex);
	                getResponse = null;
	            }
            }            
            if (is != null)
            {
	            try
	            {
	            	is.close();
	            	is = null;
	            }
	            catch (IOException ex)
	            {
	                sLog.error(ex.getLocalizedMessage(), ex);
	                is = null;
	            }
            }            
        }            

        // if request to get the app from given url fail, return error
        if ( appURLExists == false )
        {
        	return builder.entity("{\"id\":\"" + appId + "\", \"error\":\"SampleAppNotFound\"}").build();
        }
        else if ( appImportedSuccess != true)
        {
        	return builder.entity("{\"id\":\"" + appId + "\", \"error\":\"ImportFailed\"}").build();
        }
        else // success
        {
        	return builder.entity("{\"id\":\"" + appId + "\", \"error\":\"\"}").build();
        }
    }

    /**
     * Save the application.
     * @param pUriInfo - @Context Injected JAX-RS URI info object
     * @param pUser - userid that needs to be recorded when this source has been created or updated
     * @param appId - Application id
     * @param pOrg - Organization
     * @param pEntryAndApplication - The Atom entry and the application source
     * @return HTTP response
     */
    @PUT
    @Path("{appId}")
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public EntryAndApplication saveApplication(@Context UriInfo pUriInfo, @Context IUser pUser,
                                               @PathParam("appId") String appId,
                                               @Context IOrg pOrg,
                                               @Context RESTHttpHeaders pHttpHeaders,
                                               EntryAndApplication pEntryAndApplication)
    {
        IApplication existingApp = null;
        try {
        	RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, mNitroConfig.isProtectSensitiveActions(), pUser);

            // validate application uid
            Verification.inputVerification(new Object[] { sAppIdPathVerifier, appId });

            Entry entry = pEntryAndApplication.getEntry();
            boolean xmlIsValid = true;

            // Validate the xmldoc
            ApplicationSource appDoc = pEntryAndApplication.getApplicationDoc(ApplicationSource.class);
            xmlIsValid = appDoc.isSchemaValid();

            existingApp = pUser.getEditableApplication(appId);

            if (existingApp == null)
            {
                throw new WebApplicationException(new Exception(Response.Status.NOT_FOUND.toString()), Response.Status.NOT_FOUND);
            }

            String oldContent = existingApp.getContent();
            ApplicationSource oldAppSource = null;
            if (oldContent != null)
            {
                oldAppSource = mParser.parse(oldContent, ApplicationSource.class, ISourceParser.sREADONLY_REPEATEDACCESS);
            }

            // force the upgrade status to pending; an app that has been published and is now
            // coming in flagged as saved is set to oos-published
            mApplicationUpgrader.checkApplicationStatus(appId, pOrg.getOrgId(), true, ApplicationUpgrader.UpgradeStatus.pending);
            if (("published".equals(existingApp.getStatus())) && ("saved".equals(appDoc.getStatus())))
            {
                appDoc.setStatus("oos-published");
            }

            ApplicationModelHelper.updateSourceApplication(pUser, (IDataEntryApplication)existingApp, appDoc, mNitroConfig);

            //Anything additional that needs to be done on save
            saveApplicationInternal((IDataEntryApplication)existingApp, oldAppSource, appDoc, xmlIsValid);

            ApplicationHistory ah = new ApplicationHistory();
            ah.setAuthor(pUser.getLoginId());
            ah.setAuthorDisplayName(pUser.getDisplayName());
            ah.setAppId(existingApp.getUid());
            ah.setType("UPDATE");
            ah.setCode("CLFNI0991I");        // Internal value

            try {
                mAppHistoryService.add(ah);
            }
            catch (SQLException ex) {
                throw new ServicesPlatformException(Messages.ApplicationHistoryService_CLFNI0217E_SaveHistoryError, ex);
            }

            IRI entryBaseIRI = entry.getBaseUri();
            URI baseUri = pUriInfo.getBaseUriBuilder().build((Object[]) null).normalize();

            // if no base URI was specified on the entry, compute it from the server
            if (entryBaseIRI == null)
            {
                entryBaseIRI = calculateBaseIRI(baseUri);
                entry.setBaseUri(entryBaseIRI);
            }

            // make sure that the edit link is in place
            if (entry.getLink("edit") == null)
            {
                IRI editIRI = calculateRelativeEditIRI(baseUri, pUriInfo.getAbsolutePathBuilder(), existingApp.getUid());
                entry.addLink(editIRI.toString(), "edit");
            }

            if (!xmlIsValid)
            {
                pEntryAndApplication.getEntry().setSummary("xmlDocInvalid");
            }

            mEventEmitter.emitEvent(new AppSourceEvent(new Date(), "builder/source/save", pUser, existingApp, appDoc));

            return pEntryAndApplication;
        } catch (RuntimeException e) {
            if (existingApp == null)
            {
                existingApp = pUser.getDelayedApplication(appId, IApplication.class);
            }
            String msg = e.getMessage();
            if (e instanceof WebApplicationException) {
                msg = ((WebApplicationException)e).getCause().getMessage();
            }
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/source/save", pUser,
                    existingApp, msg));
             throw e;
        }
    }

    /**
     * This is a template method to add some more work to saving an app
     * after the model is updated. Subclasses can throw exceptions if
     * something is wrong or do any other logic thay need.
     *
     * This is called in saveApplication() after the source is applied to the model.
     *
     * @param pExistingApp The existing application
     * @param pOldAppSource The previous App source, or null if there was none
     * @param pAppDoc The new App Doc blob
     * @param pXmlIsValid True if the state of the DOM is in accordance with the schema
     */
    protected void saveApplicationInternal(IDataEntryApplication pExistingApp, ApplicationSource pOldAppSource, ApplicationSource pAppDoc, boolean pXmlIsValid)
    {

    }

    /**
     * This is a template method to add some more work to creating an app
     * after the model is created. Subclasses can throw exceptions if
     * something is wrong or do any other logic thay need.
     *
     * This is called in createApplication() after the source is applied to the model.
     *
     * @param pApp The existing application
     * @param pXmlIsValid True if the state of the DOM is in accordance with the schema
     */
    protected void createApplicationInternal(IApplication pApp, boolean pXmlIsValid) {
      // Implementation specific behavior is implemented in subclasses
    }

    /**
     * Sub-resource that exposes the registered services under an
     * application path.
     *
     */
    public class SecuredApplicationService {

        @Path("{service}")
        public Object getService(@PathParam("service") String service) {
                return mServices.get(service);
        }

    }

    // Matches only when a service segment follows, so that Jersey still reaches the {appId} methods.
    @Path("{appId: [^/]+(?=/.)}")
    public SecuredApplicationService getSelf()
    {
        return mSecuredService;
    }

    /**
     * Delete the application.
     *
     * @param appId String application id
     */
    @DELETE
    @Path("{appId}")
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public Response deleteApplication(@PathParam("appId") String appId, @Context IUser user, @Context RESTHttpHeaders pHttpHeaders, @Context UriInfo pUriInfo )
    {
        IApplication app = null;
        try {
        	RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, mNitroConfig.isProtectSensitiveActions(), user);

            // Verify input parameter
            Verification.inputVerification(new Object[] { sAppIdPathVerifier, appId });
            Response.ResponseBuilder builder = Response.ok();

            app = user.getEditableApplication(appId);
            if (app == null)
            {
                // Check if application exists but user doesn't have access
                IApp theApp = RootModelImpl.sDataStoreFactory.getApplicationData().
                                            getApplicationById(user.getOrg().getOrgId(), appId);
                // Return 404 or 403 error
                if (theApp != null)
                {
                    builder.status(Response.Status.FORBIDDEN);
                    mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/app/delete", user,
                            app, "User doesn't have access to the application " + appId));
                }
                else
                {
                    builder.status(Response.Status.NOT_FOUND);
                    mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/app/delete", user,
                            app, "Application " + appId + " is not found "));
                }
            }
            else
            {
                internalDeleteApplication(app, user);
                mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/delete", user, app));
                if (mLicensingManager != null && app.getStatus().contains("publish"))
                {
                	int deployedApps = RootModelImpl.sDataStoreFactory.getApplicationData().countAllApplicationsByStatusLike(user.getOrg().getOrgId(), "%publish%");
                	boolean result = mLicensingManager.requestLicense(deployedApps);

                	if (result) {
                   		sLog.info(Messages.ApplicationService_CLFNI0327I_LicenseReturned);
                	}
                }
            }
            ResponseBuilderUtils.setNoCache(builder);
            return builder.build();
        } catch (RuntimeException e) {
            if (app == null) {
                app = user.getDelayedApplication(appId, IApplication.class);
            }
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/app/delete", user,
                    app, e.getMessage()));
            throw e;
        }

    }

    /**
     * Internal method to delete an application
     * @param app
     */
    public void internalDeleteApplication(IApplication app, IUser user) {
        if (app != null)
        {
            String appId = app.getUid();
            mAppPreviewService.removeAllPreview(app);
            mApplicationViewService.getDefault().deleteAllPreferences(app.getUid());
            // delete compiled application
            ApplicationCompilerService compilerService = (ApplicationCompilerService) this.mServices.get("compiled");
            if (compilerService != null)
            {
                compilerService.removeAllCompiled(app);
            }

            // delete deployed application
            ApplicationDeployerService deployerService = (ApplicationDeployerService) this.mServices.get("deployed");
            if (deployerService != null)
            {
                deployerService.removeAllDeployed(app);
            }

            // delete app data and the app entry
            user.deleteApplication(appId);                        
            
            // Delete app access info
            IApplicationAccessData accessData = RootModelImpl.sDataStoreFactory.getApplicationAccessData();
            IApplicationAccess access = accessData.getApplicationAccess(app.getUid());
            if (access != null)
            {
                accessData.deleteApplicationAccess(access);
            }

            // delete history
            try {
                mAppHistoryService.deleteAll(appId);
            }
            catch (SQLException ex) {
                throw new ServicesPlatformException(Messages.ApplicationHistoryService_CLFNI0217E_SaveHistoryError, ex);
            }            
        }
    }

    /**
     * Calculate the baseIRI for the given server. The configured server URI is used
     * when present, otherwise the request base URI with a trailing slash.
     *
     * @param pRequestBaseUri - The server used for the request from the client.
     * @return The fully qualified IRI representing the base IRI for the application atom entry that will be returned.
     */
    protected IRI calculateBaseIRI(URI pRequestBaseUri)
    {
        IRI baseIRI = (new IRI(pRequestBaseUri)).trailingSlash();

        if (mNitroConfig.getServerURI() != null)
        {
            baseIRI = new IRI(mNitroConfig.getServerURI().normalize().toString());
            return baseIRI;
        }
        else
        {
            return baseIRI;
        }
    }

    /**
     * Calculate the relative edit IRI for the given base URI. This IRI is intended to be set
     * into the atom:entry/atom:link@href for rel="edit" - see
     * http://tools.ietf.org/html/draft-ietf-atompub-format-12#section-4.3 and
     * http://tools.ietf.org/html/draft-ietf-atompub-protocol-15#section-9.1 for
     * more details.
     *
     * @param pRequestBaseUri - A URI used to determine known hostname and mount information of the server.
     * @param pUriBuilder - Provides the server endpoint path hierarchy relative to pRequestBaseUri.
     * @param pAppId - The UID of the application that is being recorded as an atom entry.
     * @return The relative IRI that points to the fully qualified URI for the edit entry.
     */
    protected IRI calculateRelativeEditIRI(URI pRequestBaseUri, UriBuilder pUriBuilder, String pAppId)
    {
        URI uri = pUriBuilder.path("{0}").build(pAppId);

        IRI relativeIRI = IRI.relativize((new IRI(pRequestBaseUri)).trailingSlash(), new IRI(uri));
        if (relativeIRI.getPath().startsWith("/"))
        {
            relativeIRI = new IRI(relativeIRI.getScheme(), relativeIRI.getUserInfo(), relativeIRI.getHost(), relativeIRI.getPort(), relativeIRI
                .getPath().substring(1), relativeIRI.getQuery(), relativeIRI.getFragment());
        }
        return relativeIRI;
    }
    
    
    @GET
    @Path("{appId}")
    @Produces("application/atom+xml")
    @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
    public Entry getApplication(@PathParam("appId") String appId, @Context IUser user, @Context RESTHttpHeaders pHttpHeaders) {
        IApp sourceApp = null;
    	String prefix = "nitro";
    	String namespace = "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0";
    	
        try
        {
            // Verify input parameter
            Verification.inputVerification(new Object[] { sAppIdPathVerifier, appId });
            sourceApp = RootModelImpl.sDataStoreFactory.getApplicationData().getApplicationById(user.getOrg().getOrgId(), appId);
            
            Entry entry = AtomUtilities.getNewFactory().newEntry();
            
            entry.setId(appId, false);
            entry.addAuthor(user.getDisplayName());
            entry.setTitle("application");
            
        	entry.addSimpleExtension(namespace, "uuid", prefix,String.valueOf(sourceApp.getUuid()));
        	entry.addSimpleExtension(namespace, "title", prefix,String.valueOf(sourceApp.getTitle()));
        	entry.addSimpleExtension(namespace, "updated", prefix,String.valueOf(sourceApp.getUpdated()));
        	entry.addSimpleExtension(namespace, "authorName", prefix,String.valueOf(sourceApp.getAuthorName()));
        	entry.addSimpleExtension(namespace, "authorEmail", prefix,String.valueOf(sourceApp.getAuthorEmail()));
        	entry.addSimpleExtension(namespace, "status", prefix,String.valueOf(sourceApp.getStatus()));
        	entry.addSimpleExtension(namespace, "name", prefix,String.valueOf(sourceApp.getName()));
        	entry.addSimpleExtension(namespace, "orgId", prefix,String.valueOf(sourceApp.getOrgId()));
        	entry.addSimpleExtension(namespace, "label", prefix,String.valueOf(sourceApp.getLabel()));
        	entry.addSimpleExtension(namespace, "description", prefix,String.valueOf(sourceApp.getDescription()));
        	entry.addSimpleExtension(namespace, "created", prefix,String.valueOf(sourceApp.getCreated()));
        	entry.addSimpleExtension(namespace, "everyoneAccess", prefix,String.valueOf(sourceApp.isEveryoneAccess()));
        	entry.addSimpleExtension(namespace, "ownerId", prefix,String.valueOf(sourceApp.getOwnerId()));
        	entry.addSimpleExtension(namespace, "sourceVersion", prefix,String.valueOf(sourceApp.getSourceVersion()));
                        
            return entry;
        }
        catch (ServicesPlatformException e) {
            Entry entry = AtomUtilities.getNewFactory().newEntry();

            entry.setId(appId, false);
            entry.addAuthor(user.getDisplayName());
            entry.setTitle("application");
            entry.addSimpleExtension(namespace, "error", prefix,"invalid_app_id");
            return entry;
        }
        catch (NullPointerException e) {
            Entry entry = AtomUtilities.getNewFactory().newEntry();

            entry.setId(appId, false);
            entry.addAuthor(user.getDisplayName());
            entry.setTitle("application");
            entry.addSimpleExtension(namespace, "error", prefix,"invalid_app_id");
            return entry;
        }
    }
    
    /**
     * Get the maximum number of deployed application that are allowed in this account
     * and the number of applications assigned to this account
     * @param pOrg Org context to get the app limits for
     * @return A json blob that contains the orgId, the max applications allowed and the current number of applications for the org
     */
    @GET
    @Path("limits")
    @Produces("application/json")
    public Response getApplicationLimits(@Context IOrg pOrg)
    {
        // Check the number of apps allowed for the system
        int maxApps = mNitroConfig.getMaxApps();
        int currentAppsCount = RootModelImpl.sDataStoreFactory.getApplicationData().countAllApplications(pOrg.getOrgId());
        Response.ResponseBuilder builder = null;
        JSONValueBuilder jsonBuilder = new JSONValueBuilder();
        try
        {
            jsonBuilder.beginObject();
            jsonBuilder.beginProperty("orgId");
            jsonBuilder.value(pOrg.getOrgId());
            jsonBuilder.endProperty();
            jsonBuilder.beginProperty("maxApps");
            jsonBuilder.value(maxApps);
            jsonBuilder.endProperty();
            jsonBuilder.beginProperty("countAllApps");
            jsonBuilder.value(currentAppsCount);
            jsonBuilder.endProperty();
            jsonBuilder.endObject();

            StringWriter stringWriter = new StringWriter();
            JSONWriter jsonWriter = new JSONWriter(stringWriter);
            jsonWriter.writeJSON(jsonBuilder.getValue().getRootNode());
            jsonWriter.flush();
            jsonWriter.close();
            builder = Response.ok(stringWriter.toString(), "application/json");
        }
        catch (SajException ex)
        {
            throw new RuntimeException(ex);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }

        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }


}
