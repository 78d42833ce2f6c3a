/*
 * Serves the administrator REST API for one org: it measures and migrates attachment content to
 * file-system storage, lists apps with their designers one page at a time, reports usage
 * statistics per app or per form as JSON or as an XLSX workbook, and reads and saves the admin
 * configuration along with the HTML page that edits it. The data store factory, stats service,
 * service manager and root model are injected through setters and shared by all requests. Handlers
 * typically check a config switch or feature flag, validate their parameters with verifiers, and
 * then stream rows from a data-store iterator into a JSON builder. For stats, getAllAppStats opens
 * the response object and its apps array, and one of the two build helpers closes that array and
 * appends the totals.
 */
package com.ibm.form.nitro.endpoints.admin;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IAppStats;
import com.ibm.form.nitro.datastore.model.IApplicationData;
import com.ibm.form.nitro.datastore.model.IApplicationSearchData;
import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.endpoints.AbstractTemplateEntryPoint;
import com.ibm.form.nitro.service.common.DateCommonUtils;
import com.ibm.form.nitro.service.common.JSONCommonUtils;
import com.ibm.form.nitro.service.config.ConfigUtils;
import com.ibm.form.nitro.service.config.FeatureSettings.Feature;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.config.NitroConfig.ConfigServiceCatalogGroup;
import com.ibm.form.nitro.service.config.NitroConfig.ConfigServiceDescription;
import com.ibm.form.nitro.service.config.ProductRoleAssignments;
import com.ibm.form.nitro.service.config.ServiceAuthorization;
import com.ibm.form.nitro.service.config.gson.GsonStore;
import com.ibm.form.nitro.service.exception.AdminUserException;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.services.IServiceCatalog;
import com.ibm.form.nitro.service.services.IServiceCatalogGroup;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.services.factory.ServiceDescriptionWriter;
import com.ibm.form.nitro.service.stats.IAppStatsService;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.nitro.util.DateUtils;
import com.ibm.form.nitro.util.JSONUtils;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.XLSXExcelGenerator;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.ValueNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JAX-RS resource class. Templates are loaded from sTEMPLATE_PATH, and the inherited mNitroConfig
 * supplies the feature and storage switches that the handlers test.
 */
public class AdminEntryPoint extends AbstractTemplateEntryPoint implements StandardVerifiers {


	/**
	 * Path for admin page templates
	 */
	private static final String sTEMPLATE_PATH = "com/ibm/form/nitro/endpoints/admin/templates/";
	
	// ****************************************************************************************
    // Constants
    // ****************************************************************************************
	
	public static final String FEB_APPS = "apps";
	/**
	 * JSON property names for app entries. getAppsAndDesingersList writes uid, lastModified, name,
	 * owners and state for each app inside the array named by FEB_APPS.
	 */
	public static final String APP_UID = "uid";
	public static final String APP_NAME = "name";
	public static final String APP_DESCRIPTION = "description";
	public static final String APP_LASTMODIFIED = "lastModified";
	public static final String APP_OWNERS = "owners";
	public static final String APP_OWNER_ID = "id";
	public static final String APP_OWNER_EMAIL = "email";
	public static final String APP_OWNER_DISPLAY_NAME = "displayName";
	public static final String APP_STATE = "state";
	
	/**
	 * Carries the org's full application count from countAllApplications, not the number of rows
	 * on the returned page.
	 */
	public static final String APPS_TOTAL = "total";
	
	// ****************************************************************************************
    // Instance variables
    // ****************************************************************************************

	 /**
     * Logger.
     */
    private static final Log sLogger = LogFactory.getLog(AdminEntryPoint.class);

    /**
     * Injected by setModelFactory and null until that setter runs. It is used for attachment
     * queries, app search and attachment migration.
     */
    private IDataStoreFactory mDataStoreFactory;
    
    /**
     * Injected by setAppStatsService. It is the only source of stats data, and it also triggers
     * the refresh that forceRefresh requests.
     */
    private IAppStatsService mAppStatsService;
    
    /**
     * Injected by setRootModel. getConfig and addFullUserGroupInfo use it to resolve login IDs and
     * group IDs to display names.
     */
    private IRootModel mRootModel;

    /**
     * Service manager
     */
    private IServiceManager mServiceManager;

    /**
     * getFormat checks this type against the Accept header. It is tried after JSON, so JSON wins
     * when the client accepts both.
     */
    private static final MediaType XLSX_EXCEL_MEDIA_TYPE = new MediaType("application",
        "vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    /**
     * Verifier restricting the allowed sortBy query values.
     */
    public static final IVerifier sSortByQueryVerifier = Verification.newVerifierBuilder()
            .setQueryParam("sortBy").addRestrictedValues(new String[]{"name", "updated", "designer_id", "status"})
            .toVerifier();

	
	/**
     * Default constructor.
     */
    public AdminEntryPoint() {
        // Passes the admin template folder up to the template base class before the locale map is
        // filled in.
        super(sTEMPLATE_PATH);
        // Registers a locale factory under "configPage". This is the page key that getAdminPage
        // and getCache pass when they load or revalidate the config page template.
        mLocaleSupportMap.put("configPage", new LocalizedMapFactory() {
        });
    }

    /**
     * Setter injection for the data store factory. Handlers that touch attachments or app search
     * need this to have run first.
     */
    public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
		mDataStoreFactory = pDataStoreFactory;
	}

	/**
	 * Setter injection for the stats service used by the apps and apps/{appId} endpoints.
	 */
	public void setAppStatsService(IAppStatsService pAppStatsService) {
		mAppStatsService = pAppStatsService;
	}

	/**
	 * Setter injection for the service manager that calculateConfigServicesInfo reads catalogs and
	 * catalog groups from.
	 */
	public void setServiceManager(IServiceManager pServiceManager) {
		mServiceManager = pServiceManager;
	}

	/**
	 * Reports how many in-use attachments an app has and their total size on disk. It only works
	 * when attachment content is written to the file system, and otherwise returns 400 with an
	 * explanatory message.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{appId}/calculateTotalAttachments")
	@RolesAllowed("AdministrativeUsers")
    public Response calculateTotalAttachments(@Context IOrg pOrg, @PathParam("appId") String pAppId) {
        ResponseBuilder builder = null;
        // NOSONAR - do not change this to Map<String, Serializable>
        Map<String, Object> responseMap = new HashMap<>();
        // OK is the default, and only the disabled-storage branch downgrades it.
        Status returnStatus = Status.OK;
        // Without file-system storage there is nothing to measure on disk, so the request is
        // rejected and no query is run.
        if (!mNitroConfig.isWriteAttachmentContentToFS()) {
            responseMap.put("response", Messages.CalculateTotalAttachments_CLFNI000349E_NotAvailable.toStringAsRequest());
            returnStatus = Status.BAD_REQUEST;
        } else {                    
            String orgId = pOrg.getOrgId();
            // The listing is scoped by org and app ID, so an unknown app ID yields an empty
            // iterator rather than an error.
            Iterator<IAttachment> attachments = mDataStoreFactory.getAttachmentData().listReducedInUseAttachmentsByAppId(orgId, pAppId);
            // Walks the whole attachment iterator once and accumulates a count and a size. The two
            // response values are read from that summary.
            AttachmentMigrationData attachmentData = AttachmentMigrationUtil.analyzeAttachmentsForApp(attachments);
            responseMap.put("attachmentCount", attachmentData.getTotalCount());
            responseMap.put("totalSizeInMB", attachmentData.getTotalSizeOnDisk());
        }
        // Both branches share this builder, so the error message and the counts go out in the same
        // JSON shape with no-cache headers.
        builder = ResponseBuilderUtils.getJSONResponse(returnStatus, responseMap);
        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }
	
	/**
	 * Moves stored attachment content from the database into the configured directory for every
	 * app in the org and reports how many apps were processed. It needs file-system storage
	 * enabled and a directory that is defined and already exists.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("migrateAttachmentContentToFS")
	@RolesAllowed("AdministrativeUsers")
    public Response migrateAttachmentContentToFS(@Context IOrg pOrg) {
        ResponseBuilder builder = null;
        // NOSONAR - do not change this to <String, Serializable>
        Map<String, Object> responseMap = new HashMap<>();
        // Starts as BAD_REQUEST and becomes OK only after a successful migration, so every
        // precondition failure keeps 400.
        Status returnStatus = Status.BAD_REQUEST;
        String orgId = pOrg.getOrgId();
        int appCount = 0;
        boolean err = false; 
        // check that attachment content goes to the file system and the directory exists
        File baseDir = new File(mNitroConfig.getAttachmentDirectory());
        // All three preconditions are checked before any data moves. A missing directory aborts
        // the migration rather than letting it create one.
        if (!mNitroConfig.isWriteAttachmentContentToFS() 
                || mNitroConfig.getAttachmentDirectory().isEmpty() 
                || !baseDir.exists()) { 
            err = true;
        }
        if (!err) {
            // The returned value is the number of apps the utility processed, and it is logged and
            // returned as appsProcessed.
            appCount = AttachmentMigrationUtil.moveAttachmentsFromDBToFileSystem(mDataStoreFactory, orgId);
            sLogger.info(LocalizedStringFormat.bindAsApp(Messages.MigrateAttachmentContent_NON_CLF_ProcessComplete, appCount));
            responseMap.put("appsProcessed", Integer.valueOf(appCount).longValue());
            returnStatus = Status.OK;
        } else {
            // file system storage must be enabled and directory defined
            String errorResponse = null;
            // These checks run in order and each match overwrites errorResponse, so the last
            // failing check sets the message. For example, with storage enabled and a directory
            // configured that does not exist, only the third check matches and the NotEnabled
            // message is returned.
            if (!mNitroConfig.isWriteAttachmentContentToFS()) {
                errorResponse = Messages.AttachmentFileSystemRepo_CLFNI000346E_NotEnabled.toStringAsRequest();
            }
            if (mNitroConfig.getAttachmentDirectory().isEmpty()) {
                errorResponse = Messages.AttachmentFileSystemRepo_CLFNI000347E_DirectoryNotDefined.toStringAsRequest();
            }
            if (!baseDir.exists()) {
                // reuse existing message
                errorResponse = Messages.AttachmentFileSystemRepo_CLFNI000346E_NotEnabled.toStringAsRequest();
            }
            // Only the message is returned on failure. No appsProcessed key is added.
            responseMap.put("response", errorResponse);
        }
        builder = ResponseBuilderUtils.getJSONResponse(returnStatus, responseMap);
        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }

    /**
     * Returns one page of the org's apps, with each app's owner and state, plus the org-wide
     * total. The sort field and order go to the data store, which returns rows from the start, and
     * the page is cut out here by counting rows.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("apps-cloud")
    @RolesAllowed("AdministrativeUsers")
    public Response getAppsAndDesingersList(
           @QueryParam("sortBy") @DefaultValue("name") String pSortBy,
           @QueryParam("page") @DefaultValue("1") int pPageNumber,
           @QueryParam("pageSize") @DefaultValue("20") int pPageSize,
           @QueryParam("order") @DefaultValue("asc") String pSortOrder, @Context IOrg pOrg) {
        // A 1-based counter of rows read from the iterator, compared against startRow and endRow.
        int rowNum = 0;
        String orgId = pOrg.getOrgId();
        
        // Validate the parameters
        try {
            // Page number, page size, sortBy and order are all checked before any query. A failure
            // is rethrown as AdminUserException so that the admin layer handles bad input.
            Verification.inputVerification(sPageNumberQueryVerifier, pPageNumber, sPageSizeQueryVerifier, pPageSize);
            Verification.inputVerification(sSortByQueryVerifier, pSortBy);
            Verification.inputVerification(sOrderQueryVerifier, pSortOrder);
        } catch (ServicesPlatformException ex) {
            throw new AdminUserException(ex);
        }
        
        IApplicationData appDataModel = RootModelImpl.sDataStoreFactory.getApplicationData();
        // The total is counted separately from the page query, so it stays correct whichever page
        // is requested.
        int totalApps = appDataModel.countAllApplications(orgId);
        
        // Retrieve the application list for the page
        IApplicationSearchData appSearchDataModel = mDataStoreFactory.getApplicationSearchData();
        Object resultHandler = mDataStoreFactory.createApplicationBaseResultSetHandler();
        
        // The store is asked only for rows up to the end of the requested page. For example, page
        // 3 with pageSize 20 fetches at most 60 rows.
        int fetchRowNum = pPageNumber * pPageSize;
        Iterator<IApp> applications = appSearchDataModel.getAllApplicationsAndDesigners(orgId, pSortBy, 
                pSortOrder, fetchRowNum, resultHandler);
        
        //subset bound
        int startRow = (pPageNumber - 1) * pPageSize + 1;
        // Continuing the example, page 3 with size 20 gives startRow 41 and endRow 60, so rows 1
        // to 40 are read and discarded.
        int endRow = pPageNumber * pPageSize;
        
        sLogger.finest("Return rows between " + startRow + " and " + endRow);
        try {
            JSONValueBuilder jsonBuilder = new JSONValueBuilder();
            jsonBuilder.beginObject();
            jsonBuilder.beginProperty(APPS_TOTAL);
            jsonBuilder.value(Integer.valueOf(totalApps).longValue());
            jsonBuilder.endProperty();
            jsonBuilder.beginProperty(FEB_APPS);
            jsonBuilder.beginArray();
            while (applications.hasNext()) {
                rowNum++;
                IApp app = applications.next();
                
                // Rows before the page are still pulled from the iterator, so the cost grows with
                // the page number.
                if (rowNum < startRow) {
                    continue; // skip rows before the requested page
                    }
                // Reached only if the store returns more than fetchRowNum rows. The loop stops at
                // the first row past the page.
                if (rowNum > endRow) {
                    break;  // stop after the requested page
                    }
                
                jsonBuilder.beginObject();

                jsonBuilder.beginProperty(APP_UID);
                jsonBuilder.value(app.getUuid());
                jsonBuilder.endProperty();
                
                jsonBuilder.beginProperty(APP_LASTMODIFIED);
                jsonBuilder.value(DateUtils.formatDateTime(app.getUpdated()));
                jsonBuilder.endProperty();
                
                jsonBuilder.beginProperty(APP_NAME);
                jsonBuilder.value(app.getLabel());
                jsonBuilder.endProperty();
               
                jsonBuilder.beginProperty(APP_OWNERS);  
                // The owners property holds the single author name string from the app record, not
                // an array of owner objects.
                jsonBuilder.value(app.getAuthorName()); 
                jsonBuilder.endProperty();
                
                jsonBuilder.beginProperty(APP_STATE);
                jsonBuilder.value(app.getStatus());
                jsonBuilder.endProperty();
                    
                jsonBuilder.endObject();
            }
            jsonBuilder.endArray();
            jsonBuilder.endObject();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The JSON is written to memory as UTF-8, so the response entity is an exact byte
            // array.
            JSONWriter writer = new JSONWriter(new OutputStreamWriter(baos, "UTF-8"));
            JSONValue value = jsonBuilder.getValue();
            writer.writeJSON(value.getRootNode());
            // OutputStreamWriter buffers characters, so it must be flushed before toByteArray.
            // Otherwise the tail of the JSON could be missing from the bytes.
            writer.flush();
            byte[] bytes = baos.toByteArray();
            writer.close();
            ResponseBuilder responseBuilder = Response.ok(bytes, MediaType.APPLICATION_JSON);
            ResponseBuilderUtils.setNoCache(responseBuilder);
            return responseBuilder.build();
        } catch (UnsupportedEncodingException ex) {
            throw new ServicesPlatformException(ex);
        } catch (SajException ex) {
            throw new ServicesPlatformException(ex);
        } catch (IOException ex) {
            throw new ServicesPlatformException(ex);
        }
    }
    
    
    /**
     * Returns usage statistics for every app in the org, either per app or broken down per form,
     * as JSON or as an XLSX workbook. The format comes from the format query parameter or, failing
     * that, from the Accept header. forceRefresh recomputes all stats before reading.
     */
    @GET
    @Path("apps")
    @RolesAllowed({"AdministrativeUsers", "SuperAdminUsers"})
    public Response getAllAppStats(
    		@QueryParam("forceRefresh") @DefaultValue("false") boolean pForceRefresh,
    		@QueryParam("includeForms") @DefaultValue("false") boolean pIncludeForms,
    		@QueryParam("includeAdmins") @DefaultValue("false") boolean pIncludeAdmins,
    		@Context IOrg pOrg,
    		@Context IUser pUser, 
    		@Context RESTHttpHeaders pHttpHeaders, 
    		@QueryParam("format") String pFormat, 
    		@QueryParam("filename") String pFileName) {
    	
    	// Verify input parameters
    	Verification.inputVerification(sOrgVerifier, pOrg,
    			sFileNameQueryVerifier, pFileName);
    	
    	// Check if feature is enabled
    	if (!mNitroConfig.getFeatureSettings().isFeatureEnabled(Feature.APPSTATS, pUser.getDisplayName()))
    		return getAppStatsNotEnabledResponse();
    	
    	// getFormat needs the Accept list only when no explicit format parameter was given.
    	List<MediaType> acceptableMediaTypes = pHttpHeaders.getAcceptableMediaTypes();
        String format = getFormat(pFormat, acceptableMediaTypes );
        // A null format means neither the parameter nor the Accept header maps to JSON or XLSX, so
        // the request gets 400 before any stats are read.
        if (format == null) { 
            return getAppStatsNotSupportedResponse(Messages.AdminEntryPoint_NON_CLF_FormatNotAcceptable.toStringAsRequest());
        }
        // The XLSX output has no per-form layout, so includeForms is refused. A supplied file name
        // must end in .xlsx, for example report.xlsx passes and report.csv gets 400.
        if (format.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            if (pIncludeForms) {
                return getAppStatsNotSupportedResponse(Messages.AdminEntryPoint_NON_CLF_FormsAndAdminInfoNotEnabled.toStringAsRequest());
            } 
            if ((pFileName != null) && (!FilenameUtils.isExtension(pFileName, "xlsx"))) {
               return getAppStatsNotSupportedResponse(Messages.AdminEntryPoint_NON_CLF_FileNameExtensionNotAcceptable.toStringAsRequest());
            }
        }
    	
    	String orgId = pOrg.getOrgId();
    	
        // If the force refresh option is set then refresh all
    	if (pForceRefresh) {
            // Logs who asked for the refresh, using login ID, display name and email, before the
            // refresh runs.
            String userInfo = pUser.getLoginId() + ", " + pUser.getDisplayName() + ", " + pUser.getEmail();
    		sLogger.info(Messages.AdminEntryPoint_CLFNI0335I_ForceRefreshInitiator, userInfo);
    		// This call takes no org argument, and it finishes before the read below, so the data
    		// returned reflects the refresh.
    		mAppStatsService.updateAllAppStats();
    	}
    	
    	// Retrieve all apps stats; the JSON builder writes the response
    	// incrementally instead of building a full object tree.
    	Iterator<? extends IAppStats> allAppStats = mAppStatsService.getAllAppsStats(orgId, pIncludeForms);
    	
    	// Null when stats have never been collected. The JSON then carries appStatsCollectedTime
    	// as null, and otherwise an ISO-8601 instant string.
    	Instant statsCollectionTimestamp = mAppStatsService.getLastStatsCollectionTimeStamp();
    	
    	ResponseBuilder builder = null;
        // Only two formats can reach this point, JSON and XLSX, because getAbsoluteFormat and
        // getFormat return nothing else, so builder is always set before build.
        if (format.equals(MediaType.APPLICATION_JSON)) {
            try {
                JSONValueBuilder jsonBuilder = new JSONValueBuilder();
                jsonBuilder.beginObject();
                int totalUsersCount = mAppStatsService.getTotalUsersCount(orgId);
                // totalUsersCount is left out entirely when the service reports zero or less.
                if (totalUsersCount > 0) {
                    jsonBuilder.beginProperty("totalUsersCount");
                    jsonBuilder.value(mAppStatsService.getTotalUsersCount(orgId));
                    jsonBuilder.endProperty();
                }
                jsonBuilder.beginProperty("appStatsCollectedTime");
                jsonBuilder.value(statsCollectionTimestamp == null ? null : statsCollectionTimestamp.toString());
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("apps");
                // The apps array opened here is closed by the build helper chosen below, which
                // then appends totalAppsCount and totalRecordsCount. Only the outer object is
                // closed here.
                jsonBuilder.beginArray();
                
                // Form-level rows are grouped into one entry per app. Otherwise each row from the
                // iterator is already one app.
                if (pIncludeForms) {
                    buildAppFormLevelResponse(orgId, pIncludeAdmins, jsonBuilder, allAppStats);
                } else {
                    buildAppLevelResponse(orgId, pIncludeAdmins, jsonBuilder, allAppStats);
                }
                    
                jsonBuilder.endObject();
               
                builder = Response.ok();
                builder.type(MediaType.APPLICATION_JSON_TYPE);
                // The entity is the built JSONValue itself, and serialization is left to the
                // JAX-RS layer.
                builder.entity(jsonBuilder.getValue());
                ResponseBuilderUtils.setNoCache(builder);
                
            } catch (SajException ex) {
                throw new ServicesPlatformException(ex);
            }
        } else if (format.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            // The sheet name is the branded, localized app-list title in the request's locale.
            XLSXExcelGenerator xlsxGenerator = new XLSXExcelGenerator(Globals.getBranding()
                .brandLocalizedStringAsApp(Messages.AllApplicationDetails_Leap_apps_SheetName)
                .toStringAsRequest());
            byte[] responseBytes =  null;
            // The generator drains the same stats iterator and may ask the service for designers
            // when includeAdmins is true.
            responseBytes = xlsxGenerator.generateFormSheet(allAppStats, mAppStatsService, pIncludeAdmins, orgId);
            // A file name turns the workbook into a download. Without one, the bytes are returned
            // inline with no-cache headers.
            if (pFileName != null) { 
                builder = ResponseBuilderUtils.getDownloadFileResponse(responseBytes, pFileName, format, true, pUser.toString());
            } else {
                builder = ResponseBuilderUtils.getOKNoCacheResponse(responseBytes, MediaType.valueOf(format));
            }
        }
        return builder.build();
    }
    
    private String getFormat(String pFormat,  List<MediaType> pAcceptableMediaTypes) {
        String format = null;
        if (StringUtils.isNotBlank(pFormat)) {  
            format = getAbsoluteFormat(pFormat);
        } else {
            // A null Accept list with no format parameter leaves format null, which the caller
            // turns into a 400.
            if (pAcceptableMediaTypes != null) {
                Map<String, String> typeToFormat = new HashMap<>();
                typeToFormat.put(MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
                typeToFormat.put(XLSX_EXCEL_MEDIA_TYPE.toString(),
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                MediaType[] typesToCheckInOrder = { MediaType.APPLICATION_JSON_TYPE, XLSX_EXCEL_MEDIA_TYPE };
                // The label lets the first compatible match leave both loops at once. The outer
                // loop order, not the client's Accept order, decides between the two types.
                typeLoopLabel: for (MediaType typeToCheck : typesToCheckInOrder) {
                    for (MediaType acceptableMediaType: pAcceptableMediaTypes) {
                        if (typeToCheck.isCompatible(acceptableMediaType)) {
                            format = typeToFormat.get(typeToCheck.toString());
                            break typeLoopLabel;
                        }
                    }
                }
            }
        }
        return format;
    }
    
    /**
     * Accepts the short names xlsx and json or their full media types, and compares them
     * case-sensitively. Any other value, for example csv or XLSX, returns null.
     */
    private String getAbsoluteFormat(String pFormat) {
        if ("xlsx".equals(pFormat)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(pFormat)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if ("json".equals(pFormat) || MediaType.APPLICATION_JSON.equals(pFormat)) {
            return MediaType.APPLICATION_JSON;
        }
        return null;
    }

    /**
     * Writes one JSON object per app row into the apps array the caller opened, closes that array,
     * and appends totalAppsCount and totalRecordsCount. It returns the same builder.
     */
    private JSONValueBuilder buildAppLevelResponse(String pOrgId, boolean pIncludeAdmins, JSONValueBuilder pJsonBuilder, 
            Iterator<? extends IAppStats> pAllAppLevelStats) throws SajException {
        // A LinkedHashMap keeps the properties in insertion order, so every app object lists uid,
        // name, creation, creator and so on in the same order.
        Map<String, Object> appStatsData = new LinkedHashMap<>();
        
        int totalAppsCount = 0;
        Long totalRecordsCount = null;
        Long recCount = null;
        
        while (pAllAppLevelStats.hasNext()) {
            // One map is reused for every app. This works only because convertObjectToJSON writes
            // the map into the builder before the next clear.
            appStatsData.clear();
            IAppStats appStats = pAllAppLevelStats.next();
            
            appStatsData.put("uid", appStats.getAppUid());
            appStatsData.put("name", appStats.getSavedAppTitle());
            appStatsData.put("creation", appStats.getAppCreated());
            
            Map<String, Object> creator = new LinkedHashMap<>();
            creator.put("login", appStats.getAppCreatorLoginId());
            creator.put("email", appStats.getAppCreatorEmail());
            creator.put("displayName", appStats.getAppCreatorDisplayName());
            appStatsData.put("creator", creator);
            
            appStatsData.put("lastModified", appStats.getAppLastModified());
            appStatsData.put("recordCount", appStats.getRecordCount());
            appStatsData.put("attachmentTotalSize", appStats.getAttachmentSize());
            appStatsData.put("status", appStats.getAppStatus());
            // forms appears only for apps with a non-zero form count.
            if (appStats.getFormCount() != 0) {
                appStatsData.put("forms", appStats.getFormCount());
            }

            // Designer lookup is one extra service call per app, so it runs only when admins are
            // requested.
            if (pIncludeAdmins) {
                appStatsData.put("administrators", mAppStatsService.getDesignersByAppId(pOrgId, appStats.getAppUid()));
            }
            
            JSONUtils.convertObjectToJSON(pJsonBuilder, appStatsData, null); 
            totalAppsCount++;
            recCount = appStats.getRecordCount();
            // Null record counts are skipped rather than treated as zero. For example, counts 4,
            // null and 6 give a total of 10.
            totalRecordsCount = sumLongValues(totalRecordsCount, recCount);
        }
            
        pJsonBuilder.endArray();
        pJsonBuilder.beginProperty("totalAppsCount");
        pJsonBuilder.value(totalAppsCount);
        pJsonBuilder.endProperty();
        pJsonBuilder.beginProperty("totalRecordsCount");
        // With no apps, or only null record counts, the total stays null and is written as JSON
        // null rather than 0.
        if (totalRecordsCount == null) {
               pJsonBuilder.value((String)null); 
        } else {
            pJsonBuilder.value(totalRecordsCount.longValue());
        }
        pJsonBuilder.endProperty();
        return pJsonBuilder;        
    }
    
    /**
     * Folds form-level rows into one JSON object per app. It assumes the iterator returns all rows
     * of an app next to each other. Each app is written when the first row of the next app
     * arrives, and the last app is written after the loop. For example, rows A with 2 records, A
     * with 3 and B with null records give A with appRecordsCount 5, then B with null,
     * totalAppsCount 2 and totalRecordsCount 5.
     */
    private JSONValueBuilder buildAppFormLevelResponse(String pOrgId, boolean pIncludeAdmins, JSONValueBuilder pJsonBuilder, 
            Iterator<? extends IAppStats> pAllFormLevelStats) throws SajException {
        
        int totalAppsCount = 0;
        Long totalRecordsCount = null;
        String currentAppUid = null;
        List<IAppStats> currentAppForms = new ArrayList<>();
        Long currentAppRecordsCount = null;
        Long currentAppAttachmentSize = null;
        Long currentAppAttachmentCount = null;
        
        while (pAllFormLevelStats.hasNext()) {
            IAppStats appStats = pAllFormLevelStats.next();
            // The org-wide total is summed over every form row, independently of how rows are
            // grouped into apps.
            totalRecordsCount = sumLongValues(totalRecordsCount, appStats.getRecordCount());
            // The first row starts the first group, and its values seed the per-app sums.
            if (currentAppUid == null) {
                totalAppsCount++;
                currentAppUid = appStats.getAppUid();
                currentAppForms.add(appStats);
                currentAppRecordsCount = appStats.getRecordCount();
                currentAppAttachmentCount = appStats.getAttachmentCount();
                currentAppAttachmentSize = appStats.getAttachmentSize();
            } else {
                // App UIDs are compared ignoring case, so rows differing only in case belong to
                // the same app.
                if (appStats.getAppUid().equalsIgnoreCase(currentAppUid)) {
                    currentAppForms.add(appStats);
                    currentAppRecordsCount = sumLongValues(currentAppRecordsCount, appStats.getRecordCount());
                    currentAppAttachmentCount = sumLongValues(currentAppAttachmentCount, appStats.getAttachmentCount());
                    currentAppAttachmentSize = sumLongValues(currentAppAttachmentSize, appStats.getAttachmentSize());
                } else {          
                    // A new UID closes the current group. The app count is bumped for the new app,
                    // and the finished group is written before the state is reset.
                    totalAppsCount++;
                    
                    if (!currentAppForms.isEmpty()) {
                        // The service builds the app's detail map from its collected form rows.
                        // The summed record, attachment size and attachment count values are then
                        // added to that map.
                        Map<String, Object> appStatsDetail = mAppStatsService.getAppStatsByAppId(pOrgId, currentAppUid, currentAppForms);
                        if (pIncludeAdmins) {
                            appStatsDetail.put("administrators", mAppStatsService.getDesignersByAppId(pOrgId, currentAppUid));
                        }
                        appStatsDetail.put("appRecordsCount", currentAppRecordsCount);
                        appStatsDetail.put("appAttachmentSize", currentAppAttachmentSize);
                        appStatsDetail.put("appAttachmentCount", currentAppAttachmentCount);
                        JSONUtils.convertObjectToJSON(pJsonBuilder, appStatsDetail, null); 
                        // Clearing the list here lets it collect the next app's forms while its
                        // entries from the previous app have already been written.
                        currentAppForms.clear();
                    }
                    
                    currentAppUid = appStats.getAppUid();
                    currentAppForms.add(appStats);  
                    currentAppRecordsCount = appStats.getRecordCount();
                    currentAppAttachmentCount = appStats.getAttachmentCount();
                    currentAppAttachmentSize = appStats.getAttachmentSize();
                }
            }
        }
        
        // Writes the last group, which no following UID ever closed. With an empty iterator
        // nothing is written and both totals come out as 0 apps and null records.
        if (!currentAppForms.isEmpty()) {
            Map<String, Object> appStatsDetail = mAppStatsService.getAppStatsByAppId(pOrgId, currentAppUid, currentAppForms);
            if (pIncludeAdmins) {
                appStatsDetail.put("administrators", mAppStatsService.getDesignersByAppId(pOrgId, currentAppUid));
            }
            appStatsDetail.put("appRecordsCount", currentAppRecordsCount);
            appStatsDetail.put("appAttachmentSize", currentAppAttachmentSize);
            appStatsDetail.put("appAttachmentCount", currentAppAttachmentCount);
            JSONUtils.convertObjectToJSON(pJsonBuilder, appStatsDetail, null); 
            currentAppForms = null;
        }
               
        // Closes the apps array that getAllAppStats opened, and then adds the totals as sibling
        // properties of that array.
        pJsonBuilder.endArray();
        pJsonBuilder.beginProperty("totalAppsCount");
        pJsonBuilder.value(totalAppsCount);
        pJsonBuilder.endProperty();
        pJsonBuilder.beginProperty("totalRecordsCount");
        if (totalRecordsCount == null) {
            pJsonBuilder.value((String)null); 
        } else {
            pJsonBuilder.value(totalRecordsCount.longValue());
        }
        pJsonBuilder.endProperty();
        return pJsonBuilder;
    }    
    
    /**
     * Null-aware addition. Both null gives null, one null gives the other value, and otherwise the
     * sum, so 3 and null give 3 and 3 and 4 give 7. Long.sum wraps around on overflow rather than
     * failing.
     */
    private Long sumLongValues(Long pFirst, Long pSecond) {        
        if (pFirst == null && pSecond == null) {
            return null;
        }   

        if (pFirst != null && pSecond != null) {
            return new Long(Long.sum(pFirst.longValue(), pSecond.longValue()));
        } else {
            if (pFirst == null) {
                return new Long(pSecond.longValue());
            } else if (pSecond == null) {
                return new Long(pFirst.longValue());
            } 
        }
        return null;
    }

    
    /**
     * Sent as a 500 with a plain localized message when the APPSTATS feature is off for the
     * caller.
     */
    private Response getAppStatsNotEnabledResponse() {
        ResponseBuilder builder = Response.serverError();
        builder.entity(Messages.AdminEntryPoint_NON_CLF_AppStatsNotEnabled.toStringAsRequest());
        return builder.build();
    }
    
    /**
     * Sent as a 400 with the given localized message for format and file-name problems.
     */
    private Response getAppStatsNotSupportedResponse(String pMessage) {
        ResponseBuilder builder = Response.status(Response.Status.BAD_REQUEST);
        builder.entity(pMessage);
        return builder.build();
    }
    
    /**
     * Returns the stats for one app as JSON. It gives 400 for an app ID that fails verification
     * and 404 when the service has no stats for that app. The feature flag is checked before the
     * ID is validated.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("apps/{appId}")
    @RolesAllowed({"AdministrativeUsers", "SuperAdminUsers"})
    public Response getAppStatsByAppId(@PathParam("appId") String pAppId, @Context IOrg pOrg, @Context IUser pUser) {
        ResponseBuilder builder = null;          
        
        // Check if feature is enabled
        if (!mNitroConfig.getFeatureSettings().isFeatureEnabled(Feature.APPSTATS, pUser.getDisplayName()))
            return getAppStatsNotEnabledResponse();

        JSONValueBuilder jsonBuilder = null;

        try {
            // Verification failure is answered here as a 400 carrying the exception message,
            // instead of being thrown.
            Verification.inputVerification(sAppIdPathVerifier, pAppId);
        } catch (ServicesPlatformException ex) {
            builder = Response.status(Response.Status.BAD_REQUEST);
            builder.entity(ex.getMessage());
            return builder.build();
        }

        String orgId = pOrg.getOrgId();
        
        Map<String, Object> appStatsDetail = mAppStatsService.getAppStatsByAppId(orgId, pAppId);

        if (appStatsDetail == null) {
            builder = Response.status(Response.Status.NOT_FOUND);
            return builder.build();
        }   

        // Passing null as the builder and keeping the builder that comes back produces a
        // standalone JSON value from the map.
        jsonBuilder = JSONCommonUtils.convertObjectToJSON(null, appStatsDetail, null); 
        builder = Response.ok();
        builder.type(MediaType.APPLICATION_JSON_TYPE);
        builder.entity(jsonBuilder.getValue());
        ResponseBuilderUtils.setNoCache(builder);             
        return builder.build();
    }


    /**
     * Returns null when the admin config UI is enabled. Otherwise it returns a ready 500 JSON API
     * error with code NOT_ENABLED, which getConfig and putConfig return unchanged.
     */
    private Response checkConfigEnabled() {
        boolean isEnabled = mNitroConfig.getEnableAdminConfigUI();
        Response resp = null;
        if (!isEnabled) {
            resp = ResponseBuilderUtils.getErrorJSONAPIResponse("",
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "NOT_ENABLED",
                    Messages.AdminEntryPoint_NON_CLF_NotEnabled.toStringAsRequest(), 
                    Messages.AdminEntryPoint_NON_CLF_AdminConfigDisabled.toStringAsRequest());
        }
        return resp;
    }



    /**
     * Returns the admin configuration as a JSON API document. It returns the stored config with
     * lastUpdated and lastUpdatedBy metadata, or the defaults when getDefault is set or nothing
     * usable is stored. With includeDirectoryData it also returns display names for the users and
     * groups that the config refers to.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("config")
    @RolesAllowed("AdministrativeUsers")
    public Response getConfig(
            @Context IOrg pOrg,
            @Context IUser pUser,
            @QueryParam("includeDirectoryData") @DefaultValue("false") boolean pIncludeDirectoryData,
            @QueryParam("getDefault") @DefaultValue("false") boolean pGetDefault) {
        // Is config UI enabled
        Response errorResponse = checkConfigEnabled();
        // A non-null value means the config UI is disabled, so the request stops before any data
        // is read.
        if (errorResponse != null) {
            return errorResponse; 
        }
        
        try {
            Map<String, ConfigServiceCatalogGroup> configServiceCatalogGroups = new HashMap<>();
            Map<String, ConfigServiceDescription> configServiceDescriptions = new HashMap<>();
            ValueNode responseVal = null;
    
            Map<String, Object> metadata = null;
            
            Map<String, String> storedConfig = null;
            String storedConfigData = null;
            
            if (pGetDefault) {
                // Defaults requested - include the file catalog services
                calculateConfigServicesInfo(pOrg, pUser, configServiceCatalogGroups, configServiceDescriptions, pGetDefault);
            } else {
                // Get the stored config data from the db
                storedConfig = mNitroConfig.getAllConfigValues();
                // Only the data entry holds the config JSON. The map's other entries carry the
                // metadata used below.
                storedConfigData = storedConfig == null ? null : storedConfig.get("data");
                // Overrides the request flag when nothing is stored or the stored data is blank,
                // so the defaults path handles a fresh install. For example, stored data "   "
                // counts as blank and falls back to defaults.
                pGetDefault = storedConfig == null || !StringUtils.isNotBlank(storedConfigData);
                // Without stored data fall back to defaults, including the file catalog services
                calculateConfigServicesInfo(pOrg, pUser, configServiceCatalogGroups, configServiceDescriptions, pGetDefault);
            }
            
            if (!pGetDefault) {
                // Generate the stored data to be returned for the admin UI config page
                responseVal = ConfigUtils.generateConfigJSONValue(
                        storedConfigData, configServiceCatalogGroups, configServiceDescriptions).getRootNode();
                // Set the metadata so that the caller can get the last modification time and who made the change
                metadata = new HashMap<>();
                // storedConfig cannot be null here, because a null map would have forced
                // pGetDefault to true above.
                metadata.put("lastUpdated", storedConfig.get("lastUpdated"));
                String userLoginId = storedConfig.get("lastUpdatedBy");
                String lastUpdatedBy = userLoginId;
                // Use the display name instead of the user ID if it is stored
                IUser lastUpdateUser = mRootModel.getUserModel().getUserByLoginId(pOrg.getOrgId(), userLoginId, false);
                // When the user is not found or has a blank display name, the raw login ID is
                // reported instead.
                if(lastUpdateUser != null) {
                    String temp = lastUpdateUser.getDisplayName();
                    if(StringUtils.isNotBlank(temp))
                        lastUpdatedBy = temp;
                }
                metadata.put("lastUpdatedBy", lastUpdatedBy);
            } else {
                // Generate default data; no metadata is returned in this case
                responseVal = ConfigUtils.generateDefaultConfigJSONValue(
                        mNitroConfig, configServiceCatalogGroups, configServiceDescriptions).getRootNode();
            }

            // Directory data is attached to the same root node, so it is sent inside the response
            // body, not the metadata.
            if (pIncludeDirectoryData) {
                addFullUserGroupInfo(pOrg, responseVal);
            }
            return ResponseBuilderUtils.getOKNoCacheJSONAPIResponse(responseVal, metadata);
        } catch (SajException | ServiceException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    private void calculateConfigServicesInfo(IOrg pOrg, IUser pUser,
            Map<String, ConfigServiceCatalogGroup> pConfigServiceCatalogGroups,
            Map<String, ConfigServiceDescription> pConfigServiceDescriptions,
            boolean pDefaults) throws ServiceException, SajException {
        // Catalog groups are fetched once and only used to look up a name for each group ID seen
        // below.
        List<IServiceCatalogGroup> groups = mServiceManager.getServiceCatalogGroups(null);
        
        // The built-in services are always added.
        // The file catalog services are only added when pDefaults is true.
        
        for (IServiceCatalog catalog: mServiceManager.getServiceCatalogs(IServiceCatalog.CatalogType.builtIn)) {
            // Built-in services are always collected and tagged "built-in". If two services share
            // an ID, the later one replaces the earlier in the map.
            for (IServiceDescription sd: catalog.getServiceDescriptions(mServiceManager, pOrg, pUser)) {
                String sdId = sd.getId();
                String scgId = catalog.getGroupId();
                pConfigServiceDescriptions.put(sdId, ConfigServiceDescription.newInstance(
                        scgId, "built-in", ServiceDescriptionWriter.getXML(sd), sdId));
                // A group is added once per ID, and only when a name is found for it. Unknown
                // group IDs are left out of the group map while their services remain.
                if (scgId != null && !pConfigServiceCatalogGroups.containsKey(scgId)) {
                    String scgName = null;
                    for (IServiceCatalogGroup g: groups) {
                        if (scgId.equals(g.getGroupId())) {
                            scgName = g.getGroupName();
                            break;
                        }
                    }
                    if (scgName != null)
                        pConfigServiceCatalogGroups.put(scgId, ConfigServiceCatalogGroup.newInstance(scgId, scgName));
                }
            }
        }
        
        // File catalogs are collected only for defaults. A stored config keeps its own service
        // entries, and only built-ins are merged in.
        if (pDefaults) {
            // File catalogs are not calculated unless defaults are requested
            
            for (IServiceCatalog catalog: mServiceManager.getServiceCatalogs(IServiceCatalog.CatalogType.file)) {
                // File services are tagged "xml". Because they are added after built-ins, a file
                // service with the same ID replaces the built-in entry.
                for (IServiceDescription sd: catalog.getServiceDescriptions(mServiceManager, pOrg, pUser)) {
                    String sdId = sd.getId();
                    String scgId = catalog.getGroupId();
                    pConfigServiceDescriptions.put(sdId, ConfigServiceDescription.newInstance(
                            catalog.getGroupId(), "xml",
                            ServiceDescriptionWriter.getXML(sd), sdId));
                    if (scgId != null && !pConfigServiceCatalogGroups.containsKey(scgId)) {
                        String scgName = null;
                        for (IServiceCatalogGroup g: groups) {
                            if (scgId.equals(g.getGroupId())) {
                                scgName = g.getGroupName();
                                break;
                            }
                        }
                        if (scgName != null)
                            pConfigServiceCatalogGroups.put(scgId, ConfigServiceCatalogGroup.newInstance(scgId, scgName));
                    }
                }
            }
        }
    }

    /**
     * Collects every user and group ID named in the config's product roles and service
     * authorizations, and appends a directoryData property listing them. Display names are added
     * where lookup is enabled and finds one. The config node must be a JSON object containing
     * services.serviceAuthorizations.entries.
     */
    private void addFullUserGroupInfo(IOrg pOrg, ValueNode pConfigNode) throws SajException {
        Set<String> userIds = new HashSet<>();
        Set<String> groupIds = new HashSet<>();

        JSONValue configValue = new JSONValue(pConfigNode);
        Map<String, JSONValue> configProps = configValue.getObjectValue();

        // Add user groups and users from roles
        ProductRoleAssignments roleAssignments = ProductRoleAssignments.fromJSON(configValue);
        // Sets remove duplicates, so a user present in several roles or authorizations is listed
        // once, in no guaranteed order.
        for (ProductRoleAssignments.ProductRole role: roleAssignments.getProductRoles().values()) {
            userIds.addAll(role.getUserIds());
            groupIds.addAll(role.getGroupIds());
        }

        // Add user groups and users from authorization entries
        Map<String, JSONValue> authEntries =
            ((JSONValue) ((JSONValue) configProps.get("services").getObjectValue()
                .get("serviceAuthorizations")).getObjectValue()
                .get("entries")).getObjectValue();
        // Each entry is converted to text and parsed into ServiceAuthorization with Gson, so its
        // discover and invoke user and group lists can be read.
        for (JSONValue authEntry: authEntries.values()) {
            ServiceAuthorization serviceAuth =
                GsonStore.GSON.fromJson(JSONCommonUtils.toString(authEntry), ServiceAuthorization.class);
            userIds.addAll(serviceAuth.getDiscover().getUsers());
            groupIds.addAll(serviceAuth.getDiscover().getGroups());
            userIds.addAll(serviceAuth.getInvoke().getUsers());
            groupIds.addAll(serviceAuth.getInvoke().getGroups());
        }

        JSONValueBuilder jvb = new JSONValueBuilder();
        jvb.beginObject();
            jvb.beginProperty("users");
            jvb.beginArray();
                for (String userId: userIds) {
                    jvb.beginObject();
                    jvb.beginProperty("loginId");
                    jvb.value(userId);
                    jvb.endProperty();
                    // Without user lookup, each user is written with its loginId only.
                    if (mNitroConfig.hasUserLookup()) {
                        IUser user =
                            mRootModel.getUserModel().getUserByLoginId(pOrg.getOrgId(),
                                userId, true, false, true);
                        // The displayName property is omitted when the user is not found or has a
                        // blank name.
                        if (user != null) {
                            String displayName = user.getDisplayName();
                            if (StringUtils.isNotBlank(displayName)) {
                                jvb.beginProperty("displayName");
                                jvb.value(displayName);
                                jvb.endProperty();
                            }
                        }
                    }
                    jvb.endObject();
                }
            jvb.endArray();
            jvb.beginProperty("groups");
            jvb.beginArray();
                for (String groupId: groupIds) {
                    jvb.beginObject();
                    jvb.beginProperty("externalId");
                    jvb.value(groupId);
                    jvb.endProperty();
                    // Without group lookup, each group is written with its externalId only.
                    if (mNitroConfig.hasGroupLookup()) {
                        IGroup group =
                            mRootModel.getUserModel().getGroupByExternalId(pOrg.getOrgId(),
                                groupId, 0, true, false);
                        if (group != null) {
                            String displayName = group.getGroupName();
                            if (StringUtils.isNotBlank(displayName)) {
                                jvb.beginProperty("displayName");
                                jvb.value(displayName);
                                jvb.endProperty();
                            }
                        }
                    }
                    jvb.endObject();
                }
            jvb.endArray();
        jvb.endObject();

        // The property is added to the existing object node in place, so the caller's responseVal
        // gains directoryData without being rebuilt.
        PropertyNode directoryDataNode = new PropertyNode(new StringNode("directoryData"));
        directoryDataNode.setValue(jvb.getValue().getRootNode());
        ((ObjectNode) pConfigNode).add(directoryDataNode);
    }

    /**
     * Saves a new admin configuration taken from the data member of the JSON payload, stamped with
     * the current time and the caller's login ID. It refuses any change that would leave the
     * caller outside the administrator role, unless the caller is the root admin.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("config")
    @RolesAllowed("AdministrativeUsers")
    public Response putConfig(@Context IUser pUser, JSONValue pPayload, @Context HttpServletRequest pRequest) {
        // Is config UI enabled
        Response errorResponse = checkConfigEnabled();
        // A disabled config UI returns its error before the payload is read.
        if (errorResponse != null) {
            return errorResponse; 
        }

        try {
            Map rootMap = pPayload.getObjectValue();
            // Only the data member is stored, and the payload's other members are ignored.
            JSONValue dataVal = (JSONValue) rootMap.get("data");
            
            String userLoginId = pUser.getLoginId();        
            
            // Reject the change if the current user would no longer be an
            // administrator in the new config, unless they are the root admin
            ProductRoleAssignments tmpRoleAssignments = ProductRoleAssignments.fromJSON(dataVal);
            // The proposed role assignments are checked for the caller directly or through group
            // membership, which pUser::isMemberOfGroup answers. This stops an administrator from
            // saving a config that locks themselves out.
            if (!tmpRoleAssignments.isInRole(
                    "AdministrativeUsers", userLoginId, false,
                    pUser::isMemberOfGroup) &&
                    !userLoginId.equals(mNitroConfig.getRootAdminId())) {
                return ResponseBuilderUtils.getErrorJSONAPIResponse("",
                        Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "CONFIG_CHANGE_NOT_ALLOWED",
                                Messages.AdminEntryPoint_CLFNI0358E_ConfigChangeNotAllowed.toStringAsRequest(),
                                Messages.AdminEntryPoint_CLFNI0357E_CannotRemoveSelfFromAdmin.toStringAsRequest());
            }
            
            // Store the update
            String jsonString = JSONCommonUtils.toString(dataVal);
            Date lastUpdated = new Date();
            // The config text, timestamp and login ID are stored together. getConfig later reads
            // them back as data, lastUpdated and lastUpdatedBy.
            mNitroConfig.getConfigDBSettings().setAllConfigValues(jsonString, lastUpdated, userLoginId);
            sLogger.info(Messages.AdminEntryPoint_CLFNI0352I_ConfigChange,
                    new String[]{ userLoginId, DateCommonUtils.formatDateTime(lastUpdated) });
            
        } catch (SajException ex) {
            throw new ServicesPlatformException(ex);
        }
        // The response carries no body, and the saved config must be fetched again with GET
        // config.
        return Response.ok().build();
    }


    /* ********************************************************************************************
     * Load the Admin config page html template
     **********************************************************************************************/

    @GET
    @Path("config/index.html")
    @Produces(MediaType.TEXT_HTML)
    @RolesAllowed("AdministrativeUsers")
    public Response getAdminPage(@Context IOrg pOrg,
                           @QueryParam("nl") String pQueryLocale,
                           @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
                           @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
                           @Context RESTRequest pRequest,
                           @Context RESTHttpHeaders pHttpHeaders,
                           @Context UriInfo pUriInfo) {

        // This page reports a disabled UI as a plain-text 500, unlike the JSON API error that
        // checkConfigEnabled produces for the data endpoints.
        boolean isEnabled = mNitroConfig.getEnableAdminConfigUI();
        if (!isEnabled) {
            return Response.serverError()
                    .entity(Messages.AdminEntryPoint_NON_CLF_AdminConfigDisabled.toStringAsRequest()).build();
        }
        
        // Element 0 is the requested locale and element 1 the actual locale, derived from the nl
        // query parameter or the Accept-Language header.
        ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
        String env = calculateEnvironment();
        // ListOrderedMap keeps insertion order. The version, env, reqlocale and actlocale entries
        // mirror the path segments of the route that getCache serves.
        OrderedMap identifyingVariables = new ListOrderedMap();
        identifyingVariables.put("orgId", pOrg.getOrgId());
        identifyingVariables.put("version", mBundleVersion);
        identifyingVariables.put("env", env);
        identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put("page", "config-index.html");
        // Forces revalidation of the configPage template. A null result means no template was
        // found, and it is answered with 404.
        PageContent content = getActualPageContent(identifyingVariables, null,
                calcLocales[0], calcLocales[1], "configPage", true);
        if (content == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
        return buildResponse(content, identifyingVariables, null, pRequest,
                pHttpHeaders, pUriInfo, pUriInfo.getAbsolutePathBuilder(), pCapabilities,
                env, calcLocales[0], calcLocales[1], null);
    }


    /**
     * Serves the config page for fixed version, environment and locale values taken from the path.
     * Locale tags are parsed back with ULocale.forLanguageTag before the template lookup.
     */
    @GET
    @Path("config/{version}/{env}/{reqlocale}/{actlocale}/config-index.html")
    @Produces(MediaType.TEXT_HTML)
    @RolesAllowed("AdministrativeUsers")
    public Response getCache(@Context IOrg pOrg,
                             @PathParam("version") String pVersion,
                             @PathParam("env") String pEnv,
                             @PathParam("reqlocale") String pRequestedLocale,
                             @PathParam("actlocale") String pActualLocale,                            
                             @Context RESTRequest pRequest,
                             @Context RESTHttpHeaders pHttpHeaders,
                             @Context UriInfo pUriInfo) {

        return getTemplateContentResponse(pOrg, pVersion, pEnv,
                ULocale.forLanguageTag(pRequestedLocale), ULocale.forLanguageTag(pActualLocale),
                "configPage", pRequest, pHttpHeaders, pUriInfo, null);
    }


    /**
     * Returns the page content for the given variables and locales from the admin
     * template path, revalidating it if pForceRevalidation is true.
     */
    @Override
    protected PageContent getActualPageContent(OrderedMap pIdentifyingVariables,
                                               Map<String, Object> pTemplateVariables,
                                               ULocale pRequestedLocale,
                                               ULocale pActualLocale,
                                               String pPage,
                                               boolean pForceRevalidation) {

        // Always loads from this endpoint's template path, whatever page key is requested.
        return getTemplatePageContent(pIdentifyingVariables, pTemplateVariables, pRequestedLocale,
                pActualLocale, pPage, mTemplatePath, pForceRevalidation);
    }
    
    
    /**
     * Setter injection for the root model. getConfig and addFullUserGroupInfo need it set before
     * they look up users and groups.
     */
    public void setRootModel(IRootModel pRootModel) {
        mRootModel = pRootModel;
    }

}
