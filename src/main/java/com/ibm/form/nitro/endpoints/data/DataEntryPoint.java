/*
 * Serves the REST data API for form records: listing, reading, creating, updating and deleting
 * records, importing spreadsheets, and storing and serving file attachments. Each endpoint checks
 * its path and query inputs, resolves the caller's usable application and sets the request locale.
 * It then builds an access context with the intended permission and stores it on a per-request
 * HTTP helper before calling the application handler found for the org and app. Handler output is
 * written into byte buffers or ATOM entries and wrapped into no-cache or download responses.
 * Collaborators arrive through setters and are shared by all requests; most write paths emit a
 * record event on success and an error event before rethrowing runtime failures.
 */
package com.ibm.form.nitro.endpoints.data;

import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.RecordEvent;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IPermissionsData;
import com.ibm.form.nitro.endpoints.AbstractContentEntryPoint;
import com.ibm.form.nitro.service.attachment.AttachmentWriter;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.AccessContextBase;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.UpdateOptions;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.data.WorkbookException;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerConfig;
import com.ibm.form.nitro.service.exception.NitroException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.nitro.util.JSONUtils;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.nitro.util.SwaggerApiUtils;
import com.ibm.form.nitro.util.http.HttpUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformBadArgException;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTUtils;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.ExcelBodyReader;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.ApplicationHandlerBase;
import com.ibm.hrl.groovybase.JsonMetadataGenerator;
import com.ibm.icu.util.LocalePriorityList;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.ValueNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Every sXxxVerifier constant passed to Verification.inputVerification comes in through
 * StandardVerifiers. The fields hold only injected collaborators and a fixed media-type list;
 * nothing per request is kept in fields, and every URI, helper, access context and buffer is a
 * local of the endpoint that builds it.
 */
public class DataEntryPoint  implements StandardVerifiers
{
    /**
     * Used for the warning when the request URI cannot be rebuilt and for debug output about
     * uploaded attachments.
     */
    private static Log sLog = LogFactory.getLog(DataEntryPoint.class);
    
    
    /**
     * Query parameter whose every value becomes its own filter tuple in generateConstraintList,
     * instead of being merged into the top-level tuple.
     */
    public static final String SEARCH_FILTER_NAME = "searchFilter";       
    /**
     * Query parameter that generateConstraintList skips, so it never turns into a record filter.
     */
    public static final String FREEDOM_TOKEN_PARAM_NAME = "freedomToken";     
    
    /**
     * Media type of spreadsheet exports; its toString form is also the key getFormat uses to map
     * an Accept entry to the format string application/x-msexcel.
     */
    private static final MediaType EXCEL_MEDIA_TYPE      = new MediaType("application", "x-msexcel");

    /**
     * Resolves an application handler from an org id and the indicator built by getAppIndicator;
     * every record endpoint goes through it, mostly with a row security filter and request helper
     * attached.
     */
    protected IApplicationHandlerLocator mApplicationHandlerLocator;
    /**
     * Supplies the configured server URI for the URI helpers, the cloud flag, the sensitive-action
     * setting for workbook imports and configuration handed to exports. A null server URI makes
     * the URI helpers fall back to the request's base URI.
     */
    private NitroConfig mNitroConfig;
    /**
     * Used only to fetch the running application by id when a guest holding an invite code has no
     * usable application.
     */
    private IRootModel mRootModel;
    /**
     * Receives the record, export and error events the endpoints emit after success or before
     * rethrowing a failure.
     */
    private IEventEmitter mEventEmitter;
    /**
     * Locates an application's stored files; used only to find the per-form swagger documents.
     */
    private ApplicationDeployerConfig mDeployerConfig;
    /**
     * Lists, looks up, validates and stores attachments for the attachment endpoints.
     */
    private IAttachmentService mAttachmentService;
    /**
     * Candidate response types for createAttachment's content negotiation, filled once by the
     * constructor with JSON first and ATOM second.
     */
    private List<MediaType> mProducesJSONAndATOMMediatypes = new ArrayList<MediaType>();
    
    /**
     * Fills the negotiation list; it is never changed afterwards, so all requests read the same
     * two entries.
     */
    public DataEntryPoint()
    {
        mProducesJSONAndATOMMediatypes.add(MediaType.APPLICATION_JSON_TYPE);
        mProducesJSONAndATOMMediatypes.add(MediaType.APPLICATION_ATOM_XML_TYPE);
    }
    
	/**
	 * The setters below wire the shared collaborators; the endpoints that use them dereference
	 * them without null checks, so each must be set before requests reach those endpoints.
	 */
	public void setApplicationHandlerLocator(IApplicationHandlerLocator pApplicationHandlerLocator) {
		mApplicationHandlerLocator = pApplicationHandlerLocator;
	}

    public void setNitroConfig(NitroConfig pNitroConfig)
    {
        mNitroConfig = pNitroConfig;
    }

    public void setRootModel(IRootModel pRootModel)
    {
        mRootModel = pRootModel;
    }

    public void setEventEmitter(IEventEmitter pEventEmitter)
    {
        mEventEmitter = pEventEmitter;
    }

    public void setDeployerConfig(ApplicationDeployerConfig pDeployerConfig)
    {
        mDeployerConfig = pDeployerConfig;
    }

    /**
     * Returns the callback header as the base when it parses as a URI, otherwise the absolute
     * base. Example: a null callback skips parsing, and a callback containing a space fails URI
     * parsing, the exception is swallowed, and the configured or request base URI is returned
     * unchanged.
     */
    private URI selectBaseUri(UriInfo pUriInfo, String pURLCallback)
    {
        // The absolute base is computed first so it survives when the callback is null or cannot
        // be parsed.
        URI uri = selectAbsoluteBaseUri(pUriInfo);
        
        try
        {
            if (pURLCallback != null)
            {
                uri = new URI(pURLCallback);
            }
        }
        catch (URISyntaxException uex)
        {
        }

        return uri;
    }

    /**
     * Prefers the configured server URI, so generated links name the configured host rather than
     * the one the request arrived on.
     */
    private URI selectAbsoluteBaseUri(UriInfo pUriInfo)
    {
        URI uri = mNitroConfig.getServerURI();

        if (uri == null) // If Nitro config url is null, use pUriInfo value
        {
            uri = pUriInfo.getBaseUri();
        }
        return uri;
    }

    /**
     * Builds the record collection URI from the absolute base plus the request path. With a
     * callback header the callback replaces the base; unlike selectBaseUri, a malformed callback
     * here makes UriBuilder throw IllegalArgumentException instead of falling back.
     */
    private URI selectCollectionUri(UriInfo pUriInfo, String pURLCallback)
    {
        URI baseUri = selectAbsoluteBaseUri(pUriInfo);
        // UriInfo.getPath is relative to the base URI, so base plus path rebuilds the request
        // location; the query string is not carried over.
        URI uri = UriBuilder.fromUri(baseUri).path(pUriInfo.getPath()).build();

        if (pURLCallback != null)
        {
            uri = UriBuilder.fromUri(pURLCallback).path(pUriInfo.getPath()).build();
        }

        return uri;
    }

    private URI selectRequestUri(UriInfo pUriInfo)
    {
        // The configured server URI may name a different host than the one the request arrived on,
        // so take scheme, user info, host and port from it and the rest from the request URI
        URI baseUri = selectAbsoluteBaseUri(pUriInfo);
        URI requestUri = pUriInfo.getRequestUri();

        try
        {
            return new URI(baseUri.getScheme() + "://" + baseUri.getRawAuthority() + requestUri.getRawPath() + (requestUri.getRawQuery() == null ? "" : "?" + requestUri.getRawQuery()));
        }
        catch (URISyntaxException ex)
        {
            // A URI that cannot be assembled is logged and the request URI is returned as it came
            // in.
            sLog.warn("Cannot select request URI", ex);
            return requestUri;
        }
    }

    /**
     * Starts from only the path of the base URI, so the result carries no scheme or host: base
     * path, request path, attachment uuid and file name, plus a dbid query holding the
     * attachment's id. getAttachmentResponse uses that dbid to find the file by id and to allow
     * long browser caching.
     */
    private URI getAttachmentUri(UriInfo pUriInfo, IAttachment pAttachment)
    {
        URI baseUri = selectAbsoluteBaseUri(pUriInfo);
        return UriBuilder.fromUri(baseUri.getPath()).path(pUriInfo.getPath()).path(pAttachment.getUuid()).path(pAttachment.getFileName()).queryParam("dbid",pAttachment.getId()).build();
    }
    
    /**
     * Returns the generic API description built by SwaggerApiUtils from the request URI and
     * configuration; no application or form is involved.
     */
    @GET
    @Path("swagger.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAPIDescription(@Context UriInfo pUriInfo)
    {
        return SwaggerApiUtils.getGenericDescription(pUriInfo, true, false, mNitroConfig);
    }

    /**
     * Serves a prebuilt swagger file for one form, read from /desktop/swagger_<formName>.json
     * under the application's stored files. An application the user cannot use gives 401 and a
     * missing file gives 404; an IOException while reading becomes a ServicesPlatformException.
     * The file path is only built after inputVerification has checked the form name.
     */
    @GET
    @Path("{appId}/{formName}/swagger.json")
    public Response getApplicationFormSpecificDescription(
            @PathParam("appId") String pAppId,
            @PathParam("formName") String pFormId,
            @Context IUser pUser)
    {
        Verification.inputVerification(sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormId);

        IRunningApplication application = pUser.getUsableApplication(pAppId);
        if (application == null)
        {
            ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
            return builder.build();
        }
        IStorageFile base = mDeployerConfig.getApplicationBase(application);
        IStorageFile formSwagger = StorageFileFactory.getInstance().createStorageFile(base, "/desktop/swagger_" + pFormId + ".json");
        if (!formSwagger.exists()) {
            return Response.status(Status.NOT_FOUND).build();
        }
        try {
            InputStream sfis = StorageFileFactory.getInstance().createStorageFileInputStream(formSwagger);
            ResponseBuilder response = ResponseBuilderUtils.getOKNoCacheResponse(IOUtils.toByteArray(sfis), MediaType.APPLICATION_JSON_TYPE);
            // Lets pages from any origin fetch this form description.
            response.header("Access-Control-Allow-Origin", "*"); 
            return response.build();
        } catch (IOException ex) {
            throw new ServicesPlatformException(ex);
        }
    }
    
    /**
     * Writes JSON metadata describing one form's business object. The handler is located first,
     * then a missing usable application gives 401 and a form that checkFormExistance rejects gives
     * 404. The metadata generator writes into the local buffer, whose bytes become a no-cache JSON
     * response. Checked IOException, FreedomException and SajException are all rewrapped as
     * ServicesPlatformException.
     */
    @GET
    @Path("{appId}/{formName}/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMetadata(
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @Context IUser pUser,
        @Context IOrg pOrg,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo){
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
        IHttpHelper httpHelperWrapper = new RESTHttpHelperWrapper(pOrg, pUser, true, pHttpHeaders, pUriInfo);
        Map<String, IBusinessObjectHandler> mHelpersMap = new HashMap<String, IBusinessObjectHandler>();

        try
        {
            String appIndicator = getAppIndicator(pAppId);
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
            IRunningApplication application = pUser.getUsableApplication(pAppId);

            if (application == null)
            {
                ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
                return builder.build();
            }
            
            //check that the form is exist and valid.
            try
            {
            	// checkFormExistance reports a missing form by throwing; here that exception is
            	// turned into a 404 instead of propagating.
            	appHandler.checkFormExistance(pFormName);
            }
            catch (ServicesPlatformException ex)
            {
                ResponseBuilder builder = Response.status(Status.NOT_FOUND);
                return builder.build();
            }
            

            JSONValueBuilder mBuilder = new JSONValueBuilder();
            {          
                

            // The business object map is only reachable on ApplicationHandlerBase, so the located
            // handler must be of that type; the map is keyed by form name and looked up with the
            // path's form name.
            mHelpersMap = ((ApplicationHandlerBase)appHandler).getBoList();

            // The builder's object is opened before the generator writes metadata through it into
            // the buffer.
            mBuilder.beginObject();
            JsonMetadataGenerator metaPrinter = new JsonMetadataGenerator(mHelpersMap.get(pFormName), mBuilder, baos);
            metaPrinter.writeMetaData(true);
            ResponseBuilder builder = ResponseBuilderUtils.getOKNoCacheResponse(safeToArray(baos), MediaType.APPLICATION_JSON_TYPE);
            return builder.build();
            }
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
        catch (FreedomException ex)
        {
            throw new ServicesPlatformException(ex);
        }
        catch (SajException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }


    /**
     * Exports all records of a form as Excel, XML, JSON or an ATOM feed. Order: verify inputs,
     * resolve the usable application (404 when absent), set the locale, apply the visitor-mode
     * launch check, then let getFormat pick the representation from the format parameter or Accept
     * header. All query parameters become filters through generateConstraintList, joined with AND.
     * Success emits an export event; any runtime failure emits an error event and is rethrown.
     */
    @GET
    @Path("{appId}/{formName}")
    public Response listRecords(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @QueryParam("draft") @DefaultValue("false") boolean pDraft,
        @QueryParam("checkCount") @DefaultValue("false") boolean pCheckCount,
        @QueryParam("format") String pFormat,
        @QueryParam("filename") String pFileName, //when set, the result is sent as a file download
        @HeaderParam("x-lfn-url-callback") String pURLCallback,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo)
    {
        try
        {
            Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sDraftQueryVerifier, pDraft, sFileNameQueryVerifier, pFileName);
    
            IRunningApplication application = pUser.getUsableApplication(pAppId);
    
            if (application == null)
            {
                ResponseBuilder builder = Response.status(Status.NOT_FOUND);
                return builder.build();
            }
            setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);

            // In visitor mode, visitors must be allowed to launch the form at its start stage.
            if (OrgUtils.isVisitorMode() && pUser.isVisitor(pUser.getOrg().getOrgId()))
            {
                // Visitors may list data only when they may create a record at the form's start
                // stage: the form id is found by the form alias, then the stage named ST_Start in
                // that form, then the create permission for this user at that stage. A denial
                // returns 403 with the localized message URL-encoded into the X-ErrorMessage
                // header.
                IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();
                String formId = RootModelImpl.sDataStoreFactory.getFormData().getFormByAlias(pAppId, pFormName).getFormId();
                String stageId = RootModelImpl.sDataStoreFactory.getStageData().getStageByName(pOrg.getOrgId(), pAppId, formId, "ST_Start").getStageId();
    
                Boolean isLaunchAllowed = permissionsData.isCreateable(pOrg.getOrgId(), pAppId, formId, stageId, pUser.getUserId(), false, false, null, false);
                // Boolean.TRUE.equals treats a null answer the same as a refusal.
                if (!Boolean.TRUE.equals(isLaunchAllowed))
                {
                    String errorMessage = Messages.AccessDeniedErrorPageLocaleSupport_NON_CLF_data_record_prompt.toStringAsRequest();
                    String msg = RESTUtils.encode(errorMessage, RESTUtils.ALLOWED_QUERY_VALUE, false, false, false);
    
                    return Response.status(Status.FORBIDDEN).header("X-ErrorMessage", msg).build();
                }
            }
    
            //URI of the application's view data page
            URI viewDataURI = pUriInfo.getBaseUriBuilder().segment("landing").segment("org").segment("app").segment(pAppId).path("viewdata/index.html").build();
    
            // Every format branch below assigns both locals or returns early, so they are set when
            // the response is built.
            byte[] responseBytes;
            MediaType mediaType;
    
            try
            {
                IHttpHelper     httpHelperWrapper = new RESTHttpHelperWrapper(pOrg, pUser, true, pHttpHeaders, pUriInfo);
    
                String appIndicator = getAppIndicator(pAppId);
                IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
    
                // Check if form exists.
                appHandler.checkFormExistance(pFormName);
    
                // Passing both lets an explicit format query parameter override whatever the
                // Accept header asks for.
                List<MediaType> acceptableMediaTypes = pHttpHeaders.getAcceptableMediaTypes();
                String format = getFormat(pFormat, acceptableMediaTypes);
    
                // The Excel export takes the absolute request path and the configuration; the
                // draft flag is not passed on this branch.
                if (format.equals("application/x-msexcel"))
                {
                    mediaType = EXCEL_MEDIA_TYPE;
                    responseBytes = appHandler.selectAllAsExcel(pFormName, pUriInfo.getAbsolutePath().toString(),
                        generateConstraintList(pUriInfo.getQueryParameters(), pUser), "AND", mNitroConfig);
                }
                else if (format.equals("text/xml"))
                {
                    mediaType = MediaType.valueOf(MediaType.APPLICATION_XML + ";charset=UTF-8");
    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each select call streams into its own buffer, which safeToArray then copies
                    // into the response bytes.
                    appHandler.selectAllAsXml(pFormName, generateConstraintList(pUriInfo.getQueryParameters(), pUser), "AND", pDraft, baos);
                    responseBytes = safeToArray(baos);
                }
                else if (format.equals("application/json"))
                {
                    mediaType = MediaType.valueOf(MediaType.APPLICATION_JSON + ";charset=UTF-8");
    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    appHandler.selectAllAsJSON(pFormName, generateConstraintList(pUriInfo.getQueryParameters(),pUser) , "AND", pDraft, baos);
                    responseBytes = safeToArray(baos);
                }
                else if (format.equals("application/atom+xml"))
                {
                    mediaType = MediaType.valueOf("application/atom+xml");
                    // The configuration reaches the feed writer only for file downloads; for plain
                    // feed responses null is passed instead.
                    NitroConfig config = null;
                    if (pFileName != null)
                    {
                        config = mNitroConfig;
                    }
    
                    // The feed writer gets four URIs: the base (callback or configured), the
                    // absolute base, the collection URI used as the feed's own URI, and the
                    // rebuilt request URI.
                    URI baseUri = selectBaseUri(pUriInfo, pURLCallback);
    
                    URI absoluteBaseUri = selectAbsoluteBaseUri(pUriInfo);
                    // This is the URI of the feed.
                    URI collectionUri = selectCollectionUri(pUriInfo, pURLCallback);
                    // This is the URI the representation was requested at.
                    URI requestUri = selectRequestUri(pUriInfo);
    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    List<FiltersTuple> constraintList = generateConstraintList(pUriInfo.getQueryParameters(), pUser);
                    appHandler.outputAllAsATOMFeed(pFormName, collectionUri.toString(), viewDataURI, baseUri, absoluteBaseUri, requestUri, constraintList, "AND", pDraft, pFormat, baos, null,  config);
                    responseBytes = safeToArray(baos);
                }
                else
                {
                    // Any other format, such as format=xml which getAbsoluteFormat passes through
                    // unchanged, is answered with 406.
                    ResponseBuilder response = Response.status(Status.NOT_ACCEPTABLE);
                    
                    return response.build();
                }
            }
            catch (FreedomException ex)
            {
                throw new ServicesPlatformException(ex);
            }

            // With checkCount=true the records are still fetched, but the entity stays null, so
            // the response carries only status and headers.
            byte[] entity = null;
            if (!pCheckCount) 
            {
                entity = responseBytes;
            }

            ResponseBuilder builder = null;
            // A filename query turns the response into a download under that name; the user-agent
            // header is handed to the download builder with it.
            if (pFileName != null) // In this case we're downloading a file
            {
            	String agent = pHttpHeaders.getRequestHeaders().getFirst("user-agent");
            	builder = ResponseBuilderUtils.getDownloadFileResponse(entity, pFileName, mediaType.toString(), true, agent);
            }
            else
            {
            	builder = ResponseBuilderUtils.getOKNoCacheResponse(entity, mediaType);
            }
            
    
            // The export event is only emitted after the response was built; the usable
            // application is looked up again and cast to IApplication for it.
            mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/result/export", pUser, (IApplication)pUser.getUsableApplication(pAppId)));
            return builder.build();
        }
        catch(RuntimeException e)
        {
            // The delayed application lookup is used because the failure may have happened before
            // the application was resolved.
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/app/result/export", pUser, pUser.getDelayedApplication(pAppId,IApplication.class), e.getMessage()));
            throw e;
        }
    }

    /**
     * Creates records from an ATOM payload: a single Entry, saved as a draft when draft=true, or a
     * Feed whose entries are inserted one at a time. A CREATE access context is stored on the
     * request helper under the IAccessContext class name. A handler failure while the application
     * is publish-stopped becomes a user-facing not-active message; a
     * ServiceAuthenticationException becomes a 401 with the location and service configuration id.
     * Runtime failures emit an error event carrying the current record id and are rethrown.
     */
    @POST
    @Path("{appId}/{formName}")
    public Response createRecord(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @QueryParam("draft") @DefaultValue("false") boolean pDraft,
        @QueryParam("forceStage") @DefaultValue("false") boolean pForceStage,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @HeaderParam("x-lfn-url-callback") String pURLCallback,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        Element pPayload)
    {
        IRunningApplication application = null;
        // Declared outside the try so the outer catch can report the record being processed; it
        // stays empty when no insert has finished.
        String recordId = "";
        try
        {
            Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sDraftQueryVerifier, pDraft);
    
            application = pUser.getUsableApplication(pAppId);
            if (application == null)
            {
                ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
                return builder.build();
            }
            setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);
            ResponseBuilder builder = Response.ok();

            // No record id and no invite code yet, since the record is being created.
            IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, null, pUser, null);
            ac.setIntent(IPermission.CREATE);
    
            Entry result = null;
            try
            {
                // The helper's secure flag comes from the matched URI; the access context is put
                // on it before the handler is located, so it is already present on the helper the
                // handler is given.
                IHttpHelper httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
                httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
                String appIndicator = getAppIndicator(pAppId);
                IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
                // The context is linked both ways: it sits on the helper and the handler is set on
                // it.
                ac.setApplicationHandler(appHandler);
                appHandler.checkFormExistance(pFormName);

                URI baseUri = selectBaseUri(pUriInfo, pURLCallback);
                URI absoluteBaseUri = selectAbsoluteBaseUri(pUriInfo);
                URI collectionUri = selectCollectionUri(pUriInfo, pURLCallback);
                UpdateOptions updateOptions = new UpdateOptions();
                // forceStage applies to entry and feed inserts alike; the draft flag is only
                // honoured for a single entry.
                updateOptions.mForceStage = pForceStage;
    
                if (pPayload instanceof Entry)
                {               
                    Entry entry = (Entry)pPayload;
                    if (pDraft)
                    {
                        updateOptions.mSavingDraft = true;
                        result = appHandler.saveDraftFromATOMEntry(httpHelperWrapper, pFormName, entry, collectionUri.toString(), collectionUri, baseUri, true, updateOptions);
                    }
                    else
                    {
                        result = appHandler.insertFromATOMEntry(httpHelperWrapper, pFormName, entry, collectionUri.toString(), collectionUri, baseUri, absoluteBaseUri,true,updateOptions, true);
                    }
    
                    // 201 is set even when the handler returns null; the body then holds a
                    // FILTERED_READ message instead of the entry and no Location header is sent.
                    builder.status(Response.Status.CREATED);
                    if (result != null)
                    {
                        recordId =  result.getId().toString();
                        // Location is the href of the created entry's edit link.
                        String editUri = result.getLink("edit").getHref().toString();
                        builder.header("Location", editUri);
                        builder.entity(result);
                    }
                    else
                    {
                        builder.entity(new NitroErrorMessage("FILTERED_READ"));
                        recordId = "FILTERED_READ";
                    }
                    mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/submit", pUser, (IApplication)application, pFormName, recordId));
                }
                else if (pPayload instanceof Feed)
                {
                    Feed feed = (Feed) pPayload;
    
                    for (Entry entry : feed.getEntries())
                    {
                        result = appHandler.insertFromATOMEntry(httpHelperWrapper, pFormName, entry, collectionUri.toString(), collectionUri, baseUri, absoluteBaseUri,true,updateOptions,true);
                        recordId = (result != null) ? result.getId().toString() : "FILTERED_READ";
                        mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/submit", pUser, (IApplication)application, pFormName, recordId));
                        // Reset after each event, so a failure on the next entry is not reported
                        // with the previous entry's id.
                        recordId = "";
                    }
    
                    // A feed gets 201 with no body and no Location header; an empty feed inserts
                    // nothing and still gets 201.
                    builder.status(Response.Status.CREATED);
                }
                else
                {
                    // Any ATOM element other than an Entry or Feed is a bad request.
                    return Response.status(Status.BAD_REQUEST).build();
                }
            }
            catch (FreedomException ex)
            {

                    // application is non-null here, because a null application returned before
                    // this try.
                    if("publish-stopped".equals(application.getStatus()))
                        throw new UseUserException(Messages.AppNotActivePageLocaleSupport_NON_CLF_defaultMessage);
                    else
                        throw new ServicesPlatformException(ex);

            }
            catch (ServiceAuthenticationException ex)
            {
                // The same builder is reused, so the 401 response still passes through setNoCache
                // and is built below.
                builder.status(Status.UNAUTHORIZED);
                try
                {
                    builder.location(new URI(ex.getLocation()));
                }
                catch (URISyntaxException ex1)
                {
                    throw new ServicesPlatformException(ex1);
                }
                builder.header("X-Nitro-Service-Configuration-Id", ex.getServiceConfigurationId());
            }
            
            ResponseBuilderUtils.setNoCache(builder);
            return builder.build();
        }
        catch(RuntimeException ex)
        {
            if (application == null)
            {
                IApplication app = pUser.getDelayedApplication(pAppId, IApplication.class);
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, app, pFormName, recordId, ex.getMessage()));
            }
            else
            {
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, (IApplication)application, pFormName, recordId, ex.getMessage()));
            }
            throw ex;
        }
    }
    
    /**
     * JSON counterpart of the ATOM createRecord. The body is a bare object holding the record
     * fields, or an object whose items property holds one object or an array of objects. Each
     * object is inserted, then read back through selectAsJSON or selectSomeAsJSON with the
     * query-derived filters, so the response shows the records as stored. Status codes, events and
     * exception handling follow the ATOM variant.
     */
    @POST
    @Path("{appId}/{formName}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRecord(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @QueryParam("draft") @DefaultValue("false") boolean pDraft,
        @QueryParam("forceStage") @DefaultValue("false") boolean pForceStage,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @HeaderParam("x-lfn-url-callback") String pURLCallback,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        JSONValue pPayload)
    {
        IRunningApplication application = null;
        String recordId = "";
        try
        {
            Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sDraftQueryVerifier, pDraft);
            application = pUser.getUsableApplication(pAppId);
            if (application == null)
            {
                ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
                return builder.build();
            }
            setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);
    
            ResponseBuilder builder = Response.ok();
            
            IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, null, pUser, null);
            ac.setIntent(IPermission.CREATE);
            
            try
            {
                IHttpHelper     httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
                httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
                String appIndicator = getAppIndicator(pAppId);
                IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
                ac.setApplicationHandler(appHandler);
                appHandler.checkFormExistance(pFormName);

                URI baseUri = selectBaseUri(pUriInfo, pURLCallback);
                URI absoluteBaseUri = selectAbsoluteBaseUri(pUriInfo);
                URI collectionUri = selectCollectionUri(pUriInfo, pURLCallback);
                UpdateOptions updateOptions = new UpdateOptions();
                updateOptions.mForceStage = pForceStage;
    
                boolean updateDraftFunctionality = false;
                /*
                 * Contract:
                 *
                 * {
                 *      ... busobject data ...
                 * }
                 * or
                 * {
                 *      ... business object relations ..
                 *      "items": { ... busobject data ...}
                 * }
                 */
                if(pPayload.getRootNode() == null)
                    throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0267E_EmptyPayload);
                // Stays true only for a bare object without items; it decides whether itemOnly is
                // added to the query parameters.
                boolean singleObject = true;
                // The root must be a JSON object; an array or scalar root fails this cast with
                // ClassCastException, which the outer catch reports and rethrows.
                ObjectNode objNodePayLoad = (ObjectNode)pPayload.getRootNode();
                ObjectNode objNode = objNodePayLoad;
                // Example: {"items":[{...},{...}]} goes to the array branch, {"items":{...}} to
                // the object branch with singleObject false, and {"name":"x"} to the object branch
                // with singleObject true.
                PropertyNode valNodePayLoad = objNodePayLoad.getProperty("items");
                ValueNode payLoadNode = objNodePayLoad;
    
                if(valNodePayLoad != null)
                {
                    payLoadNode = valNodePayLoad.getValue();
                    singleObject = false;
                }
    
                // If items holds neither an object nor an array, neither branch runs and a 200
                // with no body is returned.
                if (payLoadNode instanceof ObjectNode)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
                    objNode = (ObjectNode)payLoadNode;
                    // An object without properties, such as {}, is rejected as an empty payload
                    // before anything is inserted.
                    if(objNode == null ||  "".equals(objNode.getValue()) || !objNode.iterator().hasNext() )
                    {
                        throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0267E_EmptyPayload);
                    }
    
                    if (pDraft && updateDraftFunctionality)
                    {
                        updateOptions.mSavingDraft = true;
                        recordId = appHandler.saveDraftFromJSON(httpHelperWrapper, pFormName, objNode, collectionUri.toString(), collectionUri, absoluteBaseUri,true,updateOptions, null);
                    }
                    else
                    {
    
                        // itemOnly=true is added only for a bare single object and only when the
                        // caller did not set it; it then reaches generateConstraintList like any
                        // other query parameter.
                        MultivaluedMap<String, String> parameters = pUriInfo.getQueryParameters();
                        // Return item only if this is the only item added and not explicitly set.
                        if(singleObject && !parameters.containsKey("itemOnly"))
                            parameters.add("itemOnly", "true");
                        recordId = appHandler.insertFromJSON(httpHelperWrapper, pFormName, objNode, collectionUri.toString(), collectionUri, baseUri, absoluteBaseUri,true,updateOptions, true);
                        // The new record is read back by the id insertFromJSON returned, using the
                        // same query-derived filters, into baos.
                        appHandler.selectAsJSON(pFormName, recordId, generateConstraintList(parameters, pUser), "AND", pDraft, baos);
                    }
    
                    // A null id is answered with status 200 and a FILTERED_READ body instead of
                    // the record; the event then reports FILTERED_READ as the id.
                    if (recordId == null)
                    {
                        builder.entity(new NitroErrorMessage("FILTERED_READ"));
                        recordId = "FILTERED_READ";
                    }
                    else
                    {
                        builder.status(Response.Status.CREATED);
    
                        byte[] jsonEntry = safeToArray(baos);
                        if (jsonEntry != null)
                        {
                            builder.entity(jsonEntry);
                            builder.type(MediaType.APPLICATION_JSON_TYPE);
                        }
                        else
                        {
                            builder.status(Response.Status.NOT_FOUND);
                        }
                    }
                    mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/submit", pUser, (IApplication)application, pFormName, recordId));
                }
                else if (payLoadNode instanceof ArrayNode)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
                    ArrayNode arrayNode = (ArrayNode)payLoadNode;
                    Iterator<ObjectNode> iterator = arrayNode.iterator();
                    // An empty array is rejected before anything is inserted; a null or empty
                    // element later aborts the loop with an error while the elements before it
                    // stay inserted.
                    if(!iterator.hasNext())
                        throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0267E_EmptyPayload);
    
                    List<String> recordUidList = new ArrayList<String>();
    
                    while(iterator.hasNext()){
                        objNode = iterator.next();
                        if(objNode == null ||  "".equals(objNode.getValue()) || !objNode.iterator().hasNext() )
                        {
                            throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0267E_EmptyPayload);
                        }
                        recordId = appHandler.insertFromJSON(httpHelperWrapper, pFormName, objNode, collectionUri.toString(), collectionUri, baseUri, absoluteBaseUri,true,updateOptions,true);
                        // Ids are collected in input order so all new records are read back with
                        // one selectSomeAsJSON call.
                        recordUidList.add(recordId);
                        mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/submit", pUser, (IApplication)application, pFormName, recordId));
                        recordId = "";
                    }
                    appHandler.selectSomeAsJSON(pFormName, recordUidList, generateConstraintList(pUriInfo.getQueryParameters(), pUser), "AND", pDraft, baos);
    
                    builder.status(Response.Status.CREATED);
    
                    byte[] jsonEntry = safeToArray(baos);
                    
                    if (jsonEntry != null)
                    {
                        builder.entity(jsonEntry);
                        builder.type(MediaType.APPLICATION_JSON_TYPE);
                    }
                    else
                    {
                        builder.status(Response.Status.NOT_FOUND);
                    }
                }
            }
            catch (FreedomException ex)
            {
                if("publish-stopped".equals(application.getStatus()))
                        throw new UseUserException(Messages.AppNotActivePageLocaleSupport_NON_CLF_defaultMessage);
                    else
                        throw new ServicesPlatformException(ex);
            }
            catch (ServiceAuthenticationException ex)
            {
                builder.status(Status.UNAUTHORIZED);
                try
                {
                    builder.location(new URI(ex.getLocation()));
                }
                catch (URISyntaxException ex1)
                {
                    throw new ServicesPlatformException(ex1);
                }
                builder.header("X-Nitro-Service-Configuration-Id", ex.getServiceConfigurationId());
            }
            
            ResponseBuilderUtils.setNoCache(builder);
            return builder.build();
        }
        catch(RuntimeException ex)
        {
            if (application == null)
            {
                IApplication app = pUser.getDelayedApplication(pAppId, IApplication.class);
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, app, pFormName, recordId, ex.getMessage()));
            }
            else
            {
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, (IApplication)application, pFormName, recordId, ex.getMessage()));
            }
            throw ex;
        }
    }
    
    /**
     * 
     * @param pOrg
     * @param pAppId
     * @param pFormName
     * @param pActionParam Default behavior is to perform create/update, set to inspectOnly to only inspect the workbook
     * @param pUser
     * @param pHttpHeaders
     * @param pUriInfo
     * @param pFSPRequest
     * @param pInputStream an excel workbook
     */
    @POST
	@Path("{appId}/{formName}")
	@Consumes({"application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/x-msexcel", MediaType.MULTIPART_FORM_DATA })
	public Response importWorkbook(
		@Context IOrg pOrg,
		@PathParam("appId") String pAppId,
		@PathParam("formName") String pFormName,
		@QueryParam("action") String pActionParam,
        @QueryParam("iframe") String pIframeParam,
        @QueryParam("nl") String pQueryLocale,
		@HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
		@HeaderParam("x-lfn-url-callback") String pURLCallback,
		@Context IUser pUser,
		@Context RESTHttpHeaders pHttpHeaders,
		@Context UriInfo pUriInfo,
		@Context Request pFSPRequest,
		InputStream pInputStream)
	{

        // Declared outside the try so every catch can report the application; recordId stays empty
        // throughout this method.
        IRunningApplication application = null;
        String recordId = "";
        try {
            ExcelBodyReader ebr = new ExcelBodyReader();
            
            // The workbook is parsed from the request body before the cookie, verification and
            // ownership checks; a body that yields no workbook is only rejected after those checks
            // pass.
            Workbook workbook = ebr.readFrom(null, null, null, pHttpHeaders.getMediaType(), null, pInputStream);
            
            Map<Integer,String> formMapping = null;
            Map<Integer, Map<Integer,String>> columnMapping = null;
            
            // For the form name all, the reader's JSON mapping says which sheet belongs to which
            // form and which column holds which widget. Example: forms [{formId:F1, sheetNum:0,
            // widgets:[{widgetId:a},{widgetId:b}]}] gives formMapping {0:F1} and columnMapping
            // {0:{0:a, 1:b}}; forms with a missing or empty formId are skipped.
            if (pFormName.equals("all")) {
            	
            	String jsonMapping = ebr.getJSON();
            	JSONReader reader = new JSONReader(new StringReader(jsonMapping));
            	ValueNode value = reader.readJSON();
            	reader.close();
            	JSONValue v = new JSONValue(value);
            	Map<String, Object> allData = (Map<String, Object>) v.toObject();
            	
            	// The casts need arrays as LinkedList and numbers as Long from toObject; any other
            	// shape throws ClassCastException.
            	LinkedList<Map<String,Object>> forms = (LinkedList<Map<String,Object>>)allData.get("forms");
            	Iterator<Map<String,Object>> formIter = forms.iterator();
            	
            	formMapping = new HashMap<Integer,String>();
            	columnMapping = new HashMap<Integer,Map<Integer,String>>();
            	
            	while (formIter.hasNext()) {
            		Map<String,Object> form = formIter.next();
            		
            		String formId = (String)form.get("formId");
            		Long formNum = (Long)form.get("sheetNum");
            		
            		if (formId != null && !formId.isEmpty()) {
	            		formMapping.put(formNum.intValue(), formId);	
	            	
	            		LinkedList<Map<String,Object>> widgets = (LinkedList<Map<String,Object>>)form.get("widgets");
	            		Iterator<Map<String,Object>> widgetIter = widgets.iterator();
	            		
	            		Map<Integer,String> widgetMap = new HashMap<Integer,String>(); 
	            		
	            		// Columns are numbered by widget order, starting at 0 for each form.
	            		int colNum = 0;
	            		while (widgetIter.hasNext()) {
	            			Map<String,Object> widget = widgetIter.next();
	            			String widgetId = (String)widget.get("widgetId");
	            			widgetMap.put(colNum, widgetId);
	            			colNum++;
	            		}
	            		
	            		columnMapping.put(formNum.intValue(), widgetMap);
            		}
            	}
            }
            // The double-submit cookie check receives the protect-sensitive-actions setting along
            // with the headers, request URI and user.
            com.ibm.form.nitro.util.RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, mNitroConfig.isProtectSensitiveActions(), pUser);
    	
            Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName);

            // Only the application's owner may import; anyone else gets 401 even when the
            // application is usable.
            if(!pUser.isOwnerOfApplication(pAppId))
            {
                ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
                return builder.build();
            }
            
            application = pUser.getUsableApplication(pAppId);
            if (application == null)
            {
                ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
                return builder.build();
            }
            setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);
            
            // A null workbook is raised as a WorkbookException, which the catch below turns into a
            // JSON error body instead of a thrown error.
            if (workbook == null ) {
                throw new WorkbookException(Messages.DataEntryPoint_CLFNI0294E_ExcelImportInvalidFile);
            }

			IHttpHelper     httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
			// The editable application is stored on the helper under the IApplication class name
			// for the import to use.
			IApplication iApplication = pUser.getEditableApplication(pAppId);
			httpHelperWrapper.setAttribute(IApplication.class.getName(), iApplication);
			String appIndicator = getAppIndicator(pAppId);
			IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
			Map<String, Object> results = new HashMap<String,Object>();
            // Totals start at "0" and are summed per mapped sheet as strings. Example: sheet 0
            // reports rowCount "3" and sheet 1 reports "2", giving "5"; sheets without a mapped
            // form are skipped. Both counts are parsed with Integer.parseInt, so a non-numeric
            // count throws NumberFormatException.
            if (pFormName.equals("all")) {
            	results.put("rowCount", "0");
            	results.put("columnCount", "0");
            	
            	for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            		String formName = formMapping.get(i);
            		if (formName != null && !formName.isEmpty()) {
            			Map<String, Object> tempResults = workbookInsert(pOrg, pAppId, formName, pActionParam, pUser, workbook, httpHelperWrapper, appHandler, i, columnMapping);    			
            			results.put("columnCount", String.valueOf(Integer.parseInt((String)tempResults.get("columnCount")) + Integer.parseInt((String)results.get("columnCount"))));
            			results.put("rowCount", String.valueOf(Integer.parseInt((String)tempResults.get("rowCount")) + Integer.parseInt((String)results.get("rowCount"))));
            		}
            	}
            } else {
            	// A single form is parsed with sheet index -1 and no column mapping, and its
            	// result map is copied into the response as is.
            	results.putAll(workbookInsert(pOrg, pAppId, pFormName, pActionParam, pUser, workbook, httpHelperWrapper, appHandler, -1, null));
            }
			
			// success is only added after every sheet was imported without an exception.
			results.put("success", String.valueOf(true));
			
			ResponseBuilder builder = null;
			
			// iframe=true wraps the JSON result in an HTML response instead of sending plain JSON.
			if("true".equals(pIframeParam))
			{
				builder = ResponseBuilderUtils.getJSONInHTMLResponse(Response.Status.CREATED, results);
			}
			else
			{
				builder = ResponseBuilderUtils.getJSONResponse(Response.Status.CREATED, results);
			}
			
			return builder.build();
            
		} catch (WorkbookException epe) {
		    // Error path for workbook problems: the request is flagged to override its error
		    // status and an error event is emitted. The body is {success:false, error:message},
		    // where the message is the not-active text when the application is publish-stopped and
		    // otherwise the exception's localized message.
		    pFSPRequest.setOverrideErrorStatus(true);
		    String msg = null;
		    if(application == null)
            {
                IApplication app = pUser.getDelayedApplication(pAppId, IApplication.class);
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, app, pFormName, recordId, epe.getMessage()));
            }
            else
            {
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, (IApplication)application, pFormName, recordId, epe.getMessage()));
                if("publish-stopped".equals(application.getStatus()))
                    msg = Messages.AppNotActivePageLocaleSupport_NON_CLF_defaultMessage.toStringAsApp();
            }
		    
			HashMap<String, Object> props = new HashMap<String,Object>();
			props.put("success",String.valueOf(false));
			if (msg == null)
			    msg = epe.getLocalizedMessage();
			props.put("error", msg);
			
			ResponseBuilder builder = null;
			// Inside an iframe the error is sent as HTML-wrapped JSON with status 200; otherwise
			// as plain JSON with 400.
			if("true".equals(pIframeParam)){
				builder = ResponseBuilderUtils.getJSONInHTMLResponse(Response.Status.OK, props);
			} else
				builder = ResponseBuilderUtils.getJSONResponse(Response.Status.BAD_REQUEST, props);
			
			return builder.build();
		} catch(RuntimeException ex)
        {
            if (application == null)
            {
                IApplication app = pUser.getDelayedApplication(pAppId, IApplication.class);
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, app, pFormName, recordId, ex.getMessage()));
            }
            else
            {
                mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/submit", pUser, (IApplication)application, pFormName, recordId, ex.getMessage()));
            }
            throw ex;
        }
        catch (FreedomException ex)
        {
            if("publish-stopped".equals(application.getStatus()))
                throw new UseUserException(Messages.AppNotActivePageLocaleSupport_NON_CLF_defaultMessage);
            else
                throw new ServicesPlatformException(ex);
        }
        catch (ServiceAuthenticationException ex)
        {
        	// A 401 carrying the service's location and configuration id is returned directly,
        	// without the no-cache headers the record endpoints add.
        	ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
            try
            {
                builder.location(new URI(ex.getLocation()));
            }
            catch (URISyntaxException ex1)
            {
                throw new ServicesPlatformException(ex1);
            }
            builder.header("X-Nitro-Service-Configuration-Id", ex.getServiceConfigurationId());
            return builder.build();
        }
        catch (IOException ex)
        {
        	throw new ServicesPlatformException(ex);
        }
        catch (SajException ex)
        {
        	throw new ServicesPlatformException(ex);
        }
    }
    
    /**
     * Runs the import for one form: builds a CREATE access context, stores it on the shared
     * helper, checks that the form exists and calls insertFromWorkbook with the sheet index and
     * column mapping. The returned map must hold rowCount and columnCount as strings, since
     * importWorkbook casts and sums them.
     */
    private Map<String, Object> workbookInsert(IOrg pOrg,
            String pAppId,
            String pFormName,
            String pActionParam,
            IUser pUser,
            Workbook pWorkbook,
            IHttpHelper httpHelperWrapper,
            IApplicationHandler appHandler,
            int pSheetToParse,
            Map<Integer, Map<Integer, String>> pColumnMapping )
    throws WorkbookException, ServiceAuthenticationException {
    	
    	IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, null, pUser, null);
    	ac.setIntent(IPermission.CREATE);
		// The helper is shared across sheets, so in the all case each sheet's context replaces the
		// previous one under the same key.
		httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
		ac.setApplicationHandler(appHandler);
		appHandler.checkFormExistance(pFormName);

		boolean inspectOnly = false;            

		// Only the exact value inspectOnly limits the handler to inspecting the workbook; any
		// other value, including null, imports the rows.
		if ("inspectOnly".equals(pActionParam)) {
		    inspectOnly = true;
		}
		
		return appHandler.insertFromWorkbook(httpHelperWrapper, pFormName, pWorkbook, inspectOnly, pSheetToParse, pColumnMapping);
    }
    
	/**
	 * Returns one record as JSON or as an ATOM entry. A READ access context carrying the record id
	 * and the invite code is put on the request helper; this method does not look up the usable
	 * application itself. Draft is a string here and only the exact value true selects the draft
	 * copy. A null result gives 404, and a filename turns the body into a download.
	 */
	@GET
    @Path("{appId}/{formName}/{recordId}")
    public Response getRecord(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("recordId") String pRecordId,
        @QueryParam("format") String pFormat,
        @QueryParam("filename") String pFileName,
        @QueryParam("nl") String pLocale,
        @QueryParam("invitecode") Long pInviteCode,
        @HeaderParam("x-lfn-url-callback") String pURLCallback,
        @Context IUser pUser,
        @QueryParam("draft") String pDraft,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo
        )
    {
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sRecordIdPathVerifier, pRecordId, sFileNameQueryVerifier, pFileName, sNLQueryVerifier, pLocale, sDraftQueryVerifier,pDraft);

		// The invite code is passed to the context as a string, or null when absent.
		IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, pRecordId, pUser, (pInviteCode!=null)?pInviteCode.toString():null);
        ac.setIntent(IPermission.READ);

        MediaType   mediaType    = null;
        Object responseBody = null;

        try
        {
            IHttpHelper httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
            httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
            String appIndicator = getAppIndicator(pAppId);
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
            ac.setApplicationHandler(appHandler);
            // Check if form exists. This call will cause it to throw if it doesn't exist.
            appHandler.checkFormExistance(pFormName);

            // The collection is the parent of the record's URI
            UriBuilder collectionBuilder = UriBuilder.fromUri(selectCollectionUri(pUriInfo, pURLCallback)).segment("..");

            // The nl locale is carried as a query on the collection URI that the ATOM entry
            // receives.
            if (pLocale != null) {
                collectionBuilder.queryParam("nl", pLocale);
            }

            URI     collectionURI    = collectionBuilder.build();

            URI     	baseUri          = selectBaseUri(pUriInfo, pURLCallback);
            URI 		absoluteBaseUri  = selectAbsoluteBaseUri(pUriInfo);

            List<MediaType>     acceptableMediaTypes = pHttpHeaders.getAcceptableMediaTypes();
            String              format               = getFormat(pFormat, acceptableMediaTypes);

            if ("application/json".equals(format))
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                appHandler.selectAsJSON(pFormName, pRecordId, generateConstraintList(pUriInfo.getQueryParameters(), pUser), "AND", 
                        (pDraft != null && pDraft.equals("true")) ? true : false , baos);
                byte[] jsonEntry = safeToArray(baos);

                if (jsonEntry != null)
                {
                    responseBody = jsonEntry;
                    mediaType = MediaType.valueOf(MediaType.APPLICATION_JSON + ";charset=UTF-8");
                }
            }
            else if ("application/atom+xml".equals(format))
            {
                // The request URI is passed as received here, not rebuilt with selectRequestUri as
                // the feed export does.
                Entry entry = appHandler.selectAsATOMEntry(pFormName, pRecordId, (pDraft != null && pDraft.equals("true")) ? true : false , collectionURI.toString(), pUriInfo.getRequestUri(), baseUri, absoluteBaseUri, httpHelperWrapper);

                if (entry != null)
                {
                    responseBody = entry;
                    mediaType = MediaType.valueOf("application/atom+xml;charset=UTF-8");
                }
            }
            else
            {
                ResponseBuilder response = Response.status(Status.NOT_ACCEPTABLE);
                return response.build();
            }
        }
        catch (FreedomException ex)
        {
            throw new ServicesPlatformException(ex);
        }

        ResponseBuilder builder;

        // Reached when the handler returned nothing; mediaType is only read on the branches where
        // a body exists.
        if (responseBody == null)
        {
            builder = Response.status(Status.NOT_FOUND);
        }
        else if (pFileName != null)
        {
            String agent = pHttpHeaders.getRequestHeaders().getFirst("user-agent");
            builder = ResponseBuilderUtils.getDownloadFileResponse(responseBody, pFileName, mediaType.toString(), true, agent);
        }
        else
        {
            builder = ResponseBuilderUtils.getOKNoCacheResponse(responseBody, mediaType);
        }

        return builder.build();
    }

    /**
     * Deletes one record under a DELETE access context; checkFormExistance throws for an unknown
     * form before the delete runs. Success emits a delete event and returns an empty 200 with
     * no-cache headers. Handler failures emit an error event with the cause's message and are
     * rewrapped; runtime failures emit an error event and are rethrown.
     */
    @DELETE
    @Path("{appId}/{formName}/{recordId}")
    public Response deleteRecord(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("recordId") String pRecordId,
        @QueryParam("invitecode") Long pInviteCode,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo)
    {
        try
        {
            Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sRecordIdPathVerifier, pRecordId);
            
            ResponseBuilder builder = Response.ok();
    
            IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, pRecordId, pUser, (pInviteCode!=null)?pInviteCode.toString():null);
            ac.setIntent(IPermission.DELETE);
    
            IHttpHelper     httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
            httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
            String appIndicator = getAppIndicator(pAppId);
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
            ac.setApplicationHandler(appHandler);
            // Check if form exists.
            appHandler.checkFormExistance(pFormName);
            appHandler.delete(pFormName, pRecordId, null,true, true);
    
            mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/delete", pUser, (IApplication)pUser.getUsableApplication(pAppId), pFormName, pRecordId));
    
            ResponseBuilderUtils.setNoCache(builder);
            return builder.build();
        }
        catch(FreedomException ex)
        {
    
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/delete", pUser, pUser.getDelayedApplication(pAppId,IApplication.class), pFormName, pRecordId, ex.getCause().getMessage()));
            throw new ServicesPlatformException(ex);
    
        }
        catch(RuntimeException ex)
        {
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/delete", pUser, pUser.getDelayedApplication(pAppId,IApplication.class), pFormName, pRecordId, ex.getMessage()));
            throw ex;
        }
    }

    /**
     * Replaces one record from an ATOM entry, or saves it as a draft when draft=true. A guest
     * holding an invite code and no usable application falls back to the running application by
     * id; otherwise a missing application gives 401. The access context carries UPDATE intent, the
     * record id and the invite code. A null result gives a 200 with a FILTERED_READ body.
     */
    @PUT
    @Path("{appId}/{formName}/{recordId}")
    public Response updateRecord(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("recordId") String pRecordId,
        @QueryParam("draft") @DefaultValue("false") boolean pDraft,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @QueryParam("invitecode") Long pInviteCode,
        @HeaderParam("x-lfn-url-callback") String pURLCallback,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        Entry pPayload)
    {
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sRecordIdPathVerifier, pRecordId, sDraftQueryVerifier, pDraft);

        IRunningApplication application = pUser.getUsableApplication(pAppId);
        // The fallback needs all three conditions: no usable application, an invite code, and a
        // guest user.
        if (application == null && pInviteCode != null && pUser.isGuestUser())
        {
            //guest with an invite code: fall back to the running application
            application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);
        }

        if (application == null)
        {
            ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
            return builder.build();
        }
        setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);
        ResponseBuilder builder = Response.ok();

        IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, pRecordId, pUser, (pInviteCode!=null)?pInviteCode.toString():null);
        ac.setIntent(IPermission.UPDATE);

        try
        {
            IHttpHelper     httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
            httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
            String appIndicator = getAppIndicator(pAppId);
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
            ac.setApplicationHandler(appHandler);
            // Check if form exists.
            appHandler.checkFormExistance(pFormName);
            UpdateOptions updateOptions = new UpdateOptions();

            URI baseUri = selectBaseUri(pUriInfo, pURLCallback);
            URI absoluteBaseUri = selectAbsoluteBaseUri(pUriInfo);
            URI collectionUri = selectCollectionUri(pUriInfo, pURLCallback);

            Entry result;

            // The draft save goes through saveDraftFromATOMEntry without the record id; the id
            // only reaches the non-draft update call.
            if (pDraft)
            {
                updateOptions.mSavingDraft = true;
                result = appHandler.saveDraftFromATOMEntry(httpHelperWrapper, pFormName, pPayload, collectionUri.toString(), collectionUri, baseUri,true,updateOptions);
            }
            else
            {
                result = appHandler.updateFromATOMFeed(httpHelperWrapper, pFormName, pPayload, pRecordId, collectionUri.toString(), collectionUri, baseUri, absoluteBaseUri,updateOptions,true);
            }

            if (result != null)
            {
                builder.entity(result);
            }
            else
            {
                builder.entity(new NitroErrorMessage("FILTERED_READ"));
            }
        }
        catch (ServiceAuthenticationException ex)
        {
            builder.status(Status.UNAUTHORIZED);
            try
            {
                builder.location(new URI(ex.getLocation()));
            }
            catch (URISyntaxException ex1)
            {
                throw new ServicesPlatformException(ex1);
            }
            builder.header("X-Nitro-Service-Configuration-Id", ex.getServiceConfigurationId());
        }
        catch (FreedomException ex)
        {
            // Only handler failures emit an error event here; runtime exceptions from this method
            // propagate without one.
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/update", pUser, (IApplication)application, pFormName, pRecordId,ex.getMessage()));
            
            throw new ServicesPlatformException(ex);
        }

        mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/update", pUser, (IApplication)application, pFormName, pRecordId));

        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }

    /**
     * JSON counterpart of the ATOM updateRecord: the body is a bare object or an object whose
     * items property holds exactly one object, and arrays are refused. The updated record is read
     * back through selectAsJSON so the response shows it as stored, with status 200. The update
     * event reports the id returned by the handler, or the path id when that is null.
     */
    @PUT
    @Path("{appId}/{formName}/{recordId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRecord(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("recordId") String pRecordId,
        @QueryParam("draft") @DefaultValue("false") boolean pDraft,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @QueryParam("invitecode") Long pInviteCode,
        @HeaderParam("x-lfn-url-callback") String pURLCallback,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        JSONValue pPayload)
    {
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sRecordIdPathVerifier, pRecordId, sDraftQueryVerifier, pDraft);

        IRunningApplication application = pUser.getUsableApplication(pAppId);
        if(application == null && pInviteCode != null && pUser.isGuestUser())
        {
            //guest with an invite code: fall back to the running application
            application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);
        }
        if (application == null)
        {
            ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
            return builder.build();
        }
        setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);

        ResponseBuilder builder = Response.ok();

        IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, pRecordId, pUser, (pInviteCode!=null)?pInviteCode.toString():null);
        ac.setIntent(IPermission.UPDATE);

        try
        {
            IHttpHelper     httpHelperWrapper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
            httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);
            String appIndicator = getAppIndicator(pAppId);
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
            ac.setApplicationHandler(appHandler);
            // Check if form exists.
            appHandler.checkFormExistance(pFormName);

            UpdateOptions updateOptions = new UpdateOptions();

            URI baseUri = selectBaseUri(pUriInfo, pURLCallback);
            URI absoluteBaseUri = selectAbsoluteBaseUri(pUriInfo);
            URI collectionUri = selectCollectionUri(pUriInfo, pURLCallback);

            boolean updateDraftFunctionality = false;
            /*
             * Contract:
             *
             * {
             *      ... busobject data ...
             * }
             * or
             * {
             *      ... business object relations ..
             *      "items": { ... busobject data ...}
             * }
             */
            if(pPayload.getRootNode() == null)
                throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0267E_EmptyPayload);

            boolean singleObject = true;

            ObjectNode objNodePayLoad = (ObjectNode)pPayload.getRootNode();
            ObjectNode objNode = objNodePayLoad;

            PropertyNode valNodePayLoad = objNodePayLoad.getProperty("items");

            if(valNodePayLoad != null)
            {
                // items holding an array or a scalar raises a user-facing invalid-payload error;
                // the cloud flag decides which extra advice is appended to its message.
                if( !(valNodePayLoad.getValue() instanceof ObjectNode) )
                {
                    NitroException e = new UseUserException(Messages.DataEntryPoint_CLFNI0274E_InvalidPayload);
                    if(mNitroConfig.isCloud())
                        e.setAppendContactAppCreatorMsgFlag(true);
                    else
                        e.setAppendGeneralErrorMsgFlag(true);

                    throw e;
                }
                else
                {
                    objNode = (ObjectNode)valNodePayLoad.getValue();
                    singleObject = false;
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // An object without properties, such as {} or {"items":{}}, is rejected as an empty
            // payload.
            if(objNode == null ||  "".equals(objNode.getValue()) || !objNode.iterator().hasNext() )
            {
                throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0267E_EmptyPayload);
            }

            String recordId;
            if (pDraft && updateDraftFunctionality)
            {
                updateOptions.mSavingDraft = true;

                recordId = appHandler.saveDraftFromJSON(httpHelperWrapper, pFormName, objNode, collectionUri.toString(), collectionUri, absoluteBaseUri,true,updateOptions, pRecordId);
            }
            else
            {
                MultivaluedMap<String, String> parameters = pUriInfo.getQueryParameters();
                // Return item only if this is the only item added and not explicitly set.
                if(singleObject && !parameters.containsKey("itemOnly"))
                    parameters.add("itemOnly", "true");

                recordId =  appHandler.updateFromJSON(httpHelperWrapper, pFormName, objNode, pRecordId, collectionUri.toString(), collectionUri, baseUri, absoluteBaseUri, updateOptions,true);
                appHandler.selectAsJSON(pFormName, recordId, generateConstraintList(parameters, pUser), "AND", pDraft, baos);
            }

            // A null id gives status 200 with a FILTERED_READ body in place of the record.
            if (recordId == null)
            {
                builder.entity(new NitroErrorMessage("FILTERED_READ"));
            }
            else
            {
                builder.status(Response.Status.OK);

                byte[] jsonEntry = safeToArray(baos);
                if (jsonEntry != null)
                {
                    builder.entity(jsonEntry);
                    builder.type(MediaType.APPLICATION_JSON_TYPE);
                }
                else
                {
                    builder.status(Response.Status.NOT_FOUND);
                }
            }
            mEventEmitter.emitEvent(new RecordEvent(new Date(), "builder/record/update", pUser, (IApplication)application, pFormName, recordId != null ? recordId : pRecordId));
        }
        catch (ServiceAuthenticationException ex)
        {
            builder.status(Status.UNAUTHORIZED);
            try
            {
                builder.location(new URI(ex.getLocation()));
            }
            catch (URISyntaxException ex1)
            {
                throw new ServicesPlatformException(ex1);
            }
            builder.header("X-Nitro-Service-Configuration-Id", ex.getServiceConfigurationId());
        }
        catch (FreedomException ex)
        {
            throw new ServicesPlatformException(ex);
        }

        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }

    public void setAttachmentService(IAttachmentService pAttachmentService)
    {
        mAttachmentService = pAttachmentService;
    }

    /**
     * HEAD and GET on this path both go to getAttachmentResponse with no file name, so both take
     * its download branch.
     */
    @HEAD
    @Path("{appId}/{formName}/attachment/{attachmentUid}")
    public Response checkForAttachmentByUid(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("attachmentUid") String pAttachmentUid,
        @QueryParam("invitecode") Long pInviteCode,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        @Context Request pFSPRequest)
    {
        return getAttachmentResponse(pOrg, pAppId, pFormName, pAttachmentUid, pInviteCode,
                pQueryLocale, pAcceptLanguages, pUser, pHttpHeaders, pUriInfo, pFSPRequest, null);
    }


    @GET
    @Path("{appId}/{formName}/attachment/{attachmentUid}")
    public Response downloadAttachmentByUid(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("attachmentUid") String pAttachmentUid,
        @QueryParam("invitecode") Long pInviteCode,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        @Context Request pFSPRequest)
    {
        return getAttachmentResponse(pOrg, pAppId, pFormName, pAttachmentUid, pInviteCode,
                pQueryLocale, pAcceptLanguages, pUser, pHttpHeaders, pUriInfo, pFSPRequest, null);
    }

    /**
     * Lists the attachments available for a form, optionally for one record id, as a JSON object
     * under the key attachments. Application resolution follows the same guest fallback as the
     * update endpoints, with 401 when none is found. Any failure, checked or not, emits an error
     * event and is rewrapped in ServicesPlatformException.
     */
    @GET
    @Path("{appId}/{formName}/AttachmentList")
    public Response getAttachmentList(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @QueryParam("invitecode") Long pInviteCode,
        @QueryParam("nl") String pQueryLocale,
        @QueryParam("recordid") String pRecordId,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        @Context Request pFSPRequest)
    {
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName);

        IRunningApplication application = pUser.getUsableApplication(pAppId);
        if (application == null && pInviteCode != null && pUser.isGuestUser())
        {
            //guest with an invite code: fall back to the running application
            application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);
        }

        if (application == null)
        {
            ResponseBuilder builder = Response.status(Status.UNAUTHORIZED);
            return builder.build();
        }
        setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);

        try {
            List<Map<String, Object>> fileMapList = mAttachmentService.getAvailableAttachmentList(pOrg.getOrgId(), pAppId, pRecordId, pFormName);
            JSONValue jval = JSONUtils.convertObjectToJSON(null, fileMapList, "attachments").getValue();
            ResponseBuilder builder = Response.ok();
            builder.type(MediaType.APPLICATION_JSON_TYPE);
            builder.entity(jval);
            return builder.build();
        }
        catch(Exception ex) {
            mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/record/update", pUser, (IApplication)application, pFormName, pRecordId,ex.getMessage()));
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Serving by file name requires the name in the path to equal the stored file name, otherwise
     * 400; a match returns the content inline with the stored content type.
     */
    @GET
    @Path("{appId}/{formName}/attachment/{attachmentUid}/{fileName}")
    public Response viewAttachmentByFileName(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @PathParam("attachmentUid") String pAttachmentUid,
        @PathParam("fileName") String pFileName,
        @QueryParam("invitecode") Long pInviteCode,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        @Context Request pFSPRequest)
    {
        return getAttachmentResponse(pOrg, pAppId, pFormName, pAttachmentUid, pInviteCode,
                pQueryLocale, pAcceptLanguages, pUser, pHttpHeaders, pUriInfo, pFSPRequest, pFileName);
    }

    /**
     * Shared by the attachment HEAD and GET endpoints. The uuid -1 is answered with 404 before any
     * verification, and a missing application gives 403 here rather than 401. The attachment is
     * found by the dbid query first and by uuid second; with a file name it is sent inline,
     * otherwise as a download. Whenever an attachment is found the response carries nosniff, so
     * browsers keep to the declared content type.
     */
    private Response getAttachmentResponse(
        IOrg pOrg,
        String pAppId,
        String pFormName,
        String pAttachmentUid,
        Long pInviteCode,
        String pQueryLocale,
        SortedSet<RESTLanguageType> pAcceptLanguages,
        IUser pUser,
        RESTHttpHeaders pHttpHeaders,
        UriInfo pUriInfo,
        Request pFSPRequest,
        String fileName)
    {
        if("-1".equals(pAttachmentUid))
            return Response.status(Status.NOT_FOUND).build();

        // The attachment uuid is checked with the app id path verifier.
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName, sAppIdPathVerifier, pAttachmentUid);

        IRunningApplication application = pUser.getUsableApplication(pAppId);
        if(application == null && pInviteCode != null && pUser.isGuestUser())
        {
            //guest with an invite code: fall back to the running application
            application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);
        }

        if(application == null)
        {
            ResponseBuilder builder = Response.status(Status.FORBIDDEN);
            return builder.build();
        }
        setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages);

        // A READ context without a record id is stored on the helper before either lookup runs.
        IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, null, pUser, null);
        ac.setIntent(IPermission.READ);
        IHttpHelper httpHelper = getRequestHelper(pAppId, pUriInfo, pHttpHeaders, pUser, pOrg);
        httpHelper.setAttribute(IAccessContext.class.getName(), ac);

        IAttachment attachment = null;

        // Look up by database id first when given; it must match the requested uuid
        String fDocUnid = null;
        if (pUriInfo.getQueryParameters().containsKey("dbid"))
        {
        	fDocUnid = pUriInfo.getQueryParameters().getFirst("dbid");
        	if (!StringUtils.isEmpty(fDocUnid))
        	{
	        	attachment = mAttachmentService.getAttachmentById(httpHelper, pAppId, fDocUnid);
	        	if (attachment != null)
	        	{
	        		// Example: dbid=42 finding an attachment whose uuid differs from the path is
	        		// discarded, and the uuid lookup below decides the result; a dbid that is
	        		// present but empty skips the id lookup.
	        		if (!attachment.getUuid().contentEquals(pAttachmentUid))
	        		{
	        			attachment = null;
	        		}
	        	}
        	}
        }
        
        if(attachment==null)
        {
        	attachment = mAttachmentService.getAttachmentByUuid(httpHelper, pAppId, pAttachmentUid);
        }

        ResponseBuilder builder;

        if (attachment == null)
        {
            builder = Response.status(Status.NOT_FOUND);
        }
        else if (fileName != null)
        {
            if(!fileName.equals(attachment.getFileName()))
            {
                builder = Response.status(Status.BAD_REQUEST);
            }
            else
            {
                builder = Response.ok();
                // A blank stored content type leaves the response type unset.
                if (StringUtils.isNotBlank(attachment.getContentType())) {
                    builder.type(attachment.getContentType());
                }
                builder.entity(attachment.getContent());
                // Lookups by database id may be cached by the browser
                if (!StringUtils.isEmpty(fDocUnid))
                {
                	// 31536000 seconds is 365 days of 86400 seconds. Only lookups carrying a dbid,
                	// the form of URI that getAttachmentUri produces, are cached; uuid-only
                	// lookups get no-cache headers.
                	CacheControl cacheControl = new CacheControl();
                	// cache the file for 1 year
                	cacheControl.setMaxAge(31536000);

                	builder.cacheControl(cacheControl);
                }
                else
                {
                	ResponseBuilderUtils.setNoCache(builder);
                }
            }
        }
        else
        {
            String agent = pHttpHeaders.getRequestHeaders().getFirst("user-agent");
            // A missing user-agent header is passed to the download builder as an empty string.
            if(agent == null)
                agent = "";
            // Without a file name the attachment is sent as a download under its stored name and
            // type; the request method is passed along, which is what separates the HEAD and GET
            // endpoints sharing this path.
            builder = ResponseBuilderUtils.getDownloadFileResponse(attachment.getContent(), attachment.getFileName(), attachment.getContentType(), true, agent,pFSPRequest.getMethod());
        }
        if (attachment != null)
        {
            builder.header("X-Content-Type-Options", "nosniff");
        }
        return builder.build();
    }

    /**
     * Stores an uploaded file as an attachment and describes it as JSON or ATOM. Steps run in
     * order: inputs verified, missing file rejected, editor previews refused, application resolved
     * with the invite code check for guests, active and attachment-enabled checks, locale, then
     * the validity check and storage. The uploaded item is deleted in the finally block whether
     * storing succeeds or not.
     */
    @POST
    @Path("{appId}/{formName}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response createAttachment(
        @Context IOrg pOrg,
        @PathParam("appId") String pAppId,
        @PathParam("formName") String pFormName,
        @QueryParam("invitecode") String pInviteCode,
        @QueryParam("recordId") String pRecordId,
        @QueryParam("nl") String pQueryLocale,
        @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
        @Context IUser pUser,
        @Context RESTHttpHeaders pHttpHeaders,
        @Context UriInfo pUriInfo,
        FileItem pFileItem)
    {
        Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId, sFormNamePathVerifier, pFormName);

        // Without a file part nothing can be stored, so the request fails with a missing-upload
        // message.
        if (pFileItem == null) {
            throw new ServicesPlatformException(Messages.DataEntryPoint_CLFNI0311E_MissingFileUpload);
        }
        
        if (sLog.isDebugEnabled())
        	sLog.debug("Inserting attachment, filename = " + pFileItem.getName() + ", size = " + pFileItem.getSize() + ", contentType = " + pFileItem.getContentType());

        if (HttpUtils.isForCKEditorPreview(pUriInfo) || HttpUtils.isForTinyMCEPreview(pUriInfo))
        {
            // Attachments are not allowed from editor previews
            ResponseBuilder builder = Response.status(Status.FORBIDDEN);
            // The preview refusal is JSON shaped for the detected editor, with status 403.
            String json = AttachmentWriter.generateJSONError(pFileItem.getName(), Messages.AttachmentService_CLFNI000343E_FileAttachmentNotAllowedInPreview.toString(), HttpUtils.isForTinyMCEPreview(pUriInfo));
            builder.type("application/json; charset=UTF-8");
            builder.entity(json);
            ResponseBuilderUtils.setNoCache(builder);
            return builder.build();
        }

        IRunningApplication application = pUser.getUsableApplication(pAppId);
        // A guest with an invite code and a record id may upload to the running application only
        // when the invite code stored in that record's metadata equals the one given; a mismatch,
        // including a missing stored code, gives 403.
        if(application == null && StringUtils.isNotBlank(pInviteCode) && 
                StringUtils.isNotBlank(pRecordId) && pUser.isGuestUser()){
            application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);

            if(application != null) {
                try{
                    String appIndicator = getAppIndicator(pAppId);
                    IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator);
                    Map<String, String> metaData = appHandler.getMetaDataFieldsForRecordUid(pFormName, pRecordId);
                    String savedInviteCode = metaData.get("invitecode");
                    if(!pInviteCode.equals(savedInviteCode)){                            
                        ResponseBuilder builder = Response.status(Status.FORBIDDEN);
                        return builder.build();
                    }
                } catch (FreedomException ex) {
                    throw new ServicesPlatformException(ex);
                }
            }
        }

        if (application == null)
        {
            ResponseBuilder builder = Response.status(Status.FORBIDDEN);
            return builder.build();
        }


        // Inactive applications, and forms without attachment support, refuse uploads with 403.
        if (!application.isActive()) {
            ResponseBuilder builder = Response.status(Status.FORBIDDEN);
            return builder.build();
        }

        if(!mAttachmentService.checkForAttachments(application, pFormName)){
            ResponseBuilder builder = Response.status(Status.FORBIDDEN);
            return builder.build();
        }

        setLocale(pOrg, application, pAppId, pQueryLocale, pAcceptLanguages); 

        IAttachment attachment = null;

        try
        {
            mAttachmentService.checkFileValidity(pFileItem.getSize(), pFileItem.getName(), pFileItem.getContentType());
            attachment = mAttachmentService.addAttachment(pFileItem.get(), pFileItem.getName(), pFileItem.getContentType(), pAppId, true);
        }
        catch (UseUserException exc)
        {
            // Validation errors reach editors as a JSON error: TinyMCE gets status 206 and
            // CKEditor gets 403. Any other caller gets the exception rethrown.
            boolean isForTinyMCE = HttpUtils.isForTinyMCE(pUriInfo);
            // editors get a JSON error response, everyone else gets the exception
            if (!HttpUtils.isForCKEditor(pUriInfo) && !isForTinyMCE)
            {
                throw exc;
            }
            
            ResponseBuilder builder;
            if (isForTinyMCE)
            {
            	builder = Response.status(206);
            } else {
            	builder = Response.status(Status.FORBIDDEN);
            }
            String json = AttachmentWriter.generateJSONError(pFileItem.getName(), exc.getMessage(), isForTinyMCE);
            builder.type("application/json; charset=UTF-8");
            builder.entity(json);
            ResponseBuilderUtils.setNoCache(builder);
            return builder.build();
        }
        finally
        {
            // Runs after both the return in the catch and the normal path, so the upload's stored
            // data is removed in every case.
            if (pFileItem != null)
            {
                pFileItem.delete();
            }
        }

        ResponseBuilder builder = Response.status(Status.OK);

        // The response type is chosen between JSON and ATOM from the request headers; anything
        // else gives 406.
        MediaType type = com.ibm.form.nitro.util.RESTUtils.calculateResponseType(pHttpHeaders, mProducesJSONAndATOMMediatypes);
        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(type))
        {
        	String uriString = null;
        	boolean isForTinyMCE = HttpUtils.isForTinyMCE(pUriInfo); 
        	// Editors get the host-relative attachment URI with its dbid, which
        	// getAttachmentResponse can serve with long-lived caching.
        	if (HttpUtils.isForCKEditor(pUriInfo) || isForTinyMCE)
        	{
        		URI attachmentURI = getAttachmentUri(pUriInfo, attachment);
        		uriString = attachmentURI.toString();
        	}
            String json = AttachmentWriter.toJSON(attachment, uriString, isForTinyMCE);
            
            // A Dojo iframe upload gets the JSON wrapped in a textarea and sent as HTML.
            if (HttpUtils.isDojoIFrame(pUriInfo))
            {
                json = HttpUtils.wrapPayloadInTextArea(json);
                builder.type(MediaType.TEXT_HTML_TYPE);
            }
            else
            {
            	builder.type("application/json; charset=UTF-8");
            }

            builder.entity(json);
        }
        else if (MediaType.APPLICATION_ATOM_XML_TYPE.isCompatible(type))
        {
            Entry entry = AttachmentWriter.toATOM(attachment, pUriInfo.getRequestUri().toString(), pUser.getLoginId());
            builder.type(MediaType.APPLICATION_ATOM_XML_TYPE);
            builder.entity(entry);
        }
        else
        {
            // The builder is replaced, so the 406 response has a wildcard type and no body.
            builder = Response.status(Status.NOT_ACCEPTABLE);
            builder.type(MediaType.WILDCARD_TYPE);
        }

        ResponseBuilderUtils.setNoCache(builder);
        return builder.build();
    }

    /**
     * Turns query parameters into filter tuples for the handler's select calls. Each searchFilter
     * value becomes its own tuple; other parameters become filters on one top-level tuple,
     * appended last. freedomToken is skipped. Example: ?searchFilter=a&status=open&ownerid= gives
     * [tuple(a), tuple(status=open, ownerid equals caller)]. With no usable parameters the result
     * is null, not an empty list.
     */
    private List<FiltersTuple> generateConstraintList(MultivaluedMap<String, String> pParameters, IUser pUser)
    {
        List<FiltersTuple> constraintList = new ArrayList<FiltersTuple>();
        FiltersTuple topLevelFilters = new FiltersTuple();

        for (Map.Entry<String, List<String>> entry : pParameters.entrySet())
        {
            String parm = entry.getKey();

            if (parm.equals(FREEDOM_TOKEN_PARAM_NAME))
            {
                continue;
            }

            List<String> parameterValues = entry.getValue();

            // searchOperator sets the top-level operator from its first value; it is not skipped,
            // so it also continues into the chain below.
            if (parm.equals("searchOperator") && parameterValues.size() > 0)
            {
                topLevelFilters.setOperator(parameterValues.get(0));
            }

            if (parm.equals(SEARCH_FILTER_NAME))
            {
                for (int i=0; i<parameterValues.size();i++)
                {
                    FiltersTuple additionalFiltersTuple=new FiltersTuple();
                    additionalFiltersTuple.setFilters(parameterValues.get(i));
                    constraintList.add(additionalFiltersTuple);
                }
            }
            else if("ownerid".equals(parm) && (parameterValues.size() == 0 ||
                                null == parameterValues.get(0) || parameterValues.get(0).length() == 0) )
            {
                // An ownerid with no value, a null first value or an empty first value becomes a
                // filter matching the caller's own user id.
                topLevelFilters.addFilter(parm, "equals", pUser.getUserId());
            }
            else
            {
                for (int i=0; i<parameterValues.size();i++)
                {
                    // Every value of a repeated parameter becomes its own filter; for example
                    // ?status=a&status=b adds two.
                    topLevelFilters.addFilter(parm, parameterValues.get(i));
                }
            }
        }

        if (!topLevelFilters.isEmpty())
        {
            constraintList.add(topLevelFilters);
        }

        if (constraintList.size() == 0)
        {
            constraintList = null;
        }

        return constraintList;
    }

    private String getFormat(String pFormatParam, List<MediaType> pAcceptableMediaTypes)
    {
        String format = null;

        if (StringUtils.isNotBlank(pFormatParam))
        {
            format = getAbsoluteFormat(pFormatParam);
        }
        else if (pAcceptableMediaTypes != null)
        {
            Map<String, String>     typeToFormat = new HashMap<String, String>();

            typeToFormat.put("application/atom+xml", "application/atom+xml");
            typeToFormat.put("application/json", "application/json");
            typeToFormat.put(EXCEL_MEDIA_TYPE.toString(), "application/x-msexcel");
            typeToFormat.put(MediaType.APPLICATION_XML, "text/xml");
            typeToFormat.put(MediaType.TEXT_XML, "text/xml");

            // This defines the overarching preference order
            MediaType[] typesToCheckInOrder = {
                MediaType.APPLICATION_ATOM_XML_TYPE,
                MediaType.APPLICATION_JSON_TYPE,
                EXCEL_MEDIA_TYPE,
                MediaType.APPLICATION_XML_TYPE,
                MediaType.TEXT_XML_TYPE
            };

            // The labeled break leaves both loops at the first match, so this fixed order outranks
            // the order of the client's Accept entries.
            search:
            for (MediaType typeToCheck : typesToCheckInOrder)
            {
                for (MediaType acceptableMediaType : pAcceptableMediaTypes)
                {
                    if (typeToCheck.isCompatible(acceptableMediaType))
                    {
                        format = typeToFormat.get(typeToCheck.toString());
                        break search;
                    }
                }
            }
        }

        // No match, no Accept list or a blank format falls back to ATOM; any other result is
        // trimmed of surrounding spaces.
        return (StringUtils.isBlank(format) ? "application/atom+xml" : format.trim());
    }

    /**
     * Expands short names: atom, excel and json map to their media types. Values starting with
     * application/ or text/ pass through unchanged, as does any other value, so format=xml stays
     * xml and listRecords answers it with 406.
     */
    private String getAbsoluteFormat(String pFormat)
    {
        if(pFormat.startsWith("application/") || pFormat.startsWith("text/")){
            return pFormat;
        }else{
            if("atom".equals(pFormat)){
                return "application/atom+xml";
            }else if("excel".equals(pFormat)){
                return "application/x-msexcel";
            }else if("json".equals(pFormat)){
                return "application/json";
            }
        }

        return pFormat;
    }

    /**
     * Builds the request helper with a secure flag. JAX-RS lists matched URIs with the current
     * resource first, so the last entry is the outermost match; the flag is true when that entry
     * starts with secure/.
     */
    protected IHttpHelper getRequestHelper(String pAppId, UriInfo pUriInfo, RESTHttpHeaders pHttpHeaders, IUser pUser, IOrg pOrg)
    {
        List<String> matchedURIs = pUriInfo.getMatchedURIs();
        String firstMatch = matchedURIs.get(matchedURIs.size() - 1);
        boolean secureURL;
        if(firstMatch.startsWith("secure/"))
        {
            secureURL = true;
        }
        else
        {
            secureURL = false;
        }

        return new RESTHttpHelperWrapper(pOrg, pUser, secureURL, pHttpHeaders, pUriInfo);
    }

	/**
	 * Builds the handler indicator from the app id: lower-cased, hyphens replaced by underscores,
	 * with a leading underscore. Example: Sales-App-2 becomes _sales_app_2.
	 */
	protected String getAppIndicator(String pAppId) {
		return "_" + pAppId.toLowerCase().replace('-', '_');
	}
    
	/**
	 * Works out the request locale from the nl query value, the Accept-Language list and the
	 * locales valid for this application version in the current environment. It needs the resolved
	 * application for its version, which is why every caller runs it after the application check.
	 */
	private void setLocale(IOrg pOrg, IApplication pApplication, String pAppId, String pQueryLocale, SortedSet<RESTLanguageType> pAcceptLanguages)
	{
	    String env = AbstractContentEntryPoint.calculateEnvironment();
	    LocalePriorityList validLocales = ApplicationIDUtils.getValidApplicationLocales(pOrg.getOrgId(), pAppId, pApplication.getAppVersion(), env, env + "/viewdata/index.html");
	    LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages, validLocales);
    }

    /**
     * Closes the buffer and copies its contents; closing a ByteArrayOutputStream has no effect on
     * its data, so toByteArray still returns everything written. A null buffer raises a
     * bad-argument exception, and an IOException from close is rewrapped.
     */
    private byte[] safeToArray(ByteArrayOutputStream baos)
    {
        byte[] bytes = null;

        if(baos == null)
            throw new ServicesPlatformBadArgException();

        try
        {
            baos.close();
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }

        bytes = baos.toByteArray();

        return bytes;
    }
}
