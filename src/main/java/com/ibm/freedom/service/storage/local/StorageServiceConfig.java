/*
 * Configuration for the database-backed storage service, adding an upload folder and a connection
 * factory to the base storage configuration; activate fills in settable values from the component
 * properties.
 */
package com.ibm.freedom.service.storage.local;

import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.service.storage.BasicStorageServiceConfig;

import org.osgi.service.component.ComponentContext;

/**
 * The configuration information of the storage service.
 * 
 */
public class StorageServiceConfig extends BasicStorageServiceConfig {
	/**
	 * Has no default, so it stays null unless set by a property or the setter.
	 */
	private String mUploadFolder;

	private IFreedomConnectionFactory mConnectionFactory;

	public StorageServiceConfig() {
	}

	/**
	 * Read the properties when this component is activated
	 * 
	 * @param pCtx
	 */
	protected void activate(ComponentContext pCtx) {
		// Being protected, this is reached by the component runtime or by subclasses rather than
		// by other callers; the properties are applied through PropertyUtils together with the
		// default skip list.
		PropertyUtils.updateProperties(this, pCtx.getProperties(), PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);
	}

	public String getUploadFolder() {
		return mUploadFolder;
	}

	public void setUploadFolder(String pUploadFolder) {
		mUploadFolder = pUploadFolder;
	}

	public IFreedomConnectionFactory getConnectionFactory() {
		return mConnectionFactory;
	}

	public void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory) {
		mConnectionFactory = pConnectionFactory;
	}

}
