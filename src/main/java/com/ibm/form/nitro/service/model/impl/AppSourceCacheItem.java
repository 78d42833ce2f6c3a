package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.source.application.ApplicationSource;

/**
 * The App Source Cache Item manages the Application Source for cache
 */
public class AppSourceCacheItem {

	/**
	 * Both fields can be changed, so one cached entry can be refreshed in place instead of being
	 * replaced.
	 */
	private ApplicationSource mApplicationSource;
	/**
	 * No unit or range check is applied here; the value is kept exactly as given.
	 */
	private long mLastModified;
	
	/**
	 * The constructor for the App Source Cache Item
	 * @param pApplicationSource
	 * @param pLastModified
	 */
	public AppSourceCacheItem(ApplicationSource pApplicationSource, long pLastModified) {
		mApplicationSource = pApplicationSource;
		mLastModified = pLastModified;
	}
	
	/**
	 * Getter method to retrieve the Application Source Object
	 * @return ApplicationSource
	 */
	public ApplicationSource getApplicationSource() {
		return mApplicationSource;
	}
	
	/**
	 * Setter method to set the Application Source Object
	 * @param pApplicationSource
	 */
	public void setApplicationSource(ApplicationSource pApplicationSource){
		this.mApplicationSource = pApplicationSource;
	}

	/**
	 * Getter method to retrieve the Last Modified Value
	 * @return long
	 */
	public long getLastModified() {
		return mLastModified;
	}

	/**
	 * Setter method to set the Last Modified Value
	 * @param lastModified
	 */
	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}
}
