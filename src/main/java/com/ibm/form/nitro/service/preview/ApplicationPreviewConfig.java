package com.ibm.form.nitro.service.preview;

import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.component.ComponentContext;

/**
 * The application preview config holds the information required to find an
 * applications preview information.
 * 
 * 
 */
public class ApplicationPreviewConfig
{
	/**
	 * The service used to access the freedom configuration.
	 */
	protected FreedomConfig mConfig;

	/**
	 * Base of the output for a preview.
	 */
	protected String mAppPreviewBase;

	/**
	 * set's the freedom config.
	 */
	public void setFreedomConfig(FreedomConfig pConfig)
	{
		mConfig = pConfig;
	}

	/**
	 * Activate the service
	 * 
	 * @param pCtx the component context holding the service properties
	 */
	public void activate(ComponentContext pCtx)
	{
		Dictionary properties = pCtx.getProperties();

		// Stays null when the "previewBase" property is not set.
		mAppPreviewBase = (String) properties.get("previewBase");
	}

	/**
	 * Gets the previews directories for a given org id and application name.
	 * 
	 * @param pOrgId the org id
	 * @param pAppName the application name
	 * @return the list of storage file that hold the preview of the application.
	 */
	public List<IStorageFile> getApplicationPreviewDirs(String pOrgId, String pAppName)
	{
		// Dashes in the org id become underscores under a "p" prefix, e.g. base "previews" and org
		// "a-b-c" give "previews/pa_b_c". A null pOrgId throws here.
		IStorageFile appDir = StorageFileFactory.getInstance().createStorageFile(mConfig.getRepositoryRoot(),
				mAppPreviewBase + "/p" + pOrgId.replace('-', '_'));
		List<IStorageFile> previewFolders = new ArrayList<IStorageFile>();
		IStorageFile[] files = appDir.listStorageFiles();
		// A null listing is treated like an empty folder, so the result is then an empty list,
		// never null.
		if (files != null)
		{
			for (IStorageFile file : files)
			{
				// Matched by the folder name after the user id, e.g. app "Sales" matches
				// ".../{user id}_Sales_preview".
				String name = file.getName();
				if (name.substring(name.indexOf('_') + 1).equals(pAppName + "_preview"))
				{
					previewFolders.add(file);
				}
			}
		}

		return previewFolders;
	}

}
