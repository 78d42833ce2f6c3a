/*
 * Turns a raw archive stream into an application import and returns the imported application's
 * UID. The stream is wrapped as a zip-backed ApplicationArchive, the two flags become
 * ImportSettings, and the work is handed to the injected ApplicationImportService. The setters
 * must run before importApplication, which uses mImportService and passes mServiceManager to the
 * archive.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.form.builder.service.archive.IApplicationManagementService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.application.EntryAndApplication;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipInputStream;

/**
 * Implements the IApplicationManagementService interface.
 */
public class ApplicationManagementServiceImpl implements IApplicationManagementService {

	/** The import service */
	private ApplicationImportService mImportService;

	/** Service manager */
	private IServiceManager mServiceManager;
	
	/** Nitro config */
	private NitroConfig mNitroConfig;
	
	/**
	 * Sets the mNitroConfig.
	 * 
	 * @param pNitroConfig the NitroConfig.
	 */
	public void setNitroConfig(NitroConfig pNitroConfig) {
		this.mNitroConfig = pNitroConfig;
	}

	/**
	 * The import service that importApplication delegates all import work to.
	 */
	public void setImportService(ApplicationImportService pImportService) {
		mImportService = pImportService;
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
	
	@Override
	public String importApplication(InputStream pArchiveContents, IUser pUser, boolean pAutoDeploy, boolean pImportData, URI pServerURI, String pContextRoot) {
		ZipInputStream zipInputService = new ZipInputStream(pArchiveContents);
		ApplicationArchive archive = new ApplicationArchive(zipInputService, mServiceManager);
		ImportSettings settings = new ImportSettings();
		settings.setAutoDeploy(pAutoDeploy);
		settings.setImportData(pImportData);
		// This check runs before the import service is called, so a missing server URI stops the
		// request before any import step.
		if(pServerURI == null) {
			throw new ServicesPlatformException(Messages.ApplicationManagementServiceImpl_CLFNI0064E_ServerURINotSet);
		}
		
		// The org comes from the user, and passing false means that, if the settings ask for id
		// cleaning, the sample-apps safe list is not used.
		EntryAndApplication importedApp =
				mImportService.importApplication(archive, pContextRoot, pUser, pUser.getOrg(), settings, pServerURI, false);

		// For archive read failures importApplication returns a result holding a status and
		// exception instead of throwing, so this line is reached in those cases too.
		ApplicationSource appDoc = importedApp.getApplicationDoc(ApplicationSource.class);
		// This UID can differ from the archive's, because the import assigns a fresh UUID when
		// that UID already exists.
		return appDoc.getUid();
	}

}
