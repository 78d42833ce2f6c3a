/*
 * Publishes, stops, queries and removes the deployed copy of an application through REST methods.
 * deploy and updateDeploy pass into handleDeploy or handleStop. Deploying runs deployToLatest,
 * which copies compiled files into the deploy area, records deployment rows and brings the app
 * database tables in line with the deployed model; then the status and history are updated, mail
 * is sent and an Atom entry with run links is returned. The collaborators come in through setters,
 * and the data store and config come from the static RootModelImpl fields. deployToLatest holds a
 * deployer record from the compiler service for the span of the file copy and table update.
 */
package com.ibm.form.nitro.service.deployer;

import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.builder.verification.builder.IPathVerifierBuilder;
import com.ibm.form.nitro.datastore.model.IActiveNotify;
import com.ibm.form.nitro.datastore.model.IActiveNotifyData;
import com.ibm.form.nitro.datastore.model.IAppDependency;
import com.ibm.form.nitro.datastore.model.IAppDependencyData;
import com.ibm.form.nitro.datastore.model.IAppDeployer;
import com.ibm.form.nitro.datastore.model.IAppDeployerData;
import com.ibm.form.nitro.datastore.model.IAppStatsData;
import com.ibm.form.nitro.datastore.model.IContentMap;
import com.ibm.form.nitro.datastore.model.IContentMapData;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.datastore.model.IRunningAppData;
import com.ibm.form.nitro.service.ApplicationHistory;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.config.FeatureSettings;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.database.model.IDatabaseModel;
import com.ibm.form.nitro.service.database.model.IDatabaseModelBuilder;
import com.ibm.form.nitro.service.database.model.IPopulateUidsSQLCommand;
import com.ibm.form.nitro.service.database.model.ISQLCommand;
import com.ibm.form.nitro.service.dependency.ApplicationDependencyService;
import com.ibm.form.nitro.service.endpoints.RESTEnvironmentEnum;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.licensing.ILicensingManager;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ServiceStateType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.util.RESTUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.servlet.services.SendMailStep;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Application deploy service
 *
 */
public class ApplicationDeployerService implements StandardVerifiers, IApplicationDeployerService
{
	/**
	 * Only this version value is served; the PUT, GET and DELETE handlers answer any other version
	 * path value with a 404.
	 */
	public static final String VERSION_LATEST = "latest";
	/**
	 * Schema that holds every application's data tables; it is used to build database models, to
	 * spot tablespace failures and to qualify flow-state table names.
	 */
	public static final String SCHEMANAME = "APP_DATA";
	public static final ULocale sFALLBACK_LOCALE = ULocale.ENGLISH;
	/**
	 * Built from the same zzz tag that createContentMaps stores as the locale when the application
	 * source declares no language.
	 */
	public static final ULocale sWILDCARD_LOCALE = ULocale.forLanguageTag("zzz");

	private static final Log sLog = LogFactory.getLog(ApplicationDeployerService.class);

	
	/**
	 * Checks the version path parameter for the PUT, GET and DELETE methods: it must be non-empty,
	 * and its restricted value list holds only latest; each handler then compares the value with
	 * VERSION_LATEST again itself.
	 */
	private static final IVerifier sLatestVersionPathVerifier = Verification.newVerifierBuilder()
			.setPathParam("version")
			.setNotEmpty()
			.addRestrictedValues("latest")
			.toVerifier();

	/**
	 * Collaborators supplied by the setters below; nothing here creates them, so each must be set
	 * before the REST methods run, except mLicensingManager, which deployToLatest lets stay null.
	 */
	private ApplicationHistoryService mApplicationHistoryService;
	private ApplicationCompilerService mCompilerService;
	private ApplicationDeployerConfig mDeployerConfig;
	private IApplicationHandlerLocator mApplicationHandlerLocator;
	private ISourceParser mParser;
	private ApplicationDependencyService mApplicationDependencyService;
	private IDatabaseModelBuilder mDatabaseModelBuilder;
	private MimeTypeRegistry mMimeTypeRegistry;
	private IEventEmitter mEventEmitter;
	private ILicensingManager mLicensingManager;
	/**
	 * Receives the parsed source after a successful deployToLatest and is asked to purge it in
	 * removeAllDeployed.
	 */
	protected IApplicationSourceService mApplicationSourceService;

	/**
	 * @param pEventEmitter the eventEmitter to set
	 */
	public void setEventEmitter( IEventEmitter pEventEmitter )
	{
		mEventEmitter = pEventEmitter;
	}

	public void setMimeTypeRegistry( MimeTypeRegistry pMimeTypeRegistry )
	{
		mMimeTypeRegistry = pMimeTypeRegistry;
	}

	public void setApplicationHistoryService( ApplicationHistoryService pApplicationHistoryService )
	{
		mApplicationHistoryService = pApplicationHistoryService;
	}

	public void setCompilerService( ApplicationCompilerService pCompilerService )
	{
		mCompilerService = pCompilerService;
	}

	public void setDeployerConfig( ApplicationDeployerConfig pDeployerConfig )
	{
		mDeployerConfig = pDeployerConfig;
	}

	public void setApplicationHandlerLocator( IApplicationHandlerLocator pApplicationHandlerLocator )
	{
		mApplicationHandlerLocator = pApplicationHandlerLocator;
	}

	public void setParser( ISourceParser pParser )
	{
		mParser = pParser;
	}

	public void setApplicationDependencyService( ApplicationDependencyService pApplicationDependencyService )
	{
		this.mApplicationDependencyService = pApplicationDependencyService;
	}

	public void setDatabaseModelBuilder( IDatabaseModelBuilder pDatabaseModelBuilder )
	{
		this.mDatabaseModelBuilder = pDatabaseModelBuilder;
	}

	/**
	 * Optional: while this stays null, deployToLatest neither requests a license nor recounts
	 * licenses after a failure.
	 */
	public void setLicensingManager(ILicensingManager pLicensingManager)
	{
		this.mLicensingManager = pLicensingManager;
	}

	public void setApplicationSourceService(IApplicationSourceService pAppSourceService)
	{
		mApplicationSourceService = pAppSourceService;
	}

                                                       
	/**
	 * POST entry point: it checks the inputs and the double-submit cookie, reads deploy settings
	 * from the posted Atom entry and deploys through handleDeploy. Success emits a deploy event;
	 * any RuntimeException emits an error event carrying its message and is rethrown unchanged.
	 */
	@Override
	@POST
	@RolesAllowed({"EditApplicationsUsers", "AdministrativeUsers"})
	public Entry deploy(@Context IOrg pOrg, @PathParam("appId") String pAppId,
			@Context IUser pUser, @Context UriInfo pUriInfo,
			@Context RESTHttpHeaders pHttpHeaders, Entry pParams)
	{
		try
		{
			// Org and app id are checked before anything is read or written, so bad input fails
			// without side effects.
			Verification.inputVerification(sOrgVerifier, pOrg,
					sAppIdPathVerifier, pAppId);
			
			// The cookie check gets the config's protect-sensitive-actions flag, so the
			// configuration decides how strict it is.
			RESTUtils.checkDoubleSubmitCookie( pHttpHeaders, pUriInfo, RootModelImpl.sConfig.isProtectSensitiveActions(), pUser);								
			IDeploySettings deploySettings = DeploySettings.fromAtomEntry(pParams);			
			Entry entry = handleDeploy(pAppId, pOrg, pUser, pUriInfo, deploySettings);
			// The application is looked up only for the event payload, after the deploy has
			// finished.
			IApplication app = pUser.getDelayedApplication(pAppId, IApplication.class);
			mEventEmitter.emitEvent( new StandardEvent( new Date(), "builder/app/deploy", pUser, app ) );
			return entry;
		}
		
		catch (RuntimeException e)
		{
			// Nothing from the try block is in scope here, so the application is fetched again for
			// the error event.
			IApplication app = pUser.getDelayedApplication(pAppId, IApplication.class);
			mEventEmitter.emitEvent( new ErrorEvent( new Date(), "builder/error/builder/app/deploy", pUser, app, e.getMessage() ) );
			throw e;
		}
		
	}

	
	/**
	 * PUT on the latest version: settings marked started redeploy the app through handleDeploy,
	 * and any other settings stop it through handleStop. Each path emits its own event, and
	 * failures emit a matching error event before being rethrown.
	 */
	@PUT
	@RolesAllowed({"EditApplicationsUsers", "AdministrativeUsers"})
	@Path("{version}")
	public Entry updateDeploy(@Context IOrg pOrg, @PathParam("appId") String pAppId,
			@PathParam("version") String pVersion, @Context IUser pUser,
			@Context UriInfo pUriInfo, @Context RESTHttpHeaders pHttpHeaders,				
			Entry pParams)
	{	
		// Declared outside the try so the catch block can choose the error event type and reuse an
		// application it already loaded.
		IDeploySettings deploySettings = null;
		IApplication app = null;

		try
		{
			Verification.inputVerification(sOrgVerifier, pOrg,
					sAppIdPathVerifier, pAppId, sLatestVersionPathVerifier,
					pVersion);

			RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, RootModelImpl.sConfig.isProtectSensitiveActions(), pUser);
			app = pUser.getDelayedApplication(pAppId, IApplication.class);
			deploySettings = DeploySettings.fromAtomEntry( pParams );

			if(!VERSION_LATEST.equals( pVersion ))
			{
				if( sLog.isErrorEnabled() )
				{
					sLog.error(
							Messages.ApplicationDeployService_CLFNI0126E_VersionNotSupported,
							new String[] { pVersion } );
				}
				// The wrapped Exception carries the status text as its message, and the catch
				// block below reports that text as the event message.
				throw new WebApplicationException(new Exception(Response.Status.NOT_FOUND
						.toString()), Response.Status.NOT_FOUND);
			}


			if (deploySettings.isStarted())
			{
				Entry entry = handleDeploy(pAppId, pOrg, pUser, pUriInfo, deploySettings);
				mEventEmitter.emitEvent( new StandardEvent( new Date(), "builder/app/redeploy", pUser, app ) );
				return entry;				
			}
			else
			{
				Entry entry = handleStop(pAppId, pOrg, pUser, pUriInfo, deploySettings);
				mEventEmitter.emitEvent( new StandardEvent( new Date(), "builder/app/stop", pUser, app ) );
				return entry;
			}
		}
		
		catch (RuntimeException e)
		{
			// Still null when the failure came before the application lookup, for example from
			// input verification or the cookie check.
			if( app == null )
			{
				app = pUser.getDelayedApplication(pAppId, IApplication.class);
			}
			String msg = e.getMessage();
			
			// For WebApplicationException the message is taken from its cause, which for the
			// exceptions built in this class is the HTTP status text.
			if( e instanceof WebApplicationException )
			{
				msg = ((WebApplicationException)e).getCause().getMessage();
			}
			
			// Settings that parsed and are not started report a stop error; settings that are null
			// because parsing or an earlier step failed, or settings that are started, report a
			// redeploy error.
			if( deploySettings != null && ! deploySettings.isStarted() )
			{
				mEventEmitter.emitEvent( new ErrorEvent( new Date(), "builder/error/builder/app/stop", pUser, app, msg ) );				
			}
			
			else
			{
				mEventEmitter.emitEvent( new ErrorEvent( new Date(), "builder/error/builder/app/redeploy", pUser, app, msg ) );
			}
			throw e;
		}	
	}

	
	/**
	 * Deploys the editable application: it parses the stored source, runs deployToLatest without
	 * changing the status there, marks the app published, records history, sends the start mail,
	 * optionally resets submissions and builds the response entry with links.
	 */
	private Entry handleDeploy(String pAppId, IOrg pOrg, IUser pUser, UriInfo pUriInfo, 
			IDeploySettings deploySettings)
	{
		// Returns null when the user may not edit the app, which is answered with 401 instead of
		// 404.
		IApplication app = pUser.getEditableApplication(pAppId);

		if (null == app)
		{
			if (sLog.isErrorEnabled())
			{
				sLog.error(Messages.ApplicationDeployService_CLFNI0125E_AccessDenied,
						new String[] { pUser.getDisplayName(), pAppId });
			}
			throw new WebApplicationException(new Exception(Response.Status.UNAUTHORIZED.toString()), 
					Response.Status.UNAUTHORIZED);
		}

		ApplicationSource appSource = mParser.parse(app.getContent(), ApplicationSource.class, null);
		// false here because the status is set right below only when it differs, so no redundant
		// save happens.
		deployToLatest(app, appSource, deploySettings,false);

		if((!"published".equals(app.getStatus())))
		{
			changeApplicationStatus( app, "published" );
		}

		// The type and message code mark this history row as a publish.
		saveHistory(app, pUser.getLoginId(), pUser.getDisplayName(), "PUBLISH", "CLFNI0994I");
		// Reads the settings stored on the app, which saveDeploySettings wrote during
		// deployToLatest, so the mail uses the settings just posted.
		notifyDeployStarted(app, pUriInfo.getBaseUri());
		// Runs after the tables were brought up to date, so the drop-and-recreate in
		// resetSubmission works on the newly deployed model.
		if (deploySettings.isResetSubmission())
		{
			resetSubmission(app);
		}

		Entry result = getLatestDeployedSettingsEntry(app);
		addDeployedLinks(result, app, pUriInfo.getBaseUri());

		// Stats are updated only when the APPSTATS feature is enabled for this user's display
		// name.
		if(RootModelImpl.sConfig.getFeatureSettings().isFeatureEnabled(FeatureSettings.Feature.APPSTATS, pUser.getDisplayName()))
		{
			IDataStoreFactory dSF = RootModelImpl.sDataStoreFactory;
			IAppStatsData dSD = dSF.getAppStatsData();
	
			dSD.updateStatsForApp(app.getOrg().getOrgId(),
					              app.getUid());
		}
		
		return result;
	}
	
	
	/**
	 * Stops the application without copying files or touching data tables: it saves the settings,
	 * marks the app publish-stopped, records history, sends the stop mail and optionally resets
	 * submissions.
	 */
	private Entry handleStop(String pAppId, IOrg pOrg, IUser pUser, UriInfo pUriInfo, IDeploySettings pDeploySettings)
	{
		IApplication app = pUser.getEditableApplication(pAppId);

		if (null == app)
		{
			if (sLog.isErrorEnabled())
			{
				sLog.error(Messages.ApplicationDeployService_CLFNI0125E_AccessDenied,
						new String[] { pUser.getDisplayName(), pAppId });
			}
			throw new WebApplicationException(new Exception(Response.Status.UNAUTHORIZED.toString()), 
					Response.Status.UNAUTHORIZED);		
		}

		ApplicationSource appSource = mParser.parse(app.getContent(), ApplicationSource.class, null);
		// A null file list makes createContentMaps write nothing, while the running-app row is
		// still rewritten, with type 0 and its existing appVersion, because stopped settings do
		// not bump it.
		saveDeploySettings(app, appSource, pDeploySettings, null);

		if((!"publish-stopped".equals(app.getStatus())))
		{
			changeApplicationStatus(app, "publish-stopped");
		}

		saveHistory(app, pUser.getLoginId(), 
				pUser.getDisplayName(), "UNPUBLISH", "CLFNI0995I");
		notifyDeployStopped(app);

		if (pDeploySettings.isResetSubmission())
		{
			resetSubmission(app);
		}

		Entry result = getLatestDeployedSettingsEntry(app);		
		addDeployedLinks(result, app, pUriInfo.getBaseUri());
		return result;
	}

						   
	/**
	 * GET on the latest version. It returns the deployed-settings entry with links, or an empty
	 * 204 response when no deployed application.xml exists, which is why the return type is
	 * Object.
	 */
	@GET
	@RolesAllowed({"EditApplicationsUsers", "AdministrativeUsers"})
	@Path("{version}")
	public Object getDeployed(@Context IOrg pOrg, @PathParam("appId") String pAppId,
			@PathParam("version") String pVersion, @Context IUser pUser, @Context UriInfo pUriInfo)
	{
		IApplication app = null;
		try
		{
			Verification.inputVerification(sOrgVerifier, pOrg,
					sAppIdPathVerifier, pAppId, sLatestVersionPathVerifier,
					pVersion);

			if(!VERSION_LATEST.equals( pVersion ))
			{
				if( sLog.isErrorEnabled() )
				{
					sLog.error(
							Messages.ApplicationDeployService_CLFNI0126E_VersionNotSupported,
							new String[] { pVersion } );
				}
				throw new WebApplicationException(new Exception(Response.Status.NOT_FOUND
						.toString()), Response.Status.NOT_FOUND);
			}

			app = pUser.getEditableApplication(pAppId);

			if (null == app)
			{
				if (sLog.isErrorEnabled())
				{
					sLog.error(Messages.ApplicationDeployService_CLFNI0125E_AccessDenied,
							new String[] { pUser.getDisplayName(), pAppId });
				}
				throw new WebApplicationException(new Exception(Response.Status.UNAUTHORIZED.toString()), 
						Response.Status.UNAUTHORIZED);	
			}

			// Null when getLatestDeployedDate finds no readable application.xml in the deploy
			// directory.
			Entry result = getLatestDeployedSettingsEntry(app);

			if (result != null)
			{
				addDeployedLinks(result, app, pUriInfo.getBaseUri());

				mEventEmitter.emitEvent( new StandardEvent( new Date(), "builder/app/query/deployed", pUser, app ) );
				
				return result;
			}

			// The 204 path emits no query event.
			return Response.status(Response.Status.NO_CONTENT).build();		
		}
		
		catch( RuntimeException e )
		{
			if( app == null )
			{
				app = pUser.getDelayedApplication(pAppId, IApplication.class);
			}
			String msg = e.getMessage();
			
			if( e instanceof WebApplicationException )
			{
				msg = ((WebApplicationException)e).getCause().getMessage();
			}
									
			mEventEmitter.emitEvent( new ErrorEvent( new Date(), "builder/error/builder/app/query/deployed", pUser, app, msg ) );
			throw e;
		}
		
	}

	
	/**
	 * DELETE on the latest version: it removes everything deployed for the app and returns a fresh
	 * entry holding the app label and the current time. Unlike the other methods it does no cookie
	 * check and emits no events.
	 */
	@DELETE
	@Path("{version}")
	@RolesAllowed({"EditApplicationsUsers", "AdministrativeUsers"})
	public Entry removeDeployed(@Context IOrg pOrg,@PathParam("appId") String pAppId,
			@PathParam("version") String pVersion, @Context IUser pUser)
	{
		Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier,
				pAppId, sLatestVersionPathVerifier, pVersion);

		//currently only support removal of the latest version
		if(!VERSION_LATEST.equals( pVersion ))
		{
			if( sLog.isErrorEnabled() )
			{
				sLog.error(
						Messages.ApplicationDeployService_CLFNI0126E_VersionNotSupported,
						new String[] { pVersion } );
			}
            throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		IApplication app = pUser.getEditableApplication(pAppId);

		if (null == app)
		{
			if (sLog.isErrorEnabled())
			{
				sLog.error(Messages.ApplicationDeployService_CLFNI0125E_AccessDenied,
						new String[] { pUser.getDisplayName(), pAppId });
			}
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		// The app's stored settings feed detectDeployStatus, and only its deployed flag is used
		// here.
		IDeploySettings deploySettings = app.getDeploySettings();
		DeployStatus status = detectDeployStatus(app, deploySettings);

		// Not deployed means the app directory or the shared groovy base is missing, and that
		// gives 404.
		if (!status.isDeployed())
		{
           throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		removeAllDeployed(app);
		// The response entry gets a new random id, not one taken from the app.
		Entry result = AtomUtilities.createEntry(UuidUtilities.getUuid());
		result.setTitle(app.getLabel());
		result.setUpdated(new Date());
		return result;
	}
	
	
	/**
	 * Undoes a deployment in a fixed order: it drops the app tables using the current database
	 * model, deletes the deployed app and groovy directories, then the dependency, content map,
	 * running app and notify rows. The deployed source is purged in every case.
	 */
	public void removeAllDeployed(IApplication pApp)
	{
		IDeploySettings deploySettings = pApp.getDeploySettings();
		DeployStatus status = detectDeployStatus(pApp, deploySettings);

		// Only when detectDeployStatus sees both directories; otherwise only the purge at the end
		// runs.
		if (status.isDeployed())
		{
			// Clean up DB tables
			createOrUpdateAppTables(pApp, null, true);

			// Delete application directory from visible resource
			IStorageFile deployedApp = mDeployerConfig.getApplicationBase(pApp);

			if (deployedApp.exists())
			{
				FileUtilities.removeRecursive(deployedApp, true, false);
			}

			// Delete groovy directory from visible resource
			IStorageFile deployedGroovy = mDeployerConfig.getApplicationGroovyDir(pApp);

			if (deployedGroovy.exists())
			{
				FileUtilities.removeRecursive(deployedGroovy, true, false);
			}			
			
			
			// delete items from the deployment data tables (data storage)
			// delete the dependencies table entries
			IAppDependencyData depData =
				RootModelImpl.sDataStoreFactory.getAppDependencyData();
			
			// Dependency rows are keyed by org id and app uid, so every version's rows go at once.
			depData.deleteAppDependencyForApp( pApp.getOrg().getOrgId(), 
					                           pApp.getUid());
			
			// delete content map entries
			IContentMapData contentMapData = 
				RootModelImpl.sDataStoreFactory.getContentMapData();
						
			contentMapData.deleteContentMapByAppId( pApp.getOrg().getOrgId(), 
					                                pApp.getUid() );			
			
			// delete the running app
			IRunningAppData runningAppData =
		        RootModelImpl.sDataStoreFactory.getRunningAppData();
			
			// The running app is read before it is deleted because it holds the ids of its two
			// notify records.
			IRunningApp runningApp = runningAppData.getRunningAppById( pApp.getOrg().getOrgId(), 
					                                                   pApp.getUid() );
			if( runningApp != null )
			{
				// delete it
				runningAppData.deleteRunningAppById( pApp.getOrg().getOrgId(),
						                   pApp.getUid());
				
				// delete the active notifies
				IActiveNotifyData activeNotifyData = 
					RootModelImpl.sDataStoreFactory.getActiveNotifyData();
				
				// Both notify records are deleted by the ids stored on the running app, after the
				// row that pointed to them is gone.
				activeNotifyData.deleteActiveNotify( runningApp.getOnActiveNotify() );
				activeNotifyData.deleteActiveNotify( runningApp.getOnDeactivateNotify() );
			}			
		}

		// Runs even when nothing was deployed, so a stale registered source is still purged.
		mApplicationSourceService.purgeDeployedAppSource(pApp.getOrg().getOrgId(), pApp.getUid() );
 }


	/**
	 * Convenience form for normal deployments, with the app-upgrader flag off.
	 */
	public void deployToLatest(IApplication pApp,
			ApplicationSource pAppSource, IDeploySettings deploySettings, boolean pChangeStatus)
	{
		deployToLatest(pApp, pAppSource, deploySettings, pChangeStatus, false);
	}					

	
	/**
	 * Full deployment: a license check for unpublished apps, then the deployer record, file copy,
	 * table update, an optional status change, record removal and source registration. Any
	 * RuntimeException removes a record still held, recounts published apps for the licensing
	 * manager and is rethrown.
	 */
	public void deployToLatest(IApplication pApp,
			ApplicationSource pAppSource, IDeploySettings deploySettings, boolean pChangeStatus, boolean pIsAppUpgrader )
	{
		// When an application that is not yet published gets deployed, ask the
		// licensing manager for one more license.
		// licenseResult is true only if a license was issued for this deployment.
		boolean licenseResult = false;
		// Statuses containing publish, such as published or publish-stopped, skip the request; any
		// status without that substring asks for one more license and fails with a user-facing
		// error if none is granted.
		if( mLicensingManager != null && pApp.getStatus().indexOf( "publish" ) == -1 ) // only request a license if the app does not already have one
		{
			licenseResult = mLicensingManager.requestOneMoreLicense();		
			if( !licenseResult )
			{
				sLog.error(Messages.ApplicationDeployerService_CLFNI0325E_NoMoreLicenseAvailable);
				throw new UseUserException( Messages.ApplicationDeployerService_CLFNI0325E_NoMoreLicenseAvailable );
			}
		}
		
		IAppDeployer appDeployer = null;
		try
		{
			// The deployer record is taken before any files are touched. It is deleted after the
			// copy, the table update and the optional status change, before the source is
			// registered, or when one of them fails.
			appDeployer = mCompilerService.preventConcurrentDeployments(pApp.getUid());
			// Receives the deployer record so the internal steps run while it is held.
			deployToLatestInternal(pApp, pAppSource, deploySettings, pIsAppUpgrader, appDeployer);	
	
			if (pChangeStatus)
			{
				changeDeployStatus(pApp, deploySettings);
			}
			// Removed before registering the source; setting appDeployer to null keeps the catch
			// block from deleting it a second time if registration fails.
			removeDeployLock(appDeployer);
			appDeployer = null;
			
			// Register the deployed app source		
			mApplicationSourceService.registerDeployedAppSource(pApp.getOrg().getOrgId(), pApp.getUid(), pAppSource); 
		}
		
		catch( RuntimeException e )
		{				
			if( appDeployer != null )
			{
				removeDeployLock(appDeployer);
			}
			// recount the published applications and re-request the licenses for them
			int deployedApps = RootModelImpl.sDataStoreFactory.getApplicationData().countAllApplicationsByStatusLike("1","%publish%");
			if( mLicensingManager != null )
			{
				mLicensingManager.requestLicense( deployedApps );
			}
			throw e;		// rethrow
		}
		
		// Logged only after every step succeeded and a license was actually issued for this
		// deployment.
		if( licenseResult )
		{
			sLog.info(Messages.ApplicationDeployerService_CLFNI0326I_LicenseIssued);
		}
	}


	/**
	 * Remove the deployment lock.
	 */
	protected void removeDeployLock( IAppDeployer pAppDeployer ) 
	{
		// Deletes the deployer record that preventConcurrentDeployments returned, which lets the
		// next deployment of this app proceed.
		IAppDeployerData appDeployerData = 
			RootModelImpl.sDataStoreFactory.getAppDeployerData();
		
		appDeployerData.deleteAppDeployer( pAppDeployer );		
	}


	/**
	 * Started settings give published; any other settings give publish-stopped.
	 */
	protected void changeDeployStatus( IApplication pApp, IDeploySettings deploySettings )
	{
		if (deploySettings.isStarted())
		{
			changeApplicationStatus( pApp, "published" );
		}
		else
		{
			changeApplicationStatus( pApp,  "publish-stopped");
		}		
	}


	/**
	 * Copies the compiled app files and groovy files into the deploy area, collecting every copied
	 * target. It then builds the stage rename map, saves settings and deployment rows, updates the
	 * app tables from the deployed model and applies flow-state renames.
	 */
	protected void deployToLatestInternal( IApplication pApp,
			ApplicationSource pAppSource, IDeploySettings deploySettings, boolean pIsAppUpgrader, 
			IAppDeployer appDeployer)
	{		
		IStorageFile appBase = mDeployerConfig.getApplicationBase(pApp);

		// the directory counts as created if it exists after a failed mkdirs
		if (!appBase.exists() && !appBase.mkdirs() && !appBase.exists())
		{
			throw new ServicesPlatformException(
					Messages.ApplicationDeployerService_CLFNI0120E_UnableToMakeDirectories,
					new Object[] { appBase.getPath() });
		}
		
		// Copy the application file
		IStorageFile compiledApp = mCompilerService.getCompilerConfig().getAppDestDir(pApp);
		IStorageFile deployedApp = mDeployerConfig.getApplicationBase(pApp);
		// Shared by both copies, so the content maps written later cover the app files and groovy
		// files together.
		List <IStorageFile> targetFilesCopied = new ArrayList<IStorageFile>();
		
		sLog.fine("Starting to copy application files");

		try
		{
			// The deployed directory is passed to emptyDir before the copy, so it holds only the
			// current compile output afterwards.
			FileUtilities.emptyDir(deployedApp);
			FileUtilities.copyFiles(compiledApp, deployedApp, null, targetFilesCopied, true);
		}
		catch (IOException ex)
		{
			if (sLog.isFatalEnabled())
			{
				sLog.fatal(Messages.ApplicationDeployService_CLFNI0127E_CannotCopyFiles,
						new String[] { pApp.getLabel() });
			}

			throw new ServicesPlatformException(ex);
		}

		// Copy the groovy file
		IStorageFile compiledGroovy = mCompilerService.getCompilerConfig().getGroovyDestDir(pApp);
		IStorageFile deployedGroovy = mDeployerConfig.getApplicationGroovyDir(pApp);

		sLog.fine("Starting to copy groovy files");
		try
		{
			// Groovy files are copied without emptying the target first, and names ending in .BAK
			// are skipped; the test is case-sensitive, so x.bak is still copied.
			FileUtilities.copyFiles(compiledGroovy, deployedGroovy,
				new FilenameFilter()
				{
					@Override
					public boolean accept(File pDir, String pName)
					{
						return !pName.endsWith(".BAK");
					}
				},
				targetFilesCopied, true);
		}
		catch (IOException ex)
		{
			if (sLog.isFatalEnabled())
			{
				sLog.fatal(Messages.ApplicationDeployService_CLFNI0127E_CannotCopyFiles,
						new String[] { pApp.getLabel() });
			}

			throw new ServicesPlatformException(ex);
		}

		sLog.fine("Finished copying files");

		// get table flow state column value change list based on pre and post stage name change
		Map<String, Map<String, String>> tableNameToStageNameChangeMap = getTableNameToStageNameChangeMap(pApp, pAppSource);
		saveDeploySettings(pApp, pAppSource, deploySettings, targetFilesCopied);
		// Must follow the copy, because the deployed model is read from application.dbm in the
		// freshly copied directory.
		createOrUpdateAppTables(pApp, deployedApp, false, pIsAppUpgrader);
		if (null != tableNameToStageNameChangeMap)
		{
			updateFlowStateValuesInAppTables(pApp, tableNameToStageNameChangeMap);
		}
	}


	/**
	 * Overload used for drop and reset, with the app-upgrader flag off.
	 */
	private void createOrUpdateAppTables(IApplication pApp, IStorageFile pAppDir, boolean pDeleteApp)
	{
		createOrUpdateAppTables(pApp, pAppDir, pDeleteApp, false);
	}



	/**
	 * Brings the app's tables in line: with no directory it drops every table in the current
	 * database model, otherwise it generates SQL that turns the current model into the deployed
	 * one. Every command runs even after failures; the first failure is rethrown once all have
	 * run.
	 */
	private void createOrUpdateAppTables(IApplication pApp, IStorageFile pAppDir,
			boolean pDeleteApp, boolean pIsAppUpgrader )
	{
		Connection conn = (Connection) RootModelImpl.sDataStoreFactory.getConnection();

		// no database connection, nothing to do
		if(null == conn)
		{
			// Without a connection there is no app database, so deploy, reset and remove all skip
			// the table work.
			return;
		}

		List<ISQLCommand> sqlCommands = null;
		IDatabaseModel appDBModel = buildCurrentModel(pApp, conn, pIsAppUpgrader);

		if (pAppDir == null)
		{
			sLog.fine("Generating SQL drop changes...");
			sqlCommands = appDBModel.generateDropTablesSQL();
		}
		else
		{
			IDatabaseModel appXMLDBModel = buildDeployedModel(pApp, pAppDir);
			sLog.fine("Generating SQL upgrade changes...");
			sqlCommands = appDBModel.generateSQL(appXMLDBModel);
		}

		// always throw first one
		SQLException sqlEx = null;
		String sqlExCmd = null;

		// Commands are not stopped at the first error, so independent changes still apply; every
		// failure is logged with its SQL and app uid.
		for (ISQLCommand sql : sqlCommands)
		{
			try
			{
				sLog.fine("Executing SQL: " + sql.toString());
				sql.execute(conn);
			}
			catch (SQLException sqle)
			{
				if (sLog.isErrorEnabled())
				{
					sLog.error(
							Messages.ApplicationDeployService_CLFNI0095E_ErrorExecutingAppDBSql,
							new String[] { sql.toString(), pApp.getUid() });
				}

				// Only the first failure is kept, and at that point the first
				// IPopulateUidsSQLCommand in the list is flagged as deployment failed; the break
				// keeps any later instances unflagged.
				if (sqlEx == null)
				{
					sqlEx = sqle;
					sqlExCmd = sql.toString();
					// set population ui command to deployment failed
					for (ISQLCommand sqlc : sqlCommands)
					{
						if (sqlc instanceof IPopulateUidsSQLCommand)
						{
							((IPopulateUidsSQLCommand) sqlc).setDeploymentFailed(true);
							break;
						}
					}
				}
			}
		}

		if (sqlEx != null)
		{
			// The first failure becomes a user-facing tablespace error only when its SQL state is
			// 42727 and its command was a CREATE TABLE in the APP_DATA schema; all other failures
			// are wrapped as platform exceptions.
			if ("42727".equals(sqlEx.getSQLState()) && (null != sqlExCmd) && (sqlExCmd.contains("CREATE TABLE \"" + SCHEMANAME + "\"")))
			{
				throw new UseUserException(Messages.AppDeployer_CLFNI0270E_TablespaceError, sqlEx);
			}

			throw new ServicesPlatformException(sqlEx);
		}
	}


	/**
	 * Parses application.dbm from the given directory into a database model; a missing file is
	 * logged with the app uid and wrapped as a platform exception.
	 */
	private IDatabaseModel buildDeployedModel(IApplication pApp, IStorageFile pAppDir)
	{
		IStorageFile appModelFile = StorageFileFactory.getInstance().createStorageFile(pAppDir, "application.dbm");

		try
		{
			sLog.fine("Parsing DBM from storage...");
			return 
				mDatabaseModelBuilder.parse(
						StorageFileFactory.getInstance().createStorageFileInputStream(appModelFile));

		}
		catch (FileNotFoundException fnfe)
		{
			if (sLog.isErrorEnabled())
			{
				sLog.error(
						Messages.ApplicationDeployService_CLFNI0094E_ErrorReadingAppDBModel,
						new String[] { pApp.getUid() });
			}
			throw new ServicesPlatformException(fnfe);
		}
	}


	/**
	 * Builds the model of the app's current tables from the database, guided by the parsed source.
	 * For upgrades it also passes the old per-app schema name, for example app ab-cd in org x-1
	 * gives S__AB_CD_X_1.
	 */
	private IDatabaseModel buildCurrentModel(IApplication pApp, Connection conn, boolean pIsAppUpgrader )
	{
		ApplicationSource appDoc = mParser.parse(pApp.getContent(), ApplicationSource.class, null);
		sLog.fine("Creating DBM from current database...");
		
		String appId = pApp.getUid();
		String orgId = pApp.getOrg().getOrgId();
		 
		IDatabaseModel appDBModel = null;
		
		if( pIsAppUpgrader )
		{
			String oldSchemaName = "S__" + appId.toUpperCase().replaceAll("-", "_") + "_" + orgId.toUpperCase().replaceAll("-", "_");			
			appDBModel = mDatabaseModelBuilder.createFromDatabase(conn, oldSchemaName, SCHEMANAME, appDoc, true, appId, orgId );			
		}
		else
		{
			appDBModel = mDatabaseModelBuilder.createFromDatabase(conn, SCHEMANAME, appDoc, true, appId, orgId);
		}
		// Registers the app id against the APP_DATA schema on the model.
		appDBModel.addAppId(SCHEMANAME, appId);

		return appDBModel;
	}


	/**
	 * Returns the app's stored settings with their deployed, started and sync flags taken from
	 * detectDeployStatus, or null when there is no deployed application.xml. The flags are set on
	 * the object getDeploySettings returned.
	 */
	public IDeploySettings getLatestDeployedSettings(IApplication pApp)
	{
		Date latestDeployedDate = getLatestDeployedDate(pApp);

		if (latestDeployedDate == null)
		{
			return null;
		}

		IDeploySettings settings = pApp.getDeploySettings();
		DeployStatus status = detectDeployStatus(pApp, settings);				
		settings.setDeployed( status.isDeployed() );
		settings.setStarted( status.isStarted() );
		settings.setSync( status.isSync() );
		
		return settings;
	}

	
	/**
	 * Wraps the latest deployed settings in a new Atom entry titled with the app label and dated
	 * by the deploy time; it is null in the same case as getLatestDeployedSettings.
	 */
	public Entry getLatestDeployedSettingsEntry(IApplication pApp)
	{
		IDeploySettings settings = getLatestDeployedSettings(pApp); 

		if (settings == null)
		{
			return null;
		}
			
		Entry result = AtomUtilities.createEntry(UuidUtilities.getUuid());
		result.setTitle(pApp.getLabel());
		// The deploy date is read a second time here for the entry's updated value.
		Date latestDeployedDate = getLatestDeployedDate(pApp);
		result.setUpdated( latestDeployedDate );
		settings.saveToEntry(result);

		return result;
	}

	
	/**
	 * The deploy time is the last-modified time of application.xml in the app's deploy directory;
	 * it is null when the directory is missing or the file is missing or unreadable.
	 */
	public Date getLatestDeployedDate(IApplication pApp)
	{
		IStorageFile deployDir = mDeployerConfig.getApplicationBase(pApp);

		if(!deployDir.exists())
		{
			return null;
		}

		IStorageFile deployedFile = StorageFileFactory.getInstance().createStorageFile(deployDir, "application.xml");

		if (deployedFile.exists() && deployedFile.canRead())
		{
			return new Date(deployedFile.lastModified());
		}

		return null;
	}

	
	/**
	 * Clears submitted data by dropping all the app's tables and then recreating them from the
	 * deployed application.dbm; the drop must run first, because the second call diffs against
	 * what the database then holds.
	 */
	public void resetSubmission(IApplication pApp)
	{
		IStorageFile deployedApp = mDeployerConfig.getApplicationBase(pApp);
		createOrUpdateAppTables(pApp, null, false);
		createOrUpdateAppTables(pApp, deployedApp, false);
	}
	

	/**
	 * Adds links only for data-entry apps. For org o1 and app name myapp the run link resolves
	 * ./applications/po1/myapp/myapp.html against the base URI. Each deployed form gets a relative
	 * applications/po1/myapp/myapp-item.html?form=alias link with rel form and the form label as
	 * title.
	 */
	private void addDeployedLinks(Entry pEntry, IApplication pApp, URI pBaseURI)
	{
		if(pApp instanceof IDataEntryApplication )
		{
			IDataEntryApplication app = (IDataEntryApplication)pApp;

			// add the links to the app url
			String appRelative = String.format( "./applications/p%1$s/%2$s/%2$s.html",
										app.getOrg().getOrgId(),
										app.getName() );

			URI appURI = pBaseURI.resolve(appRelative);
			Link addedAppLink = pEntry.addLink(appURI.toASCIIString(), "run-application");
			addedAppLink.setMimeType("text/html");

			List<IForm> forms = app.getDeployedForms();

			for (IForm form : forms)
			{
				String label = form.getLabel();
				String alias = form.getAlias();
				
				URI formUri =
						UriBuilder.fromPath("applications/p{0}/{1}/{1}-item.html")
								.queryParam("form", alias)
								.build(app.getOrg().getOrgId(), app.getName(), alias);

				Link formLink = AtomUtilities.getNewFactory().newLink();
				formLink.setHref(formUri.toString());
				formLink.setTitle(label);
				formLink.setMimeType("text/html");
				formLink.setRel("form");
				pEntry.addLink(formLink);
			}
		}
	}


	/**
	 * Stores one history row with a new id, the current time, the acting user and the given type
	 * and code; an SQLException is rethrown as a platform exception naming the type and the app
	 * label.
	 */
	private void saveHistory(IApplication pApp, String pUser, String pUserDisplayName, String pType, String pCode)
	{
		ApplicationHistory ah = new ApplicationHistory();
		ah.setAppId(pApp.getUid());
		ah.setHistoryId(UuidUtilities.getUuid());
		ah.setDate(new Date());
		ah.setAuthor(pUser);
		ah.setAuthorDisplayName(pUserDisplayName);
		ah.setType(pType);
		ah.setCode(pCode);

		try
		{
			mApplicationHistoryService.add(ah);
		}
		catch (SQLException ex)
		{
			throw new ServicesPlatformException(Messages.ApplicationDeployService_CLFNI0128E_FailedToSaveHistory,
					new String[] { pType, pApp.getLabel() }, ex);
		}

		if (sLog.isDebugEnabled())
		{
			sLog.debug(Messages.ApplicationDeployService_CLFNI0129I_HistorySaved,
					new String[] { pType, pApp.getLabel() });
		}
	}


	/**
	 * Sends the start mail only when notification and notify-on-start are both enabled in the
	 * stored settings. Recipient, subject and content must all be non-empty, otherwise a warning
	 * is logged and no mail is sent.
	 */
	private void notifyDeployStarted(IApplication pApp, URI baseUri)
	{
		IDeploySettings deploySettings = pApp.getDeploySettings();
		if (deploySettings != null && deploySettings.isNotifyEnabled() && deploySettings.isNotifyOnStart())
		{
			String to = deploySettings.getOnStartMailTo();
			String sub = deploySettings.getOnStartMailSubject();
			String content = deploySettings.getOnStartMailContent();

			if (to == null || to.length() <= 0 || sub == null || sub.length() <= 0
				|| content == null || content.length() <= 0)
			{
				if (sLog.isWarnEnabled())
				{
					sLog.warn(Messages.ApplicationDeployerService_CLFNI0121W_StartNotifyButMailNotConfigured);
				}
				return;
			}

			// The mail body is keyed by format: the html key holds the configured content and the
			// embed key holds a small JSON document with the launch URL.
			Map<String, Object> mailContent = new HashMap<String, Object>();
			mailContent.put("html", content);

			UriBuilder builder = UriBuilder.fromUri(baseUri)
											.segment("landing")
											.segment(pApp.getOrg().getOrgValue())
											.segment("app")
											.segment(pApp.getUid())
											.segment("launch")
											.segment("index.html");
			// The Object[] cast selects the varargs build with no template values, since the
			// segments hold no placeholders.
			URI formUri = builder.build((Object[]) null);
			String jsonContent = "{\n"
				               + "  \"url\": " + "\"" + formUri.toString() + "\"" + "\n"
				               + "}";
			mailContent.put("application/embed+json", jsonContent);

			sendEmail(to, sub, mailContent);
		}
	}


	/**
	 * Same checks as the start mail but with the on-stop settings; the stop mail carries only the
	 * html body and no launch link.
	 */
	private void notifyDeployStopped(IApplication pApp)
	{
		IDeploySettings deploySettings = pApp.getDeploySettings();
		if (deploySettings != null && deploySettings.isNotifyEnabled() && deploySettings.isNotifyOnStop())
		{
			String to = deploySettings.getOnStopMailTo();
			String sub = deploySettings.getOnStopMailSubject();
			String content = deploySettings.getOnStopMailContent();

			if (to == null || to.length() <= 0 || sub == null || sub.length() <= 0
				|| content == null || content.length() <= 0)
			{
				if (sLog.isWarnEnabled())
				{
					sLog.warn(Messages.ApplicationDeployerService_CLFNI0122W_StopNotifyButMailNotConfigured);
				}
				return;
			}

			Map<String, Object> mailContent = new HashMap<String, Object>();
			mailContent.put("html", content);

			sendEmail(to, sub, mailContent);
		}
	}


	private void sendEmail(String pTo, String pSubject, Map<String, Object> pContent)
	{
		try
		{
			// The two empty strings fill the address fields between recipient and subject;
			// failures surface as a platform exception.
			SendMailStep.sendEmail(pTo, "", "", pSubject, pContent);
		}
		catch (FreedomException ex)
		{
			throw new ServicesPlatformException(Messages.ApplicationDeployerService_CLFNI0119E_FailedToSendMail, ex);
		}

		if (sLog.isDebugEnabled())
		{
			sLog.debug("Sent mail to " + pTo + " successfully");
		}
	}


	/**
	 * Writes the status into the source document and the application record together, also
	 * stamping the published name from the app's current name; the new content is set before the
	 * single save.
	 */
	private void changeApplicationStatus( IApplication pApp, String pStatus )
	{
		ApplicationSource appDoc = mParser.parse( pApp.getContent(), ApplicationSource.class, null );
		appDoc.setStatus( pStatus );
		appDoc.setPublishedName( pApp.getName() );
		pApp.setAutoCommit( false );
		pApp.setContent( appDoc.toString() );
		pApp.setStatus( pStatus );
		pApp.save();
	}


	/**
	 * Stores the settings on the app; for data-entry apps it also publishes the source as the
	 * deployed info and rewrites the running-app, notify, dependency and content-map rows.
	 */
	protected void saveDeploySettings(IApplication pApp, ApplicationSource pAppSource, IDeploySettings pSettings, List<IStorageFile> contentFiles)
	{
		pSettings.saveToApplication(pApp);
		if(pApp instanceof IDataEntryApplication )
		{
			((IDataEntryApplication)pApp).getDeployedInfo().publish(pAppSource);
			 
			populateDeploymentTables( pApp, pAppSource, pSettings, contentFiles);
		}
	}

	
	/**
	 * Rewrites the deployment rows while keeping their ids. Existing notify records are reused and
	 * updated, or created when absent, and the running app is updated or created. Notify records
	 * that are no longer wanted are deleted last, after the running-app row stops pointing at
	 * them.
	 */
	protected void populateDeploymentTables( IApplication pApp, ApplicationSource pAppSource, 
			                                 IDeploySettings pSettings, List<IStorageFile> contentFiles)
	{
		/*
		 * Populate running app and active notify data stores
		 */									
		
		// find existing running app 
		IRunningAppData runningAppData = 
			RootModelImpl.sDataStoreFactory.getRunningAppData();		
		
		IRunningApp existingRunningApp = runningAppData.getRunningAppById( pApp.getOrg().getOrgId(), 
				                                   pApp.getUid());
		
		// find existing active notify data if we have an existing running app
		IActiveNotifyData activeNotifyData = 
			RootModelImpl.sDataStoreFactory.getActiveNotifyData();
		
		IActiveNotify onActiveNotify = null;			
		IActiveNotify onDeactiveNotify = null;
		if( existingRunningApp != null )
		{		
			onActiveNotify = activeNotifyData.getActiveNotify( 
					existingRunningApp.getOnActiveNotify() );
			
			onDeactiveNotify = activeNotifyData.getActiveNotify( 
					existingRunningApp.getOnDeactivateNotify() );
		}
		
		// create the active notify data required
		IActiveNotify newActiveNotify = null;
		
		IActiveNotify newDeactiveNotify = null;
		
		// Only enabled notifications produce a record; for example, turning start mail off leaves
		// newActiveNotify null, and the old record is removed at the end.
		if( pSettings.isNotifyOnStart() )
		{
			newActiveNotify = 
				createActiveNotify( onActiveNotify, pApp, pSettings, true );
			
			if( onActiveNotify == null )
			{
				activeNotifyData.createActiveNotify( newActiveNotify );
			}
			
			else
			{
				activeNotifyData.updateActiveNotify( newActiveNotify );
			}
		}
		
		if( pSettings.isNotifyOnStop() )
		{
			newDeactiveNotify = 
				createActiveNotify(onDeactiveNotify, pApp, pSettings, false);
			
			if( onDeactiveNotify == null )
			{
				activeNotifyData.createActiveNotify( newDeactiveNotify );
			}
			
			else
			{
				activeNotifyData.updateActiveNotify( newDeactiveNotify );
			}
		}
		
		
		// create new running app data
		IRunningApp newRunningApp 
			= createRunningApp( existingRunningApp, 
					            pApp, pSettings, 
					            newActiveNotify, newDeactiveNotify,
					            ApplicationModelUtils.getDefaultLaunchName( pAppSource ) );
					
		if( existingRunningApp == null )
		{
			runningAppData.createRunningApp( newRunningApp );
		}
		
		else
		{
			runningAppData.updateRunningApp( newRunningApp );
		}
		
		// Dependency and content rows use the version on the new running-app row, so they have to
		// follow its creation.
		createAppDependencies( newRunningApp );
		
		createContentMaps( pApp, pAppSource, newRunningApp, contentFiles );
				
		
		// at this point if existingActiveNotify != null and 
		// newActiveNotify == null be sure to delete record 
		// that existing active notify		
		if( onActiveNotify != null && newActiveNotify == null )
		{
			activeNotifyData.deleteActiveNotify( onActiveNotify.getId() );
		}
		
		if( onDeactiveNotify != null && newDeactiveNotify == null )
		{
			activeNotifyData.deleteActiveNotify( onDeactiveNotify.getId() );
		}		
	}

	/**
	 * Writes one content-map row per copied file for the running app's version, after deleting
	 * that version's existing rows. Each row holds the path relative to the app folder, any gzip
	 * encoding, the locale, the storage path and version, an ETag, the length and the content
	 * type.
	 */
	@SuppressWarnings("deprecation")
	private void createContentMaps(IApplication pApp,
			ApplicationSource pAppSource, IRunningApp newRunningApp,
			List<IStorageFile> contentFiles)
	{
		//populate content maps with every copied file
		if( contentFiles != null )
		{												
			// A declared language is stored in its minimized form, for example en-US becomes en;
			// with no language the zzz tag is stored.
			String lang = pAppSource.getLang();
			if (null == lang)
			{
				lang = "zzz"; 
			}
			else
			{
				// store the minimized locale tag for the default form locale in the database
				lang = ULocale.minimizeSubtags(ULocale.forLanguageTag(lang)).toLanguageTag();	
			}
			
			// Existing rows for this version are deleted first, so a stopped-then-restarted
			// redeploy that keeps its version does not leave duplicate rows.
			IContentMapData contentMapData = 
				RootModelImpl.sDataStoreFactory.getContentMapData();
			
			// delete any existing content map entries for this version
			// this will be the case when we update a published app to republish it.						
			contentMapData.deleteContentMapByAppIdAndVersion(pApp.getOrg().getOrgId(),
					                                         pApp.getUid(),
					                                         newRunningApp.getAppVersion());
			
			for(IStorageFile copiedFile : contentFiles)
			{
				IContentMap contentMap = 
					RootModelImpl.sDataStoreFactory.createContentMap();
				
				contentMap.setOrgId( pApp.getOrg().getOrgId() );
				contentMap.setAppId( pApp.getUid() );
				contentMap.setAppVersion( newRunningApp.getAppVersion() );
				
				// Domino configurations store the plain file path; otherwise the CMIS path is
				// used.
				String cmisPath = RootModelImpl.sConfig.isDomino() ? copiedFile.getPath() : copiedFile.getCMISPath();

				// The relative path starts just after the first occurrence of the app name and its
				// separator, for example /root/myapp/scripts/a.js with name myapp gives
				// scripts/a.js.
				String path = cmisPath.substring(cmisPath.indexOf(pApp.getName()) + pApp.getName().length() + 1);
				String encoding = "";
				
				// A gzip-suffixed file is recorded under its name without the suffix, with the
				// encoding set, so lookups use the uncompressed name.
				if (path.endsWith(RESTEncodingEnum.GZIP.getFileExtension()))
				{
					encoding = RESTEncodingEnum.GZIP.toString();
					path = path.substring(0, path.length() - RESTEncodingEnum.GZIP.getFileExtension().length());
				}
				
				contentMap.setEncoding( encoding );
				contentMap.setPath( path );			
				contentMap.setEnv( RESTEnvironmentEnum.DESKTOP.getIntValue() );
				contentMap.setLocale( lang );			
				contentMap.setCmisPath( cmisPath );			
				contentMap.setCmisVersion( copiedFile.getVersion() );

				// set the other data items
				if( path.endsWith(".groovy") ||
					path.equals("application.xml"))
				{
					// Groovy files and application.xml are not read: their ETag is the
					// modification time and their type is a generic binary type.
					contentMap.setETag( String.valueOf( copiedFile.lastModified() ) );
					contentMap.setContentLength( (int)copiedFile.length() );
					contentMap.setContentType("application/octet-stream");
				}
				else
				{
					try
					{
						// Other files are read fully into memory so the length and digest come
						// from the same bytes; a 20-byte SHA-1 digest gives a 28-character Base64
						// ETag.
						InputStream inputStream = StorageFileFactory.getInstance().createStorageFileInputStream(copiedFile);
						byte[] bytes;
						try {
						    bytes = IOUtils.toByteArray(inputStream);
						} finally {
						    inputStream.close();
						}

						// the eTag is the base64 encoded SHA-1 digest of the content
					    MessageDigest digest = MessageDigest.getInstance("SHA-1");
					    byte[] digestBytes = digest.digest(bytes);
					    contentMap.setETag(new String(Base64.encodeBase64(digestBytes),"UTF-8") );					
					    contentMap.setContentLength( bytes.length );
					    
					    // The content type is looked up from the lower-cased relative path, so a
					    // file ending in .JS and one ending in .js get the same type.
					    String contentType = mMimeTypeRegistry.lookupMimeType( 
					    		path != null ? path.toLowerCase() : null );
							
						contentMap.setContentType(contentType);					
					}
					
					catch( IOException ex )
					{
						throw new ServicesPlatformException( ex );
					}
					
					catch( NoSuchAlgorithmException ex )
					{
						throw new ServicesPlatformException( ex );
					}
				}
				
				contentMapData.createContentMap( contentMap );
			}
		}
	}


	/**
	 * Replaces the app's dependency rows: it deletes those for the org and app, then adds one row
	 * per entry of the dependency service's map, with the endpoint from the key, the endpoint
	 * version from the value and the running app's version.
	 */
	private void createAppDependencies( IRunningApp pRunningApp )
	{
		// Insert new dependencies into table(s)
		IAppDependencyData depData =
			RootModelImpl.sDataStoreFactory.getAppDependencyData();
		
		// first delete any existing app dependencies for this org and app id
		depData.deleteAppDependencyForApp( pRunningApp.getOrgId(), 
				                           pRunningApp.getAppId() );

		// now add the new ones
		Map<String, String> dependencies = 
				mApplicationDependencyService.getDependencies();
		
		for( Map.Entry<String, String> depEntry : dependencies.entrySet() )
		{				
			IAppDependency dependency = 
				RootModelImpl.sDataStoreFactory.createAppDependency();
					
			dependency.setAppId( pRunningApp.getAppId() );
			dependency.setOrgId( pRunningApp.getOrgId() );
			dependency.setAppVersion( pRunningApp.getAppVersion() );
			dependency.setEndpoint( depEntry.getKey() );
			dependency.setEndpointVersion( depEntry.getValue() );
								
			depData.createAppDependency( dependency );
		}	
	}


	/**
	 * Builds a notify record that keeps the id of the existing record when it has one and gets a
	 * new UUID otherwise; onActive chooses the start mail fields, and false chooses the stop
	 * fields.
	 */
	private IActiveNotify createActiveNotify( IActiveNotify pActiveNotify,
			                                  IApplication pApp, 
			                                  IDeploySettings pSettings,
			                                  boolean onActive )
	{
		// create a new activeNotify
		IActiveNotify newActiveNotify = 
			RootModelImpl.sDataStoreFactory.createActiveNotify();
		
		if( pActiveNotify != null && pActiveNotify.getId() != null )
		{
			newActiveNotify.setId(pActiveNotify.getId());
		}
		
		else
		{
			newActiveNotify.setId(UuidUtilities.getUuid());
		}
		
		newActiveNotify.setAppId( pApp.getUid() );
		newActiveNotify.setEmailTo(onActive ? 
				                   pSettings.getOnStartMailTo(): pSettings.getOnStopMailTo());
		
		newActiveNotify.setEmailSubject(onActive ? 
				                        pSettings.getOnStartMailSubject() : pSettings.getOnStopMailSubject());
		
		newActiveNotify.setEmailContent(onActive ? 
				                        pSettings.getOnStartMailContent() : pSettings.getOnStopMailContent());
		
		return newActiveNotify;
	}


	/**
	 * Builds a running-app row from the app and settings: type 1 for started and 0 otherwise, the
	 * optional active start and end dates as timestamps, the notify ids, and the version counter.
	 */
	private IRunningApp createRunningApp( IRunningApp pExistingRunningApp, IApplication pApp, 
			                              IDeploySettings pSettings,
			                              IActiveNotify pOnActiveNotify, IActiveNotify pOnDeactiveNotify, 
			                              String pDefaultLaunchAlias )
	{
		IRunningApp runningApp = 
			RootModelImpl.sDataStoreFactory.createRunningApp();
		
		runningApp.setOrgId( pApp.getOrg().getOrgId() );
		runningApp.setAppId( pApp.getUid() );
		
		if( pSettings.isStarted() )
		{
			runningApp.setType( (short)1);
		}
		
		else
		{
			runningApp.setType( (short)0);
		}
		
		runningApp.setName( pApp.getLabel() );
		runningApp.setUppercaseName( pApp.getUppercaseName() );
		runningApp.setCreated( pApp.getCreated() );
		runningApp.setUpdated( pApp.getUpdated() );
		
		Date startDate = null;
		if( (startDate = pSettings.getStartDate()) != null )
		{
			runningApp.setActiveStartDate( new Timestamp( startDate.getTime() ) );
		}
		
		Date endDate = null;
		if( (endDate = pSettings.getStopDate()) != null )
		{
			runningApp.setActiveEndDate(new Timestamp( endDate.getTime() ) );
		}
		
		runningApp.setDescription( pApp.getDescription() );
		runningApp.setInactiveMessage( pSettings.getInactiveMessage() );
		
		if( pOnActiveNotify != null )
		{
			runningApp.setOnActiveNotify( pOnActiveNotify.getId() );
		}
		
		if( pOnDeactiveNotify != null )
		{
			runningApp.setOnDeactivateNotify( pOnDeactiveNotify.getId() );
		}
		
		// set appVersion value, increased on every started redeploy
		int appVersion = 1;
		
		// Version rule: with no existing row the version is 1; existing version 3 becomes 4 when
		// started and stays 3 when stopped.
		if( pExistingRunningApp != null )
		{
			appVersion = pExistingRunningApp.getAppVersion();
			if( pSettings.isStarted() )
			{
				appVersion++;
			}
		}
		
		runningApp.setAppVersion( appVersion );
		runningApp.setSourceVersion( pApp.getSourceVersion() );
		
		runningApp.setDeployedDefaultLaunchId( pDefaultLaunchAlias ); 
		
		return runningApp;
	}


	/**
	 * Derives three flags. Deployed needs the app's deploy directory and the shared groovy base to
	 * both exist. Sync needs the deploy time to be no earlier than both the app's update time and
	 * its compile time. Started comes from the given settings and is false when they are null.
	 */
	private DeployStatus detectDeployStatus(IApplication pApp,
			IDeploySettings pCurrentSettings)
	{
		// Assume not deployed
		boolean deployed = false;

		// Assume not in sync
		boolean sync = false;

		// Assume not started
		boolean started = false;

		// Determine if the application directory exists or not.
		IStorageFile deployedApp = mDeployerConfig.getApplicationBase(pApp);
		// The shared groovy base is checked here, not the app's own groovy directory.
		IStorageFile deployedGroovy = mDeployerConfig.getGroovyBase();

		if (deployedApp.exists() && deployedGroovy.exists())
		{
			deployed = true;
		}

		// In sync if sourceLastModifiedTime <= deployTime and compileTime <= deployTime
		// Get the compile Time
		Date compiledDate = mCompilerService.getLatestCompiledDate(pApp);

		// Get app/org updated time
		Date sourceLastModifiedDate = pApp.getUpdated();

		// Get the last deploy time
		Date deployedDate = getLatestDeployedDate(pApp);

		// Example: compiled at 10:00, app updated at 09:00 and deployed at 10:05 gives sync; an
		// update at 10:10 would not. A missing compile or deploy date always leaves sync false.
		if (compiledDate != null && deployedDate != null)
		{
			if ((deployedDate.equals(sourceLastModifiedDate) || deployedDate.after(sourceLastModifiedDate))
					&& (deployedDate.equals(compiledDate) || deployedDate.after(compiledDate)))
			{
				sync = true;
			}
		}

		if(null != pCurrentSettings)
		{
			started = pCurrentSettings.isStarted();
		}

		return new DeployStatus(deployed, sync, started);
	}


	/**
	 * For data-entry apps, maps each tracked form's table name to the stage renames between the
	 * form's existing stages and the new source, matched by stage uid. Forms missing from the app
	 * are skipped, and other apps get null.
	 */
	protected Map<String, Map<String, String>> getTableNameToStageNameChangeMap( IApplication pApp,
		ApplicationSource pAppSource )
	{
		/* For each service in input pAppSource
		 * Check tracking state. If enabled
		 * Determine what form this service belongs to
		 * Populate map with table names as key (derived from the form id)
		 * and map of old stage name to new stage name as value for every renamed stage
		 */
		if (pApp instanceof IDataEntryApplication)
		{
			IDataEntryApplication app = (IDataEntryApplication)pApp;
			
			Map <String, Map <String, String>> tableNameToColumnValueChange = new HashMap<String, Map <String, String>>();
			for (ServiceType serviceType : pAppSource.getServices().getService()) 
			{
				ServiceType.States states = serviceType.getStates();
				IForm form = app.getForm(serviceType.getUid());
				if (null != form)
				{
					Map <String, IStage> existingStages = new HashMap<String, IStage> ();
					for (IStage existingStage : form.getStages())
					{
						existingStages.put(existingStage.getStageId(), existingStage);
					}
					// Only services whose states are in use get an entry, and it is added even
					// when no stage was renamed.
					if ((null != states) && (states.isUsing()))
					{
						Map <String, String> stageNameMap = new HashMap<String, String> ();
						// The table name comes from the form id with hyphens removed, read as
						// hexadecimal and written in base 32, upper-cased and quoted; for example
						// 0000-0020 is 32, which gives APP_DATA."10".
						String tableName =  SCHEMANAME + '.' + '"' + (new java.math.BigInteger(form.getFormId().replaceAll("-", ""), 16)).toString(32).toUpperCase() + '"';
						tableNameToColumnValueChange.put(tableName, stageNameMap);
						for (ServiceStateType state: states.getState())
						{
							String stageId = state.getUid();
							String stageName = state.getId();
							IStage stage = existingStages.get(stageId);
							if (null != stage)
							{
								String oldStageName = stage.getStageName();
								// Stages new to this source, or ones whose name is unchanged, add
								// nothing to the map.
								if (false == oldStageName.equals(stageName))
								{
									stageNameMap.put(oldStageName, stageName);
								}
							}
						}
					}
				}
			}
			return tableNameToColumnValueChange;
		}
		else
		{
			return null;
		}
	}


	/**
	 * Runs one UPDATE per rename that sets FLOW_STATE from the old stage name to the new one in
	 * each table. Names go in as bound parameters and the table name is concatenated; the first
	 * failure is logged and thrown, and updates that already ran stay applied.
	 */
	protected void updateFlowStateValuesInAppTables(IApplication pApp, Map<String, Map<String, String>> pTableNameToStageNameChangeMap)
	{
		Connection conn = (Connection) RootModelImpl.sDataStoreFactory.getConnection();
		
		for (Map.Entry<String, Map<String, String>> pair : pTableNameToStageNameChangeMap.entrySet()) 
		{
			String updateTableString = "UPDATE " + pair.getKey();
			for (Map.Entry<String, String> oldNameToNewNameMap : pair.getValue().entrySet()) 
			{
				String statement = updateTableString + " SET FLOW_STATE = ? WHERE FLOW_STATE = ?";
				PreparedStatement s = null;
				try
				{
					sLog.fine("Executing SQL: " + statement);
					s = conn.prepareStatement(statement);
					s.setString(1, oldNameToNewNameMap.getValue());
					s.setString(2, oldNameToNewNameMap.getKey());
					s.execute();
				}
				catch (SQLException sqle)
				{
					if (sLog.isErrorEnabled())
					{
						sLog.error(
								Messages.ApplicationDeployService_CLFNI0095E_ErrorExecutingAppDBSql,
								new String[] { statement, pApp.getUid() });
					}
					
					throw new ServicesPlatformException(sqle);
					
				}
				finally
				{
					// Each statement is closed in finally, so a failing update does not leave it
					// open; a close failure is also rethrown as a platform exception.
					if(null!=s)
					{
						try
						{
							s.close();
						}
						catch (SQLException ex)
						{
							throw new ServicesPlatformException(ex);
						}
					}
				}	
			}	
		}
	}
}
