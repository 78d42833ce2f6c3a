/*
 * Stores each user's per-form view preference as an Atom entry XML file under the repository root,
 * at preferences/app/<app uid>/view/<user id>/<form name>.xml. Reading and updating follow the
 * same steps: they check the app id and form name with the shared path verifiers, reject guests
 * and apps the user cannot use with 403, and build that path. Reading then parses the file into an
 * Entry, and updating writes the given entry to it. Deleting removes the whole
 * preferences/app/<appId> tree, which covers the view files of every user of that application.
 */
package com.ibm.form.nitro.service.application.view;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;

public class DefaultView implements IApplicationView, StandardVerifiers {

	// ----------------------------------------
	// member variables 
	// ----------------------------------------
	private FreedomConfig mFreedomConfig;

	/**
	 * The config supplies the repository root that every preference path is resolved against.
	 */
	public DefaultView(FreedomConfig pFreedomConfig) {
		mFreedomConfig = pFreedomConfig;
	}


	// ----------------------------------------
	// methods 
	// ----------------------------------------
	
	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.application.view.IApplicationView#deleteAllPreferences(java.lang.String)
	 */
	@Override
	public void deleteAllPreferences(String pAppId)
	{
		IStorageFile rootDir = mFreedomConfig.getRepositoryRoot();
	
		StringBuilder sb = new StringBuilder();
		sb.append("preferences/app/");
		// The id is appended as passed, so the whole subtree for that id is removed, including
		// every user's view folder.
		sb.append(pAppId);

		String appPrefsPath = sb.toString();
		IStorageFile appPrefs = StorageFileFactory.getInstance().createStorageFile(rootDir, appPrefsPath);
		FileUtilities.removeRecursive(appPrefs, true, false);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.application.view.IApplicationView#getViewPreference(java.lang.String, java.lang.String, com.ibm.form.nitro.service.model.IUser)
	 */
	@Override
	public Entry getViewPreference(String pAppId, String pFormName, IUser pUser) {
		// Each verifier is paired with the value it checks, so the id and form name are vetted
		// before either becomes a path segment.
		Verification.inputVerification(new Object[]{sAppIdPathVerifier, pAppId,
				sFormNamePathVerifier, pFormName});

		// Guests are refused before any lookup or file access.
		if (pUser.isGuestUser()) 
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// A null result means this user cannot use the app, and it is reported as 403 rather than
		// 404.
		IApplication app = (IApplication) pUser.getUsableApplication(pAppId);

		if (app == null) 
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		IStorageFile rootDir = mFreedomConfig.getRepositoryRoot();
		// For example, app uid "a1", user "u7" and form "f" give preferences/app/a1/view/u7/f.xml.
		StringBuilder sb = new StringBuilder();
		sb.append("preferences/app/");
		sb.append(app.getUid());
		sb.append("/view/");
		sb.append(pUser.getUserId());
		sb.append("/");
		sb.append(pFormName);
		sb.append(".xml");
	
		String userPrefPath = sb.toString();
		IStorageFile userPrefFile = StorageFileFactory.getInstance().createStorageFile(rootDir, userPrefPath);
		
		// A missing or unreadable file becomes 404.
		if (!userPrefFile.canRead()) 
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		
		InputStream fis = null;
		try {
			// If the file disappears between the check and the open, the result is still 404.
			fis = StorageFileFactory.getInstance()
					.createStorageFileInputStream(userPrefFile);
		} catch (FileNotFoundException ex) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		Entry entry;
		try {
			Document<Entry> doc = AtomUtilities.getNewParser().parse(fis);
			entry = doc.getRoot();
			// Abdera parses lazily, so complete() forces the whole document to be read before the
			// stream is closed below; without it the returned entry could not be used.
			entry.complete();
		} finally {
			try {
				// The parse has already finished or failed at this point, so a close failure is
				// ignored.
				fis.close();
			} catch (IOException e) {
				// the entry is already fully read
			}
		}

		return entry;
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.application.view.IApplicationView#updateViewPreference(java.lang.String, java.lang.String, com.ibm.form.nitro.service.model.IUser, org.apache.abdera.model.Entry)
	 */
	@Override
	public Entry updateViewPreference(String pAppId, String pFormName,
			IUser pUser, Entry pPreference) {
		Verification.inputVerification(new Object[]{sAppIdPathVerifier, pAppId,
				sFormNamePathVerifier, pFormName});
		
		if (pUser.isGuestUser()) 
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		
		// Only a user who can use the app may write, and the file is keyed by the app's uid, not
		// by the id in the request.
		IApplication app = (IApplication) pUser.getUsableApplication(pAppId);

		if (app == null) 
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		IStorageFile rootDir = mFreedomConfig.getRepositoryRoot();
		StringBuilder sb = new StringBuilder();
		sb.append("preferences/app/");
		sb.append(app.getUid());
		sb.append("/view/");
		sb.append(pUser.getUserId());
		sb.append("/");
		sb.append(pFormName);
		sb.append(".xml");
		
		String userPrefPath = sb.toString();
		IStorageFile userPrefFile = StorageFileFactory.getInstance().createStorageFile(rootDir, userPrefPath);
		// The user's view directory may not exist yet for a first save, so it is created together
		// with any missing ancestors.
		IStorageFile userPrefParentDir = userPrefFile.getParentStorageFile();
		if( !userPrefParentDir.exists() )
		{
			boolean success = userPrefParentDir.mkdirs();
			if (  false == success )
			{
				throw new ServicesPlatformException(Messages.CLFNI0090E_DeleteFileFailure, new String[]{userPrefFile.getParentFile().getAbsolutePath()});
			}
		}
		
		try {
			// The file is created before the output stream is opened, so the stream always has a
			// target.
			if (!userPrefFile.exists())
				userPrefFile.createNewFile();
			OutputStream fos = StorageFileFactory.getInstance().createStorageFileOutputStream(userPrefFile);
			// The caller's entry is serialized as is; any IOException while creating, writing or
			// closing becomes a 500.
			pPreference.writeTo(fos);
			fos.close();
		} catch (IOException e) {
			throw new WebApplicationException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		// The same entry that was passed in is returned, not one read back from storage.
		return pPreference;
	}

}
