package com.ibm.form.nitro.service.archive;

import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.nitro.service.ApplicationHistory;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerService;
import com.ibm.form.nitro.service.deployer.DeploySettings;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.service.application.ApplicationModelHelper;
import com.ibm.freedom.service.application.EntryAndApplication;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.storage.local.StorageService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.abdera.model.Entry;

/**
 * Provides application import services.
 */
public class ApplicationImportService {

	/** The storage service. */
	private StorageService mStorageService;

	/** The compiler service. */
	private ApplicationCompilerService mCompilerService;

	/** The deployer service. */
	private ApplicationDeployerService mDeployerService;

	/** application's history service */
	private ApplicationHistoryService mApplicationHistoryService;

	/** The Application ACL checker service. */
	private IApplicationACLChecker mAppACLChecker;

	/** source parser. */
	private ISourceParser mParser;

	/** Service manager */
	private IServiceManager mServiceManager;

	/** Nitro config */
	private NitroConfig mNitroConfig;

	/** Event emitter */
	private IEventEmitter mEventEmitter;

	/** Mime type registry*/
	private MimeTypeRegistry mMimeTypeRegistry;

	/** Attachment service */
	private IAttachmentService mAttachmentService;

	/** Logging support **/
	private static Log sLog = LogFactory.getLog(ApplicationImportService.class);

	/**
	 * Sets the application history service
	 * 
	 * @param pApplicationHistoryService
	 *            the application history service
	 */
	public void setApplicationHistoryService(ApplicationHistoryService pApplicationHistoryService) {
		mApplicationHistoryService = pApplicationHistoryService;
	}

	/**
	 * Sets the storage service.
	 * 
	 * @param pService
	 *            the service object
	 */
	public void setStorageService(StorageService pService) {
		mStorageService = pService;
	}


	/**
	 * Sets the attachment service
	 * 
	 * @param pAttachmentService the attachment service
	 */
	public void setAttachmentService(IAttachmentService pAttachmentService) {
		mAttachmentService = pAttachmentService;
	}

	/**
	 * Sets the MIME type registry service.
	 * 
	 * @param pMimeTypeRegistry
	 *            the MIME type registry service.
	 */
	public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry) {
		mMimeTypeRegistry = pMimeTypeRegistry;
	}
	
	/**
	 * Sets the compiler service.
	 * 
	 * @param pService
	 *            the service object
	 */
	public void setCompilerService(ApplicationCompilerService pService) {
		mCompilerService = pService;
	}

	/**
	 * Sets the deployer service.
	 * 
	 * @param pService
	 *            the service object
	 */
	public void setDeployerService(ApplicationDeployerService pService) {
		mDeployerService = pService;
	}

	/**
	 * Sets the Application ACL checker service.
	 * 
	 * @param pACLChecker
	 *            the service object.
	 */
	public void setApplicationACLChecker(IApplicationACLChecker pACLChecker) {
		mAppACLChecker = pACLChecker;
	}

	/**
	 * Sets the parser service.
	 * 
	 * @param pParser
	 *            the parser service.
	 */
	public void setParser(ISourceParser pParser) {
		mParser = pParser;
	}

	/**
	 * Sets the ServiceManager service.
	 * 
	 * @param pServiceManager
	 *            the ServiceManager service.
	 */
	public void setServiceManager(IServiceManager pServiceManager) {
		mServiceManager = pServiceManager;
	}

	/**
	 * Sets the event emitter.
	 *
	 * @param pEventEmitter The event emitter.
	 */
	public void setEventEmitter(IEventEmitter pEventEmitter) {
		mEventEmitter = pEventEmitter;
	}
	
	/**
	 * Import an application and its optional data and then optionally deploy
	 * the application.
	 * 
	 * @param pAppArchive
	 *            application archive
	 * @param pContextRoot
	 *            the application context root/alias
	 * @param pUser
	 *            the user doing the upload
	 * @param pOrg
	 *            the org of the uploading user
	 * @param pSettings
	 *            the settings for autodeploy/import data
	 * @param pServerURI
	 *            the server URI of the current request
	 * @param pRemoveUnsafeIds
	 *            whether or not to remove unsafe users or groups
	 * 
	 * @return import status and entry/exception embedded in an object
	 *         EntryAndApplication
	 */
	public EntryAndApplication importApplication(ApplicationArchive pAppArchive, String pContextRoot, IUser pUser,
			IOrg pOrg, ImportSettings pSettings, URI pServerURI, boolean pRemoveUnsafeIds) {
		
		try {
			// check the applications number limitation
			int nitroLimitApps = mNitroConfig.getMaxApps();
			// A limit of zero or less turns the check off. The count covers the uploader's org, so
			// with a limit of 10 and 10 existing apps the import is already refused.
			if (nitroLimitApps > 0) {
				int currentAppsCount = RootModelImpl.sDataStoreFactory.getApplicationData().countAllApplications(
						pOrg.getOrgId());
				if (currentAppsCount >= nitroLimitApps) {
					return new EntryAndApplication("overAppLimits", new ServicesPlatformException(
							LocalizedStringFormat.bind(Messages.ApplicationService_CLFNI0288E_AppOverLimits,
									nitroLimitApps, currentAppsCount)));
				}
			}

			// This flag stays on the thread until the request completes, so it covers every step
			// of this import.
			ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.TRUE,
					null, new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE });

			// Create baseURI
			URI nitroBaseURI = pServerURI;

			// Create appBaseURI
			URI appBaseURI = UriBuilder.fromUri(pServerURI) //
					.segment("secure") //
					.segment(pUser.getOrg().getOrgValue()) //
					.segment("app") //
					.path("/") //
					.build((Object[]) null); //

			ApplicationSource appDoc = null;

			// Read the ApplicationSource from the archive
			try {
				// The archive must be opened before the document is read. The finally block closes
				// it on every path, including the early returns below.
				pAppArchive.open();
				appDoc = pAppArchive.getApplicationDocument(mParser);
				if (appDoc == null) {
					sLog.error("appDoc == null");
					mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null, "IT is not FEB Application"));
					return new EntryAndApplication("notApplication", new ServicesPlatformException());
				}
				appDoc.setOrgId(pOrg.getOrgId());
			} catch (NullPointerException e) {
				sLog.error(e.getLocalizedMessage(), e);
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null, "IT is not FEB Application"));
				return new EntryAndApplication("notApplication", e);
			} catch (ZipException e) {
				sLog.error(e.getLocalizedMessage(), e);
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null, e.getMessage()));		
				return new EntryAndApplication("zipCorrupted", e);
			} catch (ServicesPlatformException e) {
				sLog.error(e.getLocalizedMessage(), e);
				// Only this message maps to "appTooNew"; every other platform error becomes
				// "generalImportError".
				if (Messages.SourceParserImpl_CLFNI0005E_UnsupportedVersionOfDocument.equals(e.getLocalizedString()))
				{
					mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null, "Application version is not supported"));		
					return new EntryAndApplication("appTooNew", e);
				}
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null,  e.getMessage()));		
				return new EntryAndApplication("generalImportError", e);
			} catch (Exception e) {
				sLog.error(e.getLocalizedMessage(), e);
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null, e.getMessage()));		
				return new EntryAndApplication("generalImportError", e);
			}

			if (sLog.isDebugEnabled()) {
				sLog.debug("Starting application import, Id = " + appDoc.getUid() + ", label = " + appDoc.getLabel());
			}

			// check whether the xml doc from archive is schema valid
			boolean xmlDocInvalid = false;
			// A schema-invalid document is still imported. The flag only sets the response
			// summary.
			if (!appDoc.isSchemaValid()) {
				xmlDocInvalid = true;
			}
			
			// Make sure the current user is one of the designers, if not add
			// them as such.
			ApplicationModelHelper.makeSureUserInDesignerRole(pUser, appDoc);

			// An application without a label is rejected as a bad request
			String newAppLabel = appDoc.getLabel();
			// The outer RuntimeException handler emits a second error event for this and rethrows
			// it.
			if (newAppLabel == null || newAppLabel.length() <= 0) {
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null,  "bad request"));		
				throw new WebApplicationException(
						new Exception(Response.Status.BAD_REQUEST.toString()),
						Response.Status.BAD_REQUEST);
			}
			String newAppDesc = appDoc.getDescription();
			String appId;
			String oldAppUid = appDoc.getUid();
			appId = oldAppUid;
			String appName = appDoc.getName();
			appDoc.setStatus("saved");
			// If an application with this UID already exists generate a new
			// one as we don't want to have duplicates
			if (RootModelImpl.sDataStoreFactory.getApplicationData().countApplicationsByIdWithURElevated(oldAppUid) > 0) {
				appId = UuidUtilities.getUuid();
				appDoc.setUid(appId);
				appName = "_" + appId.replace('-', '_');
				String newAppSchema = "S_" + appName;
				appDoc.setName(appName);
				// fix schema for all services
				for (ServiceType service : appDoc.getServices().getService()) {
					service.setSchema(newAppSchema);
				}
				
				// update the application id in all the service mappings
				ApplicationIDUtils.updateApplicationUidsInServiceMappings(appDoc, oldAppUid, appId);
			}
			ApplicationIDUtils.resetFormUidsIn(appDoc, true);
			
			// only remove pre-defined groups...
			ApplicationModelHelper.removePredefinedGroupsFromDesignerRoles(appDoc);
			
			// Remove unsafe users or groups, using the sample apps safe list
			// only when unsafe ids are to be removed
			if(pSettings.isCleanIds()){
				// A list holding only the empty string means no ids are kept as safe.
				if(pRemoveUnsafeIds) {
					ApplicationModelHelper.removeUnsafeUsersOrGroups(pUser, appDoc, mNitroConfig.getSampleAppsSafeIdsList());
				} else {
					// no safe ids
					ApplicationModelHelper.removeUnsafeUsersOrGroups(pUser, appDoc, Arrays.asList(""));
				}
			}
			
			// Need to do a sanitize of the xml
			appDoc.sanitize();
			
			// If the org-theme is not valid, replace the theme with the default theme
			String orgTheme = appDoc.getTheme();
			// The original theme is kept in orgTheme so that the response summary can name it.
			boolean isThemeValid = NitroConfig.isThemeIdValid(orgTheme, mNitroConfig);
			if (!isThemeValid) {
				appDoc.setTheme(NitroConfig.getDefaultTheme(mNitroConfig));
			}
			
			// write it out and read it back in
			StringWriter strWriter = new StringWriter();
			// use the Nitro parser to serialize
			mParser.serialize(appDoc, strWriter);
			String newAppXML = strWriter.toString();
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(newAppXML.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				throw new ServicesPlatformException(ex);
			}
			// The serialized XML is both what gets stored and what is read back here. Its file
			// list, not the archive's, decides which files are imported.
			Application newAppPresentation = Application.read(is, null,
					2, mServiceManager, mNitroConfig, mParser);
			if (newAppPresentation == null) {
				throw new ServicesPlatformException();
			}
			if (sLog.isDebugEnabled()) {
				sLog.debug("Imported application has been cleaned & re-parsed, Id = " + newAppPresentation.getUid());
			}

			// create the application now
			IApplication newApp = createImportedApplication(pUser, appId, newAppXML, appName, newAppLabel, newAppDesc);	
			
			// Update Deployment security
			ApplicationModelHelper.updateDeploymentSecurity((IDataEntryApplication)newApp, appDoc, mNitroConfig);
			
			IApplicationAccess newAppAccess = newApp.getApplicationAccess();
			// Add all the files to the app
			List<ApplicationFile> appFiles = newAppPresentation.getFiles();
			// Files are imported only after the application record exists, since they are attached
			// to newApp.
			ApplicationArchiveUtilities.importApplicationFiles(pAppArchive, pUser, newApp, appFiles, mStorageService, mNitroConfig);

			if (mNitroConfig.isDomino()) {
				newApp.save(); // Have all files stored properly
			}
			if (sLog.isDebugEnabled()) {
				sLog.debug("Finished importing application files, Id = " + newApp.getUid());
			}
			
			// Add an item to history
			ApplicationHistory ah = new ApplicationHistory();
			ah.setAuthor(pUser.getLoginId());
			ah.setAuthorDisplayName(pUser.getDisplayName());
			ah.setAppId(appId);
			ah.setType("CREATE");
			ah.setCode("CLFNI0990I");
			try {
				// A history failure aborts the import. Nothing in this method removes the
				// application already created.
				mApplicationHistoryService.add(ah);
			} catch (SQLException ex) {
				throw new ServicesPlatformException(ex);
			}

			if (pSettings.isAutoDeploy()) {
				if (sLog.isDebugEnabled()) {
					sLog.debug("Starting to compile imported application, Id = " + newApp.getUid());
				}
				// Compile the application now..
				boolean succeeded = false;
				try {
					// A false result only emits an event and the application is still deployed,
					// but an IOException aborts the import.
					succeeded = mCompilerService.compileApplication(newApp, pContextRoot, nitroBaseURI, appBaseURI);
				} catch (IOException ex) {
					mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/importAndDeploy", pUser, (IApplication)null,  ex.getMessage()));		
					throw new ServicesPlatformException(ex);
				}
				if (!succeeded) {
					mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/importAndDeploy", pUser, (IApplication)null, "deploy failed"));		
				}
				if (sLog.isDebugEnabled()) {
					sLog.debug("Finished compiling imported application, Id = " + newApp.getUid());
				}
				// Deploy to the latest version
				ApplicationSource appSource = mParser.parse(newApp.getContent(),ApplicationSource.class, null);
				mDeployerService.deployToLatest(newApp, appSource, new DeploySettings(), true);
				if (sLog.isDebugEnabled()) {
					sLog.debug("Finished deploying imported application, Id = " + newApp.getUid());
				}
				// Data is imported only when auto-deploy is on. Asking for data without
				// auto-deploy has no effect.
				if (pSettings.isImportData()) {
					try {
						ApplicationArchiveUtilities.importSubmittedData(pUser, pOrg, newApp, pAppArchive, newAppAccess,
								mAppACLChecker, mAttachmentService, mMimeTypeRegistry, mNitroConfig);
						if (sLog.isDebugEnabled()) {
							sLog.debug("Finished importing data for imported application, Id = " + newApp.getUid());
						}
					} catch(ServicesPlatformException ex) {
						mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/importAndDeployWithData", pUser, (IApplication)null, "import submitted data failed"));		
						throw ex;
					} catch (Exception ex) {
						mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/importAndDeployWithData", pUser, (IApplication)null, "import submitted data failed"));		
						throw new ServicesPlatformException(ex);
					}
				}

			}// end if auto deploy

			// Set up the return object for the Entry
			if (sLog.isDebugEnabled()) {
				sLog.debug("Import complete, preparing response for application import, Id = " + newApp.getUid());
			}
			Entry entry = AtomUtilities.getNewFactory().newEntry();
			// This is the new UID when a clash forced one, not the UID found in the archive.
			entry.setId(appDoc.getUid(), false);
			entry.addAuthor(pUser.getDisplayName());
			entry.setTitle(appDoc.getLabel());
			// An invalid schema takes precedence, so the theme note is lost when both apply.
			if(xmlDocInvalid){
				entry.setSummary("xmlDocInvalid");
			} else if (!isThemeValid) {
				entry.setSummary("themeNotExist: "+orgTheme);
			}
			
			EntryAndApplication result = new EntryAndApplication(entry, appDoc);
			
			// Emit the success event matching the import mode
			if (pSettings.isAutoDeploy()) {
				if (pSettings.isImportData()) {
					mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/importAndDeployWithData", pUser, newApp));
				}
				else {
					mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/importAndDeploy", pUser, newApp));
				}
			} else {
				mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/import", pUser, newApp));
			}
			
			return result;
		} catch (RuntimeException e) {
			String faultValue = e.getMessage();
			if (e instanceof WebApplicationException) {
				// The BAD_REQUEST exception thrown above carries its status text as the message of
				// its cause.
				faultValue = ((WebApplicationException)e).getCause().getMessage();
			}
			mEventEmitter.emitEvent(new ErrorEvent(new Date(),"builder/error/builder/app/import", pUser, (IApplication)null,  faultValue));		
			throw e;
		} finally {
			// The archive is closed on success, on early return and on exception.
			if (pAppArchive != null) {
				pAppArchive.close();
			}
		}
	}

	// ==================================IMPORT/EXPORT HELPER
	// METHODS===================
	/**
	 * Create a new (imported) application in the database with name and label
	 * and contents taken as App document designated by newAppXML.
	 * 
	 * @param pUser
	 *            The user in question that is doing the upload
	 * @param pAppId
	 *            The id of the application being uploaded
	 * @param pAppXML
	 *            The application design XML in String format, Source format
	 * @param pAppName
	 *            The name of the application
	 * @param pAppLabel
	 *            The label of the application
	 * @param pAppDesc
	 *            The description of the Application - a brief description of
	 *            the contents
	 * 
	 * @return The application from the execution of this method.
	 */
	private IApplication createImportedApplication(IUser pUser, String pAppId, String pAppXML,
			String pAppName, String pAppLabel, String pAppDesc) {
		// With auto-commit off, the setters below take effect through the explicit save at the
		// end.
		IApplication newApp = pUser.createApplication(pAppId);
		// Disable auto commit
		newApp.setAutoCommit(false);

		// Set metadata about the application
		newApp.setOrg(pUser.getOrg());
		newApp.setContent(pAppXML);
		newApp.setStatus("saved");
		newApp.setName(pAppName);
		newApp.setLabel(pAppLabel);
		newApp.setDescription(pAppDesc);
		// The uppercase name is derived from pAppName, so a null name fails here.
		newApp.setUppercaseName(pAppName.toUpperCase());
		newApp.save();
		return newApp;
	}
	// ==================================END IMPORT/EXPORT HELPER
	// METHODS===============
	/**
	 * @param pNitroConfig the NitroConfig to set
	 */
	public void setNitroConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}
}
