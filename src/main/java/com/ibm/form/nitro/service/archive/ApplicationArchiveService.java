/*
 * Exports an application as an ApplicationArchive, either returned as the REST response or written
 * to a server directory, and upgrades an application from an uploaded archive. Each endpoint first
 * checks the org, app id and query parameters with the shared static verifiers. It then looks the
 * app up through the user's editable applications and hands the real work to ExportService
 * (through the private getApplicationArchive) or to ApplicationUpgradeService. The collaborators
 * live in fields filled by the setters, and every request uses them, so all must be set before the
 * first call. Success and failure are reported through the event emitter, and the event name
 * depends on whether submitted data was involved.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.endpoints.data.RESTHttpHelperWrapper;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.exception.NitroException;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.RESTUtils;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.service.application.archive.exports.ExportConfig;
import com.ibm.freedom.service.application.archive.exports.ExportService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Date;

import javax.annotation.security.RolesAllowed;

/**
 * Service for all Nitro REST calls around importing and exporting archived
 * Nitro applications.
 *
 * Top Level resource: /secure/org/{orgId}/app
 *
 * Sub Resources: /secure/org/{orgId}/app/{appId}
 */
public class ApplicationArchiveService implements StandardVerifiers {
	/**
	 * Shared by all requests; the export paths check the log level first so message argument
	 * arrays are only built when they will be used.
	 */
	private static final Log sLog = LogFactory
			.getLog(ApplicationArchiveService.class);

	// Verifier for the 'mode' query parameter
	private static final IVerifier sExportModeQueryVerifier = Verification
			.newVerifierBuilder().setQueryParam("mode").setNotEmpty()
			.addRestrictedValues(new String[] { "source", "compiled" }).toVerifier();

	/** Verifier for the replace embedded data query parameter. */
	private static final IVerifier sReplaceEmbeddedDataQueryVerifier = Verification
			.newVerifierBuilder().setQueryParam("replaceEmbeddedData")
			.addRestrictedValues(new String[] { "on", "off" }).toVerifier();

	/** Verifier for the replace submitted data query parameter. */
	private static final IVerifier sReplaceSubmittedDataQueryVerifier = Verification
			.newVerifierBuilder().setQueryParam("replaceSubmittedData")
			.addRestrictedValues(new String[] { "on", "off" }).toVerifier();

	/** Verifier for the run upgrade now query parameter. */
	private static final IVerifier sRunDatabaseUpgradeNowQueryVerifier = Verification
			.newVerifierBuilder().setQueryParam("runDatabaseUpgradeNow")
			.addRestrictedValues(new String[] { "on", "off" }).toVerifier();

	/** Reference to the ExportService. */
	private ExportService mExportService;

	/** Reference to the ApplicationUpgradeService. */
	private ApplicationUpgradeService mUpgradeService;

	/** Reference to the ServiceManager. */
	private IServiceManager mServiceManager;

	/** Reference to the SourceParser. */
	private ISourceParser mSourceParser;

	/** Reference to the ApplicationUpgrader. */
	private ApplicationUpgrader mApplicationUpgrader;

	/** Reference to the NitroConfig. */
	private NitroConfig mNitroConfig;

	/** Reference to the EventEmitter. */
	private IEventEmitter mEventEmitter;

	/**
	 * setExportService. This method is called by the IoC.
	 * 
	 * @param pService
	 *            the export service to set
	 */
	public void setExportService(final ExportService pService) {
		// None of the setters check for null; a collaborator that is left unset only fails when a
		// request first uses it.
		mExportService = pService;
	}

	/**
	 * setUpgradeService. This method is called by the IoC.
	 * 
	 * @param pService
	 *            the upgrade service to set
	 */
	public void setUpgradeService(final ApplicationUpgradeService pService) {
		mUpgradeService = pService;
	}

	/**
	 * setServiceManager. This method is called by the IoC.
	 * 
	 * @param pServiceManager
	 *            the serviceManager to set
	 */
	public void setServiceManager(final IServiceManager pServiceManager) {
		mServiceManager = pServiceManager;
	}

	/**
	 * setSourceParser. This method is called by the IoC.
	 * 
	 * @param pSourceParser
	 *            the SourceParser to set
	 */
	public void setSourceParser(final ISourceParser pSourceParser) {
		mSourceParser = pSourceParser;
	}

	/**
	 * setApplicationUpgrader. This method is called by the IoC.
	 * 
	 * @param pApplicationUpgrader
	 *            the ApplicationUpgrader to set
	 */
	public void setApplicationUpgrader(
			final ApplicationUpgrader pApplicationUpgrader) {
		mApplicationUpgrader = pApplicationUpgrader;
	}

	/**
	 * setEventEmitter. This method is called by the IoC.
	 * 
	 * @param pEventEmitter
	 *            the event emitter to set
	 */
	public void setEventEmitter(IEventEmitter pEventEmitter) {
		mEventEmitter = pEventEmitter;
	}

	/**
	 * Gets the ApplicationArchive containing the nitro source and built files
	 * for the specified app.
	 * 
	 * @param pOrg
	 *            the organization
	 * @param pAppId
	 *            the application ID
	 * @param pUser
	 *            the user
	 * @param pUriInfo
	 *            the webUri
	 * @param pExportConfig
	 *            the export config
	 * 
	 * @return the ApplicationArchive
	 */
	private ApplicationArchive getApplicationArchive(final IOrg pOrg,
			final String pAppId, final IUser pUser, UriInfo pUriInfo,
			ExportConfig pExportConfig) {
		// Here we will export
		IApplication app = null;
		// A null result counts as no access and becomes a 401. The plain Exception wrapper carries
		// the status text, which exportApplication later reads back through getCause().
		app = pUser.getEditableApplication(pAppId);
		if (app == null) {
			throw new WebApplicationException(new Exception(
					Response.Status.UNAUTHORIZED.toString()),
					Response.Status.UNAUTHORIZED);
		}

		// Built once and passed to every export step, so all generated content is resolved for the
		// same org, user and request URI.
		final IHttpHelper httpHelper = new RESTHttpHelperWrapper(pOrg, pUser,
				true, null, pUriInfo);

		ApplicationArchive archive = null;

		// Generate the files and put them into the archive.
		try {

			// Generate the source and get a handle to the archive.
			ApplicationArchive tempArchive = null;

			// Order matters: source is always written first, compiled artifacts only when the
			// config is not source-only, and submitted data last, all into this one archive.
			tempArchive = new ApplicationArchive(mServiceManager, mSourceParser);

			// Export the application source.
			mExportService.exportApplicationSource(httpHelper, app,
					tempArchive);

			// Handle exporting compiled artifacts if requested.
			if (!pExportConfig.isSourceOnly()) {
				// Generate the groovy files.
				mExportService
						.exportApplicationGroovy(httpHelper, tempArchive, "generated/groovy");
				// Generate the non-groovy application files.
				mExportService
						.exportApplicationNonGroovy(httpHelper, tempArchive,
								"generated/application");
			}

			// Export the submitted data if requested.
			if (pExportConfig.isSubmittedDataRequired()) {
				// Takes the whole config rather than a flag, so the export can act on any other
				// options set on it.
				mExportService.exportApplicationSubmittedData(httpHelper,
						tempArchive, pExportConfig);
			}

			// Return the archive so it can be handled.
			archive = tempArchive;

			// Log success and return the ApplicationArchive object.
			if (sLog.isDebugEnabled()) {
				sLog.debug(
						Messages.ApplicationExportService_CLFNI0108I_ExportSuccess,
						new String[] { pUser.getDisplayName(),
								app.getLabel() });
			}

			// The archive is returned unfinished; the caller either calls finish on it with a
			// stream or hands it to the response as the entity.
			return archive;
		} catch (IOException e) {
			// Both checked failures are logged with the app label and rethrown as an unchecked
			// ServicesPlatformException. In exportApplication they therefore land in its
			// RuntimeException handler.
			if (sLog.isErrorEnabled()) {
				sLog.error(
						Messages.ApplicationExportService_CLFNI0107E_FailedToExport,
						new String[] { app.getLabel() }, e);
			}
			throw new ServicesPlatformException(e);
		} catch (FreedomException e) {
			if (sLog.isErrorEnabled()) {
				sLog.error(
						Messages.ApplicationExportService_CLFNI0107E_FailedToExport,
						new String[] { app.getLabel() }, e);
			}
			throw new ServicesPlatformException(e);
		}
	}

	/**
	 * Export app for a user to admin directory. Nitro URL:
	 * 
	 * /secure/org/{orgId}/app/{appId}/exportAppToFile
	 * 
	 * @param pOrg
	 *            the organization
	 * @param pAppId
	 *            the application id
	 * @param pUser
	 *            the user
	 * @param pFSPRequest
	 *            The request.
	 * @param pUriInfo
	 *            the web URI
	 * @param pFilePath
	 *            the file path of admin directory
	 * @param pExportData
	 *            whether submitted data is exported too
	 * 
	 * @return the ReST response
	 */
	@GET
	@RolesAllowed(value = { "AdministrativeUsers" })
	@Produces(value = "application/json")
	@Path("exportAppToFile")
	public Response exportApplicationToFile(@Context IOrg pOrg,
			@PathParam(value = "appId") String pAppId, @Context IUser pUser,
			@Context Request pFSPRequest, @Context UriInfo pUriInfo,
			@QueryParam(value = "filePath") final String pFilePath,
			@QueryParam(value = "exportData") @DefaultValue("false") boolean pExportData) {
		// Initialize fields.
		IApplication app = null;
		// Declared outside the try so the finally block can close the stream when writing fails
		// partway.
		FileOutputStream fos = null;
		ExportConfig config = new ExportConfig();
		// No entity is ever set; success is signalled only by a 200 with a JSON content type.
		Response.ResponseBuilder builder = Response.ok();
		// The response will be in JSON format.
		builder.type("application/json");

		// Only the org and app id are verified; exportData is a boolean with a default, and
		// filePath goes through no verifier.
		try {
			// Verify the input using the standard verifiers.
			Verification.inputVerification(new Object[] { sOrgVerifier, pOrg,
					sAppIdPathVerifier, pAppId });

			// A missing or non-editable app is reported here as NOT_FOUND text, but the catch
			// below rewraps it anyway.
			app = pUser.getEditableApplication(pAppId);
			if (app == null) {
				throw new ServicesPlatformException(
						Response.Status.NOT_FOUND.toString());
			}
			File appDir = new File(pFilePath);
			// Checked before any export work, so an unusable directory fails fast without
			// generating the archive.
			if (!appDir.exists() || !appDir.canWrite()) {
				sLog.error(Messages.ApplicationArchive_CLFNI0337E_CantWriteToDir);
				throw new ServicesPlatformException(
						Messages.ApplicationArchive_CLFNI0337E_CantWriteToDir);
			}

			// Always a source-only export whatever the caller asks, with all forms; security and
			// embedded data keep ExportConfig's defaults.
			config.setAllForms(true);
			config.setMode("source");
			config.setSubmittedDataRequired(pExportData);

			ApplicationArchive archive = getApplicationArchive(pOrg, pAppId,
					pUser, pUriInfo, config);
			// The file name comes from the archive itself and is joined to the directory's
			// absolute path; FileOutputStream replaces any existing file with that name.
			String tmpFileName = archive.getArchiveFileName();
			fos = new FileOutputStream(new File(appDir.getAbsolutePath()
					+ File.separator + tmpFileName));
			// finish writes the collected archive content into the file stream.
			archive.finish(fos);
			fos.flush();
			fos.close();

			return builder.build();
		} catch (Exception ex) {
			// Every failure, including the helper's 401 WebApplicationException, reaches the
			// client as a ServicesPlatformException holding only the localized message; the full
			// stack trace goes only to the log.
			sLog.error(ex.getLocalizedMessage(), ex);
			throw new ServicesPlatformException(ex.getLocalizedMessage());
		} finally {
			// Covers the paths where an exception skipped the close above; a failure while closing
			// is logged, not thrown.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					sLog.error(ex.getLocalizedMessage(), ex);
				}
			}
		}
	}

	/**
	 * Export app as an archive. Nitro URL:
	 * 
	 * /secure/org/{orgId}/app/{appId}
	 * 
	 * @param pOrg
	 *            The org
	 * @param pAppId
	 *            The app ID
	 * @param pUser
	 *            The current user
	 * @param pUriInfo
	 *            The web URI
	 * @param pMode
	 *            The export mode, "source" or "compiled".
	 * @return The archive file containing forms data
	 */
	@GET
	@RolesAllowed(value = { "EditApplicationsUsers", "AdministrativeUsers" })
	@Produces(value = "application/x-nitro-archive")
	public Response exportApplication(@Context IOrg pOrg,
			@PathParam(value = "appId") String pAppId, @Context IUser pUser,
			@Context UriInfo pUriInfo, @Context RESTHttpHeaders pHttpHeaders,
			@QueryParam(value = "mode") @DefaultValue("source") String pMode,
			@QueryParam(value = "security") @DefaultValue("true") boolean pSecurity,
			@QueryParam(value = "submitted") @DefaultValue("true") boolean pSubmitted,
			@QueryParam(value = "embedded") @DefaultValue("true") boolean pEmbedded) {
		// Initialize fields.
		IApplication app = null;
		// Created before the try so the catch can ask it whether submitted data was requested. If
		// the failure comes before setSubmittedDataRequired runs, the catch sees ExportConfig's
		// default.
		ExportConfig config = new ExportConfig();
		ApplicationArchive archive = null;

		try {
			// Verify the input using the standard verifiers.
			Verification.inputVerification(new Object[] { sOrgVerifier, pOrg,
					sAppIdPathVerifier, pAppId, sExportModeQueryVerifier,
					pMode, });
			// The 401 is thrown as a WebApplicationException so the catch reports it and then
			// rethrows it unchanged, keeping the HTTP status.
			app = pUser.getEditableApplication(pAppId);
			if (app == null) {
				throw new WebApplicationException(new Exception(
						Response.Status.UNAUTHORIZED.toString()),
						Response.Status.UNAUTHORIZED);
			}

			config.setAllForms(true);
			// pMode has already passed the verifier, so it is "source" or "compiled"; with neither
			// parameter given, the default is "source".
			config.setMode(pMode);
			config.setSecurity(pSecurity);
			config.setSubmittedDataRequired(pSubmitted);
			config.setEmbeddedDataRequired(pEmbedded);

			// The archive is fully generated before the status check below, so an export with data
			// that is then refused has still done the export work.
			archive = getApplicationArchive(pOrg, pAppId, pUser, pUriInfo,
					config);

			if (config.isSubmittedDataRequired()) {
				// An app in "oos-published" status cannot be exported with its submitted data. The
				// thrown exception passes through the catch, which emits the exportWithData error
				// event and wraps it as a UseUserException.
				if ("oos-published".equals(app.getStatus())) {
					sLog.error(Messages.ApplicationArchiveService_CLFNI000342E_Export_Data_Design_Not_Updated);
					throw new ServicesPlatformException(
							Messages.ApplicationArchiveService_CLFNI000342E_Export_Data_Design_Not_Updated);
				}
				mEventEmitter.emitEvent(new StandardEvent(new Date(),
						"builder/app/exportWithData", pUser, app));
			} else {
				mEventEmitter.emitEvent(new StandardEvent(new Date(),
						"builder/app/export", pUser, app));
			}

			// The archive object itself is the response entity.
			return ResponseBuilderUtils.getOKNoCacheResponse(archive, null)
					.build();
		} catch (RuntimeException e) {
			// app is still null when the lookup failed or threw. A delayed lookup gives the error
			// event an application to refer to even when the app may have been deleted.
			if (app == null) {
				// app could be deleted so try to get a delayed app.
				app = pUser
						.getDelayedApplication(pAppId, IApplication.class);
			}

			String msg = e.getMessage();

			// Only the 401 built above wraps a cause, and its message is the status text, so that
			// text becomes the event message.
			if (e instanceof WebApplicationException) {
				msg = ((WebApplicationException) e).getCause().getMessage();
			}

			if (config.isSubmittedDataRequired()) {
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),
						"builder/error/builder/app/exportWithData", pUser,
						app, msg));
			} else {
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),
						"builder/error/builder/app/export", pUser, app, msg));
			}

			// Rethrown as is so the container still answers with the exception's HTTP status.
			if (e instanceof WebApplicationException) {
				throw e;
			}

			// Every other runtime failure becomes a user-facing export error. The cloud setting
			// decides which extra guidance message is added to it.
			NitroException ex = new UseUserException(
					Messages.ApplicationArchiveService_NON_CLF_ExportFailed, e);

			if (mNitroConfig.isCloud()) {
				ex.setAppendContactAppCreatorMsgFlag(true);
			} else {
				ex.setAppendGeneralErrorMsgFlag(true);
			}

			throw ex;
		}
	}

	/**
	 * Nitro URL: /secure/org/{orgId}/app/{appId}
	 * 
	 * @param pOrg
	 *            The org
	 * @param pAppId
	 *            The app ID
	 * @param pUser
	 *            The current user
	 * @param pEmbeddedData
	 *            The string on and off.
	 * @param pSubmittedData
	 * @param pRunDatabaseUpgrade
	 * @param pArchive
	 *            Multi-part entity archive file containing forms data
	 * @param pFSPRequest
	 * @param pUriInfo
	 *            The web URI .
	 * @param pHttpHeaders
	 * @return import result object {@link UpgradeResult}
	 */
	@POST
	@RolesAllowed(value = { "EditApplicationsUsers", "AdministrativeUsers" })
	public Response upgradeApplication(
			@Context IOrg pOrg,
			@PathParam("appId") String pAppId,
			@Context IUser pUser,
			@QueryParam("replaceEmbeddedData") @DefaultValue("off") String pEmbeddedData,
			@QueryParam("replaceSubmittedData") @DefaultValue("off") String pSubmittedData,
			@QueryParam("runDatabaseUpgradeNow") @DefaultValue("off") String pRunDatabaseUpgrade,
			ApplicationArchive pArchive, @Context Request pFSPRequest,
			@Context UriInfo pUriInfo, @Context RESTHttpHeaders pHttpHeaders) {
		// Initialize fields.
		UpgradeResult result = null;
		// Check if the request is coming from a trusted context
		RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo,
				mNitroConfig.isProtectSensitiveActions(), pUser);
		// Inspects the HTTP request and checks for validity.
		Verification.inputVerification(new Object[] { sOrgVerifier, pOrg,
				sAppIdPathVerifier, pAppId,
				sReplaceEmbeddedDataQueryVerifier, pEmbeddedData,
				sReplaceSubmittedDataQueryVerifier, pSubmittedData,
				sRunDatabaseUpgradeNowQueryVerifier, pRunDatabaseUpgrade });
		// Skip the duplicate UID check for the rest of this request.
		ThreadLocalStorage.setThreadLocal(
				"ignoreCheckDuplicateUids", true, null,
				new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE, });

		// Fetch the context root for parsing later on.
		final String contextRoot = pFSPRequest.getContextPath();

		// Get the application and give up if it is not here.
		IApplication app = pUser.getEditableApplication(pAppId);
		// By now the double-submit cookie check, input verification and the thread-local flag that
		// skips duplicate UID checks for this request have all run. The error event carries a null
		// app.
		if (app == null) {
			mEventEmitter.emitEvent(new ErrorEvent(new Date(),
					"builder/error/builder/app/upgrade", pUser, app,
					"user is not authorized"));
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		// check the application's upgrade status
		mApplicationUpgrader.checkApplicationStatus(pAppId, pOrg.getOrgId(),
				true, ApplicationUpgrader.UpgradeStatus.pending);

		// Read before the upgrade so the app's current state, not the one after the upgrade,
		// decides whether to recompile.
		final String appStatus = app.getStatus();

		final UpgradeSettings settings = new UpgradeSettings();

		// Only the exact string "on" turns an option on; the verifiers already limit values to
		// "on" or "off", and null counts as off.
		settings.setReplaceEmbeddedData(pEmbeddedData != null
				&& pEmbeddedData.equals("on"));
		settings.setReplaceSubmittedData(pSubmittedData != null
				&& pSubmittedData.equals("on"));

		// Apps in any of these five statuses are recompiled after the upgrade; for any other
		// status the settings keep their default.
		if ("compiled".equals(appStatus)
				|| "oos-compiled".equals(appStatus)
				|| "oos-published".equals(appStatus)
				|| "publish-stopped".equals(appStatus)
				|| "published".equals(appStatus)) {
			settings.setCompileAfterUpgrade(true);
		}

		// "on" asks for the database upgrade to be deployed as part of this request.
		if (pRunDatabaseUpgrade != null && pRunDatabaseUpgrade.equals("on")) {
			settings.setDeployAfterUpgrade(true);
		}

		try {
			final URI nitroBaseURI = pUriInfo.getBaseUri();
			// Appends secure/org/app and a trailing slash to the base URI; there are no template
			// variables, so build gets a null argument array. The org id is not part of this path.
			final URI baseURI = pUriInfo.getBaseUriBuilder().segment("secure")
					.segment("org").segment("app").path("/")
					.build((Object[]) null);
			// All the upgrade work happens here, and its UpgradeResult becomes the response
			// entity.
			result = mUpgradeService.upgradeApplication(pUser, pOrg, app,
					pArchive, contextRoot, settings, nitroBaseURI, baseURI);
		} catch (final Exception e) {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Error while upgrading.");
			}
			// Logged in full before the error event, which carries only the exception message.
			sLog.error(e.getLocalizedMessage(), e);
			// The error event name follows the replace-submitted-data setting, the same choice the
			// success events below make.
			if (settings.isReplaceSubmittedData()) {
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),
						"builder/error/builder/app/upgradeWithDataReplaced",
						pUser, app,
						e.getMessage()));
			} else {
				mEventEmitter.emitEvent(new ErrorEvent(new Date(),
						"builder/error/builder/app/upgrade", pUser, app,
						e.getMessage()));
			}
			// Runtime exceptions, including WebApplicationException with its status, pass through
			// as they are; checked ones are wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new ServicesPlatformException(e);
		}

		// Success events are emitted only after upgradeApplication returns without throwing.
		if (settings.isReplaceSubmittedData()) {
			mEventEmitter.emitEvent(new StandardEvent(new Date(),
					"builder/app/upgradeWithDataReplaced", pUser,
					app));
		} else {
			mEventEmitter.emitEvent(new StandardEvent(new Date(),
					"builder/app/upgrade", pUser, app));
		}

		return ResponseBuilderUtils.getOKNoCacheResponse(result, null).build();
	}

	/**
	 * setNitroConfig. This method is called by the IoC.
	 * 
	 * @param pNitroConfig
	 *            the nitroConfig to set
	 */
	public void setNitroConfig(NitroConfig pNitroConfig) {
		// Needed by upgradeApplication before anything else runs, for the sensitive-action check,
		// and by exportApplication's failure path for the cloud check.
		mNitroConfig = pNitroConfig;
	}
}
