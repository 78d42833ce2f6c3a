/*
 * A user belongs to an organization, may act in a target organization or in its own organization,
 * and may be a visitor in other organizations. Application queries come in pairs: a paged form and
 * a WithOneMoreItem form that takes the same parameters. Sort field, sort order, tags and a name
 * filter narrow the usable and editable lists. Roles are of two kinds: product-wide ValidRoles,
 * checked by isUserInRole, and per-application IRole objects, looked up by application, form and
 * record.
 */
package com.ibm.form.nitro.service.model;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * A user of an organization and the applications the user may use or edit.
 */
public interface IUser extends IMember
{
	/**
	 * The product roles a user can hold.
	 */
	enum ValidRoles
	{
		/**
		 * Product-wide roles, distinct from the per-application IRole objects.
		 */
		USE_APPS_ROLE, ADMIN_ROLE, EDIT_APPS_ROLE, SUPER_ADMIN_ROLE
	}

	IRootModel getContainer();

	String getUserId();

	void setUserId(String pUserId);

	String getLoginId();

	void setLoginId(String pLoginId);

	String getExternalId();

	void setExternalId(String pExternalId);

	String getDisplayName();

	void setDisplayName(String pDisplayName);

	String getEmail();

	void setEmail(String pEmail);

	String getSTContactId();

	void setSTContactId(String pSTContactId);

	Timestamp getLastUpdate();

	void setLastUpdate(Timestamp pLastUpdate);

	boolean isArchived();

	void setArchived(boolean pArchived);

	IEnhancedOrg getOrg();

	/**
	 * The organization a request targets in place of the user's own, as ITargetOrgHelper finds it.
	 */
	ITargetOrg getTargetOrg();

	IEnhancedOrg getSelfOrg();

	/**
	 * Visitor status is held per org id; the next two methods create and delete it.
	 */
	boolean isVisitor(String pOrgId);

	void createVisitor(String pOrgId);

	void deleteVisitor(String pOrgId);

	boolean isGuestUser();

	boolean isUserInRole(ValidRoles pRole);

	boolean isMemberOfGroup(String pGroupId);

	/**
	 * The result depends on the form and record as well as the application, matching the dynamic
	 * members that IRole keeps per form and record.
	 */
	List<IRole> getRoles(String pAppId, String pFormId, String pRecordId);

	IApplication createApplication(String pApplicationId);

	void deleteApplication(String pApplicationId);

	Iterator<IApplication> getPublishedApplications(int pPageNumber, int pPageSize);

	Iterator<IApplication> getPublishedApplicationsWithOneMoreItem(int pPageNumber, int pPageSize);

	/**
	 * pPageNumber and pPageSize select a page of the list after sorting and filtering by tags and
	 * name.
	 */
	Iterator<IApplication> getUsableApplications(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize);

	Iterator<IApplication> getUsableApplicationsWithOneMoreItem(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize);

	IRunningApplication getUsableApplication(String pAppId);

	Iterator<IApplication> getEditableApplications(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, int pPageNumber, int pPageSize);

	Iterator<IApplication> getEditableApplicationsWithOneMoreItem(String pSortBy, String pSortOrder,
			List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize);

	IApplication getEditableApplication(String pAppId);

	boolean isOwnerOfApplication(String pAppId);

	Iterator<IDataEntryApplication> getApplicationWithExposedServices(String pAppId);

	Iterator<IDataEntryApplication> getApplicationsWithExposedServices();

	<T> T getDelayedApplication(String pAppId, Class<T> pAppClass);

	/**
	 * Filters deployed applications by group; the variant below also takes a group type, one of
	 * the integers IGroup.getGroupType returns.
	 */
	List<IApplication> getDeployedApplicationsByGroupId(String pSortBy, String pOrder, String pGroupId);

	List<IApplication> getDeployedApplicationsByGroupIdAndGroupType(String pSortBy, String pOrder, String pGroupId,
			int pGroupType);

	List<IApplication> getEditableApplicationsByGroupId(String pSortBy, String pSortOrder, List<String> pTags,
			String pNameFilter, String pGroupId);
}
