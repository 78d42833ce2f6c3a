/*
 * Supplies a minimal IUser with a fixed user id and display name, bound to the org passed to the
 * constructor. Only the id, display name and org accessors return values. setUserId can replace
 * the id, and getTargetOrg and getSelfOrg return the same org object under different types. Every
 * other member throws commons-lang NotImplementedException, so this user can be handed only to
 * code that reads its id, name or org.
 */
package com.ibm.form.nitro.service.user.impl;

import com.ibm.form.nitro.service.common.IClosableIterator;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.ITargetOrg;
import com.ibm.form.nitro.service.model.IUser;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class CleanupAdminUser implements IUser {
	/**
	 * Every new instance starts with this id; setUserId is the only way to change it on an
	 * instance.
	 */
	public static final String CLEANUP_ADMIN_USER_ID = "60ca1550-1b40-41d2-9886-e13e180a2392";
	public static final String CLEANUP_ADMIN_DISPLAY_NAME = "FEB Clean Admin";
	private String mDisplayName;
	private IEnhancedOrg mOrg;
	private String mUserId;
	/**
	 * The org is cast to IEnhancedOrg here, so an org of another type fails at construction with
	 * ClassCastException; a null org is stored as is and returned by all three org getters.
	 */
	public CleanupAdminUser(IOrg pOrg){
		mOrg = (IEnhancedOrg)pOrg;
		mDisplayName = CLEANUP_ADMIN_DISPLAY_NAME;
		mUserId = CLEANUP_ADMIN_USER_ID;
	}
	/**
	 * Throws rather than returning a root model, so code that navigates from a user to its
	 * container cannot use this instance.
	 */
	@Override
	public IRootModel getContainer() {
		throw new NotImplementedException();
	}

	@Override
	public IEnhancedOrg getOrg() {
		return mOrg;
	}

	@Override
	public String getUserId() {
		return mUserId;
	}

	/**
	 * The id is the only mutable state; the display name stays fixed because setDisplayName
	 * throws.
	 */
	@Override
	public void setUserId(String userId) {
		mUserId = userId;

	}

	/**
	 * Login, external, e-mail and contact identifiers are not held here, so both their getters and
	 * setters throw.
	 */
	@Override
	public String getLoginId() {
		throw new NotImplementedException();
	}

	@Override
	public void setLoginId(String loginId) {
		throw new NotImplementedException();

	}

	@Override
	public String getExternalId() {
		throw new NotImplementedException();
	}

	@Override
	public void setExternalId(String externalId) {
		throw new NotImplementedException();

	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		throw new NotImplementedException();

	}

	@Override
	public String getEmail() {
		throw new NotImplementedException();

	}

	@Override
	public void setEmail(String email) {
		throw new NotImplementedException();
	}

	@Override
	public String getSTContactId() {
		throw new NotImplementedException();
	}

	@Override
	public void setSTContactId(String sTContactId) {
		throw new NotImplementedException();

	}

	/**
	 * Timestamp and archive accessors throw as well, including the getters, so code that reads or
	 * filters users by these fields fails on this instance.
	 */
	@Override
	public Timestamp getLastUpdate() {
		throw new NotImplementedException();
	}

	@Override
	public void setLastUpdate(Timestamp lastUpdate) {
		throw new NotImplementedException();
		
	}

	@Override
	public boolean isArchived() {
		throw new NotImplementedException();
	}

	@Override
	public void setArchived(boolean archived) {
		throw new NotImplementedException();
		
	}

	/**
	 * Visitor checks and visitor creation or deletion for an org all throw.
	 */
	@Override
	public boolean isVisitor(String pOrgId) {
		throw new NotImplementedException();
	}

	@Override
	public void createVisitor(String pOrgId) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteVisitor(String pOrgId) {
		throw new NotImplementedException();
		
	}

	/**
	 * Application listing, lookup, creation and deletion methods throw, whatever paging, sorting
	 * or filter values are passed.
	 */
	@Override
	public Iterator<IApplication> getPublishedApplications(int pPageNumber,
			int pPageSize) {
		throw new NotImplementedException();
	}

	@Override
	public Iterator<IApplication> getPublishedApplicationsWithOneMoreItem(
			int pPageNumber, int pPageSize) {
		throw new NotImplementedException();
	}

	@Override
	public Iterator<IApplication> getUsableApplications(String pSortBy,
			String pSortOrder, List<String> pTags, String pNameFilter,
			int pPageNumber, int pPageSize) {
		throw new NotImplementedException();
	}

	@Override
	public Iterator<IApplication> getUsableApplicationsWithOneMoreItem(
			String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize) {
		throw new NotImplementedException();
	}

	@Override
	public IRunningApplication getUsableApplication(String pAppId) {
		throw new NotImplementedException();
	}

	@Override
	public IApplication createApplication(String pApplicationId) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteApplication(String pApplicationId) {
		throw new NotImplementedException();
		
	}

	/**
	 * Throws instead of returning false, so a guest check on this user ends in an exception.
	 */
	@Override
	public boolean isGuestUser() {
		throw new NotImplementedException();
	}

	@Override
	public Iterator<IApplication> getEditableApplications(String pSortBy,
			String pSortOrder, List<String> pTags, String pNameFilter,
			int pPageNumber, int pPageSize) {
		throw new NotImplementedException();
	}

	@Override
	public Iterator<IApplication> getEditableApplicationsWithOneMoreItem(
			String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize) {
		throw new NotImplementedException();
	}

	@Override
	public IClosableIterator<IDataEntryApplication> getApplicationWithExposedServices(
			String pAppId) {
		throw new NotImplementedException();
	}

	@Override
	public IClosableIterator<IDataEntryApplication> getApplicationsWithExposedServices() {
		throw new NotImplementedException();
	}

	@Override
	public IApplication getEditableApplication(String pAppId) {
		throw new NotImplementedException();
	}

	@Override
	public boolean isOwnerOfApplication(String pAppUID) {
		throw new NotImplementedException();
	}

	@Override
	public <T> T getDelayedApplication(String pAppId, Class<T> appClass) {
		throw new NotImplementedException();
	}

	/**
	 * Role checks throw rather than answering.
	 */
	@Override
	public boolean isUserInRole(ValidRoles pRole) {
		throw new NotImplementedException();
	}

	@Override
	public List<IApplication> getDeployedApplicationsByGroupId(String pSortBy,
			String pOrder, String pGroupId) {
		throw new NotImplementedException();
	}

	@Override
	public List<IApplication> getDeployedApplicationsByGroupIdAndGroupType(
			String pSortBy, String pOrder, String pGroupId, int pGroupType) {
		throw new NotImplementedException();
	}

	@Override
	public List<IApplication> getEditableApplicationsByGroupId(String pSortBy,
			String pSortOrder, List<String> pTags, String pNameFilter,
			String pGroupId) {
		throw new NotImplementedException();
	}

	/**
	 * Casts the stored IEnhancedOrg to ITargetOrg on each call; an org lacking that type fails
	 * here with ClassCastException, while getOrg on the same instance still works.
	 */
	@Override
	public ITargetOrg getTargetOrg() {
		return (ITargetOrg)getOrg();
	}

	/**
	 * Returns the same object as getOrg.
	 */
	@Override
	public IEnhancedOrg getSelfOrg() {
		return getOrg();
	}

	/**
	 * Per-record role lookup and group membership also throw.
	 */
	@Override
	public List<IRole> getRoles(String pAppId, String pFormId, String pRecordId) {
		throw new NotImplementedException();
	}

	@Override
	public boolean isMemberOfGroup(String pGroupId) {
		throw new NotImplementedException();
	}

}
