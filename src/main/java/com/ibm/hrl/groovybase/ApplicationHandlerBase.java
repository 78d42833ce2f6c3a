package com.ibm.hrl.groovybase;

import com.ibm.form.builder.service.events.DataEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.nitro.common.web.TimestampUtils;
import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IAttachmentData;
import com.ibm.form.nitro.groovy.AtomParser;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.AccessContextBase;
import com.ibm.form.nitro.service.data.ConstraintFilter;
import com.ibm.form.nitro.service.data.DataCRUDFactoryProvider;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IBO2XmlGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.ICRUDService;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.data.IRuleEngine;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.data.IXml2BusinessObjectParser;
import com.ibm.form.nitro.service.data.UpdateOptions;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.nitro.service.data.WorkbookException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.ftsearch.IFtSearchResult;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.ApplicationFailure;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.print.HtmlResultsGenerator;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.RuntimeDelegate;
import com.ibm.json.saj.ast.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Element;

/**
 * Provides access to forms within an application for caller. It facilicates transactional
 * operations like perform access controls, rules, delete etc.
 */
public abstract class ApplicationHandlerBase implements IApplicationHandler
{
	// TODO: use i18n for log files!

	protected static final Log sLog =
			LogFactory.getLog(ApplicationHandlerBase.class);

	/**
	 * The CRUD service is created per handler before the constructor body runs, which lets the
	 * constructor hand it the connection factory.
	 */
	protected ICRUDService crudService = DataCRUDFactoryProvider.getInstance().getFactory().createCRUDService(true);

	//Mapping from Form UID to Name & from Form UID to Label
	protected Map<String, String> mFormUIDNameMapping ;
	protected Map<String, String> mFormUIDLabelMapping ;

	/**
	 * Every form lookup goes through this map, keyed by form name. This class never adds entries,
	 * so subclasses must fill it. An unknown name yields a null handler, and most methods then
	 * fail.
	 */
	protected Map<String, IBusinessObjectHandler> mHelpersMap = new HashMap<String, IBusinessObjectHandler>();

	protected Map<String, Map<String, Object>> mPrintUIMaps ;
	protected Map<String, Map<String, String>> mDataLabelMaps;
	protected Map<String, Map<String, String>> mCustomAttMaps;
	protected Map<String, Map<String, Object>> mFileMaps;

	protected String mApplicationName;
	protected String mApplicationUID ;

	//TODO Check in case org and app ids are used
	protected String mOrgId;

	protected IRowLevelFilter mRowLevelFilter;
	protected IWorkflowController mWorkflowController ;

	//Context
	protected Map<String, Object> mContext;

	protected com.ibm.form.nitro.service.config.NitroConfig mConfig;

	protected IFreedomConnectionFactory mConnectionFactory;

	protected IEventEmitter mEventEmitter;

	private IRootModel mRootModel;

	private Map<String, Set<String>> mForceAnonStageList;
	private List<String> mFormNames;

	private boolean mIsSimpleComposer;

	/**
	 * Constructor: - 1. Set up the CRUDService 2. Store mapping tables from UID to
	 * (name/label)
	 *
	 * @param pOrgId
	 * @param pConnectionFactory
	 * @param pRowFilter
	 * @param pWorkflowController
	 * @param pContext
	 * @param pConfig
	 * @param pEventEmitter
	 * @param pUid
	 * @param pName
	 * @param pUIDToNameMap
	 * @param pUIDToLabelMap
	 * @param pRootModel
	 * @param pPrintUIMaps
	 * @param pDataLabelMaps
	 * @param pFileMaps
	 * @param pCustomAttMaps
	 */
	public ApplicationHandlerBase(
			String pOrgId ,
			IFreedomConnectionFactory pConnectionFactory ,
			IRowLevelFilter pRowFilter ,
			IWorkflowController pWorkflowController ,
			Map<String, Object> pContext ,
			com.ibm.form.nitro.service.config.NitroConfig pConfig ,
			IEventEmitter pEventEmitter ,
			String pUid ,
			String pName ,
			Map<String, String> pUIDToNameMap ,
			Map<String, String> pUIDToLabelMap ,
			IRootModel pRootModel,
			Map<String, Map<String, Object>> pPrintUIMaps ,
			Map<String, Map<String, String>> pDataLabelMaps,
			Map<String, Map<String, Object>> pFileMaps,
			Map<String, Map<String, String>> pCustomAttMaps)
	{
		mOrgId = pOrgId;

		mApplicationUID = pUid ;
		mApplicationName = pName;


		//Save the connection factory in the CRUD service
		mConnectionFactory = pConnectionFactory;
		crudService.setConnectionFactory(pConnectionFactory);

		mRowLevelFilter = pRowFilter;
		mWorkflowController = pWorkflowController;
		mContext = pContext;
		mConfig = pConfig;

		mEventEmitter = pEventEmitter;

		mRootModel = pRootModel;

		// The maps are kept by reference, not copied.
		mFormUIDNameMapping = pUIDToNameMap;
		mFormUIDLabelMapping = pUIDToLabelMap;

		mPrintUIMaps = pPrintUIMaps ;
		mDataLabelMaps = pDataLabelMaps;

		mCustomAttMaps = pCustomAttMaps;
		mFileMaps = pFileMaps;
	}

	// =======================
	// Helper Functions
	// =======================

	/**
	 * Based on the form name provided create business object entities from an
	 * ATOM feed
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pEntry
	 * @return
	 */
	public Map<String, Object> parseBusinessObject(IHttpHelper pHttpHelper, String pFormName, Entry pEntry)
	{
		IUser currentUser = mRowLevelFilter.getIUser();
		try
		{
			String optionType = (String)pHttpHelper.getAttribute("OptionType"); // in bulk import, first pHttpHelper's user is the
			// administrator; so, do not interfere with it.
			if ((optionType == null || !optionType.equals("import")) && !currentUser.isGuestUser() && mWorkflowController.isGuestAllowed(pHttpHelper)
					&& !mWorkflowController.isMoreThanGuestAuthorized(pHttpHelper))
			{
				// A signed-in user on a guest-allowed form without more than guest authorization
				// is parsed as the organization's guest user. Bulk imports keep the real user.
				currentUser = currentUser.getContainer().getUserModel().getGuestUser(currentUser.getOrg().getOrgId());
			}
			// An unknown form name fails here. Every failure is logged and rethrown unchecked.
			IXml2BusinessObjectParser parser = mHelpersMap.get(pFormName).getXml2BusinessObjectParser();
			return AtomParser.constructBusinessObjectFromEntry(currentUser, parser, pEntry);
		}
		catch (Exception ex)
		{
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Get Meta data for an ATOM feed - used within POST & PUT requests
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pEntry
	 * @return
	 */
	public Map<String, Object> parseMetadata(IHttpHelper pHttpHelper, String pFormName, Entry pEntry)
	{
		return AtomParser.constructMetadataFromEntry(pEntry);
	}

	/**
	 * Generate an ATOM entry from the provided business object
	 *
	 * @param pFormName
	 * @param pBusinessObject
	 * @param pURI
	 * @param pBaseUri
	 * @param pServerUri
	 * @param pAbsoluteServerUri
	 * @return
	 */
	public Entry businessObjectToEntry(String pFormName, Map<String, Object> pBusinessObject, String pURI,
			URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri)
	{
		// A null object, such as an update result hidden by the read filter, gives a null entry.
		if (pBusinessObject == null)
		{
			return null;
		}

		// The organization id comes from the context's HTTP helper, not from mOrgId.
		String organizationId = String.valueOf(((IHttpHelper) mContext.get("httpHelper")).getOrganizationId());

		IBO2XmlGenerator boGenerator = mHelpersMap.get(pFormName).getBusinessObject2XmlGenerator();

		return AtomGenerator.constructEntryFromBusinessObject(boGenerator, pBusinessObject, pURI, pBaseUri,
				pServerUri, pAbsoluteServerUri, organizationId, mApplicationName, pFormName, mApplicationUID);
	}

	/**
	 * Convenience helper for selecting records with constraints - exded
	 * selectAllFiltered. Embedded into other calls throughout.
	 *
	 * @param pFormName
	 * @param pConstraints
	 * @param pConstrainsConnector
	 *            -- E.g. OR, AND?
	 * @param pIncludeDrafts
	 *            -- Include draft records too
	 * @return Map<String,Object> -- With two objects: "list" & "totalCount"
	 * @throws FreedomException
	 */
	@Override
	public Map<String, Object> selectAllAsBusinessObject(String pFormName, List<FiltersTuple> pConstraints,
			String pConstrainsConnector, boolean pIncludeDrafts) throws FreedomException
	{

		// Stream Request to load records
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, pIncludeDrafts,
				mRowLevelFilter, null);

		// Stream
		selectAllFiltered(pFormName, context);

		// Package results
		Map<String, Object> result = new HashMap<String, Object>();
		// 'list' holds the business objects and 'totalCount' holds an Integer, as
		// selectAllAsATOMFeed reads them.
		result.put("list", context.getBOs());
		result.put("totalCount", context.getCount());

		return result;
	}

	/**
	 * Internal Helper - Get records depending on a range of filters (pointed to
	 * by IselectContext)
	 *
	 * @param <b>pFormName</b> - Form Name
	 * @param pContext
	 *            - Selection Criteria
	 * @throws FreedomException
	 */
	private void selectAllFiltered(String pFormName, ISelectContext pContext) throws FreedomException
	{
		// Get DB Connection
		Data sqlConnection = crudService.getSqlConnection();
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		// Invoke
		try
		{
			helper.selectAllFiltered(sqlConnection, pContext, crudService.getDbType());
		}
		catch (FreedomException ex)
		{
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw ex;
		}
	}

	/**
	 * Internal Helper - Get records depending on a range of filters (pointed to
	 * by IselectContext)
	 *
	 * @param <b>pFormName</b> - Form Name
	 * @param pContext
	 *            - Selection Criteria
	 * @throws FreedomException
	 */
	private void selectAll(String pFormName, ISelectContext pContext) throws FreedomException
	{
		// Get DB Connection
		Data sqlConnection = crudService.getSqlConnection();
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		// Invoke
		try
		{
			helper.selectAll(sqlConnection, pContext, crudService.getDbType());
		}
		catch (FreedomException ex)
		{
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw ex;
		}
	}

	/**
	 * An In-Memory Data Generator. Used to generate Excel output with File
	 * Streams.
	 *
	 * @param pFormName
	 * @param pUri
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pConfig
	 * @return byte[] - Byte Array stored into file.
	 * @throws FreedomException
	 */
	@Override
	public byte[] selectAllAsExcel(String pFormName, String pUri, List<FiltersTuple> pConstraints,
			String pConstrainsConnector, NitroConfig pConfig) throws FreedomException
	{

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		// The generator collects rows as they stream in, so its bytes are complete only after
		// selectAllFiltered returns. Drafts are never exported.
		ExcelResultsGenerator generator = new ExcelResultsGenerator(helper, pFormName, mApplicationUID,
				(IHttpHelper)mContext.get("httpHelper"));

		// Stream Request to load records
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, false,
				mRowLevelFilter, generator);
		context.setHandler(helper);

		// Stream
		selectAllFiltered(pFormName, context);

		// Produce Output
		return generator.getResult();
	}

	/**
	 * Get ATOM Feed for a set of forms with provided constraints and a
	 * provided connector String.
	 *
	 * @param pFormName
	 * @param pUri
	 * @param pBaseUri
	 * @param pServerUri
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pFormat
	 * @param pAttachmentContentMap
	 * @return Feed ATOM Feed for a set of forms
	 * @throws FreedomException
	 */

	public Feed selectAllAsATOMFeed(String pFormName, String pUri, URI pBaseUri, URI pServerUri,
			List<FiltersTuple> pConstraints, String pConstrainsConnector, String pFormat,
			Map<String, String> pAttachmentContentMap) throws FreedomException
	{

		// Get Business Object to represent rules for a given form
		Map<String, Object> boListCountMap = selectAllAsBusinessObject(pFormName, pConstraints, pConstrainsConnector, false);

		// translate Business Object into a list
		List<Map<String, Object>> boList = (List<Map<String, Object>>) boListCountMap.get("list");

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		IHttpHelper httpHelper = (IHttpHelper) mContext.get("httpHelper");

		Feed feed;
		// Convert output into an ATOM Feed
		if ("text/html".equals(pFormat))
		{
			// Output as a HTML Table if the user wants
			try
			{
				// HTML output renders the whole result list, which selectAllAsBusinessObject has
				// already loaded into memory.
				feed = AtomGenerator.generateHTMLAtomFeed(this, boList, helper.getFormFullName(), pFormName, httpHelper,
						pUri, pBaseUri);
			}
			catch (IOException ex)
			{
				throw new FreedomException(ex);
			}
		}
		else
		{
			// Default ATOM Feed
			String organizationId = String.valueOf(httpHelper.getOrganizationId());
			IBO2XmlGenerator boGenerator = helper.getBusinessObject2XmlGenerator();
			// The server URI is passed as both the server and the absolute server URI.
			feed = AtomGenerator.generateAtomFeed(boList, (Integer) boListCountMap.get("totalCount"), boGenerator,
					helper.getFormFullName(), pUri, pBaseUri, pServerUri, pServerUri, organizationId, mApplicationName,
					pFormName, mApplicationUID, pAttachmentContentMap);
		}

		return feed;
	}

	/**
	 * Write the selected records as XML to the given output stream.
	 *
	 * @param pFormName
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pDraft
	 * @param pOutput
	 * @throws FreedomException
	 */
	@Override
	public void selectAllAsXml(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pDraft, OutputStream pOutput) throws FreedomException
	{
		// Rows stream through selectAll, not selectAllFiltered, and drafts are always excluded.
		XmlResultsGenerator generator = new XmlResultsGenerator(pFormName, pOutput);

		// Stream Request to load records
		StreamingSelectContext context = new StreamingSelectContext(pConstraints, pConstrainsConnector, false,
				mRowLevelFilter, generator);

		// Stream
		selectAll(pFormName, context);

	}

	/**
	 * Retrieve metedata parameters - matched with metadata = true
	 *
	 * @param pConstraints
	 * @return boolean (true / [false])
	 */
	private boolean getMetaDataParam(List<FiltersTuple> pConstraints)
	{
		boolean defaultShowMeta = false;
		// Only the first constraint tuple is searched, and the first 'metadata' filter in it
		// decides. Any value other than 'true', ignoring case, means false.
		if (pConstraints != null)
		{
			ConstraintFilter[] constraintsArray = pConstraints.get(0).getFilters()
					.toArray(new ConstraintFilter[0]);
			for (ConstraintFilter constraint : constraintsArray)
			{
				if (constraint.getKey().equals("metadata"))
				{
					return Boolean.parseBoolean(constraint.getValue().toString());
				}
			}
		}
		return defaultShowMeta;
	}

	/**
	 * Write the selected records as JSON to the given OutputStream (pOutput)
	 *
	 * @param pFormName
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pDraft
	 * @param pOutput
	 * @throws FreedomException
	 */
	@Override
	public void selectAllAsJSON(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pDraft, OutputStream pOutput) throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		boolean metadataParam = getMetaDataParam(pConstraints);

		JSONResultsGenerator generator = new JSONResultsGenerator(helper, pOutput, metadataParam, mWorkflowController);

		// Stream Request to load records
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, pDraft,
				mRowLevelFilter, generator);
		context.setHandler(helper);

		// Stream
		selectAllFiltered(pFormName, context);
	}

	/**
	 * Writes the selected records as an ATOM feed to the output stream and
	 * also returns the collected business objects.
	 *
	 * @param pFormName
	 * @param pUri
	 * @param pBaseUri
	 * @param pServerBaseUri
	 * @param pAbsoluteServerBaseUri
	 * @param pRequestUri
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pDraft
	 * @param pFormat
	 * @param pOutput
	 * @throws FreedomException
	 */
	@Override
	public List<Map<String, Object>> outputAllAsATOMFeed(String pFormName, String pUri, URI pBaseUri, URI pServerBaseUri,
			URI pAbsoluteServerBaseUri, URI pRequestUri, List<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pDraft, String pFormat, OutputStream pOutput, Map<String, String> pAttachmentContentMap, NitroConfig pConfig)
					throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		String orgId = String.valueOf(((IHttpHelper) mContext.get("httpHelper")).getOrganizationId());

		IResultsGenerator generator = new AtomResultsGenerator(pOutput, helper, pUri, pBaseUri, pServerBaseUri,
				pAbsoluteServerBaseUri, pRequestUri, orgId, mApplicationName, mApplicationUID, pFormName,
				pAttachmentContentMap, pConfig);

		// Stream Request to load records
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, pDraft,
				mRowLevelFilter, generator);

		// Stream
		selectAllFiltered(pFormName, context);

		// The rows written to pOutput are also returned, so the whole result is held in memory.
		// The streaming variant below keeps nothing.
		return (context.getBOs());
	}

	/**
	 * Output all ATOM data. Uses OutputStream vs. HTTP Stream. Facilitates
	 * generation of ATOM Feed
	 *
	 * @param pFormName
	 * @param pUri
	 * @param pBaseUri
	 * @param pServerBaseUri
	 * @param pAbsoluteServerBaseUri
	 * @param pRequestUri
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pDraft
	 * @param pFormat
	 * @param pOutput
	 * @throws FreedomException
	 */
	public void outputAllStreamingAsATOMFeed(String pFormName, String pUri, URI pBaseUri, URI pServerBaseUri,
			URI pAbsoluteServerBaseUri, URI pRequestUri, List<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pDraft, String pFormat, OutputStream pOutput, Map<String, String> pAttachmentContentMap, NitroConfig pConfig)
					throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		String orgId = String.valueOf(((IHttpHelper) mContext.get("httpHelper")).getOrganizationId());

		IStreamingResultsGenerator generator = new AtomStreamingResultsGenerator(pOutput, helper, pUri, pBaseUri,
				pServerBaseUri, pAbsoluteServerBaseUri, pRequestUri, orgId, mApplicationName, mApplicationUID,
				pFormName, pAttachmentContentMap, pConfig);

		// Stream Request to load records
		StreamingSelectContext context = new StreamingSelectContext(pConstraints, pConstrainsConnector, pDraft,
				mRowLevelFilter, generator);

		// Stream
		selectAllFiltered(pFormName, context);

	}

	/**
	 * Return the UID associated with the Record ID provided
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @return String (UUID) - UUID associated with record ID provided
	 */
	@Override
	public String getRecordUIDForRecordId(String pFormName, String pRecordId)
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		FiltersTuple constraint = new FiltersTuple();
		// The lookup uses the 'id' column under the row filter, so a record the user cannot see
		// gives null.
		constraint.addFilter("id", "equals", pRecordId);

		try
		{
			Map<String, Object> businessObject = helper.selectFiltered(crudService.getSqlConnection(),
					mRowLevelFilter, Arrays.asList(constraint));
			if (businessObject == null)
			{
				return null;
			}
			return (String) businessObject.get("uid");
		}
		catch (FreedomException ex)
		{
			// Checked database errors become unchecked here.
			throw new ServicesPlatformException(ex);
		}
	}

	/**
	 * Retrieve the Process Stage (i.e. 'Complete', 'First Screening' etc)
	 * associated with the record
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @return
	 */
	@Override
	public String getStageIdForBusinessObject(String pFormName, String pRecordId)
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		FiltersTuple constraint = new FiltersTuple();
		constraint.addFilter("uid", "equals", pRecordId);
		// Only the non-draft record is considered.
		constraint.addNullFilter("draft_ownerid");

		return helper.getStageId(crudService.getSqlConnection(), Arrays.asList(constraint));
	}

	// ===================================
	// Nitro Service Generated Form Methods
	// ===================================

	/**
	 * Shortcut for selectAsBusinessObjectHelper without a current user
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pDraftOwner
	 * @param pDoFilter
	 * @param pConnection
	 * @return
	 * @throws FreedomException
	 */
	private Map<String, Object> selectAsBusinessObjectHelper(String pFormName, String pRecordId, String pDraftOwner,
			boolean pDoFilter, Data pConnection) throws FreedomException
	{
		return selectAsBusinessObjectHelper(pFormName, pRecordId, pDraftOwner, null, pDoFilter, pConnection);
	}

	/**
	 * Determines if the Business Object exists for the record id and draft
	 * owner. If the draft owner is null only non-draft records are matched.
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pDraftOwner
	 * @param pSqlConnection
	 * @return
	 * @throws FreedomException
	 */
	private boolean boExists(String pFormName, String pRecordId, String pDraftOwner, Data pSqlConnection)
			throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		FiltersTuple constraint = new FiltersTuple();
		constraint.addFilter("uid", "equals", pRecordId);
		if (pDraftOwner == null)
		{
			constraint.addNullFilter("draft_ownerid");
		}
		else
		{
			constraint.addFilter("draft_ownerid", "equals", pDraftOwner);
		}
		// No row filter is applied, so records the user cannot read still count as existing.
		Map<String, Object> businessObject = helper.select(pSqlConnection, Arrays.asList(constraint), true);
		return businessObject != null;
	}

	/**
	 * Given a form name and record id this function retrieves the record as a
	 * business object. Filtering is done .
	 *
	 * @param pFormName
	 *            - The name of the form.
	 * @param pRecordId
	 *            - the record id.
	 * @param pDraftOwner
	 *            User Name
	 * @return the version of the record that matches the record id passed in
	 *         <code>pRecordId</code>.
	 * @throws FreedomException
	 *             thrown if an error occurs on the nitro layer while attempting
	 *             to retrieve the business object.
	 */
	private Map<String, Object> selectAsBusinessObjectHelper(String pFormName, String pRecordId, String pDraftOwner,
			String pCurrentUser, boolean pDoFilter, Data pConnection) throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		// An unknown form name fails with ServicesPlatformException rather than giving a null
		// result.
		if (helper == null)
		{
			throw new ServicesPlatformException(Messages.ApplicationHandlerBase_CLFNI0321E_InvalidFormName,
					new Object[]
					{pFormName});
		}

		// Set up filter
		FiltersTuple constraint = new FiltersTuple();
		constraint.addFilter("uid", "equals", pRecordId);
		// Without a draft owner only the non-draft record matches. With one, only that user's
		// draft matches.
		if (pDraftOwner == null)
		{
			constraint.addNullFilter("draft_ownerid");
		}
		else
		{
			constraint.addFilter("draft_ownerid", "equals", pDraftOwner);
		}
		try
		{
			// When pDoFilter is false the row-level filter is bypassed, for callers that check
			// access themselves.
			Map<String, Object> businessObject = helper.selectFiltered(pConnection, pDoFilter ? mRowLevelFilter : null,
					Arrays.asList(constraint));
			if (businessObject == null)
			{
				return null;
			}

			// Add information about the form
			businessObject.put("form_name", pFormName);

			// check whether the current user has a draft of this record
			boolean forStage = helper.isSaveSupportedForStage((String) businessObject.get("flow_state"));
			// has_draft is computed only for the non-draft record, when a current user is known
			// and the stage supports saving. A failed lookup just leaves it unset.
			if (forStage && pDraftOwner == null && pCurrentUser != null)
			{
				FiltersTuple tuple = new FiltersTuple();
				tuple.addFilter("uid", "equals", pRecordId);
				tuple.addFilter("draft_ownerid", "equals", pCurrentUser);
				try
				{
					Map<String, Object> draftBusinessObject = helper.selectFiltered(
							pConnection, pDoFilter ? mRowLevelFilter : null,
									Arrays.asList(tuple));
					if (draftBusinessObject != null)
					{
						businessObject.put("has_draft", true);
					}
				}
				catch (Exception ignoreExceptionSinceNotAdraft)
				{
				}
			}
			return businessObject;
		}
		catch (Throwable ex)
		{
			// Every throwable, errors included, is logged and rethrown as FreedomException.
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw new FreedomException(ex);
		}
	}

	/**
	 * returns the key for the given pRecordId
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pConnection
	 * @return
	 * @throws FreedomException
	 */
	private Long selectIdByUid(String pFormName, String pRecordId, Data pConnection)
			throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		Map<String, Object> businessObject = null;
		try
		{
			businessObject = helper.selectIdByUid(pConnection, pRecordId);
		}
		catch (Throwable ex)
		{
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw new FreedomException(ex);
		}

		// The handler's result holds the row key under 'key' as a Long.
		return (Long) businessObject.get("key");
	}

	/**
	 * @return the map of business object handlers
	 */
	public Map<String, IBusinessObjectHandler> getBoList()
	{
		return mHelpersMap;
	}

	/**
	 * This method retreives the metadata fields associated with the form and
	 * key.
	 *
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pKey
	 *            - the unique key identifier for the business object
	 * @return map consisting of key value pairs where the key name is the name
	 *         of the metadata column and the value is the value of the metadata
	 *         column
	 * @throws FreedomException
	 */
	@Override
	public Map<String, String> getMetaDataFieldsFor(String pFormName, String pKey) throws FreedomException
	{
		// A null form name, an unknown form or a null key returns null, and so does any failure in
		// the lookup.
		if (null != pFormName && null != mHelpersMap.get(pFormName) && null != pKey)
		{
			Data sqlConnection = crudService.getSqlConnection();

			// Invoke with the pFormName and pKey with the options
			try
			{
				return mHelpersMap.get(pFormName).getMetaDataFieldsFor(sqlConnection, pKey);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * pFormName = Form Identifier pUid = Record UUID Return Object = Map
	 * with the metadata fields of the record
	 **/
	@Override
	public Map<String, String> getMetaDataFieldsForRecordUid(String pFormName, String pUid)
			throws FreedomException
	{
		if (null != pFormName && null != mHelpersMap.get(pFormName) && null != pUid)
		{
			Data sqlConnection = crudService.getSqlConnection();
			// Invoke with the pFormName and uuid with the options
			try
			{
				return mHelpersMap.get(pFormName).getMetaDataFieldsForUid(sqlConnection, pUid);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Based on Record Id & draft owner find record.
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pDraftOwner
	 *            User Name
	 * @return BO Map which represents a given record
	 * @throws FreedomException
	 */
	@Override
	public Map<String, Object> selectAsBusinessObject(String pFormName, String pRecordId, IUser pDraftOwner)
			throws FreedomException
	{
		return selectAsBusinessObject(pFormName, pRecordId, pDraftOwner, null);
	}

	private Map<String, Object> selectAsBusinessObject(String pFormName, String pRecordId, IUser pDraftOwner,
			IUser pCurrentUser) throws FreedomException
	{
		// Users are reduced to their ids. A null user means no draft owner or no current user.
		return selectAsBusinessObject(pFormName, pRecordId, true,
				((pDraftOwner == null) ? null : pDraftOwner.getUserId()), ((pCurrentUser == null) ? null
						: pCurrentUser.getUserId()));
	}

	private Map<String, Object> selectAsBusinessObject(String pFormName, String pRecordId, boolean pDoFilter,
			String pDraftOwner) throws FreedomException
	{
		return selectAsBusinessObject(pFormName, pRecordId, pDoFilter, pDraftOwner, null);
	}

	private Map<String, Object> selectAsBusinessObject(String pFormName, String pRecordId, boolean pDoFilter,
			String pDraftOwner, String pCurrentUser) throws FreedomException
	{
		// Get Database Connection
		Data sqlConnection = crudService.getSqlConnection();
		return selectAsBusinessObjectHelper(pFormName, pRecordId, pDraftOwner, pCurrentUser, pDoFilter,
				sqlConnection);
	}

	/**
	 * JSON feed from DB (Record Uid)
	 *
	 * @param pFormName
	 * @param pRecordUid
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pDraft
	 * @param pOutput
	 * @throws FreedomException
	 */
	@Override
	public void selectAsJSON(String pFormName, String pRecordUid, List<FiltersTuple> pConstraints,
			String pConstrainsConnector, boolean pDraft, OutputStream pOutput) throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		Boolean metadataParam = getMetaDataParam(pConstraints);

		JSONResultsGenerator generator = new JSONResultsGenerator(helper, pOutput, metadataParam,
				mWorkflowController);

		FiltersTuple constraint = new FiltersTuple();
		constraint.addFilter("uid", "equals", pRecordUid);

		// The uid filter is appended to the caller's list, so a list passed in is changed.
		if (null == pConstraints)
		{
			pConstraints = new ArrayList<FiltersTuple>();
		}
		pConstraints.add(constraint);

		// Stream Request to load records
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, pDraft,
				mRowLevelFilter, generator);

		// Stream
		selectAllFiltered(pFormName, context);
	}

	/**
	 * JSON feed from DB (list of Record Uids)
	 *
	 * @param pFormName
	 * @param pRecordUidList
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pDraft
	 * @param pOutput
	 * @throws FreedomException
	 */
	@Override
	public void selectSomeAsJSON(String pFormName, List<String> pRecordUidList, List<FiltersTuple> pConstraints,
			String pConstrainsConnector, boolean pDraft, OutputStream pOutput) throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		Boolean metadataParam = getMetaDataParam(pConstraints);

		JSONResultsGenerator generator = new JSONResultsGenerator(helper, pOutput, metadataParam,
				mWorkflowController);

		FiltersTuple constraint = new FiltersTuple();
		// The uid filters are joined with OR inside one tuple, which pConstrainsConnector then
		// combines with the caller's tuples. The tuple is appended to the caller's list.
		constraint.setOperator("OR");
		if (null != pRecordUidList && !pRecordUidList.isEmpty())
		{
			for (String recordUid : pRecordUidList)
			{
				constraint.addFilter("uid", "equals", recordUid);
			}
		}

		if (null == pConstraints)
		{
			pConstraints = new ArrayList<FiltersTuple>();
		}
		pConstraints.add(constraint);

		// Stream Request to load records
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, pDraft,
				mRowLevelFilter, generator);

		// Stream
		selectAllFiltered(pFormName, context);
	}

	/**
	 * Generate an ATOM Entry for the record (w/ Rule checks)
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pDraft
	 * @param pURI
	 * @param pBaseUri
	 * @param pServerUri
	 * @param pAbsoluteServerUri
	 * @param pHttpHelper
	 * @return
	 * @throws FreedomException
	 */
	@Override
	public Entry selectAsATOMEntry(String pFormName, String pRecordId, boolean pDraft, String pURI, URI pBaseUri,
			URI pServerUri, URI pAbsoluteServerUri, IHttpHelper pHttpHelper) throws FreedomException
	{
		boolean isDebugEnabled = sLog.isLoggable(Level.FINE);
		// With pDraft the user's own draft is read; otherwise the record is. The same user is
		// passed as current user so that has_draft can be set.
		Map<String, Object> businessObject = selectAsBusinessObject(pFormName, pRecordId,
				(pDraft) ? pHttpHelper.getIUser() : null, pHttpHelper.getIUser());
		if (businessObject == null)
		{
			if (isDebugEnabled)
			{
				sLog.fine(Messages.Groovy_CLFNI0222I_Return_Null.toString());
			}
			return null;
		}
		if (isDebugEnabled)
		{
			sLog.fine("selectAsATOMEntry " + businessObject);
		}
		Entry entry = businessObjectToEntry(pFormName, businessObject, pURI, pBaseUri, pServerUri, pAbsoluteServerUri);
		if (isDebugEnabled)
		{
			sLog.fine("entry = " + entry);
		}
		return entry;
	}

	/**
	 * Decides field visibility from precomputed rule results, the business
	 * object handler and the current stage (e.g. first screening, complete etc).
	 */
	public static class VisibleCalculator
	{
		private Map<String, Object> mRuleResults;
		private IBusinessObjectHandler mBOHandler;
		private String mState;

		public VisibleCalculator(Map<String, Object> pRuleResults, IBusinessObjectHandler pBOHandler, String pState)
		{
			mRuleResults = pRuleResults;
			mBOHandler = pBOHandler;
			mState = pState;
		}

		public boolean isVisible(String fieldName)
		{

			return mBOHandler.isFieldVisible(fieldName, mRuleResults, mState);
		}
	}

	/**
	 * Provide HTML page representing record specified.
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pURI
	 * @param pBaseUri
	 * @param pHttpHelper
	 * @return String (representing HTML page)
	 */
	public String getHTMLFromRecord(String pFormName, String pRecordId, String pURI, URI pBaseUri,
			IHttpHelper pHttpHelper)
	{

		try
		{
			byte[] bytes = selectAsHTML(pFormName, pRecordId, false, pURI, pBaseUri, pHttpHelper);
			if (bytes == null)
			{
				return null;
			}
			// The bytes are decoded with the platform default charset.
			return new String(bytes);
		}
		catch (FreedomException ex)
		{
			throw new ServicesPlatformException(ex);
		}
	}

	/**
	 * Resource returned as HTML. Generated by the HtmlResultsGenerator
	 *
	 * @param pFormName
	 * @param pRecordId
	 * @param pDraft
	 * @param pURI
	 * @param pBaseUri
	 * @param pHttpHelper
	 * @return byte[] -- HTML bytes
	 * @throws FreedomException
	 */
	@Override
	public byte[] selectAsHTML(String pFormName, String pRecordId, boolean pDraft, String pURI, URI pBaseUri,
			IHttpHelper pHttpHelper) throws FreedomException
	{
		// No current user is passed, so has_draft is never set for the HTML view.
		Map<String, Object> businessObject = selectAsBusinessObject(pFormName, pRecordId,
				(pDraft) ? pHttpHelper.getIUser() : null);

		if (businessObject == null)
		{
			if (sLog.isLoggable(Level.FINE))
			{
				String msg = Messages.Groovy_CLFNI0222I_Return_Null.toString();
				sLog.fine(msg);
			}
			return null;
		}
		// The print bindings and the HTML generator read the application of the record here.
		businessObject.put("applicationUID", mApplicationUID);
		// Rule evaluation uses the user of the context's HTTP helper, while the draft owner and
		// tableMode come from pHttpHelper.
		IHttpHelper httpHelper = (IHttpHelper) mContext.get("httpHelper");

		boolean isInline = false;
		// Inline version requires tableMode=inline in request
		if ("inline".equals(pHttpHelper.getParameter("tableMode")))
		{
			isInline = true;
		}

		IBusinessObjectHandler boHelper = mHelpersMap.get(pFormName);
		String formUID = boHelper.getFormUID();
		String formLabel;
		formLabel = mFormUIDLabelMapping.get(formUID);

		// Construct rules -- check if hidden from page, etc
		Map<String, Object> rules = new HashMap<String, Object>();
		// Rules of the form and of every nested handler are merged into one map.
		iterateForRuleMap(mHelpersMap, rules, businessObject, httpHelper.getIUser());

		//VisibleCalculator enables rule checks on fields
		VisibleCalculator calculator = new VisibleCalculator(rules, mHelpersMap.get(pFormName),
				(String)businessObject.get("flow_state"));

		// The print, label, file and custom-attribute maps are looked up by form name. A form
		// missing from a map passes null for that argument.
		HtmlResultsGenerator generator = new HtmlResultsGenerator(pFormName, formLabel, businessObject, calculator,
				httpHelper, mConfig, boHelper, mIsSimpleComposer, mPrintUIMaps.get(pFormName), mOrgId, mApplicationName, //Context from above
				isInline, mDataLabelMaps.get(pFormName), mFileMaps.get(pFormName), mCustomAttMaps.get(pFormName)); //Data / Label Maps

		return generator.getResult();
	}

	private void iterateForRuleMap(Map<String, IBusinessObjectHandler> pMapOfBOHandlers, Map<String, Object> pMapToAddRulesTo,
			Map<String, Object> pBusinessObject, IUser pUser)
	{

		// This walks every handler and, depth first, its nested handlers. Each one gets the part
		// of the business object stored under its map key. Rule maps are merged, so a later
		// handler overwrites an earlier entry with the same name.
		Iterator<Map.Entry<String, IBusinessObjectHandler>> boHandlerIter = pMapOfBOHandlers.entrySet().iterator();
		while (boHandlerIter.hasNext())
		{
			Map.Entry<String, IBusinessObjectHandler> entry = boHandlerIter.next();
			IBusinessObjectHandler boHandler = entry.getValue();
			String boName = entry.getKey();

			String formName = boHandler.getFormName();


			Object getBoList = pBusinessObject.get(boName);

			IRuleEngine ruleEngine = boHandler.getRuleEngine();

			Map<String, Object> rules = ruleEngine.getRuleMap(getBoList, boHandler, formName, getRunningApplication(),
					pBusinessObject);
			pMapToAddRulesTo.putAll(rules);

			// If there are still more helpers to access, iterate through those
			// too
			if (!boHandler.getHelpersMap().isEmpty())
			{
				iterateForRuleMap(boHandler.getHelpersMap(), pMapToAddRulesTo, pBusinessObject, pUser);
			}
		}
	}

	/**
	 * Delete the business object with the given key.<br/>
	 * This method will not check whether the caller has proper access to the
	 * delete the object. To be used when the caller is certain whether the
	 * object should be deleted or not.<br/>
	 *
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pKey
	 *            - the unique key identifier for the business object
	 * @param pExceptionOnPermissionFailure
	 *            - not used, no permission check is made
	 * @throws FreedomException
	 *             problems actually deleting the form instance
	 * @return always true
	 */

	public boolean deleteNoACL(String pFormName, String pKey, boolean pExceptionOnPermissionFailure)
			throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		Data sqlConnection = crudService.getSqlConnection();
		// Attachments are released before the row is removed. No workflow call, access check or
		// event is made.
		resetAttachedFiles(mOrgId, helper.getApplicationUID(), helper.getFormUID(), pKey);

		FiltersTuple constraint = new FiltersTuple();
		constraint.addFilter("key", "equals", pKey);
		helper.delete(sqlConnection, Arrays.asList(constraint));

		return true;
	}

	/**
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pRecordId
	 *            - the unique Id identifier for the business object
	 * @param pExceptionOnPermissionFailure
	 *            - A value of true will throw a
	 *            ServicesAuthenticationException if the current user doesn't
	 *            have the permissions to delete the instance specified.
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @throws FreedomException
	 *             problems actually deleting the form instance
	 * @return true if a delete took place. See !pExceptionOnPermissionFailure
	 *         for more on this.
	 */

	@Override
	public boolean delete(String pFormName, String pRecordId, String pDraftOwnerId,
			boolean pExceptionOnPermissionFailure, boolean pDirectUserAction)
					throws FreedomException
	{

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		Data sqlConnection = crudService.getSqlConnection();
		FiltersTuple constraint;

		// The record is read without row filtering, leaving the decision to the workflow access
		// check below. A missing record fails with ServicesPlatformException.
		Map<String, Object> businessObject = selectAsBusinessObject(pFormName, pRecordId, false, pDraftOwnerId);
		if (null == businessObject)
		{
			throw new ServicesPlatformException();
		}
		// When pExceptionOnPermissionFailure is false, a denied delete just returns false, which
		// lets batch deletes skip the record.
		if (false == mWorkflowController.accessCheck((IHttpHelper) mContext.get("httpHelper"), businessObject,
				pExceptionOnPermissionFailure, false))
		{
			return false; // Batch Op, access Failure doesn't throw exception
		}
		// The workflow controller is told before the row is removed.
		mWorkflowController.deleteInstance(pFormName, businessObject);
		Object keyObj = businessObject.get("key");
		// The key may come back as a non-string value, so attachments are released under its
		// string form.
		String key = keyObj instanceof String ? (String) keyObj : keyObj.toString();
		resetAttachedFiles(mOrgId, helper.getApplicationUID(), helper.getFormUID(), key);

		constraint = new FiltersTuple();
		constraint.addFilter("uid", "equals", pRecordId);
		if (pDraftOwnerId == null)
		{
			constraint.addNullFilter("draft_ownerid");
		}
		else
		{
			constraint.addFilter("draft_ownerid", "equals", pDraftOwnerId);
		}
		// The row is deleted by uid and draft owner, under the row filter.
		helper.deleteFiltered(sqlConnection, mRowLevelFilter, Arrays.asList(constraint));
		// Deleting the record itself also removes all drafts of it. Deleting a draft leaves the
		// record and the other drafts in place.
		if (pDraftOwnerId == null)
			deleteDrafts(pFormName, null, pRecordId);
		emitEvent("builder/data/delete/user", pFormName, pRecordId, businessObject);
		return true;

	}

	/**
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pConstraints
	 *            - filters used to create query on instances to delete
	 * @param pConstrainsConnector
	 *            - relationship of the filters and queries in
	 *            <code>pConstraints</code>
	 * @param pIncludeDrafts
	 *            - when <code>true</code> this method will delete draft form
	 *            instances or regular form instances independent of the
	 *            <code>draft_owner</code> column value.
	 * @throws FreedomException
	 * @return number of form instances that were deleted
	 */

	@Override
	public int deleteAll(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pIncludeDrafts, boolean pDirectUserAction)
					throws FreedomException
	{
		// Use ACLs to select instances to delete
		Map<String, Object> boListCountMap = selectAllAsBusinessObject(pFormName, pConstraints,
				pConstrainsConnector, pIncludeDrafts);
		List<Map<String, Object>> boList = (List<Map<String, Object>>) boListCountMap.get("list");

		// delete those instances
		int deleteCount = 0;
		// Candidates come from the ACL-filtered select. Each delete runs with exceptions off, so
		// records the user may not delete are skipped and not counted.
		for (Map<String, Object> bo : boList)
		{
			String uid = BusinessObjectHandlerBase.getNonNullString(bo.get("uid"));
			String draftOwnerId = (String) bo.get("draft_ownerid");
			if (delete(pFormName, uid, draftOwnerId, false, pDirectUserAction))
			{
				++deleteCount;
			}
		}
		return deleteCount;
	}

	/**
	 * no ACL selection -- intended for delete
	 */

	public int deleteAllNoACL(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector)
			throws FreedomException
	{
		// No row filter is passed, so the selection ignores the current user.
		BOListSelectContext context = new BOListSelectContext(pConstraints, pConstrainsConnector, false, null, null);

		selectAll(pFormName, context);

		List<Map<String, Object>> boList = context.getBOs();

		int deleteCount = 0;
		// deleteNoACL always returns true, so the count equals the number of rows selected.
		for (Map<String, Object> bo : boList)
		{
			String key = BusinessObjectHandlerBase.getNonNullString(bo.get("key"));
			if (deleteNoACL(pFormName, key, false))
			{
				++deleteCount;
			}
		}

		return deleteCount;
	}

	/**
	 * Save a draft. In absence of draft for form we still store a
	 * draft if the saveDraft call has been made by the user.
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pBusinessObject
	 * @return the draft or null if there are permissions problems with making
	 *         the draft
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 */
	public Map<String, Object> saveDraftFromBusinessObject(IHttpHelper pHttpHelper, String pFormName,
			Map<String, Object> pBusinessObject,
			Map<String, Object> pMetadata, boolean pInsertNormal, UpdateOptions pUpdateOptions)
					throws FreedomException, ServiceAuthenticationException
	{
		Map<String, Object> original = null;
		// A draft belongs to the ownerid the object arrives with. The anonymizing below does not
		// change draft_ownerid.
		pBusinessObject.put("draft_ownerid", pBusinessObject.get("ownerid"));
		String recordUID = (String) pBusinessObject.get("uid");
		if (pUpdateOptions.mServerOverridesCreationAndUpdatedDates)
		{
			pBusinessObject.put("updated", new Timestamp((new Date()).getTime()));
		}

		// check to see if the draft should be an insert, update or conflict
		Data sqlConnection = crudService.getSqlConnection();
		// Outside ST_Start a draft must shadow an existing record. The stored non-draft record is
		// read under the row filter, its stage must equal the draft's, and its header fields
		// overwrite the draft's, so only field values come from the caller.
		if (!("ST_Start".equals(pBusinessObject.get("flow_state"))))
		{
			// check for conflict against owner and draft owner
			original = selectAsBusinessObject(pFormName, recordUID, null);

			String draftStage = (String) pBusinessObject.get("flow_state");
			String originalStage = (String) original.get("flow_state");
			if (draftStage != null && !draftStage.equals(originalStage))
			{
				throw new ServicesPlatformException();
			}
			pBusinessObject.put("title", original.get("title"));
			pBusinessObject.put("creation_time", original.get("creation_time"));
			pBusinessObject.put("updaterid", original.get("updaterid"));
			pBusinessObject.put("updated", original.get("updated"));
			pBusinessObject.put("flow_state", original.get("flow_state"));
			pBusinessObject.put("invitecode", original.get("invitecode"));
			pBusinessObject.put("ownerid", original.get("ownerid"));
			pBusinessObject.put("form_name", original.get("form_name"));
			// Any earlier draft of this record by this user is dropped, so each user keeps at most
			// one draft per record.
			deleteDrafts(pFormName, pHttpHelper.getIUser().getUserId(), recordUID);
		}
		else
		{
			// check for conflict as the draft does not record the stage at
			// ST_Start
			if (boExists(pFormName, recordUID, null, sqlConnection))
			{
				throw new ServicesPlatformException();
			}
			if (pUpdateOptions.mServerOverridesCreationAndUpdatedDates)
			{
				pBusinessObject.put("creation_time", new Timestamp((new Date()).getTime()));
			}
			// At ST_Start each user keeps a single draft per form, because all of the user's
			// start-stage drafts are removed first.
			deleteDrafts(pFormName, pHttpHelper.getIUser().getUserId(), null);
		}

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		Map<String, Object> reservedMap = new HashMap<String, Object>();
		pBusinessObject.put("_reserved", reservedMap);
		helper.updateAttachmentFileNames(pBusinessObject);
		// get current state and from that see if current user should override
		// owner and updater
		String currentFlowState = pBusinessObject.get("flow_state").toString();
		// Anonymity is decided by the draft's stage after the header copy above.
		boolean forceAnon = isStageInFormForceAnonymous(pFormName, currentFlowState);
		if (forceAnon)
		{
			IUser anonUser = pHttpHelper.getIUser().getContainer().getUserModel()
					.getGuestUser(pHttpHelper.getIUser().getOrg().getOrgId());
			pBusinessObject.put("author_name", anonUser.getDisplayName());
			pBusinessObject.put("author_email", anonUser.getEmail());
			pBusinessObject.put("updater_name", anonUser.getDisplayName());
			pBusinessObject.put("ownerid", anonUser.getUserId());
			pBusinessObject.put("updaterid", anonUser.getUserId());
		}
		// insert into data store
		String keyID = helper.insertFiltered(sqlConnection, pBusinessObject, original, mRowLevelFilter, pUpdateOptions,
				null);
		// update file attachments
		Map<String, String> attachmentIds = helper.getAttachmentIds(pBusinessObject);
		// old_id is set to the new draft row key only for the attachment update, and is then
		// restored to the caller's value.
		Object oldId = pBusinessObject.get("old_id");
		pBusinessObject.put("old_id", keyID);
		// The current user is passed as draft user, so a record holding a copied attachment is
		// re-stored as that user's draft.
		updateAttachedFiles(helper, sqlConnection, attachmentIds, String
				.valueOf(pHttpHelper.getOrganizationId()), helper.getApplicationUID(), helper.getFormUID(), recordUID, pHttpHelper
						.getIUser(), keyID, pBusinessObject, pUpdateOptions);
		pBusinessObject.put("old_id", oldId);
		// perform post draft save actions
		String label = getFormLabelFromUID(helper.getFormUID());
		String button = (String) pBusinessObject.get("pressed_button");
		String email = null;
		// The notification address is the current user's own, and it is used only when the
		// notificationemail parameter is 'true'.
		if (Boolean.parseBoolean(pHttpHelper.getParameter("notificationemail")))
		{
			email = pHttpHelper.getIUser().getEmail();
		}
		String viewUrl = getViewUrl(pHttpHelper, pFormName, recordUID, true, (String) pBusinessObject.get("flow_state"));
		mWorkflowController.performPostDraftSaveActions(label, pFormName, button, email, viewUrl);
		if (!pUpdateOptions.mReturnUpdatedBO)
		{
			return null;
		}
		// return value
		Map<String, Object> boToReturn = selectAsBusinessObjectHelper(pFormName, recordUID, pHttpHelper.getIUser()
				.getUserId(), false, sqlConnection);
		// do not do the filter here. Only filter if the flow state
		// is not a start stage
		helper.insertCompleted(boToReturn);
		// A start-stage draft is always returned. Drafts at other stages are hidden when the read
		// filter excludes them, but only for normal inserts.
		if (pInsertNormal && !("ST_Start".equals(boToReturn.get("flow_state"))))
		{
			boolean isFiltered = mRowLevelFilter.isFilteredRead(sqlConnection, helper.getFormUID(), helper
					.getApplicationUID(), boToReturn);
			if (isFiltered)
			{
				boToReturn = null;
			}
		}
		return boToReturn;
	}

	/**
	 * Add a business object passed to it as a map of key value pairs
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pBusinessObject
	 * @param pMetadata
	 * @param pInsertNormal
	 * @param pUpdateOptions
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @return the business object passed in if it was successfully added
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 *             -- if the user does not have the permission to perform the
	 *             actions to build or support the current flow state.
	 */
	public Map<String, Object> insertFromBusinessObject(IHttpHelper pHttpHelper, String pFormName,
			Map<String, Object> pBusinessObject,
			Map<String, Object> pMetadata, boolean pInsertNormal, UpdateOptions pUpdateOptions, boolean pDirectUserAction)
					throws FreedomException, ServiceAuthenticationException
	{
		Data sqlConnection = crudService.getSqlConnection();

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		// Any _reserved content sent by the caller is discarded here. The stage read back from
		// this map at the end of the normal path can only come from the steps in between.
		Map<String, Object> reservedMap = new HashMap<String, Object>();
		pBusinessObject.put("_reserved", reservedMap);
		pBusinessObject.put("form_name", pFormName);

		// initial state should be set to the start state and then rules should
		// be calculated.
		// The exception is if the force stage option is set; then the caller has
		// defined the initial state.
		String currentFlowState;

		IUser user = pHttpHelper.getIUser();

		// A user action may choose its own starting stage only when mForceStage is set and the
		// user owns the application. Any other user action starts at ST_Start. Calls made by code
		// keep the flow_state they bring.
		if (pDirectUserAction)
		{
			if (pUpdateOptions.mForceStage)
			{
				if (!user.isOwnerOfApplication(mApplicationUID))
				{
					// Forcing a stage is refused with HTTP 403 for anyone who is not an owner of
					// this application.
					throw new WebApplicationException(403);
				}
				// With a forced stage, flow_state must already be in the object. It is read with
				// toString, so a missing value fails here.
				currentFlowState = pBusinessObject.get("flow_state").toString();
			}
			else
			{
				currentFlowState = "ST_Start";
				pBusinessObject.put("flow_state", currentFlowState);
			}
		}
		else
		{
			currentFlowState = pBusinessObject.get("flow_state").toString();
		}

		// Anonymity is decided by the stage the record enters with, before any transition runs.
		boolean forceAnon = isStageInFormForceAnonymous(pFormName, currentFlowState);

		IUser iUser = pHttpHelper.getIUser();
		String recordId = (String) pBusinessObject.get("uid");

		String draftKey = null;

		// Stage rules are computed once, against the object as received, and reused by every
		// transition and action call below.
		Map<String, Object> rulesResults = getStageRulesResults(iUser, pFormName, pBusinessObject);

		if (pUpdateOptions.mServerOverridesCreationAndUpdatedDates)
		{
			// update the creation_time and updated
			Timestamp now = new Timestamp((new Date()).getTime());
			pBusinessObject.put("creation_time", now);
			pBusinessObject.put("updated", now);
		}

		// Check user supplied UIDs
		// Check whether BO is a draft. If so, take over the key of the draft
		// Otherwise reject duplicate UIDs.
		//
		if (pBusinessObject.get("draft_ownerid") != null && ((String) pBusinessObject.get("draft_ownerid")).length() > 0)
		{
			// A non-empty draft_ownerid marks the object as the submission of a draft. The user's
			// draft with the same uid is looked up. If it is found, its row key is reused, its
			// attachments are released, and draft_ownerid is cleared so the row becomes a normal
			// record. If no draft is found, the object is inserted with draft_ownerid as given.
			String uid = (String) pBusinessObject.get("uid");
			Map<String, Object> original = selectAsBusinessObject(pFormName, uid, iUser);
			if (original != null)
			{
				draftKey = original.get("key").toString();
				// update the file attachments for a new form instance
				resetAttachedFiles(mOrgId, mApplicationUID, helper.getFormUID(), draftKey);
				pBusinessObject.put("draft_ownerid", null);
			}
		}
		else if (pUpdateOptions.mDoNonReference)
		{
			// Outside the draft case, a non-reference insert rejects a uid that a stored row
			// already carries.
			FiltersTuple constraint = new FiltersTuple();
			String currentUID = (String) pBusinessObject.get("uid");

			constraint.addFilter("uid", "equals", currentUID);
			Map<String, Object> found = helper.select(sqlConnection, Arrays.asList(constraint), true);
			if (null != found)
			{
				throw new FreedomException(Messages.ApplicationHandlerBase_CLFNI0033E_DupliateFormInstanceUID, new Object[]
						{ currentUID });
			}
		}

		if (pInsertNormal)
		{
			// Only signed-in users are limited to one record on a one-per-user form. Guest
			// submissions are never checked.
			if (isOneItemPerUserForm(pFormName)) // For 1 per user Forms,
			{
				if (!iUser.isGuestUser())
				{
					if (isRecordExistsForCurrentUser(pHttpHelper, pFormName))
					{
						throw new UseUserException(Messages.ApplicationHandlerBase_CLFNI0034E_OnlyOneSubmissionPerUser);
					}
				}
			}

			// check CREATE ACL on BO
			mWorkflowController.accessCheck(pHttpHelper, pBusinessObject, true, pUpdateOptions.mForceStage);

			// On force-anonymous stages the author, owner and updater are replaced by the
			// organization's guest user. This runs after the create check, which still sees the
			// real user.
			if (forceAnon)
			{
				IUser anonUser = iUser.getContainer().getUserModel().getGuestUser(iUser.getOrg().getOrgId());
				pBusinessObject.put("author_name", anonUser.getDisplayName());
				pBusinessObject.put("author_email", anonUser.getEmail());
				pBusinessObject.put("updater_name", anonUser.getDisplayName());
				pBusinessObject.put("ownerid", anonUser.getUserId());
				pBusinessObject.put("updaterid", anonUser.getUserId());
			}

			// The transition to the first stage is made with no previous stage, and then the
			// PRE_UPDATE actions run. With mForceStage the caller's stage is kept, and no
			// transition or action runs anywhere in this method.
			if (!pUpdateOptions.mForceStage)
			{
				mWorkflowController.makeTransition(pHttpHelper.getUser(), pFormName, pBusinessObject,
						pMetadata, null, rulesResults); // CREATE uses oldFlowState = null
				mWorkflowController.runTransitionActions(pFormName, pBusinessObject, pMetadata,
						null, "PRE_UPDATE", pHttpHelper, rulesResults);

				// fixup ACL from stage
				// TODO We had to rethrough the ACL because when we did a
				// performPostTransactionActions the workflow controller's
				// helper threw off an internal exception. We should find an
				// alternate solution and refactor those lines of code.
				mWorkflowController.setupAccessCheck(pHttpHelper, pBusinessObject);
			}

		}

		else if (forceAnon)
		{
			// Non-normal inserts skip access checks and transitions, but they are still anonymized
			// on force-anonymous stages.
			IUser anonUser = iUser.getContainer().getUserModel().getGuestUser(iUser.getOrg().getOrgId());
			pBusinessObject.put("author_name", anonUser.getDisplayName());
			pBusinessObject.put("author_email", anonUser.getEmail());
			pBusinessObject.put("updater_name", anonUser.getDisplayName());
			pBusinessObject.put("ownerid", anonUser.getUserId());
			pBusinessObject.put("updaterid", anonUser.getUserId());
		}

		helper.updateAttachmentFileNames(pBusinessObject);

		if (pInsertNormal)
		{
			// notifiers require this even before storage; later the local
			// variables will be updated. The inviteUrl is not expected to
			// change.
			pBusinessObject.put("viewUrl", getViewUrl(pHttpHelper, pFormName, recordId, false, (String) pBusinessObject
					.get("flow_state")));
			// The invite URL carries the record uid and the trimmed invite code. An empty code
			// leaves the parameter out.
			pBusinessObject.put("inviteUrl", getInviteUrl(pHttpHelper, pFormName, recordId,
					BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("invitecode"))));

			// The transition is made a second time, now that the URLs are in the object, and is
			// followed by the PRE_STORE actions.
			if (!pUpdateOptions.mForceStage)
			{
				mWorkflowController.makeTransition(pHttpHelper.getUser(), pFormName, pBusinessObject,
						pMetadata, null, rulesResults);
				mWorkflowController.runTransitionActions(pFormName, pBusinessObject, pMetadata, null,
						"PRE_STORE", pHttpHelper, rulesResults);
			}

			// Validation failures from the handler surface as FreedomException.
			if (pUpdateOptions.mValidateData)
			{
				try
				{
					helper.validateBusinessObject(pBusinessObject, iUser);
				}
				catch (ServiceException ex)
				{
					throw new FreedomException(ex);
				}
			}
			// The stage the transition chose is taken from the _reserved map and becomes the
			// stored flow_state.
			if (!pUpdateOptions.mForceStage)
			{
				pBusinessObject.put("flow_state", ((Map<String, Object>) pBusinessObject.get("_reserved")).get("flow_state"));
			}
		}
		else
		{
			// Non-normal inserts are sanitized instead of validated, and only when mSanitizeData
			// is set.
			if (pUpdateOptions.mSanitizeData)
			{
				try
				{
					helper.sanitizeBusinessObject(pBusinessObject, iUser);
				}
				catch (ServiceException ex)
				{
					throw new FreedomException(ex);
				}
			}
		}

		// Add Details Depending on Action.
		String key;
		if (draftKey != null)
		{
			// A normal insert was already validated above, so mValidateData is switched off for
			// this update and set back afterwards. pUpdateOptions belongs to the caller, and
			// insertFromWorkbook reuses one options object for every row, so the flag must be
			// restored.
			boolean toRestoreValidateDataUpdateOption = false;
			if (pUpdateOptions.mValidateData && pInsertNormal)
			{
				pUpdateOptions.mValidateData = false;
				toRestoreValidateDataUpdateOption = true;
			}
			// The draft row is updated in place under the uid, checked against the stage the
			// record entered with.
			helper.updateFiltered(sqlConnection, pBusinessObject, recordId, iUser, mRowLevelFilter, pUpdateOptions, currentFlowState);
			if (toRestoreValidateDataUpdateOption)
			{
				pUpdateOptions.mValidateData = true;
			}
			key = draftKey;
		}
		else
		{
			// New rows get their key from the insert.
			key = helper.insertFiltered(sqlConnection, pBusinessObject, null, mRowLevelFilter, pUpdateOptions, currentFlowState);
		}

		// Attachments are bound to the final key. No draft user is passed, so an attachment held
		// by another row is copied for this record.
		Map<String, String> attachmentIds = helper.getAttachmentIds(pBusinessObject);
		updateAttachedFiles(helper, sqlConnection, attachmentIds, String
				.valueOf(pHttpHelper.getOrganizationId()), helper.getApplicationUID(), helper.getFormUID(), recordId, null, key, pBusinessObject, pUpdateOptions);
		// Once the record is stored, all of this user's start-stage drafts of the form are
		// removed.
		deleteDrafts(pFormName, user.getUserId(), null);
		// The application is taken from the request attribute. If it is absent, emitEvent looks it
		// up from the filter user's organization.
		IApplication<?> app = (IApplication<?>) pHttpHelper.getAttribute(IApplication.class.getName());
		if (pDirectUserAction)
		{
			emitEvent("builder/data/insert/user", app, pFormName, recordId, pBusinessObject);
		}
		else
		{
			emitEvent("builder/data/insert/code", app, pFormName, recordId, pBusinessObject);
		}
		if (pInsertNormal)
		{
			// The POST_STORE actions get the stored key.
			pBusinessObject.put("key", key);
			if (!pUpdateOptions.mForceStage)
			{
				mWorkflowController.runTransitionActions(pFormName, pBusinessObject, pMetadata, null, "POST_STORE",
						pHttpHelper, rulesResults);// perform post storage transition actions
			}
		}

		// With mReturnUpdatedBO off the caller gets null, even on success.
		if (!pUpdateOptions.mReturnUpdatedBO)
		{
			return null;
		}
		else
		{
			// The returned map holds only the numeric row key under 'key' and the uid under
			// 'uid'.
			if (pUpdateOptions.mReturnOnlyUid)
			{
				// there is scenario where you just want the key to be returned.
				Long id = selectIdByUid(pFormName, recordId, sqlConnection);
				Map<String, Object> bo = new HashMap<String, Object>();
				bo.put("key", id);
				bo.put("uid", recordId);
				return bo;
			}

			// The stored record is re-read without row filtering. A normal insert then returns
			// null when the read filter excludes the record for the current user.
			Map<String, Object> boToReturn = selectAsBusinessObjectHelper(pFormName, recordId,
					null, false, sqlConnection);
			helper.insertCompleted(boToReturn);

			if (null != boToReturn && pInsertNormal)
			{
				boolean isFiltered = mRowLevelFilter.isFilteredRead(sqlConnection, helper.getFormUID(),
						helper.getApplicationUID(), boToReturn);
				if (isFiltered)
				{
					boToReturn = null;
				}
			}
			return boToReturn;

		}
	}

	/**
	 * Delete drafts for a given user for a specific form
	 *
	 * @param pFormName
	 * @param pUserId
	 * @param pInstanceUID
	 * @throws FreedomException
	 */
	protected void deleteDrafts(String pFormName, String pUserId, String pInstanceUID) throws FreedomException
	{
		List<FiltersTuple> constraints = new ArrayList<FiltersTuple>();
		FiltersTuple tuple = new FiltersTuple();
		constraints.add(tuple);
		// There are three modes. Without an instance uid, all of the user's start-stage drafts of
		// the form are removed. Without a user, every user's draft of the instance is removed.
		// With both, only that user's draft of that instance is removed. All modes go through
		// deleteAllNoACL, so no access checks are made.
		if (pInstanceUID == null)
		{
			tuple.addFilter("draft_ownerid", "equalsEmbed", pUserId);
			// Don't delete public drafts, only "real" drafts
			tuple.addFilter("flow_state", "equalsEmbed", "ST_Start");
			deleteAllNoACL(pFormName, constraints, "AND");
		}
		else if (pUserId == null)
		{
			// public draft

			// For now remove publish drafts too, because thinking editing
			// Anonymous Docs will more likely mean clearing out any stray
			// version of the doc in this case. Can change later if so desired.
			tuple.addFilter("uid", "equals", pInstanceUID);
			// This matches only rows whose draft_ownerid is set, so the record itself is never
			// removed.
			tuple.addNullFilter("draft_ownerid", "notequals");
			deleteAllNoACL(pFormName, constraints, "AND");
		}
		else
		{
			tuple.addFilter("draft_ownerid", "equals", pUserId);
			tuple.addFilter("uid", "equals", pInstanceUID);
			deleteAllNoACL(pFormName, constraints, "AND");
		}
	}

	/**
	 * in case of draft handle associated file attachments
	 *
	 * @param pConnection
	 * @param helper
	 *            - the business object handler
	 * @param pAttachmentIds
	 *            - the map of attachment ids and uuids that will be updated as
	 *            in-use
	 * @param pOrgId
	 *            - the organization id
	 * @param pApplicationUID
	 *            - the application id
	 * @param pFormUID
	 *            - the unique form id
	 * @param pRecordId
	 *            - the record unique id
	 * @param pDraftUser
	 *            - the draft uset
	 * @param pRecordKey
	 *            - the record unique key
	 * @param pBusinessObject
	 * @param pUpdateOptions
	 * @throws FreedomException
	 */
	protected void updateAttachedFiles(IBusinessObjectHandler helper, Data pConnection,
			Map<String, String> pAttachmentIds, String pOrgId, String pApplicationUID,
			String pFormUID, String pRecordId, IUser pDraftUser, String pRecordKey, Map<String, Object> pBusinessObject,
			UpdateOptions pUpdateOptions) throws FreedomException
	{
		// Reference-only updates leave attachments untouched.
		if (pUpdateOptions.mDoReferences && !pUpdateOptions.mDoNonReference)
			return;
		IAttachmentData attachmentData = RootModelImpl.sDataStoreFactory.getAttachmentData();
		Iterator<String> iter = pAttachmentIds.keySet().iterator();

		while (iter.hasNext())
		{
			String id = iter.next();
			String uid = pAttachmentIds.get(id);
			// Each entry maps an attachment id to the uuid the client holds. Both must match a
			// stored attachment of this org and application, so an unknown id, or a blank or
			// mismatched uuid, fails the whole save.
			IAttachment attachment = attachmentData.getReducedAttachmentById(pOrgId, pApplicationUID, id);

			if (attachment == null)
			{
				throw new ServicesPlatformException(Messages.ApplicationHandlerBase_CLFNI0314E_InvalidId, new String[]
					{ id.toString() });
			}
			if (StringUtils.isBlank(uid) || !uid.equals(attachment.getUuid()))
			{
				throw new ServicesPlatformException(Messages.ApplicationHandlerBase_CLFNI0313E_MismatchedUid, new String[]
					{ id.toString(), uid });
			}
			if (attachment.getInUse() == 1)
			{
				// it's in use, check if it's associated with the current record
				// or not
				String parentId = attachment.getItemId();
				// If the attachment is already bound to this record key, there is nothing to do.
				if (StringUtils.isNotBlank(parentId) && parentId.equals(pRecordKey))
				{
					// it's in use by the same record - nothing to do
					sLog.debug("updateAttachedFiles. Attachment is already in use by the same parent.");
					continue;
				}
				else
				{
					// in a draft scenario or possible duplicate load thru file
					// upload after insert
					// either way we want to make a new copy of file.
					attachment = attachmentData.getAttachmentById(pOrgId, pApplicationUID, id);
					// The copy is bound to this record key and marked in use. The object is
					// pointed at the copy's id and uuid, and the record is stored again so the row
					// refers to them.
					IAttachment newAttachment = copyAttachment(pConnection, attachment, pRecordKey);
					helper.updateAttachmentId(pBusinessObject, id, newAttachment.getId(), newAttachment.getUuid());
					helper.updateFiltered(pConnection, pBusinessObject, pRecordId, pDraftUser, mRowLevelFilter, pUpdateOptions, null);
					continue; // for now --- just always insert in this method
				}
			}

			// Mark as in use
			//
			int updatedRecords = attachmentData.markAttachmentAsInUse(pOrgId, id, pApplicationUID, pFormUID,
					pRecordKey, attachment.getItemId());

			// Exactly one row must change. Any other count fails the save.
			if (1 != updatedRecords)
			{
				String msg = Messages.Groovy_CLFNI0223W_Invalid_Id.toString();
				if (sLog.isLoggable(Level.SEVERE))
				{
					sLog.severe(msg);
				}
				throw new FreedomException(msg);
			}
		}

	}

	protected String getFormLabelFromUID(String pFormUID)
	{
		return mFormUIDLabelMapping.get(pFormUID);

	}

	/**
	 * Create an in-use copy of an attachment for the given record key
	 *
	 * @param pConnection
	 * @param pOldAttachment
	 * @param pKey
	 * @return IAttachment
	 */
	protected IAttachment copyAttachment(Data pConnection, IAttachment pOldAttachment, String pKey)
	{
		// The copy gets a new creation time plus the old content, file name, content type,
		// application and form. It is stored before being returned.
		IAttachment attachment = RootModelImpl.sDataStoreFactory.createAttachment();
		attachment.setCreationTime((Timestamp) TimestampUtils.adjustDateForInboundToPureQuery(new Timestamp(new Date().getTime())));
		attachment.setApplicationId(BusinessObjectHandlerBase.getNonNullString(pOldAttachment.getApplicationId()));
		attachment.setFormId(BusinessObjectHandlerBase.getNonNullString(pOldAttachment.getFormId()));
		attachment.setItemId(pKey);
		attachment.setInUse((short) 1);
		attachment.setContent(pOldAttachment.getContent());
		attachment.setFileName(BusinessObjectHandlerBase.getNonNullString(pOldAttachment.getFileName()));
		attachment.setContentType(BusinessObjectHandlerBase.getNonNullString(pOldAttachment.getContentType()));

		RootModelImpl.sDataStoreFactory.getAttachmentData().createAttachment(attachment);

		return attachment;
	}

	/**
	 * Mark the attachments of the given item as not in use
	 * 
	 * @param pOrgId
	 *            - the organization id
	 * @param pApplicationUID
	 *            - the application id
	 * @param pFormUID
	 *            - the unique form id
	 * @param pItemID
	 *            - the parent key value
	 */
	protected void resetAttachedFiles(String pOrgId, String pApplicationUID, String pFormUID, String pItemID)
	{
		RootModelImpl.sDataStoreFactory.getAttachmentData().markAttachmentsAsNotInUse(pOrgId, pApplicationUID, pFormUID,
				pItemID);
	}

	/**
	 * Save a JSON object as a draft
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pObjNode
	 *            - the JSONObject that is do be stored into the form instance
	 * @param pUri
	 *            - URI location for current request
	 * @param pBaseUri
	 *            - the base URI for current request (including the form
	 *            information)
	 * @param pServerURI
	 *            - the server URI location (excluding the form information)
	 * @param pInsertNormal
	 *            - too large and complicated description, see POST request for
	 *            more details
	 * @param pUpdateOptions
	 *            - UpdateOptions object
	 * @param pKey
	 *            - the key of the business object
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 * @return uid of the saved draft
	 */
	@Override
	public String saveDraftFromJSON(IHttpHelper pHttpHelper, String pFormName, ObjectNode pObjNode,
			String pUri, URI pBaseUri, URI pServerURI, boolean pInsertNormal,
			UpdateOptions pUpdateOptions, String pKey) throws FreedomException, ServiceAuthenticationException
	{
		IUser currentUser = mRowLevelFilter.getIUser();
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		String returnValue = null;

		try
		{
			// This is the same guest substitution as in parseBusinessObject, without the import
			// exception.
			if (!currentUser.isGuestUser() && mWorkflowController.isGuestAllowed(pHttpHelper)
					&& !mWorkflowController.isMoreThanGuestAuthorized(pHttpHelper))
			{
				currentUser = currentUser.getContainer().getUserModel().getGuestUser(currentUser.getOrg().getOrgId());
			}
		}
		catch (Exception ex)
		{
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw new RuntimeException(ex);
		}

		JSON2BusinessObject json2BO = new JSON2BusinessObject(currentUser, helper);
		Map<String, Object> businessObject = json2BO.generateBusinessObject(pObjNode, pKey);
		Map<String, Object> metadata = new HashMap<String, Object>();
		Map<String, Object> bo = saveDraftFromBusinessObject(pHttpHelper, pFormName, businessObject, metadata, pInsertNormal, pUpdateOptions);

		if (bo == null)
		{
			return null;
		}

		returnValue = bo.get("uid").toString();
		return returnValue;
	}

	/**
	 * Save a draft from an ATOM entry and return the saved draft as an ATOM
	 * entry.
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pEntry
	 * @param pUri
	 *            - used to generate edit link
	 * @param pBaseUri
	 * @param pServerURI
	 * @param pInsertNormal
	 * @param pUpdateOptions
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 */
	@Override
	public Entry saveDraftFromATOMEntry(IHttpHelper pHttpHelper, String pFormName, Entry pEntry,
			String pUri, URI pBaseUri, URI pServerURI, boolean pInsertNormal, UpdateOptions pUpdateOptions)
					throws FreedomException, ServiceAuthenticationException
	{
		Map<String, Object> businessObject = parseBusinessObject(pHttpHelper, pFormName, pEntry);
		Map<String, Object> metadata = parseMetadata(pHttpHelper, pFormName, pEntry);

		Map<String, Object> bo = saveDraftFromBusinessObject(pHttpHelper, pFormName, businessObject, metadata, pInsertNormal, pUpdateOptions);

		if (bo == null)
		{
			return null;
		}

		URI editUri;
		try
		{
			UriBuilder builder = RuntimeDelegate.getInstance().createUriBuilder().uri(new URI(pUri));
			// The edit URI is the request URI with the draft uid appended as a path segment.
			editUri = builder.segment("{0}").build(((String) bo.get("uid")));
		}
		catch (IllegalArgumentException ex)
		{
			throw new ServicesPlatformException(ex);
		}
		catch (URISyntaxException ex)
		{
			throw new ServicesPlatformException(ex);
		}

		return businessObjectToEntry(pFormName, bo, editUri.toString(), pBaseUri, pServerURI, pServerURI);
	}

	/**
	 * Insert a new record using an ATOM Feed. Generates an entry to represent
	 * process (+ send email, etc). Notifies error regarding stage or
	 * constraints; authentication;
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pEntry
	 *            -- ATOM Feed Entry
	 * @param pUri
	 * @param pBaseUri
	 * @param pServerUri
	 * @param pAbsoluteServerUri
	 * @param pInsertNormal
	 * @param pUpdateOptions
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @return Entry (ATOM Entry)
	 * @throws FreedomExceptions
	 * @throws ServiceAuthenticationException
	 *             if the user does not have the permission to perform the
	 *             actions to build or support the current flow state.
	 */
	@Override
	public Entry insertFromATOMEntry(IHttpHelper pHttpHelper, String pFormName, Entry pEntry,
			String pUri, URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri, boolean pInsertNormal,
			UpdateOptions pUpdateOptions, boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException
	{
		Entry returnValue = null;
		Map<String, Object> bo = _insertFromATOMEntry(pHttpHelper, pFormName, pEntry, pInsertNormal, pUpdateOptions, pDirectUserAction);

		if (bo != null)
		{
			returnValue = businessObjectToEntry(pFormName, bo, pUri, pBaseUri, pServerUri, pAbsoluteServerUri);
		}

		return returnValue;
	}

	/**
	 * Insert a new record from an ATOM entry
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pEntry
	 * @param pInsertNormal
	 * @param pUpdateOptions
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @return String of the key
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 *             if the user does not have the permission to perform the
	 *             actions to build or support the current flow state.
	 */
	@Override
	public String insertFromATOMEntry(IHttpHelper pHttpHelper, String pFormName, Entry pEntry,
			boolean pInsertNormal, UpdateOptions pUpdateOptions, boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException
	{
		String returnValue = null;
		Map<String, Object> bo = _insertFromATOMEntry(pHttpHelper, pFormName, pEntry, pInsertNormal, pUpdateOptions, pDirectUserAction);

		if (bo != null)
		{
			returnValue = BusinessObjectHandlerBase.getNonNullString(bo.get("key"));
		}

		return returnValue;
	}

	protected Map<String, Object> _insertFromATOMEntry(
			IHttpHelper pHttpHelper,
			String pFormName,
			Entry pEntry,
			boolean pInsertNormal,
			UpdateOptions pUpdateOptions,
			boolean pDirectUserAction)
					throws FreedomException, ServiceAuthenticationException
	{
		if (sLog.isLoggable(Level.FINE))
		{
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0224I_Handle_Insert_Request_To_Form, pFormName);
			sLog.fine(msg);
		}

		Map<String, Object> businessObject = parseBusinessObject(pHttpHelper, pFormName, pEntry);

		Map<String, Object> metadata = parseMetadata(pHttpHelper, pFormName, pEntry);
		return insertFromBusinessObject(pHttpHelper, pFormName, businessObject, metadata,
				pInsertNormal, pUpdateOptions, pDirectUserAction);
	}

	/**
	 * Insert a new record using JSON
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pValue
	 * @param pUri
	 * @param pBaseUri
	 * @param pServerUri
	 * @param pAbsoluteServerUri
	 * @param pInsertNormal
	 * @param pUpdateOptions
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @return uid of the inserted record
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 *             if the user does not have the permission to perform the
	 *             actions to build or support the current flow state.
	 */
	@Override
	public String insertFromJSON(IHttpHelper pHttpHelper, String pFormName, ObjectNode pValue,
			String pUri, URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri,
			boolean pInsertNormal, UpdateOptions pUpdateOptions, boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException
	{
		IUser currentUser = mRowLevelFilter.getIUser();
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		String returnValue = null;

		try
		{
			// This is the same guest substitution as in parseBusinessObject, without the import
			// exception.
			if (!currentUser.isGuestUser() && mWorkflowController.isGuestAllowed(pHttpHelper)
					&& !mWorkflowController.isMoreThanGuestAuthorized(pHttpHelper))
			{
				currentUser = currentUser.getContainer().getUserModel().getGuestUser(currentUser.getOrg().getOrgId());
			}
		}
		catch (Exception ex)
		{
			if (sLog.isLoggable(Level.SEVERE))
			{
				sLog.severe(ex.getMessage());
			}
			throw new RuntimeException(ex);
		}

		JSON2BusinessObject json2BO = new JSON2BusinessObject(currentUser, helper);
		Map<String, Object> bo = json2BO.generateBusinessObject(pValue, null);
		Map<String, Object> metadata = new HashMap<String, Object>();

		// A null conversion result inserts nothing and returns null.
		if (bo != null)
		{
			Map<String, Object> insertedBo = insertFromBusinessObject(pHttpHelper, pFormName, bo, metadata,
					pInsertNormal, pUpdateOptions, pDirectUserAction);
			if (insertedBo != null)
			{
				returnValue = insertedBo.get("uid").toString();
			}
		}

		return returnValue;
	}

	/**
	 * Insert records parsed from a workbook, or only inspect the workbook
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @param pWorkbook
	 * @param pInspectOnly
	 * @param pSheetToParse
	 * @param pColumnMapping
	 * @throws WorkbookException
	 * @throws ServiceAuthenticationException
	 *             if the user does not have the permission to perform the
	 *             actions to build or support the current flow state.
	 */
	@Override
	public Map<String, Object> insertFromWorkbook(IHttpHelper pHttpHelper, String pFormName,
			Workbook pWorkbook, boolean pInspectOnly, int pSheetToParse,
			Map<Integer, Map<Integer, String>> pColumnMapping) throws ServiceAuthenticationException, WorkbookException
	{
		// Reported row numbers start at 2 for the first parsed row. If three rows insert and the
		// fourth fails, the failure is reported as row 5.
		int rowIndex = 2;
		int colCount = 0;

		try
		{
			IBusinessObjectHandler boHandler = mHelpersMap.get(pFormName);

			Workbook2BusinessObjectParser parser = new Workbook2BusinessObjectParser(pHttpHelper, pFormName,
					boHandler, pWorkbook, mConfig.getMaximumExcelRowsToImport(), pSheetToParse, pColumnMapping);
			colCount = parser.getColumnCount();
			Map<String, Object> bo;
			
			// One options object serves every row, and stored rows are not read back.
			UpdateOptions updateOptions = new UpdateOptions();
			updateOptions.mReturnUpdatedBO = false;
			
			while ((bo = parser.next()) != null)
			{
				// Inspect-only runs the parser over all rows without storing any.
				if (!pInspectOnly)
				{
					if (sLog.isDebugEnabled())
					{
						sLog.debug("inserting bo: " + bo);
					}
					// Each row is a normal, direct user insert with its own empty metadata. Rows
					// stored before a failing row are not undone here.
					insertFromBusinessObject(pHttpHelper, pFormName, bo, new HashMap<String, Object>(), true, updateOptions, true);
				}
				++rowIndex;
			}
		}
		catch (WorkbookException we)
		{
			throw we;
		}
		catch (ValidationException ve)
		{
			ApplicationFailure failure = ve.getApplicationFailure();
			if (failure != null)
			{
				String[] values = failure.getMessageValues();
				if (values != null && values.length > 0)
				{
					String fieldName;
					// With two or more message values the second one names the field; otherwise
					// the first does.
					if (values.length > 1)
					{
						fieldName = values[1]; // this is field name
					}
					else
					{
						fieldName = values[0]; // this is field name
					}
					throw new WorkbookException(Messages.ApplicationHandler_CLFNI0290E_ExcelImportValidationError2,
							new String[]
									{ String.valueOf(rowIndex), fieldName }, ve);
				}
			}

			throw new WorkbookException(Messages.ApplicationHandler_CLFNI0289E_ExcelImportValidationError1, String
					.valueOf(rowIndex), ve);
		}
		catch (FreedomException fe)
		{
			String msg = fe.getLocalizedMessage();
			throw new WorkbookException(Messages.WorkbookParser_CLFNI0301E_ExcelImportValidationError6, new String[]
					{String.valueOf(rowIndex), msg});
		}
		catch (IllegalStateException ise)
		{
			throw new WorkbookException(Messages.ApplicationHandler_CLFNI0292E_ExcelImportValidationError4, new String[]
					{ String.valueOf(rowIndex), ise.getMessage() }, ise);
		}
		catch (ServicesPlatformException spe)
		{
			// A ParseException is looked for as the cause and as the cause's cause. When both
			// qualify, the deeper one is reported.
			Throwable cause = spe.getCause();
			if (cause != null)
			{
				if (cause.getCause() != null)
				{
					Throwable cause2 = cause.getCause();
					if (cause2 instanceof ParseException)
					{
						// if cause2 is a ParseException, it is likely it was
						// from the date format failing to match
						// so the exception's cause is the important one to
						// display and not the cause causing it
						cause = cause2;
					}
				}

				if (cause instanceof ParseException)
				{
					throw new WorkbookException(Messages.ApplicationHandler_CLFNI0293E_ExcelImportValidationError5, new String[]
							{ String.valueOf(rowIndex), cause.getMessage() }, spe);
				}
			}

			// The cast to Object lets this instanceof compile however the two exception types are
			// related. A user-facing message is passed on unchanged.
			if ((Object) spe instanceof UseUserException)
			{
				throw new WorkbookException(spe.getLocalizedMessage());
			}

			throw new WorkbookException(Messages.ApplicationHandler_CLFNI0291E_ExcelImportValidationError3,
					String.valueOf(rowIndex), spe);
		}

		// Add attributes for inspectOnly
		rowIndex = rowIndex - 2;
		// rowCount is the number of rows parsed: three rows leave rowIndex at 5, which is reported
		// as 3.
		int sheetIndex = pWorkbook.getActiveSheetIndex();
		Map<String, Object> returnValues = new HashMap<String, Object>();

		// Only in this case are the active sheet name and the inspect flag returned.
		if (pSheetToParse == -1) // no value explicitly given
		{
			returnValues.put("activeSheet", pWorkbook.getSheetName(sheetIndex));
			returnValues.put("inspectOnly", String.valueOf(pInspectOnly));
		}
		returnValues.put("columnCount", String.valueOf(colCount));
		returnValues.put("rowCount", String.valueOf(rowIndex));

		return returnValues;
	}

	/**
	 * Allow for the direct update of a record's business object with no regard
	 * for its flow state.
	 *
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pUser
	 *            - the user that is performing the form instance
	 *            update.
	 * @param pBusinessObject
	 *            - the business object that is do be stored into the form instance
	 * @param pRecordUID
	 *            - the unique Id of the record in question
	 * @param pUpdateOptions
	 *            - UpdateOptions object
	 * @throws FreedomException
	 * @return true is successfull update
	 */

	public boolean updateFromBusinessObjectNoTransition(String pFormName, IUser pUser,
			Map<String, Object> pBusinessObject,
			String pRecordUID, UpdateOptions pUpdateOptions) throws FreedomException
	{
		Data sqlConnection = crudService.getSqlConnection();

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		Object keyObj = pBusinessObject.get("key");
		// The object must carry its key, and a missing key fails here. No stage check, access
		// check, transition or event is made.
		String key = keyObj instanceof String ? (String) keyObj : keyObj.toString();

		pBusinessObject.put("form_name", pFormName);
		if (pUpdateOptions.mServerOverridesCreationAndUpdatedDates)
		{
			pBusinessObject.put("updated", new Timestamp((new Date()).getTime()));// update the updaters info
		}

		// Attachments are released first, and the ones still referenced are marked in use again
		// below.
		resetAttachedFiles(mOrgId, helper.getApplicationUID(), helper.getFormUID(), key);

		boolean success = helper.updateFiltered(sqlConnection, pBusinessObject, pRecordUID, null, mRowLevelFilter, pUpdateOptions, null);

		// update the file attachments.
		Map<String, String> attachmentIds = helper.getAttachmentIds(pBusinessObject);
		updateAttachedFiles(helper, sqlConnection, attachmentIds, pUser.getOrg().getOrgId(), helper.getApplicationUID(), helper.getFormUID(), pRecordUID, null, key, pBusinessObject, pUpdateOptions);
		helper.updateCompleted(pBusinessObject);
		return success;
	}

	/**
	 * TODO This will not behave as envisioned because the httpHelper will
	 * override the attribute
	 *
	 * @param pHttpHelper
	 * @param <b>pFormName</b>
	 *            - the name of the form to work on
	 * @return true if the current user has the ACL priviledge of creating a
	 *         form instance of this type
	 * @throws FreedomException
	 */
	@Override
	public boolean hasCreateAccess(IHttpHelper pHttpHelper, String pFormName) throws FreedomException
	{
		Map<String, Object> dummyBO = new HashMap<String, Object>();
		// The access context is stored as a request attribute with CREATE intent before the check.
		// The object checked carries only a fresh random uid.
		IAccessContext ac = new AccessContextBase(mOrgId, mApplicationUID, pFormName, null, pHttpHelper.getIUser(), null);
		ac.setIntent(IPermission.CREATE);
		pHttpHelper.setAttribute(IAccessContext.class.getName(), ac);
		ac.setApplicationHandler(this);
		dummyBO.put("uid", UUID.randomUUID().toString());
		return mWorkflowController.accessCheck(pHttpHelper, dummyBO, false, false);
	}

	/**
	 * Returns permissions that the user has on a specific record
	 *
	 * @param pHttpHelper
	 * @param <b>pFormName</b>
	 *            - the name of the form to work on
	 * @param <b>pRecordId</b>
	 *            - Record UID to check permissions for
	 * @param <b>pInviteCode</b>
	 * @param <b>pPermissions</b>
	 *            - a string list with permission letters to check, possible
	 *            values: C,U,D
	 * @return A string where the letters C, U, D are found depending on the
	 *         users permissions to CREATE, UPDATE and DELETE
	 * @throws FreedomException
	 */
	@Override
	public String hasCRUDAccess(IHttpHelper pHttpHelper, String pFormName, String pRecordId,
			String pInviteCode, String pPermissions) throws FreedomException
	{
		// The record is read without row filtering, leaving the decision to the workflow check.
		Map<String, Object> oldBusinessObject = this.selectAsBusinessObject(pFormName, pRecordId, false, null);
		IAccessContext ac = new AccessContextBase(mOrgId, mApplicationUID, pFormName, pRecordId, pHttpHelper.getIUser(),
				pInviteCode != null ? pInviteCode.toString() : null);
		pHttpHelper.setAttribute(IAccessContext.class.getName(), ac);

		StringBuilder result = new StringBuilder();

		// The same access context is reused, with its intent changed before each check. Letters
		// come out in C, U, D order whatever order was asked: 'DC' with both granted gives 'CD'.
		if (pPermissions.contains("C"))
		{
			ac.setIntent(IPermission.CREATE);
			if (mWorkflowController.accessCheck(pHttpHelper, oldBusinessObject, false, false))
			{
				result.append("C");
			}
		}

		if (pPermissions.contains("U"))
		{
			ac.setIntent(IPermission.UPDATE);
			if (mWorkflowController.accessCheck(pHttpHelper, oldBusinessObject, false, false))
			{
				result.append("U");
			}
		}

		if (pPermissions.contains("D"))
		{
			ac.setIntent(IPermission.DELETE);
			if (mWorkflowController.accessCheck(pHttpHelper, oldBusinessObject, false, false))
			{
				result.append("D");
			}
		}

		return result.toString();
	}

	/**
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pBusinessObject
	 *            - the business object to use
	 * @param pMetadata
	 *            - the metadata to use
	 * @param pRecordUID
	 *            - the unique Id of the record in question
	 * @param pUpdateOptions
	 *            - UpdateOptions object
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @throws FreedomException
	 *             problems actually updating the form instance
	 * @throws ServiceAuthenticationException
	 *             - if the user does not have access to the current form
	 *             instance
	 * @return updated business object
	 */

	public Map<String, Object> updateFromBusinessObject(IHttpHelper pHttpHelper, String pFormName,
			Map<String, Object> pBusinessObject,
			Map<String, Object> pMetadata, String pRecordUID, UpdateOptions pUpdateOptions, boolean pDirectUserAction)
					throws FreedomException, ServiceAuthenticationException
	{
		Data sqlConnection = crudService.getSqlConnection();
		String oldFlowState = null;

		// creates actual reserve space map based on BO Map
		Map<String, Object> reservedMap = new HashMap<String, Object>();
		// Any _reserved data sent by the caller is replaced, and flow_state is later taken from
		// this map.
		pBusinessObject.put("_reserved", reservedMap);
		pBusinessObject.put("form_name", pFormName);

		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);

		// The stored non-draft record is read without row filtering. A missing record fails with
		// ServicesPlatformException.
		Map<String, Object> oldBusinessObject = selectAsBusinessObject(pFormName, pRecordUID, false, null);

		// record does not exist
		if (null == oldBusinessObject)
		{
			throw new ServicesPlatformException();
		}

		// check for stage conflict
		String recordStage = (String) pBusinessObject.get("flow_state");
		String originalStage = (String) oldBusinessObject.get("flow_state");
		// A flow_state sent by the caller must equal the stored stage, while an absent one is
		// accepted. This rejects updates made against a stage the record has already left.
		if (recordStage != null && !recordStage.equals(originalStage))
		{
			throw new ServicesPlatformException();
		}

		// update updater info
		IUser updater = pHttpHelper.getIUser();
		// Anonymity follows the stored stage, not the stage the transition will reach.
		boolean forceAnon = isStageInFormForceAnonymous(pFormName, originalStage);
		if (forceAnon)
		{
			updater = pHttpHelper.getIUser().getContainer().getUserModel().getGuestUser(pHttpHelper.getIUser().getOrg()
					.getOrgId());
		}
		pBusinessObject.put("updater_name", updater.getDisplayName());
		pBusinessObject.put("updaterid", updater.getUserId());

		// Set up old and draft keys
		String draftKey = null;
		String originalKey = oldBusinessObject.get("key").toString();

		// old_id tells which row the client edited. Empty means the record itself, so it is set to
		// the record's key. Any other value is taken as the key of a draft being submitted only
		// when it is the key of the current user's draft of this record; otherwise it is set to
		// the record's key. With stored key 17 and old_id '23' of that draft, draftKey becomes '23'.
		String oldId = (String) pBusinessObject.get("old_id");
		if ((oldId == null || oldId.length() == 0))
		{
			pBusinessObject.put("old_id", originalKey);
		}
		oldId = (String) pBusinessObject.get("old_id");
		if (oldId != null && oldId.length() > 0 && !(originalKey.equals(oldId)))
		{
			Map<String, Object> ownDraft = selectAsBusinessObjectHelper(pFormName, pRecordUID, pHttpHelper.getIUser()
					.getUserId(), false, sqlConnection);
			if (ownDraft != null && oldId.equals(String.valueOf(ownDraft.get("key"))))
			{
				draftKey = oldId;
			}
			else
			{
				pBusinessObject.put("old_id", originalKey);
			}
		}

		if (pUpdateOptions.mServerOverridesCreationAndUpdatedDates)
		{
			pBusinessObject.put("updated", new Timestamp((new Date()).getTime()));// update the updaters info
		}

		// Author, owner and draft owner come from the stored record, so the client cannot change
		// them. Clearing draft_ownerid keeps the result a normal record.
		pBusinessObject.put("author_name", oldBusinessObject.get("author_name"));
		pBusinessObject.put("author_email", oldBusinessObject.get("author_email"));
		pBusinessObject.put("ownerid", oldBusinessObject.get("ownerid"));
		pBusinessObject.put("draft_ownerid", null);

		mWorkflowController.accessCheck(pHttpHelper, oldBusinessObject, true, false); // UPDATE ACL from PostCheckFilter
		// The stored stage is passed as the previous stage to both transitions below.
		oldFlowState = BusinessObjectHandlerBase.getNonNullString(oldBusinessObject.get("flow_state"));

		// Generate stage rules map once
		Map<String, Object> stageResults = getStageRulesResults(pHttpHelper.getIUser(), pFormName, pBusinessObject);
		// This is the first transition, with PRE_UPDATE actions, using rule results computed from
		// the submitted object.
		mWorkflowController.makeTransition(pHttpHelper.getUser(), pFormName, pBusinessObject, pMetadata,
				oldFlowState, stageResults); // oldFlowState is NOT NULL
		mWorkflowController.runTransitionActions(pFormName, pBusinessObject, pMetadata, oldFlowState,
				"PRE_UPDATE", pHttpHelper, stageResults);

		// TODO We had to rethrough the ACL because when we did a
		// performPostTransactionActions the workflow controller's
		// helper threw off an internal exception. We should find an
		// alternate solution and refactor those lines of code.
		mWorkflowController.setupAccessCheck(pHttpHelper, pBusinessObject);
		// All attachments of the stored record are released before the write. Those still
		// referenced are marked in use again by the attachment pass below.
		resetAttachedFilesWhenUpdatingFromBoCall(mOrgId, helper.getApplicationUID(), helper.getFormUID(), originalKey);

		helper.updateAttachmentFileNames(pBusinessObject);
		// While the record row is written, old_id must be the record's key rather than the draft
		// key. It is switched back right after the write.
		if (draftKey != null)
		{
			pBusinessObject.put("old_id", originalKey);
		}
		updateFilteredHandlerCall(sqlConnection, pBusinessObject, pRecordUID, null, mRowLevelFilter, pUpdateOptions, null, helper);
		if (draftKey != null)
		{
			pBusinessObject.put("old_id", draftKey);
		}

		// The attachments of the submitted draft row are released as well.
		if (null != draftKey)
		{
			resetAttachedFilesWhenUpdatingFromBoCall(mOrgId, helper.getApplicationUID(), helper.getFormUID(), draftKey);
		}

		pBusinessObject.put("viewUrl", getViewUrl(pHttpHelper, pFormName, pRecordUID, false, (String) pBusinessObject
				.get("flow_state")));
		pBusinessObject.put("inviteUrl", getInviteUrl(pHttpHelper, pFormName, pRecordUID,
				BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("invitecode"))));
		// id is set to the record uid for the actions that follow.
		pBusinessObject.put("id", pRecordUID);
		// Temporarily replacing 'key' with the original key for PRE_STORE and the attachment update
		Object idKeyValueBackup = pBusinessObject.get("key");
		// If the caller sent no key, 'key' stays the stored key after the restore below.
		pBusinessObject.put("key", originalKey);

		// Rule results are recomputed after the URLs, id and key were added, and they feed the
		// second transition. The PRE_STORE actions below still receive the first results.
		Map<String, Object> stageRulesResults = getStageRulesResults(pHttpHelper.getIUser(), pFormName, pBusinessObject);
		mWorkflowController.makeTransition(pHttpHelper.getUser(), pFormName, pBusinessObject, pMetadata, oldFlowState,
				stageRulesResults); // oldFlowState is NOT NULL

		mWorkflowController.runTransitionActions(pFormName, pBusinessObject, pMetadata, oldFlowState,
				"PRE_STORE", pHttpHelper, stageResults);

		// Check update the file attachments.
		Map<String, String> attachmentIds = helper.getAttachmentIds(pBusinessObject);
		// In this base class the early pass does all the attachment work, binding referenced files
		// to the stored key.
		updateAttachedFilesHandlerCall(helper, sqlConnection, attachmentIds, String
				.valueOf(pHttpHelper.getOrganizationId()), helper.getApplicationUID(), helper.getFormUID(), pRecordUID, null, originalKey, pBusinessObject, pUpdateOptions, true);
		// Restoring 'key' if it was set
		if (idKeyValueBackup != null)
		{
			pBusinessObject.put("key", idKeyValueBackup);
		}

		// On update, validation always runs, whatever mValidateData says.
		try
		{
			helper.validateBusinessObject(pBusinessObject, pHttpHelper.getIUser());
		}
		catch (ServiceException ex)
		{
			throw new FreedomException(ex);
		}
		// The stage chosen by the transitions is taken from _reserved.
		pBusinessObject.put("flow_state", ((Map<String, Object>) pBusinessObject.get("_reserved")).get("flow_state"));
		if (draftKey != null)
		{
			pBusinessObject.put("old_id", originalKey);
		}
		// This is the second write of the row, storing the final stage and validated values, again
		// with old_id set to the record key.
		helper.update(sqlConnection, pBusinessObject, pRecordUID, null);

		// update the file attachments.
		attachmentIds = helper.getAttachmentIds(pBusinessObject);
		// The late pass does nothing in this base class. It is a hook for subclasses.
		updateAttachedFilesHandlerCall(helper, sqlConnection, attachmentIds, String
				.valueOf(pHttpHelper.getOrganizationId()), helper.getApplicationUID(), helper.getFormUID(), pRecordUID, null, originalKey, pBusinessObject, pUpdateOptions, false);
		if (draftKey != null)
		{
			pBusinessObject.put("old_id", draftKey);
		}

		// The event name tells user actions apart from code.
		if (pDirectUserAction)
		{
			emitEvent("builder/data/update/user", pFormName, pRecordUID, pBusinessObject);
		}
		else
		{
			emitEvent("builder/data/update/code", pFormName, pRecordUID, pBusinessObject);
		}
		mWorkflowController.runTransitionActions(pFormName, pBusinessObject, pMetadata, oldFlowState,
				"POST_STORE", pHttpHelper, stageResults);

		Map<String, Object> boToReturn = selectAsBusinessObjectHelper(pFormName, pRecordUID, null, false, sqlConnection);

		helper.updateCompleted(boToReturn);

		// Every user's drafts of this record are removed once the update is stored.
		deleteDrafts(pFormName, null, (String) pBusinessObject.get("uid"));

		// even after an update the record may be in an unviewable state for the
		// current user if ownership changes
		boolean isFiltered = mRowLevelFilter.isFilteredRead(sqlConnection, helper.getFormUID(), helper
				.getApplicationUID(), boToReturn);
		if (isFiltered)
		{
			boToReturn = null;
		}

		return boToReturn;
	}

	/**
	 * Update an entry using ATOM
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 *            - the name of the form to work on
	 * @param pEntry
	 *            - the ATOM Feed Entry
	 * @param pKey
	 *            - the unique key identifier for the business object
	 * @param pUri
	 *            - URI location for current request
	 * @param pBaseUri
	 *            - the base URI for current request (including the form
	 *            information)
	 * @param pServerUri
	 *            - the server URI location (excluding the form information)
	 * @param pAbsoluteServerUri
	 * @param pUpdateOptions
	 *            - UpdateOptions object
	 * @param pDirectUserAction
	 *            Is this an action initiated by a user or some background
	 *            process
	 * @throws FreedomException
	 * @throws ServiceAuthenticationException
	 * @return ATOM Feed Entry of the updated ATOM feed entry results
	 */
	@Override
	public Entry updateFromATOMFeed(IHttpHelper pHttpHelper, String pFormName, Entry pEntry, String pKey,
			String pUri, URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri,
			UpdateOptions pUpdateOptions,
			boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException
	{

		Map<String, Object> businessObject = parseBusinessObject(pHttpHelper, pFormName, pEntry);
		Map<String, Object> metaData = parseMetadata(pHttpHelper, pFormName, pEntry);
		Map<String, Object> newbo = updateFromBusinessObject(pHttpHelper, pFormName, businessObject, metaData,
				pKey, pUpdateOptions, pDirectUserAction);
		return businessObjectToEntry(pFormName, newbo, pUri, pBaseUri, pServerUri, pAbsoluteServerUri);
	}

	@Override
	public String updateFromJSON(IHttpHelper pHttpHelper, String pFormName, ObjectNode pValue, String pKey,
			String pUri, URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri, UpdateOptions pUpdateOptions,
			boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException
	{
		String returnValue = null;
		// Unlike the JSON insert and draft paths, no guest substitution is made here.
		IUser currentUser = mRowLevelFilter.getIUser();
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		JSON2BusinessObject json2BO = new JSON2BusinessObject(currentUser, helper);
		Map<String, Object> bo = json2BO.generateBusinessObject(pValue, pKey);
		Map<String, Object> metadata = new HashMap<String, Object>();
		Map<String, Object> newBO = updateFromBusinessObject(pHttpHelper, pFormName, bo, metadata, pKey, pUpdateOptions,
				pDirectUserAction);
		if (newBO != null)
		{
			returnValue = newBO.get("uid").toString();
		}
		return returnValue;
	}

	/**
	 * Resolve application / forms when importing feeds. Parses the XML content
	 * of the entry provided
	 *
	 * @param pEntry
	 * @return
	 */
	public String[] resolveApplicationForm(Entry pEntry)
	{
		Element element = XMLUtils.parseDocument(pEntry.getContent()).getDocumentElement();

		String[] result = new String[2];
		result[1] = element.getNodeName();
		result[0] = element.getAttribute("application_uid");

		return result;
	}

	/**
	 * Return Server URI using config - provided baseURL else newly generated
	 * uri
	 *
	 * @param pBaseURL
	 * @return URI
	 */
	private URI getServerURI(String pBaseURL)
	{
		URI serverURI;
		// A configured server URI wins over the request's base URL. A malformed base URL fails
		// unchecked.
		serverURI = mConfig == null ? null : mConfig.getServerURI();
		if (serverURI == null)
		{
			try
			{
				serverURI = new URI(pBaseURL);
			}
			catch (URISyntaxException ex)
			{
				throw new ServicesPlatformException(ex);
			}
		}
		return serverURI;
	}

	public String getViewUrl(String pFormName, String pKey, String pOrg, URI pServerURI)
	{
		return getViewUrlInner(pFormName, pKey, false, pServerURI, pOrg);
	}

	private String getViewUrlInner(String pFormName, String pKey, boolean pDraft, URI pServerURI, String pOrganizationId)
	{
		// This builds {server}/landing/{org}/app/{application uid}/launch/index.html?form={form},
		// adding id for a non-blank key and draft=true for drafts. For example, org 42, form F,
		// key K and a draft give
		// .../landing/42/app/{uid}/launch/index.html?form=F&id=K&draft=true.
		UriBuilder builder = UriBuilder.fromUri(pServerURI);
		builder.segment("landing").segment(String.valueOf(pOrganizationId));
		builder.segment("app").segment(mApplicationUID).segment("launch").segment("index.html");
		builder.queryParam("form", pFormName);
		if (StringUtils.isNotBlank(pKey))
		{
			builder.queryParam("id", pKey);
		}
		if (pDraft)
		{
			builder.queryParam("draft", "true");
		}
		return builder.build().toString();
	}

	/** Build the view URL of a record for the request's server and organization */
	private String getViewUrl(IHttpHelper pHttpHelper, String pFormName, String pKey, boolean pDraft, String pFlowState)
	{
		URI serverURI = getServerURI(pHttpHelper.getBaseURL());
		String organizationId = pHttpHelper.getOrganizationId();

		return getViewUrlInner(pFormName, pKey, pDraft, serverURI, organizationId);
	}

	/** Build the anonymous invite URL of a record */
	private String getInviteUrl(IHttpHelper pHttpHelper, String pFormName, String pKey, String pInviteCode)
	{
		URI serverURI = getServerURI(pHttpHelper.getBaseURL());
		UriBuilder builder = UriBuilder.fromUri(serverURI);
		// The layout is the same as the view URL, with 'anon' instead of 'landing'. id is always
		// added, and invitecode only when it is non-blank after trimming.
		builder.segment("anon").segment(String.valueOf(pHttpHelper.getOrganizationId()));
		builder.segment("app").segment(mApplicationUID).segment("launch").segment("index.html");
		builder.queryParam("form", pFormName).queryParam("id", pKey);
		if (pInviteCode != null && 0 < pInviteCode.trim().length())
		{
			builder.queryParam("invitecode", pInviteCode.trim());
		}

		return builder.build().toString();
	}

	// ========================
	// Getter / Setters
	// ========================

	@Override
	public String getFormNameFromUID(String pFormUID)
	{
		return mFormUIDNameMapping.get(pFormUID);
	}

	@Override
	public List<String> getFormNames()
	{
		return mFormNames;
	}

	protected void setFormNames(List<String> pFormNames)
	{
		mFormNames = pFormNames;
	}

	public void setComposerType(boolean pComposerType)
	{
		mIsSimpleComposer = pComposerType;
	}

	public String getApplicationUID()
	{
		return mApplicationUID;
	}

	@Override
	public IWorkflowController getWorkflowController()
	{
		return mWorkflowController;
	}

	//TODO Better encapsulation required - so not exposed externally.
	public ICRUDService getCRUDService()
	{
		return crudService;
	}

	/**
	 * Get Table Name for a form
	 *
	 * @param pFormName
	 * @return
	 */
	public String getTableName(String pFormName)
	{
		return mHelpersMap.get(pFormName).getTableName();
	}

	/**
	 * form one per user check
	 *
	 * @param pHttpHelper
	 * @param pFormName
	 * @return
	 * @throws FreedomException
	 */
	@Override
	public boolean isRecordExistsForCurrentUser(IHttpHelper pHttpHelper, String pFormName) throws FreedomException
	{
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		return helper.userHasRecord(crudService.getSqlConnection(), pHttpHelper.getIUser(), true);
	}

	@Override
	public boolean isRecordAccessibleToCurrentUser(String pFormName, String pRecordUid, boolean pIsDraft, IUser pDraftOwner)
	{
		boolean isAccessible = false;
		FiltersTuple constraint = new FiltersTuple();
		constraint.addFilter("uid", "equals", pRecordUid);
		// A draft check needs pDraftOwner. Otherwise only the non-draft record is matched.
		if (pIsDraft)
		{
			constraint.addFilter("draft_ownerid", "equals", pDraftOwner.getUserId());
		}
		else
		{
			constraint.addNullFilter("draft_ownerid");
		}
		IBusinessObjectHandler helper = mHelpersMap.get(pFormName);
		if (helper == null)
		{
			throw new ServicesPlatformException(Messages.ApplicationHandlerBase_CLFNI0321E_InvalidFormName, new Object[]
					{pFormName});
		}
		Data sqlConnection = crudService.getSqlConnection();
		try
		{
			// No row filter is passed, and a FreedomException from the lookup is taken to mean no
			// access.
			Map<String, Object> businessObject = helper.selectFiltered(sqlConnection, null, Arrays.asList(
					constraint));
			isAccessible = (businessObject != null);
		}
		catch (FreedomException ex)
		{
			// will occur when user cannot access the record due to a ACL
			// restriction
			isAccessible = false;
			sLog.debug("isRecordAccessibleToCurrentUser: current user cannot read record: record=" + pRecordUid
					+ ", form=" + pFormName + ", app=" + mApplicationUID);
		}

		return isAccessible;
	}

	/**
	 * get one per user from BO Card
	 *
	 * @param formName
	 * @return
	 */
	public boolean isOneItemPerUserForm(String formName)
	{
		return (mHelpersMap.get(formName).isOneItemPerUser());
	}

	/**
	 * @param pUser
	 * @param <b>pFormName</b>
	 * @param pBusinessObject
	 * @return
	 * @throws FreedomException
	 */
	private Map<String, Object> getStageRulesResults(IUser pUser, String pFormName, Map<String, Object> pBusinessObject)
			throws FreedomException
	{
		IRuleEngine ruleEngine = mHelpersMap.get(pFormName).getRuleEngine();
		try
		{
			return ruleEngine.getStageRulesResults(getRunningApplication(), pFormName, pBusinessObject);
		}
		catch (ServiceException ex)
		{
			throw new FreedomException(ex);
		}
	}

	public IRunningApplication getRunningApplication()
	{
		IOrg org = mRootModel.getOrgModel().getOrgById(mOrgId, false);
		return mRootModel.getApplicationModel().getRunningApplicationById(org, mApplicationUID);
	}

	protected void setForceAnonStageList(Map<String, Set<String>> pForceAnonStageList)
	{
		mForceAnonStageList = pForceAnonStageList;
	}

	/**
	 * Determine if stage is force anonymous
	 *
	 * @param pFormID
	 * @param pStageID
	 * @return
	 */
	private boolean isStageInFormForceAnonymous(String pFormID, String pStageID)
	{
		// Every form name that reaches the insert, draft or update paths needs an entry set
		// through setForceAnonStageList. A missing form fails with NullPointerException.
		return mForceAnonStageList.get(pFormID).contains(pStageID);
	}

	@Override
	public boolean formExists(String pFormName)
	{
		return mHelpersMap.get(pFormName) != null;
	}

	@Override
	public void checkFormExistance(String pFormName)
	{
		String[] formNameArray = new String[1];
		formNameArray[0] = pFormName;
		// Unlike formExists, an unknown form throws.
		if (mHelpersMap.get(pFormName) == null)
		{
			throw new ServicesPlatformException(Messages.ApplicationHandler_CLFNI0265E_InvalidFormID, formNameArray);
		}
	}

	/**
	 * @param pEvent
	 * @param pFormName
	 * @param pRecordId
	 * @param pBO
	 */
	private void emitEvent(String pEvent, String pFormName, String pRecordId, Map<String, Object> pBO)
	{
		IApplication<?> app = mRootModel.getApplicationModel().getApplicationById(mRowLevelFilter.getIUser().getOrg(),
				mApplicationUID);
		emitEvent(pEvent, app, pFormName, pRecordId, pBO);
	}

	/**
	 * @param pEvent
	 * @param pApp
	 * @param pFormName
	 * @param pRecordId
	 * @param pBO
	 */
	private void emitEvent(String pEvent, IApplication pApp, String pFormName, String pRecordId,
			Map<String, Object> pBO)
	{
		IApplication<?> app = pApp;
		// Without an application, the one for this handler is looked up in the filter user's
		// organization. The event records the filter user and the current time.
		if (app == null)
		{
			app = mRootModel.getApplicationModel().getApplicationById(mRowLevelFilter.getIUser().getOrg(),
					mApplicationUID);
		}
		DataEvent dataEvent = new DataEvent(new Date(), pEvent, mRowLevelFilter.getIUser(), app, pFormName,
				pRecordId, pBO);
		mEventEmitter.emitEvent(dataEvent);
	}

	protected void updateFilteredHandlerCall(Data pConnection, Map<String, Object> pBusinessObject, String pRecordUID,
			IUser pDraftUser, IRowLevelFilter pFilter, UpdateOptions pUpdateOptions, String pFlowStateToCheck,
			IBusinessObjectHandler pBoHandler)
			throws FreedomException
	{
		pBoHandler.updateFiltered(pConnection, pBusinessObject, pRecordUID, null, mRowLevelFilter, pUpdateOptions, null);
	}

	protected void updateAttachedFilesHandlerCall(IBusinessObjectHandler helper, Data pConnection,
			Map<String, String> pAttachmentIds, String pOrgId,
			String pApplicationUID, String pFormUID, String pRecordId, IUser pDraftUser, String key,
			Map<String, Object> pBusinessObject, UpdateOptions pUpdateOptions, boolean pIsEarlyCall)
			throws FreedomException
	{
		// Only the early call does work here.
		if (pIsEarlyCall)
		{
			updateAttachedFiles(helper, pConnection, pAttachmentIds, pOrgId, helper.getApplicationUID(), helper
					.getFormUID(), pRecordId, null, key, pBusinessObject, pUpdateOptions);
		}
	}

	protected void resetAttachedFilesWhenUpdatingFromBoCall(String pOrgId, String pApplicationUID,
			String pFormUID, String pOriginalKey)
	{
		resetAttachedFiles(pOrgId, pApplicationUID, pFormUID, pOriginalKey);
	}

	@Override
	public List<Map<String, Object>> getAvailableAttachmentList(String pRecordId, String pFormId)
			throws FreedomException, ServiceAuthenticationException
	{
		throw new NotImplementedException();
	}

	/**
	 * Full text search; not implemented in this base class.
	 *
	 * @param pOrgId
	 * @param pAppId
	 * @param pFormId
	 * @param pSearchString
	 * @param pAscending
	 * @param pOrderBy
	 * @param pMaxResults
	 * @param pResultsPerPage
	 * @param pPageNumber
	 * @param pPlatformOptions
	 * @return
	 */
	public Map<String, IFtSearchResult> ftSearch(String pOrgId, String pAppId, String pFormId, String pSearchString,
			Boolean pAscending, Enum pOrderBy, int pMaxResults, int pResultsPerPage,
			int pPageNumber, Map<String, Object> pPlatformOptions)
	{
		throw new NotImplementedException();
	}
}
