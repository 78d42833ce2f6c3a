/*
 * Replaces the design of an existing application with the one in an uploaded archive while keeping
 * the existing application's identity. upgradeApplication opens the archive and parses its
 * application source. It rejects the archive when its base uid differs from the stored
 * application's or its theme is not valid. Otherwise it rewrites type uids to match the stored
 * application, stamps the stored uid, name and schema onto the source, and saves it through
 * upgradeApplicationDesignSource. It then records a history entry and, as UpgradeSettings asks,
 * compiles, deploys and replaces submitted data, reporting each outcome in an UpgradeResult; the
 * archive is closed on every exit from the main try block.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.form.nitro.service.ApplicationHistory;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerService;
import com.ibm.form.nitro.service.deployer.DeploySettings;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.BindingType;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.ServiceMappingType;
import com.ibm.form.nitro.source.application.ServiceMappingsType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.ApplicationModelHelper;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.storage.local.StorageService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ApplicationUpgradeService
{
	/**
	 * Collaborators set through the setters below; upgradeApplication and its helpers call the
	 * ones a given path reaches directly, so those must be wired before the first call.
	 */
	private StorageService mStorageService;
	private ApplicationCompilerService mCompilerService;
	private ApplicationDeployerService mDeployerService;
	private ApplicationHistoryService mApplicationHistoryService;
	private IApplicationACLChecker mAppACLChecker;
	private ISourceParser mParser;
	private IServiceManager mServiceManager;
	private NitroConfig mNitroConfig;
	private MimeTypeRegistry mMimeTypeRegistry;
	private IAttachmentService mAttachmentService;
	
	private static Log sLog = LogFactory.getLog(ApplicationUpgradeService.class);

	public void setStorageService(StorageService pService)
	{
		mStorageService = pService;
	}
	
	public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry)
	{
		mMimeTypeRegistry = pMimeTypeRegistry;
	}
	
	public void setAttachmentService(IAttachmentService pAttachmentService)
	{
		mAttachmentService = pAttachmentService;
	}

	public void setCompilerService(ApplicationCompilerService pService)
	{
		mCompilerService = pService;
	}

	public void setDeployerService(ApplicationDeployerService pService)
	{
		mDeployerService = pService;
	}

	public void setApplicationHistoryService(ApplicationHistoryService pService)
	{
		mApplicationHistoryService = pService;
	}

	public void setApplicationACLChecker(IApplicationACLChecker pACLChecker)
	{
		mAppACLChecker = pACLChecker;
	}

	public void setParser(ISourceParser pParser)
	{
		mParser = pParser;
	}

	public void setServiceManager(IServiceManager pServiceManager)
	{
		mServiceManager = pServiceManager;
	}

	/**
	 * A base uid or theme mismatch yields a failed result rather than an exception. A missing
	 * label throws a 400 WebApplicationException, an IOException is wrapped in
	 * ServicesPlatformException, and other failures propagate. pArchive is opened here and closed
	 * in the finally block.
	 */
	public UpgradeResult upgradeApplication(IUser pUser, IOrg pOrg, IApplication pApp, ApplicationArchive pArchive, String pContextRoot, 
			UpgradeSettings pSettings, URI pNitroBaseURI, URI pBaseURI)
	{
		// Sets the ignoreCheckDuplicateUids thread-local to true for the rest of the request,
		// registered with ON_REQUEST_COMPLETE, so the archive is read and processed with that flag
		// on.
		ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.TRUE, null, 
				new Integer[]{ThreadLocalStorage.ON_REQUEST_COMPLETE});
		
		UpgradeResult result = new UpgradeResult();

		ApplicationSource appSource;

		String newAppLabel;
		String newAppDesc;
		
		// Captured before upgradeApplicationSource replaces the label, so originalName is the
		// stored application's label as it was before the upgrade.
		result.setOriginalName(pApp.getLabel());

		try
		{
			try 
			{
				pArchive.open();
			} 
			catch (Exception e)
			{
				throw new ServicesPlatformException(e);
			}

			// The archive's application document becomes the new design once its predefined role
			// uids are stripped and its form uids reset.
			appSource = pArchive.getApplicationDocument(mParser);
			
			// remove predefined role uids
			com.ibm.freedom.service.application.ApplicationModelHelper
					.removePredefinedGroupsFromDesignerRoles(appSource);

			// clean
			ApplicationIDUtils.resetFormUidsIn(appSource, false);

			newAppLabel = appSource.getLabel();
			// A null or empty label aborts with 400 before anything is saved, and the finally
			// block still closes the archive.
			if (newAppLabel == null || newAppLabel.length() <= 0 )
			{
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}

			newAppDesc = appSource.getDescription();

			// The flag is false only while the stored application's content is parsed, then set
			// back to true for the archive processing that follows.
			ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.FALSE, null, 
					new Integer[]{ThreadLocalStorage.ON_REQUEST_COMPLETE});
			// The stored application's current source is only read here, for its base uid and its
			// types, and is never saved.
			ApplicationSource destAppSource = mParser.parse(pApp.getContent(), ApplicationSource.class, null);
			ThreadLocalStorage.setThreadLocal("ignoreCheckDuplicateUids", Boolean.TRUE, null, 
					new Integer[]{ThreadLocalStorage.ON_REQUEST_COMPLETE});

			// An application that was not imported under a new uid descends from itself.
			if (appSource.getBaseUid() == null) {
				appSource.setBaseUid(appSource.getUid());
			}
			if (destAppSource.getBaseUid() == null) {
				destAppSource.setBaseUid(destAppSource.getUid());
			}
			Boolean themeValid = NitroConfig.isThemeIdValid(appSource.getTheme(), mNitroConfig);
			// Example: an archive with uid A and no base uid gets base uid A, so it only matches a
			// stored application whose base uid, or uid when it has none, is also A. When both
			// checks fail, the theme error is the one reported.
			if (!(appSource.getBaseUid().equals(destAppSource.getBaseUid()))
					|| !themeValid) {
				result.setSuccessed(false);
				result.setApplicationUpgraded(false);
				result.setDataUpgraded(false);
				result.setNewName(newAppLabel);

				if (!themeValid) {
					sLog.error(
							Messages.ApplicationUpgradeService_CLFNI000339E_ThemeNotExist,
							appSource.getTheme());
					result.setError(new LocalizedStringDelegator(
							Messages.ApplicationUpgradeService_CLFNI000339E_ThemeNotExist,
							new Object[] { appSource.getTheme() })
							.toStringAsApp());
					// Returning here still runs the finally block, so the archive is closed and
					// the stored application is left untouched.
					return result;
				} else {
					sLog.error(Messages.ApplicationUpgradeService_CLFNI000336E_WrongBaseID);
					result.setError(Messages.ApplicationUpgradeService_CLFNI000336E_WrongBaseID
									.toString());
					return result;
				}
			}

			// Archive types sharing an origUid with a stored type take over the stored type's uid,
			// so records already keyed by the stored uids keep matching after the upgrade.
			replaceTypeUidsThroughOrigUids(appSource, destAppSource);

			// make sure the current user is in the designer role
			ApplicationModelHelper.makeSureUserInDesignerRole(pUser, appSource);
			
			// update the application uids in the service mappings
			ApplicationIDUtils.updateApplicationUidsInServiceMappings(appSource, appSource.getUid(), pApp.getUid());
			
			// Overwritten only after the service mappings were moved from the archive's uid to the
			// stored one, because that update reads appSource.getUid() as the old value.
			appSource.setUid(pApp.getUid());
			appSource.setStatus("saved");

			// Name and schema derive from the stored uid. For example, uid ab-12-cd gives name
			// _ab_12_cd and schema S__ab_12_cd, and every service in the archive is pointed at
			// that schema.
			String newAppName = "_" + pApp.getUid().replace('-', '_');
			String newAppSchema = "S_" + newAppName;

			appSource.setName(newAppName);
			
			ApplicationType.Services serviceType = appSource.getServices(); 
			if (serviceType != null)
			{
				for (ServiceType service : serviceType.getService())
				{
					service.setSchema(newAppSchema);
				}
			}
			
			// Sanitized and serialised once; the same XML string is both reparsed below and saved
			// as the application content, so both see identical text.
			appSource.sanitize();
			
			String newAppXML = appSource.toString();
			InputStream is = new ByteArrayInputStream(newAppXML.getBytes("UTF-8"));
			
			// Rereading the XML yields an Application whose file list drives the file import; a
			// null result aborts before anything is saved.
			Application newAppPresentation = Application.read(is, null, 2, mServiceManager, mNitroConfig, mParser);
			if (newAppPresentation == null)
			{
				throw new ServicesPlatformException();
			}

			// From here on the stored application is changed, even if history, compile, deploy or
			// data import fail later.
			upgradeApplicationDesignSource(pUser, pApp, pArchive, newAppXML,
					newAppPresentation, newAppName, newAppLabel, newAppDesc);

			// pApp now carries the archive's label, so newName reports the label after the
			// upgrade.
			result.setNewName(pApp.getLabel());
			result.setApplicationUpgraded(true);
			
			// History entry of type UPDATE for the stored uid; an SQLException while adding it is
			// wrapped after the application has already been saved.
			ApplicationHistory ah = new ApplicationHistory();
			ah.setAuthor(pUser.getLoginId());
			ah.setAuthorDisplayName(pUser.getDisplayName());
			ah.setAppId(pApp.getUid());
			ah.setType("UPDATE");
			ah.setCode("CLFNI0991I");
			
			try 
			{
				mApplicationHistoryService.add(ah);
			} 
			catch (SQLException ex)
			{
				throw new ServicesPlatformException(ex);
			}

			// Compiling runs when either flag is set, and deploying only follows a successful
			// compile. Example: deploy requested and compile fails gives succeeded false, no
			// deploy, and autoUpgradeDB and dataUpgraded never set. With neither flag set,
			// succeeded stays true.
			boolean succeeded = true;
			if (pSettings.isCompileAfterUpgrade() || pSettings.isDeployAfterUpgrade())
			{
				succeeded = mCompilerService.compileApplication(pApp, pContextRoot, pNitroBaseURI, pBaseURI);
			}

			if (succeeded && pSettings.isDeployAfterUpgrade())
			{
				// Deploys the rewritten appSource as the latest version, after which autoUpgradeDB
				// is reported true.
				mDeployerService.deployToLatest(pApp, appSource, new DeploySettings(), true);

				result.setAutoUpgradeDB(true);

				if (pSettings.isReplaceSubmittedData())
				{
					try
					{
						// Resets the application's submissions first, then imports the archive's
						// submitted data using the application's access settings and ACL checker.
						mDeployerService.resetSubmission(pApp);
						ApplicationArchiveUtilities.importSubmittedData(pUser, pOrg, pApp, pArchive, pApp.getApplicationAccess(), mAppACLChecker, mAttachmentService, mMimeTypeRegistry, mNitroConfig);
					}
					catch (ServicesPlatformException ex)
					{
						throw ex;
					}
					catch (Exception ex)
					{
						throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
					}
				}

				result.setDataUpgraded(true);
			}

			// successed reflects only the compile outcome; deploy and import failures throw
			// instead of setting it.
			result.setSuccessed(succeeded);
		}
		catch (IOException ex)
		{
			throw new ServicesPlatformException(ex);
		}
		finally
		{
			// Runs on normal completion, on the early error returns and on exceptions alike.
			pArchive.close();
		}

		return result;
	}

	/**
	 * Saves the new source first, then imports archive files only when the reparsed application
	 * lists any. Because the save comes first, a failing import leaves the new source already
	 * stored.
	 */
	protected void upgradeApplicationDesignSource(IUser pUser, IApplication pApp,
			ApplicationArchive pArchive, String newAppXML, Application newAppPresentation,
			String newAppName, String newAppLabel, String newAppDesc)
	{
		upgradeApplicationSource(pUser, pApp, newAppXML, newAppName,
				newAppLabel, newAppDesc);

		List<ApplicationFile> appFiles = newAppPresentation.getFiles();
		if (!appFiles.isEmpty()) 
		{
			ApplicationArchiveUtilities.importApplicationFiles(pArchive, pUser,
					pApp, appFiles, mStorageService, mNitroConfig);
		}
	}

	/**
	 * Applies the new XML, name, label and description to pApp and saves them in a single save
	 * with auto-commit off, turning auto-commit back on afterwards. The uppercase name derives
	 * from pNewName, e.g. _ab_12_cd becomes _AB_12_CD.
	 */
	private void upgradeApplicationSource(IUser pUser, IApplication pApp, String pNewXML, String pNewName, String pNewLabel, String pNewDesc)
	{
		pApp.setAutoCommit(false);
		pApp.setContent(pNewXML);
		pApp.setName(pNewName);
		pApp.setUppercaseName(pNewName.toUpperCase());
		pApp.setLabel(pNewLabel);
		pApp.setDescription(pNewDesc);
		pApp.setUpdated(new Timestamp(new Date().getTime()));

		pApp.save();
		pApp.setAutoCommit(true);
	}

	public void setNitroConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}

	/**
	 * Matches each archive type to the first stored type with the same non-empty origUid and moves
	 * references from the archive uid to the stored uid: default launch uid, bound form and
	 * service, service-mapping form uids and text in the design JSON. Example: archive type T1 and
	 * stored type T9 sharing origUid O give T1 the uid T9 everywhere, and the pair T1→T9 is
	 * recorded for the NaaS service mappings.
	 */
	private void replaceTypeUidsThroughOrigUids(ApplicationSource pAppSrc,
			ApplicationSource pArrDest) {
		List<TypeType> ttSrc, ttDest;
		ttSrc = pAppSrc.getTypes().getType();
		ttDest = pArrDest.getTypes().getType();

		Map<String, String> origSrcUidsToNewUidsMap = new HashMap<String, String>();

		// Update type UIDs so they do not conflict with existing data or db
		// objects in the destination application. If a type export id exists and
		// that id matches a type in the destination app then use the
		// typeuid in the destination app.
		String srcDefaultLaunchUid = pAppSrc.getDefaultLaunchUid();
		for (TypeType src : ttSrc) {
			String origUidSrc = src.getOrigUid();
			for (TypeType dest : ttDest) {
				// Types without an origUid keep their archive uid and never enter the map.
				if (StringUtils.isEmpty(origUidSrc)) {
					continue;
				}

				if (StringUtils.equals(dest.getOrigUid(), origUidSrc)) {
					String typeUidDest = dest.getUid();
					String typeUidSrc = src.getUid();

					// The default launch uid was read once before the loop and follows this type
					// only if it named the type's old uid.
					if (StringUtils.equals(srcDefaultLaunchUid, typeUidSrc)) {
						pAppSrc.setDefaultLaunchUid(typeUidDest);
					}

					src.setUid(typeUidDest);

					origSrcUidsToNewUidsMap.put(typeUidSrc, typeUidDest);

					// update the form and service bound to the type
					BindingType bindingType = ApplicationModelUtils
							.findBindingTypeByName(pAppSrc, src.getName(), null,
									null, true);

					// The form and the service found through the type's binding take the same uid
					// as the type; a form or service that is not found is skipped.
					FormType ft = ApplicationModelUtils.findFormTypeByName(
							pAppSrc, bindingType.getUiElement(), false);
					if (ft != null) {
						ft.setUid(typeUidDest);
					}

					String serviceName = bindingType.getService();
					if (serviceName != null) {
						ServiceType st = ApplicationModelUtils
								.findServiceTypeByName(pAppSrc, serviceName,
										false);
						if (st != null) {
							st.setUid(typeUidDest);
						}
					}

					ServiceMappingsType serviceMappingsType = pAppSrc.getServiceMappings();
					if (serviceMappingsType != null) {
						List<ServiceMappingType> serviceMappingTypes = serviceMappingsType.getServiceMapping();
						Iterator<ServiceMappingType> serMapTypeIter = serviceMappingTypes.iterator();
						while (serMapTypeIter.hasNext()) {
							ServiceMappingType serMapType = serMapTypeIter.next();
							if (typeUidSrc.equals(serMapType.getFormUid())) {
								serMapType.setFormUid(typeUidDest);
							}
						}
					}

					// Every textual occurrence of the old uid in the design string is replaced,
					// not only references to the type.
					String designJSON = pAppSrc.getDesign();
					if (StringUtils.isNotBlank(designJSON)) {
						designJSON = designJSON.replaceAll(typeUidSrc, typeUidDest);
						pAppSrc.setDesign(designJSON);						
					}

					// Stops at the first matching stored type, so each archive type takes at most
					// one new uid.
					break;
				}
			}

		}
		
		// Runs once after every type is processed, with the complete old-to-new map, which is
		// empty when no type matched.
		ApplicationIDUtils.updateTypeUidsInNaaSServiceMappings(pAppSrc, origSrcUidsToNewUidsMap);
	}
}
