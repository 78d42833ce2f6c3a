/*
 * Compiles a stored application into generated files on disk and answers REST requests about the
 * compiled build with Atom entries. newCompile checks the request, makes sure the source link
 * points at the latest source and works out base URIs from the config or the request. It then
 * calls compileApplication, which inserts a datastore lock row, writes application.xml, runs the
 * Dojo-based generators and then the rule-JSON and data-model generators, updates the application
 * status, and deletes the lock row in a finally block. getCompiled and getLatestCompiledInfo
 * describe the latest build from the modification time of application.xml, and the remove methods
 * delete the application base directory. Collaborators arrive through the setters, and activate
 * supplies the bundle version passed to the generators.
 */
package com.ibm.form.nitro.service.compiler;

import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.builder.verification.builder.IPathVerifierBuilder;
import com.ibm.form.nitro.datastore.model.IAppDeployer;
import com.ibm.form.nitro.datastore.model.IAppDeployerData;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.datastore.model.IRunningAppData;
import com.ibm.form.nitro.endpoints.EndpointService;
import com.ibm.form.nitro.generic.widget.IGenericWidgetCatalog;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.application.files.local.LocalApplicationFilesService;
import com.ibm.form.nitro.service.config.ConfigUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.generator.IDataModelGenerator;
import com.ibm.form.nitro.service.generator.IRuleJSONGenerator;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.services.IFormulaService;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.util.RESTUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.service.application.generator.TomcatDojoBasedApplications;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;

/**
 * Service used to compile an application
 */
public class ApplicationCompilerService implements IApplicationCompilerService, ManagedService, StandardVerifiers {
	/**
	 * Verifier for the version path parameter: it must not be empty, and a restricted-values rule
	 * is built from the single value latest. getCompiled and removeCompiled still compare the
	 * value with VERSION_LATEST afterwards and answer 404 for anything else.
	 */
	private static final IVerifier sLatestVersionPathVerifier = ((IPathVerifierBuilder) ((IPathVerifierBuilder) Verification.newVerifierBuilder().setPathParam("version").setNotEmpty()).addRestrictedValues(new String[] { "latest" })).toVerifier();

	/**
	 * Used both to build the expected source URL in newCompile and to match the version path
	 * parameter.
	 */
	public static final String VERSION_LATEST = "latest";

	protected static Log sLog = LogFactory.getLog(ApplicationCompilerService.class);

	/**
	 * Maps an application to its base, destination, environment and Groovy directories; every
	 * compile, removal and date lookup reads it.
	 */
	protected ApplicationCompilerConfig mCompilerConfig;
	/**
	 * Created lazily by addTemplateVariables, so it is still null when passed to
	 * TomcatDojoBasedApplications if nothing was ever added.
	 */
	protected Collection<TemplateVariables> mTemplateVariables;
	private IFormulaService mFormulaService;
	private IGenericWidgetCatalog mGenericWidgetCatalog;
	protected ISourceParser mParser;
	protected IServiceManager mServiceManager;
	/**
	 * Filled by activate from the bundle manifest and handed to executeGenerators as the bundle
	 * version.
	 */
	protected String mBundleVersion;
	protected IDataModelGenerator mDataModelGenerator;
	protected IRuleJSONGenerator mRuleJSONGenerator;
	private ApplicationHistoryService mApplicationHistoryService;
	protected EndpointService mEndpointService;
	protected IGeneratorManager mGeneratorManager;
	protected NitroConfig mNitroConfig;
	protected IApplicationSourceService mApplicationSourceService;
	private IEventEmitter mEventEmitter;

	public ApplicationCompilerService() {
	}

	public ApplicationHistoryService getApplicationHistoryService() {
		return (mApplicationHistoryService);
	}

	public IFormulaService getFormulaService() {
		return (mFormulaService);
	}

	/**
	 * Set the formula service for sourcely parsing
	 * 
	 * @param formulaService
	 *            - the formula service for sourcely parsing
	 */
	public void setFormulaService(IFormulaService formulaService) {
		mFormulaService = formulaService;
	}

	/**
	 * Reads the Bundle-Version manifest header of the bundle that owns this component.
	 */
	public void activate(ComponentContext pContext) {
		mBundleVersion = pContext.getBundleContext().getBundle().getHeaders().get("Bundle-Version");
	}

	public void setApplicationHistoryService(ApplicationHistoryService pApplicationHistoryService) {
		mApplicationHistoryService = pApplicationHistoryService;
	}

	public void setEndpointService(EndpointService pEndpointService) {
		mEndpointService = pEndpointService;
	}

	public void setCompilerConfig(ApplicationCompilerConfig pCompilerConfig) {
		mCompilerConfig = pCompilerConfig;
	}

	public ApplicationCompilerConfig getCompilerConfig() {
		return (mCompilerConfig);
	}

	public void setGeneratorManager(IGeneratorManager pGeneratorManager) {
		mGeneratorManager = pGeneratorManager;
	}

	public void setParser(ISourceParser pParser) {
		mParser = pParser;
	}

	public void setGenericWidgetCatalog(IGenericWidgetCatalog pGenericWidgetCatalog) {
		mGenericWidgetCatalog = pGenericWidgetCatalog;
	}

	public void setEventEmitter(IEventEmitter pEventEmitter) {
		mEventEmitter = pEventEmitter;
	}

	public IGenericWidgetCatalog getGenericWidgetCatalog() {
		return (mGenericWidgetCatalog);
	}

	/**
	 * The list is created on first add; duplicates are kept because an ArrayList is used.
	 */
	public void addTemplateVariables(TemplateVariables pTemplateVariables) {
		if (mTemplateVariables == null) {
			mTemplateVariables = new ArrayList<TemplateVariables>();
		}
		mTemplateVariables.add(pTemplateVariables);
	}

	/**
	 * Does nothing if no variables were ever added; remove drops only the first equal entry.
	 */
	public void removeTemplateVariables(TemplateVariables pTemplateVariables) {
		if (mTemplateVariables != null) {
			mTemplateVariables.remove(pTemplateVariables);
		}
	}

	public void setRuleJSONGenerator(IRuleJSONGenerator pGen) {
		mRuleJSONGenerator = pGen;
	}

	public void setDataModelGenerator(IDataModelGenerator pGen) {
		mDataModelGenerator = pGen;
	}

	/**
	 * Set the service manager
	 * 
	 * @param pServiceManager
	 */
	public void setServiceManager(IServiceManager pServiceManager) {
		mServiceManager = pServiceManager;
	}

	/**
	 * Set the application source service
	 * 
	 * @param pAppSourceService
	 */
	public void setApplicationSourceService(IApplicationSourceService pAppSourceService) {
		mApplicationSourceService = pAppSourceService;
	}

	/**
	 * Handles the compile application source request.
	 * 
	 * @param pOrg
	 *            the org
	 * @param pAppId
	 *            the app id
	 * @param pUser
	 *            the user
	 * @param pUriInfo
	 *            the uri info
	 * @param pFSPRequest
	 *            the fsp request
	 * @param pHttpHeaders
	 *            the http headers
	 * @param pParams
	 *            the params
	 * 
	 * @return The compiled represented by an atom entry.
	 * @throws WebApplicationException
	 */
	@Override
	public Entry newCompile(final IOrg pOrg, final String pAppId, final IUser pUser, final UriInfo pUriInfo, Request pFSPRequest, final RESTHttpHeaders pHttpHeaders, final Entry pParams) {
		IApplication app = null;
		Entry retVal = null;

		try {
			// The array alternates verifier and value: the org verifier checks pOrg and the app-id
			// path verifier checks pAppId.
			Verification.inputVerification(new Object[] { sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId });
			// Applies the double-submit cookie check, passing the protect-sensitive-actions
			// setting from the root config.
			RESTUtils.checkDoubleSubmitCookie(pHttpHeaders, pUriInfo, RootModelImpl.sConfig.isProtectSensitiveActions(), pUser);

			// Every compile through this endpoint uses this fixed context root.
			String contextRoot = "volt-apps";

			// The request entry must carry a link with rel source; a missing link or a link
			// without an href gives 400 Bad Request.
			Link sourceLink = pParams.getLink("source");

			if (sourceLink == null) {
				if (sLog.isErrorEnabled()) {
					sLog.error(Messages.ApplicationCompileService_CLFNI0112E_NoSourceFoundError);
				}
				throw new WebApplicationException(new Exception(Response.Status.BAD_REQUEST.toString()), Response.Status.BAD_REQUEST);
			}

			IRI sourceHref = sourceLink.getHref();

			if (sourceHref == null) {
				if (sLog.isErrorEnabled()) {
					sLog.error(Messages.ApplicationCompileService_CLFNI0112E_NoSourceFoundError);
				}
				throw new WebApplicationException(new Exception(Response.Status.BAD_REQUEST.toString()), Response.Status.BAD_REQUEST);
			}

			// only compiling the latest source is supported
			IRI selfHref = new IRI(pUriInfo.getAbsolutePath());
			// A relative href is resolved against this request's URL. For example, with self
			// .../app/42/compiled, the href ./source/latest resolves to .../app/42/source/latest.
			IRI absoluteSourceHref = sourceHref.isAbsolute() ? sourceHref : selfHref.resolve(sourceHref);
			// Only a source link that resolves to exactly the sibling source/latest URL is
			// accepted; any other version or location gives 400.
			if (!absoluteSourceHref.equals(selfHref.resolve("./source/" + VERSION_LATEST))) {
				if (sLog.isErrorEnabled()) {
					sLog.error(Messages.ApplicationCompileService_CLFNI0113E_NotSupportedSourceError, sourceHref.toString());
				}
				throw new WebApplicationException(new Exception(Response.Status.BAD_REQUEST.toString()), Response.Status.BAD_REQUEST);
			}

			// compile the source back to the compiled app directory
			app = pUser.getEditableApplication(pAppId);
			String appLabel = app.getLabel();
			String appName = app.getName();

			// A null or empty label or name is logged as fatal. The exception thrown here is
			// unchecked, so it also reaches the catch block below, which emits an error event.
			if (appLabel == null || appLabel.length() <= 0 || appName == null || appName.length() <= 0) {
				if (sLog.isFatalEnabled()) {
					sLog.fatal(Messages.ApplicationCompileService_CLFNI0114E_NoNameApplicationError);
				}
				throw new ServicesPlatformException();
			}

			URI nitroBaseURI = null;
			URI baseURI = null;
			URI serverURI = mNitroConfig.getServerURI();
			if (serverURI != null) {
				nitroBaseURI = serverURI;
				try {
					baseURI = new URI(serverURI.toASCIIString() + "secure/org/app/");
				} catch (URISyntaxException ex) {
					throw new ServicesPlatformException(ex);
				}

			} else {
				nitroBaseURI = pUriInfo.getBaseUri();
				// Without a configured server URI, the same secure/org/app/ path with a trailing
				// slash is built from the request's base URI.
				baseURI = pUriInfo.getBaseUriBuilder().segment(new String[] { "secure" }).segment(new String[] { "org" }).segment(new String[] { "app" }).path("/").build((Object[]) null);
			}

			boolean succeeded = false;
			try {
				// IOException is wrapped so that it leaves as a runtime exception and the catch
				// block below reports it.
				succeeded = compileApplication(app, contextRoot, nitroBaseURI, baseURI);
			} catch (IOException e) {
				throw new ServicesPlatformException(e);
			}

			if (succeeded) {
				if (sLog.isDebugEnabled()) {
					sLog.debug(Messages.ApplicationCompileService_CLFNI0115I_CompiledSuccessFully, app.getLabel());
				}

				// For example, a self URL of .../app/42/compiled gives .../app/42/compiled/latest,
				// the URL that getCompiled serves.
				String compiledHref = selfHref.trailingSlash().toString() + "latest";

				// The success event is emitted only after compileApplication returns true, and
				// before the response entry is built.
				mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/compile", pUser, app));

				retVal = buildCompiledResponse(app, absoluteSourceHref.toString(), compiledHref);
			}

			else {
				// A false result from compileApplication becomes an exception, so the caller never
				// receives a null entry on failure.
				throw new ServicesPlatformException();
			}
		} catch (RuntimeException e) {
			// Every runtime failure emits an error event, including the 400 responses above. If
			// the failure came before the application was loaded, a delayed application is fetched
			// so that the event can still name it.
			if (app == null) {
				app = pUser.getDelayedApplication(pAppId, IApplication.class);
			}
			String msg = e.getMessage();
			if (e instanceof WebApplicationException) {
				// For a WebApplicationException, the message comes from its wrapped cause; for the
				// exceptions thrown above, that message is the status text.
				msg = ((WebApplicationException) e).getCause().getMessage();
			}
			mEventEmitter.emitEvent(new ErrorEvent(new Date(), "builder/error/builder/app/compile", pUser, app, msg));
			// The original exception is rethrown unchanged after the event, so the JAX-RS status
			// code still reaches the client.
			throw e;
		}

		return retVal;
	}

	@Override
	public Entry getCompiled(IOrg pOrg, String pAppId, String pVersion, IUser pUser, UriInfo uriInfo) {
		Verification.inputVerification(new Object[] { sOrgVerifier, pOrg, (sAppIdPathVerifier), pAppId, (sLatestVersionPathVerifier), pVersion });

		// Only latest is served; any other version gives 404 even after it passes verification.
		if (VERSION_LATEST.equals(pVersion)) {
			IApplication app = pUser.getEditableApplication(pAppId);
			if (app == null) {
				throw (new WebApplicationException(Response.Status.NOT_FOUND));
			}

			// Null means no readable application.xml exists in the destination directory, which is
			// also answered with 404.
			Entry resp = getLatestCompiledInfo(app);
			if (resp == null) {
				throw (new WebApplicationException(Response.Status.NOT_FOUND));
			} else {

				String compiledHref = uriInfo.getAbsolutePath().toString(); // self

				// build parallel href back to source
				IRI selfIRI = new IRI(uriInfo.getAbsolutePath());
				// Builds the parallel source URL: from .../app/42/compiled/latest, the href
				// ../source/latest resolves to .../app/42/source/latest.
				IRI sourceIRI = selfIRI.resolve("../source/latest");
				String sourceHref = sourceIRI.toString();

				resp.addLink(compiledHref, "self");
				resp.addLink(sourceHref, "source");

				return resp;
			}
		} else {
			throw (new WebApplicationException(Response.Status.NOT_FOUND));
		}
	}

	/**
	 * Return the most current compiled build of the specified application
	 * 
	 * @param pApp
	 *            the application info
	 * 
	 * @return the most up-to-date build of this application, or null if none exist
	 */
	public Entry getLatestCompiledInfo(IApplication pApp) {
		// The compile time is the modification time of application.xml, so a missing or unreadable
		// file makes the whole entry null.
		Date latestCompiledDate = getLatestCompiledDate(pApp);

		if (latestCompiledDate == null) {
			return (null);
		}

		// The entry id is the application's uid, so repeated calls for one application return the
		// same id.
		Entry result = AtomUtilities.createEntry(pApp.getUid());

		result.setTitle(pApp.getLabel());
		result.setUpdated(latestCompiledDate);

		long sourceUpdated = pApp.getUpdated().getTime();
		Boolean isSync = Boolean.FALSE;
		// The build counts as in sync only when the source was updated strictly before the
		// compile. For example, source at 1000 ms and build at 2000 ms gives true, while equal
		// times give false.
		if (sourceUpdated < latestCompiledDate.getTime()) {
			isSync = Boolean.TRUE;
		}
		// The sync flag is sent as a small XML element, the text of which is true or false.
		result.setContent("<sync>" + isSync.toString() + "</sync>", Content.Type.XML);

		return (result);
	}

	/**
	 * Get the last modified date for the specified application
	 * 
	 * @param pApp
	 *            the application
	 * 
	 * @return the last modified date for the compiled application
	 */

	public Date getLatestCompiledDate(IApplication pApp) {
		Date result = null;
		// Returns null either when the destination directory is missing or when application.xml
		// inside it does not exist or cannot be read.
		IStorageFile compiledDir = mCompilerConfig.getAppDestDir(pApp);
		if (!compiledDir.exists()) {
			return (null);
		} else {
			IStorageFile compiledFile = StorageFileFactory.getInstance().createStorageFile(compiledDir, "application.xml");
			if (compiledFile.exists() && compiledFile.canRead()) {
				result = new Date(compiledFile.lastModified());
			}
		}

		return (result);
	}

	@Override
	public void removeCompiled(IOrg pOrg, String pAppId, String pVersion, IUser pUser) {
		Verification.inputVerification(new Object[] { sOrgVerifier, pOrg, (sAppIdPathVerifier), pAppId, (sLatestVersionPathVerifier), pVersion });

		// The application is fetched before the version check, so an unsupported version is
		// rejected only after that lookup.
		IApplication app = pUser.getEditableApplication(pAppId);

		if (VERSION_LATEST.equals(pVersion)) {
			removeLatestCompiled(app);
		} else {
			throw (new WebApplicationException(Response.Status.NOT_FOUND));
		}
	}

	/**
	 * Remove the latest compiled application
	 * 
	 * @param pApplication
	 *            the application
	 */
	public void removeLatestCompiled(IApplication pApplication) {

		// Unlike removeAllCompiled, this passes true as the last removeRecursive flag; otherwise
		// the two methods are the same.
		IStorageFile appDir = mCompilerConfig.getApplicationBase(pApplication);

		if (appDir.exists()) {
			// A false result from the recursive delete becomes an exception that carries the
			// directory path; a directory that does not exist is skipped quietly.
			if (false == FileUtilities.removeRecursive(appDir, true, true)) {
				throw (new ServicesPlatformException(Messages.ApplicationCompilerService_CLFNI0110E_UnableToDeleteDirectory, new Object[] { appDir.getPath() }));
			}
		}
	}

	/**
	 * Remove all compiled applications
	 * 
	 * @param pApplication
	 *            the application
	 */
	@Override
	public void removeAllCompiled(IApplication pApplication) {
		IStorageFile appDir = mCompilerConfig.getApplicationBase(pApplication);

		if (appDir.exists()) {

			// Deletes the same base directory as removeLatestCompiled, but with the last flag set
			// to false.
			if (false == FileUtilities.removeRecursive(appDir, true, false)) {
				throw (new ServicesPlatformException(Messages.ApplicationCompilerService_CLFNI0110E_UnableToDeleteDirectory, new Object[] { appDir.getPath() }));
			}
		}
	}

	/**
	 * Compile the application with the specified contentRoot
	 * 
	 * @param pApp
	 *            the application info
	 * @param pContextRoot
	 *            the context root (i.e. "context")
	 * 
	 * @return true if successful, false otherwise
	 * @throws IOException
	 *             if an I/O error occurs reading or writing the XML data
	 */
	public boolean compileApplication(IApplication pApp, String pContextRoot, URI pNitroBaseURI, URI pApplicationBaseURI) throws IOException {
		// The acting user comes from thread-local storage under the key NitroCurrentUser;
		// recompileApplication passes null in its place.
		IUser user = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
		// try to get lock
		IAppDeployer appDeployer = preventConcurrentDeployments(pApp.getUid());
		// The try block starts only after the lock row exists. The finally block therefore deletes
		// it on every exit, but if preventConcurrentDeployments throws, there is nothing to
		// release.
		try {
		// Compiles the content currently stored on the application and always asks for the
		// application version to be incremented.
		boolean succeeded = generateDojoBasedApplication(pApp, pApp.getContent(), pContextRoot, pNitroBaseURI, pApplicationBaseURI, true, user);

		if (!succeeded) {
			if (sLog.isErrorEnabled()) {
				sLog.error(Messages.ApplicationCompileService_CLFNI0116E_FailedToGenerateDojoFiles, pApp.getLabel());
			}
		} else {

			String currentStatus = pApp.getStatus();
			String status = "compiled";

			// Status mapping, ignoring case: publish-stopped stays publish-stopped, published or
			// oos-published becomes oos-published, and any other status becomes compiled.
			if ("publish-stopped".equalsIgnoreCase(currentStatus)) {
				status = "publish-stopped";
			}
			if ("published".equalsIgnoreCase(currentStatus) || "oos-published".equalsIgnoreCase(currentStatus)) {
				status = "oos-published";
			}

			// Runs only after a successful generation, so a failed compile leaves the stored
			// status as it was.
			changeApplicationStatus(pApp, currentStatus, status);
		}
		return (succeeded);
		} finally {
			// release the lock
			IAppDeployerData appDeployerData = RootModelImpl.sDataStoreFactory.getAppDeployerData();
			appDeployerData.deleteAppDeployer(appDeployer);
		}
	}

	/**
	 * Compile the application with the specified contentRoot
	 * 
	 * @param pApp
	 *            the application info
	 * @param pAppContent
	 *            the application content, passed in with this signature so we don't use stale data
	 * @param pContextRoot
	 *            the context root (i.e. "context")
	 * @param pIncAppVer
	 *            increment the application's version number
	 * 
	 * @return true if successful, false otherwise
	 * @throws IOException
	 *             if an I/O error occurs reading or writing the XML data
	 */
	@Override
	public boolean recompileApplication(IApplication pApp, String pAppContent, String pContextRoot, URI pNitroBaseURI, URI pApplicationBaseURI, boolean pIncAppVer) throws IOException {
		// try to get lock
		IAppDeployer appDeployer = preventConcurrentDeployments(pApp.getUid());
		try {
		// Unlike compileApplication, this uses the content supplied by the caller, passes no user
		// and does not change the application status.
		boolean succeeded = generateDojoBasedApplication(pApp, pAppContent, pContextRoot, pNitroBaseURI, pApplicationBaseURI, pIncAppVer, null);

		if (!succeeded) {
			if (sLog.isErrorEnabled()) {
				sLog.error(Messages.ApplicationCompileService_CLFNI0116E_FailedToGenerateDojoFiles, pApp.getLabel());
			}
		}

		return (succeeded);
		} finally {
			// release the lock
			IAppDeployerData appDeployerData = RootModelImpl.sDataStoreFactory.getAppDeployerData();
			appDeployerData.deleteAppDeployer(appDeployer);
		}
	}

	/**
	 * Generate the Dojo based application files, rules and data model
	 * 
	 * @param pApp
	 *            the application info
	 * @param pAppContent
	 *            the application content, passed in so we are in sync with the backupApps files
	 * @param pContextRoot
	 *            the context root (i.e. "context")
	 * @param pIncAppVer
	 *            increment the application's version number
	 * 
	 * @return true if the generators succeeded, false otherwise
	 * @throws IOException
	 *             if some template file can not be read
	 */
	public boolean generateDojoBasedApplication(IApplication pApp, String pAppContent, String pContextRoot, URI pNitroBaseURI, URI pApplicationBaseURI, boolean pIncAppVer, IUser pUser) throws IOException {
		if (sLog.isDebugEnabled()) {
			sLog.debug(Messages.ApplicationCompileService_CLFNI0117I_CompilingApplication, pApp.getLabel());
		}

		/*
		 * 
		 * Example nitroBaseURI: http://localhost:9080/volt/ Example applicationBaseURI: http://localhost:9181/nitro/secure/org/app/
		 * 
		 * Example complete applicationPreviewURL: http://localhost:9080/nitro/secure/org/app/theAppId/index.html (example context root or app name may differ)
		 */

		IStorageFile appDir = mCompilerConfig.getAppDestDir(pApp);

		// Holds the release-environment directory that getAppEnvDir returns; it is wiped and
		// regenerated together with the destination directory.
		IStorageFile appEnvDir;
		// normally, we use the release env
		appEnvDir = mCompilerConfig.getAppEnvDir(pApp);

		// this is the directory where the cache manifest is stored so it
		// gets read right
		deleteAndRecreate(mCompilerConfig.getApplicationBase(pApp));

		// Wipes the destination directory, so files from an earlier build cannot survive into the
		// new one.
		deleteAndRecreate(appDir);

		deleteAndRecreate(appEnvDir);

		// Clear old rules for this application
		deleteAndRecreate(mCompilerConfig.getGroovyDestDir(pApp));

		// getLatestCompiledDate later reads this file's modification time as the compile time.
		IStorageFile file = StorageFileFactory.getInstance().createStorageFile(appDir, "application.xml");

		// The content is written as UTF-8 before the generators run, and executeGenerators then
		// receives this file.
		Writer writer = new OutputStreamWriter(StorageFileFactory.getInstance().createStorageFileOutputStream(file), "UTF-8");
		writer.write(pAppContent);
		writer.close();

		// The generator gets the template variables, the managers and the config; the setter calls
		// below add secure-JS, formula, widget, file and parser settings.
		TomcatDojoBasedApplications tomcatDojoBasedApplications = new TomcatDojoBasedApplications(mTemplateVariables, mServiceManager, mEndpointService, mGeneratorManager, mNitroConfig);

		tomcatDojoBasedApplications.setSecureJS(getSecureJS());

		tomcatDojoBasedApplications.setFormulaService(getFormulaService());

		tomcatDojoBasedApplications.setGenericWidgetCatalog(getGenericWidgetCatalog());

		tomcatDojoBasedApplications.setApplicationFileService(new LocalApplicationFilesService(mNitroConfig));

		// A null context root leaves the generator's own setting in place.
		if (pContextRoot != null) {
			tomcatDojoBasedApplications.setContextRoot(pContextRoot);
		}

		tomcatDojoBasedApplications.setParser(mParser);

		// reset the created date if running Application doesn't exist
		IRunningAppData rad = RootModelImpl.sDataStoreFactory.getRunningAppData();
		// Looks up the running app by org id and application uid; whether it exists decides both
		// the timestamp and the version below.
		IRunningApp runningApp = rad.getRunningAppById(pApp.getOrg().getOrgId(), pApp.getUid());
		// Keeps the running app's updated time when one exists; otherwise the current time is
		// used.
		Timestamp updated = runningApp == null ? new Timestamp(new Date().getTime()) : runningApp.getUpdated();

		// With no running app the version is 1; otherwise it is the running version, plus one when
		// pIncAppVer is set. For example, running version 4 gives 5 with the increment and 4
		// without it.
		String appVersion;
		if (runningApp == null) {
			appVersion = "1";
		} else {
			if (pIncAppVer) {
				appVersion = String.valueOf(runningApp.getAppVersion() + 1);
			} else {
				appVersion = String.valueOf(runningApp.getAppVersion());
			}
		}

		// The trailing slash matters: base .../secure/org/app/ with uid abc gives
		// .../secure/org/app/abc/, and later relative resolution then appends to it rather than
		// replacing abc.
		URI appBaseURI = pApplicationBaseURI.resolve(pApp.getUid() + "/");
		// Success means executeGenerators returned 0; any other return value makes this method
		// return false.
		boolean ok = tomcatDojoBasedApplications.executeGenerators(file, null, appDir, appEnvDir, "full", true, mCompilerConfig.getGroovyDestDir(pApp), false,
				mBundleVersion, appVersion, updated, pNitroBaseURI, appBaseURI, pUser) == 0;

		if (ok) {
			// The rule-JSON and data-model generators run only after the main generators succeed.
			// They parse the same content that was written to application.xml and share one
			// datastore connection.
			ApplicationSource appDoc = mParser.parse(pAppContent, ApplicationSource.class, null);

			Object conn = RootModelImpl.sDataStoreFactory.getConnection();
			mRuleJSONGenerator.run(appDoc, appDir, conn);
			mDataModelGenerator.run(appDoc, appDir, conn);
		}

		return (ok);
	}

	/**
	 * Empties a directory by deleting it recursively and creating it again, so the directory
	 * exists afterwards.
	 */
	protected void deleteAndRecreate(IStorageFile appDir) {
		if (appDir.exists()) {
			FileUtilities.removeRecursive(appDir, true, false);
		}
		if (!appDir.mkdirs()) {
			// the directory may have been created concurrently by another compile of the same app
			if (!appDir.exists()) {
				// Fails only when mkdirs returned false and the directory still does not exist.
				throw new ServicesPlatformException(Messages.ApplicationCompilerService_CLFNI0111E_UnableToMakeDirectories, new Object[] { appDir.getPath() });
			}
		}
	}

	/**
	 * Re-parses the application's stored content rather than pAppContent, sets the new status both
	 * inside that source and on the application record, and then saves.
	 */
	private void changeApplicationStatus(IApplication pApp, String pCurrentStatus, String pStatus) {
		ApplicationSource appDoc = mParser.parse(pApp.getContent(), ApplicationSource.class, null);
		appDoc.setStatus(pStatus);

		// Auto-commit is switched off before the content and status setters, and save is called
		// after both.
		pApp.setAutoCommit(false);

		pApp.setContent(appDoc.toString());
		pApp.setStatus(pStatus);

		pApp.save();

		if (sLog.isDebugEnabled()) {
			sLog.debug(Messages.ApplicationCompileService_CLFNI0118I_ApplciationStatusChanged, new String[] { pApp.getLabel(), pCurrentStatus, pStatus });
		}

	}

	private Entry buildCompiledResponse(IApplication application, String sourceHref, String compiledHref) {
		// Each compile response gets a fresh random id, unlike getLatestCompiledInfo, which uses
		// the application uid.
		Entry resp = AtomUtilities.createEntry(UuidUtilities.getUuid());
		resp.setTitle(application.getLabel());
		resp.setUpdated(new Date());

		resp.addLink(sourceHref, "source");
		resp.addLink(compiledHref, "self");

		return (resp);
	}

	@Override
	public void updated(@SuppressWarnings("rawtypes") Dictionary pProperties) throws ConfigurationException {

		// Merges environment properties under the ibm.nitro.ApplicationCompilerService name into
		// the supplied dictionary before the values are applied to this object.
		pProperties = ConfigUtils.mergeEnvProps(pProperties, "ibm.nitro.ApplicationCompilerService");

		PropertyUtils.updateProperties(this, pProperties, null, null);
	}

	@Override
	public boolean getSecureJS() {
		// The secure-JS flag lives on the shared NitroConfig, so this getter and the setter below
		// read and change that shared object.
		return mNitroConfig.getSecureJS();
	}

	public void setSecureJS(boolean pSecureJS) {
		mNitroConfig.setSecureJS(pSecureJS);
	}

	public void setNitroConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}

	public void refreshConfig() throws ConfigurationException {
		// Runs updated again with an empty dictionary, so the applied values come from the
		// environment merge.
		updated(new Hashtable<String, Object>());
	}

	/**
	 * Prevent two or more users from concurrently compiling the same application.
	 */

	public IAppDeployer preventConcurrentDeployments(String pAppId) {
		// Lock check: any existing deployer row for this application id with the marker c makes
		// the compile fail with a user-facing concurrent-deploy error.
		IAppDeployerData appDeployerData = RootModelImpl.sDataStoreFactory.getAppDeployerData();
		int count = appDeployerData.countAppDeployerWithUR(pAppId, "c");
		if (count > 0) {
			throw new UseUserException(Messages.AppplicationDeployerService_CLFNI0303E_ConcurrentDeploy);
		}
		// Otherwise a new row is inserted and returned; the caller must delete it through
		// deleteAppDeployer when it finishes.
		IAppDeployer appDeployer = RootModelImpl.sDataStoreFactory.createAppDeployer(pAppId, "c");
		appDeployerData.createAppDeployer(appDeployer);
		return appDeployer;
	}

}
