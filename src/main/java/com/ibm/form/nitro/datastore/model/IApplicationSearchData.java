/*
 * Declares the application searches. Every query except getAllApplicationsAndDesigners has a fixed
 * sort direction: it comes as an ASC and a DESC method instead of taking a direction argument. The
 * last argument, pResultHandler, is typed Object, so the compiler checks nothing about it. The
 * values for it come from the create...ResultSetHandler methods of IDataStoreFactory, which decide
 * whether all rows or one page come back. The getAll and getMy searches yield IApp. The usable,
 * deployed and published searches yield IRunningApp.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Collection;
import java.util.Iterator;

/**
 * Searches applications, one page at a time as the result handler says.
 */
public interface IApplicationSearchData
{
	/**
	 * Takes a name filter and a tag collection along with pSortColumn, an int code whose values
	 * this interface does not define.
	 */
	Iterator<IApp> getAllApplicationsASC(String pOrgId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	/**
	 * The group overload has no sort column, name filter or tags, and it exists only in ascending
	 * form.
	 */
	Iterator<IApp> getAllApplicationsASC(String pOrgId, String pGroupId, Object pResultHandler);

	/**
	 * Descending twin of the filtered getAllApplicationsASC; there is no descending group-id
	 * overload.
	 */
	Iterator<IApp> getAllApplicationsDESC(String pOrgId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	Iterator<IApp> getMyApplicationsASC(String pOrgId, String pUserId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	/**
	 * Adds pGroupId to the user form. Unlike the getAll group overload, it keeps sort column,
	 * filter and tags and has a DESC twin.
	 */
	Iterator<IApp> getMyApplicationsASC(String pOrgId, String pUserId, String pGroupId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	Iterator<IApp> getMyApplicationsDESC(String pOrgId, String pUserId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	Iterator<IApp> getMyApplicationsDESC(String pOrgId, String pUserId, String pGroupId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	/**
	 * Returns IRunningApp rather than IApp, so callers get deployment fields such as versions and
	 * active dates.
	 */
	Iterator<IRunningApp> getUseableApplicationsASC(String pOrgId, String pUserId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	Iterator<IRunningApp> getUseableApplicationsDESC(String pOrgId, String pUserId, int pSortColumn, String pNameFilter, Collection<String> pTags, Object pResultHandler);

	/**
	 * The deployed searches come in four sort variants: name or last updated, each ASC or DESC.
	 * Each variant is overloaded on a String pUserId or an int pGroupType, so an int argument
	 * selects the group-type form.
	 */
	Iterator<IRunningApp> getDeployedApplicationsSortNameASC(String pOrgId, String pGroupId, String pUserId, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortNameASC(String pOrgId, String pGroupId, int pGroupType, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortNameDESC(String pOrgId, String pGroupId, String pUserId, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortNameDESC(String pOrgId, String pGroupId, int pGroupType, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortLastUpdatedASC(String pOrgId, String pGroupId, String pUserId, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortLastUpdatedASC(String pOrgId, String pGroupId, int pGroupType, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortLastUpdatedDESC(String pOrgId, String pGroupId, String pUserId, Object pResultHandler);

	Iterator<IRunningApp> getDeployedApplicationsSortLastUpdatedDESC(String pOrgId, String pGroupId, int pGroupType, Object pResultHandler);

	/**
	 * The published search has only an ascending-by-name form and takes no group.
	 */
	Iterator<IRunningApp> getPublishedApplicationsSortNameASC(String pOrgId, String pUserId, Object pResultHandler);

	/**
	 * Sort field and order are free strings and pFetchRowNum is an int, so nothing at compile time
	 * ties them to valid values.
	 */
	Iterator<IApp> getAllApplicationsAndDesigners(String pOrgId, String pSortBy, String pSortOrder, int pFetchRowNum, Object pResultHandler);
}
