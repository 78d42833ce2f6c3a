package com.ibm.form.nitro.service.preview;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.freedom.util.FileUtilities;

import java.util.List;

/**
 * Preview service provides a way to interact with the applications previews.
 * 
 * 
 */
public class ApplicationPreviewService
{
	/**
	 * The application preview configuration.
	 * 
	 */
	private ApplicationPreviewConfig mPreviewConfig;

	/**
	 * Set applicationPreviewConfig
	 * 
	 * @param pConfig the application preview configuration
	 */
	public void setApplicationPreviewConfig(ApplicationPreviewConfig pConfig)
	{
		mPreviewConfig = pConfig;
	}

	/**
	 * Remove all previews for a given app.
	 * 
	 * @param pApp the application whose previews are removed
	 */
	public void removeAllPreview(IApplication pApp)
	{
		// Folders are found from the app's org id and name; an empty list removes nothing.
		List<IStorageFile> appPreviewDirs = mPreviewConfig.getApplicationPreviewDirs(pApp.getOrg().getOrgId(),
				pApp.getName());
		for (IStorageFile appPreviewDir : appPreviewDirs)
		{
			// Entries that no longer exist at removal time are skipped.
			if (appPreviewDir.exists())
			{
				FileUtilities.removeRecursive(appPreviewDir, true, false);
			}
		}
	}

}
